/*
 * Holds four strings; versionCode is text, so comparing codes needs parsing.
 */
package com.obvifen.model;

public class AppVersion {
    public AppVersion() {

    }

    public String path;
    public String versionCode;
    public String versionName;
    public String releaseNote;
}
