package com.cytevia.music.model;

/**
 * A song's stream url with its file size; this class is not Serializable.
 */
public final class NamedTimestamp {
    public String url;
    public long   size;
}
