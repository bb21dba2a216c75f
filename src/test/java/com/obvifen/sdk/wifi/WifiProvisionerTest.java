/*
 * Tests WifiProvisioner.sendConfig against local TCP endpoints. The first test uses a stub base
 * station on a free port. It checks that the message splits into four fields: the percent-encoded
 * network name decoded, the password kept whole despite its comma, then BasicService's IP and
 * port. It also checks that the station's "OK" reaches onSuccess. The second test expects
 * onFailure within five seconds from a peer that closes at once and from one that accepts but
 * never answers.
 */
package com.obvifen.sdk.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvifen.service.ws.BasicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.basestation.BaseStation;

@RunWith(RobolectricTestRunner.class)
public class WifiProvisionerTest {

    @Test
    public void messageReachesBaseStation() throws Exception {
        // Port 0 lets the stub bind any free port, read back with getPort().
        BaseStation station = new BaseStation(0);
        // A one-element array lets the callback hand the reply back to the test thread.
        final String[] reply = new String[1];
        final CountDownLatch answered = new CountDownLatch(1);
        new WifiProvisioner().sendConfig("127.0.0.1", station.getPort(), "Home%20Net", "pass,1", new WifiProvisioner.ProvisionCallback() {
            @Override
            public void onSuccess(String response) {
                reply[0] = response;
                answered.countDown();
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
        // Waits up to 5000 ms for the message; null would mean nothing arrived.
        String message = station.takeMessage(5000);
        assertNotNull(message);
        // "Home%20Net" arrives as "Home Net", and the password's comma does not split it into two
        // fields.
        assertArrayEquals(new String[]{"Home Net", "pass,1", BasicService.IP, BasicService.PORT}, BaseStation.parse(message));
        answered.await(5, TimeUnit.SECONDS);
        assertEquals("OK", reply[0]);
        station.close();
    }

    @Test
    public void aDeviceThatHangsUpOrNeverRepliesFails() throws Exception {
        // The silent socket is never accepted by test code, so the provisioner connects but gets
        // no reply.
        try (ServerSocket hangsUp = new ServerSocket(0); ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    // Accepts one connection and closes it at once, so the provisioner sees the
                    // peer hang up.
                    hangsUp.accept().close();
                } catch (IOException ignored) {
                }
            }).start();
            for (ServerSocket device : new ServerSocket[]{hangsUp, silent}) {
                final CountDownLatch failed = new CountDownLatch(1);
                new WifiProvisioner().sendConfig("127.0.0.1", device.getLocalPort(), "Home", "pass", new WifiProvisioner.ProvisionCallback() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        failed.countDown();
                    }
                });
                // Each kind of peer must make sendConfig fail within 5 seconds.
                assertTrue(failed.await(5, TimeUnit.SECONDS));
            }
        }
    }
}
