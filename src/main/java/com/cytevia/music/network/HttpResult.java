/*
 * Outcome of one request: status code (-1 if none was read), body bytes or null, and any
 * exception.
 */
package com.cytevia.music.network;

public final class HttpResult {
    public final byte[]    body;
    final        int       code;
    final        Exception error;

    public HttpResult(int code, byte[] body, Exception error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }
}
