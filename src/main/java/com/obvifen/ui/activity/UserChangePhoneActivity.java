/*
 * Collects a phone number, an SMS verification code and, when asked, a new password, then checks
 * them on the server and returns them to the caller. onCreate fills in the number from the "phone"
 * extra and shows the password section only when the "user" extra is "addInfo". The get-code
 * button checks the number, asks UserService to send a code and, on success, starts TimeCount,
 * which blocks new requests for 60 seconds. Finish checks all visible fields in order.
 * provingVerfyCode then sends the number and code to UserService, and only on success returns them
 * with RESULT_OK.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class UserChangePhoneActivity extends Activity implements
		OnClickListener {

	private final String TAG = "UserChangePhoneActivity";
	private EditText et_phone, et_code, et_input_pwd, et_input_again;
	private TextView tv_getcode;
	private LinearLayout ll_back, ll_finish, password_layout;
	private TextView tv_title;
	/**
	 * Set from the "phone" extra in onCreate. It is null when the caller omits that extra.
	 */
	private String phone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		init();
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		// The password section's visibility doubles as the mode flag that onClick and
		// provingVerfyCode read later.
		if("addInfo".equals(intent.getStringExtra("user"))){
			password_layout.setVisibility(View.VISIBLE);
		}else{	
			password_layout.setVisibility(View.GONE);
		}
		et_phone.setText(phone);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back_phone);
		ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
		password_layout = (LinearLayout) findViewById(R.id.password_layout);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_getcode = (TextView) findViewById(R.id.tv_getcode);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		et_input_pwd = (EditText) findViewById(R.id.et_input_pwd);
		et_input_again = (EditText) findViewById(R.id.et_input_again);
		// 调整hint大小
		HintTextStyler phoneStyler = new HintTextStyler(et_phone,
				getResources().getColor(R.color.gray_6), 16);
		HintTextStyler codeStyler = new HintTextStyler(et_code,
				getResources().getColor(R.color.gray_6), 16);
		phoneStyler.applyHintStyle();
		codeStyler.applyHintStyle();
		ll_back.setOnClickListener(this);
		ll_finish.setOnClickListener(this);
		tv_getcode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read on every click, including back and get-code, but used only when the password
		// section is visible.
		String pwd = et_input_pwd.getText().toString();
		String pwdAgain = et_input_again.getText().toString();
		switch (v.getId()) {
		case R.id.ll_back_phone:
			finish();
			break;
		case R.id.ll_finish:
			if (TextUtils.isEmpty(et_phone.getText().toString())) {
				ToastUtils.showToast(this, getString(R.string.phonenumber_hint));
			} else if (!Pattern.matches("^1\\d{10}$", et_phone.getText()
					.toString())) {
				ToastUtils.showToast(this,
						getString(R.string.input_right_phonenumber));
			} else if (TextUtils.isEmpty(et_code.getText().toString())) {
				ToastUtils
						.showToast(this, getString(R.string.please_input_verificode));
			}else if(password_layout.getVisibility() == View.VISIBLE){
				if(TextUtils.isEmpty(pwd)){
					ToastUtils.showToast(this, getString(R.string.please_input_pwd));
				}else if(pwd.length() < 4 || pwd.length() > 12){
					ToastUtils.showToast(this, getString(R.string.please_ensure_4_12_pwd));
				}else if(!Pattern.matches("^[a-zA-Z0-9]{4,12}$", pwd)){
					ToastUtils.showToast(this, getString(R.string.password_numbers_letters));
				}else if(TextUtils.isEmpty(pwdAgain)){
					ToastUtils.showToast(this, getString(R.string.please_input_pwd_again));
				}else if(!pwd.equals(pwdAgain)){
					ToastUtils.showToast(this, getString(R.string.password_not_same));
				}else{
					provingVerfyCode();
				}
			} else{
				provingVerfyCode();
			}
			break;
		case R.id.tv_getcode:
			getCode();
			break;

		}
	}

	/**
	 * 提交信息并且验证验证码
	 * */
	private void provingVerfyCode() {
		UserService us = new UserService(UserChangePhoneActivity.this);
		UserModel mo = new UserModel();
		mo.phone = et_phone.getText().toString();
		mo.verifyCode = et_code.getText().toString();
		us.provingVerifyCode(mo, new ResultCallback<AsynClient.Response2>(){
			@Override
			public void onSuccess(AsynClient.Response2 data) {
				Intent intent = new Intent();
				// Values are read from the fields again when the server answers, so they reflect
				// the fields at that moment rather than at tap time.
				intent.putExtra("phone", et_phone.getText().toString());
				intent.putExtra("verifyCode", et_code.getText().toString());
				// userPassword is added only in the addInfo mode, so callers must treat it as
				// optional.
				if(password_layout.getVisibility()==View.VISIBLE){
					intent.putExtra("userPassword",et_input_pwd.getText().toString());
				}
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFailure(String error, Throwable e) {
				// Failure messages containing "Network" are treated as connectivity errors. Any
				// other message goes to ErrorService as a server error code.
				if(error.contains("Network")){
					//网络出错
					ToastUtils.showToast(UserChangePhoneActivity.this, getString(R.string.net_error));
				}else{
					//服务器返回错误码
					new ErrorService(UserChangePhoneActivity.this).verifyCodeError(error);
				}
			}
		});
	}

	/**
	 * 获得验证码
	 * */
	private void getCode() {
		if (TextUtils.isEmpty(et_phone.getText().toString())) {
			ToastUtils.showToast(this, getString(R.string.phonenumber_hint));
		} else if (!Pattern.matches("^1\\d{10}$", et_phone.getText()
				.toString())) {
			ToastUtils.showToast(this, getString(R.string.input_right_phonenumber));
		} else {
			getVerifyCode();
		}
	}
	/**
	 * 
	 * @Title: getVerifyCode
	 * @Description: 调用接口获取验证码
	 */
	private void getVerifyCode() {
		String userPhone = et_phone.getText().toString();
		UserService login_es =new UserService(this);
				login_es.getAddUserVerifyCode(userPhone,new ResultCallback<AsynClient.Response2>() {

					@Override
					public void onSuccess(AsynClient.Response2 data) {
						Log.d(TAG, "验证码获取成功");
						// The countdown starts only after the server confirms that the code was
						// sent.
						new TimeCount(60000, 1000).start();
					}

					@Override
					public void onFailure(String error, Throwable e) {
						Log.d(TAG, "验证码获取失败");
						// On failure the button is relabelled for a retry and made clickable
						// again.
						tv_getcode.setText(R.string.getverficode_again);
						tv_getcode.setClickable(true);
					}
				});
	}

	/**
	 * Drives the get-code button. Each tick disables the button and shows the seconds left, and
	 * onFinish relabels it for a retry and re-enables it.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			tv_getcode.setText(R.string.getverficode_again);
			tv_getcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			tv_getcode.setClickable(false);
			// Integer division rounds the remaining time down; for example, 59400 ms shows 59
			// followed by the suffix.
			tv_getcode.setText(millisUntilFinished / 1000
					+ getString(R.string.getverficode_again_time));
		}
	}
}
