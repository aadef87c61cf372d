/*
 * Stands in for the host platform's LogUtil, on java.util.logging.
 */
package com.kingdee.bos.qing.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogUtil {

    private static final Logger LOGGER = Logger.getLogger("com.kingdee.bos.qing");

    private LogUtil() {
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, message, throwable);
    }
}
