/*
 * Holds one trend point and, nested, the heart-rate histogram; toJson on each builds a new Gson.
 */
package com.mivatia.ecg;

import com.google.gson.Gson;

/**
 * 心率趋势，算法约每分钟给出一个
 */
public class TrendElement {
    public int nListNum;// 序号
    public int nMaxHR;
    public int nMinHR;
    public int nMeanHR;
    // 每个通道一个ST均值（mV）
    public double[] nMeanST;

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * 心率直方图：nArrHRhistBPM[i] 档（30..300 BPM，步长10）的数值为 nArrHRhistVal[i]
     */
    public static class StrHRhist {
        /**
         * Both arrays start out null; 30..300 in steps of 10 gives 28 entries.
         */
        public int[] nArrHRhistBPM;
        public int[] nArrHRhistVal;

        public String toJson() {
            return new Gson().toJson(this);
        }
    }
}
