/*
 * Holds a path and a version string, both null until assigned.
 */
package com.obvifen.model;

public class FirmwareVersion {
    public FirmwareVersion() {

    }

    public String path;
    public String version;
}
