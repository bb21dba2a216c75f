/*
 * Carries one record's metadata as public fields with no behavior. It is Serializable without a
 * declared serialVersionUID, so the JVM derives its stream identity from the class shape, and
 * adding or removing a field stops older serialized copies from reading back. Time values such as
 * timebegin stay as unparsed strings.
 */
package com.obvifen.model;

import java.io.Serializable;

public class EcgDataModel implements Serializable {
    public String agentCode;
    public int id;
    public long userid;
    public short status;
    public short race;
    public String timebegin;
    public String timeend;
    public String appversion;
    public String apposversion;
    public String apposnetwork;
    public short appostype;
    public short dataversion;
    public String fpmodel;
    public String fpserialnumber;
    public String fpfirmwareversion;
    public String fpbluetoothname;
    public short channelcount;
    public String channelname;
    public float resolution;
    public short samplingrate;
    public Short fpnotchfilter;
    public Short fphighpassfiltervalue;
    public String remark;
    public byte ispregnancy;
    public byte signalquality;
    /**
     * Boxed fields like this one stay null when unset, while primitives such as id, status and
     * samplingrate read 0.
     */
    public Short avgheartrate;
    public Long monitordoctorid;
    public Long auditdoctorid;
    public Long conclusionydoctorid;
    public Double lat;
    public Double lng;
    public Byte autoanalysisquality;
    public Byte auditstatus;
    public String audittime;
    public String conclusiony;
    public String conclusionytime;
    public Byte readstatus;
    public String readtime;
    public int timeanalysis;
    public Short type;
    public Integer gender;
    public String timeuploadbegin;
    public String timeuploadend;
    public String birthday;

    public EcgDataModel() {

    }
}
