/*
 * Stands in for the host platform's CloseUtil: closes streams quietly.
 */
package com.kingdee.bos.qing.util;

import java.io.Closeable;
import java.io.IOException;

public final class CloseUtil {

    private CloseUtil() {
    }

    /** Closes each non-null argument, ignoring close errors so that every one gets closed. */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtil.warn("close failed: " + e.getMessage());
            }
        }
    }
}
