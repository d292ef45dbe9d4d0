/*
 * Two-step request base: load hands the URL to an AsyncRequest, and its callback first turns the
 * HTTP result into a raw value with readResponse, then into the final result with parse.
 * Subclasses fix T by choosing how the body is read, and fix R by parsing that value. On success
 * the listener receives whatever parse returned, and on error it receives null, which is also the
 * failure value several parsers return.
 */
package com.cytevia.music.network2;

import com.cytevia.music.network.AsyncRequest;
import com.cytevia.music.network.HttpResult;
import com.cytevia.music.network.ValueHolder;

public abstract class BaseRequest<T, R> {
    
    private AsyncRequest<R> executor;
    
    BaseRequest() {
        executor = new AsyncRequest<>();
    }

    abstract ValueHolder<T> readResponse(final HttpResult httpResult);

    abstract R parse(T rawResult);
    
    public final void load(final OnResultListener<R> listener, final String url) {
        executor.request(url, new ValueHolder.Callback<R>() {
            @Override
            public R parse(HttpResult httpResult) {
                T rawResult = BaseRequest.this.readResponse(httpResult).value;
                new StringBuilder("request rawResult = ").append(rawResult);
                return BaseRequest.this.parse(rawResult);
            }

            @Override
            public void onSuccess(R result) {
                listener.onResult(result);
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    new StringBuilder("request exception = ").append(e.getMessage());
                }
                // Errors reach the listener only as a null result, so callers must test for null
                // rather than expect an exception.
                listener.onResult(null);
            }
        });
    }
    
    /**
     * Sets a request header. Ignored while the executor has no worker.
     */
    public final void addHeader(final String key, final String value) {
        if (executor != null) {
            if (executor.worker != null) {
                executor.worker.headers.put(key, value);
            }
        }
    }
    
    /**
     * Cancels the shared AsyncRequest, so any load still in flight on this instance stops as well.
     */
    public final void cancel() {
        if (executor != null) {
            executor.cancel();
        }
    }

    public interface OnResultListener<R> {
        void onResult(R result);
    }
}
