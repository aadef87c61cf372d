/*
 * Stands in for the host platform's tracer: creates plain spans and, on close, logs their
 * duration at FINE level.
 */
package com.kingdee.bos.qing.common.trace;

import java.util.logging.Logger;

public final class TracerUtil {

    private static final Logger LOGGER = Logger.getLogger(TracerUtil.class.getName());

    private TracerUtil() {
    }

    public static TraceSpan create(String name) {
        return new TraceSpan(name);
    }

    public static void close(TraceSpan span) {
        if (span != null) {
            LOGGER.fine(() -> "span " + span.name + " " + span.attributes + " took "
                + (System.nanoTime() - span.startNanos) / 1_000_000 + " ms");
        }
    }
}
