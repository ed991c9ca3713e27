/*
 * Parses a JSON object string into a Map with Gson; numbers come back as Double and nested objects
 * as maps.
 */
package com.dranemex.tycert;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class GsonUtils {

    public static Map<String, Object> GsonToMaps(String json) {
        return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
