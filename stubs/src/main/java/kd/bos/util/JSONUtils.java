/*
 * Stands in for the host platform's JSONUtils, on Gson. With type arguments the JSON is read as
 * the parameterised type, e.g. cast(json, Map.class, String.class, Object.class). Whole numbers in
 * untyped values decode as Long.
 */
package kd.bos.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

public final class JSONUtils {

    private static final Gson GSON = new GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create();

    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> clazz, Class<?>... typeArguments) {
        if (typeArguments.length == 0) {
            return GSON.fromJson(json, clazz);
        }
        return GSON.fromJson(json, TypeToken.getParameterized(clazz, typeArguments).getType());
    }
}
