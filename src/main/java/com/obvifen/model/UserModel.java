/*
 * Holds a user's profile, contact and login fields as public members with no behavior. Being
 * Serializable, every non-transient field, including verifyCode and userpassword, goes into any
 * serialized copy.
 */
package com.obvifen.model;

import java.io.Serializable;

public class UserModel implements Serializable {
    public UserModel() {

    }

    public String createdate;
    public Long id;
    public String firstname;
    public String lastname;
    public String dateofbirth;
    public Byte race;
    public Integer gender;

    public Integer height;
    public Integer weight;
    public String address;
    public String country;
    public String province;
    public String city;
    public String phone;
    public String allergy;
    public String medicine;
    public String indication;
    public String emergencycontacts;
    public String emergencycontactsphone;
    public String imagepath;
    public String agentCode;
    public String lastvisttime;

    public String verifyCode;
    public String userpassword;

    /**
     * These flags are boxed Booleans, so null is a third state alongside true and false.
     */
    public Boolean ispacemaker;
    public Boolean isgravida;
    public Boolean isdefault;

    public Integer orderSeq;
    private int orderseq;
}
