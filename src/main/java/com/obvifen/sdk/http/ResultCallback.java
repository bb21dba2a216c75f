package com.obvifen.sdk.http;

/**
 * Networking result callback
 * @param <T> The result type
 */
public interface ResultCallback<T> {
    /**
     * On successful callback.
     * @param val The result data of type T
     */
    void onSuccess(T val);

    /**
     * On failure or error callback.
     * @param errorMsg Additional error information.
     */
    void onFailure(String errorMsg,Throwable error);
}
