package com.obvifen.model;

/**
 * One event of an ECG record; eventtype 61 manual mark, 62 medication, 63 symptom.
 */
public class EcgRecordEvent {
    private int eventtype;

    public EcgRecordEvent() {

    }

    public int getEventtype() {
        return eventtype;
    }
}
