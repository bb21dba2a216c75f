/*
 * Implements AsynClient on top of OkHttp. Each method builds a Request and adds the token stored
 * by PrefsHelper as the Authorization header when there is one, then enqueues the request without
 * blocking. Completion goes through JsonCallback, which wraps text bodies in Response2, or through
 * BytesCallback, which hands GetBinary its raw bytes. Both read the body on OkHttp's thread and
 * post the outcome to the main looper through the shared handler. Map overloads first pass the URL
 * through urlHandler to add query parameters. defaultInstance hands out a shared instance and
 * rebuilds it once it is older than CONNECTION_TIMEOUT milliseconds.
 */
package com.obvifen.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsynHttpClient implements AsynClient{

    protected String hostUrl;

    public static String HTTP_HEAD_AUTHORIZATION ="Authorization";

    /**
     * Bound to the main looper. Every ResultCallback invocation is posted here, so callback code
     * runs on the main thread.
     */
    private Handler handler =new Handler(Looper.getMainLooper());

    private OkHttpClient client;

    /**
     * In defaultInstance this value is the reuse window, compared against elapsed milliseconds.
     */
    public static final int CONNECTION_TIMEOUT = 3000;
    /**
     * Shared instance from defaultInstance. It is volatile so that the reference written under the
     * class lock is visible to threads reading it afterwards.
     */
    private static volatile AsynHttpClient mInstance;

    /**
     * Creation time of the current mInstance in epoch milliseconds. It is written only under the
     * class lock in defaultInstance.
     */
    private static long time =0;
    public AsynHttpClient(Context context) {
        this.mContext=context;
        init();
    }

    /**
     * Leaves mContext null, yet every request method still passes mContext to
     * PrefsHelper.getToken.
     */
    public AsynHttpClient(String hostUrl) {
        this.hostUrl = hostUrl;
        init();
    }

    private Context mContext;

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    public static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
    public static final MediaType MEDIA_TYPE_BINARY = MediaType.parse("application/binary");

    public static AsynHttpClient defaultInstance(Context context) {

        synchronized (AsynHttpClient.class){

            // A new client is built when none exists or when more than 3000 ms have passed since
            // the last one was built. For example, calls at t=0 and t=2000 share one instance,
            // while a call at t=3500 replaces it and restarts the window. The Context given to a
            // call that reuses the instance is ignored.
            if (mInstance == null || (System.currentTimeMillis()-time)> CONNECTION_TIMEOUT) {
                mInstance = new AsynHttpClient(context);
                time=System.currentTimeMillis();
            }
        }

            return mInstance;
    }


    private void init() {

        // Every request made by this instance goes through this one OkHttpClient.
        client = new OkHttpClient();
        client.newBuilder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .build();

    }

    @Override
    public void authenticate(String endPoint, LoginModel user, ResultCallback<Response2> callback) {
        // Sends the JSON form of user through PostJson, so authentication gets the same token
        // header and main-thread delivery as any other call.
        String body = Json.toJson(user).toString();
        PostJson(endPoint, body, callback);
    }

    @Override
    public void Get(String url, ResultCallback<Response2> callback) {

        Request request=null;

        // Every request method uses this pattern. When PrefsHelper holds a token for mContext, its
        // raw value becomes the Authorization header, and no scheme prefix is added here. Without
        // a token the request goes out without the header. The token is looked up twice, once for
        // the check and once for the value.
        if (PrefsHelper.getToken(mContext) == null){
             request = new Request.Builder().url(url).build();
        }else {
            request =new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();
        }

        // enqueue returns at once and runs the call on OkHttp's dispatcher threads. JsonCallback
        // then moves the outcome to the main thread.
        client.newCall(request).enqueue(new JsonCallback(callback));

    }

    @Override
    public void Get(String url, Map<String, String> map, ResultCallback<Response2> callback) {
        Request request;

        if (PrefsHelper.getToken(mContext) == null){
            request =new Request.Builder().url(urlHandler(url, map)).build();
        }else {
            request =new Request.Builder().url(urlHandler(url, map)).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();

        }
        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    private String urlHandler(String url, Map<String, String> map){
        StringBuilder s =new StringBuilder(url);
        // indexOf below 1 covers both a missing '?' (-1) and a '?' as the first character (0). A
        // '?' anywhere later counts as an existing query.
        if (url.indexOf("?")<1){
            s.append("?");
        }

        Iterator<Map.Entry<String,String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String,String> entry=iterator.next();
            // The separator depends on the last character. "a?" and "a?x=1&" need none, while
            // "a?x=1" gets '&' first.
            char last = s.charAt(s.length() - 1);
            if (last != '?' && last != '&'){
                s.append("&");
            }
            // URLEncoder form-encodes only the value, so a space becomes '+' and '&' becomes %26.
            // The key is appended unencoded, and a null value throws from encode.
            s.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue()));
        }
        return s.toString();
    }

    @Override
    public void GetBinary(String url, ResultCallback<byte[]> callback) {

        Request request=null;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(url).build();
        }else {
            request =new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();

        }
        client.newCall(request).enqueue(new BytesCallback(callback));

    }

    @Override
    public void GetBinary(String url, Map<String, String> map, ResultCallback<byte[]> callback) {

        Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request =new Request.Builder().url(urlHandler(url, map)).build();
        }else {
            request =new Request.Builder().url(urlHandler(url, map)).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();

        }

        client.newCall(request).enqueue(new BytesCallback(callback));


    }

    @Override
    public void PostString(String url, String body, ResultCallback<Response2> callback) {

        // Because this media type names no charset, OkHttp encodes the string as UTF-8 and adds
        // that charset to the content type.
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_TEXT, body);

        Request request=null;

        if (PrefsHelper.getToken(mContext) == null){
             request = new Request.Builder().url(url).post(requestBody).build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(requestBody).build();

        }
        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    @Override
    public void PostString(String url, Map<String, String> map, String body, ResultCallback<Response2> callback) {

        String urlEncode = urlHandler(url, map);

        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_TEXT, body);

        Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(urlEncode).post(requestBody).build();
        }else {
            request = new Request.Builder().url(urlEncode).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(requestBody).build();

        }

        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    @Override
    public void PostJson(String url, String json, ResultCallback<Response2> callback) {

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
        Request request;

        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(url).post(body).build();

        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();

        }


        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    @Override
    public void PostJson(String url, Map<String, String> map, String json, ResultCallback<Response2> callback) {

        String urlEncode = urlHandler(url, map);

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);

        Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(urlEncode).post(body).build();
        }else {
            request = new Request.Builder().url(urlEncode).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();

        }

        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    @Override
    public void PostJson(String url, Map<String, Object> map, ResultCallback<Response2> callback) {

        // Here the map becomes the JSON body, not query parameters. For example, {"a": 1} is
        // posted as {"a":1} to url unchanged.
        String json =new Gson().toJson(map);

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
        Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(url).post(body).build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();

        }
        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    @Override
    public void PostBinary(String url, byte[] data, ResultCallback<Response2> callback) {

        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, data);

        Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(url).post(body).build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();

        }

        // Binary uploads still use JsonCallback, so the reply reaches the caller as response text
        // inside a Response2.
        client.newCall(request).enqueue(new JsonCallback(callback));

    }

    @Override
    public void PostBinary(String url, Map<String, String> map, byte[] data, ResultCallback<Response2> callback) {

        String urlEncode = urlHandler(url, map);

        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, data);

        Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(urlEncode).post(body).build();
        }else {
            request = new Request.Builder().url(urlEncode).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();

        }

        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    @Override
    public void Delete(String url, ResultCallback<Response2> callback) {

        Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(url).delete().build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).delete().build();

        }
        client.newCall(request).enqueue(new JsonCallback(callback));
    }

    @Override
    public void Delete(String url, Map<String, String> map, ResultCallback<Response2> callback) {

        String urlEncode = urlHandler(url, map);

                    Request request;
        if (PrefsHelper.getToken(mContext) == null){
            request = new Request.Builder().url(urlEncode).delete().build();
        }else {
            request = new Request.Builder().url(urlEncode).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).delete().build();

        }

        client.newCall(request).enqueue(new JsonCallback(callback));

    }

    /**
     * Adapts OkHttp's Callback to ResultCallback<Response2>. It reads the body on the OkHttp
     * thread and posts the outcome through handler, so ResultCallback methods run on the main
     * looper.
     */
    class JsonCallback implements Callback {
        ResultCallback<Response2> callback;

        public JsonCallback(ResultCallback<Response2> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call,final IOException exception) {
            // Transport errors such as no connection, a timeout or a cancelled call reach the
            // callback as the message "Network" together with the IOException.
            if (null!=callback){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("faild========","onFailure");
                        try {
                            callback.onFailure("Network",exception);
                        }catch (Throwable th){
                            th.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read in full before the status check, so an error reply's text can serve
            // as the failure message. string() also closes the body.
            final  String content =response.body().string();

            // isSuccessful means a 2xx status. A 200 reply leads to onSuccess, while a 401 or 500
            // leads to onFailure with the server's body text.
            if (response.isSuccessful()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null!=callback){
                            callback.onSuccess(new Response2(content));
                        }
                    }
                });


            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("faild========","!isSuccessful");
                            Log.d("faild result========",content);

                            // The new Throwable carries no detail, so the server's text in content
                            // is the only error information. The catch prints any exception thrown
                            // here so that it does not escape the main-thread Runnable.
                            callback.onFailure(content,new Throwable());
                        }catch (Throwable th){
                            th.printStackTrace();
                        }
                    }
                });

            }

        }
    }

    /**
     * Follows the same flow as JsonCallback but keeps the body as raw bytes, for GetBinary. On a
     * transport failure the message is exception.toString() rather than "Network".
     */
    class BytesCallback implements Callback {
        ResultCallback<byte[]> callback;

        public BytesCallback(ResultCallback<byte[]> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call,final IOException exception) {
            if (null!=callback){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onFailure(exception.toString(),exception);
                        }catch (Throwable th){
                            th.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            // bytes() loads the whole body into memory and closes it, so a download is held
            // entirely in this array.
            final  byte[] data =response.body().bytes();

            if (response.isSuccessful()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null!=callback){
                            callback.onSuccess(data);
                        }
                    }
                });


            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For a non-2xx reply the body bytes are decoded with the platform
                            // default charset to form errorMsg.
                            callback.onFailure(new String(data),new Throwable());
                        }catch (Throwable th){
                            th.printStackTrace();
                        }
                    }
                });

            }


        }
    }

}
