package com.obvifen.ui.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.sdk.ble.BleManagerProvider;

import com.obvifen.service.ble.FitPatchService;
import com.obvifen.utils.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.concurrent.Callable;

import stubs.patch.PatchStandIn;

/**
 * Set-up shared by the measurement and patch-setting screen tests: an account with a default user on
 * the backend stand-in, the patch stand-in in range, and one FitPatchService handed to every bindService.
 */
public abstract class PatchScreenTestBase {
    static final String MAC = "00:11:22:33:44:55";
    PatchStandIn patch;
    FitPatchService service;
    long userId;

    @Before
    public void setUpAccountPatchAndService() {
        AccountTestSupport.setUpBackend();
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.registerAndLogin(phone, "abc123");
        userId = AccountTestSupport.addUser("王小明", phone, true);
        // the Bluetooth manager is cached across tests and holds the adapter of the previous one
        ReflectionHelpers.setStaticField(BleManagerProvider.class, "instance", null);
        patch = new PatchStandIn(MAC);
        service = AccountTestSupport.bindFitPatchService();
    }

    @After
    public void closePatch() {
        close(service, patch);
    }

    /** Stops the service's polling, drops its link and takes the patch out of range. */
    public static void close(FitPatchService service, PatchStandIn patch) {
        Timer poll = ReflectionHelpers.getField(service, "pollTimer");
        if (poll != null) {
            poll.cancel();
        }
        if (service.isConnected()) {
            service.disconnectDevice();
        }
        patch.close();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the patch as the bind screen does, and connects it. */
    void bindAndConnect() {
        PrefsHelper.setBleAddress(context(), MAC);
        DBFitPatch row = new DBFitPatch();
        row.setDeviceName(patch.name);
        row.setDeviceAdress(MAC);
        FitpatchDaoOpe.saveData(context(), row);
        service.connectDevice(MAC);
        until(() -> service.isConnected(), 10000);
    }

    /** Runs the main looper until the condition holds (HTTP answers, broadcasts and BLE results come through it). */
    public static void until(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickInDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
