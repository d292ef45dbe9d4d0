package com.cytevia.music.model;

/**
 * Four integer edges, all zero until they are assigned.
 */
public final class Margins {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
