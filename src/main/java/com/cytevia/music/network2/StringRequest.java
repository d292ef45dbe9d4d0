/*
 * Decodes the whole response body as a String in the platform default charset, then passes it to
 * the subclass parse step.
 */
package com.cytevia.music.network2;

import com.cytevia.music.network.HttpResult;
import com.cytevia.music.network.ValueHolder;

public abstract class StringRequest<R> extends BaseRequest<String, R> {
    @Override
    final ValueHolder<String> readResponse(final HttpResult httpResult) {
        return new ValueHolder<>(new String(httpResult.body));
    }
}
