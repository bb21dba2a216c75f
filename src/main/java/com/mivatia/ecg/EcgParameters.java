/*
 * Holds the plain data structures that Ecg passes to its native calls. Each nested class is a
 * mutable record of public fields with no methods or checks, so unset numbers stay zero and unset
 * references stay null. StrEJSTpos goes to the Ecg constructor and inside StrSTdetectPara.
 * StrRAinput goes to addPoint4ReAnalyze, StrBeatTempInput arrays go to addBeatTemplates, and the
 * setting classes go to matching setters such as setSinusEventPara.
 */
package com.mivatia.ecg;

public class EcgParameters {
    /**
     * Pairs a beat input with an event input, and one instance goes with each point passed to
     * addPoint4ReAnalyze.
     */
    public static class StrRAinput {
        public StrQRSInput QRSInput;
        public StrEventInput EventInput;
    }
    public static class StrEventInput {
        public byte nArrhythmiaType;//心律失常类型
        // 编辑标记
        public byte nEditFlag;
        // 事件起始点到R波的位移数
        public int nInitOffset;
        // 事件终止点到R波的位移数
        public int nTermOffset;

    }
    public static class StrQRSInput {
        public byte nState;//状态归类
        public byte nType;  //心搏类型
        public boolean bQRS;

    }
    /**
     * Ecg.addBeatTemplates forwards only arrays holding at least two of these.
     */
    public static class StrBeatTempInput {
        public StrAlgoInput[] pData;//一个心博
        public short nType;//类型
    }
    public static class StrAlgoInput {
        public short[] pnECGin; //一个心博的数组
        public byte nSQA; //信号质量标记宽 1
        public byte nIsPACE;//起搏标记  宽 1
    }
    public static class StrTriggerEvent {
        public int nVal;
        public int nInitOffset;
        public int nTermOffset;
    }
    public static class StrSTdetectPara {
        public double dUvpb;
        public short nFs;
        public short nMinDur;
        public short nInterval;
        public double  fTH_STeAmp;//ST抬高
        public double  fTH_STdAmp;//ST降低
        /**
         * Uses the same StrEJSTpos type the Ecg constructor takes, so ST detection carries its own
         * position record.
         */
        public EcgParameters.StrEJSTpos ejsTpos;//特征点
    }

    public static class StrEJSTpos {
        public short nJpos;//J点位置
        public short nSTpos;//ST点位置
        public short nEpos;
        public int nOffset;
        public byte nLeadIndex;//导联序号

    }
    public static class StrSupraVentricularEventSetting {
        public short nFs;
        public int nTHasys;//停博逸博阈值
        public StrTH_SVTA TH_SVTA;
        public short nTGM_MinNum;//三联律
        public short nBGM_MinNum;
    }

    public static class StrTH_SVTA {
        public short nMaxRR;
        public short nMinNum;
        public short nMinHR;
    }
    /**
     * Has the same fields in the same order as StrTH_SVTA but is a separate type, so the
     * supraventricular and ventricular settings each need their own instance.
     */
    public static class StrTH_VTA {
        public short nMaxRR;
        public short nMinNum;
        public short nMinHR;
    }
    public static class StrTH_VBRD {
        public short nMinNum;
        public short nMinRR;
        public short nMaxHR;
    }

    public static class StrVentricularEventSetting {
        public short nFs;
        public short nTH_MTInum;
        public int nTHasys;//停博逸博阈值
        public StrTH_VTA TH_VTA;
        public StrTH_VBRD TH_VBDR;
        public short nTGM_MinNum;//三联律
        public short nBGM_MinNum;
    }

    public static class StrAFdetPara {
        public short nFs;
        public double fTHamp;//AF幅度阈值
        //AF 持续时间阈值
        public double fTHdur;
    }

    public static class StrTH_IREG {
        public short nMinNum;
        public short nMinDRR;
    }

    public static class StrTH_BRD {
        public short nMinNum;
        public short nMinRR;
        public short nMaxHR;
    }

    public static class StrTH_TAC {
        public short nMinNum;
        public short nMinHR;
        public short nMaxRR;
    }

    /**
     * Each threshold group is a separate nested object and stays null until assigned.
     */
    public static class StrSinusEventSetting {
        public short nFs;
        public StrTH_BRD TH_BRD;
        public StrTH_TAC TH_TAC;
        public StrTH_IREG TH_IREG;
    }

    public static class StrTH_Asys_Pas_Mis {

        public short nTHasys;//停博阈值
        public float fTHpas;//逸博阈值
        public float fTHmis;//漏搏阈值
    }
    public static class StrTH_PACE_Event {
        //PACE RR
        public short PNStime;
        //PACE TO
        public short PNPtime;
        //PACE CAP
        public short PNCtime;
        //AV Delay
        public short AVdur;
    }
}
