/*
 * Plain data holder for heart rate statistics tied to one record. It stores a record id, a count
 * and integer and double figures, and exposes getters and setters named after the fields. With the
 * no-arg constructor, only id and userId start as null and every other field starts at zero.
 */
package com.obvifen.localdb.model;

/**
 * Heart rate statistics entity.
 */
public class DBStatisticHR {

    public Long id;
    public Long userId;
    /**
     * recordId is a primitive long, so an unset value reads 0 rather than null, unlike userId.
     */
    public long recordId;
    public long nListNum;
    public int nMaxHR;
    public int nMinHR;
    public int nMeanHR;
    /**
     * This is a double, unlike the three int heart rate fields above it. Writing a fractional
     * value into an int field would truncate it, for example 1.5 becoming 1.
     */
    public double nMeanST;

    /**
     * The parameter order is id, userId, recordId. DBStatisticTotal puts recordId before userId.
     */
    public DBStatisticHR(Long id, Long userId, long recordId, long nListNum, int nMaxHR, int nMinHR, int nMeanHR, double nMeanST) {
        this.id = id;
        this.userId = userId;
        this.recordId = recordId;
        this.nListNum = nListNum;
        this.nMaxHR = nMaxHR;
        this.nMinHR = nMinHR;
        this.nMeanHR = nMeanHR;
        this.nMeanST = nMeanST;
    }

    public DBStatisticHR() {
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

    public long getNListNum() {
        return nListNum;
    }

    public void setNListNum(long nListNum) {
        this.nListNum = nListNum;
    }

    /**
     * The getter names follow the field names with a capitalised first letter, so nMaxHR becomes
     * getNMaxHR.
     */
    public int getNMaxHR() {
        return nMaxHR;
    }

    public void setNMaxHR(int nMaxHR) {
        this.nMaxHR = nMaxHR;
    }

    public int getNMinHR() {
        return nMinHR;
    }

    public void setNMinHR(int nMinHR) {
        this.nMinHR = nMinHR;
    }

    public int getNMeanHR() {
        return nMeanHR;
    }

    public void setNMeanHR(int nMeanHR) {
        this.nMeanHR = nMeanHR;
    }

    public double getNMeanST() {
        return nMeanST;
    }

    public void setNMeanST(double nMeanST) {
        this.nMeanST = nMeanST;
    }

}
