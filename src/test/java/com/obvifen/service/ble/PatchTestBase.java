package com.obvifen.service.ble;

import static org.junit.Assert.assertTrue;

import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.ble.BleManagerProvider;
import com.obvifen.service.ws.BackendTestBase;
import com.obvifen.ui.activity.PatchScreenTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubs.patch.PatchStandIn;

/** A FitPatchService and a patch stand-in in range; the backend stand-in runs beside them. */
@RunWith(RobolectricTestRunner.class)
public abstract class PatchTestBase extends BackendTestBase {
    protected static final String MAC = "C4:7F:51:0A:12:34";

    protected PatchStandIn patch;
    protected ServiceController<FitPatchService> controller;
    protected FitPatchService service;

    @Before
    public void patchInRange() {
        // the manager is cached across tests and holds the adapter of the previous one
        ReflectionHelpers.setStaticField(BleManagerProvider.class, "instance", null);
        patch = new PatchStandIn(MAC);
        controller = Robolectric.buildService(FitPatchService.class).create();
        service = controller.get();
    }

    @After
    public void patchGone() {
        PatchScreenTestBase.close(service, patch);
        controller.destroy();  // ends the service's packet queue and stream timer
    }

    protected void connect() throws Exception {
        service.connectDevice(MAC);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return service.isConnected();
            }
        });
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        PatchScreenTestBase.until(condition, 10000);
    }

    /** Sends one command through the service's client and waits for its reply. */
    protected BleDevice.BleResponse command(BleCommand command) throws Exception {
        final Reply reply = new Reply();
        service.getBleController().sendCommand(command, reply);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return reply.done;
            }
        });
        assertTrue("failed: " + reply.error, reply.error == null);
        return reply.response;
    }

    public static class Reply implements BleDevice.BleCallback<BleDevice.BleResponse> {
        public volatile BleDevice.BleResponse response;
        public volatile Throwable error;
        public volatile boolean done;

        @Override
        public void onSuccess(BleDevice.BleResponse result) {
            response = result;
            done = true;
        }

        @Override
        public void onFailure(Throwable e) {
            error = e;
            done = true;
        }
    }
}
