/*
 * Plain data holder for one locally stored ECG record: boxed ids, an int offset, an upload flag
 * and an upload time. With the no-arg constructor, the boxed ids start as null while the
 * primitives start at 0 or false.
 */
package com.obvifen.localdb.model;

/**
 * Locally stored ECG record entity.
 */
public class DBRecord {

    public Long id;
    public Long userId;
    public Long ecgId;
    /**
     * These primitives cannot be null. A new DBRecord reads 0, false and 0 until they are set.
     */
    public int initOffset;
    public boolean uploaded;
    public long uploadTime;

    public DBRecord(Long id, Long userId, Long ecgId, int initOffset, boolean uploaded, long uploadTime) {
        this.id = id;
        this.userId = userId;
        this.ecgId = ecgId;
        this.initOffset = initOffset;
        this.uploaded = uploaded;
        this.uploadTime = uploadTime;
    }

    public DBRecord() {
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

    /**
     * Null while no ecg id is set, as after the no-arg constructor.
     */
    public Long getEcgId() {
        return ecgId;
    }

    /**
     * Two setEcgId overloads exist. A call such as setEcgId(5) picks this long version, because
     * widening is chosen over boxing, and the value is then autoboxed. A Long argument picks the
     * version further down, which also accepts null.
     */
    public void setEcgId(long ecgId) {
        this.ecgId = ecgId;
    }

    public int getInitOffset() {
        return initOffset;
    }

    public void setInitOffset(int initOffset) {
        this.initOffset = initOffset;
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * This overload is the only way to reset ecgId to null through a setter.
     */
    public void setEcgId(Long ecgId) {
        this.ecgId = ecgId;
    }
}
