/*
 * Holds one long-term patch measurement: owner and ECG ids, a duration code, a run status, the
 * device address and a start time, each a public field with a getter and a setter.
 */
package com.obvifen.localdb.model;

/**
 * Offline (long-term) measurement of a patch.
 */
public class DBOfflineMeasurement {

    public Long id;
    public Long userId;
    public Long ecgId;
    /** Duration code of the measurement. */
    public int type;
    /** 1 running, 2 ended. */
    public int status;
    public String deviceAdress;
    /**
     * Boxed Long, so unlike the int fields, the start time can be absent (null).
     */
    public Long startTime;

    /**
     * The arguments go in field order, id first and startTime last.
     */
    public DBOfflineMeasurement(Long id, Long userId, Long ecgId, int type, int status, String deviceAdress, Long startTime) {
        this.id = id;
        this.userId = userId;
        this.ecgId = ecgId;
        this.type = type;
        this.status = status;
        this.deviceAdress = deviceAdress;
        this.startTime = startTime;
    }

    /**
     * Leaves the ids, the address and startTime null, and type and status 0, which is neither of
     * the status values 1 and 2 listed above.
     */
    public DBOfflineMeasurement() {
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

    public Long getEcgId() {
        return ecgId;
    }

    public void setEcgId(Long ecgId) {
        this.ecgId = ecgId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeviceAdress() {
        return deviceAdress;
    }

    public void setDeviceAdress(String deviceAdress) {
        this.deviceAdress = deviceAdress;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
