// Stands in for the native methods of com.mivatia.ecg.Ecg (library native-lib): a Robolectric shadow.
package stubs.ecg;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EcgParameters;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.OutPointsInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native methods of com.mivatia.ecg.Ecg (library "native-lib", not in the repository
 * and not served) under Robolectric; registered in robolectric.properties. The analysis is EcgAnalyzer's,
 * and its results reach the handlers through Ecg's own private dispatchers, as the native upcalls would.
 * The algorithm sign is refused: no key is valid here.
 */
@Implements(Ecg.class)
public class ShadowEcg {
    private static long handles;

    @RealObject
    private Ecg real;
    private EcgAnalyzer analyzer;

    @Implementation
    protected long initEcg(short fs, float gain, short ch, boolean imethod, short t_len, float m_cutoff,
                           byte m_splt, long platform, boolean quality, EcgParameters.StrEJSTpos strEJSTpos) {
        analyzer = new EcgAnalyzer(fs, gain, ch, platform, new DetectHandler() {
            public void onDetectQRS(QrsInfo qrsInfo) {
                dispatch("onDetectQRS", QrsInfo.class, qrsInfo);
            }

            public void onDetectEventBegin(EventInfo eventInfo) {
                dispatch("onDetectEventBegin", EventInfo.class, eventInfo);
            }

            public void onDetectEventEnd(EventInfo eventInfo) {
                dispatch("onDetectEventEnd", EventInfo.class, eventInfo);
            }

            public void onGetTrend(TrendElement trendElement) {
                dispatch("onGetTrend", TrendElement.class, trendElement);
            }

            public void onGetIntervalStatistic(StatisticElement statisticElement) {
                dispatch("onGetIntervalStatistic", StatisticElement.class, statisticElement);
            }

            public void onGetTotalStatistic(StatisticElement statisticElement) {
                dispatch("onGetTotalStatistic", StatisticElement.class, statisticElement);
            }

            public void onGetTotalHRHist(TrendElement.StrHRhist hrhist) {
                // Ecg itself hands the histogram on after each trend and in close()
            }
        });
        return ++handles;
    }

    private <T> void dispatch(String method, Class<T> type, T value) {
        ReflectionHelpers.callInstanceMethod(real, method, ClassParameter.from(type, value));
    }

    @Implementation
    protected static void sign(byte[] sign) {
        // refused: the stand-in accepts no algorithm sign
    }

    @Implementation
    protected void setSinusEventPara(EcgParameters.StrSinusEventSetting sinusPara) {
        analyzer.setSinus(sinusPara);
    }

    @Implementation
    protected float getVersion() {
        return EcgAnalyzer.VERSION;
    }

    @Implementation
    protected OutPointsInfo addPoint2(byte sqa, boolean pnIsPACE, short[] signalData) {
        return analyzer.addPoint(sqa, pnIsPACE, signalData);
    }

    @Implementation
    protected int getHR(long pPtr) {
        return analyzer == null ? 0 : analyzer.averageHR();
    }

    @Implementation
    protected StatisticElement getTempTotalResult(long pPtr) {
        return analyzer == null ? null : analyzer.total();
    }

    @Implementation
    protected TrendElement.StrHRhist getHRHistInner(long pPtr) {
        return analyzer == null ? null : analyzer.hrHist();
    }

    @Implementation
    protected void term(long pPtr) {
        analyzer.term();
        analyzer = null;
    }
}
