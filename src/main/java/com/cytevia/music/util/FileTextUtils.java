/*
 * Reads a whole text file into one string after guessing its encoding with the chardet nsDetector,
 * and fills the lyric display style from saved settings. readTextFile creates the shared detector
 * on first use and then calls guessCharset. guessCharset learns its result through an observer
 * callback that writes the static detectedCharset field, so every read shares both the detector
 * and that field. getLyricFont copies colours and a size pair from SettingPrefs into one cached
 * Margins object.
 */
package com.cytevia.music.util;

import android.content.Context;
import android.text.TextUtils;

import com.cytevia.music.model.Margins;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FileTextUtils {

    /**
     * Created lazily by readTextFile; guessCharset assumes it already exists and resets it before
     * each use.
     */
    private static nsDetector charsetDetector;

    public static String readTextFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        if (charsetDetector == null) {
            charsetDetector = new nsDetector();
        }
        //尝试获取编码类型
        String charset = guessCharset(new File(path));
        // Null comes back for pure ASCII content, for an unreadable file, or when the detector
        // gives nothing usable; UTF-8 reads ASCII the same way.
        if (TextUtils.isEmpty(charset)) {
            charset = "utf-8";
        }

        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with \r\n in the result, whatever separator
                // the file used; an empty file gives an empty string.
                builder.append(line).append("\r\n");
            }
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on any IOException, including a missing file or a charset name the platform does
        // not support.
        return null;
    }

    private static String detectedCharset;

    /** Feeds the file to the shared detector; null when it finds nothing or cannot read. */
    private static String guessCharset(File file) {
        // Clears the result of any earlier call so a stale charset cannot be returned.
        detectedCharset = null;
        charsetDetector.Reset();
        charsetDetector.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
                detectedCharset = charset;
            }
        });
        byte[] buffer = new byte[1024];
        boolean ascii = true;
        try (FileInputStream in = new FileInputStream(file)) {
            int length;
            // Stops at end of file or as soon as the observer has reported a charset.
            while ((length = in.read(buffer)) != -1 && detectedCharset == null) {
                // ASCII blocks are never fed to DoIt; once one block holds other bytes, that block
                // and every later one is.
                ascii = ascii && charsetDetector.isAscii(buffer, length);
                if (!ascii && charsetDetector.DoIt(buffer, length, false)) {
                    break;
                }
            }
        } catch (IOException e) {
            return null;
        }
        charsetDetector.DataEnd();
        // With nothing reported and non-ASCII data seen, the first probable charset is taken
        // unless it is "nomatch"; for all-ASCII input this method returns null.
        if (detectedCharset == null && !ascii) {
            String probable = charsetDetector.getProbableCharsets()[0];
            return "nomatch".equals(probable) ? null : probable;
        }
        return detectedCharset;
    }

    private static Margins lyricFont;

    /**
     * Always returns the same shared Margins instance, updated in place, so earlier callers see
     * later changes. highlightColor and lineColor hold the highlight and next-line colours.
     */
    public static Margins getLyricFont(Context activity) {
        if (lyricFont == null) {
            lyricFont = new Margins();
        }

        int highLineColor = SettingPrefs.getHighLineColor(activity);
        lyricFont.highlightColor = highLineColor;

        int lineColor = SettingPrefs.getNextLineColor(activity);
        lyricFont.lineColor = lineColor;

        int fontSize = SettingPrefs.getLyricFontSize(activity);
        // Font size levels 0 to 8 map to a size/height pair; for example, level 4 gives 23 and 40.
        // Any other level leaves both as they were.
        switch (fontSize) {
            case 0:
                lyricFont.textSize = 18;
                lyricFont.lineHeight = 32;
                break;
            case 1:
                lyricFont.textSize = 19;
                lyricFont.lineHeight = 34;
                break;
            case 2:
                lyricFont.textSize = 20;
                lyricFont.lineHeight = 36;
                break;
            case 3:
                lyricFont.textSize = 21;
                lyricFont.lineHeight = 38;
                break;
            case 4:
                lyricFont.textSize = 23;
                lyricFont.lineHeight = 40;
                break;
            case 5:
                lyricFont.textSize = 25;
                lyricFont.lineHeight = 42;
                break;
            case 6:
                lyricFont.textSize = 27;
                lyricFont.lineHeight = 44;
                break;
            case 7:
                lyricFont.textSize = 30;
                lyricFont.lineHeight = 46;
                break;
            case 8:
                lyricFont.textSize = 35;
                lyricFont.lineHeight = 50;
                break;
            default:
                break;
        }
        return lyricFont;
    }
}
