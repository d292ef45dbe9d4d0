/*
 * Builds a lyrics search URL and turns the search answer into download links. search sets maxCount
 * to 1 and returns the URL to load. parse then reads the candidates array and makes one NamedItem
 * per candidate, up to maxCount, whose url embeds that candidate's id and accesskey. maxCount
 * starts at 0, so a parse that runs before search has been called yields an empty list.
 */
package com.cytevia.music.network2;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cytevia.music.model.NamedItem;

public final class LyricsParser extends StringRequest<List<NamedItem>> {

    private int maxCount;

    @Override
    final List<NamedItem> parse(String rawResult) {
        return parseLyrics(rawResult);
    }

    private List<NamedItem> parseLyrics(final String rawResult) {
        List<NamedItem> result = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(rawResult);
            JSONArray candidates = jsonObject.getJSONArray("candidates");
            int size = candidates.length();
            // With maxCount 1, only the first candidate is used even when the answer lists
            // several.
            for (int i = 0; i < size && i < maxCount; i++) {
                JSONObject candidate = candidates.getJSONObject(i);
                NamedItem link = new NamedItem();
                link.url = MessageFormat.format("http://lyrics.kugou.com/download?ver=1&client=pc&id={0}&accesskey={1}&fmt=lrc&charset=utf8", candidate.getString("id"), candidate.getString("accesskey"));
                result.add(link);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any error returns the items built so far, possibly an empty list, and never null.
        return result;
    }

    private static String buildSearchUrl(final String keyword, final String duration) {
        return MessageFormat.format("http://lyrics.kugou.com/search?ver=1&man=yes&client=pc&keyword={0}&duration={1}", URLEncoder.encode(keyword), duration);
    }

    public final String search(final String keyword, final String duration) {
        maxCount = 1;
        return buildSearchUrl(keyword, duration);
    }
}
