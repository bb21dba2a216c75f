/*
 * Tests the BLE service against PatchTestBase's simulated patch, test backend and service
 * controller. It covers scanning, connecting and reconnecting, explicit disconnect, destroy, and
 * the battery and connection-state broadcasts. It also covers reading patch settings into the
 * database and server, single config commands, adapter reset, the foreground notification, and
 * uploading cached packets. The helpers at the end read Robolectric's record of sent broadcasts
 * and posted notifications. Most assertions wait with await() because the service works on its own
 * threads.
 */
package com.obvifen.service.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.OfflineMeasurementActivity;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.FitPatchSettingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class FitPatchServiceTest extends PatchTestBase {

    @Test
    public void scanListsThePatchForThreeSeconds() throws Exception {
        final List<BluetoothDevice> found = new CopyOnWriteArrayList<>();
        service.startScan((device, rssi, record) -> found.add(device));
        await(() -> !found.isEmpty());
        assertEquals(MAC, found.get(0).getAddress());
        // The simulated patch advertises a name starting with "FitPatch".
        assertTrue(found.get(0).getName().startsWith("FitPatch"));

        // Advancing the main looper three seconds must end the scan and unregister its callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectsByMacAndReconnectsAfterTheLinkDrops() throws Exception {
        connect();
        assertTrue(patch.isConnected());
        // A second listener, as a screen would add, must not cause a second reconnect.
        service.getBleController().addConnectionListener(new BleDevice.ConnectionListener<BleDevice>() {  // a screen's, beside the service's
            public void onConnected() {
            }

            public void onDisconnected() {
            }

            public void onRssiRead(int rssi, int status) {
            }
        });

        patch.dropLink();
        await(() -> !service.isConnected());
        await(() -> service.isConnected() && patch.getConnections() == 2);
        // The pause lets any extra reconnect happen; exactly two GATT connections means the first
        // one plus one reconnect.
        Thread.sleep(1500);
        assertEquals(2, shadowOf(patch.getDevice()).getBluetoothGatts().size());  // one reconnect, whatever the listeners
    }

    @Test
    public void destroyEndsThePacketQueueAndTheStreamTimer() throws Exception {
        // destroy must shut down the packet queue's executor and cancel the stream dispatcher's
        // Timer.
        controller.destroy();
        ExecutorService queue = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "dataPackQueue"), "executor");
        assertTrue(queue.awaitTermination(1, TimeUnit.SECONDS));
        final Timer timer = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "streamDispatcher"), "timer");
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, which
        // shows the dispatcher's timer is stopped.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));  // cancelled
    }

    @Test
    public void disconnectStaysDisconnected() throws Exception {
        connect();
        service.disconnectDevice();
        assertFalse(service.isConnected());
        await(() -> !patch.isConnected());
        // After an explicit disconnect, the patch must still count only its first connection 1.5 s
        // later, with no automatic reconnect.
        Thread.sleep(1500);
        assertEquals(1, patch.getConnections());
    }

    @Test
    public void watchBroadcastsBatteryAndConnection() throws Exception {
        patch.battery = 64;
        connect();
        // Battery arrives as an int extra, and the connected state carries the MAC once the patch
        // is known.
        await(() -> broadcast("com.bleDevice.battery", 64) && state(MAC));
        assertTrue(state(patch.name));  // at the connect, before the patch is known

        patch.dropLink();
        // A dropped link is broadcast as the state "-1".
        await(() -> state("-1"));
    }

    @Test
    public void readsPatchSettingsIntoDatabaseAndServer() throws Exception {
        newUserLoggedIn();
        // With sample rate 250 and lower level 200, the stored resolution is 4096 / 200 = 20 by
        // integer division.
        patch.sampleRate = 250;
        patch.levelLower = 200;
        connect();
        final Context app = RuntimeEnvironment.getApplication();
        await(() -> !FitpatchDaoOpe.queryForMac(app, MAC).isEmpty());
        DBFitPatch row = FitpatchDaoOpe.queryForMac(app, MAC).get(0);
        assertEquals(patch.serial, row.getSerialNumber());
        assertEquals(patch.model, row.getModel());
        assertEquals(patch.firmware, row.getFirmwareVersion());
        assertEquals(patch.name, row.getDeviceName());
        assertEquals(Integer.valueOf(250), row.ecgSampeRate);
        assertEquals(Integer.valueOf(4096 / 200), row.ecgResolution);
        assertEquals(Byte.valueOf((byte) 1), row.ecgFilterStrength);
        // The serial read from the patch is also kept on the service.
        assertEquals(patch.serial, service.deviceSerial);

        // The settings must also reach the server; they are read back through
        // FitPatchSettingService for the same MAC.
        await(() -> backend.served("POST /device/ecg/fitpatch/update") > 0);
        Result<AsynClient.Response2> onServer = new Result<>();
        new FitPatchSettingService(app).getFitpatchSetting(MAC, onServer);
        FitpatchModel model = onServer.ok().parseAs(FitpatchModel.class);
        assertEquals(patch.serial, model.serialnumber);
        assertEquals(patch.firmware, model.firmwareversion);
    }

    @Test
    public void setsHighPassFilterAndLedAndPowersOff() throws Exception {
        connect();
        // By the patch's state after each command, RawPayloadCommand with 0 sets the filter to 0
        // and SetConfigCommand with 1 turns the LED on.
        command(new BleCommands.RawPayloadCommand(new byte[]{0}));
        assertEquals(0, patch.filter);
        command(new BleConfigCommands.SetConfigCommand(new byte[]{1}));
        assertEquals(1, patch.led);

        // ConfigFlagCommand powers the patch off, after which both sides see the link down.
        command(new BleConfigCommands.ConfigFlagCommand());
        assertFalse(patch.isPoweredOn());
        await(() -> !patch.isConnected() && !service.isConnected());
    }

    @Test
    public void resetBleTurnsTheAdapterOffAndOn() throws Exception {
        connect();
        // resetBle drops the connection and leaves the adapter enabled again.
        service.resetBle();
        assertFalse(service.isConnected());
        assertFalse(patch.isConnected());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void ongoingNotificationOpensTheScreenOfTheMode() throws Exception {
        // Starting the service command puts it in the foreground with a notification.
        controller.startCommand(0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The notification's target follows the mode: the offline screen while measuring offline,
        // the main screen after stop.
        service.startOfflineMeasure();
        assertEquals(OfflineMeasurementActivity.class.getName(), notificationTarget());
        service.stopMeasure();
        assertEquals(MainActivity.class.getName(), notificationTarget());
    }

    @Test
    public void cachedDataUploadGoesPastARecordWithoutFileAndKeepsWhatFailsToUpload() throws Exception {
        final long uid = Long.parseLong(newUserLoggedIn());
        // A type 3 record with three ledger rows; only offsets 1 and 2 get a 250-byte file under
        // ObviFen/test/ecg_<id>.
        final long offline = newRecord(uid, 3);
        File dir = new File(Environment.getExternalStorageDirectory(), "ObviFen/test/ecg_" + offline);
        dir.mkdirs();
        for (int offset = 0; offset < 3; offset++) {
            RecordDaoOpe.insertData(context, new DBRecord(null, uid, offline, offset, false, 0));
            if (offset > 0) {  // the first has no data file
                Files.write(new File(dir, offset + ".dat").toPath(), new byte[250]);
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        service.uploadCachedData(offline, activity, activity);
        // Upload must go on past the packet without a file and close the record; the backend then
        // holds 750 bytes, and the record's ledger rows are removed.
        await(() -> backend.served("POST /account/me/user/" + uid + "/ecg/" + offline + "/close") == 1);
        assertEquals(750, backend.record(offline).data().length);
        assertTrue(RecordDaoOpe.queryForRecordId(context, offline).isEmpty());

        final long quick = newRecord(uid, 2);
        RecordDaoOpe.insertData(context, new DBRecord(null, uid, quick, 0, false, 0));
        // With the next data/add failing, the only packet of the type 2 record must stay in the
        // ledger as not uploaded.
        backend.failNextDataAdd();
        service.uploadCachedData(quick, activity, activity);
        await(() -> backend.served("POST /account/me/user/" + uid + "/ecg/" + quick + "/data/add") == 1);
        assertEquals(1, RecordDaoOpe.queryForIsUpdated(context, quick, false).size());
    }

    /**
     * Creates a record of the given type on the test backend and returns the id the backend
     * assigned.
     */
    private long newRecord(long uid, int type) throws Exception {
        EcgDataModel model = new EcgDataModel();
        model.type = (short) type;
        Result<AsynClient.Response2> added = new Result<>();
        new EcgDataService(context).addEcgData(uid, model, added);
        return ((EcgDataModel) added.ok().parseAs(EcgDataModel.class)).id;
    }

    /**
     * Reads notification 123, requires it to be uncancellable (FLAG_NO_CLEAR), and returns the
     * class name of the activity its content intent opens.
     */
    private String notificationTarget() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(123);
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** A copy: the service's threads add to the host's list while the test reads it. */
    private static List<Intent> broadcasts() {
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }

    /**
     * Matches on action and int extra; -99 is the default when the extra is missing, so such
     * intents match only a lookup for -99.
     */
    private static boolean broadcast(String action, int value) {
        for (Intent i : broadcasts()) {
            if (action.equals(i.getAction()) && i.getIntExtra("com.controller.EXTRA_DATA", -99) == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches connectedState broadcasts whose string extra equals the value: a MAC, the patch name
     * or "-1".
     */
    private static boolean state(String value) {
        for (Intent i : broadcasts()) {
            if ("com.bleDevice.connectedState".equals(i.getAction())
                    && value.equals(i.getStringExtra("com.controller.EXTRA_DATA_STR"))) {
                return true;
            }
        }
        return false;
    }
}
