/*
 * Wraps a single long id, which reads 0 until assigned.
 */
package com.obvifen.model;

public class AddUserModel {
    public AddUserModel() {

    }

    public long id;
}
