package com.mivatia.ecg;

/**
 * 检测结果监听器：Ecg 把算法的检测结果分发给注册的监听器
 */
public interface DetectHandler {
    // 检测到QRS
    void onDetectQRS(QrsInfo qrsInfo);

    // 事件开始
    void onDetectEventBegin(EventInfo eventInfo);

    // 事件结束
    void onDetectEventEnd(EventInfo eventInfo);

    // 心率趋势（约每分钟一次）
    void onGetTrend(TrendElement trendElement);

    // 区间统计（约每小时一次）
    void onGetIntervalStatistic(StatisticElement statisticElement);

    // 测量结束时的总体统计
    void onGetTotalStatistic(StatisticElement statisticElement);

    // 总体心率直方图
    void onGetTotalHRHist(TrendElement.StrHRhist hrhist);
}
