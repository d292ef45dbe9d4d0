/*
 * Loads the custom folder list stored as a JSON array string under "customFolder" in the "setting"
 * preferences, and returns it as a map keyed by path. Each entry's path and "unscan" flag become a
 * ScanResult, with the flag stored in selected. Folders that no longer exist on disk are dropped,
 * and an entry whose path repeats an earlier one replaces it.
 */
package com.cytevia.music.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cytevia.music.model.ScanResult;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CustomFolderUtils {
    public static HashMap<String, ScanResult> loadCustomFolders(Context applicationContext) {
        HashMap<String, ScanResult> scanResultList = new HashMap<>();
        SharedPreferences sp = applicationContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        String text = sp.getString("customFolder", "");
        if (TextUtils.isEmpty(text)) {
            // With no saved value, the result is an empty map, not null.
            return scanResultList;
        }
        try {
            JSONArray jsonArray = new JSONArray(text);
            ScanResult folder;
            for (int i = 0; i < jsonArray.length(); i++) {
                folder = new ScanResult();
                JSONObject json = jsonArray.getJSONObject(i);
                folder.path = json.getString("path");
                folder.selected = json.getBoolean("unscan");
                File file = new File(folder.path);
                if (file.exists()) {
                    scanResultList.put(folder.path, folder);
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop, but the folders already read are kept in the
            // returned map.
            e.printStackTrace();
        }
        return scanResultList;
    }
}
