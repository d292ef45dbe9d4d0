/*
 * Describes one song, local or online, with its metadata and per-song display settings. Identity
 * rests on mediaId alone, so equals and hashCode agree only through that field. clone gives a
 * shallow field-by-field copy.
 */
package com.cytevia.music.model;

import android.text.TextUtils;

import java.io.Serializable;

public final class Music implements Serializable, Cloneable {

    public int songId;

    public boolean online;

    public String title;
    public String artist;
    public String album;
    public String lrc;
    public String duration;
    public String data;
    public String folder;

    public String mediaId;

    public int favourite;
    public int showLyric;
    public int showPortrait;
    public int lyricOffset;

    public long size;
    public long dateAdded;
    public long dateModified;

    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public int hashCode() {
        // Null and empty ids both hash to 0, so two songs with empty ids, which equals treats as
        // equal, share a hash as required.
        return TextUtils.isEmpty(this.mediaId) ? 0 : this.mediaId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Music) {
            Music other = (Music) obj;
            // A null mediaId makes this false for every object but this one, so two id-less songs
            // with identical fields stay distinct, for example in a HashSet.
            return (mediaId != null && mediaId.equals(other.mediaId));
        }
        return false;
    }

    private Music copy() {
        try {
            // Object.clone copies each field, so the copy shares its String references; because
            // the class implements Cloneable, the catch below cannot fire.
            return (Music) super.clone();
        } catch (CloneNotSupportedException cantHappen) {
            throw new AssertionError();
        }
    }

    @Override
    public String toString() {
        return "Music{" + "id='" + mediaId + '\'' + ", songId=" + songId + ", online=" + online + ", title='" + title + '\''
                + ", artist='" + artist + '\'' + ", album='" + album + '\'' + ", lrc='" + lrc + '\'' + ", duration='" + duration
                + '\'' + ", data='" + data + '\'' + ", folder='" + folder + '\'' + ", favourite=" + favourite + ", showLyric="
                + showLyric + ", showPortrait=" + showPortrait + ", lyricOffset=" + lyricOffset + ", size=" + size + ", dateAdded="
                + dateAdded + ", dateModified=" + dateModified + '}';
    }
}
