/*
 * Shows a configuring state while the home network name and password are sent to the base station
 * through WifiProvisioner on a single background thread. On success, testThread waits four
 * seconds, then opens S_WiFi_successACtivity with the network name and finishes. On failure, the
 * screen simply finishes with no message.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.sdk.wifi.WifiProvisioner;
import com.obvifen.ui.component.RingAnimationView;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 连接状态界面，启动线程通知设备连接WIFI
 */
public class S_WiFi_tryActivity extends Activity {

	private String wifiName;
	private String wifiPwd;

	private TextView connectWifiState;

	private RingAnimationView ringView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_sex_wifi_try);
		Intent wifiIntent = getIntent();
		wifiName = wifiIntent.getStringExtra("wifiName");
		wifiPwd = wifiIntent.getStringExtra("wifiPwd");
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

	/**
	 * 显示配置状态，启动线程向设备发送WIFI配置
	 */
	private void init(){
		connectWifiState = (TextView) findViewById(R.id.connect_wifi_state);
		ringView= (RingAnimationView) findViewById(R.id.ringView);
		connectWifiState.setText(R.string.configuring);

		// sendConfig runs on a single-thread executor so the UI thread is not held while the
		// configuration is sent; the callbacks touch no views and only start testThread or call
		// finish.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {
			@Override
			public void run() {
				WifiProvisioner provisioner = new WifiProvisioner();
				// The configuration goes to this address and port (fixed unless the
				// obvifen.basestation.* properties say otherwise). wifiName and wifiPwd are
				// the home network values passed from the settings screen.
				provisioner.sendConfig(
						System.getProperty("obvifen.basestation.ip", "192.168.99.1"),
						Integer.getInteger("obvifen.basestation.port", 6099),
						wifiName,
						wifiPwd,
						new WifiProvisioner.ProvisionCallback() {

							@Override
							public void onSuccess(String provisionId) {
								testThread.start();
							}

							@Override
							public void onFailure(Throwable error) {
								finish();
							}
						});
			}
		});

		
	}

	/**
	 * 4秒后跳转到配置成功界面
	 */
	Thread testThread = new Thread(){
		@Override
		public void run() {
			super.run();
			try {
				// Holds the configuring screen for 4 000 ms; if the thread is interrupted, the
				// catch skips the jump and this screen stays open.
				sleep(4000);
				Intent intent3 = new Intent(S_WiFi_tryActivity.this, S_WiFi_successACtivity.class);
				intent3.putExtra("wifiName", wifiName);
				startActivity(intent3);
				S_WiFi_tryActivity.this.finish();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
}
