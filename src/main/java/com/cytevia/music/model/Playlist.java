/*
 * Describes a saved playlist, identified by playlistId for equals and hashCode and ordered by
 * dateAdded when sorted.
 */
package com.cytevia.music.model;

import android.text.TextUtils;

import java.io.Serializable;

public final class Playlist implements Serializable, Comparable {

    public String playlistId;
    public String name;
    public String icon;
    public int size;

    public long dateAdded;
    public long dateModified;

    @Override
    public int compareTo(Object obj) {
        // The cast throws ClassCastException for any non-Playlist argument. Ordering ignores
        // playlistId, so two distinct playlists added at the same moment compare as 0 while equals
        // says false.
        Playlist playlist = (Playlist) obj;
        // Sorts ascending by dateAdded; a tie gives 0.
        return Long.compare(this.dateAdded, playlist.dateAdded);
    }

    @Override
    public int hashCode() {
        return TextUtils.isEmpty(this.playlistId) ? 0 : this.playlistId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Playlist) {
            Playlist other = (Playlist) obj;
            // With a null playlistId only the same instance is equal; an empty id matches another
            // empty id, in line with hashCode giving 0 for both.
            return (playlistId != null && playlistId.equals(other.playlistId));
        }
        return false;
    }

    @Override
    public String toString() {
        return "Playlist{"
                + "id='"
                + playlistId
                + '\''
                + ", name='"
                + name
                + '\''
                + ", icon='"
                + icon
                + '\''
                + ", size="
                + size
                + ", dateAdded="
                + dateAdded
                + ", dateModified="
                + dateModified
                + '}';
    }
}
