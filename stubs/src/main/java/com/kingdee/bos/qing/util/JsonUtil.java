/*
 * Stands in for the host platform's JsonUtil, on Gson. Whole numbers in untyped values (Map,
 * List, Object) decode as Long, others as Double; dates encode as yyyy-MM-dd HH:mm:ss, whatever the
 * locale.
 */
package com.kingdee.bos.qing.util;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

public final class JsonUtil {

    private static final Gson GSON = new GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create();

    private JsonUtil() {
    }

    public static String encodeToString(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T decodeFromString(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> decodeFromStringToList(String json, Class<T> clazz) {
        return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
