/*
 * Carries the interval and total statistics that DetectHandler's onGetIntervalStatistic and
 * onGetTotalStatistic receive, as nested groups of event counts, heart-rate figures and
 * per-channel ST data. toJson writes the whole tree through Gson with each field name as its key,
 * so renaming a field renames its JSON key.
 */
package com.mivatia.ecg;

import com.google.gson.Gson;

/**
 * 统计结果（区间统计与总体统计），字段名与保存及服务器返回的JSON一致。
 * 每个列表都有初值，convert2Result 读取的列表因此不为null；ListSTE/ListSTD 每个通道一项。
 */
public class StatisticElement {
    public int nListNum;// 序号
    public float fAlgoDataStrVersion;// 算法版本
    public StrInitTime ListInitTime = new StrInitTime();
    public StrHR ListHR = new StrHR();
    public StrBeat ListBeat = new StrBeat();
    public StrAsysPasMis ListAsysPasMis = new StrAsysPasMis();
    public StrEventList ListVFVTA = new StrEventList();
    public StrSinusEvent ListSinusEvent = new StrSinusEvent();
    public StrPVC ListPVC = new StrPVC();
    public StrPACE ListPACE = new StrPACE();
    /**
     * Starts with a single channel; for more channels the array has to be replaced by one of that
     * length, since nothing in this class grows it.
     */
    public StrST[] ListSTE = {new StrST()};// ST抬高
    public StrST[] ListSTD = {new StrST()};// ST压低
    public StrAF ListAF = new StrAF();

    /**
     * Builds a new Gson on each call and writes every field, the nested groups and both ST arrays
     * included.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    // 一类事件的次数与心搏数
    public static class StrEventList {
        /**
         * One counter pair reused by every event category below, so a change here changes the JSON
         * of each of them.
         */
        public int nEventNum;
        public int nBeatsNum;
    }

    // 起始时间
    public static class StrInitTime {
        /**
         * The start time is stored as three bytes; hour, minute and second values all fit within a
         * signed byte's upper limit of 127.
         */
        public byte nHour;
        public byte nMinute;
        public byte nSecond;
    }

    public static class StrHR {
        public int nMeanHR;
        public int nMaxHR;
        public int nMinHR;
    }

    public static class StrBeat {
        public int nTotalNum;// 总心搏数
        public int nPaceBeatNum;// 起搏心搏数
        public int nPaNum;// 心房起搏
        public int nPvNum;// 心室起搏
        public int nPavNum;// 双腔起搏
    }

    // 停搏
    public static class StrAsysPasMis {
        public StrEventList AsysList = new StrEventList();
    }

    // 窦性事件
    public static class StrSinusEvent {
        public StrEventList BRDList = new StrEventList();
        public StrEventList TACList = new StrEventList();
        public StrEventList IREGList = new StrEventList();
        public int nMaxTAC;// 心动过速的最快心率
        public int nMinBRD;// 心动过缓的最慢心率
        public long nMaxTACpos;// 距开始的毫秒数
        public long nMinBRDpos;// 距开始的毫秒数
    }

    // 室性事件
    public static class StrPVC {
        /**
         * Ventricular totals are kept as their own fields; nothing in this class sums the lists
         * below into them.
         */
        public int nEventNum;
        public int nBeatsNum;
        public StrEventList VTAlist = new StrEventList();
        public StrEventList VBRDlist = new StrEventList();
        public StrEventList NSVTlist = new StrEventList();
        public StrEventList VRTlist = new StrEventList();
        public StrEventList RUNlist = new StrEventList();
        public StrEventList CPTlist = new StrEventList();
        public StrEventList MTIlist = new StrEventList();
        public StrEventList BGMlist = new StrEventList();
        public StrEventList TGMlist = new StrEventList();
        public StrEventList VPBlist = new StrEventList();
    }

    // 起搏器事件
    public static class StrPACE {
        public StrEventList PNCList = new StrEventList();
        public StrEventList PNPList = new StrEventList();
        public StrEventList PNSList = new StrEventList();
    }

    // 一个通道的ST事件与最大偏移（mV）
    public static class StrST {
        public StrEventList STelement = new StrEventList();
        public double nMaxST;
    }

    // 房颤
    public static class StrAF {
        public StrEventList AFelement = new StrEventList();
    }
}
