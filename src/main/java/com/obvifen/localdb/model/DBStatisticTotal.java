/*
 * Plain data holder for one record's total statistics. It stores ids, a statistics string, start
 * and total time, a work mode, a user sign, a doctor report flag and report content, and exposes
 * getters and setters. The no-arg constructor leaves the boxed id and userId and all three strings
 * null, and the primitives at zero.
 */
package com.obvifen.localdb.model;

/**
 * Total statistics entity of a record.
 */
public class DBStatisticTotal {

    public Long id;
    /**
     * recordId is a primitive long here, while userId next to it is a boxed Long that may be null.
     */
    public long recordId;
    public Long userId;
    public String totalStatistic;
    public long startTime;
    public long totalTime;
    public int workModel;
    public String userSign;
    /**
     * This is stored as an int, not a boolean, so the setter accepts any int value, not only 0 and
     * 1.
     */
    public int isDoctorReport;
    public String reportContent;

    /**
     * recordId comes before userId here, the reverse of DBStatisticHR. Swapped long arguments
     * still compile, because a long autoboxes to Long and a Long unboxes to long. A mixed-up call
     * therefore stores each id in the other field without any error.
     */
    public DBStatisticTotal(Long id, long recordId, Long userId, String totalStatistic, long startTime, long totalTime, int workModel, String userSign, int isDoctorReport, String reportContent) {
        this.id = id;
        this.recordId = recordId;
        this.userId = userId;
        this.totalStatistic = totalStatistic;
        this.startTime = startTime;
        this.totalTime = totalTime;
        this.workModel = workModel;
        this.userSign = userSign;
        this.isDoctorReport = isDoctorReport;
        this.reportContent = reportContent;
    }

    public DBStatisticTotal() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTotalStatistic() {
        return totalStatistic;
    }

    public void setTotalStatistic(String totalStatistic) {
        this.totalStatistic = totalStatistic;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Unlike workModel in DBFitPatch, this one is a primitive int with no -1 default, so a new
     * object reads 0.
     */
    public int getWorkModel() {
        return workModel;
    }

    public void setWorkModel(int workModel) {
        this.workModel = workModel;
    }

    public String getUserSign() {
        return userSign;
    }

    public void setUserSign(String userSign) {
        this.userSign = userSign;
    }

    public int getIsDoctorReport() {
        return isDoctorReport;
    }

    public void setIsDoctorReport(int isDoctorReport) {
        this.isDoctorReport = isDoctorReport;
    }

    /**
     * Returns null until the content is set, either by the setter or by the full constructor.
     */
    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

}
