/*
 * Robolectric tests that drive the home page fragment, the patch bind screen and the fast,
 * realtime and offline measurement screens against the test patch and test backend prepared by the
 * base class. Each test builds its screen, then polls with until, which idles the main looper so
 * HTTP answers, broadcasts and BLE callbacks reach the UI. Results are checked through views, the
 * local DAO tables, the backend's served-request counts and private fields read by reflection.
 * homePage keeps its controller in host, so it must run before any step that pauses, resumes or
 * destroys the page. Dialogs are awaited with nextDialog and answered with clickInDialog.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;
import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.OfflineMeasuremenntOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.ui.dialog.ThreeButtonDialog;
import com.obvifen.ui.fragment.HomepageFragment;
import com.obvifen.utils.EcgByteWriter;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeFormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import stubs.ecg.EcgSignal;

/** The home page and the three measurements, with the patch and backend stand-ins (J1-J4, J6-J9, J12-J14, J17). */
@RunWith(RobolectricTestRunner.class)
public class MeasurementScreensTest extends PatchScreenTestBase {

    /**
     * Controller of the activity hosting the home page; null until homePage runs. Tests pause and
     * resume it to make the page check the patch and local data again.
     */
    private ActivityController<FragmentActivity> host;

    private HomepageFragment homePage() {
        // setup() runs create, start, resume and visible, so the fragment added next goes straight
        // to the resumed state.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        HomepageFragment home = new HomepageFragment();
        // commitNow adds the fragment synchronously, so getView() is already non-null when the
        // fragment is returned.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        return home;
    }

    /**
     * The cast fails if the id is not a TextView inside root.
     */
    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 10 s for a showing dialog of the given type that is not the same object as
     * before; passing null accepts the first such dialog. The check is by identity, so the same
     * dialog shown again does not count.
     */
    private static Dialog nextDialog(final Dialog before, final Class<?> type) {
        until(() -> ShadowDialog.getLatestDialog() != before && type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homePageShowsUserChartAndPatchAndReconnectsTheBoundPatch() {
        // The bound address and the stored row are set before the page is built, so the page
        // reconnects the patch by itself.
        PrefsHelper.setBleAddress(context(), MAC);
        DBFitPatch row = new DBFitPatch();
        row.setDeviceName("床边心贴");
        row.setDeviceAdress(MAC);
        FitpatchDaoOpe.saveData(context(), row);
        // Three records are uploaded, oldest first, so 112 bpm is the newest.
        for (int bpm : new int[]{58, 80, 112}) {
            quickRecord(bpm);
        }
        final HomepageFragment home = homePage();
        // The name appears only once the user request has been answered.
        until(() -> "王小明".equals(text(home.getView(), R.id.username)), 10000);
        until(() -> patch.isConnected() && service.isConnected(), 10000);
        // The battery icon's background is set only after the battery has been read from the
        // patch.
        until(() -> home.getView().findViewById(R.id.iv_power).getBackground() != null, 10000);
        // the patch's settings sync rewrites its row meanwhile, and the next poll shows the stored name again
        until(() -> "床边心贴".equals(text(home.getView(), R.id.tv_ble_name)), 10000);
        assertEquals("已连接", text(home.getView(), R.id.tv_isbound));
        // each record's average heart rate is a bar, the newest rightmost; slots without a record hold -1
        int[] bars = ReflectionHelpers.getField(home.getView().findViewById(R.id.histogramview), "data");
        // The average comes from the generated signal, so it may differ from the requested rate by
        // one beat.
        assertEquals(112, bars[9], 1);
        assertEquals(80, bars[8], 1);
        assertEquals(58, bars[7], 1);
        // Slot 6 is the fourth-newest; with three records it stays empty.
        assertEquals(-1, bars[6]);
    }

    @Test
    public void homePageAnswersWhileItsServiceBindsAndTheBoundPatchIsOff() {
        PrefsHelper.setBleAddress(context(), MAC);
        // The patch is out of range, so the page's connection attempt cannot succeed.
        patch.switchOff();
        HomepageFragment home = homePage();
        // tapped before the service is bound: the patch counts as not connected
        home.getView().findViewById(R.id.tv_ks).performClick();
        // No looper idle runs before this check, so the dialog is shown synchronously by the
        // click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof OneButtonDialog && ShadowDialog.getLatestDialog().isShowing());
        // the service binds and the page tries the patch for 5 s without holding up the UI thread
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // 2500 ms is half the 5 s attempt; an attempt that blocked the main looper would keep
        // idle() busy for at least 5 s.
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test
    public void homePageDropsAnswersThatComeAfterItHasLeft() throws Exception {
        final String user = "GET /account/me/user/" + userId;
        // The count before the page opens lets the wait below detect the request this page makes.
        final int before = AccountTestSupport.backend().served(user);
        // left while its user is asked for: the backend, held meanwhile, answers once the page is gone
        synchronized (AccountTestSupport.backend()) {
            homePage();
            shadowOf(Looper.getMainLooper()).idle();
            host.pause().stop().destroy();
        }
        // The count rises once the monitor is released and the answer goes out.
        until(() -> AccountTestSupport.backend().served(user) > before, 10000);
        // The pause gives the answer time to be posted to the main looper, so the idle that
        // follows runs it against the gone page.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homePageAsksToUploadOrClearCachedDataNotUploaded() {
        bindAndConnect();
        // The first data upload fails, so the measurement stays in the local database and cache.
        long uploaded = fastMeasurementWhoseUploadFails();
        EcgByteWriter cached = new EcgByteWriter();
        cached.loadFromFile(uploaded);
        // The cached data must be non-empty for the comparison with what the backend receives to
        // mean anything.
        assertTrue(cached.getData(uploaded).length > 0);
        homePage();
        // The dialog is kept so that the second prompt can be told apart from this one.
        Dialog dialog = nextDialog(null, CommonDialog.class);
        // Confirming uploads the cached data.
        clickInDialog(R.id.dialog_confirm_btn);
        // The record is no longer listed as not uploaded, and the record is closed on the backend
        // exactly once.
        until(() -> RecordDaoOpe.queryForIsUpdated(context(), uploaded, false).isEmpty()
                && AccountTestSupport.backend().served("POST /account/me/user/" + userId + "/ecg/" + uploaded + "/close") == 1, 10000);
        assertArrayEquals(cached.getData(uploaded), AccountTestSupport.backend().record(uploaded).data());

        // measured again from the home page, which the measurement screen covers meanwhile
        host.pause();
        long cleared = fastMeasurementWhoseUploadFails();
        // Resuming makes the page check for data not yet uploaded again, which shows a new prompt.
        host.resume();
        nextDialog(dialog, CommonDialog.class);
        // Cancelling clears the data instead, so the local record is gone.
        clickInDialog(R.id.dialog_cancel_btn);
        assertTrue(RecordDaoOpe.queryForRecordId(context(), cleared).isEmpty());
    }

    /** A quick record on the server, created as the app does, whose 30 s of ECG at bpm were uploaded. */
    private void quickRecord(int bpm) {
        AccountTestSupport.uploadEcg(newQuickRecord(), EcgSignal.generate(125, bpm, 30));
    }

    /** A fast measurement from its screen whose data the backend fails to take once, so the app keeps it. */
    private long fastMeasurementWhoseUploadFails() {
        // Only the next data upload fails; later ones succeed.
        AccountTestSupport.backend().failNextDataAdd();
        ActivityController<FastMeasurementActivity> fast = Robolectric.buildActivity(FastMeasurementActivity.class).setup();
        // The record id is known only once the patch streams.
        until(() -> patch.isStreaming(), 10000);
        final long id = patch.getEcgId();
        // 45 s covers the 30 s measurement plus its upload attempt; the local record appears
        // because that upload failed.
        until(() -> !RecordDaoOpe.queryForRecordId(context(), id).isEmpty(), 45000);
        // The screen is destroyed so it does not keep the patch or compete with the home page that
        // follows.
        fast.pause().stop().destroy();
        return id;
    }

    private long newQuickRecord() {
        EcgDataModel model = new EcgDataModel();
        // Type 2 files the record as a quick measurement; the realtime test below expects type 1
        // for its records.
        model.type = 2;
        model.timebegin = TimeFormatUtils.formatTimestamp(System.currentTimeMillis());
        return AccountTestSupport.addRecord(userId, model);
    }

    @Test
    public void bindsAPatchFoundByScanningAfterTurningBluetoothOn() {
        // With Bluetooth off, tapping find asks for it to be turned on instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        FitPatchBindActivity bind = Robolectric.buildActivity(FitPatchBindActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        bind.findViewById(R.id.tv_find).performClick();
        ShadowActivity.IntentForResult request = shadowOf(bind).getNextStartedActivityForResult();
        // The request is the standard system intent to enable Bluetooth, started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled before RESULT_OK is delivered, so the scan started by the result
        // can run.
        shadowOf(bind).receiveResult(request.intent, Activity.RESULT_OK, null);

        final ListView list = (ListView) bind.findViewById(R.id.listview_fitpatch);
        // The test patch is the only device in range.
        until(() -> list.getAdapter().getCount() == 1, 10000);
        // Advances the main looper's clock by 3.5 s so tasks the screen has delayed run before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // Tapping the row binds that device.
        list.getAdapter().getView(0, null, list).performClick();
        until(() -> MAC.equals(PrefsHelper.getBleAddress(context())), 15000);
        assertEquals(patch.name, FitpatchDaoOpe.queryForMac(context(), MAC).get(0).getDeviceName());
        assertTrue(service.isConnected());
        // The screen finishes itself once the patch is bound and connected.
        assertTrue(bind.isFinishing());
    }

    @Test
    public void scanResultsFromTheBluetoothThreadChangeTheListOnTheUiThread() throws Exception {
        FitPatchBindActivity bind = Robolectric.buildActivity(FitPatchBindActivity.class).setup().get();
        // Tapping find registers an LE scan callback with the adapter; the first registered one is
        // used.
        bind.findViewById(R.id.tv_find).performClick();
        final BluetoothAdapter.LeScanCallback scan =
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
        // A second device with its own address, so its result is not a duplicate of the test
        // patch.
        final android.bluetooth.BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("FitPatch-2");
        // The same list object as the screen's, so later changes to it are visible here.
        java.util.List<?> devices = ReflectionHelpers.getField(bind, "list_device");
        Thread bluetooth = new Thread(() -> scan.onLeScan(other, -40, new byte[0]));
        bluetooth.start();
        // join() ensures the callback has returned before the size is checked.
        bluetooth.join();
        // The callback changed nothing by itself; it only posted the change to the main looper.
        assertEquals(0, devices.size());
        shadowOf(Looper.getMainLooper()).idle();
        // At least one, since the test patch may also have been reported by the scan.
        assertTrue(devices.size() >= 1);
    }

    @Test
    public void fastMeasurementRunsThirtySecondsAndOpensItsReport() {
        bindAndConnect();
        final FastMeasurementActivity fast = Robolectric.buildActivity(FastMeasurementActivity.class).setup().get();
        until(() -> patch.isStreaming(), 10000);
        long ecgId = patch.getEcgId();
        // the record is filed once the user request has answered, with the user's birthday
        assertEquals(new JsonPrimitive("1980-1-1"), AccountTestSupport.backend().record(ecgId).model.get("birthday"));
        final Intent[] report = new Intent[1];
        // getNextStartedActivity consumes the intent, so each poll stores it in the array for the
        // checks below; 45 s covers the 30 s measurement.
        until(() -> (report[0] = shadowOf(fast).getNextStartedActivity()) != null, 45000);
        assertEquals(ReportActivity.class.getName(), report[0].getComponent().getClassName());
        assertEquals(ecgId, report[0].getLongExtra("ecgId", -1));
        // The patch must stop streaming once the report has been opened.
        until(() -> !patch.isStreaming(), 5000);
    }

    @Test
    public void realtimeMeasurementStartsOnThePatchAndStopsWhereTheSignIsRefused() {
        bindAndConnect();
        ActivityController<RealtimeMeasurementActivity> realtime = Robolectric.buildActivity(RealtimeMeasurementActivity.class).setup();
        until(() -> patch.isStreaming(), 10000);
        // The realtime screen starts the patch in work mode 0; the offline screen uses 2.
        assertEquals(0, patch.workMode);
        assertEquals(1, AccountTestSupport.backend().record(patch.getEcgId()).model.get("type").getAsInt());
        // The local row learns the record type shortly after the patch starts.
        until(() -> FitpatchDaoOpe.queryForMac(context(), MAC).get(0).getEcgType() == 1, 5000);
        // no sign was handed out at login, so the analysis is never started
        assertNull(PrefsHelper.getEcgSign(context()));
        // Without an analysis, no elapsed time accumulates.
        assertEquals(0, service.getElapsedTime());
        // The heart rate shows "--" when no analysis result exists.
        until(() -> "--".equals(text(realtime.get().getWindow().getDecorView(), R.id.tv_heart_rate)), 5000);
        realtime.pause().stop().destroy();
    }

    @Test
    public void realtimeTakesGainStopAndBackTappedBeforeItsStartEnds() {
        bindAndConnect();
        // Only created, not started, so the gain tap lands before the patch settings arrive.
        ActivityController<RealtimeMeasurementActivity> realtime = Robolectric.buildActivity(RealtimeMeasurementActivity.class).create();
        final RealtimeMeasurementActivity screen = realtime.get();
        // the gain tapped while the patch settings are still coming: no wave view yet
        screen.findViewById(R.id.tv_zengyi).performClick();
        realtime.start().resume().visible();
        // fitpatchModel is set once the patch settings have arrived.
        until(() -> ReflectionHelpers.getField(screen, "fitpatchModel") != null, 10000);
        // stopped while the record is made and the patch started (its start ends at the refused
        // sign): no second measurement, and confirming back closes the screen
        screen.findViewById(R.id.iv_startorstop).performClick();
        until(() -> patch.isStreaming(), 10000);
        // Back asks for confirmation in a dialog instead of closing at once.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickInDialog(R.id.dialog_confirm_btn);
        assertTrue(screen.isFinishing());
        // Exactly one record was created despite the stop tapped during the start.
        assertEquals(1, AccountTestSupport.backend().served("POST /account/me/user/" + userId + "/ecg/add/"));
        realtime.pause().stop().destroy();
    }

    @Test
    public void offlineDurationsComeBackWhenTheBatteryReadsHigherAndItsTimerEndsWithIt() {
        // At 10 the offline durations are offered without click listeners.
        patch.battery = 10;
        bindAndConnect();
        ActivityController<OfflineMeasurementActivity> controller = Robolectric.buildActivity(OfflineMeasurementActivity.class).setup();
        final OfflineMeasurementActivity offline = controller.get();
        // Waits until the screen has read the low battery and removed the listener.
        until(() -> !offline.findViewById(R.id.tv_24hour).hasOnClickListeners(), 10000);
        patch.battery = 85;
        // Pausing and resuming makes the screen read the battery again.
        controller.pause().resume();
        // The tap is repeated because the listener comes back only after the new reading; a
        // working tap sets work mode 1.
        until(() -> {
            offline.findViewById(R.id.tv_24hour).performClick();
            return (int) ReflectionHelpers.getField(offline, "offlineWorkMode") == 1;
        }, 10000);
        controller.pause().stop().destroy();
        final Timer timer = ReflectionHelpers.getField(offline, "timer");
        // Scheduling on a cancelled Timer throws IllegalStateException, which shows that
        // destroying the screen cancelled its timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }

    @Test
    public void offlineMeasurementStartsIsPickedUpAgainAndStops() {
        bindAndConnect();
        ActivityController<OfflineMeasurementActivity> first = Robolectric.buildActivity(OfflineMeasurementActivity.class).setup();
        final OfflineMeasurementActivity offline = first.get();
        // Controls respond only once the patch settings have arrived in fitpatchModel.
        until(() -> ReflectionHelpers.getField(offline, "fitpatchModel") != null, 10000);
        // Picks the 24-hour duration, then starts recording.
        offline.findViewById(R.id.tv_24hour).performClick();
        offline.findViewById(R.id.iv_ble_on).performClick();
        until(() -> patch.isRecording(), 10000);
        assertEquals(2, patch.workMode);
        // Offline work mode 2, with duration 1 for the 24-hour choice.
        assertEquals(1, patch.offlineDuration);
        final long ecgId = patch.getEcgId();
        // Exactly one local offline record is kept for the run.
        until(() -> OfflineMeasuremenntOpe.queryForEcgId(context(), ecgId).size() == 1, 5000);
        first.pause().stop().destroy();

        // reopened: the running measurement is picked up from the patch and the local record
        ActivityController<OfflineMeasurementActivity> second = Robolectric.buildActivity(OfflineMeasurementActivity.class).setup();
        final OfflineMeasurementActivity again = second.get();
        // Less than an hour of the 24 has passed, so the remaining time starts at 23 hours.
        until(() -> text(again.getWindow().getDecorView(), R.id.tv_remainder_time).startsWith("23时"), 10000);
        until(() -> ReflectionHelpers.getField(again, "fitpatchModel") != null, 10000);
        // The last dialog so far, so the stop prompt can be told from it.
        Dialog before = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.iv_ble_on).performClick();
        until(() -> !patch.isRecording(), 10000);
        // a run under 30 s is discarded
        nextDialog(before, Dialog.class);
        clickInDialog(R.id.dialog_confirm_btn);
        // The short run is deleted both locally and on the backend.
        until(() -> OfflineMeasuremenntOpe.queryForEcgId(context(), ecgId).isEmpty()
                && AccountTestSupport.backend().record(ecgId) == null, 10000);
        second.pause().stop().destroy();
    }

    @Test
    public void offlineDataLeftOnThePatchIsKeptSentThroughTheBaseStationOrErased() {
        // Frames left on the patch make the home page ask what to do with them.
        patch.storeFrames(100);
        bindAndConnect();
        homePage();
        Dialog dialog = nextDialog(null, ThreeButtonDialog.class);
        // The centre button keeps the frames on the patch.
        clickInDialog(R.id.dialog_center_btn);
        assertEquals(100, patch.getStoredFrames());

        // Pausing and resuming makes the page ask again.
        host.pause().resume();
        dialog = nextDialog(dialog, ThreeButtonDialog.class);
        // Confirming, then confirming the follow-up, sends the data through the base station,
        // whose WiFi screen is started.
        clickInDialog(R.id.dialog_confirm_btn);
        nextDialog(dialog, CommonDialog.class);
        clickInDialog(R.id.dialog_confirm_btn);
        assertEquals(S_WiFiActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());

        host.pause().resume();
        // The follow-up dialog is the latest one, so only a newer prompt counts.
        dialog = nextDialog(ShadowDialog.getLatestDialog(), ThreeButtonDialog.class);
        // Cancel chooses erasing, which the follow-up dialog confirms.
        clickInDialog(R.id.dialog_cancel_btn);
        nextDialog(dialog, CommonDialog.class);
        clickInDialog(R.id.dialog_confirm_btn);
        // The frames are erased from the patch.
        until(() -> patch.getStoredFrames() == 0, 10000);
    }

    @Test
    public void anUnfinishedRecordIsClosedAndTheStartRetried() {
        bindAndConnect();
        EcgDataModel open = new EcgDataModel();
        open.type = 1;
        // A realtime record with a start time in the past and no end, so the next start finds it
        // unfinished.
        open.timebegin = "2026-01-01 08:00:00";
        final long oldId = AccountTestSupport.addRecord(userId, open);

        ActivityController<RealtimeMeasurementActivity> realtime = Robolectric.buildActivity(RealtimeMeasurementActivity.class).setup();
        // The screen asks what to do with the unfinished record; confirming closes it and retries
        // the start.
        nextDialog(null, CommonDialog.class);
        clickInDialog(R.id.dialog_confirm_btn);
        until(() -> patch.isStreaming(), 10000);
        // Status 2 marks the old record as closed.
        assertEquals(2, AccountTestSupport.backend().record(oldId).model.get("status").getAsInt());
        // The retried start created a new record.
        assertNotEquals(oldId, patch.getEcgId());
        realtime.pause().stop().destroy();
    }
}
