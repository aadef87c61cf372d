/*
 * Stands in for the host platform's settings: system properties, with the caller's default when a
 * property is unset (or, for numbers, not a number).
 */
package com.kingdee.bos.qing.util;

public final class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    public static String getString(String key, String def) {
        return System.getProperty(key, def);
    }

    public static long getLong(String key, long def) {
        return Long.getLong(key, def);
    }

    public static int getInt(String key, int def) {
        return Integer.getInteger(key, def);
    }
}
