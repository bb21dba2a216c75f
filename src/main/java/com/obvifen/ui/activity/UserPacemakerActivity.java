/*
 * Shows a yes/no choice for wearing a pacemaker and returns it to the caller. The screen opens on
 * the value passed in the "isPaceMaker" extra, and isWear tracks each tap on the two rows.
 * Finishing sends "saveIsPaceMaker" back as "是" or "否" with RESULT_OK. Going back closes without
 * setting a result.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

public class UserPacemakerActivity extends Activity implements OnClickListener{

	private ImageView weare_pacemaker;
	private ImageView not_weare_pacemaker;
	
	private LinearLayout ll_back;
	private LinearLayout ll_finish;
	private LinearLayout ll_select_no;
	private LinearLayout ll_select_yes;
	
	private TextView tv_title;
	
	/**
	 * Matches the "no" selection that init draws, so an absent extra returns "否" unless yes is
	 * tapped.
	 */
	boolean isWear = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isweare_pacemaker_layout);
		init();
		
		Intent intent = getIntent();
		// Only the exact string "是" selects yes. Any other non-null value selects no, and a
		// missing extra keeps init's default.
		if (intent.getStringExtra("isPaceMaker")!= null) {
			if (intent.getStringExtra("isPaceMaker").equals("是")) {
				isWear = true;
				weare_pacemaker.setBackgroundResource(R.drawable.ic_select_yes);
				not_weare_pacemaker.setBackgroundResource(0);
			} else{ 
				isWear = false;
				not_weare_pacemaker.setBackgroundResource(R.drawable.ic_select_yes);
				weare_pacemaker.setBackgroundResource(0);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		MobclickAgent.onResume(this);
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		MobclickAgent.onPause(this);
	}

	private void init()
	{
		ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_finish = (LinearLayout)findViewById(R.id.ll_finish);
		ll_select_no = (LinearLayout)findViewById(R.id.ll_select_no);
		ll_select_yes = (LinearLayout)findViewById(R.id.ll_select_yes);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		
		weare_pacemaker = (ImageView)findViewById(R.id.weare_pacemaker);
		not_weare_pacemaker = (ImageView)findViewById(R.id.not_weare_pacemaker);
		
		// A background resource of 0 clears the mark. Init starts with "no" selected.
		weare_pacemaker.setBackgroundResource(0);
		not_weare_pacemaker.setBackgroundResource(R.drawable.ic_select_yes);
		
		ll_back.setOnClickListener(this);
		ll_finish.setOnClickListener(this);
		ll_select_yes.setOnClickListener(this);
		ll_select_no.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// No result is set here, so the caller receives RESULT_CANCELED and keeps its old
			// value.
			finish();
			break;
		case R.id.ll_finish:
			
			Intent intent = new Intent();
			if (isWear) {
				// "是" and "否" are the same strings this screen accepts in the "isPaceMaker" extra.
				intent.putExtra("saveIsPaceMaker", "是");
			} else {
				intent.putExtra("saveIsPaceMaker", "否");
			}
			setResult(RESULT_OK,intent);
			finish();
			break;
		case R.id.ll_select_yes:
			isWear = true;
			weare_pacemaker.setBackgroundResource(R.drawable.ic_select_yes);
			not_weare_pacemaker.setBackgroundResource(0);
			break;
		case R.id.ll_select_no:
			isWear = false;
			weare_pacemaker.setBackgroundResource(0);
			not_weare_pacemaker.setBackgroundResource(R.drawable.ic_select_yes);
			break;
		default:
			break;
		}
	}

	

}
