/*
 * Waits for the phone to join a network whose name contains FitPatch-H1 before the configuration
 * step. The home network name and password arrive as the wifiname and wifipwd extras, and
 * txt_go_setting opens the system Wi-Fi picker. Each onResume reads the phone's current network
 * and shows its name; on a match, it hands the home name and password to S_WiFi_tryActivity and
 * finishes. Coming back from the picker triggers onResume, so the check runs again without any
 * result callback.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

import java.net.Socket;

public class S_WiFi_settingActivity extends Activity implements View.OnClickListener {

    private ImageView cancelBtn;
    private TextView txt_wifi_name;
    private TextView txt_go_setting;
    private TextView txt_text;


    private String sendInfo;
    private String wifiName;
    private String wifiPwd;
    private Socket socket = null;

    private WifiManager wifiManager;
    private NetworkInfo wifiNetworkInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_sex_wifi_selectwifi);
        Intent wifiIntent = getIntent();
        wifiName = wifiIntent.getStringExtra("wifiname");
        wifiPwd = wifiIntent.getStringExtra("wifipwd");
        Log.e("wifi    selected  ", "" + wifiName);
        sendInfo = "SSID:" + wifiName + "," + "KEY:" + wifiPwd + "," + "IP:192.168.0.251,PORT:9000;";

        init();
    }

    // 初始化控件
    private void init() {
        // 初始化UI组件
        txt_text = (TextView) findViewById(R.id.txt_go_setting);
        txt_wifi_name = (TextView) findViewById(R.id.txt_wifi_name);
        txt_go_setting = (TextView) findViewById(R.id.txt_go_setting);
        cancelBtn = (ImageView) findViewById(R.id.cancel_btn);

        cancelBtn.setOnClickListener(this);
        txt_go_setting.setOnClickListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        wifiManager = (WifiManager) getSystemService(Service.WIFI_SERVICE);
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // With no connected Wi-Fi, the name shows the nothing text and no navigation happens.
        if (!wifiNetworkInfo.isConnected()) {
            txt_wifi_name.setText(R.string.nothing);
        } else {
            // Android reports an unavailable SSID as <unknown ssid>, which the unknow test maps to
            // the unknown-device text. A known SSID comes wrapped in double quotes, and the
            // FitPatch-H1 test uses contains, so the quotes do not matter.
            if (!(wifiManager.getConnectionInfo().getSSID().isEmpty())) {
                String ssid = wifiManager.getConnectionInfo().getSSID();
                if (ssid.isEmpty() || ssid.contains("unknow")) {
                    txt_wifi_name.setText(R.string.unknown_device);
                } else {
                    txt_wifi_name.setText(ssid);
                }
                if (wifiManager.getConnectionInfo().getSSID().contains("FitPatch-H1")) {
                    Intent intent3 = new Intent(S_WiFi_settingActivity.this, S_WiFi_tryActivity.class);
                    // Sent under the keys wifiName and wifiPwd, which S_WiFi_tryActivity reads,
                    // unlike the lower-case keys this screen received.
                    intent3.putExtra("wifiName", wifiName);
                    intent3.putExtra("wifiPwd", wifiPwd);
                    startActivity(intent3);
                    S_WiFi_settingActivity.this.finish();
                }
            }
        }
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                S_WiFi_settingActivity.this.finish();
                break;
            case R.id.txt_go_setting:

                Intent intent = new Intent();
                // The picker is started without waiting for a result; these extras are passed for
                // the settings app to read, and the next onResume does the actual check.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("extra_prefs_set_next_text", getString(R.string.finish_txt));
                intent.putExtra("extra_prefs_set_back_text", getString(R.string.back));
                intent.putExtra("wifi_enable_next_on_connect", true);
                startActivity(intent);
                break;

            default:
                break;
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
