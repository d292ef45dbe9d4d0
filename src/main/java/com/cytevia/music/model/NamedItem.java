package com.cytevia.music.model;

/**
 * Single-field holder for a name, null until assigned.
 */
public final class NamedItem {
    public String name;
}
