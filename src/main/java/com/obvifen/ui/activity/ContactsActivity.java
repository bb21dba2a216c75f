/*
 * Edits an emergency contact's name and phone. It prefills both fields from the "name" and "phone"
 * intent extras, shows hints otherwise, and validates on finish. On success it returns the values
 * to the caller as "new_contacts_name" and "new_contacts_phone" with RESULT_OK.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置紧急联系人
 * 
 */
public class ContactsActivity extends Activity implements View.OnClickListener {

	private LinearLayout ll_back;   //点击返回
	private TextView tv_title;      //title
    private LinearLayout ll_finish; //完成
    private EditText tv_contacts_name;    //紧急联系人名字
    private EditText tv_contacts_phone;   //紧急联系电话


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency_contact);
		init();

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


	/*** 初始化 ***/
	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_contacts_name = (EditText) findViewById(R.id.tv_contacts_name);
		tv_contacts_phone = (EditText) findViewById(R.id.tv_contacts_phone);

		Intent intent = getIntent();
		String username = intent.getStringExtra("name");
		String phone = intent.getStringExtra("phone");

		// Prefilling happens only when both extras are non-empty. If either one is empty, both
		// fields get hints instead of text.
		if(!username.equals("") && !phone.equals("")){
			tv_contacts_name.setText(username);
			tv_contacts_phone.setText(phone);
		}else{
			tv_contacts_name.setHint(R.string.contacts_username_hint);
			tv_contacts_phone.setHint(R.string.phonenumber_hint);
		}


		// Puts the cursor at the end of any prefilled text. With empty fields the length is 0.
		final int len1 = tv_contacts_name.getText().toString().length();
		tv_contacts_name.setSelection(len1);
		final int len2 = tv_contacts_phone.getText().toString().length();
		tv_contacts_phone.setSelection(len2);

		// Both fields get the same hint styling, using the gray_6 color.
		HintTextStyler nameStyler = new HintTextStyler(tv_contacts_name,getResources().getColor(R.color.gray_6),16);
		HintTextStyler phoneStyler = new HintTextStyler(tv_contacts_phone,getResources().getColor(R.color.gray_6),16);

		nameStyler.applyHintStyle();
		phoneStyler.applyHintStyle();

		ll_back.setOnClickListener(this);
		ll_finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;

		case R.id.ll_finish:
			String username = tv_contacts_name.getText().toString();
			String phone = tv_contacts_phone.getText().toString();

			// Checks run in order (empty name, empty phone, phone format), and the first failure
			// stops the save.
			if (TextUtils.isEmpty(username)) {
                ToastUtils.showToast(this,getString(R.string.contacts_username_hint));
				return;
			}

            if (TextUtils.isEmpty(phone)){
                ToastUtils.showToast(this,getString(R.string.phonenumber_hint));
                return;
            }

			// The number must be exactly 11 digits: a 1, then one of 3, 5, 7 or 8, then nine
			// digits. For example, "13800000000" passes, while "12800000000" fails on its second
			// digit and "1380000000" fails on length.
			if (!phone.matches("[1][3578]\\d{9}")) {
				Toast.makeText(this,
						getString(R.string.phonenumber_error),
						Toast.LENGTH_SHORT).show();
				// A rejected number is cleared and focus returns to the phone field for re-entry.
				tv_contacts_phone.setText("");
				tv_contacts_phone.requestFocus();
				return;
			}

			Intent mintent = new Intent();
			mintent.putExtra("new_contacts_name", username);
			mintent.putExtra("new_contacts_phone", phone);
			
			// The caller reads the two extras from this result. Back via ll_back finishes without
			// setting a result.
			setResult(RESULT_OK, mintent);
			finish();
		}

	}
}
