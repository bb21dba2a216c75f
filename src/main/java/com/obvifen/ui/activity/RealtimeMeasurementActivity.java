/*
 * Runs a live ECG measurement with a Bluetooth patch. The screen binds to FitPatchService, and
 * once the service is connected it loads the patch settings from the server. ECG_ON then starts
 * the measurement: getEcgID creates a server record and sends a chain of BLE commands, and the
 * last step starts realtime detection with detectHandler. A 500 ms Timer task refreshes the heart
 * rate, elapsed seconds, event text and alert blinking from list_eventInfo, which detectHandler
 * fills. A stop comes from the stop button, the back-key dialog or the lead-off timeout. Each goes
 * through ECG_ON, which, once isChecked is true, powers the ECG off and runs testEnd on a
 * background thread to close the record and open the report or the too-short dialog.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.model.UserModel;
import com.obvifen.model.UserSignModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ble.BleCommands;
import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ble.FitPatchBroadcastReciver;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ble.GattServiceClient;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.SquareLinearLayout;
import com.obvifen.ui.component.WaveSurfaceView;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.EcgEventCodes;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.Json;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeFormatUtils;
import com.obvifen.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.stream.WebCommand;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles every tap on this screen in one onClick, switching on the view id. The listeners are
 * attached in init.
 */
public class RealtimeMeasurementActivity extends Activity implements View.OnClickListener{
    private final String TAG = "RealtimeMeasurement";
    private TextView username,tv_autoscroll, tv_remaining_time,tv_isbound;
    private ImageView iv_warn,iv_choose_ble,iv_power,civ_user_head, iv_heart_rate;
    private TextView tv_ble_name,tv_heart_rate,tv_chiyao,tv_bushufu,tv_zousu,tv_heartrate_up,tv_heartrate_down;
    private TextView tv_zengyi,tv_quxiao;
    private ImageView iv_isPACE,iv_startorstop,iv_choose_event,iv_fitpatch,iv_biaochi;
    private WaveSurfaceView waveSurfaceView;

    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy.
     */
    private NetChangedReciver netChangeReciver;
    /**
     * 0 means no network, 1 wifi and 2 mobile, as set by NetChangedReciver. It starts at 0, so
     * until the receiver first runs, the event panel buttons are ignored and the timer shows the
     * network error text when no event is active.
     */
    private int netChanged = 0;
    /**
     * Taken once when a measurement is created in getEcgID. It becomes the begin time sent to the
     * server, the start time passed to startRealtimeMeasure, and the timebegin that testEnd sends
     * when closing.
     */
    private Date nowDate;
    /**
     * Assigned only in onServiceConnected when the service reports a connected patch. Every BLE
     * command in this screen goes through it.
     */
    private GattServiceClient fitPatchDevice;
    private boolean isBleConnected = false;

    private boolean isPowerLow = false;
    /**
     * userId comes from the user request. The server assigns ecgId in getEcgID, and the stop
     * command, closeEcgMeasure, the delete calls and the report intent all use it.
     */
    private long userId, ecgId;
    private String birthday;
    private UserModel userModel;
    /**
     * False while idle or starting and true once the whole start chain has succeeded. Both testEnd
     * callbacks reset it to false, and ECG_ON reads it to choose between starting and stopping.
     */
    private boolean isChecked = false;
    /**
     * Guards ECG_ON so that only one WaveSurfaceView is ever added to ll_ecg_show, even when
     * ECG_ON is called again to retry a start.
     */
    private boolean isHaveWaveSurfaceView = false;
    /**
     * detectHandler adds an event when it begins and removes it when it ends, matching on
     * arrEventID. The timer task reads the list to build the scrolling message and to find
     * lead-off events of type 0x30.
     */
    private List<EventInfo> list_eventInfo = new ArrayList<EventInfo>();
    /**
     * Copied from the user's ispacemaker flag. It chooses the PACE byte sent to the patch, the
     * WaveSurfaceView mode, the stored PACE state and the flag passed to startRealtimeMeasure.
     */
    private boolean isOpenPACE = false;
    /**
     * time counts elapsed seconds and goes up by one every second 500 ms tick.
     * showHeartRate(false) copies it into alltime, and testEnd treats an alltime below 30 as too
     * short.
     */
    private long time = 0, alltime = 0;
    /**
     * True from the moment the patch settings load until a stop is requested. The start chain
     * checks it when it ends, so a stop asked for during the start is still carried out.
     */
    private boolean isrunning = false;
    /**
     * Tracks whether the event panel (medication, discomfort, cancel) is shown. The mark buttons
     * only act while it is true.
     */
    private boolean isChosseEvent = false;
    private LinearLayout ll_up, ll_down, ll_ecg_show;
    private RelativeLayout rl_event_content;
    private SquareLinearLayout ll_square;
    /**
     * Recomputed on each tick: 2 is normal, 1 is a notice shown in orange, and 3 is a red alert,
     * from event types 1 or 2 or from low battery.
     */
    private int isHeartRight = 2;
    private int heartrate;
    private boolean isPACE = false;
    /**
     * -1 until the alarm settings arrive. If they are still -1 when the measurement starts, they
     * become 110 and 60 before they are passed to startRealtimeMeasure.
     */
    private int heartrate_up = -1, heartrate_down = -1;
    private ImageView ic_high_gray, ic_low_gray;

    /**
     * Receives the views it updates directly for battery, connection and data broadcasts. The
     * timer reads its lowBattery flag.
     */
    private FitPatchBroadcastReciver fitPatchBroadcastReciver;
    /**
     * Null until bindService connects and null again after a disconnect. Every call on it here
     * assumes the binding has completed.
     */
    private FitPatchService fitPatchService;
    /**
     * One flag per alarm setting, stored in the fixed index order used in loadUser. A true entry
     * keeps the matching detected event type, and entries 2 and 3 also decide whether the upper
     * and lower heart-rate limit rows are shown.
     */
    final boolean[]  isOff = new boolean[23];
    // 增益调节 0=0.5 1=1.0 2=2.0(倍)
    private int zengyi = 1;
    /**
     * Filled from the server in onServiceConnected before the first ECG_ON. getEcgID and testEnd
     * copy its serial number, firmware, name, model and filter values into the ECG record.
     */
    private FitpatchModel fitpatchModel = null;
    /**
     * Each medication (type 1) or discomfort (type 2) mark is appended here with its timestamp in
     * milliseconds.
     */
    private List<UserSignModel> listUserSignModel = new ArrayList<UserSignModel>();
    AnimationDrawable rocketAnimation;
    /**
     * loadUser fills it with two frames of 1000 ms each. The timer starts it while a heart rate is
     * available and stops it otherwise.
     */
    AnimationDrawable anim = new AnimationDrawable();
    /**
     * Set by the timer when a type 0x30 event is in the list. The end of a type 48 event clears
     * it, and 48 is the same value as 0x30.
     */
    private boolean is_lead_off = false;
    /**
     * heartRateState and heartRateFlag drive the alert blinking in the timer. tickCount counts 500
     * ms ticks, so its parity marks whole seconds.
     */
    private int heartRateState = 0,tickCount = 0,heartRateFlag = 0;
    /**
     * time_lead_off counts consecutive seconds of lead-off while connected, and -1 marks an
     * automatic stop for testEnd. time_not_connect counts seconds while no device name is shown.
     */
    private int time_lead_off = 0, time_not_connect = 0;
    //自动停止的时间s
    public static int off_time = 1800;
    String imagePath;

    /**
     * Sets up views and user data, then starts the service binding that drives the measurement
     * start, then registers both receivers. onDestroy undoes the binding and the registrations.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown, so the live waveform stays
        // visible during a long recording.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_realtime_measurement);
        // The views must exist before loadUser, because its callbacks write into them.
        init();
        loadUser();
        //绑定fitPatchService
        bindService(new Intent(this, FitPatchService.class),conn, Context.BIND_AUTO_CREATE);
        //绑定电量，数据回传等广播
        fitPatchBroadcastReciver = new FitPatchBroadcastReciver(this,iv_fitpatch,tv_ble_name,tv_isbound,iv_power,iv_choose_ble,iv_warn,tv_autoscroll);
        registerReceiver(fitPatchBroadcastReciver, FitPatchBroadcastReciver.createFilter());
        //网络变化广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver only updates netChanged. The timer and the event buttons read that field
        // instead of querying the network themselves.
        netChangeReciver = new NetChangedReciver();
        registerReceiver(netChangeReciver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume to MobclickAgent; onPause reports the matching pause.
        MobclickAgent.onResume(this);
    }

    /**
     * Looks up all views, clears the warning icon and hides the event panel so the timer decides
     * what to show. All tap targets are bound to this activity's onClick.
     */
    private void init() {
        username = (TextView) findViewById(R.id.username);
        iv_fitpatch = (ImageView) findViewById(R.id.iv_fitpatch);
        iv_warn = (ImageView) findViewById(R.id.iv_warn);
        iv_warn.setBackground(null);
        iv_choose_ble = (ImageView) findViewById(R.id.iv_choose_ble);
        iv_power = (ImageView) findViewById(R.id.iv_power);
        civ_user_head = (ImageView) findViewById(R.id.civ_user_head);
        iv_heart_rate = (ImageView) findViewById(R.id.iv_heart_rate);
        iv_isPACE = (ImageView) findViewById(R.id.iv_isPACE);
        iv_startorstop = (ImageView) findViewById(R.id.iv_startorstop);
        iv_choose_event = (ImageView) findViewById(R.id.iv_choose_event);
        // Lifts the event button above its siblings so it stays tappable over the overlapping
        // layout.
        iv_choose_event.bringToFront();
        iv_biaochi = (ImageView) findViewById(R.id.iv_biaochi);
        tv_autoscroll = (TextView)findViewById(R.id.tv_autoscroll);
        tv_autoscroll.setText(" ");
        tv_ble_name = (TextView) findViewById(R.id.tv_ble_name);
        tv_isbound = (TextView) findViewById(R.id.tv_isbound);
        tv_heart_rate = (TextView) findViewById(R.id.tv_heart_rate);
        tv_remaining_time = (TextView) findViewById(R.id.tv_remaining_time);
        tv_heartrate_up = (TextView) findViewById(R.id.tv_heartrate_up);
        tv_heartrate_down = (TextView) findViewById(R.id.tv_heartrate_down);
        tv_chiyao = (TextView) findViewById(R.id.tv_chiyao);
        tv_bushufu = (TextView) findViewById(R.id.tv_bushufu);
        tv_quxiao = (TextView) findViewById(R.id.tv_quxiao);
        tv_zengyi = (TextView) findViewById(R.id.tv_zengyi);
        tv_zousu = (TextView) findViewById(R.id.tv_zousu);
        ll_up = (LinearLayout) findViewById(R.id.ll_up);
        ll_down = (LinearLayout) findViewById(R.id.ll_down);

        ll_ecg_show = (LinearLayout) findViewById(R.id.ll_ecg_show);
        ic_high_gray = (ImageView) findViewById(R.id.ic_high_gray);
        ic_low_gray = (ImageView) findViewById(R.id.ic_low_gray);
        rl_event_content = (RelativeLayout) findViewById(R.id.rl_event_content);
        rl_event_content.setVisibility(View.GONE);
        ll_square = (SquareLinearLayout)findViewById(R.id.ll_square);

        iv_power.setOnClickListener(this);
        civ_user_head.setOnClickListener(this);
        iv_startorstop.setOnClickListener(this);
        iv_choose_event.setOnClickListener(this);
        tv_chiyao.setOnClickListener(this);
        tv_bushufu.setOnClickListener(this);
        tv_quxiao.setOnClickListener(this);
        tv_zengyi.setOnClickListener(this);
        tv_zousu.setOnClickListener(this);
    }

    /**
     * 获取用户信息和预警设置
     */
    private void loadUser() {
        // Two independent requests that the start chain does not wait for: the user profile and
        // the alarm settings. If the alarm settings have not arrived when the measurement starts,
        // the heart-rate limits fall back to 110 and 60, and every isOff flag is still false.
        new UserService(this).getUser(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response2) {
                Log.d(TAG, "获取用户信息成功");
                userModel = response2.parseAs(UserModel.class);
                userId = userModel.id;
                birthday = userModel.dateofbirth;
                imagePath = userModel.imagepath;
                // First and last name are joined with no separator.
                username.setText(userModel.firstname + userModel.lastname);
                isOpenPACE = userModel.ispacemaker;
                PrefsHelper.setAgentCode(RealtimeMeasurementActivity.this, userModel.agentCode);
                // Picks the frame set by name: pace_img1 and pace_img2 for pacemaker users,
                // otherwise no_pace1 and no_pace2. The frames are appended to the shared anim,
                // which the timer later starts and stops.
                if (userModel.ispacemaker){
                    for (int i = 1; i <= 2; i++) {
                        int imgId = getResources().getIdentifier("pace_img"+i, "drawable", getPackageName());
                        Drawable d = getResources().getDrawable(imgId);
                        anim.addFrame(d, 1000);
                    }
                }else {
                    for (int i = 1; i <= 2; i++) {
                        int imgId = getResources().getIdentifier("no_pace"+i, "drawable", getPackageName());
                        Drawable d = getResources().getDrawable(imgId);
                        anim.addFrame(d, 1000);
                    }
                }

                // Loops the two frames until the timer stops the animation because no heart rate
                // is available.
                anim.setOneShot(false);
                iv_isPACE.setImageDrawable(anim);
                anim.start();
                // With a path, the avatar loads from BasicService.IMAGE_URL plus the path, cached
                // in memory and on disk and rounded with radius 120. The default user image shows
                // while loading and on an empty URI or a failure. Without a path, the default
                // image is set directly.
                if (imagePath != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_test_user)
                            .showImageForEmptyUri(R.drawable.ic_test_user)
                            .showImageOnFail(R.drawable.ic_test_user)
                            .cacheInMemory(true).cacheOnDisk(true)
                            .displayer(new RoundedBitmapDisplayer(120))
                            .build();
                    String imageUrl = BasicService.IMAGE_URL + imagePath;
                    Log.e("imageUrl====", imageUrl);
                    ImageLoader.getInstance().displayImage(imageUrl, civ_user_head, options);
                } else {
                    civ_user_head.setImageResource(R.drawable.ic_test_user);
                }
            }

            @Override
            public void onFailure(String s, Throwable throwable) {
                Log.d(TAG, "getuser失败");
                // A toast appears only when the message contains "Network". Any other failure is
                // only logged, and the name and avatar stay unset.
                if (s.contains("Network")){
                    ToastUtils.showToast(RealtimeMeasurementActivity.this,getString(R.string.net_error));
                }
            }
        });
        new AlarmSettingService(this).getAlarmSetting(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                Log.e(TAG, "预警设置信息获取成功");
                AlarmSettingModel alarmSettingModel = response.parseAs(AlarmSettingModel.class);
                // Each setting goes to a fixed index. onDetectEventBegin depends on this order, so
                // inserting or reordering entries here also changes which event types are
                // filtered.
                isOff[0] = alarmSettingModel.asys;
                isOff[1] = alarmSettingModel.vfvta;
                isOff[2] = alarmSettingModel.tac;
                isOff[3] = alarmSettingModel.brd;
                isOff[4] = alarmSettingModel.vta;
                isOff[5] = alarmSettingModel.vbrd;
                isOff[6] = alarmSettingModel.nsvt;
                isOff[7] = alarmSettingModel.vrt;
                isOff[8] = alarmSettingModel.run;
                isOff[9] = alarmSettingModel.cpt;
                isOff[10] = alarmSettingModel.mti;
                isOff[11] = alarmSettingModel.bgm;
                isOff[12] = alarmSettingModel.tgm;
                isOff[13] = alarmSettingModel.vpb;
                isOff[14] = alarmSettingModel.ireg;
                isOff[15] = alarmSettingModel.af;
                isOff[16] = alarmSettingModel.pas;
                isOff[17] = alarmSettingModel.mis;
                isOff[18] = alarmSettingModel.pns;
                isOff[19] = alarmSettingModel.pnp;
                isOff[20] = alarmSettingModel.pnc;
                isOff[21] = alarmSettingModel.stealert;
                isOff[22] = alarmSettingModel.stdalert;
                heartrate_up = alarmSettingModel.heartratelimitmax;
                heartrate_down = alarmSettingModel.heartratelimitmin;
                // Index 2 (tac) and index 3 (brd) also control the limit rows: a false flag hides
                // the row, and a true flag shows the limit value.
                if (!isOff[2]) {
                    ll_up.setVisibility(View.GONE);
                }else {
                    tv_heartrate_up.setText(heartrate_up + "");
                }
                if (!isOff[3]) {
                    ll_down.setVisibility(View.GONE);
                }else {
                    tv_heartrate_down.setText(heartrate_down + "");
                }
            }

            @Override
            public void onFailure(String error, Throwable throwable) {
                // On failure, isOff stays all false. Every event type listed in onDetectEventBegin
                // is then dropped and only unlisted types are kept.
                Log.e(TAG, "预警设置信息获取失败");
            }
        });

    }

    /**
     * Maps NetworkUtils types onto netChanged: 1 becomes 1, 2 to 4 become 2, and 0 becomes 0. Any
     * other value leaves netChanged unchanged.
     */
    private class NetChangedReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (NetworkUtils.getNetworkType(RealtimeMeasurementActivity.this)) {
                case 1:
                    netChanged = 1;
                    System.out.println("---WIFI");
                    break;
                case 2:
                case 3:
                case 4:
                    netChanged = 2;
                    System.out.println("---2 3 4G");
                    break;
                case 0:
                    netChanged = 0;
                    System.out.println("---没有网络");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches taps by view id. The mark and panel buttons act only while netChanged is not 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_power:
                // Sends ConfigResetCommand to the patch. It reads the first payload byte as a
                // battery value and rebroadcasts it as an int extra under the action
                // com.bleDevice.battery.
                fitPatchDevice.sendCommand(new BleConfigCommands.ConfigResetCommand(), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                    @Override
                    public void onSuccess(BleDevice.BleResponse response) {
                        byte battery = response.getPayload()[0];
                        Intent intent = new Intent("com.bleDevice.battery");
                        // The cast keeps the sign of the byte, so payload values above 127 arrive
                        // as negative ints.
                        intent.putExtra("com.controller.EXTRA_DATA", (int)battery);
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failed command is dropped without any UI feedback.
                        throwable.toString();
                    }
                });
                break;
            case  R.id.civ_user_head:
                // Only shows a toast. The user cannot be switched during a measurement.
                ToastUtils.showToast(RealtimeMeasurementActivity.this,getString(R.string.mesuring_not_changeuser));
                break;
            case R.id.tv_zengyi:
                // Gain cycles 1 → 2 → 0 → 1 and so on. The values are 0.5, 1.0 and 2.0, and each
                // has its own scale image. A tap before the measurement start has made
                // waveSurfaceView is ignored.
                if (waveSurfaceView == null) break;
                // Example: from 2, the increment gives 3 and the modulo gives 0, so the gain goes
                // to 0.5. Out-of-range values cannot occur.
                zengyi ++;
                zengyi %= 3;
                Log.e("---增益调节----", zengyi + "  ");
                switch (zengyi) {
                    case 0:
                        tv_zengyi.setText(R.string.zengyi05);
                        waveSurfaceView.zengyi = 0.5;
                        // The old background is cleared before the new scale image is set, so the
                        // scale image always matches the current gain.
                        iv_biaochi.setBackground(null);
                        iv_biaochi.setBackgroundResource(R.drawable.ic_biaozhi01);
                        break;
                    case 1:
                        tv_zengyi.setText(R.string.zengyi01);
                        waveSurfaceView.zengyi = 1.0;
                        iv_biaochi.setBackground(null);
                        iv_biaochi.setBackgroundResource(R.drawable.ic_biaozhi02);
                        break;
                    case 2:
                        tv_zengyi.setText(R.string.zengyi02);
                        waveSurfaceView.zengyi = 2.0;
                        iv_biaochi.setBackground(null);
                        iv_biaochi.setBackgroundResource(R.drawable.ic_biaozhi04);
                        break;

                }
                break;
            case R.id.iv_startorstop:
                // When running, a tap stops the measurement. When not running, the tap detaches
                // the listener, so the button no longer reacts. A tap while the start chain is
                // still running is carried out when that chain ends.
                if (isrunning) {
                    isrunning = false;
                    // ECG_ON is called only when the start chain has already ended. Otherwise
                    // clearing isrunning is enough, because the chain's final runnable checks it.
                    if (isChecked) ECG_ON();
                    iv_startorstop.setBackgroundResource(R.drawable.ic_homepage_start);
                } else {
                    iv_startorstop.setOnClickListener(null);
                }
                break;
            case R.id.iv_choose_event:
                // This if has no braces and controls the following if/else, so the panel toggles
                // only while a network is present.
                if (netChanged != 0)
                if (!isChosseEvent) {
                    rl_event_content.setVisibility(View.VISIBLE);
                    isChosseEvent = true;
                } else {
                    rl_event_content.setVisibility(View.GONE);
                    isChosseEvent = false;
                }
                break;
            // Records a medication mark of type 1 locally and sends command code 62 through the
            // service's web channel. It acts only with a network and an open panel, and all four
            // callbacks only log.
            case R.id.tv_chiyao:
                if (netChanged != 0){
                    if (isChosseEvent) {
                        Log.e("========sendUserEvent ", "事件--吃药");
                        rl_event_content.setVisibility(View.GONE);
                        isChosseEvent = false;
                        // The timestamp is taken when the user taps, not when the server answers.
                        final UserSignModel userSignModel = new UserSignModel(new Date().getTime(), 1);
                        listUserSignModel.add(userSignModel);
                        fitPatchService.sendCommand(62, new WebCommand.Callback<WebCommand.WebDataPack>() {
                            @Override
                            public void onSuccessString(String s) {
                                Log.e("sendUserEvent Success", s);
                            }

                            @Override
                            public void onSuccess(WebCommand.WebDataPack webDataPack) {
                                Log.e("sendUserEvent onSuccess", webDataPack.toString());
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                Log.e("sendUserEvent onFailure", throwable.toString());
                            }

                            @Override
                            public void onClose(int code, String errorMsg) {
                                Log.e("sendUserEvent  onClose", errorMsg);
                            }
                        });
                    }
                }
                break;
            // Same flow as the medication mark, but it records type 2 and sends command code 63.
            case R.id.tv_bushufu:
                if (netChanged != 0 ){
                    if (isChosseEvent) {
                        rl_event_content.setVisibility(View.GONE);
                        isChosseEvent = false;
                        final UserSignModel userSignModel1 = new UserSignModel(new Date().getTime(), 2);
                        listUserSignModel.add(userSignModel1);
                        fitPatchService.sendCommand(63, new WebCommand.Callback<WebCommand.WebDataPack>() {
                            @Override
                            public void onSuccessString(String s) {
                                Log.e("sendUserEven onSuccess", s);
                            }
                            @Override
                            public void onSuccess(WebCommand.WebDataPack webDataPack) {
                                Log.e("sendUserEvent onSuccess", webDataPack.toString());
                            }
                            @Override
                            public void onFailure(Throwable throwable) {
                                Log.e("sendUserEvent onFailure", throwable.toString());
                            }

                            @Override
                            public void onClose(int code, String errorMsg) {
                                Log.e("sendUserEven  onClose", errorMsg);
                            }
                        });
                    }
                }
                break;
            // Only closes the panel. Nothing is recorded or sent.
            case R.id.tv_quxiao:
                if (netChanged != 0)
                if (isChosseEvent) {
                    rl_event_content.setVisibility(View.GONE);
                    isChosseEvent = false;
                }
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation first. Once the start has ended, confirming stops through
        // ECG_ON, just as the stop button does.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // A new dialog is built on each back key event.
            final CommonDialog backDialog = new CommonDialog(this, getString(R.string.remind),
                    getString(R.string.measuring_sure_end), getString(R.string.yes), getString(R.string.no));
            backDialog.show();
            backDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    backDialog.dismiss();
                    // isrunning is cleared first. A confirm during the start chain then also makes
                    // that chain's final runnable run the stop.
                    isrunning = false;
                    // Before the start chain has ended, confirming closes the screen instead of
                    // starting another measurement.
                    if (isChecked) {
                        ECG_ON();
                    } else {
                        RealtimeMeasurementActivity.this.finish();
                    }
                    iv_startorstop.setBackgroundResource(R.drawable.ic_homepage_start);
                }
                @Override
                public void doCancel() {
                    backDialog.dismiss();
                }
            });

        }
        // Returns false for every key without calling the superclass.
        return false;
    }

    // 每500ms刷新心率、测量时长和事件提示
    private void showHeartRate(final boolean on_off) {
        // With on_off false, the elapsed seconds are saved to alltime for testEnd's 30-second
        // check and time is reset. The new task is then only built, never scheduled, and the
        // earlier task is cancelled.
        if (!on_off) {
            alltime = time;
            time = 0;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so all reads of service data and all
                // view updates are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // -1 or 0 count as no reading: the display shows "--" and the pace
                        // animation stops. The alert branch also skips its limit check for these
                        // values.
                        heartrate = fitPatchService.getAverageHR();
                        if (heartrate == -1 || heartrate == 0) {
                            tv_heart_rate.setText("--");
                            anim.stop();
                        } else {
                            tv_heart_rate.setText(heartrate+"");
                            anim.start();
                        }
                        if (!on_off) {
                            time = 0;
                        }
                        tv_remaining_time.setText(TimeFormatUtils.formatDuration(time));
                        // Only even ticks count, so time rises once per second. For example, ticks
                        // 0, 2 and 4 raise it to 1, 2 and 3 over about 2 seconds.
                        if (tickCount % 2 == 0){
                            time++;
                            for (int i=0; i<list_eventInfo.size(); i++){
                                if (list_eventInfo.get(i).eventType== 0x30){
                                    is_lead_off = true;
                                }
                            }
                            // Lead-off seconds accumulate only while connected. Any second without
                            // lead-off or without a connection resets the count to 0 and, if no
                            // device name is shown, adds a second to time_not_connect.
                            if (is_lead_off && fitPatchService.isConnected()){
                                time_lead_off++;
                            }else {
                                time_lead_off = 0;
                                if (tv_ble_name.getText().equals(getString(R.string.please_choose_ble))){
                                    time_not_connect++;
                                }
                            }
                        }
                        tickCount++;
                        // With off_time at 1800, the measurement stops after 1800 consecutive
                        // lead-off seconds, which is 30 minutes. Setting -1 stops the counter from
                        // matching again, and testEnd takes -1 as the sign to turn the patch off.
                        if (time_lead_off == off_time){
                            time_lead_off = -1;
                            isrunning = false;
                            iv_startorstop.setBackgroundResource(R.drawable.ic_homepage_start);
                            ECG_ON();
                        }
                        // Every tick starts from the normal state and the normal event icon, and
                        // the checks below override them in priority order: active events, then no
                        // network, then no device, then low battery.
                        String strmsg = "";
                        isHeartRight = 2;
                        iv_choose_event.setBackgroundResource(R.drawable.ic_event);
                        synchronized (list_eventInfo) {
                            if (list_eventInfo.size() > 0) {
                                for (int i=0; i<list_eventInfo.size(); i++){
                                    // Event types 1 and 2 make the tick a red alert. Any other
                                    // active event only makes it a notice. The message joins every
                                    // event description, each preceded by two spaces.
                                    if (list_eventInfo.get(i).eventType == 1 ||
                                            list_eventInfo.get(i).eventType == 2) {
                                        isHeartRight = 3;
                                        iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                                    }
                                    strmsg += "  " + EcgEventCodes.getEventDescription(list_eventInfo.get(i).eventType);
                                }
                                if (isHeartRight != 3){
                                    isHeartRight = 1;
                                }
                            }else if (netChanged == 0 ){
                                strmsg = "  " + getString(R.string.net_connect_error);
                                isHeartRight = 1;
                                iv_choose_event.setBackgroundResource(R.drawable.ic_event_not);
                            }else  if (tv_ble_name.getText().equals(getString(R.string.please_choose_ble))){
                                strmsg = "  " + getString(R.string.ble_connect_error);
                                isHeartRight = 1;
                            }else if (fitPatchBroadcastReciver.lowBattery) {
                                strmsg = "  " + getString(R.string.power_low_please_charge);
                                isHeartRight = 3;
                                iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                            }else {
                                isHeartRight = 2;
                                iv_warn.setBackground(null);
                            }
                        }

                        // State 0 shows the quiet look and then takes this tick's level. A level
                        // of 2 stays at 0 with the green icon. A level of 1 or 3 moves to the
                        // alert branch on the next tick.
                        if (heartRateState == 0) {
                            heartRateState = isHeartRight;
                            tv_autoscroll.setTextColor(Color.TRANSPARENT);
                            tv_heart_rate.setTextColor(Color.BLACK);
                            iv_heart_rate.setVisibility(View.INVISIBLE);
                            ic_high_gray.setImageResource(R.drawable.ic_high_gray);
                            tv_heartrate_up.setTextColor(getResources().getColor(R.color.gray_14));
                            ic_low_gray.setImageResource(R.drawable.ic_low_gray);
                            tv_heartrate_down.setTextColor(getResources().getColor(R.color.gray_14));
                            if (isHeartRight == 2) {
                                heartRateState = 0;
                                iv_heart_rate.setVisibility(View.VISIBLE);
                                iv_heart_rate.setBackgroundResource(R.drawable.ic_survey_green);
                            }
                            if (isHeartRight == 1){

                            }
                        } else if (heartRateState == 1 ||
                                heartRateState == 3) {
                            // Trace for a lasting notice: state 0→1 (quiet), then flag 0≠1 gives
                            // state 1, flag 1 (alert), then flag 1==1 gives 0, 0 (alert), then
                            // quiet again. The alert look shows on two of every three ticks, a
                            // cycle of 1.5 s; level 3 follows the same path.
                            if (heartRateFlag == heartRateState) {
                                heartRateState = 0;
                                heartRateFlag = 0;
                            } else {
                                heartRateState = 1;
                                heartRateFlag++;
                            }
                            iv_heart_rate.setVisibility(View.VISIBLE);
                            tv_autoscroll.setTextColor(Color.BLACK);
                            tv_autoscroll.setText(strmsg);
                            tv_heart_rate.setTextColor(Color.WHITE);
                            iv_heart_rate.setBackgroundResource(R.drawable.ic_survey_orange);
                            iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice);
                            if (isHeartRight == 3){
                                iv_warn.setBackgroundResource(R.drawable.ic_homepage_notice_red);
                            }
                            // Example with limits 110 and 60: a rate of 120 turns the high icon
                            // red, and 55 turns the low icon red. The quiet branch resets both
                            // icons to gray on its next tick.
                            if (heartrate != -1 && heartrate != 0) {
                                if (heartrate > heartrate_up) {
                                    ic_high_gray.setImageResource(R.drawable.ic_high_red);
                                    tv_heartrate_up.setTextColor(getResources().getColor(R.color.orange_click));
                                } else if (heartrate < heartrate_down) {
                                    ic_low_gray.setImageResource(R.drawable.ic_low_red);
                                    tv_heartrate_down.setTextColor(getResources().getColor(R.color.orange_click));
                                }
                            }
                        }
                    }
                });
            }
        };
        // The first run comes after 1 ms and then every 500 ms. The task is kept so that a later
        // showHeartRate(false) can cancel it, and onDestroy cancels the whole Timer.
        if (on_off) {
            heartRateTask = task;
            timer.schedule(task, 1, 500);
        } else if (heartRateTask != null) {
            heartRateTask.cancel();
        }
    }

    /**
     * 绑定Service时创建ServiceConnection对象，可用ServiceConnection对象来进行绑定Service
     * 通过IBinder 对象来中间通信，使得Activity绑定到Service
     */
    ServiceConnection conn = new ServiceConnection() {
        // Continues the start only when the service already holds a BLE connection; otherwise the
        // screen shows a toast and closes. When connected, it shows the device, loads the patch
        // settings from the server, and on success starts the measurement through ECG_ON.
        public void onServiceConnected(ComponentName className, IBinder service) {
            fitPatchService = ((FitPatchService.LocalBinder) service).getService();
            isBleConnected = fitPatchService.isConnected();
            Log.e("------绑定service", "      绑定成功！！！"+isBleConnected);
            if (fitPatchService.isConnected()) {
                fitPatchDevice = fitPatchService.getBleController();
                String ble_name = fitPatchDevice.getDevice().getName();
                List<DBFitPatch> fpAll = FitpatchDaoOpe.queryAll(RealtimeMeasurementActivity.this);
                // A name saved locally for the same MAC address replaces the advertised device
                // name. If several rows match, the last one wins.
                for (int i=0; i<fpAll.size(); i++){
                    if (fitPatchDevice.getDeviceAddress().equals(fpAll.get(i).getDeviceAdress())){
                        ble_name = fpAll.get(i).getDeviceName();
                    }
                }
                tv_ble_name.setText(ble_name);
                iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
                // The stop icon shows at once, because the measurement starts automatically once
                // the settings load.
                iv_startorstop.setBackgroundResource(R.drawable.ic_homepage_stop);

                new FitPatchSettingService(RealtimeMeasurementActivity.this).getFitpatchSetting(fitPatchDevice.getDeviceAddress(), new ResultCallback<AsynClient.Response2>() {
                    @Override
                    public void onSuccess(AsynClient.Response2 response2) {
                        Log.e(TAG, "获取心贴设置信息 成功");
                        fitpatchModel = response2.parseAs(FitpatchModel.class);
                        // isChecked is still false here, so this ECG_ON call takes the start
                        // branch.
                        isrunning = true;
                        ECG_ON();
                    }
                    @Override
                    public void onFailure(String s, Throwable throwable) {
                        Log.e(TAG, "获取心贴设置信息  失败");
                        Toast.makeText(RealtimeMeasurementActivity.this, getString(R.string.net_request_fail), Toast.LENGTH_SHORT).show();
                        // Without the patch settings no record can be built, so the screen closes.
                        RealtimeMeasurementActivity.this.finish();
                    }
                });
            } else {
                Toast.makeText(RealtimeMeasurementActivity.this, getString(R.string.back_homepage_connect_device), Toast.LENGTH_SHORT).show();
                RealtimeMeasurementActivity.this.finish();
            }
        }
        // Clears the service reference. Later timer ticks and clicks then have no service to read.
        public void onServiceDisconnected(ComponentName className) {
            Log.e("------绑定service", "      绑定失败！！！");
            fitPatchService = null;
            isBleConnected = false;
        }
    };

    /**
     * Switches between start and stop depending on isChecked. On every call it first makes sure
     * the waveform view exists. Without a connection and with no measurement running, it only
     * shows a toast.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void ECG_ON() {
        if (isHaveWaveSurfaceView == false) {
            if (fitPatchService.isConnected() || isChecked) {
                waveSurfaceView = new WaveSurfaceView(RealtimeMeasurementActivity.this, fitPatchService, isOpenPACE);
                LinearLayout.LayoutParams wparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                waveSurfaceView.setLayoutParams(wparams);
                ll_ecg_show.addView(waveSurfaceView);
                isHaveWaveSurfaceView = true;
            }else {
                Toast.makeText(this, getString(R.string.connect_device_fail),Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // This single zero byte is sent with ConfigReadCommand in the start chain.
        final byte[] work_mode = new byte[]{0};
        byte[] ecg_power = new byte[1];
        // Stop: shows the upload wait dialog, freezes the elapsed time, and sends SetTimeCommand
        // with power 0 for the current ecgId. testEnd then starts on a new thread without waiting
        // for the BLE answer, so closing the record does not depend on the patch replying.
        if (isChecked) {
            LoadingDialog.createLoadingDialog(this, getString(R.string.updating_ecgdata_wait));
            ecg_power[0] = 0;
            showHeartRate(false);
            fitPatchDevice.sendCommand(new BleCommands.SetTimeCommand(ecg_power, ecgId),
                    new BleDevice.BleCallback<BleDevice.BleResponse>() {
                        @Override
                        public void onSuccess(BleDevice.BleResponse response) {}
                        @Override
                        public void onFailure(Throwable throwable) {
                            try{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(RealtimeMeasurementActivity.this,getString(R.string.ble_error),Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }catch (Throwable throwable1) {
                                throwable1.printStackTrace();
                            }
                        }
                    });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    testEnd();
                }
            }).start();
            Log.e("--- ---", "  ECG测量结束");
        }else {
            // Start: power byte 1. The BLE commands are sent only after the server has assigned an
            // ecgId.
            ecg_power[0] = 1;
            getEcgID(ecg_power, work_mode);
            Log.e("--- ---", "  ECG测量开始");
        }
    }

    /**
     * Creates the server ECG record with status 1 and no end time, then runs a strictly nested BLE
     * chain: RawAckCommand with the PACE byte, ConfigReadCommand, then SetTimeCommand with power
     * and ecgId. Only after the last one succeeds is detection started. A failure at any BLE step
     * shows a toast and closes the screen.
     */
    private void getEcgID(final byte[] ecg_power, final byte[] work_mode) {

        // One timestamp fills both the measurement begin and the upload begin, so the two always
        // match.
        nowDate = new Date();
        EcgDataModel ecgModel = new EcgDataModel();
        ecgModel.dataversion = 1;
        ecgModel.timebegin = TimeFormatUtils.formatDateTime(nowDate);      // 检查开始时间
        ecgModel.timeend = null;            // 检查结束时间
        ecgModel.timeuploadbegin = TimeFormatUtils.formatDateTime(nowDate);   // 上传开始时间
        ecgModel.timeuploadend = null;     // 上传结束时间
        ecgModel.timeanalysis = 1000;

        ecgModel.type = 1;
        ecgModel.samplingrate = 1;
        ecgModel.resolution = 1.0f;
        ecgModel.channelcount = 1;
        ecgModel.channelname = "PH1";
        ecgModel.birthday = birthday;
        ecgModel.gender = 1;

        ecgModel.race = 1;
        ecgModel.ispregnancy = 0;
        ecgModel.autoanalysisquality = 0;
        ecgModel.status = 1;
        ecgModel.appversion = "1.6";
        ecgModel.appostype = 1;
        ecgModel.apposversion = Build.VERSION.SDK_INT +"";
        ecgModel.apposnetwork = "中国移动";
        ecgModel.agentCode = PrefsHelper.getAgentCode(RealtimeMeasurementActivity.this);

        // fitpatchModel must be loaded before this point. onServiceConnected calls ECG_ON only
        // from the settings success callback.
        ecgModel.fpserialnumber = fitpatchModel.serialnumber;
        ecgModel.fpfirmwareversion = fitpatchModel.firmwareversion;
        ecgModel.fpbluetoothname = fitpatchModel.name;
        ecgModel.fpmodel = fitpatchModel.model;
        ecgModel.fphighpassfiltervalue = fitpatchModel.highpassfiltervalue.shortValue();
        ecgModel.fpnotchfilter = fitpatchModel.powerfrequencyfilter.shortValue();

        new EcgDataService(this).addEcgData(userId, ecgModel, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response2) {
                EcgDataModel ecgDataModel = response2.parseAs(EcgDataModel.class);
                ecgId = ecgDataModel.id;
                String timebegin = ecgDataModel.timebegin;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
                try {
                    sdf.parse(timebegin);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The stored token is handed to startRealtimeMeasure together with the new ecgId.
                final String token = PrefsHelper.getToken(RealtimeMeasurementActivity.this);
                Log.e("////////////////////   ", ecgId + " ");
                // The first BLE command tells the patch whether pacemaker detection is on: 1 when
                // isOpenPACE is true, otherwise 0.
                byte[] commandBytes = new byte[]{0};
                if (isOpenPACE) {
                    commandBytes[0] = 1;
                } else {
                    commandBytes[0] = 0;
                }
                fitPatchDevice.sendCommand(new BleCommands.RawAckCommand(commandBytes), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                    @Override
                    public void onSuccess(BleDevice.BleResponse response) {
                        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigReadCommand(work_mode), new BleDevice.BleCallback<BleDevice.BleResponse>() {
                            @Override
                            public void onSuccess(BleDevice.BleResponse response) {
                                byte[] response_byte = response.getPayload();
                                Log.e("Success SysSetWorkMode", " " + response_byte[0]);
                                fitPatchDevice.sendCommand(new BleCommands.SetTimeCommand(ecg_power, ecgId),
                                        new BleDevice.BleCallback<BleDevice.BleResponse>() {
                                            @Override
                                            public void onSuccess(BleDevice.BleResponse response) {
                                                byte[] response_byte_power = response.getPayload();
                                                Log.e("Success SetEcgPower", " " + response_byte_power[0]);
                                                // 将EcgType和WorkModel状态存数据库
                                                List<DBFitPatch> list = FitpatchDaoOpe.queryForMac(RealtimeMeasurementActivity.this, fitPatchDevice.getDeviceAddress());
                                                // Marks the first local row for this MAC as
                                                // measuring, with ecgType 1, workModel 0 and the
                                                // current PACE state. testEnd sets ecgType back to
                                                // 0.
                                                DBFitPatch dbFitPatch = list.get(0);
                                                dbFitPatch.setWorkModel(0);
                                                dbFitPatch.setEcgType(1);
                                                if (isOpenPACE){
                                                    dbFitPatch.setEcgPACEState(1);
                                                }else {
                                                    dbFitPatch.setEcgPACEState(0);
                                                }
                                                FitpatchDaoOpe.insertData(RealtimeMeasurementActivity.this, dbFitPatch);

                                                // The UI timer starts before detection starts, so
                                                // the first ticks may show "--" until an average
                                                // heart rate exists.
                                                showHeartRate(true);
                                                if (heartrate_up == -1) {
                                                    heartrate_up = 110;
                                                }
                                                if (heartrate_down == -1) {
                                                    heartrate_down = 60;
                                                }
                                                // A difference of 16 or fewer years between today
                                                // and the birth date gives 1. For example, 16 gives
                                                // 1 and 17 gives 0. A parse failure leaves it at 0.
                                                int ischild = 0;
                                                if (userModel != null) {
                                                    String birthday = userModel.dateofbirth;
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");
                                                    Date date = null;
                                                    try {
                                                        Date today = new Date();
                                                        date = sdf.parse(birthday);
                                                        if (today.getYear() - date.getYear() <= 16) {
                                                            ischild = 1;
                                                        }
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // A highpassfiltervalue byte of 1 selects 0.5f, and
                                                // any other value keeps 0.05f. The notch value is
                                                // the powerfrequencyfilter byte widened to short.
                                                // Without a model, the call uses 50 and 0.5f.
                                                if (fitpatchModel != null) {
                                                    float high_pass = 0.05f;
                                                    if (fitpatchModel.highpassfiltervalue.byteValue() == 1) {
                                                        high_pass = 0.5f;
                                                    }
                                                    fitPatchService.startRealtimeMeasure(token, userId, ecgId, nowDate,
                                                            (short) heartrate_up,(short) heartrate_down,
                                                            (short) fitpatchModel.powerfrequencyfilter.byteValue(),
                                                            high_pass, (byte) ischild, detectHandler,isOpenPACE);
                                                } else {
                                                    fitPatchService.startRealtimeMeasure(token, userId, ecgId, nowDate,
                                                            (short) heartrate_up,(short) heartrate_down,
                                                            (short) 50, 0.5f, (byte) ischild, detectHandler,isOpenPACE);
                                                }
                                                // isChecked turns true only after the full start
                                                // chain has succeeded. The next ECG_ON call then
                                                // takes the stop branch.
                                                // On the UI thread, where a stop tapped or
                                                // confirmed during the start is carried out now.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        isChecked = true;
                                                        if (!isrunning) ECG_ON();
                                                    }
                                                });
                                                // From here on, detected events reach detectHandler,
                                                // which filters them into list_eventInfo for the
                                                // timer. testEnd removes the handler.
                                                fitPatchService.addDetectHandler(detectHandler);
                                            }
                                            @Override
                                            public void onFailure(Throwable throwable) {
                                                try{
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(RealtimeMeasurementActivity.this,getString(R.string.ble_error), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    RealtimeMeasurementActivity.this.finish();
                                                    Log.e("Failure SetEcgPower", " " + throwable.toString());
                                                }catch (Throwable throwable1) {
                                                    throwable1.printStackTrace();
                                                }
                                            }
                                        });
                            }
                            @Override
                            public void onFailure(Throwable throwable) {
                                try{
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(RealtimeMeasurementActivity.this,getString(R.string.ble_error),Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    RealtimeMeasurementActivity.this.finish();
                                }catch (Throwable throwable1) {
                                    throwable1.printStackTrace();
                                }
                            }
                        });
                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        try{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RealtimeMeasurementActivity.this,getString(R.string.ble_error),Toast.LENGTH_SHORT).show();
                                }
                            });
                            RealtimeMeasurementActivity.this.finish();

                        }catch (Throwable throwable1) {
                            throwable1.printStackTrace();
                        }
                    }
                });
            }
            // "Network" errors close the screen. Otherwise the body is parsed as an HttpException:
            // code 1001 shows an account-not-activated notice, and any other code offers to end an
            // earlier unfinished measurement and then retry the start.
            @Override
            public void onFailure(final String error,Throwable throwable) {
                if (error.contains("Network")) {
                    ToastUtils.showToast(RealtimeMeasurementActivity.this,getString(R.string.net_error_mesure_fail));
                    RealtimeMeasurementActivity.this.finish();
                } else {
                    HttpException httpException = Json.fromJson(error, HttpException.class);
                    if (httpException.errorCode == 1001) {
                        final OneButtonDialog tipsDialog = new OneButtonDialog(RealtimeMeasurementActivity.this,
                                getString(R.string.remind),getString(R.string.account_not_activate),getString(R.string.I_know));
                        tipsDialog.show();
                        tipsDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                RealtimeMeasurementActivity.this.finish();
                            }
                        });
                    } else {
                        final CommonDialog addEcgDialog = new CommonDialog(RealtimeMeasurementActivity.this,
                                getString(R.string.remind), getString(R.string.history_measurment),
                                getString(R.string.end_measurment),getString(R.string.cancel));
                        addEcgDialog.show();
                        addEcgDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                // ErrorService pulls the earlier record out of the error text. It
                                // is marked status 2 and given an end time of one second per
                                // locally stored record, so 45 records give an end 45 000 ms after
                                // its begin.
                                ErrorService errorService = new ErrorService(RealtimeMeasurementActivity.this);
                                errorService.addEcgError(error);
                                EcgDataModel errorecgDataModel = errorService.ecgDataModel;
                                final long old_ecgId = errorecgDataModel.id;
                                errorecgDataModel.status = 2;
                                List<DBRecord> dbRecord_list = RecordDaoOpe.queryForRecordId(RealtimeMeasurementActivity.this, old_ecgId);
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    errorecgDataModel.timeend = TimeFormatUtils.formatTimestamp(df.parse(errorecgDataModel.timebegin).getTime() + dbRecord_list.size()*1000);
                                } catch (ParseException e2) {
                                    e2.printStackTrace();
                                }
                                // A type 1 record with 2 to 29 local records is deleted on the
                                // server. 0, 1 or 30 and more records, or another type, close the
                                // record with the computed end time.
                                if (dbRecord_list.size() < 30 && dbRecord_list.size() > 1 && errorecgDataModel.type == 1) {
                                    new EcgDataService(RealtimeMeasurementActivity.this).deleteEcgData(old_ecgId, new ResultCallback<AsynClient.Response2>() {
                                        @Override
                                        public void onSuccess(AsynClient.Response2 response2) {
                                            fitPatchService.clearCachedData(RealtimeMeasurementActivity.this, old_ecgId);
                                            // isChecked is still false, so this call retries the
                                            // start and creates a new record.
                                            RealtimeMeasurementActivity.this.ECG_ON();
                                            addEcgDialog.dismiss();
                                        }
                                        @Override
                                        public void onFailure(String s, Throwable throwable) {
                                            ToastUtils.showToast(RealtimeMeasurementActivity.this,getString(R.string.net_error_mesure_fail));
                                            addEcgDialog.dismiss();
                                            RealtimeMeasurementActivity.this.finish();

                                        }
                                    });
                                }else {
                                    new EcgDataService(RealtimeMeasurementActivity.this).closeEcgMeasure(errorecgDataModel.id,errorecgDataModel, new ResultCallback<AsynClient.Response2>() {
                                        @Override
                                        public void onSuccess(AsynClient.Response2 response2) {
                                            fitPatchService.clearCachedData(RealtimeMeasurementActivity.this, old_ecgId);
                                            RealtimeMeasurementActivity.this.ECG_ON();
                                            addEcgDialog.dismiss();
                                        }
                                        @Override
                                        public void onFailure(String s, Throwable throwable) {
                                            ToastUtils.showToast(RealtimeMeasurementActivity.this,getString(R.string.net_error_mesure_fail));
                                            addEcgDialog.dismiss();
                                            RealtimeMeasurementActivity.this.finish();
                                        }
                                    });
                                }
                            }
                            @Override
                            public void doCancel() {
                                // Cancelling leaves the earlier record open and closes this
                                // screen.
                                addEcgDialog.dismiss();
                                RealtimeMeasurementActivity.this.finish();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Receives detection callbacks from the service between addDetectHandler at the end of the
     * start chain and removeDetectHandler in testEnd. Only event begin and end change state here;
     * the total statistic is logged and the other callbacks do nothing.
     */
    private DetectHandler detectHandler = new DetectHandler(){

        @Override
        public void onDetectQRS(QrsInfo qrsInfo) {
        }

        @Override
        public void onDetectEventBegin(EventInfo eventInfo) {
            //判断事件状态，将预警设置中开启的事件存入list_eventInfo，未列出的事件类型直接存入
            boolean keepEvent = false;
            // Each listed type is kept only when its isOff flag is true. Types 9 and 10 share one
            // flag, and so do 11, 12 and 13. Unlisted types such as 1, 2 and 48 are always kept,
            // so red alerts and lead-off tracking do not depend on the alarm settings.
            switch (eventInfo.eventType) {
                case 23:
                    if (isOff[2]){
                        keepEvent = true;
                    }
                    break;
                case 24:
                    if (isOff[3]){
                        keepEvent = true;
                    }
                    break;
                case 21:
                    if (isOff[19]){
                        keepEvent = true;
                    }
                    break;
                case 3:
                    if (isOff[4]){
                        keepEvent = true;
                    }
                    break;
                case 9:
                case 10:
                    if (isOff[8]){
                        keepEvent = true;
                    }
                    break;
                case 11:
                case 12:
                case 13:
                    if (isOff[9]){
                        keepEvent = true;
                    }
                    break;
                case 18:
                    if (isOff[13]){
                        keepEvent = true;
                    }
                    break;
                case 25:
                    if (isOff[14]){
                        keepEvent = true;
                    }
                    break;
                case 4:
                    if (isOff[5]){
                        keepEvent = true;
                    }
                    break;
                case 7:
                    if (isOff[6]){
                        keepEvent = true;
                    }
                    break;
                case 8:
                    if (isOff[7]){
                        keepEvent = true;
                    }
                    break;
                case 14:
                    if (isOff[10]){
                        keepEvent = true;
                    }
                    break;
                case 16:
                    if (isOff[11]){
                        keepEvent = true;
                    }
                    break;
                case 17:
                    if (isOff[12]){
                        keepEvent = true;
                    }
                    break;
                case 32:
                    if (isOff[18]){
                        keepEvent = true;
                    }
                    break;
                case 33:
                    if (isOff[21]){
                        keepEvent = true;
                    }
                    break;
                case 34:
                    if (isOff[22]){
                        keepEvent = true;
                    }
                    break;
                case 20:
                    if (isOff[20]){
                        keepEvent = true;
                    }
                    break;
                case 19:
                    if (isOff[16]){
                        keepEvent = true;
                    }
                    break;
                case 22:
                    if (isOff[17]){
                        keepEvent = true;
                    }
                    break;
                case 26:
                    if (isOff[15]){
                        keepEvent = true;
                    }
                    break;
                default:
                    keepEvent = true;
                    break;
            }
            if (keepEvent) {
                list_eventInfo.add(eventInfo);
            }
        }

        @Override
        public void onDetectEventEnd(EventInfo eventInfo) {
            // Removes the entry with the same arrEventID. An end of type 48 also clears the
            // lead-off flag the timer uses for the automatic stop.
            for (int i=0; i<list_eventInfo.size(); i++) {
                if (list_eventInfo.get(i).arrEventID == eventInfo.arrEventID) {
                    list_eventInfo.remove(i);
                }
                if (eventInfo.eventType == 48){
                    is_lead_off = false;
                }
            }
        }

        @Override
        public void onGetTrend(TrendElement trendElement) {

        }

        @Override
        public void onGetIntervalStatistic(StatisticElement statisticElement) {

        }

        @Override
        public void onGetTotalStatistic(StatisticElement statisticElement) {
            // Only logged. Nothing here stores the statistics.
            Log.e("   ",statisticElement.toString());
        }

        @Override
        public void onGetTotalHRHist(TrendElement.StrHRhist strHRhist) {

        }
    };

    /**
     * Runs on the worker thread started by ECG_ON. It stops detection and then closes the server
     * record with status 2 and the current end time. The result is the report screen, the
     * too-short dialog, or a plain close.
     */
    private void testEnd() {
        final EcgDataModel ecgDataModel = new EcgDataModel();
        // ecgId is cast to int for this model.
        ecgDataModel.id = (int) ecgId;

        ecgDataModel.userid = userId;
        ecgDataModel.dataversion = 1;
        ecgDataModel.timebegin = TimeFormatUtils.formatDateTime(nowDate);      // 检查开始时间
        ecgDataModel.timeend = TimeFormatUtils.formatTimestamp(new Date().getTime());            // 检查结束时间
        ecgDataModel.timeuploadbegin = null;   // 上传开始时间
        ecgDataModel.timeuploadend = null;     // 上传结束时间
        ecgDataModel.timeanalysis = 1000;

        ecgDataModel.type = 1;
        ecgDataModel.samplingrate = 1;
        ecgDataModel.resolution = 1.0f;
        ecgDataModel.channelcount = 1;
        ecgDataModel.channelname = "PH1";
        ecgDataModel.birthday = birthday;
        ecgDataModel.gender = 1;

        ecgDataModel.race = 1;
        ecgDataModel.ispregnancy = 0;
        ecgDataModel.autoanalysisquality = 0;
        ecgDataModel.status = 2;
        ecgDataModel.appversion = "1.6";
        ecgDataModel.appostype = 1;
        ecgDataModel.apposversion = Build.VERSION.SDK_INT +"";
        ecgDataModel.apposnetwork = "中国移动";
        ecgDataModel.agentCode = PrefsHelper.getAgentCode(RealtimeMeasurementActivity.this);

        ecgDataModel.fpserialnumber = fitpatchModel.serialnumber;
        ecgDataModel.fpfirmwareversion = fitpatchModel.firmwareversion;
        ecgDataModel.fpbluetoothname = fitpatchModel.name;
        ecgDataModel.fpmodel = fitpatchModel.model;
        ecgDataModel.fphighpassfiltervalue = fitpatchModel.highpassfiltervalue.shortValue();
        ecgDataModel.fpnotchfilter = fitpatchModel.powerfrequencyfilter.shortValue();
        // Detection stops and the handler is removed before the network call, so no events arrive
        // while the record closes.
        fitPatchService.stopMeasure();
        fitPatchService.removeDetectHandler(detectHandler);

        new EcgDataService(this).closeEcgMeasure(ecgId, ecgDataModel, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response2) {
                // Cleared on success and on failure, so a later ECG_ON would start a new
                // measurement.
                isChecked = false;
                Log.e("//////////测量结束", "  Success ! ");
                // Resets the first local row for this MAC to ecgType 0 and workModel 0, matching
                // the values the start chain wrote.
                List<DBFitPatch> list = FitpatchDaoOpe.queryForMac(RealtimeMeasurementActivity.this, fitPatchDevice.getDeviceAddress());
                DBFitPatch dbFitPatch = list.get(0);
                dbFitPatch.setWorkModel(0);
                dbFitPatch.setEcgType(0);
                FitpatchDaoOpe.insertData(RealtimeMeasurementActivity.this, dbFitPatch);
                // alltime holds whole seconds. For example, 25 seconds shows the too-short dialog
                // and 30 seconds goes to the report.
                if (alltime < 30) {
                    LoadingDialog.hideLoadingDialog();
                    remindDialog();
                } else {
                    // -1 means the 1800-second lead-off timeout caused this stop.
                    // ConfigFlagCommand is sent, and the service disconnects the patch after a
                    // successful answer.
                    if (time_lead_off == -1){
                        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigFlagCommand(),
                                new BleDevice.BleCallback<BleDevice.BleResponse>() {
                                    @Override
                                    public void onSuccess(BleDevice.BleResponse response) {
                                        fitPatchService.disconnectDevice();
                                        Log.e("设备关机 SysPowerManager", "onSuccess  " + EcgEventCodes.bytesToHex( response.getPayload()));
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        Log.e("设备关机 SysPowerManager", "onFailure" + throwable.toString());
                                    }
                                });
                    }
                    LoadingDialog.hideLoadingDialog();
                    Intent intent = new Intent(RealtimeMeasurementActivity.this, ReportActivity.class);
                    // The report screen is opened with the server id of the record just closed.
                    intent.putExtra("ecgId", ecgId);
                    startActivity(intent);
                    RealtimeMeasurementActivity.this.finish();
                }
            }
            @Override
            public void onFailure(String error, Throwable throwable) {
                    LoadingDialog.hideLoadingDialog();
                    isChecked = false;
                    // Only an error equal to "Network" still leads on. With at least 30 seconds,
                    // the report receives ecgId -2 together with the closing model and the user
                    // model instead of a server id.
                    if (error.equals("Network")){
                        if (alltime < 30) {
                            remindDialog();
                        } else {
                            Intent intent = new Intent(RealtimeMeasurementActivity.this, ReportActivity.class);
                            intent.putExtra("ecgId", -2L);
                            intent.putExtra("ecgModel", ecgDataModel);
                            intent.putExtra("userModel", userModel);
                            startActivity(intent);
                            RealtimeMeasurementActivity.this.finish();
                        }
                    }else {
                        RealtimeMeasurementActivity.this.finish();
                    }
                Log.e("测量结束closeEcgMeasure", "  onFailure !  "+ error.toString());
            }
        });
    }

    /**
     * Built anew in each remindDialog call and dismissed by its own button.
     */
    private AlertDialog remindDialog30S;
    /**
     * 时间小于30秒的弹出框
     */
    public void remindDialog() {
        // Not cancelable, so the only way out is the OK button. It starts the delete of the server
        // record and closes the screen without waiting for the answer.
        remindDialog30S = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        remindDialog30S.show();
        remindDialog30S.getWindow().setContentView(R.layout.dialog_remind_layout);
        remindDialog30S.setCancelable(false);
        TextView title = (TextView) remindDialog30S.getWindow().findViewById(R.id.title_msg);
        TextView content = (TextView) remindDialog30S.getWindow().findViewById(R.id.remind_content_msg);
        TextView dialog_ok_btn = (TextView) remindDialog30S.getWindow().findViewById(R.id.dialog_ok_btn);
        LinearLayout dialog_layout = (LinearLayout) remindDialog30S.getWindow().findViewById(R.id.confirm_cancel_button_layout);
        View line = remindDialog30S.getWindow().findViewById(R.id.line);
        title.setVisibility(View.GONE);
        dialog_layout.setVisibility(View.GONE);
        dialog_ok_btn.setVisibility(View.VISIBLE);
        line.setVisibility(View.GONE);
        content.setText(R.string.testTime_too_short);
        TextView dialog_confirm_btn = (TextView) remindDialog30S.getWindow().findViewById(R.id.dialog_confirm_btn);
        dialog_ok_btn.setText(R.string.I_know);
        remindDialog30S.getWindow().findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local ECG file and the stored records are removed only after the server
                // confirms the delete. A failed delete keeps them.
                new EcgDataService(RealtimeMeasurementActivity.this).deleteEcgData(ecgId, new ResultCallback<AsynClient.Response2>() {
                    @Override
                    public void onSuccess(AsynClient.Response2 response2) {
                        EcgFileUtils.deleteEcgFile(ecgId);
                        RecordDaoOpe.deleteByRecordId(RealtimeMeasurementActivity.this, ecgId);
                    }
                    @Override
                    public void onFailure(String s, Throwable throwable) {
                    }
                });
                remindDialog30S.dismiss();
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call in onResume.
        MobclickAgent.onPause(this);
    }

    /**
     * A single timer for the heart-rate task. Cancelling it in onDestroy ends every task scheduled
     * on it.
     */
    Timer timer = new Timer();
    private TimerTask heartRateTask;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first, so no posted UI update starts after teardown. Then the
        // service is unbound and both receivers registered in onCreate are unregistered.
        timer.cancel();
        unbindService(conn);
        unregisterReceiver(fitPatchBroadcastReciver);
        unregisterReceiver(netChangeReciver);
        Log.e("------解绑service","！！！");
    }


}
