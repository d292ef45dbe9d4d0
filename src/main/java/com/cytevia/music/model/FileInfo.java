package com.cytevia.music.model;

/**
 * File description; tags and coverPath stay null until set.
 */
public final class FileInfo {
    public String   path;
    public String   name;
    public String   extension;
    public String   coverPath;
    public String[] tags;
    public int      mediaType;
    public int      position;
}
