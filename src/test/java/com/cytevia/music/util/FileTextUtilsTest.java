/*
 * Checks that FileTextUtils.readTextFile decodes a file in the charset it was written in, whether
 * GBK, UTF-8 or plain ASCII. Each test writes text with write and compares what comes back, with
 * every line expected to end in CRLF.
 */
package com.cytevia.music.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileTextUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Encodes text in the named charset, writes the bytes to a new file in the temporary folder
     * and returns its path; the rule deletes the folder after the test.
     */
    private String write(String text, String charset) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(charset));
        }
        return file.getPath();
    }

    @Test
    public void gbkLyricIsReadInItsOwnCharset() throws Exception {
        String lyric = "[00:01.00]月亮代表我的心，你问我爱你有多深\n[00:05.00]我爱你有几分，我的情也真";
        // Expected text has each newline turned into CRLF and one more CRLF added after the last
        // line.
        assertEquals(lyric.replace("\n", "\r\n") + "\r\n", FileTextUtils.readTextFile(write(lyric, "GBK")));
    }

    @Test
    public void utf8AndAsciiFilesStayReadable() throws Exception {
        assertEquals("[00:01.00]héllo ♪\r\n", FileTextUtils.readTextFile(write("[00:01.00]héllo ♪", "UTF-8")));
        assertEquals("plain\r\n", FileTextUtils.readTextFile(write("plain", "US-ASCII")));
    }
}
