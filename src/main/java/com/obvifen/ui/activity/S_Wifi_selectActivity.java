/*
 * Lets the user pick a nearby Wi-Fi network and type its password, then hands both to
 * S_WiFi_settingActivity. onCreate takes the latest scan results from WifiManager, drops weak
 * signals and builds the name list that init binds to a spinner. Tapping next checks that a real
 * entry is chosen, passes the name and password as extras and closes this screen. The password
 * field can be switched between masked and plain text.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * wifi选择界面
 * 
 * @ClassName: S_Wifi_selectActivity
 */
public class S_Wifi_selectActivity extends Activity implements
		OnClickListener {
	private EditText et_wifi_pwd;
	private TextView txt_wifi_show;
	private TextView txt_next;
	private Spinner spinner_wifiname;
	private WifiManager wifiManager;
	private List<ScanResult> list_wifi = new ArrayList<ScanResult>();
	/**
	 * Spinner labels. After onCreate, each entry matches list_wifi at the same index, with a
	 * placeholder name for an empty SSID. When no network passes the filter, the list holds only
	 * the not_find_device placeholder.
	 */
	private List<String> list_wifiname = new ArrayList<String>();
	private StringBuffer sb = new StringBuffer();
	// 密码可视标志
	private boolean isShowPassword;

	// 定义下拉列表所需属性
	private ArrayAdapter<String> arrayAdapter1;

	private ImageView cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_sex_wifi_selectwifi2);
		wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		list_wifi = wifiManager.getScanResults();
		for (int i = 0; i < list_wifi.size(); i++) {
			// Results weaker than -90 dBm are dropped. For levels [-95, -60], index 0 is removed
			// and i steps back to -1 and then 0, so the -60 entry is still read.
			if (list_wifi.get(i).level < -90) {
				list_wifi.remove(i);
				// 删除后下一项移到当前位置
				i--;
			} else {
				if (list_wifi.get(i).SSID.isEmpty()) {
					list_wifiname.add(getString(R.string.unknown_device));
				} else {
					list_wifiname.add(list_wifi.get(i).SSID);
				}
				sb.append(list_wifi.get(i).SSID + "    " + list_wifi.get(i).level
						+ "\r\n");
			}
		}
		// When nothing is left, the spinner still gets one entry, and onClick refuses it as a
		// choice.
		if (list_wifi.size() == 0) {
			list_wifiname.add(getString(R.string.not_find_device));
		}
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
		et_wifi_pwd = (EditText) findViewById(R.id.et_wifi_pwd);
		txt_wifi_show = (TextView) findViewById(R.id.txt_wifi_show);
		txt_next = (TextView) findViewById(R.id.txt_next);
		spinner_wifiname = (Spinner) findViewById(R.id.spinner_wifiname);

		cancelBtn = (ImageView) findViewById(R.id.cancel_btn);

		arrayAdapter1 = new ArrayAdapter<String>(this, R.layout.layout_text,
				list_wifiname);
		// 为适配器设置下拉列表下拉时的菜单样式。
		arrayAdapter1
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_wifiname.setAdapter(arrayAdapter1); // 将适配器添加到下拉列表上
		spinner_wifiname.setSelection(0, true); // 设置默认选中项，此处为默认选中第1个值

		txt_wifi_show.setOnClickListener(this);
		txt_next.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		et_wifi_pwd.setSelection(et_wifi_pwd.getText().length());
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.txt_next:
			// ArrayAdapter uses the position as the item id, so the selected id indexes
			// list_wifiname directly.
			if(list_wifiname.get((int) spinner_wifiname.getSelectedItemId()).equals(getString(R.string.not_find_device))){
				ToastUtils.showToast(this,getString(R.string.please_choose_right_wifi));
				return;
			}
			Intent intent = new Intent(this, S_WiFi_settingActivity.class);
			intent.putExtra("wifiname",
					list_wifiname.get((int) spinner_wifiname.getSelectedItemId()));
			intent.putExtra("wifipwd", et_wifi_pwd.getText().toString());
			startActivity(intent);
			// finish removes this activity from the back stack, so going back from the settings
			// screen does not return here.
			finish();
			break;
		case R.id.txt_wifi_show:
			getShowPassWord();
			break;
		case R.id.cancel_btn:
			this.finish();
			break;
		}
	}

	/**
	 * Toggles the password field. isShowPassword starts false, so the first tap shows plain text
	 * and relabels the button to hide. The next tap masks the text again and restores the show
	 * label.
	 */
	private void getShowPassWord() {
		et_wifi_pwd.setSelection(et_wifi_pwd.getText().toString().length());
		if (isShowPassword) {
			et_wifi_pwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			txt_wifi_show.setText(R.string.show_pwd);
			isShowPassword = false;
		} else {
			et_wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			txt_wifi_show.setText(R.string.hide_pwd);
			isShowPassword = true;
		}
	}
}
