/*
 * Stands in for the host platform's StackTraceUtil.
 */
package com.kingdee.bos.qing.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceUtil {

    private StackTraceUtil() {
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
