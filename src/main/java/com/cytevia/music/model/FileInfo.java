package com.cytevia.music.model;

/**
 * Update description; messages and cookie stay null until set.
 */
public final class FileInfo {
    public String   versionName;
    public String   url;
    public String   md5;
    public String   cookie;
    public String[] messages;
    public int      versionCode;
    public int      size;
}
