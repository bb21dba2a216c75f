/*
 * Resets an account password by phone number in two steps: request a verification code, then
 * submit the code together with a new password. getValue copies the four text fields into the
 * phone, code, newPassword and confirmPassword fields. Both getCode and getChange validate those
 * fields before calling ForgetPasswordService. A shared text watcher keeps the confirm button
 * disabled until all four fields are non-empty. After a code is sent, a CountDownTimer locks the
 * get-code button for 60 seconds. Network failures show a toast; other password-change errors go
 * to ErrorService.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.ForgetPasswordService;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {
    private EditText et_phone_number, et_inputcode, et_input_pwd, et_input_again;
    private TextView tv_getcode, tv_sure_change;
    private final String TAG = ForgetPasswordActivity.class.getSimpleName();
    /**
     * These four strings are snapshots of the inputs, refreshed by getValue at the start of each
     * button action. They are not kept in sync while the user types.
     */
    private String phone = "";
    private String code = "";
    private String newPassword = "";
    private String confirmPassword = "";
    private LinearLayout ll_back;
    // 计时器 倒计
    private TimeCount time = new TimeCount(60000, 100);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_layout);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(ForgetPasswordActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(ForgetPasswordActivity.this);
    }

    private void init() {
        tv_sure_change = (TextView) findViewById(R.id.tv_sure_change);
        tv_getcode = (TextView) findViewById(R.id.tv_getcode);
        et_phone_number = (EditText) findViewById(R.id.et_phone_number);
        et_inputcode = (EditText) findViewById(R.id.et_inputcode);
        et_input_pwd = (EditText) findViewById(R.id.et_input_pwd);
        et_input_again = (EditText) findViewById(R.id.et_input_again);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        // The button starts disabled with the grey background. AllEditTextChange turns it on once
        // every field has text.
        tv_sure_change.setEnabled(false);
        tv_sure_change.setBackgroundResource(R.drawable.disable_login_btn);
        et_phone_number.setHighlightColor(ForgetPasswordActivity.this.getResources().getColor(R.color.gray_6));
        et_inputcode.setHighlightColor(ForgetPasswordActivity.this.getResources().getColor(R.color.gray_6));
        et_input_pwd.setHighlightColor(ForgetPasswordActivity.this.getResources().getColor(R.color.gray_6));
        et_input_again.setHighlightColor(ForgetPasswordActivity.this.getResources().getColor(R.color.gray_6));

        // Styles each field's hint with gray_6 at size 16. Each styler is given its EditText, so
        // this must run after the views are found.
        HintTextStyler hintTextStyler1 = new HintTextStyler(et_phone_number, getResources().getColor(R.color.gray_6), 16);
        HintTextStyler hintTextStyler2 = new HintTextStyler(et_inputcode, getResources().getColor(R.color.gray_6), 16);
        HintTextStyler hintTextStyler3 = new HintTextStyler(et_input_pwd, getResources().getColor(R.color.gray_6), 16);
        HintTextStyler hintTextStyler4 = new HintTextStyler(et_input_again, getResources().getColor(R.color.gray_6), 16);

        hintTextStyler1.applyHintStyle();
        hintTextStyler2.applyHintStyle();
        hintTextStyler3.applyHintStyle();
        hintTextStyler4.applyHintStyle();

        ll_back.setOnClickListener(this);
        tv_getcode.setOnClickListener(this);
        tv_sure_change.setOnClickListener(this);
        // Each field gets its own watcher instance, but every instance checks all four fields, so
        // typing in any of them re-evaluates the button.
        et_phone_number.addTextChangedListener(new AllEditTextChange());
        et_inputcode.addTextChangedListener(new AllEditTextChange());
        et_input_pwd.addTextChangedListener(new AllEditTextChange());
        et_input_again.addTextChangedListener(new AllEditTextChange());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_getcode:
                getCode();
                break;
            case R.id.tv_sure_change:
                getChange();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the current text of all four fields into the member strings. Both getCode and
     * getChange call it first, so validation always sees fresh values.
     */
    public void getValue() {
        phone = et_phone_number.getText().toString();
        code = et_inputcode.getText().toString();
        newPassword = et_input_pwd.getText().toString();
        confirmPassword = et_input_again.getText().toString();
    }

    private void getCode() {
        getValue();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.phonenumber_hint), Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches("^1\\d{10}$", phone)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.input_right_phonenumber), Toast.LENGTH_SHORT).show();
        } else {
            getVerifyCode();
        }
    }

    private void getChange() {
        getValue();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.phonenumber_hint), Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches("^1\\d{10}$", phone)){
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.input_right_phonenumber), Toast.LENGTH_SHORT).show();
        } else if (newPassword.length() < 4 || newPassword.length() > 12) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.input_4_12_phonenumber), Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", newPassword)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.password_numbers_letters), Toast.LENGTH_SHORT).show();
        } else if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.password_not_same), Toast.LENGTH_SHORT).show();
        } else {
            // The code field is not checked here; the confirm button is enabled only while that
            // field is non-empty.
            changePassword();
        }
    }

    private void getVerifyCode() {
        // Reads the field directly rather than using phone. getCode has just refreshed phone from
        // the same field, so both hold the same text.
        String phoneNum = et_phone_number.getText().toString();
        // 发送获取验证码请求
        new ForgetPasswordService(this).getForgetPasswordVerifyCode(phoneNum, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response2) {
                Log.d(TAG, "验证码获取成功");
                // Each success starts a new 60-second timer ticking every 100 ms. Its first tick
                // makes the button unclickable and shows whole seconds left, e.g. 59999 ms / 1000
                // = 59.
                new TimeCount(60000, 100).start();
            }

            @Override
            public void onFailure(String errorEvent, Throwable t) {
                if (errorEvent.contains("Network")) {
                    ToastUtils.showToast(ForgetPasswordActivity.this, getString(R.string.neterror_getverficode_fail));
                }
                // On any failure the button text and clickability are restored so the user can
                // request a code again.
                tv_getcode.setText(R.string.getverficode_again);
                tv_getcode.setClickable(true);
            }
        });
    }

    private void changePassword() {
        // Sends confirmPassword, which getChange has just verified equals newPassword.
        new ForgetPasswordService(this).changePassword(phone, code, confirmPassword, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response2) {
                Toast.makeText(ForgetPasswordActivity.this, getString(R.string.change_success), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(String errorEvent, Throwable t) {
                if (errorEvent.contains("Network")) {
                    ToastUtils.showToast(ForgetPasswordActivity.this, getString(R.string.neterror_change_fail));
                } else {
                    // Non-network errors are passed to ErrorService, which handles how the
                    // server's error event is presented.
                    new ErrorService(ForgetPasswordActivity.this).forgetPasswordError(errorEvent);
                }
            }
        });
    }


    // 验证码 计时器 60s
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            tv_getcode.setText(R.string.getverficode_again);
            tv_getcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_getcode.setClickable(false);
            // Integer division drops the fraction, so 4500 ms left shows as 4.
            tv_getcode.setText(millisUntilFinished / 1000 + getString(R.string.getverficode_again_time));
        }
    }

    // 输入框 文字变化 监听
    class AllEditTextChange implements TextWatcher {

        int charMaxNum = 12;
        CharSequence temp;
        int editStart;
        int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after an edit in any of the four fields. The button is enabled only when none
            // is empty; whitespace counts as text because TextUtils.isEmpty checks only length.
            if (TextUtils.isEmpty(et_phone_number.getText().toString()) || TextUtils.isEmpty(et_inputcode.getText().toString())
                    || TextUtils.isEmpty(et_input_pwd.getText().toString()) || TextUtils.isEmpty(et_input_again.getText().toString())) {
                tv_sure_change.setEnabled(false);
                tv_sure_change.setBackgroundResource(R.drawable.disable_login_btn);

            } else {
                tv_sure_change.setEnabled(true);
                tv_sure_change.setBackgroundResource(R.drawable.login_bg);
            }
        }
    }
}
