/*
 * Wraps the Android Bluetooth adapter. The constructor looks up the adapter, and startScan runs a
 * legacy LE scan that a Handler stops after three seconds. enable and disable switch the radio,
 * and connectDevice builds a BleDevice of the caller's class and hands it the remote device. The
 * scanning flag and the stored scanCallback are shared by startScan, its timer and stopScan,
 * because a legacy scan must be stopped with the same callback it started with. connectDevice ends
 * any running scan before it connects.
 */
package com.obvifen.sdk.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: DefaultBleManager
 * Description: 蓝牙管理类
 */

public class DefaultBleManager implements BleManager {

    /**
     * 应用的Application
     */
    protected Application application;

    /**
     * 蓝牙管理类
     */
    private BluetoothManager bluetoothManager;

    /**
     * 蓝牙适配器
     */
    protected BluetoothAdapter adapter;

    private BluetoothGatt gatt = null;

    /**
     * 被扫描到的蓝牙列表
     */
    public List<BluetoothDevice> devices = new ArrayList<>();

    /**
     * 扫描状态
     */
    private boolean scanning = false;

    /**
     * 当前扫描的回调
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * 构造器方法
     *
     * @param application
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public DefaultBleManager(Application application) {
        this.application = application;
        bluetoothManager = (BluetoothManager) this.application.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        //不支持则提示
        if (adapter == null) {
            // Construction still succeeds with a null adapter; startScan and connectDevice then do
            // nothing, and enable looks the adapter up again.
            Toast.makeText(this.application, "本设备不支持低功耗蓝牙！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param name：       目标名称
     * @param callback：扫描结果回调
     *                     Function：开始本地蓝牙扫描服务
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScan(final String name, final BluetoothAdapter.LeScanCallback callback) {
        // A call while a scan is running, or with the adapter missing or switched off, is ignored
        // without invoking the callback.
        if (!scanning && adapter != null && adapter.isEnabled()) {
            scanning = true;
            assert callback != null : "ScanCallback is null";
            scanCallback = callback;
            // Clears the results of the previous scan.
            devices.clear();
            //启动扫描服务，并为扫描结果设置回调函数
            adapter.startLeScan(callback);
            /**
             * 延时3S后停止扫描
             */
            new Handler().postDelayed(new Runnable() {
                // new Handler() binds to the calling thread's Looper, so startScan must be called
                // on a thread that has one, such as the main thread.
                @Override
                public void run() {
                    adapter.stopLeScan(callback);
                    // stopScan does not cancel this timer. It still fires three seconds after this
                    // call and sets scanning to false, even if a later scan has begun since.
                    scanning = false;
                }
            }, 3000);
        }
    }

    /**
     * 停止正在进行的扫描
     */
    @Override
    public void stopScan() {
        // Does nothing when no scan is running.
        if (scanning) {
            adapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }

    /**
     * 禁用蓝牙
     *
     * @return 蓝牙是否成功禁用
     */
    @Override
    public boolean disable() {
        // Dereferences adapter directly, so this requires a device that has a Bluetooth adapter.
        return adapter.disable();
    }

    /**
     * 启用蓝牙
     *
     * @return 蓝牙是否成功启用
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean enable() {
        boolean enabled = false;
        // Refreshes the adapter field that the other methods use.
        adapter = bluetoothManager.getAdapter();
        if (application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && adapter != null) {
            // Returns false without switching anything when the LE feature or the adapter is
            // absent.
            enabled = adapter.enable();
        } else {
            Toast.makeText(application, "本设备不支持低功耗蓝牙！", Toast.LENGTH_SHORT).show();
        }
        return enabled;
    }

    /**
     * 根据传入的蓝牙设备地址重新连接设备。
     *
     * @param address：传入的蓝牙设备地址
     * @param autoReconnect：passed to BleDevice.connect, whether a dropped link is reopened
     * @param deviceClass：接口类BleDevice的实现类。
     * @return BleDevice：一个实现了BleDevice的对象
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public BleDevice connectDevice(String address, boolean autoReconnect, Class deviceClass) {
        // Returns null when there is no adapter or no address.
        if (adapter == null || address == null) {
            Log.e("***DefaultBleManager***", "fail to connect again !");
            return null;
        }

        stopScan();

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice device = adapter.getRemoteDevice(address);

        BleDevice bleDevice = null;
        try {
            // deviceClass needs an accessible no-argument constructor and must implement
            // BleDevice. If construction fails, the exception is only printed and bleDevice is
            // still null at setDevice.
            bleDevice = (BleDevice) deviceClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        bleDevice.setDevice(device);
        bleDevice.connect(application, autoReconnect);

        return bleDevice;

    }
}
