package com.cytevia.music.model;

import java.io.Serializable;

/**
 * Plain serializable holder pairing a name with its song count.
 */
public final class NamedValue implements Serializable {
    public String name;
    public int    count;
}
