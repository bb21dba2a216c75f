/*
 * Lets the user pick one of two ECG filter strengths, "强" or "弱", for the patch whose address
 * arrives in the deviceMac extra, starting from the value in the height extra. On confirm, if the
 * choice changed and the patch was connected when the service bound, the new value is written to
 * the patch as a one-byte payload. After the patch accepts it, the first local database row for
 * that address is updated and the value is sent to the server. Only after the server accepts it is
 * the choice returned to the caller and the screen closed. If the patch is not connected, a dialog
 * offers a way back to MainActivity.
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
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.service.ble.BleCommands;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ble.GattServiceClient;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 设置滤波强度
 */
public class FitpatchHighPassFilteringActivity extends Activity implements View.OnClickListener {

    private LinearLayout ll_back;
    private LinearLayout ll_select_girl;
    private LinearLayout ll_select_boy;
    private ImageView iv_select_girl;
    private ImageView iv_select_boy;
    private LinearLayout ll_finish;
    private boolean isBleConnected = false;
    private String height = "强";
    /**
     * Holds the raw value from the caller; on confirm it is compared with height so that an
     * unchanged choice closes the screen without any write.
     */
    private String oldHeight = null;
    private FitPatchService fitPatchService;
    private GattServiceClient fitPatchDevice;
    private final String TAG = "FitpatchHighPass ";
    /**
     * Used both to find the local row to update and as the mac sent to the server.
     */
    private String deviceMac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_sex_height);
        init();
        Intent rintent = getIntent();
        // The height extra is required, since equals is called on it directly below.
        height = rintent.getStringExtra("height");
        deviceMac = rintent.getStringExtra("deviceMac");
        oldHeight = height;
        // Any value other than "弱" selects "强", while oldHeight keeps the raw extra; e.g. an extra
        // of "x" leaves oldHeight "x" and height "强", so confirming sends a write even though
        // nothing was tapped.
        if (height.equals("弱")) {
            height = "弱";
            iv_select_boy.setBackgroundResource(0);
            iv_select_girl.setBackgroundResource(R.drawable.ic_select_yes);
        } else {
            height = "强";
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
                updataHighPassFilterSetting();
                break;
            // ll_select_boy maps to "强" and ll_select_girl to "弱"; a tap changes only the
            // selection and its check marks, and nothing is sent until ll_finish.
            case R.id.ll_select_boy:
                height = "强";
                iv_select_boy.setBackgroundResource(R.drawable.ic_select_yes);
                iv_select_girl.setBackgroundResource(0);
                break;
            case R.id.ll_select_girl:
                height = "弱";
                iv_select_boy.setBackgroundResource(0);
                iv_select_girl.setBackgroundResource(R.drawable.ic_select_yes);
                break;
            default:
                break;
        }
    }

    private void updataHighPassFilterSetting() {
        // isBleConnected is set only in onServiceConnected, so a tap before the bind completes or
        // while the patch is disconnected shows the return-home dialog instead of writing.
        if (!isBleConnected) {
            closeActivity();
            return;
        }

        if (oldHeight.equals(height)) {
            finish();
        } else {
            // "强" sends byte 1 and sets highpassfiltervalue to 1, and "弱" uses 0 for both, so the
            // device, the database and the server all receive the same number.
            final byte[] ecgFilter = new byte[1];
            final FitpatchModel fitpatchModel_New = new FitpatchModel();
            fitpatchModel_New.mac = this.deviceMac;
            if (height.equals("强")) {
                ecgFilter[0] = 1;
                fitpatchModel_New.highpassfiltervalue = 1;
            } else {
                ecgFilter[0] = 0;
                fitpatchModel_New.highpassfiltervalue = 0;
            }
            // Write to the device first, then the local database, then the server
            fitPatchDevice.sendCommand(new BleCommands.RawPayloadCommand(ecgFilter),
                    new BleDevice.BleCallback<BleDevice.BleResponse>() {

                        @Override
                        public void onSuccess(BleDevice.BleResponse ble_response) {
                            Log.e("SetEcgFilter ", "onSuccess" + ecgFilter[0]);
                            // Needs at least one stored row for deviceMac; only the first row gets
                            // the new strength, and the changed row is passed to insertData.
                            List<DBFitPatch> fitpatch_List = FitpatchDaoOpe.queryForMac(
                                    FitpatchHighPassFilteringActivity.this, deviceMac);
                            DBFitPatch dbfitpatch = fitpatch_List.get(0);
                            if (ecgFilter[0] == 0) {
                            }
                            dbfitpatch.setEcgFilterStrength(ecgFilter[0]);
                            FitpatchDaoOpe.insertData(
                                    FitpatchHighPassFilteringActivity.this, dbfitpatch);
                            FitPatchSettingService fitPatchSettingService = new FitPatchSettingService(
                                    FitpatchHighPassFilteringActivity.this);
                            fitPatchSettingService.setFitpatchInfo(fitpatchModel_New,
                                    new ResultCallback<AsynClient.Response2>() {

                                        @Override
                                        public void onSuccess(AsynClient.Response2 response) {
                                            Log.d("setFitpatchInfo======", "onSuccess");
                                            if (height.equals("强")) {
                                            }
                                            // The caller receives the new value under the key
                                            // sex_height, not under the height key it sent.
                                            Intent backintent = new Intent();
                                            backintent.putExtra("sex_height", height);
                                            FitpatchHighPassFilteringActivity.this.setResult(
                                                    Activity.RESULT_OK, backintent);
                                            FitpatchHighPassFilteringActivity.this.finish();
                                        }

                                        @Override
                                        public void onFailure(String error, Throwable e) {
                                            Log.d("setFitpatchInfo======", "onFailure");
                                            Log.d(TAG, "高通滤波设置失败");
                                            // Only error text containing "Network" shows a toast
                                            // and hides the loading dialog; any other server
                                            // failure is only logged. In both cases the screen
                                            // stays open, although the device and the local
                                            // database already hold the new value.
                                            if (error.contains("Network")) {
                                                ToastUtils.showToast(
                                                        FitpatchHighPassFilteringActivity.this,
                                                        getString(
                                                                R.string.neterror_device_setting_fail));
                                                LoadingDialog.hideLoadingDialog();
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            Log.e("SetEcgFilter ", "onFailure");
                            Log.d(TAG, "高通滤波设置失败");
                        }
                    });

        }
    }

    ServiceConnection conn = new ServiceConnection() {

        // Android calls this when the service connection is lost, not on a normal unbindService,
        // and the user is then offered the way back home.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("------绑定service", "      绑定失败！！！");
            closeActivity();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            fitPatchService = ((FitPatchService.LocalBinder) binder).getService();
            isBleConnected = fitPatchService.isConnected();

            Log.e("------绑定service", "      绑定成功！！！" + isBleConnected);
            // fitPatchDevice is assigned only here, so the write in updataHighPassFilterSetting
            // needs isBleConnected to have been true at bind time.
            if (isBleConnected) {
                fitPatchDevice = fitPatchService.getBleController();
                fitPatchDevice.getDevice().getName();
            } else {
                // A patch found disconnected at bind time gets the same dialog, so this screen
                // never stays usable without a device.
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
                FitpatchHighPassFilteringActivity.this, getString(R.string.remind),
                getString(R.string.ble_disconnect_back_homepage), getString(R.string.confirm),
                getString(R.string.cancel));
        backToHomepage.show();
        backToHomepage.setClicklistener(new CommonDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {

                backToHomepage.dismiss();
                Intent goToMain = new Intent(FitpatchHighPassFilteringActivity.this,
                        MainActivity.class);
                startActivity(goToMain);
                FitpatchHighPassFilteringActivity.this.finish();
            }

            @Override
            public void doCancel() {
                backToHomepage.dismiss();
                FitpatchHighPassFilteringActivity.this.finish();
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
