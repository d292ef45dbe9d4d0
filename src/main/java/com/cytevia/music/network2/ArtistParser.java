package com.cytevia.music.network2;

import com.cytevia.music.model.Link;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "artist" array into Links of name and big-avatar URL.
 */
public final class ArtistParser extends StringRequest<ArrayList<Link>> {
    @Override
    final ArrayList<Link> parse(String rawResult) {
        return parseArtists(rawResult);
    }

    private static ArrayList<Link> parseArtists(final String rawResult) {
        ArrayList<Link> artists = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(rawResult);
            JSONArray jsonArray = jsonObject.getJSONArray("artist");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                Link artist = new Link();
                artist.name = jsonArray.getJSONObject(i).getString("name");
                artist.url = jsonArray.getJSONObject(i).getString("avatar_big");
                artists.add(artist);
            }
            // A blank Link is always appended after the parsed artists, so a successful parse
            // never returns an empty list. On a JSON error the list keeps only the entries read
            // before the failure and has no blank entry; with none read it is null (a failure).
            Link artist = new Link();
            artists.add(artist);
        } catch (JSONException e) {
            e.printStackTrace();
            if (artists.isEmpty()) return null;
        }
        return artists;
    }
}
