/*
 * Pairs a token string with a long expired value, which reads 0 until set.
 */
package com.obvifen.model;

public class LoginResultModel {
    public LoginResultModel() {

    }

    public String token;
    public long expired;
}
