/*
 * Lets the user set the patch's LED to "开" or "关", starting from the light extra, for the patch
 * given by the deviceMac extra. On confirm, an unchanged choice just closes the screen. Otherwise
 * a one-byte config command goes to the patch, and once the patch accepts it the first local
 * database row for that address gets the new value and the choice is returned to the caller. No
 * value is sent to a server. The service is bound in onResume and unbound in onPause, and a patch
 * found disconnected at bind time, or a lost service, brings up a dialog that leads back to
 * MainActivity.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ble.GattServiceClient;
import com.obvifen.ui.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 导航灯开关
 */
public class FitpatchPilotLampSwitchActivity extends Activity implements View.OnClickListener {
    private LinearLayout ll_back;
    private LinearLayout ll_select_girl;
    private LinearLayout ll_select_boy;
    private ImageView iv_select_girl;
    private ImageView iv_select_boy;
    private LinearLayout ll_finish;
    private boolean isBleConnected = false;
    private String light = "开";
    /**
     * Holds the raw value from the caller; updataLEDSetting compares the selection with it to
     * decide whether anything must be written.
     */
    private String oldlight = null;
    private FitPatchService fitPatchService;
    private GattServiceClient fitPatchDevice;
    private String deviceMac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_sex_birth);
        init();
        Intent rintent = getIntent();
        // The light extra is required, since equals is called on it directly below.
        light = rintent.getStringExtra("light");
        oldlight = light;
        deviceMac = rintent.getStringExtra("deviceMac");
        // Anything other than "关" selects "开"; e.g. an extra of "on" leaves oldlight "on" and
        // light "开", so confirming sends a write even though nothing was tapped.
        if (light.equals("关")) {
            light = "关";
            iv_select_boy.setBackgroundResource(0);
            iv_select_girl.setBackgroundResource(R.drawable.ic_select_yes);
        } else {
            light = "开";
            iv_select_boy.setBackgroundResource(R.drawable.ic_select_yes);
            iv_select_girl.setBackgroundResource(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent sintent = new Intent(this, FitPatchService.class);
        bindService(sintent, conn, Context.BIND_AUTO_CREATE);

        MobclickAgent.onResume(this);
    }

    private void init() {
        iv_select_girl = (ImageView) findViewById(R.id.iv_select_girl);
        iv_select_boy = (ImageView) findViewById(R.id.iv_select_boy);
        ll_select_boy = (LinearLayout) this.findViewById(R.id.ll_select_boy);
        ll_select_girl = (LinearLayout) this.findViewById(R.id.ll_select_girl);
        ll_finish = (LinearLayout) this.findViewById(R.id.ll_finish);
        ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ll_select_girl.setOnClickListener(this);
        ll_finish.setOnClickListener(this);
        ll_select_boy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                this.finish();
                break;
            case R.id.ll_finish:
                updataLEDSetting();
                break;
            // ll_select_boy maps to "开" and ll_select_girl to "关"; a tap changes only the
            // selection, and nothing is sent until ll_finish.
            case R.id.ll_select_boy:
                light = "开";
                iv_select_boy.setBackgroundResource(R.drawable.ic_select_yes);
                iv_select_girl.setBackgroundResource(0);
                break;
            case R.id.ll_select_girl:
                light = "关";
                iv_select_boy.setBackgroundResource(0);
                iv_select_girl.setBackgroundResource(R.drawable.ic_select_yes);
                break;
            default:
                break;
        }
    }

    private void updataLEDSetting() {
        // An unchanged choice closes without a write and without setResult, so the caller receives
        // RESULT_CANCELED.
        if (light.equals(oldlight)) {
            finish();
        } else {
            // 0 turns the LED on, 1 turns it off
            byte[] ledPower = new byte[1];
            if (light.equals("开")) {
                ledPower[0] = 0;
            } else {
                ledPower[0] = 1;
            }

            // fitPatchDevice is assigned only in onServiceConnected when the patch is connected.
            // Until then the tap does nothing and the screen stays open, as after a failed send.
            if (fitPatchDevice == null) {
                return;
            }
            // Unlike the filter screen, this path does not check isBleConnected; the null test
            // above is its only guard.
            fitPatchDevice.sendCommand(new BleConfigCommands.SetConfigCommand(ledPower),
                    new BleDevice.BleCallback<BleDevice.BleResponse>() {

                @Override
                public void onSuccess(BleDevice.BleResponse ble_response) {
                    Log.e("SystemSetLedPower ", "onSuccess" + ledPower[0]);

                    List<DBFitPatch> fitpatchList = null;
                    fitpatchList = FitpatchDaoOpe.queryForMac(
                            FitpatchPilotLampSwitchActivity.this, deviceMac);
                    DBFitPatch dbfitpatch = new DBFitPatch();

                    // The newly created DBFitPatch above is replaced by the first stored row for
                    // deviceMac, and at least one such row must exist.
                    dbfitpatch = fitpatchList.get(0);

                    // The stored LED value is the same byte that was sent, e.g. 0 after choosing
                    // "开".
                    dbfitpatch.setLedSwitch((int) ledPower[0]);
                    FitpatchDaoOpe.insertData(FitpatchPilotLampSwitchActivity.this, dbfitpatch);

                    Intent backintent = new Intent();
                    // Returned under the key sex_light with the same text values used here, "开" or
                    // "关".
                    backintent.putExtra("sex_light", light);
                    FitpatchPilotLampSwitchActivity.this.setResult(Activity.RESULT_OK, backintent);

                    FitpatchPilotLampSwitchActivity.this.finish();
                }

                @Override
                public void onFailure(Throwable e) {
                    Log.e("SystemSetLedPower ", "onFailure");

                }
            });

        }

    }

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service connection is lost, not on a normal
            // unbindService, and the user is then offered the way back home.
            Log.e("------绑定service", "      绑定失败！！！");
            closeActivity();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            fitPatchService = ((FitPatchService.LocalBinder) binder).getService();
            isBleConnected = fitPatchService.isConnected();

            Log.e("------绑定service", "      绑定成功！！！" + isBleConnected);
            // When the patch is not connected, fitPatchDevice is not assigned here, which is why
            // updataLEDSetting tests it for null.
            if (isBleConnected) {
                fitPatchDevice = fitPatchService.getBleController();
                fitPatchDevice.getDevice().getName();
            } else {
                closeActivity();
            }
        }

    };

    /**
     * Both dialog buttons dismiss the dialog and close this screen; confirm also starts
     * MainActivity before finishing.
     */
    private void closeActivity() {
        final CommonDialog backToHomepage = new CommonDialog(
                FitpatchPilotLampSwitchActivity.this, getString(R.string.remind),
                getString(R.string.ble_disconnect_back_homepage), getString(R.string.confirm),
                getString(R.string.cancel));
        backToHomepage.show();
        backToHomepage.setClicklistener(new CommonDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {

                backToHomepage.dismiss();
                Intent goToMain = new Intent(FitpatchPilotLampSwitchActivity.this,
                        MainActivity.class);
                startActivity(goToMain);
                FitpatchPilotLampSwitchActivity.this.finish();
            }

            @Override
            public void doCancel() {
                backToHomepage.dismiss();
                FitpatchPilotLampSwitchActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the bindService in onResume, so each resume binds again and onServiceConnected
        // reads the connection state afresh.
        unbindService(conn);
        MobclickAgent.onPause(this);
    }
}
