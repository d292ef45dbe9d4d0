package com.cytevia.music.model;

/**
 * Single-field holder for a url, null until assigned.
 */
public final class NamedItem {
    public String url;
}
