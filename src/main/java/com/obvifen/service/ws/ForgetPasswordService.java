/*
 * Runs the two-step password reset by phone. First it requests a verification code for the number,
 * then it submits the number, the received code and the new password. Both steps are JSON POSTs
 * built from maps on the shared client, and neither uses the stored user id.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordService extends BasicService {

    Context mContext;

    public ForgetPasswordService(Context mContext) {
        this.mContext = mContext;
    }

    public void getForgetPasswordVerifyCode(String phone, ResultCallback<AsynClient.Response2> callback) {
        Map<String, Object> map = new HashMap();
        map.put("phone", phone);
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_GET_FORGET_PASSWORD_VERIFY_CODE, map, callback);
    }

    public void changePassword(String phone, String verificationcode, String newPassword, ResultCallback<AsynClient.Response2> callback) {
        Map<String, Object> map = new HashMap();
        map.put("phone", phone);
        map.put("verificationcode", verificationcode);
        // The key is the lowercase newpassword, and verificationcode matches the field that
        // ErrorService checks on failure.
        map.put("newpassword", newPassword);
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_FORGET_PASSWORD, map, callback);
    }
}
