package com.cytevia.music.model;

/**
 * One skin in the skin grid: a built-in image from assets or a custom one from storage.
 */
public final class SkinItem {
    public String name;
    /** "skin/&lt;name&gt;" for an asset, the file path for a custom skin. */
    public String path;
    /** 0 asset, 1 file. */
    public int type;
}
