/*
 * One lyric line with its start time and duration; toString prints timing before the text.
 */
package com.cytevia.music.model;

import java.io.Serializable;

public final class Sentence implements Serializable {
    public String lyric;
    public int startTime;
    public int duration;

    @Override
    public String toString() {
        return "Sentence{" + "startTime=" + startTime + ", duration=" + duration + ", lyric='" + lyric + '\'' + '}';
    }
}
