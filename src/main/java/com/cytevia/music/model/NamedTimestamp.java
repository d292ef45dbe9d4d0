package com.cytevia.music.model;

/**
 * Name paired with a long timestamp; this class is not Serializable.
 */
public final class NamedTimestamp {
    public String name;
    public long   timestamp;
}
