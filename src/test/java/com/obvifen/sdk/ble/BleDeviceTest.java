package com.obvifen.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ble.PatchTestBase;

import org.junit.Test;

public class BleDeviceTest extends PatchTestBase {

    @Test
    public void extendedFramesCountTheirSequenceAndWrap() {
        int previous = new BleConfigCommands.ConfigResetCommand().getSequence();
        for (int i = 0; i < 200; i++) {
            BaseFrame frame = new BleConfigCommands.ConfigResetCommand();
            int sequence = frame.getSequence();
            assertEquals(previous == 0x7D ? 1 : previous + 1, sequence);
            assertEquals(sequence, frame.buildFrame()[3]);
            previous = sequence;
        }
    }

    @Test
    public void aFrameNobodyAnswersFailsWithTimeout() throws Exception {
        connect();
        patch.switchOff();
        await(() -> !service.isConnected());
        Reply reply = new Reply();
        service.getBleController().sendCommand(new BleConfigCommands.ConfigResetCommand(), reply);
        await(() -> reply.done);
        assertEquals("Timeout", reply.error.getMessage());
    }

    @Test
    public void connectingEndsTheRunningScan() throws Exception {
        service.startScan((device, rssi, record) -> { });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        service.connectDevice(MAC);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
