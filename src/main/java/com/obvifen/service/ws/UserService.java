/*
 * Wraps the server's user endpoints: each method builds a URL or request body and passes it, with
 * the caller's callback, to the AsynHttpClient default instance for this context, so results
 * arrive only through that callback. URL constants and builders such as getUserUrl come from
 * BasicService. Methods without an id argument act on the id stored by PrefsHelper, while the
 * overloads taking patientID act on any given user. Bodies are either a one-key map or a UserModel
 * serialized with Json.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class UserService extends BasicService {
    /**
     * Context passed to every AsynHttpClient.defaultInstance call and to the PrefsHelper lookups.
     */
    Context mContext;

    public UserService(Context context) {
        this.mContext =context;
    }

    /**
     * 添加新用户验证码
     * @param newUserPhone 需要添加为联系人的用户电话
     */
    public void getAddUserVerifyCode(String newUserPhone, final ResultCallback<AsynClient.Response2> callback) {
        // The body is a map with the single key phone, unlike the other POST methods here, which
        // pass an already serialized JSON string.
        Map<String,Object> map = new HashMap<>();
        map.put("phone",newUserPhone);
        Log.d("map======",map.toString());
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_GET_ADD_USER_VERIFY_CODE, map, callback);
    }

    /**
     * 添加新用户
     */
    public void addUser(UserModel userModel  ,final ResultCallback<AsynClient.Response2> callback) {
        String json = Json.toJson(userModel).toString();
        Log.d("json==========",json);
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_ADD_USER, json, callback);
    }

    /**
     * 获取自己信息
     */
    public void getUser(ResultCallback<AsynClient.Response2> callback) {
        // Reads the id saved by PrefsHelper, so this targets whichever id is stored at call time;
        // the overload below takes the id explicitly.
        String userUrl = getUserUrl(PrefsHelper.getUserId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(userUrl, callback);
    }

    /**
     * 获取指定用户信息
     * @param patientID 用户id
     */
    public void getUser(String patientID, ResultCallback<AsynClient.Response2> callback) {
        String userUrl = getUserUrl(patientID);
        AsynHttpClient.defaultInstance(mContext).Get(userUrl, callback);
    }

    /**
     * 修改自己的信息
     */
    public void updateUserInfo(UserModel userModel, final ResultCallback<AsynClient.Response2> callback) {
        String json = Json.toJson(userModel).toString();
        Log.d("json==========",json);
        // Same as the overload below, except that the URL id is the one saved by PrefsHelper
        // rather than a caller's patientID.
        String updateUrl = updateUserInfoUrl(PrefsHelper.getUserId(mContext));
        Log.d("updateUserInfoUrl===",updateUrl);
        AsynHttpClient.defaultInstance(mContext).PostJson(updateUrl, json, callback);
    }

    /**
     * 修改指定用户的信息
     * @param patientID 用户id
     */
    public void updateUserInfo(String patientID, UserModel userModel, final ResultCallback<AsynClient.Response2> callback) {
        String json = Json.toJson(userModel).toString();
        Log.d("update json========",json);
        String updateUrl = updateUserInfoUrl(patientID);
        AsynHttpClient.defaultInstance(mContext).PostJson(updateUrl, json, callback);
    }

    /**
     * 获取用户列表
     */
    public void getUserList(final ResultCallback<AsynClient.Response2> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_GET_USERS, callback);
    }

    //上传图片到服务器
    public void uploadImage(byte[] image, final ResultCallback<AsynClient.Response2> callback) {
        // Sends the raw image bytes as the body, with no JSON wrapping.
        AsynHttpClient.defaultInstance(mContext).PostBinary(URL_UPLOAD_IMAGE, image, callback);
    };

    //删除用户
    public void deleteUser( String patientID,final ResultCallback<AsynClient.Response2> callback){
        // Issues an HTTP DELETE with no body on the URL built for this id.
        String deleteUrl = deleteUserUrl(patientID);
        AsynHttpClient.defaultInstance(mContext).Delete(deleteUrl, callback);
    };

    //验证码
    public void provingVerifyCode(UserModel userModel, final ResultCallback<AsynClient.Response2> callback){
        // Posts the whole UserModel serialized by Json to URL_VERIFY_CODE, the same body format as
        // addUser.
        String json =  Json.toJson(userModel).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_VERIFY_CODE, json, callback);
    };
}
