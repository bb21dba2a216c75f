package com.obvifen.service.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.EcgRecordEvent;
import com.obvifen.model.LoginResultModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.utils.PrefsHelper;
import com.stream.EcgMessageClient;
import com.stream.MessageClient;
import com.stream.WebCommand;
import com.stream.WebSocketStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EcgServiceTest extends BackendTestBase {

    /**
     * Opens a record with status 1 and a begin time. The model parsed from the reply carries the
     * id that later calls need.
     */
    private EcgDataModel create(long userId, short type) throws Exception {
        EcgDataModel model = new EcgDataModel();
        model.type = type;
        model.status = 1;
        model.timebegin = "2026-01-02 03:04:05";
        Result<AsynClient.Response2> result = new Result<>();
        new EcgDataService(context).addEcgData(userId, model, result);
        return result.ok().parseAs(EcgDataModel.class);
    }

    /**
     * Sets status 2 and an end time, the state the tests later read back as closed.
     */
    private void close(EcgDataModel model) throws Exception {
        model.status = 2;
        model.timeend = "2026-01-02 03:14:05";
        Result<AsynClient.Response2> result = new Result<>();
        new EcgDataService(context).closeEcgMeasure(model.id, model, result);
        result.ok();
    }

    private JsonArray list() throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        new EcgDataService(context).getEcgDatas(result);
        return JsonParser.parseString(result.ok().body.toString()).getAsJsonArray();
    }

    @Test
    public void createRefusedWhileOpenCloseListDelete() throws Exception {
        long uid = Long.parseLong(newUserLoggedIn());
        EcgDataService service = new EcgDataService(context);
        EcgDataModel first = create(uid, (short) 3);
        // the record's health data stays out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Checks every captured log message, so a service that logs a request containing the
            // begin time fails here.
            assertFalse(item.msg, String.valueOf(item.msg).contains(first.timebegin));
        }

        Result<AsynClient.Response2> refused = new Result<>();
        // With the first record still open, a second create is refused with errorCode 1000, even
        // for an empty model.
        service.addEcgData(uid, new EcgDataModel(), refused);
        assertEquals(1000, refused.refused().errorCode);
        ErrorService errors = new ErrorService(context);
        errors.addEcgError(refused.error);
        // addEcgError is expected to take the open record from the error body, so its id matches
        // the first record.
        assertEquals(first.id, errors.ecgDataModel.id);

        close(first);
        Result<AsynClient.Response2> state = new Result<>();
        service.getAuditState(first.id, state);
        // After closing, the audit state reads back the status 2 set by close().
        assertEquals(2, state.ok().parseAs(EcgDataModel.class).status);

        // an open realtime record is not among those the app lists; the list is newest first
        EcgDataModel second = create(uid, (short) 1);
        // The open type 1 record is left out, so only the closed first record is listed.
        assertEquals(1, list().size());
        close(second);
        JsonArray listed = list();
        // Newest first: the second record is at index 0 and the first at index 1.
        assertEquals(second.id, listed.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(first.id, listed.get(1).getAsJsonObject().get("id").getAsInt());

        Result<AsynClient.Response2> deleted = new Result<>();
        service.deleteEcgData(first.id, deleted);
        deleted.ok();
        assertEquals(1, list().size());
    }

    @Test
    public void closeByFieldsCarriesTheTokenAndAnswersWithoutCallback() throws Exception {
        long uid = Long.parseLong(newUserLoggedIn());
        EcgDataModel record = create(uid, (short) 2);
        EcgDataService service = new EcgDataService(context);
        Result<AsynClient.Response2> closed = new Result<>();
        // This overload takes three time strings instead of a model. ok() shows the backend
        // accepted it.
        service.closeEcgMeasure(record.id, "2026-01-02 03:14:05", "2026-01-02 03:14:06", "2026-01-02 03:14:07", closed);
        closed.ok();

        // With a null callback there is nothing to await, so the looper is idled for a second to
        // let the delete finish before listing.
        service.deleteEcgData(record.id, null);
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(0, list().size());
    }

    @Test
    public void aClientMadeWithAHostUrlSendsItsRequestsWithoutAToken() throws Exception {
        String phone = newPhone();
        // The phone is only registered, never logged in, so no token has been stored for this
        // request.
        register(phone, "secret1");
        AsynClient.LoginModel user = new AsynClient.LoginModel();
        user.nameOrEmailOrPhone = phone;
        user.password = "secret1";
        Result<AsynClient.Response2> result = new Result<>();
        // The client is built from the host URL instead of taken from the cached instance, and
        // authenticate still returns a token.
        new AsynHttpClient(BasicService.URL).authenticate(BasicService.URL_LOGIN, user, result);
        assertTrue(result.ok().parseAs(LoginResultModel.class).token != null);
    }

    @Test
    public void addDataAndReadItBackByOffsets() throws Exception {
        long uid = Long.parseLong(newUserLoggedIn());
        EcgDataModel record = create(uid, (short) 2);
        byte[] ecg = new byte[2000];
        // The byte pattern from i * 7 is not all zeros, so any offset slip shows up in the
        // comparisons below.
        for (int i = 0; i < ecg.length; i++) {
            ecg[i] = (byte) (i * 7);
        }
        // as FitPatchService.stopMeasure uploads: [1][device UUID][3 bytes 0][raw]
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        // The header is 20 bytes: a 1, then 19 zero bytes for the UUID and the three padding
        // bytes. The 2000 raw bytes follow.
        upload.write(1);
        upload.write(new byte[19]);
        upload.write(ecg);
        EcgDataService service = new EcgDataService(context);
        Result<AsynClient.Response2> added = new Result<>();
        service.addData(record.id, upload.toByteArray(), added);
        added.ok();

        Result<byte[]> firstSeconds = new Result<>();
        // Offsets 0 to 4000 return the first 1000 raw bytes, so the 20-byte header is not part of
        // what getData returns.
        service.getData(record.id, 0, 4000, firstSeconds);
        assertArrayEquals(Arrays.copyOf(ecg, 1000), firstSeconds.ok());
        Result<byte[]> pastEnd = new Result<>();
        // A range past the end answers with an empty array, not a failure.
        service.getData(record.id, 600000, 1200000, pastEnd);
        assertEquals(0, pastEnd.ok().length);
    }

    @Test
    public void webSocketDeliversStreamPacksAndUserEvents() throws Exception {
        long uid = Long.parseLong(newUserLoggedIn());
        EcgDataModel record = create(uid, (short) 1);
        // The stored token is parsed as a UUID, so this only works when the token has that form.
        EcgMessageClient client = new EcgMessageClient(UUID.fromString(PrefsHelper.getToken(context)), "U:123456AB01");
        client.connect("ws://" + BasicService.BASEURL + "/message/room/chat", new Connection());
        byte[] chunk0 = new byte[250], chunk1 = new byte[250];
        Arrays.fill(chunk0, (byte) 1);
        Arrays.fill(chunk1, (byte) 2);
        // Five acks cover subscribe, the two packs, the event and unsubscribe. Only onSuccess
        // counts down, so a failure shows up as the 20 s wait timing out.
        Acks acks = new Acks(5);
        client.subscribe("ecg", acks);
        client.sendEcgDataPack(record.id, 0, chunk0, acks);
        client.sendEcgDataPack(record.id, 1, chunk1, acks);
        EcgMessageClient.UserEventCommand event = new EcgMessageClient.UserEventCommand(record.id);
        event.setEventType(EcgMessageClient.EnumEventType.MEDICATION);
        client.sendUserEvent(event, acks);
        client.unSubscribe("ecg", acks);
        assertTrue("not acked", acks.latch.await(20, TimeUnit.SECONDS));
        client.close();
        // a closed client does not connect again to send
        client.sendEcgDataPack(record.id, 2, chunk1, new Acks(1));
        Thread.sleep(1500);

        byte[] data = backend.record(record.id).data();
        // The two 250-byte packs are stored back to back in time-index order.
        assertEquals(500, data.length);
        assertArrayEquals(chunk0, Arrays.copyOfRange(data, 0, 250));
        assertArrayEquals(chunk1, Arrays.copyOfRange(data, 250, 500));
        Result<AsynClient.Response2> events = new Result<>();
        new EcgDataService(context).getEvent(record.id, events);
        JsonArray list = JsonParser.parseString(events.ok().body.toString()).getAsJsonArray();
        // Read back through the REST events route, the MEDICATION event is expected to carry type
        // 62.
        assertEquals(62, new Gson().fromJson(list.get(0), EcgRecordEvent.class).getEventtype());
    }

    @Test
    public void streamCommandsSentBeforeTheSocketOpensAreAnswered() throws Exception {
        long uid = Long.parseLong(newUserLoggedIn());
        EcgDataModel record = create(uid, (short) 1);
        String token = PrefsHelper.getToken(context);
        // The token goes both into the query string and to the constructor.
        WebSocketStream<byte[]> stream = new WebSocketStream<>("ws://" + BasicService.BASEURL + "/message/room/chat?token=" + token, token);
        Acks acks = new Acks(2);
        // Both commands are sent before the socket has opened. Each reply that comes back counts
        // down the latch, so both must be answered once the stream connects.
        stream.send(new WebCommand.StreamCommand(record.id, 0, new byte[250], true), acks);
        stream.send(new WebCommand.StreamCommand(record.id, 1, new byte[250], true), acks);
        assertTrue("not answered", acks.latch.await(20, TimeUnit.SECONDS));
        stream.close();
        // a closed stream sends nothing more
        stream.send(new WebCommand.StreamCommand(record.id, 2, new byte[250], false));
        Thread.sleep(1500);
        assertEquals(500, backend.record(record.id).data().length);
    }

    @Test
    public void receivedCommandsKeepWhatTheyCarry() {
        byte[] frame = new WebCommand.StreamPatchCommand(7L, 3, new byte[]{1, 2}, true).toBytes();
        // The receiving constructors take the frame without its first three bytes, so those are
        // cut off before parsing.
        byte[] body = Arrays.copyOfRange(frame, 3, frame.length);
        WebCommand.StreamPatchCommand patch = new WebCommand.StreamPatchCommand(body);
        assertEquals(7L, patch.getRecordId());
        assertEquals(3, patch.getTimeIndex());
        // StreamCommand reads the time index from the same body layout.
        assertEquals(3, new WebCommand.StreamCommand(body).getTimeIndex());
        assertArrayEquals(new byte[]{1, 2}, patch.getData());

        EcgMessageClient.UserEventCommand event = new EcgMessageClient.UserEventCommand(7L);
        event.setEventType(EcgMessageClient.EnumEventType.SYMPTOM);
        frame = event.toBytes();
        body = Arrays.copyOfRange(frame, 3, frame.length);
        assertEquals(EcgMessageClient.EnumEventType.SYMPTOM.getValue(), new EcgMessageClient.UserEventCommand(body).getEventType());
        EcgMessageClient.SettingsCommand settings = new EcgMessageClient.SettingsCommand(7L);
        // A zero high-pass value is set so that the round trip is checked on zero.
        settings.setHighPass((byte) 0);
        frame = settings.toBytes();
        assertEquals(0, new EcgMessageClient.SettingsCommand(Arrays.copyOfRange(frame, 3, frame.length)).getHighPass());
    }

    /**
     * Counts down once per successful reply and ignores every other callback.
     */
    private static class Acks implements WebCommand.Callback<WebCommand.WebDataPack> {
        final CountDownLatch latch;

        Acks(int count) {
            latch = new CountDownLatch(count);
        }

        @Override
        public void onSuccess(WebCommand.WebDataPack recData) {
            latch.countDown();
        }

        @Override
        public void onSuccessString(String recData) {
        }

        @Override
        public void onFailure(Throwable t) {
        }

        @Override
        public void onClose(int code, String reason) {
        }
    }

    private static class Connection implements MessageClient.MessageCallback {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onMessage(String recData) {
        }

        @Override
        public void onMessage(WebCommand.WebDataPack recData) {
        }

        @Override
        public void onFailure(Throwable t) {
        }

        @Override
        public void onClose(int code, String reason) {
        }
    }
}
