/*
 * Receives broadcasts from the BLE layer and mirrors them onto views handed in by the caller.
 * Battery broadcasts switch the battery icon, warning text and notice icon; connection-state
 * broadcasts switch the bind, Bluetooth, name and status views. Register it with the filter from
 * createFilter. State carried between broadcasts is the low-battery flag, the disconnectNotified
 * gate and the text currently in batteryText, which the battery branch reads back to decide
 * whether a warning is on screen.
 */
package com.obvifen.service.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ViewAnimUtils;

import java.util.List;

public class FitPatchBroadcastReciver extends BroadcastReceiver {
    /**
     * Set true only when battery/10 is 0 or 1; every other handled level sets it false.
     */
    public boolean lowBattery ;
    private ImageView bindIcon ;
    private ImageView batteryIcon ;
    private ImageView bluetoothIcon ;
    private TextView nameText ;
    private TextView statusText ;
    private ImageView noticeIcon ;
    private Context appContext;
    private TextView batteryText;
    /**
     * Starts true so the first disconnect broadcast updates the views; set false after that and
     * back to true by any connected broadcast.
     */
    private boolean disconnectNotified = true;

    public FitPatchBroadcastReciver(Context context , ImageView bindIcon , TextView nameText , TextView statusText ,
                                    ImageView batteryIcon , ImageView bluetoothIcon , ImageView noticeIcon,
                                    TextView batteryText){
        appContext = context;
        this.bindIcon = bindIcon ;
        this.batteryIcon = batteryIcon ;
        this.bluetoothIcon = bluetoothIcon ;
        this.nameText =nameText ;
        this.statusText = statusText ;
        this.noticeIcon = noticeIcon ;
        this.batteryText = batteryText;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int battery ;
        String deviceName ;
        String deviceAddress ;
        switch (intent.getAction()) {
            case "com.bleDevice.battery":
                // Defaults to -100 when the extra is missing; -100/10 is -10, which matches no
                // case below, so the views stay as they are.
                battery = intent.getIntExtra("com.controller.EXTRA_DATA",-100);
                // -10 clears the battery display, and this break leaves the action switch,
                // skipping the level switch.
                if (battery == -10) {
                    batteryText.setText("");
                    ViewAnimUtils.stopAnimation(batteryText);
                    //心贴
                    batteryIcon.setBackground(null);
                    //通知卡
                    noticeIcon.setBackground(null);
                    ViewAnimUtils.stopAnimation(batteryIcon);
                    lowBattery = false ;
                    break;
                } else
                //心贴
                if (battery >= 20 && batteryText.getText().toString().equals("心贴电量过低，请马上充电！")) {
                    batteryText.setText("");
                    ViewAnimUtils.stopAnimation(batteryText);
                    //通知卡
                    noticeIcon.setBackground(null);
                    //心贴
                    ViewAnimUtils.stopAnimation(batteryIcon);
                    lowBattery = false ;
                }

                // Integer division buckets the level: 37 gives 3 and ic_ble_power1, 100 gives 10
                // and ic_ble_power1111, and 15 gives 1 and the warning case. Division truncates
                // toward zero, so -1 to -9 give 0 and also take the warning case, while -11 to -19
                // give -1. Levels of 110 or more match no case.
                switch (battery / 10){
                    case -1:
                        batteryIcon.setBackground(null);
                        ViewAnimUtils.stopAnimation(batteryIcon);
                        lowBattery = false ;
                        break;
                    case 0:
                    case 1:
                        batteryIcon.setBackgroundResource(R.drawable.ic_ble_power0);
                        ViewAnimUtils.startFlashing(batteryIcon,500);
                        lowBattery = true ;
                        //通知卡
                        noticeIcon.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                        // The battery branch above compares against this exact string, so both
                        // must change together.
                        batteryText.setText("心贴电量过低，请马上充电！");
                        ViewAnimUtils.startFlashing(batteryText,1000);
                        break;
                    case 2:
                    case 3:
                        batteryIcon.setBackgroundResource(R.drawable.ic_ble_power1);
                        ViewAnimUtils.stopAnimation(batteryIcon);
                        lowBattery = false ;
                        break;
                    case 4:
                    case 5:
                        batteryIcon.setBackgroundResource(R.drawable.ic_ble_power11);
                        ViewAnimUtils.stopAnimation(batteryIcon);
                        lowBattery = false ;
                        break;
                    case 6:
                    case 7:
                        batteryIcon.setBackgroundResource(R.drawable.ic_ble_power111);
                        ViewAnimUtils.stopAnimation(batteryIcon);
                        lowBattery = false ;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        batteryIcon.setBackgroundResource(R.drawable.ic_ble_power1111);
                        ViewAnimUtils.stopAnimation(batteryIcon);
                        lowBattery = false ;
                        break;

                }
                break;

            case "com.bleDevice.connectedState":
                deviceName = intent.getStringExtra("com.controller.EXTRA_DATA_STR");
                deviceAddress = PrefsHelper.getBleAddress(context);

                // -1 means no device address is stored, so the bind prompt is shown instead of
                // device details.
                if (deviceAddress.equals("-1")){
                    nameText.setText("点击绑定心贴");
                    ViewAnimUtils.startFlashing(nameText,1000);
                    bluetoothIcon.setBackground(null);
                    bindIcon.setBackgroundResource(R.drawable.ic_bind_small_gray);
                    statusText.setText(" ");
                }else {
                    bindIcon.setBackgroundResource(R.drawable.ic_bind_small);
                    // A null name leaves only the bind icon updated.
                    if (deviceName != null) {
                        final List<DBFitPatch> dbFitPatchList = FitpatchDaoOpe.queryAll(context);
                        String deviceNameDB = deviceName;
                        if (dbFitPatchList.size() != 0) {
                            // Every saved record is scanned without stopping, so if several share
                            // the address the last one's name wins; with no match the broadcast
                            // name is shown.
                            for (int i = 0; i < dbFitPatchList.size(); i++) {
                                if (deviceAddress.equals(dbFitPatchList.get(i).getDeviceAdress())) {
                                    deviceNameDB = dbFitPatchList.get(i).getDeviceName();
                                }
                            }
                        }

                        // A name of -1 means disconnected. Only the first such broadcast since
                        // creation or the last connection changes the Bluetooth, battery, name and
                        // status views; repeats only clear the notice icon and battery text.
                        if (deviceName.equals("-1")) {
                            Log.e("   guangbo    ", "     -1       " + disconnectNotified);
                            if (disconnectNotified) {
                                disconnectNotified = false;
                                bluetoothIcon.setBackgroundResource(R.drawable.ic_blueteeth_off);
                                batteryIcon.setBackground(null);
                                if (nameText != null) {
                                    nameText.setText(deviceNameDB);
                                    statusText.setText("未连接");
                                }
                            }
                            noticeIcon.setBackground(null);
                            batteryText.setText("");
                        } else {
                            // Re-arms the gate so the next disconnect updates the views again.
                            disconnectNotified = true;
                            Log.e("   guangbo       ", deviceName);
                            if (nameText != null) {
                                nameText.setText(deviceNameDB);
                                statusText.setText("已连接");

                            }
                            bluetoothIcon.setBackgroundResource(R.drawable.ic_blueteeth);
                        }
                    }
                }
                break;


        }
    }


    /**
     * Adds four actions, but onReceive acts only on battery and connectedState; the other two
     * reach it and match no case.
     */
    public static IntentFilter createFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bleDevice.connectedState");
        intentFilter.addAction("com.bleDevice.battery");
        intentFilter.addAction("com.ble.testState");
        intentFilter.addAction("com.controller.HandEvent");
        return intentFilter;
    }


}
