/*
 * Stands in for the host platform's collection helpers.
 */
package com.kingdee.bos.qing.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
