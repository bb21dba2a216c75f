/*
 * Handles password login and phone-plus-code login. The password path goes through the client's
 * authenticate call and, on success, chains a second request for the ECG sign, storing the
 * response body in preferences. The code path is a plain JSON POST whose result goes straight to
 * the caller.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class LoginService extends BasicService {
    Context mContext;

    public LoginService(Context context) {
        this.mContext = context;
    }

    public void login(String username, String password, final ResultCallback<AsynClient.Response2> callback) {
        AsynClient.LoginModel loginModel = new AsynClient.LoginModel();
        loginModel.nameOrEmailOrPhone = username;
        loginModel.password = password;
        // The wrapper callback forwards the outcome to the caller and adds the sign fetch only on
        // success. On failure, it passes the message and throwable through unchanged.
        AsynHttpClient.defaultInstance(mContext).authenticate(URL_LOGIN, loginModel, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 val) {
                callback.onSuccess(val);
                // After a login (the caller has stored the token) the ECG algorithm sign is fetched once.
                new EcgDataService(mContext).getEcgSign(new ResultCallback<AsynClient.Response2>() {
                    @Override
                    public void onSuccess(AsynClient.Response2 sign) {
                        PrefsHelper.setEcgSign(mContext, sign.body.toString());
                    }

                    // A failed sign fetch is ignored: the caller has already been told the login
                    // succeeded, and the stored sign keeps its previous value.
                    @Override
                    public void onFailure(String errorMsg, Throwable error) {
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg, Throwable error) {
                callback.onFailure(errorMsg, error);
            }
        });
    }

    // 快速登录
    public void login2(String phone, String verifyCode, ResultCallback<AsynClient.Response2> callback) {
        Map<String, Object> map = new HashMap();
        map.put("phone", phone);
        map.put("verifyCode", verifyCode);
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_LOGIN2, map, callback);
    }
}
