// Part of the backend server's stand-in: the report parts computed from a record's ECG data.
package stubs.backend;

import java.text.SimpleDateFormat;

import stubs.ecg.EcgAnalyzer;

/**
 * Part of the backend stand-in (BackendServer): makes a record's report parts (doctor result,
 * total statistic, trend, heart-rate histogram) from what the record holds. Called when a record is
 * closed and when ECG data is added to it.
 */
public class EcgReports {

    /**
     * Analyses record.data() with the ECG stand-in's analysis (stubs.ecg.EcgAnalyzer, the same that
     * stands in for Ecg's native methods) from the record's timebegin, and sets reportLasted and
     * totalStatistic (a one-element array), trend and hrhist as JSON text, and the record's
     * avgheartrate (the analysis's mean heart rate). A record without data keeps them null, and the
     * server answers "[]" for the lists and an error for the histogram.
     */
    public static void fill(EcgRecord record) {
        byte[] data = record.data();
        if (data.length == 0) {
            return;
        }
        long start = 0;
        try {
            start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(record.model.get("timebegin").getAsString()).getTime();
        } catch (Exception e) {
            // no readable start: the statistic's start time counts from 0
        }
        EcgAnalyzer.Report report = EcgAnalyzer.analyse(data, start, null);
        record.totalStatistic = report.totalJson();
        record.reportLasted = record.totalStatistic;
        record.trend = report.trendJson();
        record.hrhist = report.hrhistJson();
        record.model.addProperty("avgheartrate", report.total.ListHR.nMeanHR);
    }
}
