/*
 * Robolectric tests for the patch settings screen and its sub-screens, run against the test patch
 * and test backend. Before each test the patch is given the strong filter and connected, the test
 * waits until the service has written the patch's firmware into its local row, and then opens the
 * settings screen and waits for its fitpatchModelNew. Most tests open a sub-screen with open,
 * which clicks a row, captures the for-result intent into request and builds the sub-screen from
 * it, and then call finishAndReturn, which finishes the sub-screen and feeds its result back
 * through that same request, so the two must run in that order. Results are checked on the
 * settings screen, in the local row, on the patch and in the server's settings fetched by
 * onServer.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The patch's settings screen and its sub-screens, with the patch and backend stand-ins (J20-J27). */
@RunWith(RobolectricTestRunner.class)
public class PatchSettingScreensTest extends PatchScreenTestBase {

    /**
     * The settings screen opened before each test.
     */
    private FitpatchSettingActivity settings;
    /**
     * The intent of the sub-screen last opened; finishAndReturn needs it to deliver the result.
     */
    private Intent request;

    @Before
    public void openSettings() {
        patch.filter = 1; // a strong high-pass filter
        bindAndConnect();
        // Waiting for the firmware means the service has finished reading and storing the patch
        // settings before the screen opens.
        until(() -> patch.firmware.equals(row().getFirmwareVersion()), 10000);
        settings = Robolectric.buildActivity(FitpatchSettingActivity.class).setup().get();
        // The screen loads its settings asynchronously; fitpatchModelNew stays null until they
        // arrive.
        until(() -> ReflectionHelpers.getField(settings, "fitpatchModelNew") != null, 10000);
    }

    /** The patch's row; the service rewrites it (delete, then insert) while it reads the patch's settings. */
    private static DBFitPatch row() {
        java.util.List<DBFitPatch> rows = FitpatchDaoOpe.queryForMac(context(), MAC);
        // Between the delete and the insert the query is empty; a blank row keeps polling checks
        // from throwing.
        return rows.isEmpty() ? new DBFitPatch() : rows.get(0);
    }


    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the patch's settings from the server and waits for the answer, so it reflects what
     * the screens have sent.
     */
    private static FitpatchModel onServer() {
        return new AccountTestSupport.Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new FitPatchSettingService(context()).getFitpatchSetting(MAC, callback);
            }
        }.await().parseAs(FitpatchModel.class);
    }

    /** Opens a sub-screen from its row, lets it run, and hands its result back to the settings screen. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        settings.findViewById(row).performClick();
        // The sub-screen is started for a result; the captured intent also identifies which screen
        // it is.
        request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), request.getComponent().getClassName());
        // The sub-screen is built from the captured intent so it receives the extras the settings
        // screen put there.
        T sub = Robolectric.buildActivity(screen, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return sub;
    }

    private void finishAndReturn(final Activity sub) {
        // The finish control sets the result and closes the sub-screen, sometimes only after
        // talking to the patch, hence the wait.
        sub.findViewById(R.id.ll_finish).performClick();
        until(sub::isFinishing, 10000);
        // Robolectric does not deliver results by itself, so the sub-screen's code and data are
        // handed back here.
        shadowOf(settings).receiveResult(request, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    @Test
    public void renamesThePatch() {
        FitpatchChangeBluetoothNameActivity rename = open(R.id.ll_set_name, FitpatchChangeBluetoothNameActivity.class);
        EditText name = (EditText) rename.findViewById(R.id.et_input_name);
        // Eight Chinese characters count 16, the full limit.
        name.setText("一二三四五六七八");
        // the name, at the limit of 16 (a Chinese character counts 2), is selected and typed over
        name.getText().replace(0, name.length(), "客厅心贴");
        finishAndReturn(rename);
        // The new name must reach the settings screen, the local row and the server.
        assertEquals("客厅心贴", text(settings, R.id.tv_add_name));
        assertEquals("客厅心贴", row().getDeviceName());
        assertEquals("客厅心贴", onServer().name);
    }

    @Test
    public void aRenameAnsweredBeforeTheSettingsHaveLoadedIsShown() {
        FitpatchSettingActivity early;
        synchronized (AccountTestSupport.backend()) { // the stand-in answers no settings request meanwhile
            early = Robolectric.buildActivity(FitpatchSettingActivity.class).setup().get();
            early.findViewById(R.id.ll_set_name).performClick();
            Intent rename = shadowOf(early).getNextStartedActivityForResult().intent;
            // The rename result arrives while the settings have not yet loaded.
            assertEquals(null, ReflectionHelpers.getField(early, "fitpatchModelNew"));
            shadowOf(early).receiveResult(rename, Activity.RESULT_OK, new Intent().putExtra("sex_name", "卧室心贴"));
        }
        assertEquals("卧室心贴", text(early, R.id.tv_add_name));
    }

    @Test
    public void setsTheMainsFilter() {
        FitpatchPowerFriquecyFilteringActivity mains = open(R.id.ll_set_g_bo, FitpatchPowerFriquecyFilteringActivity.class);
        // Selecting 60 Hz for the mains filter.
        mains.findViewById(R.id.ll_select_shz).performClick();
        finishAndReturn(mains);
        assertEquals("60HZ", text(settings, R.id.powerfrequencyfilter));
        assertEquals(60, onServer().powerfrequencyfilter.intValue());
    }

    @Test
    public void switchesTheLedOff() {
        FitpatchPilotLampSwitchActivity led = open(R.id.ll_set_light, FitpatchPilotLampSwitchActivity.class);
        // This row switches the LED off; the patch then reads 1.
        led.findViewById(R.id.ll_select_girl).performClick();
        finishAndReturn(led);
        assertEquals("关", text(settings, R.id.light_switch));
        assertEquals(1, patch.led);
        assertEquals(1, row().getLedSwitch().intValue());
    }

    @Test
    public void theLedChoiceWaitsForTheServiceConnection() {
        // Built directly with its own extras instead of from the settings screen.
        Intent intent = new Intent(context(), FitpatchPilotLampSwitchActivity.class)
                .putExtra("light", "开").putExtra("deviceMac", MAC);
        FitpatchPilotLampSwitchActivity led = Robolectric.buildActivity(FitpatchPilotLampSwitchActivity.class, intent)
                .create().start().resume().get();
        // a choice and finish before the bound service has been handed over: nothing happens yet
        led.findViewById(R.id.ll_select_girl).performClick();
        led.findViewById(R.id.ll_finish).performClick();
        assertFalse(led.isFinishing());

        // Idling delivers the service connection, after which the finish tap can apply the choice.
        shadowOf(Looper.getMainLooper()).idle();
        led.findViewById(R.id.ll_finish).performClick();
        until(led::isFinishing, 10000);
        assertEquals(1, patch.led);
    }

    @Test
    public void setsTheHighPassFilter() {
        // The strong filter set before the test shows as "强".
        assertEquals("强", text(settings, R.id.highpassfiltervalue));
        FitpatchHighPassFilteringActivity highPass = open(R.id.ll_set_bo, FitpatchHighPassFilteringActivity.class);
        // This row picks the weak filter, stored as 0.
        highPass.findViewById(R.id.ll_select_girl).performClick();
        finishAndReturn(highPass);
        assertEquals("弱", text(settings, R.id.highpassfiltervalue));
        assertEquals(0, patch.filter);
        assertEquals(0, row().getEcgFilterStrength().intValue());
        assertEquals(0, onServer().highpassfiltervalue.intValue());
        // The screen's own model must also hold the new value, not only its label.
        assertEquals(0, ((FitpatchModel) ReflectionHelpers.getField(settings, "fitpatchModelNew")).highpassfiltervalue.intValue());
    }

    @Test
    public void powersThePatchOff() {
        settings.findViewById(R.id.tv_close).performClick();
        // Powering off asks for confirmation first.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        clickInDialog(R.id.dialog_confirm_btn);
        // After confirmation the patch is powered off and the screen finishes.
        until(() -> !patch.isPoweredOn() && settings.isFinishing(), 10000);
        assertFalse(service.isConnected());
        // The app goes back to its main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calibrationScreenShowsThePatchAndEndsByItself() {
        settings.findViewById(R.id.ll_set_jiaoz).performClick();
        // Calibration is started without asking for a result.
        Intent calibrate = shadowOf(settings).getNextStartedActivity();
        final FitpatchEcgCalibrationActivity calibration = Robolectric.buildActivity(FitpatchEcgCalibrationActivity.class, calibrate).setup().get();
        until(() -> patch.name.equals(text(calibration, R.id.tv_ble_name)), 5000);
        assertTrue(text(calibration, R.id.tv_showinfo).startsWith("正在校准"));
        // Calibration finishes by itself within 20 s.
        until(calibration::isFinishing, 20000);
        assertEquals("校准结束", text(calibration, R.id.tv_showinfo));
    }

    @Test
    public void comparesFirmwareVersionsByNumberAndReportsARefusedDownload() throws Exception {
        DBFitPatch stored = row();
        // Compared as strings, V1.0.9 would rank above V1.0.10; by number, 10 is newer than 9.
        stored.setFirmwareVersion("V1.0.9");
        FitpatchDaoOpe.insertData(context(), stored);
        AccountTestSupport.backend().setFirmware("V1.0.10");
        try {
            settings.findViewById(R.id.check_version_layout).performClick();
            // The dialog must announce a newer version.
            until(() -> ShadowDialog.getLatestDialog() != null && settings.getString(R.string.sure_new_version)
                    .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.update_msg)).getText().toString()), 10000);
            // The firmware path points to a file the server refuses to send.
            PrefsHelper.setFirmwarePath(context(), "fitpatch-missing.hex");
            ShadowDialog.getLatestDialog().findViewById(R.id.update_confirm_btn).performClick();
            // the refusal is not kept as the image (the main looper is not run: flashing it would wait for ever)
            for (int i = 0; i < 250 && AccountTestSupport.backend().served("GET /assets/files?filename=fitpatch-missing") == 0; i++) {
                Thread.sleep(20);
            }
            // Gives the app time to handle the refused answer before the file check.
            Thread.sleep(300);
            assertFalse(new File(context().getFilesDir(), "ObviFen/FitPatchUpdata.hex").exists());
            until(() -> settings.getString(R.string.updata_file_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
            // The patch keeps its firmware.
            assertEquals("V1.0.2", patch.firmware);
        } finally {
            // Restores the version the other tests expect on the server.
            AccountTestSupport.backend().setFirmware("V1.0.2");
        }
    }

    @Test
    public void checksDownloadsAndFlashesNewFirmware() {
        // V1.0.3 is newer than the patch's V1.0.2.
        AccountTestSupport.backend().setFirmware("V1.0.3");
        settings.findViewById(R.id.check_version_layout).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_confirm_btn) != null, 10000);
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.update_confirm_btn).performClick();
        // 60 s covers the download and flashing; the new version must reach both the local row and
        // the server.
        until(() -> "V1.0.3".equals(row().getFirmwareVersion()) && "V1.0.3".equals(onServer().firmwareversion), 60000);
        assertEquals("V1.0.3", patch.firmware);
        // the image is flashed from the app's own files, out of other apps' reach
        assertTrue(new File(context().getFilesDir(), "ObviFen/FitPatchUpdata.hex").exists());
    }
}
