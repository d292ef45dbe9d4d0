/*
 * Parses a timed lyric and checks how it reads fractions: one digit as tenths, two as hundredths
 * and three as milliseconds, with lines ordered by time.
 */
package com.cytevia.music.lyric2;

import static org.junit.Assert.assertEquals;

import com.cytevia.music.model.Sentence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LyricParserTest {

    @Test
    public void oneDigitFractionsCountTenths() {
        // "[00:01.20]b" is 1200 ms, so it sorts ahead of "[00:01.5]a" at 1500 ms; "[00:02.1]" is
        // 2100 ms and "[00:04.250]" is 4250 ms.
        List<Sentence> lines = LyricParser.parseLyric("[00:01.5]a\n[00:01.20]b\n[00:02.1]c\n[00:03.00]d\n[00:04.250]e");
        assertEquals("b", lines.get(0).lyric);
        assertEquals(1500, lines.get(1).startTime);
        assertEquals(2100, lines.get(2).startTime);
        assertEquals(4250, lines.get(4).startTime);
    }
}
