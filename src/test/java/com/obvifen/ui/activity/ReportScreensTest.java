/*
 * Checks the ECG review list and the report screen against records created on the backend for the
 * user added in setUpAccount. closedRecord creates a record whose begin time lies MINUTES in the
 * past, uploads samples to it and then closes it with an end time and status 2. The report tests
 * open ReportActivity either by ecgId or, for a record with a negative id, with the record and
 * user passed in the intent. They then check the shown texts and the first child of ll_ecg.
 * Background loading is awaited with PatchScreenTestBase.until, which takes a condition and a time
 * limit.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.Ecg;
import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.ECGReviewView;
import com.obvifen.ui.component.HeartBeatView;
import com.obvifen.ui.component.STTrendView;
import com.obvifen.ui.component.TrendView;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.ui.fragment.ReviewFragment;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeFormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.ecg.EcgSignal;

/** The review list and the report of a 31-minute record, with the backend stand-in (J15, J16, J19). */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
    /**
     * Length of the test record. The begin time is set this far back from now, and the end time
     * this far after the begin.
     */
    private static final int MINUTES = 31;
    private long userId;

    @Before
    public void setUpAccount() {
        AccountTestSupport.setUpBackend();
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.registerAndLogin(phone, "abc123");
        userId = AccountTestSupport.addUser("王小明", phone, true);
    }

    /** A closed record on the server holding the ECG of a regular rhythm. */
    private long closedRecord(final short[] samples) {
        // 31 × 60000 = 1,860,000 ms back, so the end time computed below comes out at about the
        // current time.
        long begin = System.currentTimeMillis() - MINUTES * 60000L;
        final EcgDataModel model = new EcgDataModel();
        model.type = 1;
        model.timebegin = TimeFormatUtils.formatTimestamp(begin);
        final long id = AccountTestSupport.addRecord(userId, model);
        // The samples are uploaded while the record is still open, before closeEcgMeasure sends
        // the end time and status 2.
        AccountTestSupport.uploadEcg(id, samples);
        model.timeend = TimeFormatUtils.formatTimestamp(begin + MINUTES * 60000L);
        model.status = 2;
        // The close is awaited, so the record is already closed when a screen first asks for it.
        new AccountTestSupport.Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new EcgDataService(PatchScreenTestBase.context()).closeEcgMeasure(id, model, callback);
            }
        }.await();
        return id;
    }

    @Test
    public void reviewListOpensTheReportOfARecord() {
        long id = closedRecord(EcgSignal.generate(125, 75, 60));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReviewFragment review = new ReviewFragment();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, review).commitNow();
        final RecyclerView list = (RecyclerView) review.getView().findViewById(R.id.recyclerview);
        PatchScreenTestBase.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        // The RecyclerView creates no view holders until it has been measured and laid out, so
        // without this step findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // A tap on the first row has to start ReportActivity and pass the record's id as ecgId.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent report = shadowOf(host).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(id, report.getLongExtra("ecgId", 0));
    }

    @Test
    public void reportShowsStateStatisticsEventsAndTheFourChartsAndDownloadsTheEcg() {
        // The generated samples cover the whole record. They are both uploaded and fed to the
        // analysis below.
        short[] samples = EcgSignal.generate(125, 75, MINUTES * 60);
        final long id = closedRecord(samples);
        // Two events of types 62 and 63 are added to the record on the backend. The report counts
        // them as one medicine event and one discomfort event.
        JsonObject medicine = new JsonObject();
        medicine.addProperty("eventtype", 62);
        JsonObject discomfort = new JsonObject();
        discomfort.addProperty("eventtype", 63);
        AccountTestSupport.backend().record(id).events.add(medicine);
        AccountTestSupport.backend().record(id).events.add(discomfort);
        // the analysis of the run, saved by FitPatchService's own handler as during a measurement
        FitPatchService service = Robolectric.setupService(FitPatchService.class);
        // recordId and userId are set on the service by reflection, so the analysis its
        // ecgDetectHandler saves belongs to this record and user.
        ReflectionHelpers.setField(service, "recordId", id);
        ReflectionHelpers.setField(service, "userId", userId);
        Ecg ecg = new Ecg((short) 125, 4.8828f, (short) 1, false, (short) 50, 0.5f, (byte) 0,
                System.currentTimeMillis(), false, null);
        ecg.addDetectHandler((DetectHandler) ReflectionHelpers.getField(service, "ecgDetectHandler"));
        for (int i = 0; i < samples.length; i++) {
            // Each sample goes in as its own one-element array, in signal order.
            ecg.addPoint((byte) 0, false, Arrays.copyOfRange(samples, i, i + 1));
        }
        ecg.close();
        // The report-show flag is turned on before the report opens, as the report switch on the
        // profile screen would do.
        PrefsHelper.setReportShow(PatchScreenTestBase.context(), true);

        Intent open = new Intent(PatchScreenTestBase.context(), ReportActivity.class).putExtra("ecgId", id).putExtra("isTest", -1);
        final ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        final LinearLayout charts = (LinearLayout) report.findViewById(R.id.ll_ecg);
        // The wait ends only when the ECG file has been downloaded and the default chart, an
        // ECGReviewView, is the first child of ll_ecg.
        PatchScreenTestBase.until(() -> EcgFileUtils.ecgFileExists(id) && charts.getChildAt(0) instanceof ECGReviewView, 30000);
        assertTrue(text(report, R.id.tv_total_beats).endsWith("次心跳"));
        assertEquals("1次", text(report, R.id.tv_event_hand_medicine));
        assertEquals("1次", text(report, R.id.tv_event_hand_ill));
        assertEquals(View.VISIBLE, report.findViewById(R.id.tv_chart04).getVisibility());
        // Each tab has to replace the first chart child with its own view type: heartbeat, trend
        // and ST trend, in that order.
        int[] tabs = {R.id.tv_chart02, R.id.tv_chart03, R.id.tv_chart04};
        Class<?>[] shown = {HeartBeatView.class, TrendView.class, STTrendView.class};
        for (int i = 0; i < tabs.length; i++) {
            report.findViewById(tabs[i]).performClick();
            assertTrue(shown[i].isInstance(charts.getChildAt(0)));
        }
    }

    @Test
    public void reportOfARecordKeptOfflineShowsAUserWithoutPacemakerFlag() {
        EcgDataModel record = new EcgDataModel();
        record.type = 2;
        record.status = 1;
        record.timebegin = "2026-01-01 08:00:00";
        UserModel user = AccountTestSupport.getUser(userId);
        user.ispacemaker = null;
        // The negative ecgId together with the ecgModel and userModel extras opens the record kept
        // offline, and a null ispacemaker has to show as off.
        Intent open = new Intent(PatchScreenTestBase.context(), ReportActivity.class).putExtra("ecgId", -2L)
                .putExtra("ecgModel", record).putExtra("userModel", user);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        assertEquals("off", text(report, R.id.tv_userIsPACE));
    }

    @Test
    public void reportLeftWhileItsStateIsPolledShowsNoTimeoutDialog() throws InterruptedException {
        // No record with this id exists on the backend, so every state request the report sends
        // gets no usable answer.
        Intent open = new Intent(PatchScreenTestBase.context(), ReportActivity.class).putExtra("ecgId", 424242L);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();
        // The screen is left at once, while its polling carries on. The test checks that the end
        // of the poll does not show a OneButtonDialog.
        report.findViewById(R.id.ll_back).performClick();
        // six tries go unanswered (no such record), then the poll ends
        PatchScreenTestBase.until(() -> AccountTestSupport.backend().served("GET /account/me/user/" + userId + "/ecg/424242") == 6, 15000);
        // The sleep and the short until give the end of the poll time to post a dialog, if it
        // would post one at all, before the latest dialog is checked.
        Thread.sleep(1500);
        PatchScreenTestBase.until(() -> true, 1000);
        Dialog last = ShadowDialog.getLatestDialog();
        assertFalse(last instanceof OneButtonDialog && last.isShowing());
    }

    private static String text(ReportActivity report, int id) {
        // Reads the text of a TextView on the report as a plain string.
        return ((TextView) report.findViewById(id)).getText().toString();
    }
}
