/*
 * Three counts, zero until set; toString prints each as name=value inside MediaCount{...}.
 */
package com.cytevia.music.model;

public final class MediaCount {
    public int count;
    public int favouriteCount;
    public int playlistCount;

    @Override
    public String toString() {
        return "MediaCount{" + "count=" + count + ", favouriteCount=" + favouriteCount + ", playlistCount=" + playlistCount + '}';
    }
}
