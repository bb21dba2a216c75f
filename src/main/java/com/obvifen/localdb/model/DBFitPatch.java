/*
 * Plain data holder for one patch device row: identity and hardware strings plus ECG and work
 * settings, each with a getter and setter. Every field is public and boxed, so any of them can be
 * null. The no-arg constructor keeps the defaults from the field initializers. The full
 * constructor overwrites every field, defaults included, with the values passed, even when those
 * values are null.
 */
package com.obvifen.localdb.model;

/**
 * 贴片表
 */
public class DBFitPatch {
    /**
     * Fields without an initializer, such as this id, serialNumber, ecgResolution, ecgSampeRate
     * and ecgPACEState, start as null after the no-arg constructor.
     */
    public Long id;//设备id
    public String serialNumber;//设备序号
    public String deviceAdress;//MAC地址
    public Long usedTime;//使用时间
    public String deviceName;//设备名称

    public String firmwareVersion;//固件版本
    public String model;//产品类型


    public DBFitPatch() {
    }

    /**
     * Field initializers run before any constructor body, even though they are written below it.
     * The assignments here therefore win: passing null for ecgType leaves it null, not -1.
     */
    public DBFitPatch(Long id, String serialNumber, String deviceAdress, Long usedTime, String deviceName, String firmwareVersion, String model, Integer ecgType, Integer ecgResolution, Integer ecgSampeRate, Integer ecgPACEState, Byte ecgFilterStrength, Integer workModel, Integer ledSwitch) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.deviceAdress = deviceAdress;
        this.usedTime = usedTime;
        this.deviceName = deviceName;
        this.firmwareVersion = firmwareVersion;
        this.model = model;
        this.ecgType = ecgType;
        this.ecgResolution = ecgResolution;
        this.ecgSampeRate = ecgSampeRate;
        this.ecgPACEState = ecgPACEState;
        this.ecgFilterStrength = ecgFilterStrength;
        this.workModel = workModel;
        this.ledSwitch = ledSwitch;
    }

    /**
     * A DBFitPatch built with the no-arg constructor reports -1 for ecgType, ecgFilterStrength and
     * workModel, and 0 for ledSwitch, until the setters change them.
     */
    public Integer ecgType = -1;//ecg类型
    public Integer ecgResolution;//ecg分辨率
    public Integer ecgSampeRate;//ecg采样率
    public Integer ecgPACEState;//ecg是否开启固件PACE

    /**
     * The int literal -1 fits in a byte, so it is boxed straight to Byte without a cast.
     */
    public Byte ecgFilterStrength=-1;//ecg滤波强度
    public Integer workModel=-1;//工作模式
    public Integer ledSwitch=0;//led开关





    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceAdress() {
        return deviceAdress;
    }

    public void setDeviceAdress(String deviceAdress) {
        this.deviceAdress = deviceAdress;
    }

    public Long getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(Long usedTime) {
        this.usedTime = usedTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Integer getEcgType() {
        return ecgType;
    }

    public void setEcgType(Integer ecgType) {
        this.ecgType = ecgType;
    }

    public Integer getEcgResolution() {
        return ecgResolution;
    }

    public void setEcgResolution(Integer ecgResolution) {
        this.ecgResolution = ecgResolution;
    }

    public Integer getEcgSampeRate() {
        return ecgSampeRate;
    }

    public void setEcgSampeRate(Integer ecgSampeRate) {
        this.ecgSampeRate = ecgSampeRate;
    }

    public Integer getEcgPACEState() {
        return ecgPACEState;
    }

    public void setEcgPACEState(Integer ecgPACEState) {
        this.ecgPACEState = ecgPACEState;
    }

    /**
     * Returns a boxed Byte. Unboxing it to a byte throws NullPointerException if it was set to
     * null.
     */
    public Byte getEcgFilterStrength() {
        return ecgFilterStrength;
    }

    public void setEcgFilterStrength(Byte ecgFilterStrength) {
        this.ecgFilterStrength = ecgFilterStrength;
    }

    public Integer getWorkModel() {
        return workModel;
    }

    public void setWorkModel(Integer workModel) {
        this.workModel = workModel;
    }

    public Integer getLedSwitch() {
        return ledSwitch;
    }

    public void setLedSwitch(Integer ledSwitch) {
        this.ledSwitch = ledSwitch;
    }
}
