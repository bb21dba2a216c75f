/*
 * Wraps a native ECG analysis instance that is reached through a long pointer, which the
 * constructor gets from initEcg. Callers configure the instance with the native setters, then feed
 * it one sample point at a time through addPoint or addPoint4ReAnalyze. Statistics and histograms
 * are read with the stored pointer, and close releases the instance and zeroes the pointer.
 * Registered DetectHandlers receive QRS, event, trend and statistic results through private
 * dispatch methods, each of which isolates every handler's exceptions. convert2Result is a static
 * helper that turns a StatisticElement into a numbered text report.
 */
package com.mivatia.ecg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.StringUtil;

public final class Ecg {
    static {
        try {
            System.loadLibrary("native-lib");
        } catch (Throwable t) {
            System.out.println(System.getProperty("java.library.path"));
            t.printStackTrace();
        }
    }
    public Long ecgId;
    // 内存中存在的指针，其实是一个C语言的结构体，用来保存设置参数，缓存点位等信息
    private long nativeECG = 0;
    /**
     * Grows by 1000 / samplingRate per point using integer division, for example 8 at 125 Hz. It
     * therefore counts milliseconds exactly only when the rate divides 1000; at 300 Hz each point
     * adds 3.
     */
    private int costTime = 0;
    /**
     * Wall-clock milliseconds of the latest addPoint or addPoint4ReAnalyze call, set even when no
     * native instance exists.
     */
    private long lastAccess = 0;

    // 检测结果监听器
    private final List<DetectHandler> handlers = new CopyOnWriteArrayList<>();
    public int lastPackIndex = 0;
    private short channels = 1;
    // 输入采样率
    private int samplingRate;

    /**
     * 构造ECG并初始化算法，采样率固定为125
     *
     * @param ch       通道数
     * @param platform 传给算法初始化的参数
     * @param quality  传给算法初始化的参数
     */
    public Ecg(int ch, long platform, boolean quality) {
        // Only the channel count, platform and quality vary in this constructor. The other initEcg
        // arguments are fixed: gain 4.8828, imethod false, t_len 50, m_cutoff 0.5, m_splt 0 and a
        // null ST position.
        samplingRate = 125;
        channels = (short) ch;
        nativeECG = initEcg((short) 125, 4.8828f, (short) ch, false, (short) 50,
                0.5f, (byte) 0, platform, quality, null);
    }

    /**
     * 构造ECG并初始化算法
     *
     * @param fs         采样率
     * @param gain       增益
     * @param ch         通道数
     * @param strEJSTpos ST位置信息
     */
    public Ecg(short fs, float gain, short ch, boolean imethod,
               short t_len, float m_cutoff, byte m_splt, long platform,
               boolean quality, EcgParameters.StrEJSTpos strEJSTpos) {
        // 在native建立ECG算法的实例并初始化
        this.samplingRate = fs;
        // The returned pointer is the only handle to the native instance; addPoint,
        // addPoint4ReAnalyze and close treat zero as no instance.
        this.nativeECG = initEcg(fs, gain, ch, imethod, t_len, m_cutoff, m_splt, platform, quality, strEJSTpos);
        this.channels = ch;
    }

    /**
     * 在native建立算法实例并初始化
     *
     * @return 算法实例指针
     */
    public native long initEcg(short fs, float gain, short ch, boolean imethod,
                               short t_len, float m_cutoff, byte m_splt, long platform,
                               boolean quality, EcgParameters.StrEJSTpos strEJSTpos);

    /**
     * 设置算法签名，仅接受32位十六进制字符串
     *
     * @param sign 十六进制签名
     */
    public static void initSign(String sign) {
        // Any other length is ignored without error, and a null sign throws NullPointerException
        // at length().
        if (sign.length()==32) {
            // sign is a static native call made without any instance pointer.
            sign(StringUtil.hex2Bytes(sign));
        }
    }

    private static native void sign(byte[] sign);

    /**
     * 设置是否开启起搏算法
     */
    public native void enablePACER(boolean bp_analyze_init);

    public native void setACF0(short pStr);

    /**
     * 设置自定义事件监护阈值
     */
    public native void setTriggerEvent(EcgParameters.StrTriggerEvent strRhythmAlarm);

    /**
     * 设置ST监护的参数
     */
    public native void setSTdetectPara(EcgParameters.StrSTdetectPara MonPara);

    /**
     * 停搏逸搏参数设置
     */
    public native void setAsysPasMisEventPara(EcgParameters.StrTH_Asys_Pas_Mis EVENTPara);

    /**
     * AF参数设置
     */
    public native void setAFdetPara(EcgParameters.StrAFdetPara AFDETPara);

    /**
     * Sinus参数设置
     */
    public native void setSinusEventPara(EcgParameters.StrSinusEventSetting SINUSPara);

    /**
     * Ventricular参数设置
     */
    public native void setVentricularEventPara(EcgParameters.StrVentricularEventSetting VENTRICULARPara);

    /**
     * SupraVentricular参数设置
     */
    public native void setSupraVentricularEventPara(EcgParameters.StrSupraVentricularEventSetting SupraVentricularPara);

    /**
     * 起搏参数设置
     */
    public native void setPACEeventPara(EcgParameters.StrTH_PACE_Event strAlarmPara);

    /**
     * 获得算法的版本
     */
    public native float getVersion();

    /**
     * @param beatTempInputs 分析用标准波形模板
     */
    private native void setBeatTemplates(EcgParameters.StrBeatTempInput[] beatTempInputs);

    public int getCostTime() {
        return costTime;
    }
    /**
     * 整体结果统计，汇总后的结果数据
     *
     */
    public StatisticElement getTotalStatistic() {
        // Passes the stored pointer as it stands, with no zero check, unlike addPoint and close.
        return getTempTotalResult(nativeECG);
    }

    private native StatisticElement getTempTotalResult(long pPtr);

    private native int getHR(long pPtr);

    /**
     * 输入单点的数据进入算法分析
     *
     * @param sqa 信号的质量字节
     * @param pnIsPACE  起搏点
     * @return 算法输出的点位信息
     */
    public OutPointsInfo addPoint(byte sqa, boolean pnIsPACE, short[] signalData) {
        // The bookkeeping happens before the pointer check. Calls after close still advance
        // lastAccess and costTime, but they return an OutPointsInfo whose arrays are null.
        lastAccess = System.currentTimeMillis();
        // A samplingRate of zero makes this integer division throw ArithmeticException, and a rate
        // above 1000 adds nothing.
        costTime += 1000 / samplingRate;
        if (nativeECG != 0) {
            return addPoint2(sqa, pnIsPACE, signalData);
        }
        return new OutPointsInfo();
    }
    /**
     * 输入单点的数据进入算法重新分析
     *
     * @param sqa 信号的质量字节
     * @param pnIsPACE  起搏点
     * @return 算法输出的点位信息
     */
    public OutPointsInfo addPoint4ReAnalyze(byte sqa, boolean pnIsPACE, short[] signalData, EcgParameters.StrRAinput strRAinput) {
        // Same bookkeeping and closed-instance fallback as addPoint; only the native call differs,
        // by also passing the reanalysis input.
        lastAccess = System.currentTimeMillis();
        costTime += 1000 / samplingRate;
        if (nativeECG != 0) {
            return addPoint3(sqa, pnIsPACE, signalData, strRAinput);
        }
        return new OutPointsInfo();
    }
    private native OutPointsInfo addPoint2(byte sqa, boolean pnIsPACE, short[] signalData);

    private native OutPointsInfo addPoint3(byte sqa, boolean pnIsPACE, short[] signalData, EcgParameters.StrRAinput strRAinput);

    /**
     * @param trend 分析用标准波形模板
     */
    public void addBeatTemplates(EcgParameters.StrBeatTempInput[] trend) {
        // Null, empty and single-element arrays are dropped silently; only two or more templates
        // reach native code.
        if (trend != null && trend.length > 1) {
            this.setBeatTemplates(trend);
        }
    }

    /**
     * 获取总体心率直方图
     */
    public TrendElement.StrHRhist getHRHist() {
        return getHRHistInner(nativeECG);
    }

    private native TrendElement.StrHRhist getHRHistInner(long pPtr);

    /**
     * 添加监听器
     *
     * @param handler
     */
    public void addDetectHandler(DetectHandler handler) {
        // The dispatch loops below iterate a snapshot of the list, so a handler added or removed
        // meanwhile, from any thread, cannot break a loop or make it skip another handler.
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    /**
     * 删除监听器
     *
     * @param handler
     */
    public void removeDetectHandler(DetectHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /**
     * Each dispatcher calls the handlers in list order and catches Throwable per handler, so a
     * failing handler only prints a stack trace and the rest still run.
     */
    private void onDetectQRS(QrsInfo qrs) {
        for (DetectHandler handler : handlers) {
            try {
                handler.onDetectQRS(qrs);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void onDetectEventBegin(EventInfo eventInfo) {
        for (DetectHandler handler : handlers) {
            try {
                handler.onDetectEventBegin(eventInfo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void onDetectEventEnd(EventInfo eventInfo) {
        for (DetectHandler handler : handlers) {
            try {
                handler.onDetectEventEnd(eventInfo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void onGetTrend(TrendElement trendInfo) {
        for (DetectHandler handler : handlers) {
            try {
                handler.onGetTrend(trendInfo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // The total heart-rate histogram is read after the trend handlers return. Every trend
        // callback is therefore followed by a second pass that delivers onGetTotalHRHist to the
        // handlers registered at that moment.
        TrendElement.StrHRhist strHRhist = getHRHist();
        for (DetectHandler handler : handlers) {
            try {
                handler.onGetTotalHRHist(strHRhist);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void onGetIntervalStatistic(StatisticElement intervalInfo) {
        for (DetectHandler handler : handlers) {
            try {
                handler.onGetIntervalStatistic(intervalInfo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void onGetTotalStatistic(StatisticElement totalInfo) {
        for (DetectHandler handler : handlers) {
            try {
                handler.onGetTotalStatistic(totalInfo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * 释放指针，关闭ECG
     */
    public void close() {
        // The final histogram must be read before term, which clears the native caches and
        // results. Zeroing the pointer afterwards makes a second close skip both steps.
        if (nativeECG != 0) {
            TrendElement.StrHRhist strHRhist = getHRHist();
            for (DetectHandler handler : handlers) {
                try {
                    handler.onGetTotalHRHist(strHRhist);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            term(nativeECG);
            nativeECG = 0;
        }
        // Handlers are cleared even when the instance was already closed, so close always leaves
        // the list empty.
        handlers.clear();
    }

    /**
     * 关闭算法，清空所有的缓存及分析后的结果
     *
     * @param pPtr
     */

    private native void term(long pPtr);

    /**
     * 获得整段算法计算后的平均心率
     *
     * @return
     */
    public int getAverageHR() {
        return getHR(nativeECG);
    }

    /**
     * Builds a numbered report with one CRLF-terminated line per finding. i increases only when a
     * line is written, so the numbers stay consecutive.
     */
    public static String convert2Result(StatisticElement ecgResult) {
        int i = 1;
        StringBuilder sbResult = new StringBuilder();

        // Every nested list is read without null checks, so ecgResult and each list it holds must
        // be non-null.
        if (ecgResult.ListAsysPasMis.AsysList.nEventNum != 0) {
            sbResult.append(i++).append("、停搏").append("\r\n");
        }
        // The VF/VT line appears if either the VFVTA list or the PVC's VTA sublist has events.
        if (ecgResult.ListVFVTA.nEventNum != 0 || ecgResult.ListPVC.VTAlist.nEventNum != 0) {
            sbResult.append(i++).append("、室颤/室速").append("\r\n");
        }

        if ((ecgResult.ListSinusEvent.BRDList.nEventNum != 0) ||
                (ecgResult.ListSinusEvent.TACList.nEventNum != 0) ||
                (ecgResult.ListSinusEvent.IREGList.nEventNum != 0)) {
            // hasItem records whether an item is already on the line, so "、" goes only between items.
            // For example, asystole with BRD and IREG events gives "1、停搏", "2、窦性心动过缓、窦性心律不齐",
            // "3、ST未见异常".
            boolean hasItem = false;

            sbResult.append(i++).append("、");
            if (ecgResult.ListSinusEvent.BRDList.nEventNum != 0) {
                sbResult.append("窦性心动过缓");
                hasItem = true;
            }
            if (ecgResult.ListSinusEvent.TACList.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("窦性心动过速");
                hasItem = true;
            }
            if (ecgResult.ListSinusEvent.IREGList.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("窦性心律不齐");
            }
            sbResult.append("\r\n");
        }

        // The sublists are tested independently of ListPVC.nEventNum. The line names only those
        // sublists with nonzero counts, in this fixed order and joined by the list separator.
        if (ecgResult.ListPVC.nEventNum != 0) {
            boolean hasItem = false;
            sbResult.append(i++).append("、室性心律失常，呈");
            if (ecgResult.ListPVC.VBRDlist.nEventNum != 0) {
                sbResult.append("室性心动过缓");
                hasItem = true;
            }
            if (ecgResult.ListPVC.NSVTlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("非持续性室速");
                hasItem = true;
            }
            if (ecgResult.ListPVC.VRTlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("室性节律");
                hasItem = true;
            }
            if (ecgResult.ListPVC.RUNlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("多连发室早");
                hasItem = true;
            }
            if (ecgResult.ListPVC.CPTlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("室性成对");
                hasItem = true;
            }
            if (ecgResult.ListPVC.MTIlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("多形PVCs");
                hasItem = true;
            }
            if (ecgResult.ListPVC.BGMlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("室性二联律");
                hasItem = true;
            }
            if (ecgResult.ListPVC.TGMlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("室性三联律");
                hasItem = true;
            }
            if (ecgResult.ListPVC.VPBlist.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("室性单发");
                hasItem = true;
            }
            sbResult.append("\r\n");
        }

        // Requires both a nonzero total beat count and a nonzero paced-beat count; the atrial,
        // ventricular and dual-chamber counts then pick the words.
        if (ecgResult.ListBeat.nTotalNum != 0 && ecgResult.ListBeat.nPaceBeatNum != 0) {
            boolean hasItem = false;
            sbResult.append(i++).append("、起搏器节律：");

            if (ecgResult.ListBeat.nPaNum != 0) {
                sbResult.append("心房起搏");
                hasItem = true;
            }
            if (ecgResult.ListBeat.nPvNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("心室起搏");
                hasItem = true;
            }
            if (ecgResult.ListBeat.nPavNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("双腔起搏");
            }
            sbResult.append("\r\n");
        }

        // Any of the three pacemaker failure lists with events produces the line, and each nonzero
        // list adds its word in this order.
        if (ecgResult.ListPACE.PNCList.nEventNum != 0 || ecgResult.ListPACE.PNPList.nEventNum != 0 || ecgResult.ListPACE.PNSList.nEventNum != 0) {
            boolean hasItem = false;
            sbResult.append(i++).append("、起搏器：");

            if (ecgResult.ListPACE.PNCList.nEventNum != 0) {
                sbResult.append("夺获失败");
                hasItem = true;
            }
            if (ecgResult.ListPACE.PNPList.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("输出失败");
                hasItem = true;
            }
            if (ecgResult.ListPACE.PNSList.nEventNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("感知失败");
            }
            sbResult.append("\r\n");
        }

        // The ST counts are summed over every entry of ListSTE and ListSTD, and empty arrays give
        // zero. For example, ListSTE counts 0 and 2 with a ListSTD count of 0 give totals 2 and 0,
        // so the line names only ST抬高.
        int u32TotalRecordSTeVNum = 0;
        for (int j = 0; j < ecgResult.ListSTE.length; ++j) {
            u32TotalRecordSTeVNum += ecgResult.ListSTE[j].STelement.nEventNum;
        }
        int u32TotalRecordSTdVNum = 0;
        for (int j = 0; j < ecgResult.ListSTD.length; ++j) {
            u32TotalRecordSTdVNum += ecgResult.ListSTD[j].STelement.nEventNum;
        }
        // One ST line is always written, so the report is never empty.
        if ((u32TotalRecordSTeVNum == 0) && (u32TotalRecordSTdVNum == 0)) {
            sbResult.append(i++).append("、ST未见异常");
            sbResult.append("\r\n");
        } else {
            boolean hasItem = false;

            sbResult.append(i++).append("、ST异常：");

            if (u32TotalRecordSTeVNum != 0) {
                sbResult.append("ST抬高");
                hasItem = true;
            }
            if (u32TotalRecordSTdVNum != 0) {
                if (hasItem) {
                    sbResult.append("、");
                }
                sbResult.append("ST压低");
            }
            sbResult.append("\r\n");
        }

        // Atrial fibrillation comes after the always-present ST line, so its number is always the
        // highest.
        if (ecgResult.ListAF.AFelement.nEventNum != 0) {
            sbResult.append(i++).append("、房颤").append("\r\n");
        }
        return sbResult.toString();
    }
}
