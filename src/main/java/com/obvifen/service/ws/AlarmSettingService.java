/*
 * Reads and updates the ECG alarm settings of the user whose id is stored in preferences, using
 * the shared asynchronous HTTP client. Both calls use the same path: a GET fetches the settings,
 * and a JSON POST of the serialized model replaces them. Each result goes to the callback.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

public class AlarmSettingService extends BasicService {
    Context mContext;

    public AlarmSettingService(Context context) {
        this.mContext = context;
    }

    public void getAlarmSetting(ResultCallback<AsynClient.Response2> callback) {
        String url = getEcgAlarmSettingUrl(PrefsHelper.getUserId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void updateAlarmSetting(AlarmSettingModel model, ResultCallback<AsynClient.Response2> callback) {
        String data = Json.toJson(model).toString();
        String url = setEcgAlarmSettingUrl(PrefsHelper.getUserId(mContext));
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }
}
