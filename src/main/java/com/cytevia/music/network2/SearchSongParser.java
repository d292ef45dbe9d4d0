/*
 * Turns a song search answer into online Music entries read from result.song_info.song_list.
 * Titles and authors have their em markers stripped before use, and the remaining fields are
 * copied or set to fixed values for online songs. A missing "result" or "song_info" object throws
 * before any song is read, so the caller gets null.
 */
package com.cytevia.music.network2;

import android.provider.MediaStore;
import android.text.TextUtils;

import com.cytevia.music.model.Music;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchSongParser extends StringRequest<List<Music>> {

    @Override
    final List<Music> parse(String rawResult) {
        return parseSongs(rawResult);
    }

    private static List<Music> parseSongs(final String rawResult) {
        List<Music> songList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(rawResult);
            // Both objects are required; getJSONObject throws JSONException when either one is
            // absent.
            JSONObject songInfo = jsonObject.getJSONObject("result").getJSONObject("song_info");
            JSONArray jsonArray = songInfo.getJSONArray("song_list");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                Music music = new Music();
                JSONObject song = jsonArray.getJSONObject(i);
                music.title = stripEmTags(song.getString("title"));
                music.artist = stripEmTags(song.getString("author"));
                // The check runs after stripping, so an author of just "<em></em>" also becomes
                // MediaStore.UNKNOWN_STRING.
                if (TextUtils.isEmpty(music.artist)) {
                    music.artist = MediaStore.UNKNOWN_STRING;
                }
                music.songId = song.getInt("song_id");
                music.album = song.getString("album_title");
                music.lrc = song.getString("lrclink");
                music.size = Integer.MAX_VALUE;
                // dateAdded and dateModified share one timestamp, taken at the moment the entry is
                // parsed.
                music.dateAdded = System.currentTimeMillis();
                music.dateModified = music.dateAdded;
                music.online = true;
                // mediaId is the numeric song id as text; for example, song_id 12345 gives
                // "12345".
                music.mediaId = String.valueOf(music.songId);
                // A bad entry throws, and the songs already added are still returned; with none
                // added the answer is unreadable and the result is null (a failure).
                songList.add(music);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (songList.isEmpty()) return null;
        }
        return songList;
    }

    /**
     * Removes every "<em>" and "</em>" but leaves any other tag; for example, "<em>Love</em> Song"
     * becomes "Love Song".
     */
    private static String stripEmTags(final String source) {
        return source.replace("<em>", "")
                .replace("</em>", "");
    }
}
