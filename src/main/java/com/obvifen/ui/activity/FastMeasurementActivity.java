/*
 * Runs a timed single-channel ECG measurement from a connected patch. The user profile is loaded
 * from the server while FitPatchService is bound, and whichever of the two answers last calls
 * ECG_ON_OFF. That call creates a server record, sends three BLE setup commands one after another,
 * and starts the service's fast measurement. A worker thread fills the progress ring over about 30
 * s and then calls ECG_ON_OFF again to stop; endTest then opens ReportActivity with either the
 * server id or, when offline, the whole record. A 500 ms timer shows the average heart rate, a
 * countdown and a blinking disconnection warning, and the isChecked flag decides whether each
 * ECG_ON_OFF call starts or stops.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ble.BleCommands;
import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ble.FitPatchBroadcastReciver;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ble.GattServiceClient;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.RingAnimationView;
import com.obvifen.ui.component.SquareLinearLayout;
import com.obvifen.ui.component.WaveSurfaceView;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.Json;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeFormatUtils;
import com.obvifen.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as its own click listener. Only the avatar click is handled, and it only shows a toast
 * saying the user can't be changed while measuring.
 */
public class FastMeasurementActivity extends Activity implements View.OnClickListener {
    private final String TAG = "FastMeasurementActivity";
    private RingAnimationView ringView;
    private ImageView civ_user_head;
    private TextView username;
    private ImageView iv_fitpatch;
    private ImageView iv_warn;
    private ImageView iv_power;
    private ImageView iv_choose_ble;
    private GattServiceClient fitPatchDevice;
    private boolean isBleConnected = false;//判断蓝牙是否已经连接
    private boolean isPowerLow = false;
    /**
     * Decides what ECG_ON_OFF does: true starts a measurement, false stops it and ends the test.
     * It is set true when the service connects, after the BLE chain succeeds and before a retry;
     * it is set false when the ring thread finishes, when record creation fails and in endTest.
     */
    private boolean isChecked = false;
    private WaveSurfaceView waveSurfaceView;
    private LinearLayout ll_ecg_show;
    private WaveSurfaceView wave_rapid;
    /**
     * The wave view is added to ll_ecg_show only on the first ECG_ON_OFF call made while the patch
     * is connected, so a retry reuses it.
     */
    private boolean isHaveWaveSurfaceView = false;
    private List<EventInfo> list_eventInfo = new ArrayList<>();
    private ImageView iv_biaochi;
    private FitPatchService fitPatchService;
    private long startTime;
    private long totalTime;
    private TextView tv_ble_name;
    private TextView tv_isbound;
    private TextView tv_heart_rate;
    private TextView tv_remaining_time;
    /**
     * Counts 500 ms ticks of the heart-rate timer. Only even ticks up to 60 refresh the display,
     * and showHeartRate(false) resets it to 0.
     */
    private long time = 0;
    private UserModel userModel;
    private TextView tv_zengyi;
    private TextView tv_zousu;
    private boolean isPACE = false;
    /**
     * Last average heart rate read from the service. -1 and 0 are both shown as "--".
     */
    private int heartrate = -1;
    private int zengyi = 1;
    private boolean isOpenPACE = false;
    /**
     * True once loadUser has answered. The record takes the user's birthday, pacemaker flag and
     * agent code, so measuring starts only after that answer and the service connection.
     */
    private boolean isUserAnswered = false;
    /**
     * Server id of the record created by addEcgData, and 0 until then. It is sent with the
     * SetTimeCommand and passed to the service and to ReportActivity.
     */
    private long ecgId = 0l;
    private long userId;
    private EcgDataModel ecgDataModel;
    private SquareLinearLayout ll_square;
    private String birthday;
    String imagePath;
    private AlertDialog remindDialog30S;
    /**
     * Start time of the current measurement, set in getEcgId. endTest uses it for both timebegin
     * and timeend.
     */
    private Date nowDate;
    private ImageView iv_isPACE;
    /**
     * Ring step from 0 to 600, advanced only by testThread.
     */
    int ringProgress = 0;
    /**
     * Its frames are added in loadUser. The heart-rate ticker stops it while no rate is known and
     * restarts it once a rate arrives.
     */
    AnimationDrawable anim = new AnimationDrawable();
    private FitPatchBroadcastReciver fitPatchBroadcastReciver;
    private TextView tv_warn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole measurement, because this window holds the flag for as
        // long as it is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_fast_measurement);
        // Must run first: the broadcast receiver built below takes these views, and so do the
        // loadUser callbacks.
        init();
        // the user loadUser loads; the measurement is filed under it should that request fail
        userId = Long.parseLong(PrefsHelper.getUserId(this));
        // Runs asynchronously and races the service binding below; isUserAnswered and the
        // fitPatchDevice null check make sure measuring starts only once both have answered.
        loadUser();
        Intent intent = new Intent(this, FitPatchService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        // The receiver is handed the patch and warning views so it can update them itself. It is
        // unregistered in onDestroy.
        fitPatchBroadcastReciver = new FitPatchBroadcastReciver(this, iv_fitpatch, tv_ble_name, tv_isbound, iv_power, iv_choose_ble, iv_warn, tv_warn);
        registerReceiver(fitPatchBroadcastReciver, FitPatchBroadcastReciver.createFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void init() {
        username = (TextView) findViewById(R.id.username);
        iv_fitpatch = (ImageView) findViewById(R.id.iv_fitpatch);
        iv_warn = (ImageView) findViewById(R.id.iv_warn);
        iv_warn.setBackground(null);
        iv_power = (ImageView) findViewById(R.id.iv_power);
        iv_choose_ble = (ImageView) findViewById(R.id.iv_choose_ble);
        civ_user_head = (ImageView) findViewById(R.id.civ_user_head);
        iv_isPACE = (ImageView) findViewById(R.id.iv_isPACE);
        ll_ecg_show = (LinearLayout) findViewById(R.id.ll_ecg_show);
        iv_biaochi = (ImageView) findViewById(R.id.iv_biaochi);
        tv_ble_name = (TextView) findViewById(R.id.tv_ble_name);
        tv_isbound = (TextView) findViewById(R.id.tv_isbound);
        tv_heart_rate = (TextView) findViewById(R.id.tv_heart_rate);
        tv_remaining_time = (TextView) findViewById(R.id.tv_remaining_time);
        tv_zengyi = (TextView) findViewById(R.id.tv_zengyi);
        tv_zousu = (TextView) findViewById(R.id.tv_zousu);
        tv_warn = (TextView) findViewById(R.id.tv_warn);
        ringView = (RingAnimationView) findViewById(R.id.ringView);
        ll_square = (SquareLinearLayout) findViewById(R.id.ll_square);
        //点击监听
        civ_user_head.setOnClickListener(this);
        tv_zousu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_user_head:
                ToastUtils.showToast(this, getString(R.string.mesuring_not_changeuser));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the reminder dialog instead of leaving. Every key-down, including
        // auto-repeats of a held key, builds a new dialog, and super is never called for any key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            remindDialog();
        }
        return false;
    }

    /**
     * 提示dialog
     */
    public void remindDialog() {
        remindDialog30S = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        // show() comes before setContentView, so the custom layout replaces the dialog's built-in
        // content once it has been created.
        remindDialog30S.show();
        remindDialog30S.getWindow().setContentView(R.layout.dialog_remind_layout);
        remindDialog30S.setCanceledOnTouchOutside(true);
        TextView tv_title = (TextView) remindDialog30S.getWindow().findViewById(R.id.title_msg);
        TextView tv_msg = (TextView) remindDialog30S.getWindow().findViewById(R.id.remind_content_msg);
        TextView tv_cancel = (TextView) remindDialog30S.getWindow().findViewById(R.id.dialog_ok_btn);
        LinearLayout ok_cancle_ll = (LinearLayout) remindDialog30S.getWindow().findViewById(R.id.confirm_cancel_button_layout);
        View v_line = remindDialog30S.getWindow().findViewById(R.id.line);
        //隐藏确认按钮
        tv_title.setVisibility(View.GONE);
        ok_cancle_ll.setVisibility(View.GONE);
        tv_cancel.setVisibility(View.VISIBLE);
        v_line.setVisibility(View.GONE);
        tv_msg.setText(R.string.fastmesuring_not_exit);
        TextView tv_ok = (TextView) remindDialog30S.getWindow().findViewById(R.id.dialog_confirm_btn);
        tv_cancel.setText(R.string.I_know);
        remindDialog30S.getWindow().findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindDialog30S.dismiss();
            }
        });
    }

    private void loadUser() {
        UserService userService = new UserService(this);
        userService.getUser(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 res) {
                Log.d(TAG, "获取用户信息成功");
                // Overwrites the userId read from preferences with the loaded user's id, so the
                // record is filed under this user.
                userModel = res.parseAs(UserModel.class);
                userId = userModel.id;
                imagePath = userModel.imagepath;
                birthday = userModel.dateofbirth;
                isOpenPACE = userModel.ispacemaker;
                username.setText(userModel.firstname + userModel.lastname);
                // Saves the agent code so getEcgId and endTest can read it back from preferences.
                PrefsHelper.setAgentCode(FastMeasurementActivity.this, userModel.agentCode);
                // Picks the frame pair by pacemaker flag. For example, a pacemaker user gets
                // drawables "pace_img1" and "pace_img2", each shown for 1000 ms and looped without
                // end.
                if (userModel.ispacemaker) {
                    for (int i = 1; i <= 2; i++) {
                        @SuppressWarnings("ResourceType") int id = getResources().getIdentifier("pace_img" + i, "drawable", getPackageName());
                        Drawable drawable = getResources().getDrawable(id);
                        anim.addFrame(drawable, 1000);
                    }
                } else {
                    for (int i = 1; i <= 2; i++) {
                        @SuppressWarnings("ResourceType") int id = getResources().getIdentifier("no_pace" + i, "drawable", getPackageName());
                        Drawable drawable = getResources().getDrawable(id);
                        anim.addFrame(drawable, 1000);
                    }
                }
                anim.setOneShot(false);
                iv_isPACE.setImageDrawable(anim);
                anim.start();
                //加载用户头像
                if (imagePath != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_test_user)
                            .showImageForEmptyUri(R.drawable.ic_test_user)
                            .showImageOnFail(R.drawable.ic_test_user)
                            .displayer(new RoundedBitmapDisplayer(120))
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();
                    String imageUrl = BasicService.IMAGE_URL + imagePath;
                    Log.d("imageUrl====", imageUrl);
                    ImageLoader.getInstance().displayImage(imageUrl, civ_user_head, options);
                } else {
                    civ_user_head.setImageResource(R.drawable.ic_test_user);
                }
                // The measurement starts here only if the service has already connected; otherwise
                // onServiceConnected starts it.
                isUserAnswered = true;
                if (fitPatchDevice != null) ECG_ON_OFF();
            }

            @Override
            public void onFailure(String msg, Throwable error) {
                Log.d(TAG, "获取用户信息失败");
                // Only messages containing "Network" get a toast. Any failure still counts as an
                // answer, so measuring goes ahead with the preference userId and a null birthday.
                if (msg.contains("Network")){
                    ToastUtils.showToast(FastMeasurementActivity.this, getString(R.string.net_error));
                }
                isUserAnswered = true;
                if (fitPatchDevice != null) ECG_ON_OFF();
            }
        });
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("------绑定service", "      绑定失败！！！");
            fitPatchService = null;
            isBleConnected = false;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fitPatchService = ((FitPatchService.LocalBinder) service).getService();
            // fitPatchDevice is assigned only when the patch is connected, so a non-null
            // fitPatchDevice elsewhere in this class also means the service is bound.
            isBleConnected = fitPatchService.isConnected();
            Log.e("------绑定service", "      绑定成功！！！" + isBleConnected);
            // Without a connected patch there is nothing to measure, so the activity asks the user
            // to connect from the home page and closes.
            if (fitPatchService.isConnected()) {
                fitPatchDevice = fitPatchService.getBleController();
                String device_name = fitPatchDevice.getDevice().getName();
                //将原生蓝牙名称修改
                List<DBFitPatch> list_name = FitpatchDaoOpe.queryAll(FastMeasurementActivity.this);
                // Replaces the advertised name with the name saved for the same address. When
                // several saved entries match, the last one wins.
                for (int i = 0; i < list_name.size(); i++) {
                    if (fitPatchDevice.getDeviceAddress().equals(list_name.get(i).getDeviceAdress()))
                        device_name = list_name.get(i).getDeviceName();
                }
                tv_ble_name.setText(device_name);
                //选中测量开关
                isChecked = true;
                if (isUserAnswered) ECG_ON_OFF();
            } else {
                Toast.makeText(FastMeasurementActivity.this, getString(R.string.back_homepage_connect_ble), Toast.LENGTH_SHORT).show();
                FastMeasurementActivity.this.finish();
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    Thread testThread = new Thread() {
        @Override
        public void run() {
            super.run();
            // 601 steps of 50 ms each, from 0 to 600, give roughly 30 s, which matches the 30 s
            // countdown in showHeartRate.
            while (ringProgress <= 600) {
                ringView.setProgress(ringProgress, 600);
                ringProgress++;
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e("///getTestTime()", "" + fitPatchService.getElapsedTime());
            // Clearing the flag first makes the following ECG_ON_OFF take the stop branch.
            isChecked = false;
            ECG_ON_OFF();
        }
    };

    /**
     * 执行ECG命令的开始／测量
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void ECG_ON_OFF() {
        // The wave view is built from the service itself and fills ll_ecg_show.
        if (fitPatchService.isConnected() && !isHaveWaveSurfaceView) {
            if (!fitPatchService.isConnected()) {
                Toast.makeText(FastMeasurementActivity.this, this.getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            //开启波形
            waveSurfaceView = new WaveSurfaceView(this, fitPatchService, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            waveSurfaceView.setLayoutParams(params);
            ll_ecg_show.addView(waveSurfaceView);
            isHaveWaveSurfaceView = true;
        }

        byte[] ecgPower = new byte[1];

        // Stop branch: the measurement is stopped and the detect handler removed before endTest
        // reads the elapsed time and opens the report. After that the power-off command is sent
        // with the same ecgId, and its result is ignored.
        if (!isChecked) {
            ecgPower[0] = (byte) 0x00;
            //发送关闭
            fitPatchService.stopMeasure();
            fitPatchService.removeDetectHandler(detectHandler);
            endTest();

            fitPatchDevice.sendCommand(new BleCommands.SetTimeCommand(ecgPower, ecgId), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                @Override
                public void onSuccess(BleDevice.BleResponse bleResponse) {
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
            Log.e("--- ---", "  ECG测量结束");
        } else {
            //发送开始
            ecgPower[0] = (byte) 0x01;
            byte[] mode = new byte[1];
            mode[0] = (byte) 0x01;
            getEcgId(ecgPower, mode);
            Log.e("--- ---", "  ECG测量开始");
        }
    }

    private void getEcgId(final byte[] ecgPower, final byte[] mode) {
        // Kept in a field because endTest derives both the start and the end of the record from
        // this moment.
        nowDate = new Date();
        EcgDataModel ecgDataModel = new EcgDataModel();
        ecgDataModel.dataversion = 1;
        ecgDataModel.timebegin = TimeFormatUtils.formatDateTime(nowDate);
        ecgDataModel.timeend = null;
        ecgDataModel.timeuploadbegin = null;
        ecgDataModel.timeuploadend = null;
        ecgDataModel.timeanalysis = 1000;
        ecgDataModel.type = 2;
        ecgDataModel.samplingrate = 1;
        ecgDataModel.resolution = 1.0f;
        ecgDataModel.channelcount = 1;
        ecgDataModel.channelname = "PH1";
        // Null if loadUser failed or has no birthday.
        ecgDataModel.birthday = birthday;
        ecgDataModel.gender = 1;
        ecgDataModel.race = 1;
        ecgDataModel.ispregnancy = 0;
        ecgDataModel.autoanalysisquality = 0;
        ecgDataModel.status = 1;
        ecgDataModel.appversion = "1.6";
        ecgDataModel.appostype = 1;
        ecgDataModel.apposversion = Build.VERSION.SDK_INT + "";
        ecgDataModel.apposnetwork = "中国移动";
        ecgDataModel.agentCode = PrefsHelper.getAgentCode(this);
        ecgDataModel.fpserialnumber = fitPatchService.deviceSerial;
        ecgDataModel.fpfirmwareversion = "1.0.1";
        ecgDataModel.fpbluetoothname = fitPatchService.getBleController().getDeviceName();
        ecgDataModel.fpmodel = "1.1";
        ecgDataModel.fphighpassfiltervalue = 2;
        ecgDataModel.fpnotchfilter = 50;

        EcgDataService ecgDataService = new EcgDataService(this);
        // The measurement is filed under userId, which is the preference value unless loadUser
        // replaced it.
        ecgDataService.addEcgData(userId, ecgDataModel, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 res) {
                // The ticker starts as soon as the server accepts the record, before the patch has
                // confirmed anything. onDestroy cancels it if the BLE chain fails and the activity
                // closes.
                showHeartRate(true);
                EcgDataModel model = res.parseAs(EcgDataModel.class);
                ecgId = model.id;
                Log.e("--- ecgId---", "" + ecgId);
                final String token = PrefsHelper.getToken(FastMeasurementActivity.this);
                final byte[] PACEPara = new byte[1];
                // Pacemaker mode on the patch follows the user's profile: 0x01 if set, 0x00
                // otherwise.
                if (isOpenPACE) {
                    PACEPara[0] = 0x01;
                } else {
                    PACEPara[0] = 0x00;
                }
                // Three commands are nested so each is sent only after the previous one succeeds:
                // RawAckCommand with the pacemaker byte, ConfigReadCommand with the mode, then
                // SetTimeCommand with power on and the record id. A failure at any step shows a
                // toast and closes the activity.
                fitPatchDevice.sendCommand(new BleCommands.RawAckCommand(PACEPara), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                    @Override
                    public void onSuccess(BleDevice.BleResponse response) {
                        Log.e("onSuccess SetEcgPACE", PACEPara[0] + " " + response.getPayload()[0]);
                        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigReadCommand(mode), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                            @Override
                            public void onSuccess(BleDevice.BleResponse response) {
                                Log.e("onSuccess SetWorkMode", " " + response.getPayload()[0]);

                                fitPatchDevice.sendCommand(new BleCommands.SetTimeCommand(ecgPower, ecgId), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                                    @Override
                                    public void onSuccess(BleDevice.BleResponse bleResponse) {
                                        Log.e(" onSuccess SetEcgPower", "    " + bleResponse.getPayload()[0]);
                                        // The measurement is now live: the handler receives
                                        // detection results, the service streams under the new
                                        // ecgId, and the 30 s ring thread begins.
                                        isChecked = true;
                                        fitPatchService.addDetectHandler(detectHandler);
                                        fitPatchService.startFastMeasure(token, userId, ecgId, isOpenPACE);
                                        startTime = new Date().getTime();
                                        testThread.start();
                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        try {
                                            // The toast is posted to the UI thread because this
                                            // callback is not assumed to run there.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(FastMeasurementActivity.this, getString(R.string.ble_fail), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            FastMeasurementActivity.this.finish();
                                            Log.e(" onFailure SetEcgPower", "    " + e.toString());
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(FastMeasurementActivity.this, getString(R.string.ble_fail), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    FastMeasurementActivity.this.finish();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FastMeasurementActivity.this, getString(R.string.ble_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                            FastMeasurementActivity.this.finish();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final String msg, Throwable error) {
                // No measurement is running, so a later ECG_ON_OFF would stop rather than start.
                isChecked = false;
                if (msg.contains("Network")) {
                    ToastUtils.showToast(FastMeasurementActivity.this, getString(R.string.net_error_mesure_fail));
                    FastMeasurementActivity.this.finish();
                } else {
                    // Messages without "Network" are parsed as a JSON HttpException. Code 1001
                    // gets the account-not-activated dialog, and closing that dialog ends the
                    // activity.
                    HttpException mHttpException = Json.fromJson(msg, HttpException.class);
                    if (mHttpException.errorCode == 1001) {
                        final OneButtonDialog oneButtonDialog = new OneButtonDialog(FastMeasurementActivity.this, getString(R.string.remind), getString(R.string.account_not_activate), getString(R.string.I_know));
                        oneButtonDialog.show();
                        oneButtonDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                FastMeasurementActivity.this.finish();
                            }
                        });
                    } else {
                        // Any other error code offers to end the pending measurement and retry, or
                        // to cancel and leave.
                        final CommonDialog addEcgDialog = new CommonDialog(FastMeasurementActivity.this, getString(R.string.remind), getString(R.string.history_measurment), getString(R.string.end_measurment), getString(R.string.cancel));
                        addEcgDialog.show();
                        addEcgDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                // This local model, not the field of the same name, holds the
                                // record that ErrorService builds from the error message.
                                final ErrorService errorService = new ErrorService(FastMeasurementActivity.this);
                                errorService.addEcgError(msg);
                                final EcgDataModel ecgDataModel = errorService.ecgDataModel;
                                final long old_ecgId = ecgDataModel.id;
                                ecgDataModel.status = 2;
                                List<DBRecord> listRecod = RecordDaoOpe.queryForRecordId(FastMeasurementActivity.this, old_ecgId);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    Date d = sdf.parse(ecgDataModel.timebegin);
                                    // The end time counts one second per locally stored record.
                                    // For example, 45 records after a begin of 10:00:00 give an
                                    // end of 10:00:45. If timebegin can't be parsed, timeend is
                                    // left as it was.
                                    ecgDataModel.timeend = TimeFormatUtils.formatTimestamp(d.getTime() + listRecod.size() * 1000);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // A type 1 record with 2 to 29 local records is deleted on the
                                // server. Every other case is closed with status 2 and the end
                                // time computed above.
                                if (listRecod.size() < 30 && listRecod.size() > 1 && ecgDataModel.type == 1) {
                                    EcgDataService ecgDataService = new EcgDataService(FastMeasurementActivity.this);
                                    ecgDataService.deleteEcgData(old_ecgId, new ResultCallback<AsynClient.Response2>() {
                                        @Override
                                        public void onSuccess(AsynClient.Response2 res) {
                                            // Once the old record is gone, its cached data is
                                            // cleared and ECG_ON_OFF runs again with isChecked
                                            // true, which starts a fresh getEcgId.
                                            fitPatchService.clearCachedData(FastMeasurementActivity.this, old_ecgId);
                                            isChecked = true;
                                            ECG_ON_OFF();
                                            addEcgDialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(String msg, Throwable error) {
                                            ToastUtils.showToast(FastMeasurementActivity.this, getString(R.string.net_error_mesure_fail));
                                            addEcgDialog.dismiss();
                                            FastMeasurementActivity.this.finish();
                                        }
                                    });
                                } else {
                                    final EcgDataService ecgDataService = new EcgDataService(FastMeasurementActivity.this);
                                    // Same retry as the delete path, after the old record has been
                                    // closed instead.
                                    ecgDataService.closeEcgMeasure(ecgDataModel.id, ecgDataModel, new ResultCallback<AsynClient.Response2>() {
                                        @Override
                                        public void onSuccess(AsynClient.Response2 res) {
                                            fitPatchService.clearCachedData(FastMeasurementActivity.this, old_ecgId);
                                            isChecked = true;
                                            ECG_ON_OFF();
                                            addEcgDialog.dismiss();

                                        }

                                        @Override
                                        public void onFailure(String msgs, Throwable error) {
                                            ToastUtils.showToast(FastMeasurementActivity.this, getString(R.string.net_error_mesure_fail));
                                            FastMeasurementActivity.this.finish();
                                        }
                                    });
                                }

                            }

                            @Override
                            public void doCancel() {
                                addEcgDialog.dismiss();
                                FastMeasurementActivity.this.finish();
                            }
                        });
                    }
                }
            }
        });
    }

    private void endTest() {
        // Rebuilds the record that getEcgId sent, now with the id, the user and an end time, so it
        // can go to the report when there is no network.
        ecgDataModel = new EcgDataModel();
        // The long ecgId is narrowed to int here.
        ecgDataModel.id = (int) ecgId;
        ecgDataModel.userid = userId;
        ecgDataModel.dataversion = 1;
        ecgDataModel.timebegin = TimeFormatUtils.formatDateTime(nowDate);
        // End equals start plus the service's elapsed time. For example, 30000 ms elapsed after a
        // 10:00:00 start gives 10:00:30.
        ecgDataModel.timeend = TimeFormatUtils.formatTimestamp(nowDate.getTime() + fitPatchService.getElapsedTime());
        ecgDataModel.timeuploadbegin = null;
        ecgDataModel.timeuploadend = null;
        ecgDataModel.timeanalysis = 1000;
        ecgDataModel.type = 2;
        ecgDataModel.samplingrate = 1;
        ecgDataModel.resolution = 1.0f;
        ecgDataModel.channelcount = 1;
        ecgDataModel.channelname = "PH1";
        ecgDataModel.birthday = birthday;
        ecgDataModel.gender = 1;
        ecgDataModel.race = 1;
        ecgDataModel.ispregnancy = 0;
        ecgDataModel.autoanalysisquality = 0;
        ecgDataModel.status = 1;
        ecgDataModel.appversion = "1.6";
        ecgDataModel.appostype = 1;
        ecgDataModel.apposversion = Build.VERSION.SDK_INT + "";
        ecgDataModel.apposnetwork = "中国移动";
        ecgDataModel.agentCode = PrefsHelper.getAgentCode(this);
        ecgDataModel.fpserialnumber = fitPatchService.deviceSerial;
        ecgDataModel.fpfirmwareversion = "1.0.1";
        ecgDataModel.fpbluetoothname = fitPatchService.getBleController().getDeviceName();
        ecgDataModel.fpmodel = "1.1";
        ecgDataModel.fphighpassfiltervalue = 2;
        ecgDataModel.fpnotchfilter = 50;

        // With a network the report gets the server id, and the heart-rate ticker is stopped here
        // first. Offline it gets -2 in place of the id together with the whole model, and the
        // ticker is left to onDestroy.
        if (NetworkUtils.isNetworkAvailable(this)) {
            isChecked = false;
            showHeartRate(false);
            Log.e("//////////测量结束", "  " + "Success ! ");
            Intent reportIntent = new Intent(FastMeasurementActivity.this, ReportActivity.class);
            reportIntent.putExtra("ecgId", ecgId);
            reportIntent.putExtra("userModel",userModel);
            startActivity(reportIntent);
            FastMeasurementActivity.this.finish();
        } else {
            Log.e("//////////测量结束", "  " + "fail net ! ");
            Intent reportIntent = new Intent(FastMeasurementActivity.this, ReportActivity.class);
            reportIntent.putExtra("ecgId", -2l);
            reportIntent.putExtra("ecgModel", ecgDataModel);
            reportIntent.putExtra("userModel",userModel);
            startActivity(reportIntent);
            FastMeasurementActivity.this.finish();
        }
    }

    /**
     * Added to the service only after the BLE chain succeeds, and removed in the stop branch of
     * ECG_ON_OFF.
     */
    private DetectHandler detectHandler = new DetectHandler() {
        @Override
        public void onDetectQRS(QrsInfo qrsInfo) {
        }

        @Override
        public void onDetectEventBegin(EventInfo eventInfo) {
            // Events that have begun are kept in list_eventInfo until an end with the same
            // arrEventID arrives.
            list_eventInfo.add(eventInfo);
        }

        @Override
        public void onDetectEventEnd(EventInfo eventInfo) {
            for (int i = 0; i < list_eventInfo.size(); i++) {
                if (list_eventInfo.get(i).arrEventID == eventInfo.arrEventID)
                    list_eventInfo.remove(i);
            }
        }

        @Override
        public void onGetTrend(TrendElement trendElement) {
            Log.e("=====心率统计-", trendElement.toJson());
        }

        @Override
        public void onGetIntervalStatistic(StatisticElement statisticElement) {
            Log.e("=====统计报表（每小时）-", statisticElement.toJson());
        }
        @Override
        public void onGetTotalStatistic(StatisticElement statisticElement) {
            Log.e("=====统计报表（测量结束）-", statisticElement.toJson());
            // Time from the start of streaming to the moment the total statistic arrives.
            totalTime = new Date().getTime() - startTime;
        }
        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist hrhist) {
            Log.e("=====心率直方图-", hrhist.toJson());
        }
    };

    /**
     * clo and flag drive the blinking warning: flag is 1 while the patch is disconnected, and clo
     * alternates so the text shows on every other tick.
     */
    private int clo;
    private int flag;
    private boolean isShow = false;

    /**
     * Replaced by a fresh Timer on each start and cancelled on stop, because a cancelled Timer
     * can't schedule again.
     */
    private Timer timer;

    /**
     * Passing true schedules a new 500 ms ticker on its own Timer. Passing false resets the tick
     * counter to 0 and cancels the running ticker.
     */
    private void showHeartRate(boolean on_off) {
        if (on_off)
            timer = new Timer();
        if (!on_off)
            time = 0;
        // Each call builds a task, but it is scheduled only when on_off is true. With false it is
        // discarded and only the cancel takes effect.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                FastMeasurementActivity.this.runOnUiThread(new Runnable() { // UI thread
                    @Override
                    public void run() {
                        // Refreshes once a second for ticks 0 to 60. The countdown is 30 minus
                        // half the tick, so tick 10 shows 25s and tick 60 shows 0s.
                        if (time % 2 == 0 && time <= 60) {
                            heartrate = fitPatchService.getAverageHR();
                            if (heartrate == -1 || heartrate == 0) {
                                tv_heart_rate.setText("--");
                                anim.stop();
                            } else {
                                if (!anim.isRunning()) anim.start();
                                tv_heart_rate.setText(heartrate + "");
                            }
                            tv_remaining_time.setText((30 - time / 2) + "s");
                        }
                        time++;
                        // Checked on every tick, even after the countdown has ended.
                        if (!fitPatchService.isConnected()) {
                            flag = 1;
                            isShow = true;
                            tv_warn.setText(R.string.ble_connect_fail);
                            iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice);
                        } else {
                            flag = 0;
                            iv_warn.setBackground(null);
                        }

                        // While disconnected, a tick with clo 0 clears the text just set and sets
                        // clo to 1, and the next tick sets it back and sets clo to 0, so the
                        // warning blinks every 500 ms. Once connected, clo stays 0 and the text
                        // stays empty.
                        if (clo == 0) {
                            tv_warn.setText("");
                            clo = flag;
                        } else if (clo == 1) {
                            clo = 0;
                            tv_warn.setText(R.string.ble_connect_fail);
                        }
                    }
                });

            }
        };
        if (on_off) {
            // The first run comes after 1 ms, then one every 500 ms.
            timer.schedule(timerTask, 1, 500);
        } else if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the ticker before the service is unbound, since every tick reads from
        // fitPatchService.
        showHeartRate(false);
        unbindService(conn);

        Log.e("------解绑service", "！！！");
        unregisterReceiver(fitPatchBroadcastReciver);
    }
}
