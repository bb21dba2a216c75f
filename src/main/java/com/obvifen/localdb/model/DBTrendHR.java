/*
 * Holds one record of 32 values: four identifiers (id, userId, recordId, nListNum) and 28 int
 * counters, hr_30 through hr_300 in steps of 10. Values go in through the 32-argument constructor,
 * or through the no-arg constructor followed by setters. They come out through the getters or by
 * reading the fields directly, since every field is public. No method validates, computes or links
 * values, and each accessor touches exactly one field.
 */
package com.obvifen.localdb.model;

public class DBTrendHR {
    /**
     * Boxed Long, so it stays null after the no-arg constructor; unboxing it into a long while it
     * is null throws NullPointerException.
     */
    public Long id;
    public Long userId;
    /**
     * Primitive long, so unlike id and userId it can never be null and reads 0 until set.
     */
    public long recordId;
    public long nListNum;

    /**
     * The 28 counters run from hr_30 to hr_300 in steps of 10. Each is an int that starts at 0,
     * and nothing keeps it non-negative or ties it to nListNum.
     */
    public int hr_30;
    public int hr_40;
    public int hr_50;
    public int hr_60;
    public int hr_70;
    public int hr_80;
    public int hr_90;
    public int hr_100;
    public int hr_110;
    public int hr_120;
    public int hr_130;
    public int hr_140;
    public int hr_150;
    public int hr_160;
    public int hr_170;
    public int hr_180;
    public int hr_190;
    public int hr_200;
    public int hr_210;
    public int hr_220;
    public int hr_230;
    public int hr_240;
    public int hr_250;
    public int hr_260;
    public int hr_270;
    public int hr_280;
    public int hr_290;
    public int hr_300;

    /**
     * Arguments are positional: the four identifiers come first, then the 28 counters in ascending
     * suffix order. Because all 28 are int, swapping two of them still compiles, so they must be
     * passed in exactly this sequence. For example, the fifth argument lands in hr_30 and the last
     * one in hr_300.
     */
    public DBTrendHR(Long id, Long userId, long recordId, long nListNum, int hr_30, int hr_40, int hr_50, int hr_60, int hr_70, int hr_80, int hr_90, int hr_100, int hr_110, int hr_120, int hr_130, int hr_140, int hr_150, int hr_160, int hr_170, int hr_180, int hr_190, int hr_200, int hr_210, int hr_220, int hr_230, int hr_240, int hr_250, int hr_260, int hr_270, int hr_280, int hr_290, int hr_300) {
        this.id = id;
        this.userId = userId;
        this.recordId = recordId;
        this.nListNum = nListNum;
        this.hr_30 = hr_30;
        this.hr_40 = hr_40;
        this.hr_50 = hr_50;
        this.hr_60 = hr_60;
        this.hr_70 = hr_70;
        this.hr_80 = hr_80;
        this.hr_90 = hr_90;
        this.hr_100 = hr_100;
        this.hr_110 = hr_110;
        this.hr_120 = hr_120;
        this.hr_130 = hr_130;
        this.hr_140 = hr_140;
        this.hr_150 = hr_150;
        this.hr_160 = hr_160;
        this.hr_170 = hr_170;
        this.hr_180 = hr_180;
        this.hr_190 = hr_190;
        this.hr_200 = hr_200;
        this.hr_210 = hr_210;
        this.hr_220 = hr_220;
        this.hr_230 = hr_230;
        this.hr_240 = hr_240;
        this.hr_250 = hr_250;
        this.hr_260 = hr_260;
        this.hr_270 = hr_270;
        this.hr_280 = hr_280;
        this.hr_290 = hr_290;
        this.hr_300 = hr_300;
    }

    /**
     * Leaves id and userId null, recordId and nListNum 0, and every counter 0; callers then fill
     * the record through the setters or the fields.
     */
    public DBTrendHR() {
    }

    public Long getId() {
        return this.id;
    }

    /**
     * Accepts null, which restores the unset state that the no-arg constructor starts with.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public long getRecordId() {
        return this.recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    /**
     * The accessor pair uses NListNum with a capital N, so JavaBeans-style introspection reports
     * the property as NListNum, not as the field name nListNum.
     */
    public long getNListNum() {
        return this.nListNum;
    }

    public void setNListNum(long nListNum) {
        this.nListNum = nListNum;
    }

    /**
     * Each counter getter and setter below reads or overwrites only its same-numbered field, with
     * no range check, so a setter call and a direct field write have the same effect.
     */
    public int getHr_30() {
        return this.hr_30;
    }

    public void setHr_30(int hr_30) {
        this.hr_30 = hr_30;
    }

    public int getHr_40() {
        return this.hr_40;
    }

    public void setHr_40(int hr_40) {
        this.hr_40 = hr_40;
    }

    public int getHr_50() {
        return this.hr_50;
    }

    public void setHr_50(int hr_50) {
        this.hr_50 = hr_50;
    }

    public int getHr_60() {
        return this.hr_60;
    }

    public void setHr_60(int hr_60) {
        this.hr_60 = hr_60;
    }

    public int getHr_70() {
        return this.hr_70;
    }

    public void setHr_70(int hr_70) {
        this.hr_70 = hr_70;
    }

    public int getHr_80() {
        return this.hr_80;
    }

    public void setHr_80(int hr_80) {
        this.hr_80 = hr_80;
    }

    public int getHr_90() {
        return this.hr_90;
    }

    public void setHr_90(int hr_90) {
        this.hr_90 = hr_90;
    }

    public int getHr_100() {
        return this.hr_100;
    }

    public void setHr_100(int hr_100) {
        this.hr_100 = hr_100;
    }

    public int getHr_110() {
        return this.hr_110;
    }

    public void setHr_110(int hr_110) {
        this.hr_110 = hr_110;
    }

    public int getHr_120() {
        return this.hr_120;
    }

    public void setHr_120(int hr_120) {
        this.hr_120 = hr_120;
    }

    public int getHr_130() {
        return this.hr_130;
    }

    public void setHr_130(int hr_130) {
        this.hr_130 = hr_130;
    }

    public int getHr_140() {
        return this.hr_140;
    }

    public void setHr_140(int hr_140) {
        this.hr_140 = hr_140;
    }

    public int getHr_150() {
        return this.hr_150;
    }

    public void setHr_150(int hr_150) {
        this.hr_150 = hr_150;
    }

    public int getHr_160() {
        return this.hr_160;
    }

    public void setHr_160(int hr_160) {
        this.hr_160 = hr_160;
    }

    public int getHr_170() {
        return this.hr_170;
    }

    public void setHr_170(int hr_170) {
        this.hr_170 = hr_170;
    }

    public int getHr_180() {
        return this.hr_180;
    }

    public void setHr_180(int hr_180) {
        this.hr_180 = hr_180;
    }

    public int getHr_190() {
        return this.hr_190;
    }

    public void setHr_190(int hr_190) {
        this.hr_190 = hr_190;
    }

    public int getHr_200() {
        return this.hr_200;
    }

    public void setHr_200(int hr_200) {
        this.hr_200 = hr_200;
    }

    public int getHr_210() {
        return this.hr_210;
    }

    public void setHr_210(int hr_210) {
        this.hr_210 = hr_210;
    }

    public int getHr_220() {
        return this.hr_220;
    }

    public void setHr_220(int hr_220) {
        this.hr_220 = hr_220;
    }

    public int getHr_230() {
        return this.hr_230;
    }

    public void setHr_230(int hr_230) {
        this.hr_230 = hr_230;
    }

    public int getHr_240() {
        return this.hr_240;
    }

    public void setHr_240(int hr_240) {
        this.hr_240 = hr_240;
    }

    public int getHr_250() {
        return this.hr_250;
    }

    public void setHr_250(int hr_250) {
        this.hr_250 = hr_250;
    }

    public int getHr_260() {
        return this.hr_260;
    }

    public void setHr_260(int hr_260) {
        this.hr_260 = hr_260;
    }

    public int getHr_270() {
        return this.hr_270;
    }

    public void setHr_270(int hr_270) {
        this.hr_270 = hr_270;
    }

    public int getHr_280() {
        return this.hr_280;
    }

    public void setHr_280(int hr_280) {
        this.hr_280 = hr_280;
    }

    public int getHr_290() {
        return this.hr_290;
    }

    public void setHr_290(int hr_290) {
        this.hr_290 = hr_290;
    }

    public int getHr_300() {
        return this.hr_300;
    }

    /**
     * This is the last accessor pair; any further counter would need its own pair plus a
     * constructor argument placed in suffix order.
     */
    public void setHr_300(int hr_300) {
        this.hr_300 = hr_300;
    }


}
