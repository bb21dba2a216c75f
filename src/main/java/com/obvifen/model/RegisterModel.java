/*
 * Public registration fields with no accessors; the strings start as null and locked starts as
 * false.
 */
package com.obvifen.model;

public class RegisterModel {
    public RegisterModel() {

    }

    public String email;
    public String phone;
    public String verifyCode;
    public String password;
    public String agentcode;
    public boolean locked;
}
