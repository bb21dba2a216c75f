/*
 * Collects registration details, checks them in a fixed order, and sends them through
 * RegisterService; a successful registration is followed at once by a login with the same phone
 * and password. The register button is enabled only while the agreement box is ticked, which
 * isAgreed tracks. Asking for a verification code first checks the phone number, and only on
 * success runs a 60-second TimeCount that locks and relabels tv_getcode. After login, the token
 * and its deadline are saved through PrefsHelper and AddUserActivity opens. Any input that fails a
 * check shows one toast and sends nothing.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.sdk.http.AsynClient.Response2;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener {
    private LinearLayout ll_back;
    private TextView tv_getcode;
    private TextView tv_register;
    private TextView tv_user_agreement;
    private EditText et_input_user;
    private EditText et_input_pwd;
    private EditText et_input_again;
    private EditText et_phone_number;
    private EditText et_inputcode;
    private EditText et_agency_code;

    private ImageView iv_read_agreement;
    /**
     * Mirrors whether the agreement box is ticked. It starts false, matching the disabled register
     * button set at the end of init, and each tap on iv_read_agreement flips both together.
     */
    private boolean isAgreed = false;
    private final String TAG = "RegisterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_register);
        init();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void init() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        tv_getcode = (TextView) findViewById(R.id.tv_getcode);
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_user_agreement = (TextView) findViewById(R.id.tv_user_agreement);
        et_input_user = (EditText) findViewById(R.id.et_input_user);
        et_input_pwd = (EditText) findViewById(R.id.et_input_pwd);
        et_input_again = (EditText) findViewById(R.id.et_input_again);
        et_phone_number = (EditText) findViewById(R.id.et_phone_number);
        et_inputcode = (EditText) findViewById(R.id.et_inputcode);
        et_agency_code = (EditText) findViewById(R.id.et_agency_code);
        iv_read_agreement = (ImageView) findViewById(R.id.iv_read_agreement);
        // All six inputs get the same hint style; a field added to the form needs its own styler
        // and applyHintStyle call to match.
        HintTextStyler styler_et_input_user = new HintTextStyler(et_input_user,getResources().getColor(R.color.gray_6),16);
        HintTextStyler styler_et_input_pwd = new HintTextStyler(et_input_pwd,getResources().getColor(R.color.gray_6),16);
        HintTextStyler styler_et_input_again = new HintTextStyler(et_input_again,getResources().getColor(R.color.gray_6),16);
        HintTextStyler styler_et_phone_number = new HintTextStyler(et_phone_number,getResources().getColor(R.color.gray_6),16);
        HintTextStyler styler_et_inputcode = new HintTextStyler(et_inputcode,getResources().getColor(R.color.gray_6),16);
        HintTextStyler styler_et_agency_code = new HintTextStyler(et_agency_code,getResources().getColor(R.color.gray_6),16);
        styler_et_input_user.applyHintStyle();
        styler_et_input_pwd.applyHintStyle();
        styler_et_input_again.applyHintStyle();
        styler_et_phone_number.applyHintStyle();
        styler_et_inputcode.applyHintStyle();
        styler_et_agency_code.applyHintStyle();

        ll_back.setOnClickListener(this);
        tv_getcode.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tv_user_agreement.setOnClickListener(this);
        iv_read_agreement.setOnClickListener(this);
        // The button starts disabled because isAgreed starts false; the iv_read_agreement branch
        // of onClick is the only place that enables it.
        tv_register.setEnabled(false);
        tv_register.setBackgroundResource(R.drawable.disable_login_btn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                //返回
                RegisterActivity.this.finish();
                break;
            case R.id.tv_getcode:
                getInputcode();
                break;
            case R.id.iv_read_agreement:
                // Ticking the box enables the register button with the normal background, and
                // unticking disables it again, so register() runs only while the box is ticked.
                if (isAgreed) {
                    isAgreed = false;
                    iv_read_agreement.setImageResource(R.drawable.check_normal);
                    tv_register.setEnabled(false);
                    tv_register.setBackgroundResource(R.drawable.disable_login_btn);
                } else {
                    isAgreed = true;
                    iv_read_agreement.setImageResource(R.drawable.check_select);
                    tv_register.setEnabled(true);
                    tv_register.setBackgroundResource(R.drawable.login_bg);
                }
                break;
            case R.id.tv_user_agreement:
                //跳转到用户协议界面
                Intent intent2 = new Intent(RegisterActivity.this, UserAgreemetActivity.class);
                startActivity(intent2);
                break;
            case R.id.tv_register:
                //注册按钮，执行相应的逻辑
                register();
                break;

        }
    }

    /**
     * Checks only the phone number before asking the server for a code. Empty input and anything
     * other than 11 digits starting with 1 each get their own toast: 12345678901 passes, while
     * 1234567890 (ten digits) or 22345678901 fail.
     */
    private void getInputcode(){
        String phone_number = et_phone_number.getText().toString();
        if(TextUtils.isEmpty(phone_number)){
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.phonenumber_hint));
        }else if(!Pattern.matches("^1\\d{10}$", phone_number)){
            ToastUtils.showToast(RegisterActivity.this,getString(R.string.input_right_phonenumber));
        }else{
            //获取验证码
            getVerifyCode();
        }
    }

    /**
     * Stops at the first failing check with a single toast, in this order: phone, verification
     * code, then the email format only when that field is filled, then password, repeated password
     * and agency code. Because the email is optional, the outer else-if chain repeats the password
     * and agency rules for an empty email field, so a change to one chain must be copied to the
     * other.
     */
    private void register(){
        String registerPhone = et_phone_number.getText().toString();
        String password = et_input_pwd.getText().toString();
        String registerAccount = et_input_user.getText().toString();
        String verifyCode = et_inputcode.getText().toString();
        String password_str = et_input_again.getText().toString();
        String registerAgency = et_agency_code.getText().toString();
        if (TextUtils.isEmpty(registerPhone)) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.phonenumber_hint));
        } else if (!Pattern.matches("^1\\d{10}$", registerPhone)) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.input_right_phonenumber));
        } else if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_input_verificode));
        } else if (!TextUtils.isEmpty(registerAccount)) {
            if (!Pattern.matches("[a-zA-Z0-9_\\-\\.]+@[a-zA-Z0-9]+(\\.(com|cn|net|gov|edu|org|com.cn|edu.cn))", registerAccount)) {
                ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_imput_email));
            } else if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_input_pwd));
            } else if (password.length() < 4 || password.length() > 12) {
                ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_ensure_4_12_pwd));
            } else if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", password)) {
                ToastUtils.showToast(RegisterActivity.this, getString(R.string.password_numbers_letters));
            } else if (TextUtils.isEmpty(password_str)) {
                ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_input_pwd_again));
            } else if (!password.equals(password_str)) {
                ToastUtils.showToast(RegisterActivity.this, getString(R.string.password_not_same));
            } else if (registerAgency.length() < 9 && registerAgency.length() > 0) {
                ToastUtils.showToast(RegisterActivity.this, getString(R.string.input_right_agencycode));
            } else {
                // Reached only when every check passes; registerAccount reads the fields again
                // itself rather than taking these local values.
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerAccount();
                    }
                });
            }
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_input_pwd));
        } else if (password.length() < 4 || password.length() > 12) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_ensure_4_12_pwd));
        } else if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", password)) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.password_numbers_letters));
        } else if (TextUtils.isEmpty(password_str)) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.please_input_pwd_again));
        } else if (!password.equals(password_str)) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.password_not_same));
        } else if (registerAgency.length() < 9 && registerAgency.length() > 0) {
            ToastUtils.showToast(RegisterActivity.this, getString(R.string.input_right_agencycode));
        } else {
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerAccount();
                    }
                });
        }
    }

    /**
     * Reads the phone field again instead of taking the value getInputcode just checked. The
     * countdown starts only on success, so tv_getcode stays clickable until the timer's first
     * tick.
     */
    private void getVerifyCode(){
        String registerPhone = et_phone_number.getText().toString();
        RegisterService regSvc = new RegisterService(this);
        regSvc.getRegisterVerifyCode(registerPhone, new ResultCallback<Response2>() {
            @Override
            public void onSuccess(Response2 response) {
                //开启定时器
                Log.d(TAG,"验证码获取成功");
                // Counts down 60 000 ms in 1 000 ms steps; the labels come from TimeCount.onTick
                // and onFinish.
                TimeCount mc = new TimeCount(60*1000,1000);
                mc.start();
            }

            @Override
            public void onFailure(String errorCode, Throwable error) {
                // Only error codes containing Network show a toast. Every failure resets the
                // button text and makes it clickable again, so the user can ask once more.
                if (errorCode.contains("Network")) {
                    ToastUtils.showToast(RegisterActivity.this, getString(R.string.neterror_getverficode_fail));
                }
                tv_getcode.setText(R.string.getverficode_again);
                tv_getcode.setClickable(true);
            }
        });
    }

    /**
     * Drives the resend countdown on tv_getcode: each tick keeps it unclickable and shows the
     * whole seconds left, and the finish restores the resend label and clickability.
     */
    class  TimeCount extends CountDownTimer{
        /**
         * CountDownTimer中有两个参数
         * @param millisInFuture 获取验证码的时间
         * @param countDownInterval 间隔时间
         */
       public TimeCount(long millisInFuture, long countDownInterval) {
           super(millisInFuture, countDownInterval);
       }

       @Override
       public void onTick(long millisUntilFinished) {
           tv_getcode.setClickable(false);
           // Whole seconds come from integer division, so 59 400 ms left shows 59 followed by the
           // suffix string.
           tv_getcode.setText(millisUntilFinished/1000+getString(R.string.getverficode_again_time));
       }

       @Override
       public void onFinish() {
           tv_getcode.setText(R.string.getverficode_again);
           tv_getcode.setClickable(true);
       }
   }


    /**
     * 注册方法
     */
    private void registerAccount(){
        // Builds the request from the current field values: email is set only when filled, locked
        // is always true, and an empty agency code is sent as the string 0.
        String registerPhone = et_phone_number.getText().toString();
        String verifyCode = et_inputcode.getText().toString();
        String mail = et_input_user.getText().toString();
        // 构造注册信息
        RegisterModel newUser = new RegisterModel();
        if (!TextUtils.isEmpty(mail)) {
            newUser.email = mail;
        }
        newUser.phone = registerPhone;
        newUser.verifyCode = verifyCode;
        newUser.locked = true;
        newUser.password = et_input_pwd.getText().toString();
        if(!(et_agency_code.getText().toString().isEmpty())){
            newUser.agentcode=et_agency_code.getText().toString();
        } else {
            newUser.agentcode="0";
        }
        RegisterService rs = new RegisterService(this);
        rs.register(newUser, new ResultCallback<Response2>() {
            @Override
            public void onSuccess(Response2 response) {
                //注册成功下一步
                Toast.makeText(RegisterActivity.this, getString(R.string.regidther_success), Toast.LENGTH_SHORT).show();
                // The login uses the phone number returned in the server's RegisterModel and the
                // password still in the field, not the values sent; login's own success then opens
                // the next screen.
                final RegisterModel rspObj =
                        response.parseAs(RegisterModel.class);
                //登录操作
                login(rspObj.phone, et_input_pwd.getText().toString());
            }

            @Override
            public void onFailure(String errorCode, Throwable error) {
                // Network failures show a toast. Either way the form stays open with its input
                // kept, so register can be pressed again.
                if (errorCode.contains("Network")) {
                    ToastUtils.showToast(RegisterActivity.this, getString(R.string.neterror_regidter_fail));
                } else {
                    // The server's error body goes to ErrorService.
                    new ErrorService(RegisterActivity.this).registerError(errorCode);
                }
            }
        });

    }

    /**
     * Stores the token, its deadline and the first-register flag before opening AddUserActivity. It then
     * finishes, so pressing back does not return to registration.
     */
    private void login(String phone, String password){
        LoginService loginSvc = new LoginService(this);
        loginSvc.login(phone, password, new ResultCallback<Response2>() {
            @Override
            public void onSuccess(Response2 response) {
                // 读取登录结果模型
                LoginResultModel loginResult = response
                        .parseAs(LoginResultModel.class);

                // 保存Token
                PrefsHelper.setToken(RegisterActivity.this, loginResult.token);
                // The expired value is read as seconds and turned into an absolute time in
                // milliseconds: with expired 7200, the deadline is now plus 7 200 000 ms, two
                // hours ahead.
                PrefsHelper.setTokenDeadline(RegisterActivity.this, loginResult.expired * 1000L + System.currentTimeMillis());
                //标记该用户是第一次注册
                PrefsHelper.setFirstRegister(true,RegisterActivity.this);
                // 切换界面
                Intent intent = new Intent(RegisterActivity.this,AddUserActivity.class);

                // These extras carry the raw field text, so an empty agency code arrives as an
                // empty string, not the 0 sent at registration.
                intent.putExtra("register_phone", et_phone_number.getText().toString());
                intent.putExtra("register_agencycode", et_agency_code.getText().toString());
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String errorCode, Throwable error) {
                // The account exists now: the failure is shown as on the login screen, and this
                // screen closes back to the login screen it was opened from.
                Log.d(TAG,"登录失败");
                if (errorCode.contains("Network")) {
                    ToastUtils.showToast(RegisterActivity.this, getString(R.string.neterror_login_fail));
                } else {
                    new ErrorService(RegisterActivity.this).loginError(errorCode);
                }
                finish();
            }
        });
    }

}
