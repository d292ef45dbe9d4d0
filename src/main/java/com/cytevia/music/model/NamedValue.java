package com.cytevia.music.model;

import java.io.Serializable;

/**
 * Plain serializable holder pairing a name with an integer position.
 */
public final class NamedValue implements Serializable {
    public String name;
    public int    position;
}
