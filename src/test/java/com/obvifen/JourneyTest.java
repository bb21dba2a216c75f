/*
 * Runs the app end to end in Robolectric against AppStart.Host, whose backend, patch, service and
 * base station the steps drive and inspect. A new user registers, adds a profile, binds a patch,
 * measures, reviews the report, changes settings, resets Bluetooth, sets up the base station's
 * Wi-Fi, and logs out and in again. The screens deque is a back stack kept by hand: follow opens
 * whatever the top screen starts, and back ends the top and resumes the one below it. forResult
 * tracks, level by level, which screens were started for a result. The steps depend on each other
 * and must run in this order, each starting on the screen the previous one left on top.
 */
package com.obvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obvifen.ui.activity.PatchScreenTestBase.clickInDialog;
import static com.obvifen.ui.activity.PatchScreenTestBase.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.ui.activity.*;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import start.AppStart;
import stubs.basestation.BaseStation;

/**
 * Every job from the start, as a new user goes through them in one run: the screens are opened from the
 * intents the app starts, with the lifecycle the system gives them, and results go back to their callers.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
    /**
     * Head is the visible screen. Each entry here pairs with the forResult entry at the same
     * depth, so the two must always be pushed and popped together.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Boolean> forResult = new ArrayDeque<>();
    /**
     * "137" plus the last eight digits of nanoTime, zero-padded: 123456789 gives 23456789, that is
     * 13723456789, so each run registers a number that is very likely new.
     */
    private final String phone = String.format("137%08d", System.nanoTime() % 100000000);
    private AppStart.Host host;
    private long ecgId;

    @After
    public void stop() throws Exception {
        // Null when the test failed before the host was created.
        if (host != null) {
            host.close();
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void click(int id) {
        top().getWindow().getDecorView().findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the next step looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        AccountTestSupport.type(top(), id, text);
    }

    private String text(int id) {
        return ((TextView) top().getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    /** Opens the screen that the top one starts (within 45 s), as the system does; a finishing top screen goes. */
    private <T extends Activity> T follow(Class<T> expected) {
        Activity from = top();
        // The start may follow background work such as a backend reply, hence the long wait.
        until(() -> shadowOf(from).peekNextStartedActivityForResult() != null, 45000);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity(); // the same start, in Robolectric's other list
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // The same order Android uses: the old top pauses before the new screen is created, and
        // only then stops, or is destroyed if it finished itself.
        screens.peek().pause();
        ActivityController<T> next = Robolectric.buildActivity(expected, started.intent).setup();
        if (from.isFinishing()) {
            screens.pop().stop().destroy();
            // A destroyed screen's forResult flag leaves with it, so the screen below keeps its
            // own flag.
            forResult.pop();
        } else {
            screens.peek().stop();
        }
        screens.push(next);
        // Plain startActivity records a request code of -1, so only real for-result starts are
        // flagged.
        forResult.push(started.requestCode >= 0);
        shadowOf(Looper.getMainLooper()).idle();
        return next.get();
    }

    /** The top screen ends (pressBack: the user presses Back): its result goes to the screen below, which comes back. */
    private void back(boolean pressBack) {
        Activity done = top();
        if (pressBack) {
            done.onBackPressed();
        }
        until(done::isFinishing, 10000);
        ActivityController<? extends Activity> gone = screens.pop().pause();
        // The result goes to the screen below before it restarts and resumes, matching Android's
        // order of onActivityResult before onResume.
        if (forResult.pop()) {
            shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        screens.peek().restart().resume();
        // The finished screen is destroyed only after the one below has resumed.
        gone.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user allows what the top screen asks for in the system's permission dialog. */
    private void allowPermissions() {
        ShadowActivity.IntentForResult ask = shadowOf(top()).getNextStartedActivityForResult();
        shadowOf(top()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.getAction());
        String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission reads as
        // granted.
        top().onRequestPermissionsResult(ask.requestCode, names, new int[names.length]); // all PERMISSION_GRANTED
    }

    /** A row that opens an editor for its result: the editor is filled by the given step, then saved. */
    private void edit(int row, Class<? extends Activity> editor, Runnable fill, int save) {
        click(row);
        // The editor is expected to finish itself on save, which is why back is called without
        // pressing Back.
        follow(editor);
        fill.run();
        click(save);
        back(false);
    }

    @Test
    public void aNewUserGoesThroughEveryJob() throws Exception {
        host = new AppStart.Host();
        screens.push(host.launch());
        // The launch screen was not started for a result, so nothing is delivered when it ends.
        forResult.push(false);
        assertTrue(top() instanceof LoginActivity);
        // The login screen asks for permissions as soon as it starts, so this must come before any
        // click on it.
        allowPermissions();
        register();
        addUser();
        bindPatch();
        measureFast();
        reviewReport();
        changeSettings();
        resetBluetoothAndBindAgain();
        provisionWifi();
        logOutAndIn();
    }

    /** Register with the code the SMS brings. */
    private void register() {
        click(R.id.register_account_txt);
        follow(RegisterActivity.class);
        type(R.id.et_phone_number, phone);
        click(R.id.tv_getcode);
        // Waits until the backend has issued a code for this number, then types that code.
        until(() -> host.backend.smsCode(phone) != null, 10000);
        type(R.id.et_inputcode, host.backend.smsCode(phone));
        type(R.id.et_input_pwd, "abc123");
        type(R.id.et_input_again, "abc123");
        click(R.id.iv_read_agreement);
        // No follow here: addUser follows the screen that registration starts.
        click(R.id.tv_register);
    }

    /** Add the first user. */
    private void addUser() {
        follow(AddUserActivity.class);
        assertEquals(phone, text(R.id.add_phone));
        edit(R.id.name_layout, UserChangeNameActivity.class, () -> type(R.id.edit_content, "王小明"), R.id.save_btn);
        edit(R.id.sex_layout, UserChangeSexActivity.class, () -> click(R.id.ll_select_boy), R.id.ll_finish);
        click(R.id.birth_layout);
        // The birthday pop-up is confirmed with whatever date it starts on.
        shadowOf(top().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_sure).performClick();
        edit(R.id.ispacemaker_layout, UserPacemakerActivity.class, () -> click(R.id.ll_select_no), R.id.ll_finish);
        edit(R.id.contacts_layout, ContactsActivity.class, () -> {
            type(R.id.tv_contacts_name, "李四");
            type(R.id.tv_contacts_phone, "13800000002");
        }, R.id.ll_finish);
        // Finishing the profile starts the main screen, which bindPatch follows.
        click(R.id.ll_finish);
    }

    /** The main tabs; bind the patch found by scanning. */
    private void bindPatch() {
        follow(MainActivity.class);
        // The header shows the name saved in addUser once the main screen has loaded it.
        until(() -> "王小明".equals(text(R.id.username)), 10000);
        bindFoundPatch();
    }

    private void bindFoundPatch() {
        click(R.id.ll_bind_ble);
        follow(FitPatchBindActivity.class);
        click(R.id.tv_find);
        final ListView found = (ListView) top().findViewById(R.id.listview_fitpatch);
        until(() -> found.getAdapter().getCount() == 1, 10000);
        // Moves the main looper 3.5 s of simulated time ahead, so work the screen delays after the
        // scan has run before the row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        found.getAdapter().getView(0, null, found).performClick();
        // The patch counts as bound when its address is saved in the prefs and the service reports
        // a connection.
        until(() -> host.patch.address.equals(PrefsHelper.getBleAddress(top())) && host.service.isConnected(), 15000);
        back(false);
        until(() -> host.service.isConnected() && top().findViewById(R.id.iv_power).getBackground() != null, 10000);
    }

    /** A fast measurement runs until its report opens. */
    private void measureFast() {
        click(R.id.tv_ks);
        follow(FastMeasurementActivity.class);
        until(() -> host.patch.isStreaming(), 10000);
        // Read while streaming so the report opened next can be checked against this measurement.
        ecgId = host.patch.getEcgId();
        openReport();
    }

    /** The report of the measurement opens and shows its statistics; Back. */
    private void openReport() {
        follow(ReportActivity.class);
        // A missing extra reads as 0, so it fails unless the extra is present with the streamed
        // id.
        assertEquals(ecgId, top().getIntent().getLongExtra("ecgId", 0));
        until(() -> text(R.id.tv_total_beats).length() > 0, 20000);
        back(true);
    }

    /** The report again, from the review list. */
    private void reviewReport() {
        click(R.id.ll_review);
        final RecyclerView list = (RecyclerView) top().findViewById(R.id.recyclerview);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        // Robolectric lays out nothing by itself; without measure and layout there is no view
        // holder at position 0 to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        openReport();
    }

    /** The patch's LED, then a profile field. */
    private void changeSettings() {
        click(R.id.ll_setting);
        click(R.id.ll_setting_ecg);
        follow(FitpatchSettingActivity.class);
        until(() -> text(R.id.light_switch).length() > 0, 10000);
        // The ll_select_girl choice on the lamp screen sets the patch's led to 1, as checked
        // below.
        edit(R.id.ll_set_light, FitpatchPilotLampSwitchActivity.class, () -> click(R.id.ll_select_girl), R.id.ll_finish);
        assertEquals(1, host.patch.led);
        back(true);
        click(R.id.ll_setting_user);
        follow(UserSettingNewActivity.class);
        until(() -> text(R.id.add_name).length() > 0, 10000);
        edit(R.id.name_layout, UserChangeNameActivity.class, () -> type(R.id.edit_content, "王大明"), R.id.save_btn);
        click(R.id.finish_btn);
        // The user settings screen finishes itself on finish_btn, so back is called without
        // pressing Back.
        back(false);
        until(() -> "王大明".equals(text(R.id.username)), 10000);
    }

    /** Bluetooth reset from the settings tab comes back on; the patch is bound again from the home page. */
    private void resetBluetoothAndBindAgain() {
        click(R.id.ll_setting_reset_ble);
        // Waits for the reset's loading dialog to close.
        until(() -> LoadingDialog.getDialog() == null, 15000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The reset drops the patch connection, so it has to be bound again.
        assertFalse(host.service.isConnected());
        click(R.id.ll_homepage);
        bindFoundPatch();
    }

    /** Wi-Fi of the base station, through the guide. */
    private void provisionWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Makes the app see a connected Wi-Fi network before the guide starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A single scan result, the network whose name the base station should receive.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "", -50, 2412)));
        click(R.id.wifi_setting_laout);
        follow(S_WiFiActivity.class);
        click(R.id.light_state_img);
        click(R.id.txt_next);
        follow(S_Wifi_selectActivity.class);
        type(R.id.et_wifi_pwd, "secret");
        click(R.id.txt_next);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("FitPatch-H1-01");
        // The phone now reports being on this network before the setting screen is followed.
        shadowOf(wifi).setConnectionInfo(info);
        follow(S_WiFi_settingActivity.class);
        follow(S_WiFi_tryActivity.class);
        // takeMessage waits up to 5000 ms; the parsed message holds the chosen network name and
        // then the password.
        String[] sent = BaseStation.parse(host.baseStation.takeMessage(5000));
        assertEquals("Home", sent[0]);
        assertEquals("secret", sent[1]);
        follow(S_WiFi_successACtivity.class);
        click(R.id.txt_start);
        follow(MainActivity.class);
    }

    /** Log out, and in again. */
    private void logOutAndIn() {
        click(R.id.ll_setting);
        // On the settings tab this id opens the logout confirmation, which the next line confirms.
        click(R.id.tv_register);
        clickInDialog(R.id.dialog_confirm_btn);
        follow(LoginActivity.class);
        // Logging out clears the logged-in flag before the login screen is used again.
        assertFalse(PrefsHelper.isLoggedIn(top()));
        type(R.id.et_login_user, phone);
        type(R.id.et_login_pwd, "abc123");
        click(R.id.tv_login);
        follow(MainActivity.class);
        assertTrue(PrefsHelper.isLoggedIn(top()));
    }
}
