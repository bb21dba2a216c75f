// Stands in for the analysis of the native library native-lib behind com.mivatia.ecg.Ecg.
package stubs.ecg;

import com.google.gson.Gson;
import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.EcgBytesReader;
import com.mivatia.ecg.EcgParameters;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.OutPointsInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.QrsMeasureInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stands in for the analysis of the native library "native-lib" behind com.mivatia.ecg.Ecg (not in the
 * repository, not served). It works on the samples it is given (channel 0): QRS detection on the
 * squared slope integrated over 150 ms with an adaptive threshold (learnt over the first 2 s, 200 ms
 * refractory), heart rate from the R-R intervals, the sinus tachycardia (23) and bradycardia (24)
 * events set with setSinusEventPara, the ST level (R+100 ms against the PR segment, in mV with the
 * gain in uV per unit), a trend element every minute of samples, an interval statistic every hour,
 * the total statistic and the 28-bin heart-rate histogram (30..300 BPM). Results go to a DetectHandler.
 * ShadowEcg uses it for Ecg's native methods; analyse() gives the same results from stored ECG bytes.
 */
public class EcgAnalyzer {
    public static final float VERSION = 1.0f;
    private static final byte TAC = 23, BRD = 24;

    private final int fs;
    private final float gain;
    private final int channels;
    private final long startTime;
    private final DetectHandler out;
    private EcgParameters.StrSinusEventSetting sinus;

    private final int win, refractory, stOffset;
    private final short[] raw;
    private final byte[] sqa;
    private final double[] slope;
    private double slopeSum, spk;
    private long n = -1, lastPeak, peakIdx, pendingR = -1, lastR = -1;
    private boolean above;
    private double peakVal;

    private long sumRR;
    private int nRR, eventId, trendNum, intervalNum;
    private final int[] hist = new int[28];
    private Stats minute = new Stats(0), interval = new Stats(0), total = new Stats(0);
    private final Run tac = new Run(TAC), brd = new Run(BRD);

    public EcgAnalyzer(int fs, float gain, int channels, long startTime, DetectHandler out) {
        this.fs = fs;
        this.gain = gain;
        this.channels = Math.max(1, channels);
        this.startTime = startTime;
        this.out = out;
        win = Math.round(0.15f * fs);
        refractory = Math.round(0.2f * fs);
        stOffset = Math.round(0.1f * fs);
        raw = new short[2 * fs];
        sqa = new byte[2 * fs];
        slope = new double[win];
        lastPeak = 2L * fs;
    }

    public void setSinus(EcgParameters.StrSinusEventSetting sinus) {
        this.sinus = sinus;
    }

    public OutPointsInfo addPoint(byte sqaByte, boolean pace, short[] signal) {
        n++;
        int i = ring(n);
        raw[i] = signal[0];
        sqa[i] = (byte) (sqaByte & 1);
        double d = n >= 2 ? signal[0] - raw[ring(n - 2)] : 0;
        int k = (int) (n % win);
        slopeSum += d * d - slope[k];
        slope[k] = d * d;
        detect(slopeSum / win);
        if (pendingR >= 0 && n >= pendingR + stOffset) {
            beat(pendingR);
            pendingR = -1;
        }
        if ((n + 1) % (60L * fs) == 0) {
            out.onGetTrend(minute.trend(trendNum++));
            minute = new Stats(n + 1);
        }
        if ((n + 1) % (3600L * fs) == 0) {
            out.onGetIntervalStatistic(interval.element(intervalNum++));
            interval = new Stats(n + 1);
        }
        OutPointsInfo p = new OutPointsInfo();
        p.nIsPACE = pace;
        p.ecgPoint = signal.clone();
        p.pnSQA = new byte[signal.length];
        for (int c = 0; c < signal.length; c++) {
            p.pnSQA[c] = (byte) ((sqaByte >> c) & 1);
        }
        return p;
    }

    /** Average heart rate over every R-R interval so far, 0 while there is none. */
    public int averageHR() {
        return nRR == 0 ? 0 : (int) Math.round(60.0 * fs * nRR / sumRR);
    }

    public StatisticElement total() {
        return total.element(0);
    }

    public TrendElement.StrHRhist hrHist() {
        TrendElement.StrHRhist h = new TrendElement.StrHRhist();
        h.nArrHRhistBPM = new int[hist.length];
        for (int i = 0; i < hist.length; i++) {
            h.nArrHRhistBPM[i] = 30 + 10 * i;
        }
        h.nArrHRhistVal = hist.clone();
        return h;
    }

    /** The end of the analysis: the total statistic goes out. */
    public void term() {
        out.onGetTotalStatistic(total());
    }

    private int ring(long idx) {
        return (int) (idx % raw.length);
    }

    private void detect(double m) {
        if (n < 2L * fs) {
            spk = Math.max(spk, m);
            return;
        }
        if (m > 0.3 * spk) {
            if (!above || m > peakVal) {
                peakVal = m;
                peakIdx = n;
            }
            above = true;
        } else if (above) {
            above = false;
            if (peakIdx - lastPeak >= refractory) {
                spk = 0.875 * spk + 0.125 * peakVal;
                lastPeak = peakIdx;
                if (pendingR >= 0) {
                    beat(pendingR);
                }
                pendingR = locateR(peakIdx);
            }
        }
        // no beat for 2 s: the threshold halves each further second
        if (n - lastPeak > 2L * fs && (n - lastPeak) % fs == 0) {
            spk *= 0.5;
        }
    }

    /** The R wave: the sample farthest from the last second's mean in the integration window. */
    private long locateR(long peak) {
        double mean = 0;
        for (int j = 0; j < fs; j++) {
            mean += raw[ring(n - j)];
        }
        mean /= fs;
        long r = peak;
        for (long j = Math.max(peak - win - 2, n - raw.length + 1); j <= peak; j++) {
            if (Math.abs(raw[ring(j)] - mean) > Math.abs(raw[ring(r)] - mean)) {
                r = j;
            }
        }
        return r;
    }

    private void beat(long r) {
        double base = 0;
        int from = Math.round(0.1f * fs), to = Math.round(0.05f * fs);
        for (int j = to; j <= from; j++) {
            base += raw[ring(r - j)];
        }
        base /= from - to + 1;
        double stUnits = raw[ring(r + stOffset)] - base;
        double st = stUnits * gain / 1000.0;

        QrsInfo q = new QrsInfo();
        q.offset = (int) r;
        q.type = 1;
        q.dataChannel = new QrsMeasureInfo[channels];
        for (int c = 0; c < channels; c++) {
            q.dataChannel[c] = new QrsMeasureInfo();
        }
        q.dataChannel[0].nSQA = sqa[ring(r)];
        q.dataChannel[0].qrsAmp = (short) Math.round(raw[ring(r)] - base);
        q.dataChannel[0].stAmp = (short) Math.round(stUnits);
        out.onDetectQRS(q);

        int hr = 0;
        long rr = 0;
        if (lastR >= 0) {
            rr = r - lastR;
            sumRR += rr;
            nRR++;
            hr = (int) Math.round(60.0 * fs / rr);
            hist[Math.min(27, Math.max(0, (hr - 30) / 10))]++;
        }
        for (Stats s : new Stats[]{minute, interval, total}) {
            s.beat(hr, rr, st);
        }
        if (lastR >= 0 && sinus != null) {
            long rrMs = rr * 1000 / fs;
            EcgParameters.StrTH_TAC t = sinus.TH_TAC;
            EcgParameters.StrTH_BRD b = sinus.TH_BRD;
            tac.beat(t != null && (t.nMinHR > 0 && hr >= t.nMinHR || t.nMaxRR > 0 && rrMs <= t.nMaxRR),
                    t == null ? 0 : t.nMinNum, hr, r);
            brd.beat(b != null && (b.nMaxHR > 0 && hr <= b.nMaxHR || b.nMinRR > 0 && rrMs >= b.nMinRR),
                    b == null ? 0 : b.nMinNum, hr, r);
        }
        lastR = r;
    }

    /** A run of beats that meet one sinus event's rule; it begins after nMinNum beats and ends at the first beat that does not. */
    private class Run {
        final byte type;
        int count, sumHr, extreme;
        long first, last;
        EventInfo open;

        Run(byte type) {
            this.type = type;
        }

        void beat(boolean hit, int minNum, int hr, long r) {
            if (!hit) {
                if (open != null) {
                    fill(open);
                    out.onDetectEventEnd(open);
                    open = null;
                }
                count = 0;
                return;
            }
            if (count == 0) {
                first = lastR;
                sumHr = 0;
                extreme = hr;
            }
            count++;
            sumHr += hr;
            last = r;
            if (type == TAC ? hr > extreme : hr < extreme) {
                extreme = hr;
            }
            if (open == null && count >= Math.max(1, minNum)) {
                open = new EventInfo();
                open.arrEventID = ++eventId;
                open.eventType = type;
                fill(open);
                for (Stats s : new Stats[]{interval, total}) {
                    s.event(type);
                }
                out.onDetectEventBegin(open);
            }
            if (open != null) {
                for (Stats s : new Stats[]{interval, total}) {
                    s.extreme(type, hr, r * 1000 / fs);
                }
            }
        }

        void fill(EventInfo e) {
            e.initOffset = (int) first;
            e.termOffset = (int) last;
            e.count = count;
            e.avgHeartRate = (short) (sumHr / count);
            e.value = extreme;
        }
    }

    /** What a trend element or a statistic holds about the beats from one sample on. */
    private class Stats {
        final long from;
        int beats, maxHr, minHr, nRR, nSt, tacNum, brdNum, maxTac, minBrd;
        long sumRR, maxTacPos, minBrdPos;
        double stSum, stMax, stMin;

        Stats(long from) {
            this.from = from;
        }

        void beat(int hr, long rr, double st) {
            beats++;
            stSum += st;
            nSt++;
            stMax = Math.max(stMax, st);
            stMin = Math.min(stMin, st);
            if (rr > 0) {
                maxHr = nRR == 0 ? hr : Math.max(maxHr, hr);
                minHr = nRR == 0 ? hr : Math.min(minHr, hr);
                sumRR += rr;
                nRR++;
            }
        }

        void event(byte type) {
            if (type == TAC) {
                tacNum++;
            } else {
                brdNum++;
            }
        }

        void extreme(byte type, int hr, long posMs) {
            if (type == TAC && hr > maxTac) {
                maxTac = hr;
                maxTacPos = posMs;
            } else if (type == BRD && (minBrd == 0 || hr < minBrd)) {
                minBrd = hr;
                minBrdPos = posMs;
            }
        }

        int meanHr() {
            return nRR == 0 ? 0 : (int) Math.round(60.0 * fs * nRR / sumRR);
        }

        TrendElement trend(int listNum) {
            TrendElement t = new TrendElement();
            t.nListNum = listNum;
            t.nMeanHR = meanHr();
            t.nMaxHR = maxHr;
            t.nMinHR = minHr;
            t.nMeanST = new double[channels];
            t.nMeanST[0] = nSt == 0 ? 0 : stSum / nSt;
            return t;
        }

        StatisticElement element(int listNum) {
            StatisticElement e = new StatisticElement();
            e.nListNum = listNum;
            e.fAlgoDataStrVersion = VERSION;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(startTime + from * 1000 / fs);
            e.ListInitTime.nHour = (byte) c.get(Calendar.HOUR_OF_DAY);
            e.ListInitTime.nMinute = (byte) c.get(Calendar.MINUTE);
            e.ListInitTime.nSecond = (byte) c.get(Calendar.SECOND);
            e.ListHR.nMeanHR = meanHr();
            e.ListHR.nMaxHR = maxHr;
            e.ListHR.nMinHR = minHr;
            e.ListBeat.nTotalNum = beats;
            e.ListSinusEvent.TACList.nEventNum = tacNum;
            e.ListSinusEvent.BRDList.nEventNum = brdNum;
            e.ListSinusEvent.nMaxTAC = maxTac;
            e.ListSinusEvent.nMaxTACpos = maxTacPos;
            e.ListSinusEvent.nMinBRD = minBrd;
            e.ListSinusEvent.nMinBRDpos = minBrdPos;
            e.ListSTE = new StatisticElement.StrST[channels];
            e.ListSTD = new StatisticElement.StrST[channels];
            for (int i = 0; i < channels; i++) {
                e.ListSTE[i] = new StatisticElement.StrST();
                e.ListSTD[i] = new StatisticElement.StrST();
            }
            e.ListSTE[0].nMaxST = stMax;
            e.ListSTD[0].nMaxST = stMin;
            return e;
        }
    }

    /** What the backend's report endpoints answer for one recording. */
    public static class Report {
        public StatisticElement total;
        public List<TrendElement> trends = new ArrayList<>();
        public TrendElement.StrHRhist hrhist;

        /** totalstatistic and report/lasted: a JSON array whose element 0 is the statistic */
        public String totalJson() {
            return "[" + total.toJson() + "]";
        }

        public String trendJson() {
            return new Gson().toJson(trends);
        }

        public String hrhistJson() {
            return hrhist.toJson();
        }
    }

    /**
     * Analyses stored ECG bytes (the patch's 2 bytes a sample, 1 channel, 125 Hz, as the app uploads
     * and stores them) from the recording's start time, with the sinus event setting or null.
     */
    public static Report analyse(byte[] ecgBytes, long startTime, EcgParameters.StrSinusEventSetting sinus) {
        final Report report = new Report();
        EcgAnalyzer a = new EcgAnalyzer(125, 4.8828f, 1, startTime, new DetectHandler() {
            public void onDetectQRS(QrsInfo qrsInfo) { }
            public void onDetectEventBegin(EventInfo eventInfo) { }
            public void onDetectEventEnd(EventInfo eventInfo) { }
            public void onGetTrend(TrendElement trendElement) {
                report.trends.add(trendElement);
            }
            public void onGetIntervalStatistic(StatisticElement statisticElement) { }
            public void onGetTotalStatistic(StatisticElement statisticElement) {
                report.total = statisticElement;
            }
            public void onGetTotalHRHist(TrendElement.StrHRhist hrhist) { }
        });
        a.setSinus(sinus);
        EcgBytesReader reader = new EcgBytesReader(ecgBytes, 1);
        while (reader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo p = reader.readEcgPoint();
            a.addPoint(p.pnSQA[0], p.nIsPACE, p.ecgPoint);
        }
        report.hrhist = a.hrHist();
        a.term();
        return report;
    }
}
