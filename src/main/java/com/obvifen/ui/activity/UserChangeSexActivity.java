/*
 * Lets the user choose between two sexes and returns the choice. The visibility of the two check
 * images is the only selection state. init makes one image visible based on the "sex" extra, and
 * each row tap swaps them. Finish reads which image is visible and puts "男" or "女" under "new_sex"
 * with RESULT_OK.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

public class UserChangeSexActivity extends Activity implements OnClickListener {

	private LinearLayout ll_back, ll_finish;
	private LinearLayout ll_select_boy, ll_select_girl;
	private TextView tv_title;
	private ImageView iv_select_boy, iv_select_girl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_sex_layout);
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
	private void init() {
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
		ll_select_boy = (LinearLayout) findViewById(R.id.ll_select_boy);
		ll_select_girl = (LinearLayout) findViewById(R.id.ll_select_girl);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_select_boy = (ImageView) findViewById(R.id.iv_select_boy);
		iv_select_girl = (ImageView) findViewById(R.id.iv_select_girl);
		Intent intent = getIntent();
		// A missing or empty extra, or any value other than "女", selects the first option.
		if(TextUtils.isEmpty(intent.getStringExtra("sex"))){
			iv_select_boy.setVisibility(View.VISIBLE);
			iv_select_girl.setVisibility(View.GONE);
		}else{
			if("女".equals(intent.getStringExtra("sex"))){
				iv_select_boy.setVisibility(View.GONE);
				iv_select_girl.setVisibility(View.VISIBLE);
			}else{
				iv_select_boy.setVisibility(View.VISIBLE);
				iv_select_girl.setVisibility(View.GONE);
			}	
		}
		ll_back.setOnClickListener(this);
		ll_finish.setOnClickListener(this);
		ll_select_boy.setOnClickListener(this);
		ll_select_girl.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// Without setResult, the caller receives RESULT_CANCELED.
			finish();
			break;
		case R.id.ll_finish:
			Intent intent = new Intent();
			// init and the row handlers always leave exactly one image visible, so one of these
			// two branches applies.
			if(iv_select_boy.getVisibility()==View.VISIBLE){
				intent.putExtra("new_sex", "男");
			}else if(iv_select_girl.getVisibility()==View.VISIBLE){
				intent.putExtra("new_sex", "女");
			}
			// RESULT_OK is sent even when the choice is the same as the value passed in.
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ll_select_boy:
			iv_select_boy.setVisibility(View.VISIBLE);
			iv_select_girl.setVisibility(View.GONE);
			break;
		case R.id.ll_select_girl:
			iv_select_boy.setVisibility(View.GONE);
			iv_select_girl.setVisibility(View.VISIBLE);
			break;
		}

	}

}
