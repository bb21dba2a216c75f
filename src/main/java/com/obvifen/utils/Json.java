package com.obvifen.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * JSON mapping of the models, over Gson: field names as written, nulls left out.
 */
public class Json {
    private static final Gson gson = new Gson();

    public static JsonElement toJson(Object obj) {
        return gson.toJsonTree(obj);
    }

    public static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
