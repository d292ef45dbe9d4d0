/*
 * Passes the response text through unchanged; Base64ContentParser overrides parse to decode it
 * instead.
 */
package com.cytevia.music.network2;

public class PlainTextRequest extends StringRequest<String> {
    @Override
    String parse(String rawValue) {
        return rawValue;
    }
}
