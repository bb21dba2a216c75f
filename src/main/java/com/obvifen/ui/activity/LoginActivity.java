/*
 * Runs the login screen, where the login button is enabled only while both the username and
 * password fields are non-empty. Tapping it shows a loading dialog and sends the credentials
 * through LoginService. On success it stores the token and its expiry time, then fetches the user
 * list. A non-empty list records the default user's id and agent code, marks the app logged in and
 * opens MainActivity. An empty list opens AddUserActivity instead, and two text links open the
 * forgot-password and registration screens.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "LoginActivity";

    private EditText et_login_user;
    private EditText et_login_pwd;
    private TextView tv_login;

    private TextView forgetPasswordTxt;
    private TextView registeAccountTxt;

    /**
     * user keeps the username read at the last login tap; userList collects every UserModel parsed
     * from user-list responses and is never cleared here.
     */
    String user;
    ArrayList<UserModel> userList = new ArrayList<UserModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();

        // Asks for coarse location and external-storage read permissions once the views are set
        // up.
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics agent's onResume and onPause calls are paired so it can track this
        // screen's visible time.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 16進制的字符串表示轉成字節數組
     *
     * @param hexString 16進制格式的字符串
     * @return byte[] 字節數組
     */
    byte[] change(String hexString) {
        // hexString的長度對2取整，作為bytes的長度
        int len = hexString.length() / 2;
        // Integer division rounds down, so an odd-length input drops its last character; for
        // example, "ab1" gives a one-byte array.
        byte[] bytes = new byte[len];

        // Each two-character slice is parsed in base 16: "ab" gives 171, and the byte cast stores
        // it as -85. A slice with a non-hex character makes parseInt throw NumberFormatException.
        for (int i = 0; i < len; i++) {
            // 每兩個字符解析為一個字節
            bytes[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        return bytes;
    }

    /**
     * 加载控件
     */
    private void init() {
        et_login_user = (EditText) findViewById(R.id.et_login_user);
        et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
        tv_login = (TextView) findViewById(R.id.tv_login);

        et_login_user.setHighlightColor(getResources().getColor(R.color.gray_6));
        et_login_pwd.setHighlightColor(getResources().getColor(R.color.gray_6));

        forgetPasswordTxt = (TextView) findViewById(R.id.forget_password_txt);
        registeAccountTxt = (TextView) findViewById(R.id.register_account_txt);

        HintTextStyler userStyler = new HintTextStyler(et_login_user, getResources().getColor(R.color.gray_6), 16);
        HintTextStyler passWordStyler = new HintTextStyler(et_login_pwd, getResources().getColor(R.color.gray_6), 16);

        userStyler.applyHintStyle();
        passWordStyler.applyHintStyle();

        // The button starts with the disabled background; from then on EditChangedListener
        // switches both its background and its enabled state.
        tv_login.setBackgroundResource(R.drawable.disable_login_btn);
        tv_login.setOnClickListener(this);
        forgetPasswordTxt.setOnClickListener(this);
        registeAccountTxt.setOnClickListener(this);
        // The first-launch flag is cleared every time this screen is built, whether or not login
        // succeeds.
        PrefsHelper.setFirstLaunch(this, false);
        // Fields are normally empty when the screen is created, so the button stays disabled until
        // both have text.
        if (TextUtils.isEmpty(et_login_user.getText().toString()) || TextUtils.isEmpty(et_login_pwd.getText().toString())) {
            tv_login.setEnabled(false);
        }

        // Each field gets its own watcher, but each watcher checks both fields, so a change in
        // either one re-evaluates the button.
        et_login_user.addTextChangedListener(new EditChangedListener());
        et_login_pwd.addTextChangedListener(new EditChangedListener());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login://登录
                login();
                break;
            case R.id.forget_password_txt://忘记密码
                startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
                break;
            case R.id.register_account_txt://注册账号
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
        }


    }

    /**
     * 进入首页
     */
    private void login() {
        // The dialog stays up until the login success path or the network-failure path hides it.
        LoadingDialog.createLoadingDialog(this, getString(R.string.logining));
        user = et_login_user.getText().toString();
        String password = et_login_pwd.getText().toString();

        Log.d("loginservice====", user);

            new LoginService(this).login(user, password, new ResultCallback<AsynClient.Response2>() {
                @Override
                public void onSuccess(AsynClient.Response2 response) {
                    Log.d(TAG, "登录成功");

                    LoginResultModel loginResult = response.parseAs(LoginResultModel.class);

                    // The deadline treats expired as seconds and adds it to the current epoch
                    // milliseconds; for example, expired = 7200 gives now + 7,200,000 ms.
                    long token_deadline = loginResult.expired * 1000L + new Date().getTime();

                    PrefsHelper.setTokenDeadline(LoginActivity.this, token_deadline);

                    PrefsHelper.setToken(LoginActivity.this, loginResult.token);

                    LoadingDialog.hideLoadingDialog();

                    // The user list is requested only after the token and deadline have been
                    // saved.
                    getUsers();


                }


                @Override
                public void onFailure(String msg, Throwable t) {
                    // Only messages containing "Network" get the toast and hide the dialog here;
                    // any other message is handed to ErrorService.loginError.
                    if (msg.contains("Network")) {

                        ToastUtils.showToast(LoginActivity.this, getString(R.string.neterror_login_fail));
                        LoadingDialog.hideLoadingDialog();
                        return;
                    }
                    new ErrorService(LoginActivity.this).loginError(msg);
                }
            });

    }

    /**
     * 获取用户列表
     */
    private void getUsers() {
        new UserService(LoginActivity.this).getUserList(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                Log.d(TAG, "用户列表获取成功");
                String userListStr = response.body.toString();
                // The body must parse as a JSON array, otherwise getAsJsonArray throws
                // IllegalStateException; each element is then mapped to a UserModel with Gson.
                JsonArray array = new JsonParser().parse(userListStr).getAsJsonArray();
                Gson gson = new Gson();
                for (JsonElement span : array) {
                    UserModel list = gson.fromJson(span, UserModel.class);
                    userList.add(list);
                }

                // Every entry flagged isdefault overwrites the stored user id and agent code, so
                // the last default entry wins. A null entry returns at once, without marking the
                // app logged in or navigating.
                if (userList.size() != 0) {
                    for (UserModel model : userList) {
                        if (model != null) {
                            if (model.isdefault == true) {
                                PrefsHelper.setUserId(LoginActivity.this, model.id + "");
                                PrefsHelper.setAgentCode(LoginActivity.this, model.agentCode + "");
                                continue;
                            }


                        } else {
                            return;
                        }


                    }
                    // Reached only when no entry was null. finish() removes the login screen, so
                    // Back from MainActivity does not return here.
                    PrefsHelper.setLoggedIn(true, LoginActivity.this);

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);


                    finish();
                } else {//没有添加用户时
                    // With no users, this screen is not finished, so it stays under
                    // AddUserActivity on the back stack.
                    Intent intent = new Intent(LoginActivity.this, AddUserActivity.class);
                    startActivity(intent);
                }


            }

            @Override
            public void onFailure(String msg, Throwable t) {
                Log.d(TAG, "throwable==========" + msg);
                // On failure there is no navigation; a toast appears only for network messages.
                if (msg.contains("Network")) {

                    ToastUtils.showToast(LoginActivity.this, getString(R.string.neterror_login));
                }
                Log.d(TAG, "用户列表获取失败");

            }
        });
    }

    class EditChangedListener implements TextWatcher {
        /**
         * Holds the text as it was before the current edit, set in beforeTextChanged.
         */
        private CharSequence temp;
        private int editStart;
        private int editEnd;
        private final int charMaxNum = 11;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            temp = s;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {

            // The length check uses the pre-edit text and only shows a toast; the input itself is
            // not shortened.
            if (temp.length() > 40) {
                Toast.makeText(LoginActivity.this, getString(R.string.input_too_much), Toast.LENGTH_SHORT).show();

            }
            // Both fields non-empty enables the button with the active background; otherwise it is
            // disabled with the greyed background.
            if (!"".equals((et_login_user.getText().toString())) && !"".equals(et_login_pwd.getText().toString())) {
                tv_login.setEnabled(true);
                tv_login.setBackgroundResource(R.drawable.login_bg);
            } else {
                tv_login.setEnabled(false);
                tv_login.setBackgroundResource(R.drawable.disable_login_btn);
            }

        }

    }

}
