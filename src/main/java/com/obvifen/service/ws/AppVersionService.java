/*
 * Fetches app and firmware version information from fixed BasicService addresses with GET requests
 * on the shared asynchronous client. Neither call depends on the logged-in user, and each response
 * goes straight to the caller's callback.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;

public class AppVersionService extends BasicService {
    Context mContext;

    public AppVersionService(Context mContext) {
        this.mContext = mContext;
    }

    public void getAppVersion(ResultCallback<AsynClient.Response2> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_APP_VERSION, callback);
    }

    public void getFirmwareVersion(ResultCallback<AsynClient.Response2> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_FIRMWARE_VERSION, callback);
    }
}
