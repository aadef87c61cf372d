/*
 * Turns loosely typed time values (epoch numbers, numeric or date strings, Date, LocalDateTime,
 * LocalDate) into ISO-8601 UTC instant strings through preprocessTimestamp, or into
 * java.sql.Timestamp through convert2Timestamp. Both send numbers through convertToMillis, which
 * infers seconds versus milliseconds from magnitude. Both read zone-less values in the system
 * default zone. The string path of preprocessTimestamp tries numeric forms before a list of date
 * formatters. Failures are logged rather than thrown: preprocessTimestamp hands back the input
 * unchanged and convert2Timestamp returns null.
 */
package kd.bos.dmo.plugin.util;

import com.kingdee.bos.qing.util.LogUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TimestampPreprocessor {

    /**
     * Tried in order by parseStringToTimestamp with Locale.CHINA, which sets the month names and
     * AM/PM markers the first pattern expects. Longer patterns precede yyyy-MM-dd because
     * SimpleDateFormat.parse(String) may stop before the end of the text, so a date-only pattern
     * tried first would accept a date-time string and drop its time.
     */
    private static final String[] patterns = {
            "MMM d, yyyy hh:mm:ss a",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    /**
     * Matches a whole decimal number with optional sign, fraction and exponent, e.g. 1.7E12 or
     * 1700000000; plain integers match too, so they take this branch first.
     */
    private static Pattern decimalPattern = Pattern.compile("^-?(?:\\d++(?>\\.\\d*)?|\\.\\d++)(?:[eE][+-]?\\d+)?$");
    /**
     * Matches a whole, optionally signed integer.
     */
    private static Pattern integerPattern = Pattern.compile("-?\\d+");

    /**
     * Returns an ISO-8601 string ending in Z for recognised inputs; unrecognised types and numbers
     * rejected below come back unchanged. Strings return whatever normalizeStringTimestamp yields.
     */
    public static Object preprocessTimestamp(Object timestampValue) {
        if (timestampValue == null) {
            return null;
        }

        try {
            Instant instant = null;

            if (timestampValue instanceof Number) {
                long millis = convertToMillis((Number) timestampValue);

                // reject non-positive values and values more than 100 years in the future
                if (millis <= 0 || millis >= System.currentTimeMillis() + 86400L * 365 * 100 * 1000) {
                    LogUtil.warn("Invalid timestamp value: " + timestampValue + ", converted mills: " + millis);
                    return timestampValue;
                }
                instant = Instant.ofEpochMilli(millis);
            } else if (timestampValue instanceof Date) {
                instant = ((Date) timestampValue).toInstant();
            } else if (timestampValue instanceof Timestamp) {
                instant = ((Timestamp) timestampValue).toInstant();
            } else if (timestampValue instanceof String) {
                // 字符串时间格式处理，支持：科学计数法/数字字符串/字符串日期时间
                return normalizeStringTimestamp((String) timestampValue);
            } else if (timestampValue instanceof LocalDateTime) {
                // Zone-less values are anchored in the JVM default zone, so the same LocalDateTime
                // yields different instants on hosts in different zones.
                instant = ((LocalDateTime) timestampValue).atZone(ZoneId.systemDefault()).toInstant();
            } else if (timestampValue instanceof LocalDate) {
                instant = ((LocalDate) timestampValue).atStartOfDay(ZoneId.systemDefault()).toInstant();
            }

            if (instant == null) {
                return timestampValue;
            }

            return instant.toString();

        } catch (Exception e) {
            LogUtil.warn("Failed to preprocess timestamp field, value: " + timestampValue + ", error: " + e.getMessage());
            return timestampValue;
        }
    }

    /**
     * Unlike preprocessTimestamp, numbers are not range-checked here: a value convertToMillis
     * rejects becomes 0 and thus a Timestamp at epoch millisecond zero. Any parse failure, or an
     * unrecognised type, yields null.
     */
    public static Timestamp convert2Timestamp(Object timestampValue) {
        if (timestampValue == null) {
            return null;
        }

        if (timestampValue instanceof Timestamp) {
            return (Timestamp) timestampValue;
        }

        try {
            if (timestampValue instanceof Number) {
                long millis = convertToMillis((Number) timestampValue);
                return new Timestamp(millis);
            } else if (timestampValue instanceof Date) {
                return new Timestamp(((Date) timestampValue).getTime());
            } else if (timestampValue instanceof String) {
                return parseStringToTimestamp((String) timestampValue);
            } else if (timestampValue instanceof LocalDateTime) {
                // Timestamp.valueOf keeps the local wall-clock fields, read in the default zone.
                return Timestamp.valueOf((LocalDateTime) timestampValue);
            } else if (timestampValue instanceof LocalDate) {
                return Timestamp.valueOf(((LocalDate) timestampValue).atStartOfDay());
            }
        } catch (Exception e) {
            LogUtil.warn("Failed to preprocess timestamp field, value: " + timestampValue + ", error: " + e.getMessage());
        }

        return null;
    }

    /**
     * The first pattern that parses wins and a ParseException just moves on. Only when all fail is
     * IllegalArgumentException thrown, which convert2Timestamp catches and turns into null.
     */
    private static Timestamp parseStringToTimestamp(String strValue) {
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
                Date date = sdf.parse(strValue);
                return new Timestamp(date.getTime());
            } catch (ParseException ignored) {
            }
        }
        throw new IllegalArgumentException("无法解析时间字符串: " + strValue);
    }

    // values above 1e12 are taken as milliseconds, above 1e9 as seconds
    private static long convertToMillis(Number number) {
        if (number == null) {
            return 0;
        }
        
        // Decides on the double value, but the millisecond cases return number.longValue() so
        // large integers keep full precision. Anything at or below 1,000,000, including every
        // negative number, gives 0. Between 1,000,000 and 1,000,000,000 the value is kept as
        // milliseconds. E.g. 1700000000 is above 1e9, so it is read as seconds and becomes
        // 1700000000000 ms.
        double value = number.doubleValue();
        
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            LogUtil.warn("Invalid numeric timestamp value: " + number);
            return 0;
        }

        // Beyond plus or minus 1e16 the value is mapped to 0, the same as NaN and infinity.
        if (value > 10_000_000_000_000_000D || value < -10_000_000_000_000_000D) {
            LogUtil.warn("Timestamp value out of reasonable range: " + value);
            return 0;
        }
 
        if (value > 1_000_000_000_000L) {
            return number.longValue();
        }

        if (value > 1_000_000_000) {
            return (long) (value * 1000);
        }

        if (value > 1_000_000) {
            return number.longValue();
        }

        LogUtil.warn("Timestamp value too small, might be invalid: " + value);
        return 0;
    }

    /**
     * Tries the decimal form, then the integer form, then the date formatters; a numeric route
     * counts only if it yields positive millis, otherwise the string falls through. Fourteen digits
     * skip the numeric routes. Blank input and strings no route can parse are returned as given,
     * untrimmed.
     */
    private static String normalizeStringTimestamp(String value) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }

        String trimmedValue = value.trim();
        // Fourteen digits are the compact yyyyMMddHHmmss form, which the formatters below read.
        boolean compactDateTime = trimmedValue.matches("\\d{14}");

        if (!compactDateTime && decimalPattern.matcher(trimmedValue).matches()) {
            try {
                double numericValue = Double.parseDouble(trimmedValue);
                // numericValue autoboxes to Double so convertToMillis can take it.
                long millis = convertToMillis(numericValue);
                if (millis > 0) {
                    return Instant.ofEpochMilli(millis).toString();
                }
            } catch (Exception e) {
                LogUtil.warn("Failed to parse scientific notation: " + trimmedValue);
            }
        }

        if (!compactDateTime && integerPattern.matcher(trimmedValue).matches()) {
            try {
                long numericValue = Long.parseLong(trimmedValue);
                long millis = convertToMillis(numericValue);
                if (millis > 0) {
                    return Instant.ofEpochMilli(millis).toString();
                }
            } catch (Exception e) {
                LogUtil.warn("Failed to parse numeric timestamp: " + trimmedValue);
            }
        }

        try {
            return parseAndConvertToISO(trimmedValue);
        } catch (Exception e) {
            LogUtil.warn("Failed to parse date time string: " + trimmedValue + ", error: " + e.getMessage());
            return value;
        }
    }

    /**
     * The first formatter whose parse succeeds wins. Each failure is logged before the next is
     * tried, so a string matching only a late pattern produces several warnings. The formatter
     * list is rebuilt on every call.
     */
    private static String parseAndConvertToISO(String dateTimeStr) {
        List<DateTimeFormatter> formatters = Arrays.asList(
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd")
        );

        for (DateTimeFormatter formatter : formatters) {
            try {
                TemporalAccessor temporal = formatter.parse(dateTimeStr);
                return convertTemporalToISO(temporal);
            } catch (Exception e) {
                LogUtil.warn("Unexpected error parsing with formatter: " + formatter + ", value: " + dateTimeStr);
            }
        }

        throw new DateTimeException("Unable to parse date time: " + dateTimeStr);
    }

    /**
     * Tries an absolute instant first, if the parsed fields carry one, then a local date-time,
     * then a date at start of day in the default zone, then a zoned date-time. E.g. input parsed
     * by yyyy-MM-dd has no time fields, fails LocalDateTime.from and is taken as local midnight.
     */
    private static String convertTemporalToISO(TemporalAccessor temporal) {
        try {
            if (temporal.isSupported(ChronoField.INSTANT_SECONDS)) {
                return Instant.from(temporal).toString();
            }
        } catch (Exception ignored) {
        }

        try {
            LocalDateTime localDateTime = LocalDateTime.from(temporal);
            return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toString();
        } catch (Exception ignored) {
        }

        try {
            LocalDate localDate = LocalDate.from(temporal);
            return localDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toString();
        } catch (Exception ignored) {
        }

        try {
            ZonedDateTime zonedDateTime = ZonedDateTime.from(temporal);
            return zonedDateTime.toInstant().toString();
        } catch (Exception ignored) {
        }

        throw new DateTimeException("Unsupported temporal type: " + temporal.getClass().getSimpleName());
    }
}
