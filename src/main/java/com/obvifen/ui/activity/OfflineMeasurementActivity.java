/*
 * Drives an offline ECG recording on a Bluetooth heart patch and keeps a matching server record.
 * Each resume binds FitPatchService, and on connection the patch is asked for its battery level,
 * its recording state and any stored data. The replies set the duration buttons, the countdown and
 * the dialogs. Starting chains patch commands (clear, time sync, mode, duration) into
 * ECG_ON_OFF(true), which creates the server record before it switches the patch on and saves a
 * local DBOfflineMeasurement. Stopping closes the server record, switches the patch off, then
 * offers upload or deletion depending on how long the recording ran.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.OfflineMeasuremenntOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBOfflineMeasurement;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynClient.Response2;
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
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeFormatUtils;
import com.obvifen.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import utils.BytesReader;

/**
 * 离线检测界面
 *
 */
public class OfflineMeasurementActivity extends Activity implements View.OnClickListener {

    private final String TAG = "OfflineMeasurement";
    private LinearLayout ll_back;//  左上角 返回button
    private ImageView civ_user_head;// 用户头像
    private TextView username;// 用户姓名
    private ImageView iv_isPACE;// 用户是否是起搏器携带者

    private ImageView iv_fitpatch;// 心贴电量图标
    private TextView tv_ble_name;// 心贴名称
    private TextView tv_isbound;// 心贴是否绑定
    private TextView tv_12hour;
    private TextView tv_24hour;
    private TextView tv_32hour;
    private TextView tv_alltime;// 无时长测试按钮
    private ImageView iv_choose_ble, iv_warn;
    private LinearLayout ll_starttime;
    private LinearLayout ll_remainder;
    private TextView tv_start_time;
    private TextView tv_remainder_time;
    private ImageView iv_power, iv_ble_on;// 连接状态  结束、开始检测
    private TextView tv_delorupdate, tv_autoscroll;//删除数据；上次数据未上传


    /**
     * Filled by loadUser on success. ECG_ON_OFF reads the user id, birthday, gender, race and
     * pacemaker flag from it, and it stays null if the user request fails.
     */
    private UserModel userModel;//  依赖    服务器端返回的json数据
    String imagePath;// 用户头像的 htpp地址
    /**
     * Set by getFitPatchInfo. Both branches of ECG_ON_OFF read its fields without a guard, which
     * is why a failed settings request closes the screen.
     */
    private FitpatchModel fitpatchModel = null;// 依赖    服务器端返回的json数据

    /**
     * Server id of the current ECG record. It is taken from the addEcgData reply or restored from
     * the local DBOfflineMeasurement in checkTestState. It is then sent to the patch with
     * SetTimeCommand and used to close, delete or look up the record.
     */
    private long ecgId;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. ECG_ON_OFF and the
     * countdown task call it directly, so both depend on the binding being in place.
     */
    private FitPatchService fitPatchService;// 心贴说明service
    /**
     * Copied from the service when it connects and not refreshed by later ticks. chooseTime uses
     * it to refuse a duration choice while the patch is not reachable.
     */
    private boolean isBleConnected = false;// 用来判断 心贴是否已连接
    /**
     * Patch controller taken from the service in onServiceConnected. Every BLE command in this
     * class goes through its sendCommand, and the reply callbacks wrap their view updates in
     * runOnUiThread.
     */
    private GattServiceClient fitPatchDevice;//用来保存 蓝牙底层处理对象
    /**
     * A new instance is built on every resume with references to the status views and registered
     * there. onPause unregisters it.
     */
    private FitPatchBroadcastReciver fitPatchBroadcastReciver;// FitPatch广播接收器

    /**
     * Battery level stored by checkDeviceBatt. Its start value of 0 falls in cleanBtn's lowest
     * band, so a duration choice made before any reading arrives greys out every button.
     */
    private int batt = 0;// 用来保存电量的返回值
    /**
     * -1 means not yet checked. startOffline treats any value other than 0, including -1, as data
     * to clear before a new recording.
     */
    private int offlineDataCheck_State = -1;// 用来保存  离线数据 的状态    0  心贴内部没有ECG数据    1 心贴内部 有ECG数据
    /**
     * Duration code that setOfflineTime writes to the patch and that is stored as
     * DBOfflineMeasurement.type: 0 for 12 h, 1 for 24 h, 2 for 32 h, 3 for no limit. -1 means none
     * chosen, and then the start button is refused.
     */
    private int offlineWorkMode = -1;// 用来保存离线工作的模式
    /**
     * Set once the time sync succeeds; the shown code only logs it.
     */
    private boolean isCheckTime = false;// 用来保存时间对时 成功与否
    /**
     * True from a confirmed start, or from a running recording found by checkTestState, until a
     * confirmed stop. While it is true, user and duration changes are refused and the start button
     * acts as stop.
     */
    private boolean isTesting = false;//用来标记 当前页面   是否在做测量

    /**
     * Time of the last accepted start or stop press. onClick uses it to refuse repeated presses
     * within 3 seconds.
     */
    long clickTime = 0;//用来 获取  开始 结束button  被点击时候的时间

    /**
     * Runs on every bind from onResume, so the three patch queries and any countdown restart
     * happen again each time the screen returns.
     */
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service connection is lost, not on unbindService.
            // Clearing the flag makes chooseTime refuse choices until the next connection.
            fitPatchService = null;
            Log.e("------绑定service", "      绑定失败！！！");
            isBleConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fitPatchService = ((FitPatchService.LocalBinder) service)
                    .getService();
            isBleConnected = fitPatchService.isConnected();
            Log.e("------绑定service", "      绑定成功！！！" + isBleConnected);
            if (fitPatchService.isConnected()) {
                //获得bleconnetedthread
                fitPatchDevice = fitPatchService.getBleController();
                // Starts with the name the Bluetooth device reports. The loop replaces it with the
                // stored name of a saved patch at the same address, and the last match wins if
                // several share that address.
                String name2 = fitPatchDevice.getDevice().getName();

                List<DBFitPatch> list = FitpatchDaoOpe.queryAll(OfflineMeasurementActivity.this);
                for (int i = 0; i < list.size(); i++) {
                    if (fitPatchDevice.getDeviceAddress().equals(list.get(i).getDeviceAdress())) {
                        name2 = list.get(i).getDeviceName();
                    }
                }
                tv_ble_name.setText(name2);
                // The three queries are sent one after another without waiting for replies. Each
                // reply is handled in its own callback and updates its own fields: batt, isTesting
                // and the countdown, or offlineDataCheck_State.
                checkDeviceBatt();// 检测设备电量
                checkTestState();// 检测测量状态
                checkOfflineData();// 检测是否有离线数据
            } else {
                // No part of this screen works without a connected patch, so it shows the
                // back_homepage_connect_ble message and closes.
                Toast.makeText(OfflineMeasurementActivity.this, getString(R.string.back_homepage_connect_ble), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_measuremwnt);
        // init must run before showTime(-1), because showTime writes to tv_start_time and
        // tv_remainder_time.
        init();

        // Resets the labels. At this point task is the field's unscheduled MyTimerTask, and
        // cancelling it only marks it cancelled, because showTime cases 0 to 2 build a fresh task
        // before scheduling.
        showTime(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user request starts here and, on success, chains the patch settings request. Both
        // replies are asynchronous and may arrive before or after the service below connects.
        loadUser();

        Intent intent = new Intent(this, FitPatchService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. Setup continues in
        // conn.onServiceConnected.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        fitPatchBroadcastReciver = new FitPatchBroadcastReciver(this, iv_fitpatch, tv_ble_name, tv_isbound, iv_power, iv_choose_ble, iv_warn, tv_autoscroll);

        registerReceiver(fitPatchBroadcastReciver,
                FitPatchBroadcastReciver.createFilter());
        MobclickAgent.onResume(this);

    }

    /**
     * 初始化
     */
    private void init() {
        tv_autoscroll = (TextView) findViewById(R.id.tv_autoscroll);
        username = (TextView) findViewById(R.id.username);

        iv_fitpatch = (ImageView) findViewById(R.id.iv_fitpatch);
        iv_warn = (ImageView) findViewById(R.id.iv_warn);
        // The warning icon starts empty. During a recording the countdown task sets or clears it
        // each second according to the connection state.
        iv_warn.setBackground(null);
        iv_power = (ImageView) findViewById(R.id.iv_power);
        iv_choose_ble = (ImageView) findViewById(R.id.iv_choose_ble);
        civ_user_head = (ImageView) this.findViewById(R.id.civ_user_head);
        iv_isPACE = (ImageView) this.findViewById(R.id.iv_isPACE);
        iv_ble_on = (ImageView) this.findViewById(R.id.iv_ble_on);
        tv_ble_name = (TextView) this.findViewById(R.id.tv_ble_name);
        tv_isbound = (TextView) this.findViewById(R.id.tv_isbound);

        tv_start_time = (TextView) this.findViewById(R.id.tv_start_time);
        tv_remainder_time = (TextView) this.findViewById(R.id.tv_remainder_time);
        tv_12hour = (TextView) this.findViewById(R.id.tv_12hour);
        tv_24hour = (TextView) this.findViewById(R.id.tv_24hour);
        tv_32hour = (TextView) this.findViewById(R.id.tv_32hour);
        tv_alltime = (TextView) this.findViewById(R.id.tv_alltime);
        // The unlimited option is hidden and is never given a click listener. Only the 12, 24 and
        // 32 hour buttons can set a duration from the UI.
        tv_alltime.setVisibility(View.GONE);

        ll_remainder = (LinearLayout) findViewById(R.id.ll_remainder);
        ll_starttime = (LinearLayout) findViewById(R.id.ll_starttime);
        ll_back = (LinearLayout) this.findViewById(R.id.ll_back);
        // cleanBtn later removes and restores the start/stop and duration listeners set here
        // according to the battery level.
        ll_back.setOnClickListener(this);
        civ_user_head.setOnClickListener(this);
        iv_ble_on.setOnClickListener(this);
        tv_12hour.setOnClickListener(this);
        tv_24hour.setOnClickListener(this);
        tv_32hour.setOnClickListener(this);

    }

    /**
     * 根据ID查询用户信息并显示在控件上
     */
    private void loadUser() {
        UserService userService = new UserService(this);
        userService.getUser(new ResultCallback<AsynClient.Response2>() {

            @Override
            public void onSuccess(Response2 response) {
                Log.d(TAG, "获取用户信息成功");
                // The parsed user is kept in userModel because ECG_ON_OFF builds both its start
                // record and its stop record from it much later. The agent code is also copied
                // into preferences, and ECG_ON_OFF reads it from there.
                userModel = response.parseAs(UserModel.class);
                username.setText(userModel.firstname + userModel.lastname);
                imagePath = userModel.imagepath;
                //设置  agentCode  全局
                PrefsHelper.setAgentCode(OfflineMeasurementActivity.this, userModel.agentCode);
                if (userModel.ispacemaker) {
                    iv_isPACE.setBackgroundResource(R.drawable.ic_pace_yes);
                } else {
                    iv_isPACE.setBackgroundResource(R.drawable.ic_pace_no);
                }

                // Chained after the user load.
                getFitPatchInfo();

                // A null path shows the default picture. Otherwise the path is appended to
                // BasicService.IMAGE_URL and loaded through the shared ImageLoader into the round
                // head view.
                if (imagePath != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_test_user) //设置图片在下载期间显示的图片
                            .showImageForEmptyUri(R.drawable.ic_test_user)//设置图片Uri为空或是错误的时候显示的图片
                            .showImageOnFail(R.drawable.ic_test_user)  //设置图片加载/解码过程中错误时候显示的图片
                            .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                            .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                            .displayer(new RoundedBitmapDisplayer(120))//设置成圆角图片
                            .build();
                    String imageUrl = BasicService.IMAGE_URL + userModel.imagepath;
                    Log.d("imageUrl====", imageUrl);
                    ImageLoader.getInstance().displayImage(imageUrl, civ_user_head, options);

                } else {
                    civ_user_head.setImageResource(R.drawable.ic_test_user);
                }
            }

            @Override
            public void onFailure(String errorMsg, Throwable t) {
                // Only logs. userModel and fitpatchModel then stay null, and the patch settings
                // request is never sent, because it is chained from the success branch.
                Log.d(TAG, "获取用户信息失败");
            }

        });
    }

    /**
     * 获取FitPatch配置信息
     */
    private void getFitPatchInfo() {
        // Called only from loadUser's success callback, so the settings are loaded only after the
        // user loads.
        FitPatchSettingService fitpatchService = new FitPatchSettingService(OfflineMeasurementActivity.this);
        // The bound patch's address: the user load may answer before the service connects.
        fitpatchService.getFitpatchSetting(
                PrefsHelper.getBleAddress(OfflineMeasurementActivity.this),

                new ResultCallback<Response2>() {

                    @Override
                    public void onSuccess(Response2 response) {
                        Log.e("Offline", "获取心贴设置信息  成功");
                        fitpatchModel = response.parseAs(FitpatchModel.class);
                    }

                    @Override
                    public void onFailure(String errorMsg, Throwable t) {
                        Log.e("Offline", "获取心贴设置信息  失败");
                        // Closing the screen here stops ECG_ON_OFF from running without
                        // fitpatchModel, whose fields it reads in both branches.
                        Toast.makeText(OfflineMeasurementActivity.this, getString(R.string.net_request_fail), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 返回按钮
            case R.id.ll_back:
                finish();
                break;
            // A user change is refused during a recording, because the local and server records of
            // the running recording carry userModel.id.
            case R.id.civ_user_head:
                if (isTesting) {
                    ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.mesuring_not_changeuser));
                } else {
                    Intent intent = new Intent(OfflineMeasurementActivity.this,
                            ChangeUserActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.tv_12hour:
                chooseTime(12);
                break;
            case R.id.tv_24hour:
                chooseTime(24);
                break;
            case R.id.tv_32hour:
                chooseTime(32);
                break;
            case R.id.tv_alltime:
                chooseTime(0);
                break;
            case R.id.iv_ble_on:
                // Worked example: a press 2 s after the last accepted one is refused, and a press
                // at 3.5 s goes through. clickTime is updated only when a stop or a start is
                // attempted, so refused presses and the choose-a-duration reply do not extend the
                // guard.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - clickTime < 3000) {
                    ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.can_not_click_again));

                } else if (isTesting) {
                    clickTime = System.currentTimeMillis();
                    ECG_ON_OFF(false);
                    //停止测量

                } else if (!isTesting && offlineWorkMode == -1) {
                    ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.please_choose_offline_time));
                } else {
                    //启动测量
                    startOffline();
                    // startOffline only sends the first commands and returns. The start chain
                    // finishes later in callbacks, so isTesting is still false when this timestamp
                    // is taken.
                    clickTime = System.currentTimeMillis();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Accepts a duration only when the patch was connected at bind time and no recording is
     * running. type is in hours, with 0 meaning no limit.
     */
    private void chooseTime(int type) {
        if (!isBleConnected) {
            ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.please_connect_ble));
        } else if (isTesting) {
            ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.ing_not_choose_time));
        } else {
            showBtn(type);
        }
    }


    /**
     * Maps hours to the work-mode code (12 to 0, 24 to 1, 32 to 2, 0 to 3) and highlights that
     * button. cleanBtn goes through runOnUiThread, which runs at once on the UI thread, so the
     * reset lands before the highlight. Every caller here runs on the UI thread. Other values
     * leave offlineWorkMode unchanged.
     */
    private void showBtn(int type) {
        switch (type) {
            case 0:
                cleanBtn();
                offlineWorkMode = 3;
                tv_alltime.setBackgroundResource(R.drawable.btn_gray_11);
                tv_alltime.setTextColor(Color.WHITE);
                break;
            case 12:
                cleanBtn();
                offlineWorkMode = 0;

                tv_12hour.setBackgroundResource(R.drawable.btn_gray_11);
                tv_12hour.setTextColor(Color.WHITE);
                break;
            case 24:
                cleanBtn();
                offlineWorkMode = 1;
                tv_24hour.setBackgroundResource(R.drawable.btn_gray_11);
                tv_24hour.setTextColor(Color.WHITE);
                break;
            case 32:
                cleanBtn();
                offlineWorkMode = 2;
                tv_32hour.setBackgroundResource(R.drawable.btn_gray_11);
                tv_32hour.setTextColor(Color.WHITE);
                break;
            default:
                break;
        }
    }

    /**
     * Restyles every duration button and resets the listeners from batt. It does not touch
     * offlineWorkMode, so a duration chosen earlier stays set even when its button turns grey.
     */
    private void cleanBtn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Battery bands decide which durations stay selectable. Below 20 none are, and
                // neither is the start button unless a measurement is running. From 20 to 59 only
                // 12 h is, from 60 to 79 12 h and 24 h, and from 80 up all three. For example,
                // batt 65 keeps 12 h and 24 h and greys out 32 h. The listeners are set again
                // first, so a higher reading after a low one (or after 0 before the reply) makes
                // the buttons work again.
                iv_ble_on.setOnClickListener(OfflineMeasurementActivity.this);
                tv_12hour.setOnClickListener(OfflineMeasurementActivity.this);
                tv_24hour.setOnClickListener(OfflineMeasurementActivity.this);
                tv_32hour.setOnClickListener(OfflineMeasurementActivity.this);
                if (batt < 20) {

                    // During a recording the start button keeps its stop icon and listener, so a
                    // recording can still be stopped on a low battery.
                    if (!isTesting) {
                        iv_ble_on.setBackgroundResource(R.drawable.ic_start_gray);
                        iv_ble_on.setOnClickListener(null);
                    }

                    tv_12hour.setBackgroundResource(R.drawable.btn_gray_8);
                    tv_12hour.setTextColor(getResources().getColor(R.color.gray_8));
                    tv_12hour.setOnClickListener(null);
                    tv_24hour.setBackgroundResource(R.drawable.btn_gray_8);
                    tv_24hour.setTextColor(getResources().getColor(R.color.gray_8));
                    tv_24hour.setOnClickListener(null);
                    tv_32hour.setBackgroundResource(R.drawable.btn_gray_8);
                    tv_32hour.setTextColor(getResources().getColor(R.color.gray_8));
                    tv_32hour.setOnClickListener(null);

                    tv_alltime.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_alltime.setTextColor(getResources().getColor(R.color.gray_12));

                } else if (batt < 60) {

                    tv_12hour.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_12hour.setTextColor(getResources().getColor(R.color.gray_12));
                    tv_24hour.setBackgroundResource(R.drawable.btn_gray_8);
                    tv_24hour.setTextColor(getResources().getColor(R.color.gray_8));
                    tv_24hour.setOnClickListener(null);
                    tv_32hour.setBackgroundResource(R.drawable.btn_gray_8);
                    tv_32hour.setTextColor(getResources().getColor(R.color.gray_8));
                    tv_32hour.setOnClickListener(null);

                    tv_alltime.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_alltime.setTextColor(getResources().getColor(R.color.gray_12));

                } else if (batt < 80) {

                    tv_12hour.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_12hour.setTextColor(getResources().getColor(R.color.gray_12));
                    tv_24hour.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_24hour.setTextColor(getResources().getColor(R.color.gray_12));
                    tv_32hour.setBackgroundResource(R.drawable.btn_gray_8);
                    tv_32hour.setTextColor(getResources().getColor(R.color.gray_8));
                    tv_32hour.setOnClickListener(null);

                    tv_alltime.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_alltime.setTextColor(getResources().getColor(R.color.gray_12));

                } else {

                    tv_12hour.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_12hour.setTextColor(getResources().getColor(R.color.gray_12));
                    tv_24hour.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_24hour.setTextColor(getResources().getColor(R.color.gray_12));
                    tv_32hour.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_32hour.setTextColor(getResources().getColor(R.color.gray_12));

                    tv_alltime.setBackgroundResource(R.drawable.btn_gray_white);
                    tv_alltime.setTextColor(getResources().getColor(R.color.gray_12));
                }
            }
        });
    }

    /**
     * 3、	心贴内部是否有多余数据检测数据： SysCheckOfflineData。
     * 采用格式： SysCheckOfflineData();  / SysCheckOfflineDataAck()
     * 作用：检测心贴内部是否有离线数据。
     * 步骤：决定是否需要读取数据。
     */
    private void checkOfflineData() {
        // The reply to ConfigSyncCommand is read as a big-endian 32-bit count: bytes 00 00 01 2C
        // give 300. Any value above 0 marks stored data and opens the upload-or-delete dialog. A
        // first byte with its top bit set gives a negative value, which counts as no data. The
        // payload must hold at least four bytes.
        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigSyncCommand(), new BleDevice.BleCallback<BleDevice.BleResponse>() {
            @Override
            public void onSuccess(final BleDevice.BleResponse response) {

                byte[] value = response.getPayload();
                //  解析value
                int values = (value[0] & 0xff) << 24 | (value[1] & 0xff) << 16 | (value[2] & 0xff) << 8
                        | (value[3] & 0xff);
                Log.e(" onSuccess ", "SysCheckOfflineData     " + values);
                if (values > 0) {
                    offlineDataCheck_State = 1;
                    // chooseDealOfflineData posts its dialog to the UI thread itself, so it can be
                    // called from this BLE callback.
                    chooseDealOfflineData();
                } else {
                    offlineDataCheck_State = 0;
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the state stays -1, which startOffline later treats as data to clear.
                Log.e(" onFailure ", "SysCheckOfflineData");
            }
        });
    }

    /**
     * 检测设备电量
     */
    private void checkDeviceBatt() {
        // The first byte of the reply to ConfigResetCommand is stored as batt and broadcast with
        // the action com.bleDevice.battery. After a 500 ms pause the buttons are restyled for that
        // level by cleanBtn.
        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigResetCommand(), new BleDevice.BleCallback<BleDevice.BleResponse>() {
            @Override
            public void onSuccess(final BleDevice.BleResponse response) {
                //处理电量数据
                byte[] valuss = response.getPayload();
                batt = valuss[0];

                Log.e(" onSuccess ", "GetEcgPower" + batt);
                //更新电量图标
                Intent intent = new Intent("com.bleDevice.battery");
                intent.putExtra("com.controller.EXTRA_DATA", batt);
                sendBroadcast(intent);
                // The pause blocks the thread that delivered this reply, and cleanBtn then posts
                // the restyle to the UI thread. An interrupt during the pause skips the restyle
                // entirely.
                try {
                    Thread.sleep(500);
                    cleanBtn();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(" onFailure ", "GetEcgPower" + error.toString());

            }
        });
    }

    /***
     * 检测 测量状态
     */
    private void checkTestState() {
        // Asks the patch whether it is recording. Only a first reply byte of 1 leads anywhere; any
        // other value leaves the screen idle. While a recording runs, the newest local
        // DBOfflineMeasurement for this address restores the duration button, ecgId, isTesting,
        // the start time and the remaining countdown.
        fitPatchDevice.sendCommand(new BleCommands.SyncRequestCommand(), new BleDevice.BleCallback<BleDevice.BleResponse>() {
            @Override
            public void onSuccess(final BleDevice.BleResponse response) {
                final int value = new BytesReader(response.getPayload()).readByte() & 0xff;
                Log.e("GetEcgPower onSuccess", " " + value);
                if (value == 1) {//  1  正在测量。
                    List<DBOfflineMeasurement> list = OfflineMeasuremenntOpe.queryForMac(OfflineMeasurementActivity.this, fitPatchDevice.getDeviceAddress());
                    // The last entry of queryForMac is taken as the newest. An empty list leads to
                    // the else branch, which shows the stop icon with reset labels.
                    final DBOfflineMeasurement dbOfflineMeasurement = list.size() == 0 ? null : list.get(list.size() - 1);
                    if (dbOfflineMeasurement != null) {

                        final long time = dbOfflineMeasurement.startTime;
                        final int type = dbOfflineMeasurement.type;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // showBtn takes hours (0 for unlimited); type is the work-mode
                                // code 0-3.
                                showBtn(new int[]{12, 24, 32, 0}[type]);
                            }
                        });
                        // Only types 0 to 2 get a span. totalTime is in milliseconds: 24 h is 24 ×
                        // 60 × 60 × 1000 = 86,400,000.
                        long totalTime = 0;
                        switch (type) {
                            case 0:
                                totalTime = 12 * 60 * 60 * 1000;
                                break;
                            case 1:
                                totalTime = 24 * 60 * 60 * 1000;
                                break;
                            case 2:
                                totalTime = 32 * 60 * 60 * 1000;
                                break;
                            default:
                                break;
                        }
                        long currentTime = new Date().getTime();
                        // A record whose span has already passed is stored with status 2, which
                        // also skips the resume branch below. Example: a 12 h recording started 13
                        // h ago is marked 2, and no countdown starts.
                        if ((currentTime - time) >= totalTime) {
                            dbOfflineMeasurement.status = 2;
                            OfflineMeasuremenntOpe.insertData(OfflineMeasurementActivity.this, dbOfflineMeasurement);
                        }
                        // Only a status-1 record for the connected address is resumed. testTime
                        // gets the seconds left: a 24 h recording started 2 h ago gives
                        // (86,400,000 − 7,200,000) / 1000 = 79,200. That value is non-zero, so
                        // showTime keeps it and does not load the full span.
                        if (dbOfflineMeasurement.status == 1 && dbOfflineMeasurement.deviceAdress.equals(fitPatchDevice.getDeviceAddress())) {
                            ecgId = dbOfflineMeasurement.ecgId;
                            isTesting = true;
                            nowTime = dbOfflineMeasurement.startTime;
                            long now = new Date().getTime();
                            testTime[0] = (totalTime - (now - time)) / 1000;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showTime(dbOfflineMeasurement.type);
                                    iv_ble_on.setBackgroundResource(R.drawable.ic_homepage_stop);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTime(-1);
                                iv_ble_on.setBackgroundResource(R.drawable.ic_homepage_stop);
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure(Throwable error) {
                Log.e("GetEcgPower onFailure ", "  ");
            }
        });

    }

    /**
     * 开启离线测量
     */
    private void startOffline() {
        // The clear command goes out whenever stored data was found or never checked (state 1 or
        // -1). The time sync below is sent without waiting for the clear reply, and a successful
        // clear sets the state to 0.
        if (offlineDataCheck_State != 0) {
            fitPatchDevice.sendCommand(new BleConfigCommands.ConfigClearCommand(), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                @Override
                public void onSuccess(BleDevice.BleResponse response) {
                    offlineDataCheck_State = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.delete_history_ecgdata_success));
                        }
                    });
                    Log.e(" onSuccess ", "SysDelOfflineData     " + response.getPayload());
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(" onSuccess ", "SysDelOfflineData     " + error.toString());
                }
            });
        }

        // Checked again even though onClick already refuses -1, so any direct caller also gets the
        // prompt.
        if (offlineWorkMode == -1) {

            ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.please_choose_offline_time));

        } else {// 和设备进行对时
            // Local time goes out as six one-byte fields: year, month, day, hour, minute and
            // second. The year is sent modulo 100, the month as 1 to 12 and the hour in 24-hour
            // form; a clock of 14:05:09 sends 14, 5 and 9 in the last three bytes.
            byte[] bytes = new byte[6];
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;// 月份比较特殊  从零开始的
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            bytes[0] = (byte) (year % 100);
            bytes[1] = (byte) month;
            bytes[2] = (byte) day;
            bytes[3] = (byte) hour;
            bytes[4] = (byte) minute;
            bytes[5] = (byte) second;

            // The time sync opens the chain. On success it calls setDeviceWorkMode, whose success
            // calls setOfflineTime, whose success calls ECG_ON_OFF(true). A failure at any step
            // ends the chain with only a toast or a log, and isTesting stays false.
            fitPatchDevice.sendCommand(new BleConfigCommands.ConfigMacCommand(bytes), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                @Override
                public void onSuccess(BleDevice.BleResponse response) {
                    isCheckTime = true;
                    Log.e(" onSuccess ", "SysSetOfflineTimeLock" + isCheckTime);
                    setDeviceWorkMode();
                }

                @Override
                public void onFailure(Throwable error) {
                    Log.e(" onFailure ", "SysSetOfflineTimeLock" + error.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.check_time_fail));
                        }
                    });

                }
            });
        }

    }

    /**
     * 设置心贴工作模式
     */
    private void setDeviceWorkMode() {

        // Sends the one-byte value 2 with ConfigReadCommand and continues only when the first byte
        // of the reply is also 2. Any other reply ends the start chain without a message.
        byte[] byte_send = new byte[1];
        byte_send[0] = (byte) 0x02;
        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigReadCommand(byte_send), new BleDevice.BleCallback<BleDevice.BleResponse>() {
            @Override
            public void onSuccess(BleDevice.BleResponse response) {
                int model = new BytesReader(response.getPayload()).readByte() & 0xff;
                Log.e(" onSuccess ", "SysSetWorkMode" + model);
                if (model == 2) {
                    setOfflineTime();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.set_offline_fail));
                    }
                });
                Log.e(" onFailure ", "SysSetWorkMode" + error.toString());
            }
        });
    }

    /**
     * Writes offlineWorkMode (0 to 3) as one byte. The reply byte is only logged, and any
     * successful reply goes on to ECG_ON_OFF(true).
     */
    private void setOfflineTime() {
        byte[] data = new byte[1];
        data[0] = (byte) offlineWorkMode;
        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigWriteCommand(data), new BleDevice.BleCallback<BleDevice.BleResponse>() {
            @Override
            public void onSuccess(BleDevice.BleResponse response) {
                int workmodel = new BytesReader(response.getPayload()).readByte() & 0xff;
                Log.e(" onSuccess ", "SysSetOfflineTime   " + workmodel);
                ECG_ON_OFF(true);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(" onFailure ", "SysSetOfflineTime" + error.toString());
            }
        });
    }

    /**
     * 1、	选择上传或删除离线数据
     */
    private void chooseDealOfflineData() {
        // Built on the UI thread because checkOfflineData calls it from a BLE callback. Confirm
        // leads to the base Wi-Fi dialog. Cancel opens a second dialog where yes clears the patch
        // data and stays on the screen, and no closes the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CommonDialog deleteHistory = new CommonDialog(OfflineMeasurementActivity.this,
                        getString(R.string.notice), getString(R.string.last_measurement_not_updata),
                        getString(R.string.updata_history_offline_ecgdata), getString(R.string.delete_history_offline_ecgdata));
                deleteHistory.show();

                deleteHistory.setClicklistener(new CommonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        deleteHistory.dismiss();
                        setBaseWiFi();
                    }

                    @Override
                    public void doCancel() {
                        deleteHistory.dismiss();
                        final CommonDialog sureDelete = new CommonDialog(OfflineMeasurementActivity.this, getString(R.string.delete_history_offline_ecgdata),
                                getString(R.string.sure_delete_device_ecgdata),
                                getString(R.string.yes), getString(R.string.no));
                        sureDelete.show();
                        sureDelete.setClicklistener(new CommonDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                // The dialog is dismissed right after the command is sent, not
                                // when the reply arrives. The state becomes 0 only on success, so
                                // after a failed clear, startOffline sends the clear again.
                                fitPatchDevice.sendCommand(new BleConfigCommands.ConfigClearCommand(), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                                    @Override
                                    public void onSuccess(BleDevice.BleResponse response) {
                                        offlineDataCheck_State = 0;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.delete_history_ecgdata_success));
                                            }
                                        });

                                        Log.e(" onSuccess ", "SysDelOfflineData     " + response.getPayload());
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        Log.e(" onFailure ", "SysDelOfflineData     " + error.toString());
                                    }
                                });
                                sureDelete.dismiss();

                            }

                            @Override
                            public void doCancel() {
                                sureDelete.dismiss();

                                OfflineMeasurementActivity.this.finish();
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * 2、选择上传未上传的离线数据
     **/
    private void chooseIsUpdataData() {
        // Reached from a BLE reply callback after a stop of 30 s or more, hence the post to the UI
        // thread. Confirm goes on to setBaseWiFi, and cancel closes the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CommonDialog deleteHistory = new CommonDialog(OfflineMeasurementActivity.this, getString(R.string.notice),
                        getString(R.string.please_updata_rightnow), getString(R.string.updata_offline_ecgdata_rightnow), getString(R.string.not_updata_offline_ecgdata));
                deleteHistory.show();
                deleteHistory.setClicklistener(new CommonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        deleteHistory.dismiss();
                        setBaseWiFi();

                    }

                    @Override
                    public void doCancel() {
                        deleteHistory.dismiss();
                        OfflineMeasurementActivity.this.finish();
                    }
                });
            }
        });
    }

    /***
     * 设置 基站 网络
     */
    private void setBaseWiFi() {
        // Both callers run it from dialog buttons, so it is already on the UI thread. Yes opens
        // S_WiFiActivity and keeps this screen below it in the back stack, and no closes this
        // screen.
        final CommonDialog setWifi = new CommonDialog(OfflineMeasurementActivity.this, getString(R.string.wifi_need_setting), getString(R.string.sure_need_setwifi), getString(R.string.yes), getString(R.string.no));
        setWifi.show();
        setWifi.setClicklistener(new CommonDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {
                Intent intent = new Intent(OfflineMeasurementActivity.this, S_WiFiActivity.class);
                startActivity(intent);
                setWifi.dismiss();
            }

            @Override
            public void doCancel() {
                setWifi.dismiss();
                OfflineMeasurementActivity.this.finish();
            }
        });

    }


    /**
     * true  开启测量   false   停止测量
     *
     * @param on
     */
    private void ECG_ON_OFF(boolean on) {
        // Precondition for both branches: fitPatchService is bound, userModel and fitpatchModel
        // were loaded by loadUser and getFitPatchInfo, and fitPatchDevice was set in
        // onServiceConnected.
        if (!fitPatchService.isConnected()) {
            // Only a dialog appears. isTesting, the countdown and the patch keep their state, so
            // the requested start or stop must be pressed again.
            bleDisConnected();
            return;
        }

        if (on) {
            // The start record gives the server a begin time of now and no end, user details from
            // userModel and patch details from fitpatchModel. Unboxing race, highpassfiltervalue
            // and powerfrequencyfilter requires all three to be non-null.
            final EcgDataModel ecgDataModel = new EcgDataModel();

            ecgDataModel.dataversion = 1;
            ecgDataModel.timebegin = TimeFormatUtils.formatTimestamp(new Date().getTime());
            ecgDataModel.timeend = null;
            ecgDataModel.timeuploadbegin = null;
            ecgDataModel.timeuploadend = null;
            ecgDataModel.timeanalysis = 1000;
            ecgDataModel.type = 3;//心电数据类型 : 0-标准；1-ST; 2-预留； 3-手持移动设备录波。 我们 是 手机测量。所以是 3
            ecgDataModel.samplingrate = 1;//采数据频率: 1-每秒一包数据。
            ecgDataModel.resolution = 1.0f;//数据采样精度: 1-精度为1。
            ecgDataModel.channelcount = 1;//心电通道数量: 1-一个通道（1导）；2-两个通道（3导）；3-三个通道（7导）；4-四个通道（9导）；
            ecgDataModel.channelname = "PH1";//心电通道名称 : PS1；
            ecgDataModel.birthday = userModel.dateofbirth;//用户生日 (yyyy-MM-dd)
            ecgDataModel.gender = userModel.gender;//性别: 1-男; 0-女; 2-非男女;
            ecgDataModel.race = (short) userModel.race.byteValue();//种族
            ecgDataModel.ispregnancy = 0;//是否为孕期心电
            ecgDataModel.autoanalysisquality = 0;//自动分析质量
            ecgDataModel.status = 1;//心电记录状态 0-取消；1-录制状态; 2-分析状态;
            ecgDataModel.appversion = "1.6";//APP版本
            ecgDataModel.appostype = 1;//客户端操作系统类型 :1 - Android; 2- iOS;
            ecgDataModel.apposversion = Build.VERSION.SDK_INT + "";//操作系统版本号
            ecgDataModel.apposnetwork = "中国移动";//操作系统网络提供商

            ecgDataModel.agentCode = PrefsHelper.getAgentCode(OfflineMeasurementActivity.this);
            ecgDataModel.fpserialnumber = fitpatchModel.serialnumber;
            ecgDataModel.fpfirmwareversion = fitpatchModel.firmwareversion;
            ecgDataModel.fpbluetoothname = fitpatchModel.name;
            ecgDataModel.fpmodel = fitpatchModel.model;
            ecgDataModel.fphighpassfiltervalue = fitpatchModel.highpassfiltervalue.shortValue();
            ecgDataModel.fpnotchfilter = fitpatchModel.powerfrequencyfilter.shortValue();

            // 开启记录，初始化 ecg_id
            EcgDataService ecgDataService = new EcgDataService(OfflineMeasurementActivity.this);
            // The server call comes first, so the patch is switched on only once an ecgId exists.
            // That id is then written to the patch and to the local record.
            ecgDataService.addEcgData(userModel.id, ecgDataModel,
                    new ResultCallback<Response2>() {

                        @Override
                        public void onSuccess(Response2 response) {
                            EcgDataModel ecgModel = response.parseAs(EcgDataModel.class);
                            ecgId = ecgModel.id;
                            Log.e("--- ecgId---", ecgId + "");
                            byte[] b = new byte[1];
                            if (userModel.ispacemaker) {
                                b[0] = 1;
                            } else {
                                b[0] = 0;
                            }

                            // 发送起搏器状态，然后开启测量并发送 ecg id
                            fitPatchDevice.sendCommand(new BleCommands.RawAckCommand(b), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                                @Override
                                public void onSuccess(BleDevice.BleResponse response) {
                                    byte[] x = new byte[1];
                                    x[0] = 1;
                                    // SetTimeCommand with first byte 1 and the ecgId switches
                                    // recording on. The stop branch sends the same command with 0.
                                    fitPatchDevice.sendCommand(new BleCommands.SetTimeCommand(x, ecgId), new BleDevice.BleCallback<BleDevice.BleResponse>() {

                                        @Override
                                        public void onSuccess(BleDevice.BleResponse response) {
                                            // The screen enters the recording state only after the
                                            // patch confirms. The DBFitPatch update takes the
                                            // first saved patch for this address, so one must
                                            // exist. The DBOfflineMeasurement saved below, with
                                            // status 1 and this start time, is what checkTestState
                                            // later uses to resume the countdown.
                                            fitPatchService.startOfflineMeasure();
                                            isTesting = true;
                                            nowTime = new Date().getTime();
                                            Log.e(" onSuccess ", "SetEcgPower   on  ");
                                            DBFitPatch dbFitPatch = FitpatchDaoOpe.queryForMac(OfflineMeasurementActivity.this, fitPatchDevice.getDeviceAddress()).get(0);
                                            dbFitPatch.setWorkModel(2);
                                            dbFitPatch.setEcgType(1);

                                            if (userModel != null && userModel.ispacemaker) {
                                                dbFitPatch.setEcgPACEState(1);
                                            } else {
                                                dbFitPatch.setEcgPACEState(0);
                                            }
                                            FitpatchDaoOpe.insertData(OfflineMeasurementActivity.this, dbFitPatch);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    iv_ble_on.setBackgroundResource(R.drawable.ic_homepage_stop);
                                                    // showTime loads the full span only when testTime is
                                                    // 0, as it is after any reset; mode 1 then counts
                                                    // down from 86,399 s.
                                                    showTime(offlineWorkMode);
                                                    DBOfflineMeasurement dbOfflineMeasurement = new DBOfflineMeasurement();
                                                    dbOfflineMeasurement.userId = userModel.id;
                                                    dbOfflineMeasurement.ecgId = ecgId;
                                                    dbOfflineMeasurement.type = offlineWorkMode;
                                                    dbOfflineMeasurement.status = 1;
                                                    dbOfflineMeasurement.deviceAdress = fitPatchDevice.getDeviceAddress();
                                                    dbOfflineMeasurement.startTime = nowTime;
                                                    OfflineMeasuremenntOpe.insertData(OfflineMeasurementActivity.this, dbOfflineMeasurement);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {
                                            Log.e(" onFailure ", "SetEcgPower   on  ");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.offline_measure_fail));
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    Log.e(" onFailure ", "SetEcgPACE  ");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.offline_measure_fail));
                                        }
                                    });
                                }
                            });


                        }

                        @Override
                        public void onFailure(final String value, Throwable t) {// value  为服务器端返回的json数据

                            // Errors are told apart by their text. A message containing Network
                            // closes the screen, and any other message is parsed as an
                            // HttpException. Code 1001 shows the account_not_activate dialog,
                            // which also closes the screen. Every other code opens the
                            // history_measurment dialog, which offers to end an earlier recording
                            // and then retry.
                            if (value.contains("Network")) {
                                ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.net_error_mesure_fail));
                                finish();
                            } else {
                                HttpException exception = Json.fromJson(value, HttpException.class);
                                if (exception.errorCode == 1001) {
                                    final OneButtonDialog dialog = new OneButtonDialog(OfflineMeasurementActivity.this,
                                            getString(R.string.remind), getString(R.string.account_not_activate), getString(R.string.I_know));
                                    dialog.show();
                                    dialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                                        @Override
                                        public void doConfirm() {
                                            OfflineMeasurementActivity.this.finish();
                                        }
                                    });
                                } else {
                                    final CommonDialog addEcgDialog = new CommonDialog(OfflineMeasurementActivity.this, getString(R.string.remind),
                                            getString(R.string.history_measurment),
                                            getString(R.string.end_measurment),// 确定
                                            getString(R.string.cancel));

                                    addEcgDialog.show();
                                    addEcgDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {

                                        @Override
                                        public void doConfirm() {// 确定      结束该用户上一次未结束的测量
                                            // ecgDataModel is read from errorService after
                                            // addEcgError(value). Its id is the earlier record to
                                            // end, and its begin time is the base for the derived
                                            // end time.
                                            ErrorService errorService = new ErrorService(OfflineMeasurementActivity.this);
                                            errorService.addEcgError(value);
                                            EcgDataModel ecgDataModel = errorService.ecgDataModel;
                                            final long old_ecgId = ecgDataModel.id;
                                            ecgDataModel.status = 2;// 把状态 改为 2
                                            // 查询 本地 数据
                                            List<DBRecord> dataList = RecordDaoOpe.queryForRecordId(OfflineMeasurementActivity.this, old_ecgId);
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                            // The end time assumes one locally stored packet per
                                            // second. A begin of 10:00:00 with 90 DBRecord rows
                                            // gives an end of 10:01:30. If the begin fails to
                                            // parse, timeend stays unset.
                                            try {
                                                Date date = formatter.parse(ecgDataModel.timebegin);
                                                long time = date.getTime() + (dataList.size()) * 1000;
                                                ecgDataModel.timeend = TimeFormatUtils.formatTimestamp(time);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // 30 个数据包   常规检测。
                                            if (dataList.size() < 30 && dataList.size() > 1 && ecgDataModel.type == 1) {
                                                // 删除网络数据。
                                                EcgDataService ecgDataService = new EcgDataService(OfflineMeasurementActivity.this);
                                                // A type 1 record with 2 to 29 local packets is
                                                // deleted from the server. Any other record,
                                                // including one with 0 or 1 packet or with 30 or
                                                // more, is closed with status 2. On success both
                                                // paths clear the service cache for the old id and
                                                // call ECG_ON_OFF(true) again with a fresh start
                                                // record.
                                                ecgDataService.deleteEcgData(
                                                        old_ecgId,
                                                        new ResultCallback<Response2>() {

                                                            @Override
                                                            public void onSuccess(Response2 response) {
                                                                fitPatchService.clearCachedData(OfflineMeasurementActivity.this, old_ecgId);
                                                                ECG_ON_OFF(true);
                                                                addEcgDialog.dismiss();
                                                            }

                                                            @Override
                                                            public void onFailure(String errorMsg, Throwable t) {
                                                                ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.net_error_mesure_fail));
                                                                addEcgDialog.dismiss();
                                                                OfflineMeasurementActivity.this.finish();
                                                            }

                                                        });
                                            } else {
                                                EcgDataService ecgDataService = new EcgDataService(OfflineMeasurementActivity.this);
                                                ecgDataService.closeEcgMeasure(ecgDataModel.id, ecgDataModel, new ResultCallback<Response2>() {
                                                    @Override
                                                    public void onSuccess(Response2 response) {
                                                        fitPatchService.clearCachedData(OfflineMeasurementActivity.this, old_ecgId);
                                                        ECG_ON_OFF(true);
                                                        addEcgDialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onFailure(String errorMsg, Throwable t) {
                                                        ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.net_error_mesure_fail));
                                                        OfflineMeasurementActivity.this.finish();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void doCancel() {
                                            addEcgDialog.dismiss();
                                            OfflineMeasurementActivity.this.finish();// 结束  本次检测

                                        }
                                    });
                                }
                            }
                        }
                    });// 开启记录，结束
        } else {// 结束  退出 检测

            // The closing record carries an end time of now and status 2. Here gender and race are
            // fixed at 1, while the start record copies them from userModel; userModel.id is still
            // read.
            EcgDataModel ecgDataModel = new EcgDataModel();

            ecgDataModel.userid = userModel.id;
            ecgDataModel.dataversion = 1;
            ecgDataModel.timebegin = null;
            ecgDataModel.timeend = TimeFormatUtils.formatTimestamp(new Date().getTime());
            ecgDataModel.timeuploadbegin = null;
            ecgDataModel.timeuploadend = null;
            ecgDataModel.timeanalysis = 1000;
            ecgDataModel.type = 3;//心电数据类型 : 0-标准；1-ST; 2-预留； 3-手持移动设备录波。 我们 是 手机测量。所以是 3
            ecgDataModel.samplingrate = 1;//采数据频率: 1-每秒一包数据。
            ecgDataModel.resolution = 1.0f;//数据采样精度: 1-精度为1。
            ecgDataModel.channelcount = 1;//心电通道数量: 1-一个通道（1导）；2-两个通道（3导）；3-三个通道（7导）；4-四个通道（9导）；
            ecgDataModel.channelname = "PH1";//心电通道名称 : PS1；
            ecgDataModel.gender = 1;//性别: 1-男; 0-女; 2-非男女;
            ecgDataModel.race = 1;//种族
            ecgDataModel.ispregnancy = 0;//是否为孕期心电
            ecgDataModel.autoanalysisquality = 0;//自动分析质量
            ecgDataModel.status = 2;//心电记录状态 0-取消；1-录制状态; 2-分析状态;
            ecgDataModel.appversion = "1.6";//APP版本
            ecgDataModel.appostype = 1;//客户端操作系统类型 :1 - Android; 2- iOS;
            ecgDataModel.apposversion = Build.VERSION.SDK_INT + "";//操作系统版本号
            ecgDataModel.apposnetwork = "中国移动";//操作系统网络提供商
            ecgDataModel.agentCode = PrefsHelper.getAgentCode(OfflineMeasurementActivity.this);
            ecgDataModel.fpserialnumber = fitpatchModel.serialnumber;
            ecgDataModel.fpfirmwareversion = fitpatchModel.firmwareversion;
            ecgDataModel.fpbluetoothname = fitpatchModel.name;
            ecgDataModel.fpmodel = fitpatchModel.model;
            ecgDataModel.fphighpassfiltervalue = fitpatchModel.highpassfiltervalue.shortValue();
            ecgDataModel.fpnotchfilter = fitpatchModel.powerfrequencyfilter.shortValue();

            // 结束测量，并发送身份信息
            if (!fitPatchService.isConnected()) {
                bleDisConnected();
                return;
            }
            // Called before the server request and whatever its result.
            fitPatchService.stopMeasure();

            // 关闭记录   // 结束ECG时的附加信息：关闭记录时，传递的参数
            EcgDataService ecgDataService = new EcgDataService(this);
            // The patch is switched off with SetTimeCommand byte 0 only after the server accepts
            // the close.
            ecgDataService.closeEcgMeasure(ecgId, ecgDataModel, new ResultCallback<Response2>() {
                @Override
                public void onSuccess(Response2 response) {
                    byte[] x = new byte[1];
                    x[0] = 0;
                    fitPatchDevice.sendCommand(new BleCommands.SetTimeCommand(x, ecgId), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                        @Override
                        public void onSuccess(BleDevice.BleResponse response) {
                            isTesting = false;
                            Log.e(" onSuccess ", "SetEcgPower   off  ");
                            DBFitPatch dbFitPatch = FitpatchDaoOpe.queryForMac(OfflineMeasurementActivity.this, fitPatchDevice.getDeviceAddress()).get(0);
                            dbFitPatch.setWorkModel(2);
                            dbFitPatch.setEcgType(0);
                            FitpatchDaoOpe.insertData(OfflineMeasurementActivity.this, dbFitPatch);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cleanBtn();
                                    showTime(-1);
                                    iv_ble_on.setBackgroundResource(R.drawable.ic_homepage_start);
                                }
                            });
                            if (ecgId != 0) {
                            }
                            // The local record found by ecgId decides what comes next. A recording
                            // that ran 20 s goes to remindDialog, while one of 45 s is marked
                            // status 2 and followed by the upload offer. With no local record the
                            // upload offer appears directly.
                            List<DBOfflineMeasurement> list = OfflineMeasuremenntOpe.queryForEcgId(OfflineMeasurementActivity.this, ecgId);
                            if (list.size() > 0) {
                                DBOfflineMeasurement dbOfflineMeasurement = list.get(0);
                                long time = dbOfflineMeasurement.startTime;
                                long now = new Date().getTime();
                                if (now - time < 30 * 1000) {// 此次测量数据小于 30s   则   删除记录。

                                    remindDialog();

                                } else {
                                    dbOfflineMeasurement.status = 2;
                                    OfflineMeasuremenntOpe.insertData(OfflineMeasurementActivity.this, dbOfflineMeasurement);

                                    chooseIsUpdataData();
                                }
                            } else {

                                chooseIsUpdataData();
                            }
                        }

                        // Only logged. isTesting stays true, so the button still acts as stop.
                        @Override
                        public void onFailure(Throwable error) {
                            Log.e(" onFailure ", "SetEcgPower   off  ");
                        }
                    });
                }

                @Override
                public void onFailure(String errorMsg, Throwable t) {
                    // A close failure whose text is exactly Network keeps the recording state, so
                    // the stop can be pressed again. Any other failure resets isTesting, the
                    // stored DBFitPatch and the screen as a confirmed stop does, and sends no
                    // SetTimeCommand.
                    if (errorMsg.equals("Network")) {
                        ToastUtils.showToast(OfflineMeasurementActivity.this, getString(R.string.please_connect_net));
                    } else {

                        isTesting = false;
                        Log.e(" onSuccess ", "SetEcgPower   off  ");
                        DBFitPatch dbFitPatch = FitpatchDaoOpe.queryForMac(OfflineMeasurementActivity.this, fitPatchDevice.getDeviceAddress()).get(0);
                        dbFitPatch.setWorkModel(2);
                        dbFitPatch.setEcgType(0);
                        FitpatchDaoOpe.insertData(OfflineMeasurementActivity.this, dbFitPatch);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cleanBtn();
                                showTime(-1);
                                iv_ble_on.setBackgroundResource(R.drawable.ic_homepage_start);
                            }
                        });
                    }
                }
            });

        }

    }

    /**
     * Reached for a recording shorter than 30 s. Confirming deletes the local DBOfflineMeasurement
     * for ecgId, asks the server to delete the same record without waiting for the reply (both
     * callbacks are empty), then closes the screen.
     */
    public void remindDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final OneButtonDialog remind30sDialog = new OneButtonDialog(OfflineMeasurementActivity.this, getString(R.string.remind), getString(R.string.testTime_too_short), getString(R.string.I_know));
                remind30sDialog.show();
                remind30sDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        List<DBOfflineMeasurement> list = OfflineMeasuremenntOpe.queryForEcgId(OfflineMeasurementActivity.this, ecgId);
                        if (list.size() > 0) {
                            DBOfflineMeasurement dbOfflineMeasurement = list.get(0);
                            OfflineMeasuremenntOpe.deleteData(OfflineMeasurementActivity.this, dbOfflineMeasurement);
                        }
                        // 删除网络数据。
                        EcgDataService ecgDataService = new EcgDataService(OfflineMeasurementActivity.this);
                        ecgDataService.deleteEcgData(
                                ecgId,
                                new ResultCallback<Response2>() {

                                    @Override
                                    public void onSuccess(Response2 response) {
                                    }

                                    @Override
                                    public void onFailure(String errorMsg, Throwable t) {
                                    }

                                });
                        remind30sDialog.dismiss();
                        OfflineMeasurementActivity.this.finish();
                    }
                });
            }
        });


    }

    /**
     * Posts an informational dialog to the UI thread, since callers may run on other threads.
     * Confirming only dismisses it.
     */
    public void bleDisConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final OneButtonDialog bledisconectedDialog = new OneButtonDialog(OfflineMeasurementActivity.this, getString(R.string.remind), getString(R.string.ble_disconnect_measuring), getString(R.string.I_know));
                bledisconectedDialog.show();
                bledisconectedDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        bledisconectedDialog.dismiss();
                    }
                });

            }
        });

    }

    /**
     * Remaining seconds of the countdown. checkTestState and showTime write it, and MyTimerTask
     * decrements it on the UI thread. 0 means unset, which makes showTime load the full span.
     */
    long[] testTime = new long[]{0};
    /**
     * One Timer for the life of the screen, cancelled in onDestroy. Tasks are replaced on it, but
     * the Timer itself is not.
     */
    Timer timer = new Timer();
    /**
     * Start time of the current recording in milliseconds, shown as a clock time. It is set on a
     * confirmed start or restored from the local record.
     */
    long nowTime = new Date().getTime();

    /**
     * timeType is -1 for a reset or a work-mode code. Codes 0 to 2 restyle the matching button,
     * show the start time, load the span minus one second when testTime is 0 (12 h gives 43,199),
     * and schedule a new MyTimerTask every 1000 ms. A fresh task is needed because Timer refuses
     * to schedule a cancelled or already scheduled TimerTask. The old task is cancelled first, so
     * only one task ticks.
     */
    private void showTime(int timeType) {
        switch (timeType) {
            case -1:
                // Cancelling the task stops further ticks but leaves the Timer usable for the next
                // schedule.
                if (timer != null && task != null) {
                    task.cancel();
                }
                // The next start counts its full span again.
                testTime[0] = 0;
                tv_start_time.setText("00:00:00");

                tv_remainder_time.setText("0h:0min:0s");
                break;
            case 4:
                ll_starttime.setVisibility(View.VISIBLE);
                ll_remainder.setVisibility(View.VISIBLE);
                nowTime = new Date().getTime();
                tv_start_time.setText(TimeFormatUtils.formatClockTime(nowTime));
                timer.schedule(task, 1, 1000);
                break;
            // Code 3 shows only the start time, hides the remainder and starts no countdown.
            case 3:
                tv_start_time.setText(TimeFormatUtils.formatClockTime(nowTime));
                ll_remainder.setVisibility(View.GONE);
                break;
            case 0:
                ll_starttime.setVisibility(View.VISIBLE);
                ll_remainder.setVisibility(View.VISIBLE);
                showBtn(12);
                tv_start_time.setText(TimeFormatUtils.formatClockTime(nowTime));
                if (testTime[0] == 0) {
                    testTime[0] = 12 * 60 * 60 - 1;
                }
                if (timer == null) {
                    timer = new Timer();
                }
                if (task != null) {
                    task.cancel();
                }
                task = new MyTimerTask();
                timer.schedule(task, 1, 1000);
                break;
            case 1:
                ll_starttime.setVisibility(View.VISIBLE);
                ll_remainder.setVisibility(View.VISIBLE);
                showBtn(24);
                tv_start_time.setText(TimeFormatUtils.formatClockTime(nowTime));
                if (testTime[0] == 0) {
                    testTime[0] = 24 * 60 * 60 - 1;
                }
                if (timer == null) {
                    timer = new Timer();
                }
                if (task != null) {
                    task.cancel();
                }
                task = new MyTimerTask();
                timer.schedule(task, 1, 1000);
                break;
            case 2:
                ll_starttime.setVisibility(View.VISIBLE);
                ll_remainder.setVisibility(View.VISIBLE);
                showBtn(32);
                tv_start_time.setText(TimeFormatUtils.formatClockTime(nowTime));
                if (testTime[0] == 0) {
                    testTime[0] = 32 * 60 * 60 - 1;
                }
                if (timer == null) {
                    timer = new Timer();
                }
                if (task != null) {
                    task.cancel();
                }
                task = new MyTimerTask();
                timer.schedule(task, 1, 1000);
                break;
            default:
                break;

        }
    }

    /**
     * flag is 1 on a tick where the service reports the patch disconnected. clo alternates so that
     * the warning text blinks, as traced in MyTimerTask.
     */
    private int flag = 0, clo = 0;// falg 记录是否中断。
    /**
     * The task currently ticking, if any. showTime and onPause cancel it before it is replaced or
     * the screen pauses.
     */
    MyTimerTask task = new MyTimerTask();
    boolean isShow = false;// 用来记录警告位，显示 还是 隐藏。


    /**
     * Runs once a second on the Timer thread and posts all its work to the UI thread, so the
     * views, flag and clo are touched only there. Each tick shows the remaining seconds and then
     * decrements. Starting from 3 it shows 3, 2 and 1; when the count reaches 0 the countdown
     * resets and a stop is issued, so 0 appears only through showTime's reset label.
     */
    class MyTimerTask extends TimerTask {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void run() {
            runOnUiThread(new Runnable() { // UI thread
                @Override
                public void run() {
                    ll_starttime.setVisibility(View.VISIBLE);
                    ll_remainder.setVisibility(View.VISIBLE);

                    tv_remainder_time.setText(TimeFormatUtils.formatDuration(testTime[0]));
                    testTime[0]--;
                    //监控心贴连接状态
                    if (!fitPatchService.isConnected()) {
                        // While the service reports no connection, every tick sets the warning
                        // icon and text. Once it reports a connection again, the icon is removed.
                        flag = 1;
                        isShow = true;
                        tv_autoscroll.setText(R.string.ble_connect_fail);
                        iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice);
                    } else {
                        flag = 0;
                        iv_warn.setBackground(null);
                    }

                    // Blink trace while disconnected: tick 1 sets the text, then clo is 0, so the
                    // text is cleared and clo becomes 1. Tick 2 sets the text, and clo 1 keeps it
                    // and resets clo to 0. Tick 3 clears it again, so the text shows every other
                    // second. While connected, flag and clo both stay 0 and the scroll text is
                    // cleared on every tick.
                    if (clo == 0) {
                        tv_autoscroll.setText("");
                        clo = flag;
                    } else if (clo == 1) {
                        clo = 0;
                        tv_autoscroll.setText(R.string.ble_connect_fail);
                    }

                    // 每 1s  更新一次 控件
                    if (testTime[0] == 0) {
                        // Automatic stop at the end of the span. showTime(-1) first cancels this
                        // task, so no later tick issues the stop again.
                        showTime(-1);
                        ECG_ON_OFF(false);// 时间到  自动结束 测量
                    }
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume by unbinding conn and unregistering the receiver created there. The
        // countdown stops with it; the next resume reads the state from the patch and restarts it.
        if (task != null) {
            task.cancel();
        }
        unbindService(conn);

        Log.e("------解绑service", "！！！");
        // Removes the receiver registered in onResume, so it does not update views while the
        // screen is paused.
        unregisterReceiver(fitPatchBroadcastReciver);
        MobclickAgent.onPause(OfflineMeasurementActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown's Timer thread ends with the screen.
        timer.cancel();
    }

}
