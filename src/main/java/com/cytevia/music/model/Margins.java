package com.cytevia.music.model;

/**
 * Lyric font settings: sizes in sp and two colours, all zero until they are assigned.
 */
public final class Margins {
    public int textSize;
    public int lineHeight;
    public int highlightColor;
    public int lineColor;
}
