/*
 * Turns server error bodies into user-facing toasts. Each handler parses the raw response text
 * into an HttpException and then branches on errorCode. Code 999 is examined through fieldErrors,
 * code 1000 through substring checks on the message, and most handlers show a generic failure
 * toast for any other code. The exception is addEcgError, which shows nothing and instead keeps a
 * parsed record in a public field for the caller to read.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.google.gson.Gson;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.Json;
import com.obvifen.utils.ToastUtils;

// 响应错误处理
public class ErrorService {
    Context mContext;
    /**
     * Stays null until addEcgError sees code 1000. It is never cleared afterwards, so it holds the
     * last such record across calls.
     */
    public EcgDataModel ecgDataModel = null;
    public ErrorService(Context mContext) {
        this.mContext = mContext;
    }

    // 登录错误码验证
    public void loginError(String content) {
        // Only this handler closes the loading dialog. It does so before looking at the body, so
        // the dialog is hidden whatever the error code turns out to be.
        LoadingDialog.hideLoadingDialog();
        HttpException httpException = Json.fromJson(content, HttpException.class);
        int code = httpException.errorCode;
        String message = httpException.message;
        // For code 1000, the message text chooses the toast, and a message matching neither
        // substring shows nothing.
        if (code == 1000) {
            if (message.contains("未注册")) {
                ToastUtils.showToast(mContext, "该账号未注册，请先注册");
            } else if (message.contains("密码")) {
                ToastUtils.showToast(mContext, "密码错误");
            }
        } else {
            ToastUtils.showToast(mContext, "登录失败");
        }
    }

    // 注册错误码验证
    public void registerError(String content) {
        HttpException httpException = Json.fromJson(content, HttpException.class);
        int code = httpException.errorCode;
        // Checks run in a fixed order, and only the first non-null field produces a toast. Email
        // is compared with the exact server strings, so any other email message shows no toast.
        if (code == 999) {   // 字段错误
            if (httpException.fieldErrors.phone != null) {
                ToastUtils.showToast(mContext, "该手机号码已被注册");
            } else if (httpException.fieldErrors.verifyCode != null) {
                ToastUtils.showToast(mContext, "验证码错误");
            } else if (httpException.fieldErrors.name != null) {
                ToastUtils.showToast(mContext, "该用户名已被注册");
            } else if ("此email帐号已存在".equals(httpException.fieldErrors.email)) {
                ToastUtils.showToast(mContext, "该邮箱已被注册");
            } else if ("此email帐号格式错误".equals(httpException.fieldErrors.email)) {
                ToastUtils.showToast(mContext, "请填写正确的邮箱地址");
            }
        } else if (code == 1000) {   // 该服务机构代码不存在
            String message = httpException.message;
            if (message.contains("服务机构")) {
                ToastUtils.showToast(mContext, "服务机构代码不存在！");
            }
        } else {
            ToastUtils.showToast(mContext, "注册失败");
        }
    }

    // 忘记密码回调错误码处理
    public void forgetPasswordError(String content) {
        HttpException httpException = Json.fromJson(content, HttpException.class);
        int code = httpException.errorCode;
        // Only the verificationcode field is checked, so other field errors produce no toast.
        if (code == 999) {
            if (httpException.fieldErrors.verificationcode != null) {
                ToastUtils.showToast(mContext, "验证码错误");
            }
        } else if (code == 1000) {
            ToastUtils.showToast(mContext, "该手机号未注册");
        } else {
            ToastUtils.showToast(mContext, "修改密码失败");
        }
    }

    // 添加用户错误码处理
    public void addUserError(String content) {
        HttpException httpException = Json.fromJson(content, HttpException.class);
        int code = httpException.errorCode;
        // For code 999 only the phone field is checked, and for code 1000 a message without the
        // substring shows nothing.
        if (code == 999) {
            if (httpException.fieldErrors.phone != null) {
                ToastUtils.showToast(mContext, "该手机号不可重复添加");
            }
        } else if (code == 1000) {
            String message = httpException.message;
            if (message.contains("服务机构")) {
                ToastUtils.showToast(mContext, "服务机构代码不存在！");
            }
        } else {
            ToastUtils.showToast(mContext, "添加用户失败！");
        }
    }

    // 修改用户错误码处理
    public void updateUserError(String content) {
        HttpException httpException = Json.fromJson(content, HttpException.class);
        int code = httpException.errorCode;
        if (code == 999) {
            if (httpException.fieldErrors.phone != null) {
                ToastUtils.showToast(mContext, "该手机号不可重复添加");
            }
        } else if (code == 1000) {
            String message = httpException.message;
            if (message.contains("服务机构")) {
                ToastUtils.showToast(mContext, "服务机构代码不存在！");
            }
        } else {
            ToastUtils.showToast(mContext, "修改用户信息失败！");
        }
    }

    // 获取验证码错误码处理
    public void verifyCodeError(String content) {
        HttpException httpException = Json.fromJson(content, HttpException.class);
        int code = httpException.errorCode;
        // There is no generic fallback here: codes other than 1000 and 999, or a null
        // verificationcode field, show nothing.
        if (code == 1000) {
            if (httpException.fieldErrors.verificationcode != null) {
                ToastUtils.showToast(mContext, "验证码错误");
            }
        } else if (code == 999) {
            if (httpException.fieldErrors.verificationcode != null) {
                ToastUtils.showToast(mContext, "验证码错误");
            }
        }
    }

    public void addEcgError(String content) {
        HttpException httpException = Json.fromJson(content, HttpException.class);
        int code = httpException.errorCode;
        String message = httpException.message;
        // For code 1000, the message field is parsed again as JSON into an EcgDataModel using a
        // fresh Gson. Other codes leave the field unchanged and show no toast.
        if (code == 1000) {
            ecgDataModel = new Gson().fromJson(message, EcgDataModel.class);
        }
    }
}
