package com.mivatia.ecg;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obvifen.model.EcgDataModel;
import com.obvifen.service.ws.BackendTestBase;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.sdk.http.AsynClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import stubs.ecg.EcgSignal;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EcgReportServerTest extends BackendTestBase {

    private String get(long id, String part) throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        EcgDataService service = new EcgDataService(context);
        if (part.equals("totalstatistic")) {
            service.getTotalStatistic(id, result);
        } else if (part.equals("trend")) {
            service.getTrend(id, result);
        } else if (part.equals("hrhist")) {
            service.getHrhist(id, result);
        } else {
            service.getDoctorResult(id, result);
        }
        return result.ok().body.toString();
    }

    @Test
    public void reportOfAnUploadedRecordingIsComputedFromItsData() throws Exception {
        long uid = Long.parseLong(newUserLoggedIn());
        EcgDataModel model = new EcgDataModel();
        model.type = 2;
        model.status = 1;
        model.timebegin = "2026-01-02 03:04:05";
        Result<AsynClient.Response2> created = new Result<>();
        new EcgDataService(context).addEcgData(uid, model, created);
        long id = created.ok().parseAs(EcgDataModel.class).id;

        // as FitPatchService.stopMeasure uploads: [1][device UUID][3 bytes 0][raw], here 70 s at 100 BPM
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        upload.write(1);
        upload.write(new byte[19]);
        upload.write(EcgSignal.toPatchBytes(EcgSignal.generate(125, 100, 70)));
        Result<AsynClient.Response2> added = new Result<>();
        new EcgDataService(context).addData(id, upload.toByteArray(), added);
        added.ok();

        Gson gson = new Gson();
        JsonArray totals = JsonParser.parseString(get(id, "totalstatistic")).getAsJsonArray();
        StatisticElement total = gson.fromJson(totals.get(0), StatisticElement.class);
        assertEquals(100, total.ListHR.nMeanHR);
        assertEquals(3, total.ListInitTime.nHour);
        assertEquals(5, total.ListInitTime.nSecond);
        StatisticElement lasted = gson.fromJson(JsonParser.parseString(get(id, "report/lasted")).getAsJsonArray().get(0), StatisticElement.class);
        assertEquals(total.ListBeat.nTotalNum, lasted.ListBeat.nTotalNum);

        JsonArray trend = JsonParser.parseString(get(id, "trend")).getAsJsonArray();
        assertEquals(1, trend.size());
        assertEquals(100, gson.fromJson(trend.get(0), TrendElement.class).nMeanHR);

        TrendElement.StrHRhist hist = gson.fromJson(get(id, "hrhist"), TrendElement.StrHRhist.class);
        assertEquals(total.ListBeat.nTotalNum - 1, hist.nArrHRhistVal[7]); // 100..109 BPM
    }
}
