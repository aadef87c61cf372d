/*
 * Stands in for the host platform's DateUtils: strict parsing of yyyy-MM-dd and
 * yyyy-MM-dd HH:mm:ss in the default time zone.
 */
package com.kingdee.bos.qing.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static Date stringToDate(String text) throws ParseException {
        return parse(text, "yyyy-MM-dd");
    }

    public static Date stringToDateTime(String text) throws ParseException {
        return parse(text, "yyyy-MM-dd HH:mm:ss");
    }

    /** Rejects out-of-range fields and any text left over after the pattern. */
    private static Date parse(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = text == null ? null : format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new ParseException("unparseable date (" + pattern + "): " + text,
                position.getErrorIndex() < 0 ? position.getIndex() : position.getErrorIndex());
        }
        return date;
    }
}
