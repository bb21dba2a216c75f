/*
 * Drives the app's home screen: it shows the current user, a heart-rate histogram and the state of
 * the bound patch, and opens the measurement screens. On resume it loads the logged-in user, or
 * the server's default user when no ID is stored. After the user loads, it fetches the ECG test
 * list and feeds up to ten average heart rates into the histogram. Each resume also binds
 * FitPatchService and registers a broadcast receiver that updates the device views, and onPause
 * undoes both. When the service connects, the page offers cached records for upload, shows the
 * bound patch, and may reconnect it once. It then runs a chain of BLE commands that checks the
 * work mode and offline data and asks the user what to do.
 */
package com.obvifen.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ble.BleCommands;
import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ble.FitPatchBroadcastReciver;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ble.GattServiceClient;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.ChangeUserActivity;
import com.obvifen.ui.activity.FastMeasurementActivity;
import com.obvifen.ui.activity.FitPatchBindActivity;
import com.obvifen.ui.activity.OfflineMeasurementActivity;
import com.obvifen.ui.activity.RealtimeMeasurementActivity;
import com.obvifen.ui.activity.S_WiFiActivity;
import com.obvifen.ui.component.HeartRateStatisticsView;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.ui.dialog.ThreeButtonDialog;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.ViewAnimUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import utils.BytesReader;

/**
 * 描述：首界面
 */
@SuppressLint("ValidFragment")
public class HomepageFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "HomepageFragment";

    /**
     * Request code passed with the enable-Bluetooth intent and matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private View view;
    private LinearLayout ll_bind_ble;
    private ImageView civ_user_head,
            iv_power,
            iv_warn,
            iv_fitpatch,
            iv_choose_ble;
    private TextView username,
            tv_ss,
            tv_ks,
            tv_lx,
            tv_zengyi,
            tv_zousu,
            tv_ble_name,
            tv_isbound,
            tv_warn;
    /**
     * Filled only by a successful getUser answer; the name and avatar views are built from it.
     */
    private UserModel userModel;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, which is why every
     * measurement button checks it for null before calling isConnected.
     */
    private FitPatchService fitPatchService;
    /**
     * Taken from the system BluetoothManager in onCreateView; the bind row reads isEnabled on it
     * to decide between asking to enable Bluetooth and opening the bind screen.
     */
    private BluetoothAdapter bluetoothAdapter;
    BluetoothManager bluetoothManager;
    /**
     * A new receiver is built and registered on every onResume, and the same instance is
     * unregistered in onPause, so the two calls must stay paired.
     */
    private FitPatchBroadcastReciver fitPatchBroadcastReciver;
    private String mDeviceAddress;
    private String imagePath;
    private List<BluetoothDevice> list_device = new ArrayList<>();
    private HeartRateStatisticsView histogramview;
    private int[] hrData = new int[10];
    /**
     * Static, so its single element keeps its value across page instances. checkFitPatchWorkMode
     * sets it to true when the patch reports an ongoing offline measurement and to false when the
     * patch reports none. While it is true, the avatar cannot change the user and the realtime and
     * fast measurement buttons only show a toast.
     */
    public static final boolean isOffLineTesting[] = {false};
    // isOffLineTesting[0]表示设备是否处于离线测量状态
    private GattServiceClient fitPatchDevice;

    /**
     * Builds the view tree, wires the widgets, marks the page as freshly created for the reconnect
     * logic and gets the Bluetooth adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_homepage, container, false);
        // Must come after inflate, since init looks every widget up through view.
        init();
        // The first service connection after the page is created reconnects the bound patch.
        PrefsHelper.setFirstInHomepage(getContext(), true);


        // The adapter is fetched here, not in onResume, so it is ready before any click can reach
        // onClick.
        bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        return view;
    }

    /**
     * Runs on every return to the page; user loading, service binding and receiver registration
     * all repeat each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // An empty stored user ID means nobody is logged in, so the server's user list is used to
        // find the default user instead.
        if (PrefsHelper.getUserId(getContext()).length() > 0) {
            //获取当前登录用户的信息
            getUser(PrefsHelper.getUserId(getContext()));
        } else {
            //获取默认用户的信息
            getUsers();
        }
        // The service is unbound in onPause, so each resume binds again and onServiceConnected
        // runs again. Only the first run after onCreateView tries to reconnect the patch.
        Intent intent = new Intent(getActivity(), FitPatchService.class);
        getActivity().bindService(intent, conn, Activity.BIND_AUTO_CREATE);

        //注册FitPatch广播接收者
        fitPatchBroadcastReciver = new FitPatchBroadcastReciver(getContext(), iv_fitpatch, tv_ble_name, tv_isbound, iv_power, iv_choose_ble, iv_warn, tv_warn);
        // The receiver gets the status views directly and updates them itself from the service's
        // broadcasts.
        getContext().registerReceiver(fitPatchBroadcastReciver, FitPatchBroadcastReciver.createFilter());

        // Page-start analytics call, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("homepage"); //统计页面
    }

    /**
     * Looks up every widget in the inflated view and routes all clickable ones to this fragment's
     * onClick.
     */
    private void init() {
        list_device = new ArrayList<>();
        civ_user_head = (ImageView) view.findViewById(R.id.civ_user_head);
        iv_power = (ImageView) view.findViewById(R.id.iv_power);
        tv_ble_name = (TextView) view.findViewById(R.id.tv_ble_name);
        tv_isbound = (TextView) view.findViewById(R.id.tv_isbound);
        tv_warn = (TextView) view.findViewById(R.id.tv_warn);
        tv_ss = (TextView) view.findViewById(R.id.tv_ss);
        tv_ks = (TextView) view.findViewById(R.id.tv_ks);
        tv_lx = (TextView) view.findViewById(R.id.tv_lx);
        tv_zengyi = (TextView) view.findViewById(R.id.tv_zengyi);
        tv_zousu = (TextView) view.findViewById(R.id.tv_zousu);
        iv_warn = (ImageView) view.findViewById(R.id.iv_warn);
        // The warning icon starts with no background; only the broadcast receiver, which holds
        // this view, can give it one later.
        iv_warn.setBackground(null);
        iv_fitpatch = (ImageView) view.findViewById(R.id.iv_fitpatch);
        iv_choose_ble = (ImageView) view.findViewById(R.id.iv_choose_ble);
        // The Bluetooth icon starts in the off state until onServiceConnected or the receiver
        // shows a live connection.
        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
        username = (TextView) view.findViewById(R.id.username);
        ll_bind_ble = (LinearLayout) view.findViewById(R.id.ll_bind_ble);
        histogramview = (HeartRateStatisticsView) view.findViewById(R.id.histogramview);

        civ_user_head.setOnClickListener(this);
        tv_ss.setOnClickListener(this);
        tv_ks.setOnClickListener(this);
        tv_lx.setOnClickListener(this);
        tv_zengyi.setOnClickListener(this);
        tv_zousu.setOnClickListener(this);
        ll_bind_ble.setOnClickListener(this);
    }

    /**
     * 获取所有用户列表,设置默认用户名字
     */
    private void getUsers() {
        // The answer body is parsed as a JSON array of users, and getUser is called for every
        // entry whose isdefault flag is set. If no entry has the flag, no user is shown. If
        // several have it, each one is loaded and the last answer to arrive wins.
        new UserService(getContext()).getUserList(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                // An answer that comes after the page has left its activity is dropped; the next
                // page loads again.
                if (!isAdded()) {
                    return;
                }
                Log.d(TAG, "用户列表获取成功");
                String s = response.body.toString();
                // getAsJsonArray throws if the body is not a JSON array, so the server must answer
                // this request with an array.
                JsonArray array = new JsonParser().parse(s).getAsJsonArray();
                Gson gson = new Gson();
                for (JsonElement i : array) {
                    UserModel usermodle = gson.fromJson(i, UserModel.class);
                    if (usermodle.isdefault) {
                        getUser(String.valueOf(usermodle.id));
                    }
                }
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                Log.d(TAG, "throwable==========" + message);
                Log.d(TAG, "用户列表获取失败");
            }
        });
    }

    /**
     * 根据ID获取单个用户信息
     */
    private void getUser(String userId) {
        // This logs the stored ID, which differs from the userId argument when the call comes from
        // getUsers with no logged-in user.
        Log.d(TAG, "userid=======" + PrefsHelper.getUserId(getContext()));
        UserService userService = new UserService(getContext());
        userService.getUser(userId, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                if (!isAdded()) {
                    return;
                }
                Log.e(TAG, "获取用户信息成功");
                // On success the page replaces the user, name and avatar, then chains into the ECG
                // list fetch.
                userModel = response.parseAs(UserModel.class);
                imagePath = userModel.imagepath;
                // First and last name are joined with no separator.
                username.setText(userModel.firstname + userModel.lastname);
                // A null image path shows the bundled placeholder. Otherwise the path is appended
                // to BasicService.IMAGE_URL, and the same placeholder is shown while loading, for
                // an empty URI and on failure, drawn with a corner radius of 120.
                if (imagePath != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R
                            .drawable.ic_test_user)
                            .showImageForEmptyUri(R.drawable.ic_test_user)
                            .showImageOnFail(R.drawable.ic_test_user)
                            .displayer(new RoundedBitmapDisplayer(120)).build();
                    String imageUrl = BasicService.IMAGE_URL + imagePath;
                    Log.d(TAG, "imageUrl====" + imageUrl);

                    ImageLoader.getInstance().displayImage(imageUrl, civ_user_head, options);
                } else {
                    civ_user_head.setImageResource(R.drawable.ic_test_user);
                }
                // The histogram is refreshed only after a user loads successfully; a failed user
                // request leaves the previous chart.
                getEcgDatas();
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                Log.d(TAG, "throwable=======" + message);
                Log.d(TAG, "获取用户信息失败");
            }
        });
    }

    List<EcgDataModel> ecgList = new ArrayList<>();
    List<EcgDataModel> ecgList2 = new ArrayList<>();
    List<EcgDataModel> ecgList4 = new ArrayList<>();
    /**
     * Ten slots for the histogram, filled right to left from the newest server entries by
     * getEcgDatas.
     */
    int[] avgheartrates = new int[10];

    //获取用户的心电测试列表
    private void getEcgDatas() {
        Log.d(TAG, "userid=======" + PrefsHelper.getUserId(getContext()));
        EcgDataService ecgDataService = new EcgDataService(getContext());
        // Every answer rebuilds ecgList and the histogram data from scratch.
        ecgDataService.getEcgDatas(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                Log.e(TAG, "心电测试列表获取成功" + response.body.toString());
                String s = response.body.toString();
                JsonArray array = new JsonParser().parse(s).getAsJsonArray();
                Gson gson = new Gson();
                // Cleared first so repeated loads don't pile old entries onto new ones.
                ecgList.clear();
                for (JsonElement i : array) {
                    EcgDataModel ecgDataModel = gson.fromJson(i, EcgDataModel.class);
                    ecgList.add(ecgDataModel);
                }
                // -1 marks a slot with no test behind it, as opposed to 0, which marks a test
                // without an average heart rate.
                avgheartrates = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                // An empty list leaves all ten slots at -1.
                if (ecgList.size() != 0) {
                    // Entry i of the server list goes to slot 9 - i, so the first entry lands in
                    // the last slot. For example, entries with averages 70, null and 80 give [-1,
                    // -1, -1, -1, -1, -1, -1, 80, 0, 70].
                    for (int i = 0, j = 9; i <= ecgList.size() - 1; j--, i++) {
                        // Both conditions fail together after ten entries, so at most the first
                        // ten server entries are charted.
                        if (j >= 0 && i < 10) {
                            if (ecgList.get(i).avgheartrate != null) {
                                avgheartrates[j] = ecgList.get(i).avgheartrate;
                            } else {
                                avgheartrates[j] = 0;
                            }
                        } else {
                            break;
                        }
                    }
                }
                // The histogram gets the whole ten-slot array, with the -1 placeholders included.
                histogramview.upData(avgheartrates);
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                Log.d(TAG, "心电测试列表获取失败");
            }
        });
    }

    //点击控件后跳转到其他 Activity
    @Override
    public void onClick(View v) {
        // Each measurement button checks, in order: the service is connected, the power icon has a
        // background (the patch is initialized), no offline measurement is running where that
        // matters, and the network is up.
        switch (v.getId()) {
            case R.id.ll_bind_ble:
                // Turns the adapter state into 1 for on and 0 for off; only 0 triggers the system
                // enable request.
                int flag = bluetoothAdapter.isEnabled() ? 1 : 0;
                //打开本地蓝牙权限
                if (flag == 0) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's answer comes back through onActivityResult, which opens the bind
                    // screen unless the request was cancelled.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    startActivity(new Intent(getContext(), FitPatchBindActivity.class));
                }
                break;

            case R.id.civ_user_head:
                // Changing user is refused while the patch is running an offline measurement.
                if (isOffLineTesting[0]) {
                    Toast.makeText(getContext(), getString(R.string.mesuring_not_changeuser), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(getContext(), ChangeUserActivity.class));
                }
                break;

            case R.id.tv_ss:
                // Until onServiceConnected sets fitPatchService, the patch counts as not connected.
                if (fitPatchService == null || !fitPatchService.isConnected()) {
                    final OneButtonDialog ble_disConnected = new OneButtonDialog(getContext(), getResources().getString(R.string.remind), getResources().getString(R.string.ble_disconnect), getResources().getString(R.string.I_know));
                    ble_disConnected.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            ble_disConnected.dismiss();
                        }
                    });
                    ble_disConnected.show();
                } else if (iv_power.getBackground() == null) {
                    Toast.makeText(getContext(), getString(R.string.wait_ble_initialize), Toast.LENGTH_SHORT).show();
                } else if (isOffLineTesting[0]) {
                    Toast.makeText(getContext(), getString(R.string.offline_measuring_not_realtime), Toast.LENGTH_SHORT).show();
                } else if (NetworkUtils.isNetworkAvailable(getContext())) {
                    startActivity(new Intent(getContext(), RealtimeMeasurementActivity.class));
                } else {
                    showNetPro();
                }

                break;
            // Same gate order as the realtime button; only the offline-measurement toast text
            // differs.
            case R.id.tv_ks:
                // start 快速测量
                if (fitPatchService == null || !fitPatchService.isConnected()) {
                    final OneButtonDialog ble_disConnected = new OneButtonDialog(getContext(), getResources().getString(R.string.remind), getResources().getString(R.string.ble_disconnect), getResources().getString(R.string.I_know));
                    ble_disConnected.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            ble_disConnected.dismiss();
                        }
                    });
                    ble_disConnected.show();
                } else if (iv_power.getBackground() == null) {
                    Toast.makeText(getContext(), getString(R.string.wait_ble_initialize), Toast.LENGTH_SHORT).show();
                } else if (isOffLineTesting[0]) {
                    Toast.makeText(getContext(), getString(R.string.offline_measuring_not_fast), Toast.LENGTH_SHORT).show();
                } else if (NetworkUtils.isNetworkAvailable(getContext())) {
                    startActivity(new Intent(getContext(), FastMeasurementActivity.class));
                } else {
                    showNetPro();
                }
                // end
                break;
            // Unlike the other two buttons, this one has no offline-measurement check, so the
            // offline screen opens even while an offline measurement is running.
            case R.id.tv_lx:
                if (fitPatchService == null || !fitPatchService.isConnected()) {
                    final OneButtonDialog ble_disConnected = new OneButtonDialog(getContext(), getResources().getString(R.string.remind), getResources().getString(R.string.ble_disconnect), getResources().getString(R.string.I_know));
                    ble_disConnected.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            ble_disConnected.dismiss();
                        }
                    });
                    ble_disConnected.show();
                } else if (iv_power.getBackground() == null) {
                    Toast.makeText(getContext(), getString(R.string.wait_ble_initialize), Toast.LENGTH_SHORT).show();
                } else if (NetworkUtils.isNetworkAvailable(getContext())) {
                    startActivity(new Intent(getContext(), OfflineMeasurementActivity.class));
                } else {
                    showNetPro();
                }

                break;
        }
    }

    //展示网络异常的对话框
    private void showNetPro() {
        // Goes through runOnUiThread so the dialog is built on the UI thread whichever thread
        // calls this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final OneButtonDialog netDialog = new OneButtonDialog(getContext(), getString(R.string.remind), getString(R.string.neterror_not_start_measure), getString(R.string.I_know));
                netDialog.show();
                netDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        netDialog.dismiss();
                    }
                });
            }
        });
    }

    //开启与断开蓝牙响应,并且监听绑定按钮
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request is handled. RESULT_CANCELED shows a reminder, and any
        // other result code opens the bind screen.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                final OneButtonDialog bluetoothNotOpenDialog = new OneButtonDialog(getContext(), getResources().getString(R.string.remind), getResources().getString(R.string.phone_ble_off), getResources().getString(R.string.I_know));
                bluetoothNotOpenDialog.show();
                bluetoothNotOpenDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        bluetoothNotOpenDialog.dismiss();
                    }
                });
            } else {
                startActivity(new Intent(getContext(), FitPatchBindActivity.class));
            }
        }
    }

    //主界面上获取心电测试历史数据,更新
    private void showOnUIUpdataEcgData(final long updataEcgId) {
        // With no network nothing happens, and the cached record stays for a later service
        // connection to offer again.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            // -1 is the caller's sign that no cached record exists.
            if (updataEcgId != -1) {
                // Local records stored under this ECG ID; their count decides below whether the
                // measurement is worth keeping.
                final List list_ecg = RecordDaoOpe.queryForRecordId(getContext(), updataEcgId);
                final EcgDataService ecgDataService = new EcgDataService(getContext());
                ecgDataService.getAuditState(updataEcgId, new ResultCallback<AsynClient.Response2>() {
                    @Override
                    public void onSuccess(AsynClient.Response2 response) {
                        if (!isAdded()) {
                            return;
                        }
                        final EcgDataModel ecgDataModel = response.parseAs(EcgDataModel.class);
                        // When the server reports type 1 and fewer than 30 local records exist,
                        // the server entry is deleted and then the local records, without asking.
                        // Otherwise the user chooses between uploading and discarding the cache.
                        if (ecgDataModel.type == 1 && list_ecg.size() < 30) {
                            ecgDataService.deleteEcgData(updataEcgId, new ResultCallback<AsynClient.Response2>() {
                                @Override
                                public void onSuccess(AsynClient.Response2 response) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // Local records are removed only after the server deletion
                                    // succeeds; a failed deletion leaves both in place.
                                    RecordDaoOpe.deleteByRecordId(getContext(), updataEcgId);
                                    ToastUtils.showToast(getContext(), getString(R.string.delete_history_measurement));
                                }

                                @Override
                                public void onFailure(String message, Throwable throwable) {
                                }
                            });
                        } else {
                            // The dialog is posted to the UI thread because the network callback's
                            // thread is not assumed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final CommonDialog hasEcgDataDialog = new CommonDialog(getContext(), getString(R.string.remind), getString(R.string.sure_update_history_ecgdata), getString(R.string.update_history_ecgdata), getString(R.string.not_update_history_ecgdata));
                                    hasEcgDataDialog.show();
                                    hasEcgDataDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                                        @Override
                                        public void doConfirm() {
                                            hasEcgDataDialog.dismiss();
                                            // Confirming hands the upload of the cached data for
                                            // this ECG ID to the service.
                                            fitPatchService.uploadCachedData(updataEcgId, getContext(), getActivity());
                                        }

                                        @Override
                                        public void doCancel() {
                                            // Cancelling has the service drop the cached data for
                                            // this ECG ID instead.
                                            fitPatchService.clearCachedData(getContext(), updataEcgId);
                                            hasEcgDataDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String message, Throwable throwable) {
                        if (!isAdded()) {
                            return;
                        }
                        Log.e("--------- homepage", "     getAuditState");
                        // If the audit-state request fails, the local records for this ID are
                        // deleted anyway and the user is told so.
                        RecordDaoOpe.deleteByRecordId(getContext(), updataEcgId);
                        ToastUtils.showToast(getContext(), getString(R.string.delete_history_measurement));
                    }
                });
            }
        }
    }

    /**
     * Bound in onResume and unbound in onPause; its connect callback is where the device part of
     * the page is set up.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("------绑定service", "      绑定失败！！！");
            // Reset so the click handlers treat the patch as unreachable until the next
            // connection.
            fitPatchService = null;
        }

        //更新控件状态,检查工作模式
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder, which only works when the service
            // runs in the same process as this page.
            fitPatchService = ((FitPatchService.LocalBinder) service).getService();
            // the logged-in user's first record with cached data not uploaded, or -1 for none
            String userId = PrefsHelper.getUserId(getContext());
            // No stored user gives an empty list. Otherwise the user's records not yet uploaded
            // are queried, which needs the stored ID to be numeric for parseLong.
            List<DBRecord> cached = userId.isEmpty() ? new ArrayList<DBRecord>() : RecordDaoOpe.queryForIsUpdated(getContext(), false, Long.parseLong(userId));
            // Only the first cached record is offered; others wait for later connections.
            showOnUIUpdataEcgData(cached.isEmpty() ? -1 : cached.get(0).getEcgId());
            // A stored address of "-1" means no patch has been bound, so the page prompts the user
            // to bind one.
            String address = PrefsHelper.getBleAddress(getContext());
            String deviceName = "";
            if (address.equals("-1")) {
                tv_ble_name.setText(R.string.click_bind_device);
                iv_fitpatch.setBackgroundResource(R.drawable.ic_bind_small_gray);
                // The bind prompt flashes, with an argument of 1000, until a bound address is
                // found and stopFlash is called in the other branch.
                ViewAnimUtils.startFlash(tv_ble_name, 1000);
                iv_choose_ble.setBackground(null);
                tv_isbound.setText(" ");
            } else {
                ViewAnimUtils.stopFlash(tv_ble_name);
                // The display name comes from the local patch table by MAC address; if there is no
                // row, or the row's name is empty or null, the label is blank.
                List<DBFitPatch> list = FitpatchDaoOpe.queryForMac(getContext(), address);
                if (list.size() != 0) {
                    deviceName = list.get(0).getDeviceName();
                }
                deviceName = TextUtils.isEmpty(deviceName) ? "" : deviceName;
                tv_ble_name.setText(deviceName);
                // The controller is used only when the service reports a connection and also
                // returns a non-null controller. checkFitPatchWorkMode depends on fitPatchDevice
                // being set first.
                if (fitPatchService.isConnected() && fitPatchService.getBleController() != null) {
                    fitPatchDevice = fitPatchService.getBleController();
                    tv_isbound.setText(R.string.device_connect);
                    iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth);
                    checkFitPatchWorkMode();
                } else {
                    // A reconnect is tried only on the first service connection after
                    // onCreateView; clearing the flag keeps later resumes from starting it again.
                    if (PrefsHelper.isFirstInHomepage(getContext())) {
                        PrefsHelper.setFirstInHomepage(getContext(), false);
                        iv_choose_ble.setBackgroundResource(R.drawable.ic_blueteeth_off);
                        tv_isbound.setText(R.string.device_not_connect);
                        // connectDevice returns before the link is ready, so the thread below
                        // polls for the controller.
                        fitPatchService.connectDevice(address);
                        // The loop polls every 500 ms off the UI thread and gives up after the
                        // 10th check or once the page has left its activity, so it waits at most
                        // about 5 s for the controller. If the connection succeeds, the work-mode
                        // check runs from there. On timeout nothing else is done.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int num = 0;
                                while (true) {
                                    num++;
                                    try {
                                        // An interrupt is only logged; the loop goes on and still
                                        // ends by its count.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (fitPatchService.isConnected() && fitPatchService.getBleController() != null) {
                                        fitPatchDevice = fitPatchService.getBleController();
                                        // This call is made on the polling thread; the dialogs it
                                        // may show are posted to the UI thread.
                                        checkFitPatchWorkMode();
                                        break;
                                    } else if (num == 10 || !isAdded()) {
                                        break;
                                    }
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    };

    /**
     * 描述：判定设备工作模式的方法
     */
    private void checkFitPatchWorkMode() {
        // This requires fitPatchDevice to have been set from the service's controller before it
        // is called.
        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigPingCommand(), new BleDevice.BleCallback<BleDevice
                .BleResponse>() {
            // The first byte of the ping answer, read unsigned as 0 to 255, is the patch's work
            // mode.
            @Override
            public void onSuccess(BleDevice.BleResponse bleResponse) {
                int workMode = new BytesReader(bleResponse.getPayload()).readByte() & 0xFF;
                Log.e("onSuccess WorkMode", workMode + " ");
                // Mode 2 is the offline mode, and the page then asks whether a measurement is
                // running. Any other value goes straight to the offline-data check.
                if (workMode == 2) { // 确定设备处于脱机模式
                    fitPatchDevice.sendCommand(new BleCommands.SyncRequestCommand(), new BleDevice
                            .BleCallback<BleDevice.BleResponse>() {
                        @Override
                        public void onSuccess(BleDevice.BleResponse response) {
                            // The first byte of the sync answer; 1 means an offline measurement is
                            // running.
                            int isPower = new BytesReader(response.getPayload()).readByte() & 0xFF;
                            Log.e("onSuccess  GetEcgPower ", "  " + isPower);
                            if (isPower == 1) {
                                // The flag is set before the dialog so the buttons are blocked
                                // even if the user cancels it.
                                isOffLineTesting[0] = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final CommonDialog stopOffline = new CommonDialog(getContext(), getString(R.string.remind), getString(R.string.offline_measuring_only_offline), getString(R.string.in_offline_measuring), getString(R.string.cancel));
                                        stopOffline.show();
                                        stopOffline.setClicklistener(new CommonDialog.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                stopOffline.dismiss();
                                                // Confirming takes the user to the offline
                                                // measurement screen.
                                                Intent intent = new Intent(getContext(), OfflineMeasurementActivity
                                                        .class);
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void doCancel() {
                                                stopOffline.dismiss();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // With no measurement running, the flag is cleared and any stored
                                // offline data is offered for handling.
                                isOffLineTesting[0] = false;
                                checkOfflineData();
                            }
                        }

                        // A failed sync request leaves the flag as it was and stops the chain
                        // here.
                        @Override
                        public void onFailure(Throwable e) {
                        }
                    });
                } else { // 确定设备是否处于实时模式
                    // Offline data is checked in every mode other than 2 as well.
                    checkOfflineData();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed ping ends the chain; nothing else is checked until the next service
                // connection.
                Log.e("onFailure WorkMode", throwable.toString() + " ");
            }
        });
    }

    /**
     * 描述：检测离线数据使用的方法
     */
    private void checkOfflineData() {
        // Asks the patch how much offline data it holds and prompts the user when that amount is
        // positive.
        fitPatchDevice.sendCommand(new BleConfigCommands.ConfigSyncCommand(), new BleDevice.BleCallback<BleDevice
                .BleResponse>() {
            @Override
            public void onSuccess(BleDevice.BleResponse bleResponse) {
                byte[] bytes = bleResponse.getPayload();
                // The first four payload bytes form a big-endian count, so the payload needs at
                // least four bytes. For example, bytes 0, 0, 1, 2 give 258.
                int offLineDaysCnt = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8)
                        | ((bytes[3] & 0xff));
                Log.e(" onSuccess ", "SysCheckOfflineData     " + offLineDaysCnt);
                // Zero or a negative value, which a set top bit would give, shows nothing.
                if (offLineDaysCnt > 0) { // 如果有未处理的离线数据，提示用户处理
                    chooseDealOfflineData();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(" onFailure ", "SysCheckOfflineData");
            }
        });

    }

    /**
     * 描述：离线数据提示选择设置使用的方法
     */
    private void chooseDealOfflineData() {
        // Reached from a BLE callback, so the dialog is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The three buttons map to upload through Wi-Fi setup, leave the data for now, or
                // delete it after a second confirmation.
                final ThreeButtonDialog deleteHistory = new ThreeButtonDialog(getContext(), getString(R.string
                        .history_ecgdata), getString(R.string.sure_updata_history_offline_ecgdata), getString(R.string
                        .updata_history_offline_ecgdata), getString(R.string.not_deal), getString(R.string
                        .delete_history_offline_ecgdata));
                deleteHistory.show();

                deleteHistory.setClicklistener(new ThreeButtonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        deleteHistory.dismiss();
                        // Upload doesn't send data from here; it only offers to open the Wi-Fi
                        // setup screen.
                        setBaseWiFi();
                    }

                    @Override
                    public void doCenter() {
                        deleteHistory.dismiss();
                    }

                    @Override
                    public void doCancel() {
                        deleteHistory.dismiss();
                        // Deleting the patch's data needs a second yes, because the clear command
                        // goes straight to the device.
                        final CommonDialog sureDelete = new CommonDialog(getContext(), getString(R.string
                                .delete_history_offline_ecgdata), getString(R.string.sure_delete_device_ecgdata),
                                getString(R.string.yes), getString(R.string.no));
                        sureDelete.show();

                        sureDelete.setClicklistener(new CommonDialog.ClickListenerInterface() {
                            @Override
                            public void doConfirm() {
                                sureDelete.dismiss();
                                // Sends the clear command to the same controller used for the ping
                                // and sync checks.
                                fitPatchDevice.sendCommand(new BleConfigCommands.ConfigClearCommand(), new
                                        BleDevice.BleCallback<BleDevice.BleResponse>() {

                                    @Override
                                    public void onSuccess(BleDevice.BleResponse bleResponse) {
                                        // The success toast goes through runOnUiThread because the
                                        // BLE callback's thread is not assumed.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtils.showToast(getContext(), getString(R.string
                                                        .delete_history_ecgdata_success));
                                            }
                                        });

                                        // A byte array concatenated into a string prints its type
                                        // and hash, not its contents.
                                        Log.e(" onSuccess ", "SysDelOfflineData     " + bleResponse.getPayload());
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        Log.e(" onFailure ", "SysDelOfflineData     " + throwable.toString());
                                    }
                                });
                            }

                            @Override
                            public void doCancel() {
                                sureDelete.dismiss();
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * Called from a dialog button on the UI thread, so the dialog is built directly without
     * runOnUiThread.
     */
    private void setBaseWiFi() {
        final CommonDialog setWifi = new CommonDialog(getContext(), getString(R.string.wifi_need_setting),
                getString(R.string.sure_need_setwifi), getString(R.string.yes), getString(R.string.no));
        setWifi.show();
        setWifi.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // Yes opens the Wi-Fi setup screen before closing the prompt.
                Intent intent = new Intent(getContext(), S_WiFiActivity.class);
                startActivity(intent);
                setWifi.dismiss();
            }

            @Override
            public void doCancel() {
                setWifi.dismiss();
            }
        });
    }

    /**
     * Undoes onResume in the same order of concerns: loading dialog, service binding, receiver and
     * analytics.
     */
    @Override
    public void onPause() {
        super.onPause();
        LoadingDialog.hideLoadingDialog();
        // An ordinary unbind does not call onServiceDisconnected, so fitPatchService keeps its
        // last value while the page is paused.
        getActivity().unbindService(conn);
        Log.e("------解绑service", "！！！");
        // Unregisters the instance made in this cycle's onResume; the next resume registers a
        // fresh one.
        getContext().unregisterReceiver(fitPatchBroadcastReciver);
        // Page-end analytics call, paired with onPageStart in onResume.
        MobclickAgent.onPageEnd("homepage"); //统计页面
    }
}
