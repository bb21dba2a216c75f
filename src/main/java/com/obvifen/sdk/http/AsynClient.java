/*
 * Declares asynchronous HTTP operations that return nothing and report through ResultCallback
 * instead. Text replies come back as a Response2, and GetBinary delivers raw bytes. In
 * AsynHttpClient the Map<String, String> overloads append their entries to the URL as query
 * parameters.
 */
package com.obvifen.sdk.http;

import com.obvifen.utils.Json;

import java.util.Map;

public interface AsynClient {

    void Get(String url, ResultCallback<Response2> callback);
    void Get(String url, Map<String, String> params, ResultCallback<Response2> callback);

    void GetBinary(String url, ResultCallback<byte[]> callback);
    void GetBinary(String url, Map<String, String> params, ResultCallback<byte[]> callback);

    void PostString(String url, String body, ResultCallback<Response2> callback);
    void PostString(String url, Map<String, String> params, String body, ResultCallback<Response2> callback);

    void PostJson(String url, String json, ResultCallback<Response2> callback);
    void PostJson(String url, Map<String, String> params, String json, ResultCallback<Response2> callback);

    /**
     * Unlike the Map<String, String> overloads, this map is the request body. AsynHttpClient
     * serializes it to JSON with Gson and leaves the URL as given.
     */
    void PostJson(String url, Map<String, Object> map, ResultCallback<Response2> callback);

    void PostBinary(String url, byte[] data, ResultCallback<Response2> callback);
    void PostBinary(String url, Map<String, String> params, byte[] data, ResultCallback<Response2> callback);

    void authenticate(String url, LoginModel user, ResultCallback<Response2> callback);

    void Delete(String url, ResultCallback<Response2> callback);
    void Delete(String url, Map<String, String> params, ResultCallback<Response2> callback);

    class Response2 {
        public Object body;

        public Response2(Object body) {
            this.body = body;
        }

        /**
         * Parses the string form of body with the Json helper and maps it onto clazz. A null body
         * throws NullPointerException at toString.
         */
        public <A> A parseAs(Class<A> clazz) {
            return Json.fromJson(Json.parse(body.toString()), clazz);
        }
    }



    /**
     * Carries the credentials for authenticate. AsynHttpClient serializes the whole object with
     * Json.toJson and posts it as the JSON body.
     */
    class LoginModel {
        public String nameOrEmailOrPhone;
        public String password;
        public String verification;
    }



}
