/*
 * Wraps the ECG record requests: listing, creating, updating, closing and deleting measurements,
 * uploading and downloading binary data, and fetching the derived analyses. Most methods read the
 * current user id from PrefsHelper at call time, ask BasicService for the matching address, and
 * dispatch one asynchronous call on the shared client. Results therefore arrive only through the
 * callback, and changing the stored user redirects every later call. JSON bodies come either from
 * a serialized model or from a map passed to PostJson.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class EcgDataService extends BasicService {
    Context mContext;

    public EcgDataService(Context mContext) {
        this.mContext = mContext;
    }

    public void getEcgDatas(ResultCallback<AsynClient.Response2> callback) {
        String url = getEcgDatasUrl(PrefsHelper.getUserId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * The id goes into the path and the serialized model forms the JSON body. The target address
     * is logged at error level before the request is sent.
     */
    public void addEcgData(long id, EcgDataModel model, ResultCallback<AsynClient.Response2> callback) {
        String url = addEcgDataUrl(PrefsHelper.getUserId(mContext), id);
        String data = Json.toJson(model).toString();
        Log.e("addEcgData   ", " " + url);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    public void updateEcgData(long id, EcgDataModel model, ResultCallback<AsynClient.Response2> callback) {
        String url = updateEcgDataUrl(PrefsHelper.getUserId(mContext), id);
        String data = Json.toJson(model).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    /**
     * Sends only the three timestamps, as a map passed to PostJson with the keys timeend,
     * timeuploadbegin and timeuploadend. Null arguments are still put into the map.
     */
    public void closeEcgMeasure(long id, String timeend, String timeuploadbegin, String timeuploadend, ResultCallback<AsynClient.Response2> callback) {
        String url = closeEcgMeasureUrl(PrefsHelper.getUserId(mContext), id);
        Map<String, Object> map = new HashMap();
        map.put("timeend", timeend);
        map.put("timeuploadbegin", timeuploadbegin);
        map.put("timeuploadend", timeuploadend);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * Uses the same endpoint as the timestamp overload, but sends the whole serialized model as
     * the body.
     */
    public void closeEcgMeasure(long id, EcgDataModel model, ResultCallback<AsynClient.Response2> callback) {
        String url = closeEcgMeasureUrl(PrefsHelper.getUserId(mContext), id);

        String data = Json.toJson(model).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    /**
     * Issues an HTTP DELETE on the record's address.
     */
    public void deleteEcgData(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = deleteEcgDataUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Delete(url, callback);
    }

    /**
     * Requests the data between initOffset and termOffset through GetBinary, so the callback
     * receives raw bytes rather than a Response2.
     */
    public void getData(long id, long initOffset, long termOffset, ResultCallback<byte[]> callback) {
        String url = getDataUrl(PrefsHelper.getUserId(mContext), id, initOffset, termOffset);
        AsynHttpClient.defaultInstance(mContext).GetBinary(url, callback);
    }

    /**
     * The byte array is sent as a binary body, not as JSON.
     */
    public void addData(long id, byte[] data, ResultCallback<AsynClient.Response2> callback) {
        String url = addDataUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).PostBinary(url, data, callback);
    }

    /**
     * Like getData, this goes through the binary path, so the callback receives bytes.
     */
    public void getQrs(long id, ResultCallback<byte[]> callback) {
        String url = getQrsUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).GetBinary(url, callback);
    }

    public void getEventTotal(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getEventTotalUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEvent(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getEventUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getIntervalStatistic(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getIntervalStatisticUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getTotalStatistic(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getTotalStatisticUrl(PrefsHelper.getUserId(mContext), id);
        // The address is logged at error level on every call.
        Log.e("getTotalStatistic", " " + url);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getTrend(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getTrendUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getHrhist(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getHrhistUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getReport(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getReportUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Uses a fixed address with no user id. LoginService calls this after a successful login and
     * stores the response body.
     */
    public void getEcgSign(ResultCallback<AsynClient.Response2> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_SIGN, callback);
    }

    public void getAuditState(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getAuditStateUrl(PrefsHelper.getUserId(mContext), id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Unlike the other calls, this address is built from the record id alone, without the stored
     * user id.
     */
    public void getDoctorResult(long id, ResultCallback<AsynClient.Response2> callback) {
        String url = getResultUrl(id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }
}
