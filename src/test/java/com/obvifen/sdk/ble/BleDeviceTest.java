/*
 * Tests the BLE layer below the service. It checks frame sequence numbering and its wrap, the
 * timeout of an unanswered command, and that an unsolicited notification is ignored. It also
 * covers which GATT characteristics bindCharacteristics accepts, delivery by StreamDispatcher at
 * two rates, and that connecting stops a scan. The connected tests use PatchTestBase's simulated
 * patch, service, connect() and await().
 */
package com.obvifen.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ble.BleNotifyCommands;
import com.obvifen.service.ble.PatchTestBase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.DataCoder;

public class BleDeviceTest extends PatchTestBase {

    @Test
    public void extendedFramesCountTheirSequenceAndWrap() {
        // The sequence counter carries over between frame instances, so each new frame continues
        // from the previous one.
        int previous = new BleConfigCommands.ConfigResetCommand().getSequence();
        for (int i = 0; i < 200; i++) {
            BaseFrame frame = new BleConfigCommands.ConfigResetCommand();
            int sequence = frame.getSequence();
            // After 0x7D the next sequence is 1, so 0x7C, 0x7D, 1, 2 follow each other; 200 frames
            // cover more than the 125 values 1..0x7D, so at least one wrap is checked.
            assertEquals(previous == 0x7D ? 1 : previous + 1, sequence);
            // The sequence is written into byte 3 of the built frame.
            assertEquals(sequence, frame.buildFrame()[3]);
            previous = sequence;
        }
    }

    @Test
    public void aFrameNobodyAnswersFailsWithTimeout() throws Exception {
        connect();
        // Once the patch is off and the link is down, nothing can answer the command.
        patch.switchOff();
        await(() -> !service.isConnected());
        Reply reply = new Reply();
        service.getBleController().sendCommand(new BleConfigCommands.ConfigResetCommand(), reply);
        // The command is expected to fail with an error whose message is "Timeout".
        await(() -> reply.done);
        assertEquals("Timeout", reply.error.getMessage());
    }

    @Test
    public void aReplyWithNoFramePendingIsDropped() {
        byte[] frame = new BleNotifyCommands.NotifyStatusPayload(new byte[]{1, 2}).buildFrame();  // type 0x31
        // The first 16 bytes are encoded with DataCoder in place, as a notification from the patch
        // would arrive.
        System.arraycopy(DataCoder.Encode(Arrays.copyOf(frame, 16)), 0, frame, 0, 16);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleAction.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.setValue(frame);
        // A fresh BleDevice has no frame waiting for a reply; the test passes if the callback
        // returns without throwing.
        BluetoothGattCallback callback = ReflectionHelpers.getField(new BleDevice(null, 0), "gattCallback");
        callback.onCharacteristicChanged(null, notify);
    }

    @Test
    public void bindsTheNotifyCharacteristicWhateverItsOtherProperties() {
        BluetoothGattService main = new BluetoothGattService(UUID.fromString(BleAction.fitPatchServiceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(new BluetoothGattCharacteristic(BleAction.dataUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BleDevice device = new BleDevice(null, 0);
        // A service with only the data characteristic is rejected because it has no notify
        // characteristic.
        assertFalse(device.bindCharacteristics(Arrays.asList(main)));  // nothing to be notified on

        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleAction.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        main.addCharacteristic(notify);
        BluetoothGattService oad = new BluetoothGattService(UUID.fromString(BleAction.oadServiceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        oad.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleAction.oadImgStatusUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Binding succeeds once the notify characteristic exists, even though it also has the READ
        // property and the OAD service has another NOTIFY characteristic.
        assertTrue(device.bindCharacteristics(Arrays.asList(main, oad)));
        // The bound instance is the main service's characteristic, not the OAD one.
        assertSame(notify, ReflectionHelpers.getField(device, "notifyCharacteristic"));
    }

    @Test
    public void dispatcherHandsOnBatchesAtSlowAndFastRates() throws Exception {
        final List<String> slow = new CopyOnWriteArrayList<>(), fast = new CopyOnWriteArrayList<>();
        StreamDispatcher<String> at25 = new StreamDispatcher<>(25, batch -> slow.addAll(Arrays.asList(batch)));
        StreamDispatcher<String> at500 = new StreamDispatcher<>(500, batch -> fast.addAll(Arrays.asList(batch)));
        at25.offer("a");
        for (int i = 0; i < 10; i++) {
            at500.offer("b" + i);
        }
        // Both dispatchers must pass on every offered item: one at 25 and ten at 500.
        await(() -> slow.size() == 1 && fast.size() == 10);
        at25.cancel();
        at500.cancel();
    }

    @Test
    public void connectingEndsTheRunningScan() throws Exception {
        service.startScan((device, rssi, record) -> { });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // startScan registers an LE scan callback with the default adapter.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        service.connectDevice(MAC);
        // connectDevice is expected to remove that callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
