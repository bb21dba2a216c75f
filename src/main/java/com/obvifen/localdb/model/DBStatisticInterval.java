/*
 * Holds one interval-statistics entry of a record: its ids, its list number and the statistics as
 * a single string, through public fields plus getters and setters.
 */
package com.obvifen.localdb.model;

/**
 * Interval statistics entity of a record.
 */
public class DBStatisticInterval {

    public Long id;
    public Long userId;
    /**
     * Primitive, so recordId is never null and defaults to 0, unlike the boxed id and userId.
     */
    public long recordId;
    public int nListNum;
    public String intervalStatistic;

    /**
     * The parameters follow field order.
     */
    public DBStatisticInterval(Long id, Long userId, long recordId, int nListNum, String intervalStatistic) {
        this.id = id;
        this.userId = userId;
        this.recordId = recordId;
        this.nListNum = nListNum;
        this.intervalStatistic = intervalStatistic;
    }

    /**
     * Leaves id, userId and intervalStatistic null, and recordId and nListNum 0.
     */
    public DBStatisticInterval() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public int getNListNum() {
        return nListNum;
    }

    public void setNListNum(int nListNum) {
        this.nListNum = nListNum;
    }

    public String getIntervalStatistic() {
        return intervalStatistic;
    }

    public void setIntervalStatistic(String intervalStatistic) {
        this.intervalStatistic = intervalStatistic;
    }
}
