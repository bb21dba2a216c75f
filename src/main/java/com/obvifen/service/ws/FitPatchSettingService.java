/*
 * Reads and writes settings for a patch device identified by its serial number. Reading builds the
 * address from the serial, while writing posts the serialized model to one fixed address with no
 * serial in the path.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;

public class FitPatchSettingService extends BasicService {
    Context mContext;

    public FitPatchSettingService(Context mContext) {
        this.mContext = mContext;
    }

    public void getFitpatchSetting(String sn, ResultCallback<AsynClient.Response2> callback) {
        String url = getFitpatchSetting(sn);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    // 设置贴片
    public void setFitpatchInfo(FitpatchModel model, ResultCallback<AsynClient.Response2> callback) {
        String data = Json.toJson(model).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_SET_FITPATCH, data, callback);
    }
}
