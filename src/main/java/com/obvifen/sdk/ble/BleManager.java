/*
 * Declares the Bluetooth LE entry points: scanning with a prefix string and callback, opening a
 * device by address as a BleDevice, and switching the adapter on or off.
 */
package com.obvifen.sdk.ble;

import android.bluetooth.BluetoothAdapter;

public interface BleManager {
    public void startScan(final String prefix, BluetoothAdapter.LeScanCallback callback);

    public void stopScan();

    public BleDevice connectDevice(final String address, final boolean autoReconnect, final Class deviceClass);

    public boolean disable();

    public boolean enable();
}
