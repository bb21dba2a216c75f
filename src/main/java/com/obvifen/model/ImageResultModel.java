/*
 * Carries one public field, imagepath; there are no accessors, so callers read and set it
 * directly.
 */
package com.obvifen.model;

public class ImageResultModel {
    public ImageResultModel() {

    }

    public String imagepath;
}
