/*
 * Stands in for the host platform's data entity string helper.
 */
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** Splits at each separator, dropping empty parts: "a,,b," gives [a, b]; null gives null. */
    public static String[] split(String text, String separator) {
        if (text == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : text.split(Pattern.quote(separator))) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }
}
