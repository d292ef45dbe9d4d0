package com.cytevia.music.network2;

import android.text.TextUtils;

import com.cytevia.music.model.NamedTimestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SongUrlParser extends StringRequest<NamedTimestamp> {
    @Override
    final NamedTimestamp parse(String rawResult) {
        return parseSongUrl(rawResult);
    }

    /**
     * Reads the last entry of songurl.url: file_link goes to url and file_size, parsed as a long,
     * goes to size. Without a file_link the result is null.
     */
    private static NamedTimestamp parseSongUrl(final String rawResult) {
        NamedTimestamp result = new NamedTimestamp();
        try {
            JSONObject jsonObject = new JSONObject(rawResult);
            JSONObject songUrl = jsonObject.getJSONObject("songurl");

            int size = songUrl.getJSONArray("url").length();
            JSONArray urls = songUrl.getJSONArray("url");
            // An empty url array makes the index -1, which throws JSONException and leaves result
            // without a url.
            result.url = urls.getJSONObject(size - 1).getString("file_link");
            result.size = Long.parseLong(songUrl.getJSONArray("url").getJSONObject(size - 1).getString("file_size"));
        } catch (JSONException e) {
            new StringBuilder("查询歌曲信息失败 ").append(e.getMessage());
        }
        return TextUtils.isEmpty(result.url) ? null : result;
    }
}
