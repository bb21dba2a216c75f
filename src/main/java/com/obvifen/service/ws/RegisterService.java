/*
 * Registers accounts and requests registration verification codes. Both register overloads post to
 * the same address. One builds the body from individual values under the keys phone, verifyCode,
 * name and password; the other serializes a whole RegisterModel.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.RegisterModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;

import java.util.HashMap;
import java.util.Map;

public class RegisterService extends BasicService {

    Context mContext;

    public RegisterService(Context mContext) {
        this.mContext = mContext;
    }

    public void register(String phone, String verifyCode, String name, String password, ResultCallback<AsynClient.Response2> callback) {
        Map<String, Object> map = new HashMap();
        map.put("phone", phone);
        map.put("verifyCode", verifyCode);
        map.put("name", name);
        map.put("password", password);
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_REGISTER, map, callback);
    }

    /**
     * Every field the model serializes ends up in the body, so the keys depend on RegisterModel
     * rather than on this class.
     */
    public void register(RegisterModel register, ResultCallback<AsynClient.Response2> callback) {
        String data = Json.toJson(register).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_REGISTER, data, callback);
    }

    /**
     * Sends only the phone number, as a one-entry map, to the fixed registration-code address.
     */
    public void getRegisterVerifyCode(String phone, ResultCallback<AsynClient.Response2> callback) {
        Map<String, Object> map = new HashMap();
        map.put("phone", phone);
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_GET_REGISTER_VERIFY_CODE, map, callback);
    }
}
