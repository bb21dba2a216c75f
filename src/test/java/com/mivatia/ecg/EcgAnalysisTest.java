/*
 * Drives the Ecg analyser with generated single-channel signals at 125 samples a second and checks
 * what its DetectHandler callbacks report. analyse builds one Ecg, sets the TH_TAC and TH_BRD
 * thresholds, and records every callback into the fields. It then feeds 30 s at 75 BPM, 40 s at
 * 150 BPM and 10 s at 75 BPM before close(). Two tests assert on those records. The
 * handler-removal test uses its own short Ecg with three handlers and a 10 s signal.
 */
package com.mivatia.ecg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.ecg.EcgSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EcgAnalysisTest {
    /**
     * Filled by the handler in analyse; each test calls analyse once, so the lists start empty for
     * it.
     */
    private final List<QrsInfo> qrs = new ArrayList<>();
    private final List<EventInfo> begun = new ArrayList<>();
    private final List<EventInfo> ended = new ArrayList<>();
    private final List<TrendElement> trends = new ArrayList<>();
    private StatisticElement total;
    private TrendElement.StrHRhist hist;
    /**
     * Taken between the first and second parts, so only the 75 BPM stretch has been analysed.
     */
    private int averageAfterFirstPart;

    /** 30 s at 75 BPM, 40 s at 150 BPM, 10 s at 75 BPM through Ecg, with FitPatchService's sinus setting */
    private void analyse() {
        // 125 here, in sses.nFs and as the first argument of every EcgSignal.generate call must
        // stay equal; the expected counts below assume that rate.
        Ecg ecg = new Ecg((short) 125, 4.8828f, (short) 1, false, (short) 50, 0.5f, (byte) 0,
                System.currentTimeMillis(), false, null);
        EcgParameters.StrSinusEventSetting sses = new EcgParameters.StrSinusEventSetting();
        sses.nFs = 125;
        sses.TH_TAC = new EcgParameters.StrTH_TAC();
        sses.TH_TAC.nMinHR = 120;
        sses.TH_TAC.nMinNum = 5;
        sses.TH_BRD = new EcgParameters.StrTH_BRD();
        sses.TH_BRD.nMaxHR = 50;
        sses.TH_BRD.nMinNum = 5;
        sses.TH_IREG = new EcgParameters.StrTH_IREG();
        ecg.setSinusEventPara(sses);
        ecg.addDetectHandler(new DetectHandler() {
            public void onDetectQRS(QrsInfo qrsInfo) { qrs.add(qrsInfo); }
            public void onDetectEventBegin(EventInfo eventInfo) { begun.add(eventInfo); }
            public void onDetectEventEnd(EventInfo eventInfo) { ended.add(eventInfo); }
            public void onGetTrend(TrendElement trendElement) { trends.add(trendElement); }
            public void onGetIntervalStatistic(StatisticElement statisticElement) { }
            public void onGetTotalStatistic(StatisticElement statisticElement) { total = statisticElement; }
            public void onGetTotalHRHist(TrendElement.StrHRhist hrhist) { hist = hrhist; }
        });
        feed(ecg, EcgSignal.generate(125, 75, 30));
        averageAfterFirstPart = ecg.getAverageHR();
        feed(ecg, EcgSignal.generate(125, 150, 40));
        feed(ecg, EcgSignal.generate(125, 75, 10));
        ecg.close();
    }

    private static void feed(Ecg ecg, short[] samples) {
        for (short s : samples) {
            // Each sample goes in alone as a one-element array, that is, one channel per point.
            ecg.addPoint((byte) 0, false, new short[]{s});
        }
    }

    @Test
    public void detectsBeatsRateTachycardiaTrendStatisticsAndHistogram() {
        analyse();
        // 149 beats, less those in the 2 s the detector learns and the one still pending at the end
        assertTrue("QRS " + qrs.size(), qrs.size() >= 144 && qrs.size() <= 149);
        // The int arguments widen to the double overload, so 1 is a tolerance: 74 to 76 pass. The
        // same holds for the other three-argument asserts below.
        assertEquals(75, averageAfterFirstPart, 1);

        assertEquals(1, begun.size());
        assertEquals(23, begun.get(0).eventType);
        assertEquals(1, ended.size());
        // A begin and its end are matched by arrEventID.
        assertEquals(begun.get(0).arrEventID, ended.get(0).arrEventID);
        assertEquals(150, ended.get(0).avgHeartRate, 1);

        // one trend for the first minute: 75 and 150 BPM, with the 60 BPM pause between the parts
        assertEquals(1, trends.size());
        assertEquals(150, trends.get(0).nMaxHR, 1);
        assertEquals(60, trends.get(0).nMinHR, 1);

        // The total beat count has to agree with the number of onDetectQRS callbacks.
        assertEquals(qrs.size(), total.ListBeat.nTotalNum);
        assertEquals(1, total.ListSinusEvent.TACList.nEventNum);
        assertEquals(0, total.ListSinusEvent.BRDList.nEventNum);
        assertEquals(150, total.ListSinusEvent.nMaxTAC, 1);
        assertEquals(150, total.ListHR.nMaxHR, 1);

        int sum = 0;
        for (int v : hist.nArrHRhistVal) {
            sum += v;
        }
        // Bins are 10 BPM wide from 30, as the comments below show: bin i spans 30+10i to 39+10i,
        // so bin 4 is 70..79 and the last, bin 27, is 300..309.
        assertEquals(28, hist.nArrHRhistVal.length);
        // N beats give N-1 intervals between them, so 145 detected beats must leave a histogram
        // total of 144.
        assertEquals(qrs.size() - 1, sum);
        assertTrue(hist.nArrHRhistVal[12] >= 95); // 150..159 BPM
        assertTrue(hist.nArrHRhistVal[4] >= 40);  // 70..79 BPM
    }

    @Test
    public void aHandlerRemovingItselfLeavesTheOthersTheirCallbacks() {
        // Handlers are added in this order: a counter, a one-shot handler, then a second counter.
        final Ecg ecg = new Ecg(1, System.currentTimeMillis(), false);
        final int[] before = {0}, after = {0};
        ecg.addDetectHandler(new Qrs(() -> before[0]++));
        // The overriding onDetectQRS never reaches the base version, so the null Runnable is never
        // run.
        ecg.addDetectHandler(new Qrs(null) {  // a one-shot handler
            @Override
            public void onDetectQRS(QrsInfo qrsInfo) { ecg.removeDetectHandler(this); }
        });
        ecg.addDetectHandler(new Qrs(() -> after[0]++));
        feed(ecg, EcgSignal.generate(125, 75, 10));
        assertTrue(before[0] > 0);
        // Equal counts show that the handler after the removed one got every callback, including
        // the one during which the removal happened.
        assertEquals(before[0], after[0]);
    }

    /**
     * Handler that ignores every callback except onDetectQRS, where it runs the given Runnable.
     */
    private static class Qrs implements DetectHandler {
        private final Runnable onQrs;

        Qrs(Runnable onQrs) { this.onQrs = onQrs; }
        public void onDetectQRS(QrsInfo qrsInfo) { onQrs.run(); }
        public void onDetectEventBegin(EventInfo eventInfo) { }
        public void onDetectEventEnd(EventInfo eventInfo) { }
        public void onGetTrend(TrendElement trendElement) { }
        public void onGetIntervalStatistic(StatisticElement statisticElement) { }
        public void onGetTotalStatistic(StatisticElement statisticElement) { }
        public void onGetTotalHRHist(TrendElement.StrHRhist hrhist) { }
    }

    @Test
    public void convert2ResultConcludesFromTheStatistics() {
        analyse();
        // The conclusion is built from total alone: two numbered items, each line ending in \r\n,
        // so the spacing and line endings must match exactly.
        assertEquals("1、窦性心动过速\r\n2、ST未见异常\r\n", Ecg.convert2Result(total));
    }
}
