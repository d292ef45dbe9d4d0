/*
 * Reads a version description JSON into a FileInfo. All seven keys are required, and any one that
 * is missing or has the wrong type makes the result null.
 */
package com.cytevia.music.network2;

import com.cytevia.music.model.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionParser extends StringRequest<FileInfo> {
    @Override
    final FileInfo parse(String rawResult) {
        return parseVersion(rawResult);
    }

    private static FileInfo parseVersion(final String rawResult) {
        FileInfo fileInfo = new FileInfo();
        try {
            JSONObject jsonObject = new JSONObject(rawResult);
            fileInfo.versionCode = jsonObject.getInt("versionCode");
            fileInfo.versionName = jsonObject.getString("versionName");
            fileInfo.url = jsonObject.getString("url");
            fileInfo.size = jsonObject.getInt("size");
            fileInfo.md5 = jsonObject.getString("md5");
            // "message" packs several lines separated by "||"; for example, "a||b" gives ["a",
            // "b"]. split takes a regex, so both bars are escaped.
            fileInfo.messages = jsonObject.getString("message").split("\\|\\|");
            fileInfo.cookie = jsonObject.getString("cookie");
        } catch (JSONException e) {
            fileInfo = null;
            e.printStackTrace();
        }
        return fileInfo;
    }
}
