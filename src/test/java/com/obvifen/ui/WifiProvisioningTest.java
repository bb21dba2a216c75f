package com.obvifen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.S_WiFiActivity;
import com.obvifen.ui.activity.S_WiFi_settingActivity;
import com.obvifen.ui.activity.S_WiFi_successACtivity;
import com.obvifen.ui.activity.S_WiFi_tryActivity;
import com.obvifen.ui.activity.S_Wifi_selectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import stubs.basestation.BaseStation;

/** Wi-Fi provisioning of the base station, from the guide to the success screen (J18). */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisioningTest {

    @Test
    public void guideToSuccessSendsTheHomeNetworkToTheBaseStation() throws Exception {
        BaseStation station = new BaseStation(0);
        System.setProperty(BaseStation.IP_PROPERTY, "127.0.0.1");
        System.setProperty(BaseStation.PORT_PROPERTY, String.valueOf(station.getPort()));
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "", -50, 2412)));

        // guide: tick the indicator light, then Next
        S_WiFiActivity guide = Robolectric.buildActivity(S_WiFiActivity.class).setup().get();
        guide.findViewById(R.id.light_state_img).performClick();
        guide.findViewById(R.id.txt_next).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(S_Wifi_selectActivity.class.getName(), next.getComponent().getClassName());

        // choose the home network and type its password
        S_Wifi_selectActivity select = Robolectric.buildActivity(S_Wifi_selectActivity.class, next).setup().get();
        ((EditText) select.findViewById(R.id.et_wifi_pwd)).setText("secret");
        select.findViewById(R.id.txt_next).performClick();
        next = shadowOf(select).getNextStartedActivity();
        assertEquals("Home", next.getStringExtra("wifiname"));

        // the phone joins the base station's access point
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("FitPatch-H1-01");
        shadowOf(wifi).setConnectionInfo(info);
        S_WiFi_settingActivity setting = Robolectric.buildActivity(S_WiFi_settingActivity.class, next).setup().get();
        next = shadowOf(setting).getNextStartedActivity();
        assertEquals(S_WiFi_tryActivity.class.getName(), next.getComponent().getClassName());

        // the configuration reaches the base station, then the success screen follows
        S_WiFi_tryActivity trying = Robolectric.buildActivity(S_WiFi_tryActivity.class, next).setup().get();
        String[] sent = BaseStation.parse(station.takeMessage(5000));
        assertEquals("Home", sent[0]);
        assertEquals("secret", sent[1]);
        for (int i = 0; i < 100 && (next = shadowOf(trying).getNextStartedActivity()) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(S_WiFi_successACtivity.class.getName(), next.getComponent().getClassName());

        S_WiFi_successACtivity success = Robolectric.buildActivity(S_WiFi_successACtivity.class, next).setup().get();
        assertTrue(((TextView) success.findViewById(R.id.txt_note)).getText().toString().contains("Home"));
        success.findViewById(R.id.txt_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
        station.close();
    }
}
