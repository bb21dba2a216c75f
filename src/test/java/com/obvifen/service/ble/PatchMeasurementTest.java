/*
 * Tests measurement flows end to end against the simulated patch and backend. It covers fast
 * measurement feeding beat detection, the chart callback and the upload at stop, and a realtime
 * start that throws. It also covers offline measurement commands, counting and erasing stored
 * frames, and flashing an Intel HEX firmware image. The last tests check that the stream
 * dispatcher keeps handing a batch to all callbacks while a callback is added, and that packets
 * and record files are kept when sending fails. The helpers power(), hex() and Beats build
 * commands, firmware files and a beat counter.
 */
package com.obvifen.service.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.OutPointsInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.RecordDaoOpe;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.action.TrendHROpe;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.bgservice.BgService;
import com.obvifen.sdk.ble.StreamDispatcher;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ChunkUploader;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.utils.PrefsHelper;
import com.stream.EcgMessageClient;
import com.stream.WebCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PatchMeasurementTest extends PatchTestBase {

    /**
     * A first payload byte of 1 starts the patch streaming under the given ECG id and 0 stops it,
     * as the tests observe.
     */
    private static BleCommands.SetTimeCommand power(int on, long ecgId) {
        return new BleCommands.SetTimeCommand(new byte[]{(byte) on}, ecgId);
    }

    @Test
    public void fastMeasurementStreamsIntoAnalysisUploadsAtStopAndSavesResults() throws Exception {
        long userId = Long.parseLong(newUserLoggedIn());
        EcgDataModel model = new EcgDataModel();
        model.type = 2;
        Result<AsynClient.Response2> added = new Result<>();
        new EcgDataService(context).addEcgData(userId, model, added);
        // The measurement needs a record id issued by the backend for the logged-in user.
        long ecgId = ((EcgDataModel) added.ok().parseAs(EcgDataModel.class)).id;
        connect();

        command(new BleCommands.RawAckCommand(new byte[]{0}));
        command(new BleConfigCommands.ConfigReadCommand(new byte[]{1}));
        command(power(1, ecgId));
        assertTrue(patch.isStreaming());
        assertEquals(ecgId, patch.getEcgId());
        final AtomicInteger beats = new AtomicInteger();
        final AtomicInteger drawn = new AtomicInteger();
        service.addDetectHandler(new Beats(beats));
        service.addStreamCallback(new BgService.StreamCallback<OutPointsInfo>() {  // the chart's part
            public void onStreamData(OutPointsInfo[] points) {
                drawn.addAndGet(points.length);
            }

            public void connectionLoss() {
            }
        });
        service.startFastMeasure(PrefsHelper.getToken(context), userId, ecgId, false);
        // Waits until the analysis has reported three QRS beats and the chart callback has
        // received points.
        await(() -> beats.get() >= 3 && drawn.get() > 0);

        command(power(0, ecgId));
        service.stopMeasure();
        await(() -> backend.record(ecgId).data().length > 0);
        // Uploaded data comes in whole 14-byte units.
        assertEquals(0, backend.record(ecgId).data().length % 14);
        // A negative average HR shows the analysis was closed at stop.
        assertTrue(service.getAverageHR() < 0);  // the analysis is closed

        Context app = RuntimeEnvironment.getApplication();
        // Stop must save one total statistic with a report and one trend row for the record.
        assertEquals(1, StatisticTotalOpe.queryForRecordId(app, ecgId).size());
        assertNotNull(StatisticTotalOpe.queryForRecordId(app, ecgId).get(0).getReportContent());
        assertEquals(1, TrendHROpe.queryForRecordId(app, ecgId).size());
    }

    @Test
    public void realtimeStartStopsAtTheRefusedSign() throws Exception {
        connect();
        command(new BleConfigCommands.ConfigReadCommand(new byte[]{0}));
        command(power(1, 42));
        // The null argument makes the start throw NullPointerException, after which no analysis is
        // running and the average HR is -1.
        assertThrows(NullPointerException.class, () -> service.startRealtimeMeasure(
                "6f1c2d3e-0000-4000-8000-000000000042", 7L, 42, new Date(), (short) 100, (short) 50,
                (short) 50, 0.5f, (byte) 0, null, false));
        assertEquals(-1, service.getAverageHR());
    }

    @Test
    public void offlineMeasurementCommands() throws Exception {
        connect();
        Calendar now = Calendar.getInstance();
        // Six bytes: two-digit year, month plus one because Calendar months start at 0, day, hour,
        // minute, second; the patch clock must end up within 2 s of now.
        command(new BleConfigCommands.ConfigMacCommand(new byte[]{(byte) (now.get(Calendar.YEAR) % 100),
                (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DATE),
                (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)}));
        assertTrue(Math.abs(patch.getClock().getTime() - now.getTimeInMillis()) < 2000);
        assertEquals(2, command(new BleConfigCommands.ConfigReadCommand(new byte[]{2})).getPayload()[0]);
        // ConfigWriteCommand with 1 sets the patch's offline duration to 1.
        command(new BleConfigCommands.ConfigWriteCommand(new byte[]{1}));
        assertEquals(1, patch.offlineDuration);

        command(power(1, 99));
        // During offline measurement the sync request answers 1 and the ping 2, and the patch
        // stores frames instead of streaming them.
        service.startOfflineMeasure();
        assertEquals(1, command(new BleCommands.SyncRequestCommand()).getPayload()[0]);
        assertEquals(2, command(new BleConfigCommands.ConfigPingCommand()).getPayload()[0]);
        await(() -> patch.getStoredFrames() > 0);
        assertFalse(patch.isStreaming());

        command(power(0, 99));
        service.stopMeasure();
        // After stop the sync request answers 0.
        assertEquals(0, command(new BleCommands.SyncRequestCommand()).getPayload()[0]);
    }

    @Test
    public void offlineDataIsCountedAndErased() throws Exception {
        patch.storeFrames(70000);
        connect();
        // The count comes back as a 4-byte big-endian int, since ByteBuffer defaults to
        // big-endian; 70000 needs more than 16 bits.
        assertEquals(70000, ByteBuffer.wrap(command(new BleConfigCommands.ConfigSyncCommand()).getPayload()).getInt());
        command(new BleConfigCommands.ConfigClearCommand());
        assertEquals(0, ByteBuffer.wrap(command(new BleConfigCommands.ConfigSyncCommand()).getPayload()).getInt());
    }

    @Test
    public void flashesAFirmwareImage() throws Exception {
        newUserLoggedIn();
        connect();
        final Context app = RuntimeEnvironment.getApplication();
        // Waits for the patch row so the upgrade has a stored row whose firmware version it can
        // update.
        await(() -> !FitpatchDaoOpe.queryForMac(app, MAC).isEmpty());  // read after the connect
        byte[] image = new byte[100];
        for (int i = 0; i < image.length; i++) {
            // Filler bytes i * 37 wrap within a byte; the first 7 bytes are then overwritten with
            // the NUL-terminated version string.
            image[i] = (byte) (i * 37);
        }
        System.arraycopy("V1.1.0\0".getBytes(), 0, image, 0, 7);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(activity.getFilesDir(), "ObviFen");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "FitPatchUpdata.hex"))) {
            out.write(hex(image));
        }
        TextView status = new TextView(activity);
        FitpatchModel model = new FitpatchModel();
        model.mac = MAC;

        // upgradeFirmware is expected to return false while the flash runs; the patch then reports
        // V1.1.0, the status view shows the success text and the stored row is updated.
        assertFalse(service.upgradeFirmware(activity, status, model, MAC, "V1.1.0"));
        assertEquals("V1.1.0", patch.firmware);
        await(() -> "升级成功！".equals(status.getText().toString()));
        assertEquals("V1.1.0", FitpatchDaoOpe.queryForMac(app, MAC).get(0).getFirmwareVersion());
    }

    @Test
    public void aCallbackAddedWhileABatchIsHandedOutMissesNothing() throws Exception {
        final CountDownLatch handingOut = new CountDownLatch(1);
        final OutPointsInfo[][] first = new OutPointsInfo[1][];
        final AtomicBoolean secondGotIt = new AtomicBoolean();
        service.addStreamCallback(new BgService.StreamCallback<OutPointsInfo>() {
            public void onStreamData(OutPointsInfo[] points) {
                first[0] = points;
                handingOut.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            public void connectionLoss() {
            }
        });
        service.addStreamCallback(new BgService.StreamCallback<OutPointsInfo>() {
            public void onStreamData(OutPointsInfo[] points) {
                secondGotIt.set(points == first[0]);
            }

            public void connectionLoss() {
            }
        });
        StreamDispatcher<OutPointsInfo> dispatcher = ReflectionHelpers.getField(service, "streamDispatcher");
        // Three items give the dispatcher a batch to hand out.
        for (int i = 0; i < 3; i++) {
            dispatcher.offer(new OutPointsInfo());
        }
        assertTrue(handingOut.await(2, TimeUnit.SECONDS));
        service.addStreamCallback(new BgService.StreamCallback<OutPointsInfo>() {  // the chart starting meanwhile
            public void onStreamData(OutPointsInfo[] points) {
            }

            public void connectionLoss() {
            }
        });
        await(() -> secondGotIt.get());
    }

    @Test
    public void recordedDataIsKeptWhenItsSendFailsAndAtStop() throws Exception {
        // connected, but the message client takes no more (its send queue full)
        ReflectionHelpers.setField(service, "messageClient", new EcgMessageClient(UUID.randomUUID(), "U:1") {
            @Override
            public void sendEcgDataPack(long timestamp, int packNo, byte[] ecgData, WebCommand.Callback<WebCommand.WebDataPack> callback) {
                throw new IllegalStateException("Queue full");
            }
        });
        ReflectionHelpers.setField(service, "connected", true);
        ChunkUploader.ChunkListener chunks = ReflectionHelpers.getField(service, "packCompleteListener");
        chunks.onChunk("dev", 7L, 4242L, 3, new byte[250]);
        // The chunk for record 4242, pack 3, must be kept in the ledger as not uploaded.
        List<DBRecord> kept = RecordDaoOpe.queryForRecordId(context, 4242L, 3);
        assertEquals(1, kept.size());
        assertFalse(kept.get(0).getUploaded());

        // the file saved at stop holds every byte written, whole chunks or not
        ChunkUploader uploader = new ChunkUploader(14, (session, start, end, index, data) -> { }, null);
        File dir = new File(Environment.getExternalStorageDirectory(), "ObviFen/test");
        for (int bytes : new int[]{28, 30}) {
            uploader.startRecord("dev", 7L, 5000L + bytes, 2);
            uploader.write(new byte[bytes]);
            uploader.stopRecord(context);
            assertEquals(bytes, new File(dir, "ecgData_" + (5000 + bytes)).length());
        }
    }

    /** Intel HEX, 16 data bytes a record, upper-case digits. */
    private static byte[] hex(byte[] image) {
        StringBuilder s = new StringBuilder();
        for (int at = 0; at < image.length; at += 16) {
            int n = Math.min(16, image.length - at);
            int sum = n + (at >> 8) + at;
            s.append(String.format(":%02X%04X00", n, at));
            for (int i = 0; i < n; i++) {
                s.append(String.format("%02X", image[at + i] & 0xFF));
                sum += image[at + i] & 0xFF;
            }
            s.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        // The fixed end-of-file record closes the image.
        return s.append(":00000001FF\r\n").toString().getBytes();
    }

    /**
     * Counts QRS detections into the shared counter and ignores every other analysis callback.
     */
    private static class Beats implements DetectHandler {
        private final AtomicInteger count;

        Beats(AtomicInteger count) {
            this.count = count;
        }

        public void onDetectQRS(QrsInfo qrsInfo) {
            count.incrementAndGet();
        }

        public void onDetectEventBegin(EventInfo eventInfo) {
        }

        public void onDetectEventEnd(EventInfo eventInfo) {
        }

        public void onGetTrend(TrendElement trendElement) {
        }

        public void onGetIntervalStatistic(StatisticElement statisticElement) {
        }

        public void onGetTotalStatistic(StatisticElement statisticElement) {
        }

        public void onGetTotalHRHist(TrendElement.StrHRhist hrhist) {
        }
    }
}
