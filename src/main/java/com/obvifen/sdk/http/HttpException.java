/*
 * Not a Throwable despite its name: it extends nothing and can't be thrown, and each field matches
 * a key of the error body.
 */
package com.obvifen.sdk.http;

/**
 * The error body of a non-2xx answer: {"errorCode":int,"message":string,"fieldErrors":{...}}.
 */
public class HttpException {
    public int errorCode;
    public String message;
    public FieldErrors fieldErrors;

    public static class FieldErrors {
        public String phone;
        public String verifyCode;
        public String name;
        public String email;
        public String verificationcode;
    }
}
