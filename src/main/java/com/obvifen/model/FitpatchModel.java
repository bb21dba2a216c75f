/*
 * Holds text identifiers plus two nullable Byte filter settings; nothing here validates them.
 */
package com.obvifen.model;

public class FitpatchModel {
    public String model;
    public String serialnumber;
    public String name;
    public String firmwareversion;
    public Byte powerfrequencyfilter;
    public Byte highpassfiltervalue;
    public String mac;

    public FitpatchModel() {

    }
}
