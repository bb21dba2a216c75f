/*
 * Shared frame supertype whose constructor only hands its byte array to BaseFrame.
 */
package com.obvifen.service.ble;

import com.obvifen.sdk.ble.BaseFrame;

public abstract class BleCommand extends BaseFrame {
    public BleCommand(byte[] data) {
        super(data);
    }
}
