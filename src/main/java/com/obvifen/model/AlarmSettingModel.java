/*
 * Holds a uid, a set of on/off alarm flags and a pair of int limits as public fields with no
 * logic; primitive flags start false.
 */
package com.obvifen.model;

public class AlarmSettingModel {
    public Long uid;
    public boolean pns;
    public boolean pas;
    public boolean mis;
    public boolean tac;
    public boolean vta;
    public boolean vfvta;
    public boolean etac;
    public boolean af;
    public boolean pnp;
    public boolean pnc;
    public boolean pvcs;
    public boolean bgm;
    public boolean ireg;
    public boolean brd;
    public boolean ebrd;
    public boolean vbrd;
    public boolean asys;
    public boolean run;
    public boolean nsvt;
    public boolean vrt;
    public boolean vpb;
    public boolean svpb;
    public boolean tgm;
    public boolean mti;
    public boolean potront;
    public boolean stdalert;
    public boolean stealert;
    public boolean svta;
    public boolean svcpt;
    /**
     * Unlike the other flags, cpt is a boxed Boolean, so it starts null, and testing it in a
     * condition while null throws.
     */
    public Boolean cpt;
    public boolean svbgm;
    public boolean svtgm;
    /**
     * Both limits start at 0, and nothing enforces min at or below max.
     */
    public int heartratelimitmin;
    public int heartratelimitmax;

    public AlarmSettingModel() {

    }
}
