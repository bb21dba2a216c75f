package com.obvifen.model;

/**
 * A mark the user set during a measurement: type 1 medication, 2 discomfort.
 */
public class UserSignModel {
    public long time;
    public int type;

    public UserSignModel(long time, int type) {
        this.time = time;
        this.type = type;
    }
}
