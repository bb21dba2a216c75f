/*
 * Shows an ECG calibration screen for a connected patch. onCreate builds the view and starts an
 * endTest thread that animates a progress label, shows an end message and closes the screen. While
 * resumed, the activity binds to FitPatchService and registers a FitPatchBroadcastReciver that is
 * handed the status views; onPause undoes both, so each resume gets a fresh bind and a fresh
 * receiver. When the bound service reports a connection, the label shows the name stored in the
 * local database for the same address, or the name the device advertises if none is stored. The
 * calibration timer runs apart from the service binding.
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
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.service.ble.FitPatchBroadcastReciver;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ble.GattServiceClient;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FitpatchEcgCalibrationActivity extends Activity implements
        View.OnClickListener {
    private LinearLayout ll_back;
    private ImageView iv_fitpatch;
    private ImageView iv_warn;
    private ImageView iv_power;
    private ImageView iv_choose_ble;
    private TextView tv_ble_name;
    private TextView tv_isbound;
    private TextView tv_showinfo;
    private TextView tv_warn;

    private FitPatchService fitPatchService;
    private GattServiceClient fitPatchDevice;
    private Boolean isBleConnected = false;
    private Boolean isPowerLow = false;

    /**
     * Receives the FitPatchService binder; the cast to LocalBinder works only for a service in the
     * same process. Nothing is cleared on disconnect, so fitPatchService and fitPatchDevice keep
     * their last values.
     */
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            fitPatchService = ((FitPatchService.LocalBinder) binder)
                    .getService();
            // Connection state is read once per bind, and the name and Bluetooth icon below are
            // set only if it is true at that moment.
            isBleConnected = fitPatchService.isConnected();

            Log.e("------绑定service", "      绑定成功！！！"
                    + String.valueOf(isBleConnected));
            if (isBleConnected) {
                fitPatchDevice = fitPatchService.getBleController();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String ble_name = fitPatchDevice.getDevice().getName();
                        // Prefer the locally stored name of the connected device
                        List<DBFitPatch> fitpatchList = FitpatchDaoOpe
                                .queryAll(FitpatchEcgCalibrationActivity.this);
                        // Scans every stored patch without stopping at a match, so if two rows
                        // share the address the later row's name wins; with no match the
                        // advertised name stays.
                        for (int i = 0; i < fitpatchList.size(); i++) {
                            if (fitPatchDevice.getDeviceAddress().equals(
                                    fitpatchList.get(i).getDeviceAdress())) {
                                ble_name = fitpatchList.get(i).getDeviceName();
                            }
                        }
                        tv_ble_name.setText(ble_name);
                        iv_choose_ble
                                .setBackgroundResource(R.drawable.ic_blueteeth);
                    }
                });
            }
        }

    };
    /**
     * A new instance is created on every onResume, and this field holds it so that onPause
     * unregisters the same object that was registered.
     */
    private FitPatchBroadcastReciver fitPatchBroadcastReciver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_sex_heart);
        init();
        // Started once per creation, not per resume, so the timer keeps running and can close the
        // screen even while it is paused.
        new endTest().start();
    }

    private void init() {
        ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        iv_fitpatch = (ImageView) findViewById(R.id.iv_fitpatch);
        iv_warn = (ImageView) findViewById(R.id.iv_warn);
        iv_power = (ImageView) findViewById(R.id.iv_power);
        iv_choose_ble = (ImageView) findViewById(R.id.iv_choose_ble);
        tv_ble_name = (TextView) findViewById(R.id.tv_ble_name);
        tv_isbound = (TextView) findViewById(R.id.tv_isbound);
        tv_showinfo = (TextView) findViewById(R.id.tv_showinfo);
        tv_warn = (TextView) findViewById(R.id.tv_warn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, FitPatchService.class);
        // Bound on each resume and unbound in onPause; the two calls must stay paired, because
        // unbindService throws for a connection that is not bound.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        fitPatchBroadcastReciver = new FitPatchBroadcastReciver(this,
                iv_fitpatch, tv_ble_name, tv_isbound, iv_power, iv_choose_ble,
                iv_warn, tv_warn);

        this.registerReceiver(fitPatchBroadcastReciver,
                FitPatchBroadcastReciver.createFilter());

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(conn);
        this.unregisterReceiver(fitPatchBroadcastReciver);
        MobclickAgent.onPause(this);
    }

    /** Animates the calibrating text for 15 seconds, then closes the screen. */
    class endTest extends Thread {
        @Override
        public void run() {
            super.run();
            // Each pass waits 500 ms, so 30 passes take about 15 s; x % 3 picks the suffix, e.g. x
            // = 0, 1, 2 give ".", "..", "..." and x = 3 starts again with ".".
            for (int x = 0; x < 30; x++) {
                if (x % 3 == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_showinfo.setText(getString(R.string.calibrating)
                                    + ".");
                        }
                    });
                } else if (x % 3 == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_showinfo.setText(getString(R.string.calibrating)
                                    + "..");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_showinfo.setText(getString(R.string.calibrating)
                                    + "...");
                        }
                    });
                }
                try {
                    // An interrupt is only logged; that pass skips its wait and the loop goes on
                    // to the next one.
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_showinfo.setText(R.string.calibrate_end);
                }
            });
            try {
                // Keeps the end message visible for one second before closing; if this sleep is
                // interrupted, finish() is skipped and the screen stays open.
                sleep(1000);
                finish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
