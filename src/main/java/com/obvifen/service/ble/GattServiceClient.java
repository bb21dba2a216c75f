package com.obvifen.service.ble;

import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.obvifen.sdk.ble.BleDevice;

import java.util.List;

/**
 * BleDevice that sends BleCommand frames and keeps the base handling of service discovery.
 */
public class GattServiceClient extends BleDevice {

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean bindCharacteristics(List<BluetoothGattService> list) {
        return super.bindCharacteristics(list);
    }

    /**
     * Sends the frame through BleDevice.send. API 18 is the first Android level with BLE GATT
     * support.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendCommand(BleCommand command, BleDevice.BleCallback<BleDevice.BleResponse> callback) {
        send(command, callback);
    }
}
