/*
 * Pairs one song with a song list; both start null.
 */
package com.cytevia.music.model;

import java.util.List;

public final class MusicBundle {
    public Music       music;
    public List<Music> musics;
}
