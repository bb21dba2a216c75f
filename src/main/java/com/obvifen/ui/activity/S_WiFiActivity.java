/*
 * Guides the first step of network setup: a frame animation plays while the user confirms the
 * indicator light by ticking lightState, which enables the next button. Pressing next opens
 * S_Wifi_selectActivity and closes this screen, but only when the phone itself has a connected
 * Wi-Fi network; otherwise a toast asks the user to turn Wi-Fi on. The animation starts in init
 * during onCreate and is stopped in onPause.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 配网引导页面，确认指示灯状态且手机已连接WIFI后进入WIFI选择页面
 */
public class S_WiFiActivity extends Activity implements View.OnClickListener{

	private ImageView cancelBtn ;
	private TextView txt_next;
	private ImageView imageView;
	
	private ImageView lightState;

	private AnimationDrawable animationDrawable;
	
	/**
	 * Mirrors the light confirmation box; txt_next is enabled exactly while this is true, and it
	 * starts false as set in init.
	 */
	private boolean isLight = false;

	private WifiManager wifiManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_sex_wifi_next);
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
		animationOff();
	}



	private void init(){
		imageView = (ImageView) findViewById(R.id.imageView);
		txt_next = (TextView) findViewById(R.id.txt_next);
		lightState = (ImageView) findViewById(R.id.light_state_img);
		
		cancelBtn = (ImageView) findViewById(R.id.cancel_btn);

		txt_next.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		lightState.setOnClickListener(this);
		txt_next.setEnabled(false);
		txt_next.setBackgroundResource(R.drawable.disable_login_btn);
		animationOn();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			S_WiFiActivity.this.finish();
			break;
		case R.id.light_state_img:
			if(isLight){
				lightState.setImageResource(R.drawable.check_normal);
				txt_next.setEnabled(false);
				txt_next.setBackgroundResource(R.drawable.disable_login_btn);
				isLight = false;
			}else{
				lightState.setImageResource(R.drawable.check_select);
				txt_next.setEnabled(true);
				txt_next.setBackgroundResource(R.drawable.login_bg);
				isLight = true;
			}
			break;
		case R.id.txt_next:
			wifiManager = (WifiManager)getSystemService(Service.WIFI_SERVICE);
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
			// Only the Wi-Fi network type counts, so a phone on mobile data alone gets the toast
			// and stays here.
			NetworkInfo  wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifiInfo.isConnected()){
				Intent intent3 = new Intent(S_WiFiActivity.this, S_Wifi_selectActivity.class);
				startActivity(intent3);
				S_WiFiActivity.this.finish();
			}else{
				ToastUtils.showToast(S_WiFiActivity.this, getString(R.string.please_open_phone_wifi));
			}
			break;

		default:
			break;
		}
	}

	/** 
	 * 动画播放 
	 */  
	private void animationOn(){  
		imageView.setImageResource(R.drawable.frame_animation);  
		// The cast needs the frame_animation resource to inflate to an AnimationDrawable;
		// animationOff later relies on this field being set here.
		animationDrawable = (AnimationDrawable)imageView.getDrawable();  
		animationDrawable.start();   
	}  

	/** 
	 * 动画停止 
	 */  
	private void animationOff(){  
		animationDrawable.stop();   
	}  

}
