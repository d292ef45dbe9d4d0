/*
 * Turns a song list answer into online Music entries from its top-level song_list array. The
 * fields are filled the same way as in the search parser, but without tag stripping and without
 * the unknown-artist fallback. lrclink is read only when the entry has it.
 */
package com.cytevia.music.network2;

import com.cytevia.music.model.Music;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SongListParser extends StringRequest<List<Music>> {

    @Override
    final List<Music> parse(String rawResult) {
        return parseSongList(rawResult);
    }

    private static List<Music> parseSongList(final String rawResult) {
        List<Music> songList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(rawResult);
            JSONArray jsonArray = jsonObject.getJSONArray("song_list");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                Music music = new Music();
                JSONObject song = jsonArray.getJSONObject(i);
                music.title = song.getString("title");
                music.artist = song.getString("author");
                music.album = song.getString("album_title");
                music.songId = song.getInt("song_id");
                // lrclink is optional here; when it is absent, music.lrc is left unset rather than
                // causing an error.
                if (song.has("lrclink")) {
                    music.lrc = song.getString("lrclink");
                }
                music.size = Integer.MAX_VALUE;
                music.dateAdded = System.currentTimeMillis();
                music.dateModified = music.dateAdded;
                music.online = true;
                music.mediaId = String.valueOf(music.songId);

                songList.add(music);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSON error returns the songs read so far, and an unreadable answer gives an empty
        // list, never null.
        return songList;
    }
}
