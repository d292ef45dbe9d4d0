/*
 * Mutable box for one value, plus the callback contract HttpThread uses: parse on the worker
 * thread, then onSuccess or onError.
 */
package com.cytevia.music.network;

public final class ValueHolder<T> {
    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public interface Callback<R> {
        R parse(HttpResult httpResult);

        void onError(Exception e);

        void onSuccess(R r);
    }
}
