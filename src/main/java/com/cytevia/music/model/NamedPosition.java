package com.cytevia.music.model;

import java.io.Serializable;

/**
 * Serializable name and song count pair, with the same fields as NamedValue.
 */
public final class NamedPosition implements Serializable {
    public String name;
    public int    count;
}
