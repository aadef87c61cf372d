/*
 * Stands in for the host platform's NameUtil: turns display names into plain names.
 */
package com.kingdee.bos.qing.util;

import java.util.Map;

public final class NameUtil {

    private NameUtil() {
    }

    /**
     * Drops every character that is not a letter, digit or underscore (any script). The map counts
     * how often each plain name was handed out: the first "金额" stays "金额", the next ones become
     * "金额1", "金额2" and so on.
     */
    public static String getPureName(String name, Map<String, Integer> repeatCounts) {
        if (name == null) {
            return null;
        }
        String pureName = name.replaceAll("(?U)\\W", "");
        Integer count = repeatCounts.get(pureName);
        repeatCounts.put(pureName, count == null ? 1 : count + 1);
        return count == null ? pureName : pureName + count;
    }
}
