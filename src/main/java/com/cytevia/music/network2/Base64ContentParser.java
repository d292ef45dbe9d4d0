/*
 * Reads the "content" field of a JSON answer and returns it Base64-decoded as a string; malformed
 * JSON, a missing field or bad Base64 all give null.
 */
package com.cytevia.music.network2;

import android.util.Base64;

import org.json.JSONObject;

public final class Base64ContentParser extends PlainTextRequest {
    @Override
    final String parse(String rawValue) {
        String value = null;
        try {
            JSONObject jsonObject = new JSONObject(rawValue);
            value = new String(Base64.decode(jsonObject.getString("content"), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
