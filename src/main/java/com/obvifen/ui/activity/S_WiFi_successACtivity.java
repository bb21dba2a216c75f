/*
 * Ends the setup flow: a note names the configured home network, passed as the wifiName extra, and
 * the start button opens MainActivity and finishes this screen. An empty name, or one containing
 * unknow, is replaced by the unknown-device text before it is shown.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 提交设置之后显示的界面
 */
public class S_WiFi_successACtivity extends Activity implements View.OnClickListener {

    private TextView txt_note;
    private TextView txt_start;
    String currentWifi;

    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_sex_wifi_success);
        wifiManager = (WifiManager) getSystemService(Service.WIFI_SERVICE);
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
        Intent wifiIntent = getIntent();
        String wifiName = wifiIntent.getStringExtra("wifiName");
        // The wifiName extra is required here, since isEmpty is called on it directly.
        if (wifiName.isEmpty() || wifiName.contains("unknow")) {
            wifiName = getString(R.string.unknown_device);
        }

        txt_note = (TextView) findViewById(R.id.txt_note);
        txt_start = (TextView) findViewById(R.id.txt_start);
        // The note is filled only when the phone reports a non-empty SSID. It names the home
        // network from the extra, not the network the phone is on now, which is kept in
        // currentWifi.
        if (!(wifiManager.getConnectionInfo().getSSID().isEmpty())) {
            currentWifi = wifiManager.getConnectionInfo().getSSID();
            txt_note.setText(getString(R.string.now_connect_wifi_is) + wifiName + getString(R.string.if_change_set_again));
        }

        txt_note.setOnClickListener(this);
        txt_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_start:
                Intent intent1 = new Intent(S_WiFi_successACtivity.this, MainActivity.class);
                startActivity(intent1);
                S_WiFi_successACtivity.this.finish();
        }
    }
}
