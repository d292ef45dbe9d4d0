/*
 * Decodes the response body into a Bitmap with BitmapFactory before the subclass parse step; a
 * missing body, or bytes it cannot decode, give a holder whose value is null.
 */
package com.cytevia.music.network2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cytevia.music.network.HttpResult;
import com.cytevia.music.network.ValueHolder;

abstract class BitmapRequest<R> extends BaseRequest<Bitmap, R> {
    @Override
    final ValueHolder<Bitmap> readResponse(final HttpResult httpResult) {
        byte[] body = httpResult.body;
        if (body != null) {
            return new ValueHolder<>(BitmapFactory.decodeByteArray(body, 0, body.length));
        }
        return new ValueHolder<>(null);
    }
}
