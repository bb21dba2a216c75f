/*
 * Lets the user find a nearby FitPatch over Bluetooth LE and bind it. The bound MAC address is
 * kept in PrefsHelper, where "-1" means no device, and a name and address record is kept through
 * FitpatchDaoOpe. FitPatchService is bound in onResume and unbound in onPause, and its connection
 * callback sets fitPatchService and shows the bound or unbound view. Tapping the find label asks
 * for Bluetooth if it is off, then chooseBle drops any earlier binding, scans, and closes the
 * loading dialog after 3.5 s. Tapping a listed device runs bindBleDevice, which waits for the
 * connection and then either saves the binding and closes the page or resets it.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fitpatch蓝牙页面
 */
public class FitPatchBindActivity extends Activity {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Request code that onActivityResult checks to recognise the answer to the system
     * Bluetooth-enable prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private TextView tv_find, tv_remind_content, tv_fitpatch_name, tv_fitpatch_state, tv_list_remind;
    private ImageView cancel_btn, iv_finding;
    private LinearLayout ll_show_list, ll_show_info, ll_finding;
    private ListView listview_fitpatch;
    /**
     * Scan results shown in the list. The same list object is handed to ListAdatper, so changes
     * made here appear after notifyDataSetChanged. A lone entry with rssi -100 is the "nothing
     * found" placeholder.
     */
    private List<BleDevice> list_device;
    private ListAdatper listAdapter;
    private boolean isHasBound = false;
    /**
     * Set in onServiceConnected once the bindService call made in onResume completes; chooseBle
     * and bindBleDevice call it directly.
     */
    private FitPatchService fitPatchService;
    private Animation hyperspaceJumpAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitpatch_bind);
        // init must run before initNotbind, which sets visibility and text on the views that init
        // looks up.
        init();
        initNotbind();
        //初始化蓝牙功能
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The find label's click handler reads this adapter to decide between asking for Bluetooth
        // and scanning.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }


    /**
     * 初始化组件
     */
    private void init() {
        listview_fitpatch = (ListView) findViewById(R.id.listview_fitpatch);
        list_device = new ArrayList<>();
        listAdapter = new ListAdatper(list_device);
        listview_fitpatch.setAdapter(listAdapter);
        ll_show_list = (LinearLayout) findViewById(R.id.ll_show_list);
        ll_show_info = (LinearLayout) findViewById(R.id.ll_show_info);
        ll_finding = (LinearLayout) findViewById(R.id.ll_finding);
        tv_fitpatch_name = (TextView) findViewById(R.id.tv_fitpatch_name);
        tv_fitpatch_state = (TextView) findViewById(R.id.tv_fitpatch_state);
        tv_remind_content = (TextView) findViewById(R.id.tv_remind_content);
        tv_find = (TextView) findViewById(R.id.tv_find);
        tv_list_remind = (TextView) findViewById(R.id.tv_list_remind);
        iv_finding = (ImageView) findViewById(R.id.iv_finding);
        cancel_btn = (ImageView) findViewById(R.id.cancel_btn);
        //旋转动画
        hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                this, R.anim.loading_animation);
        // Both panels start hidden; initNotbind, called right after init, shows the info panel.
        ll_show_list.setVisibility(View.GONE);
        ll_show_info.setVisibility(View.GONE);
        tv_list_remind.setVisibility(View.GONE);
        //关闭页面点击事件
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检查是否已开启蓝牙并搜索
                if (!bluetoothAdapter.isEnabled()) {
                    // When Bluetooth is off, the system prompt is shown and the scan starts from
                    // onActivityResult instead, once the answer comes back with REQUEST_ENABLE_BT.
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent,
                            REQUEST_ENABLE_BT);
                } else {
                    chooseBle();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //绑定服务
        Intent mServiceIntent = new Intent(this, FitPatchService.class);
        // Because binding happens on every resume, onServiceConnected runs again each time the
        // page returns and redraws the bound or unbound state from stored data.
        bindService(mServiceIntent, conn, Context.BIND_AUTO_CREATE);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BT) {
            // If the user refuses to turn Bluetooth on, the page closes once the dialog is
            // confirmed.
            if (resultCode == RESULT_CANCELED) {
                final OneButtonDialog bluetoothNotOpenDialog = new OneButtonDialog(FitPatchBindActivity.this, getResources().getString(R.string.remind), getResources().getString(R.string.phone_ble_off), getResources().getString(R.string.I_know));
                bluetoothNotOpenDialog.show();
                bluetoothNotOpenDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        bluetoothNotOpenDialog.dismiss();
                        finish();
                    }
                });
            } else {
                // Any result other than RESULT_CANCELED is taken as Bluetooth now being on.
                chooseBle();
            }
        }
    }

    /**
     * 设置未绑定时页面样式
     */
    private void initNotbind() {
        // Shows the info panel in the not-bound state; a single space is written into the name
        // label.
        ll_show_list.setVisibility(View.GONE);
        ll_show_info.setVisibility(View.VISIBLE);
        ll_finding.setVisibility(View.GONE);
        tv_fitpatch_state.setText(R.string.not_bind_device);
        tv_fitpatch_name.setText(" ");
        tv_remind_content.setText(R.string.remind_info1);
    }

    /**
     * 设置绑定后页面样式
     */
    private void initHasbound(String name) {
        // Same layout as initNotbind, but with the bound label, the given device name and the
        // second remind text.
        ll_show_list.setVisibility(View.GONE);
        ll_show_info.setVisibility(View.VISIBLE);
        ll_finding.setVisibility(View.GONE);
        tv_fitpatch_state.setText(R.string.have_bind_device);
        tv_fitpatch_name.setText(name);
        tv_remind_content.setText(R.string.remind_info2);
    }

    /**
     * 广播搜索并选择蓝牙
     */

    private void chooseBle() {
        ll_show_info.setVisibility(View.GONE);
        ll_show_list.setVisibility(View.VISIBLE);
        tv_list_remind.setVisibility(View.GONE);
        // Clearing the list and showing the loading dialog are posted to the UI thread; the
        // delayed runnable below hides the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list_device.clear();
                listAdapter.notifyDataSetChanged();
                LoadingDialog.createLoadingDialog(FitPatchBindActivity.this, getString(R.string.ble_searching), 0);
            }
        });
        // Starting a search unbinds the current device. Its database record, found by MAC, is
        // deleted and the stored address is reset to "-1" before the scan begins.
        String deviceAdress = PrefsHelper.getBleAddress(FitPatchBindActivity.this);
        if (!deviceAdress.equals("-1")) {
            FitpatchDaoOpe.deleteData(this, FitpatchDaoOpe.queryForMac(FitPatchBindActivity.this, deviceAdress));
            PrefsHelper.setBleAddress(FitPatchBindActivity.this, "-1");
            tv_fitpatch_state.setText(R.string.not_bind_device);
            tv_fitpatch_name.setText(" ");
        }
        //判断设备是否连接蓝牙，连接了就取消
        if (fitPatchService.isConnected()) {
            fitPatchService.disconnectDevice();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The Handler belongs to the thread that runs chooseBle, so this runnable runs there 3500
        // ms later. If nothing was found by then, a placeholder with rssi -100 is added and the
        // remind text shown. The list panel is made visible again if it was hidden in the
        // meantime.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (list_device.size() == 0) {
                    list_device.add(new BleDevice(null, -100));
                    listAdapter.notifyDataSetChanged();
                    tv_list_remind.setVisibility(View.VISIBLE);
                }
                if (ll_show_list.getVisibility() != View.VISIBLE) {
                    ll_show_info.setVisibility(View.GONE);
                    ll_show_list.setVisibility(View.VISIBLE);
                    if (list_device.size() == 1 && list_device.get(0).rssi == -100) {
                        tv_list_remind.setVisibility(View.VISIBLE);
                    } else {
                        tv_list_remind.setVisibility(View.GONE);
                    }

                }
                LoadingDialog.hideLoadingDialog();
            }
        }, 3500);


        // Scan results arrive through this callback on a Bluetooth thread. They are matched,
        // added, sorted and shown on the UI thread, the only one that reads or changes list_device.
        fitPatchService.startScan(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice bleDevice, final int rssi, byte[] bytes) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 找到蓝牙后的回调操作
                        if (bleDevice.getName() != null && bleDevice.getName().contains("FitPatch")) {
                            if (bleDevice.getName() != null && bleDevice.getName().trim().substring(0, 8).equals("FitPatch")) {
                                boolean isExit = false;
                                // The same device is reported many times during a scan. Entries are
                                // matched by MAC address so that each device is listed once; the
                                // placeholder (rssi -100) has no device to match.
                                for (int i = 0; i < list_device.size(); i++) {
                                    if (list_device.get(i).rssi != -100 && list_device.get(i).getDeviceAddress().equals(bleDevice.getAddress())) {

                                        //蓝牙已经存在不在添加,跳过
                                        isExit = true;
                                        break;
                                    }
                                }
                                if (!isExit) {
                                    //更新蓝牙列表
                                    Log.e(" -----     ", bleDevice.getName() + "  " + rssi + "   " + list_device.size());
                                    list_device.add(new BleDevice(bleDevice, rssi));
                                    // Sorts the strongest signal first. With s1 = -70 and s2 = -50
                                    // the result is -50 - (-70) = 20, so the -50 device is placed
                                    // ahead of the -70 one.
                                    Collections.sort(list_device, new Comparator<BleDevice>() {
                                        @Override
                                        public int compare(BleDevice s1, BleDevice s2) {
                                            int result = s2.rssi - s1.rssi;
                                            return result == 0 ? 1 : result;
                                        }
                                    });

                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 蓝牙列表适配器
     */
    class ListAdatper extends BaseAdapter {
        /**
         * The constructor replaces this empty list with the activity's list_device, so the adapter
         * reads the same list that the scan updates.
         */
        private List<BleDevice> list_ble = new ArrayList<>();

        public ListAdatper(List<BleDevice> list_ble) {
            this.list_ble = list_ble;
        }

        @Override
        public int getCount() {
            return list_ble.size() > 0 ? list_ble.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(FitPatchBindActivity.this).inflate(R.layout.item_fitpatch_choose, null);
            LinearLayout ll_fitpatch_item = (LinearLayout) view.findViewById(R.id.ll_fitpatch_item);
            TextView tv_ble_name = (TextView) view.findViewById(R.id.tv_ble_name);
            TextView tv_ble_rssi = (TextView) view.findViewById(R.id.tv_ble_rssi);
            TextView tv_sure_bind = (TextView) view.findViewById(R.id.tv_sure_bind);

            // The placeholder row shows the not-found text in opaque red with no bind action.
            // Other rows show the name and rssi + 100 (for example -60 shows "40 "), and both the
            // row and its bind label call bindBleDevice.
            if (list_ble.get(position).rssi == -100) {
                tv_ble_name.setText(R.string.not_search_device);
                tv_ble_name.setTextColor(0xffff0000);
                tv_ble_rssi.setText("");
                tv_sure_bind.setText("      ");
            } else {
                tv_ble_name.setText(list_ble.get(position).getDeviceName());
                tv_ble_rssi.setText(list_ble.get(position).rssi + 100 + " ");
                tv_sure_bind.setText(R.string.click_bind);
                tv_sure_bind.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        bindBleDevice(list_ble.get(position));
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        bindBleDevice(list_ble.get(position));
                    }
                });

            }

            return view;
        }

    }

    /**
     * 绑定选择的蓝牙设备
     *
     * @param bleDevice 蓝牙设备
     */
    private void bindBleDevice(final BleDevice bleDevice) {
        // The connection request goes out first. A worker thread then polls isConnected() once a
        // second, at most 10 times, so the wait ends after about 10 s or as soon as the connection
        // is reported.
        fitPatchService.connectDevice(bleDevice.getDeviceAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.createLoadingDialog(FitPatchBindActivity.this, getString(R.string.device_binding), 10);
                    }
                });
                int i = 0;
                while (!fitPatchService.isConnected() && i < 10) {
                    i++;
                    try {
                        Thread.sleep(1000);
                        Log.e("FitPatchBindActivity ", i + " " + fitPatchService.isConnected());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.hideLoadingDialog();
                        // On success the address goes to PrefsHelper and a name and address record
                        // to FitpatchDaoOpe, which onServiceConnected later reads to show the
                        // bound name. The 500 ms sleep runs on the UI thread before finish.
                        if (fitPatchService.isConnected()) {
                            PrefsHelper.setBleAddress(FitPatchBindActivity.this, bleDevice.getDeviceAddress());
                            DBFitPatch dbFitPatch = new DBFitPatch();
                            dbFitPatch.setDeviceName(bleDevice.getDeviceName());
                            dbFitPatch.setDeviceAdress(bleDevice.getDeviceAddress());
                            FitpatchDaoOpe.saveData(FitPatchBindActivity.this, dbFitPatch);
                            tv_fitpatch_state.setText(R.string.have_bind_device);
                            tv_fitpatch_name.setText(fitPatchService.getBleController().getDeviceName());
                            try {
                                Thread.sleep(500);
                                finish();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // On failure the stored address is reset to "-1" and the pending
                            // connection dropped, leaving the page unbound with the device list
                            // still shown.
                            PrefsHelper.setBleAddress(FitPatchBindActivity.this, "-1");
                            fitPatchService.disconnectDevice();
                            tv_fitpatch_state.setText(R.string.not_bind_device);
                            tv_fitpatch_name.setText(" ");
                            ToastUtils.showToast(FitPatchBindActivity.this, getString(R.string.bind_fail));
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Besides storing the service, onServiceConnected redraws the bound state. An address of "-1"
     * means no device. Otherwise the name comes from the first record matching the stored MAC, or
     * is left blank when no record or name is found.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("------绑定service" , "      绑定成功！！！");
            fitPatchService = ((FitPatchService.LocalBinder) service).getService();
                String deviceAdress = PrefsHelper.getBleAddress(FitPatchBindActivity.this);
                String deviceName = "";
                if (deviceAdress.equals("-1")) {
                    initNotbind();
                } else {
                    List<DBFitPatch> list = FitpatchDaoOpe.queryForMac(FitPatchBindActivity.this, deviceAdress);
                    //获取设备名
                    if (list.size() != 0) {
                        deviceName = list.get(0).getDeviceName();
                    }
                    if (TextUtils.isEmpty(deviceName)) {
                        deviceName = "";
                    }
                    initHasbound(deviceName);
                }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; fitPatchService keeps its last value here.
            Log.e("------绑定service", "      绑定失败！！！");
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with bindService in onResume, so each resume and pause cycle binds and unbinds
        // once.
        unbindService(conn);
        MobclickAgent.onPause(this);
    }
}
