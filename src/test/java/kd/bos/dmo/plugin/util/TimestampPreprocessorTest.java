/*
 * Checks two converters. preprocessTimestamp turns numbers and date text into an ISO-8601 UTC
 * instant string and returns input it cannot read unchanged. convert2Timestamp yields a
 * java.sql.Timestamp, or null when it cannot read the input.
 */
package kd.bos.dmo.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimestampPreprocessorTest {

    @Test
    void numbersAreReadAsSecondsOrMillisByMagnitude() {
        // The same instant given in seconds and in milliseconds yields one string, so the unit is
        // chosen by the number's size; scientific notation in text also counts as a number.
        assertEquals("2023-11-14T22:13:20Z", TimestampPreprocessor.preprocessTimestamp(1700000000L));
        assertEquals("2023-11-14T22:13:20Z", TimestampPreprocessor.preprocessTimestamp(1700000000000L));
        assertEquals("2023-11-14T22:13:20Z", TimestampPreprocessor.preprocessTimestamp("1.7E9"));
        // A negative number comes back unchanged rather than converted.
        assertEquals(-5L, TimestampPreprocessor.preprocessTimestamp(-5L));
        assertEquals(new Timestamp(0), TimestampPreprocessor.convert2Timestamp(12));
    }

    @Test
    void textAndLocalDatesConvertAndUnparseableTextFails() {
        assertEquals(Timestamp.valueOf("2024-03-01 10:20:30"),
            TimestampPreprocessor.convert2Timestamp("2024-03-01 10:20:30"));
        assertEquals(Timestamp.valueOf("2024-03-01 00:00:00"),
            TimestampPreprocessor.convert2Timestamp(LocalDate.of(2024, 3, 1)));
        assertEquals(Timestamp.valueOf("2019-06-01 00:00:00"),
            TimestampPreprocessor.convert2Timestamp(java.sql.Date.valueOf("2019-06-01")));
        // Slash-separated text is read in the JVM's default zone, so the expected value is built
        // in that zone too.
        assertEquals(LocalDateTime.of(2024, 3, 1, 10, 20, 30).atZone(ZoneId.systemDefault()).toInstant().toString(),
            TimestampPreprocessor.preprocessTimestamp("2024/03/01 10:20:30"));
        // compact date-time is read as such, not as epoch milliseconds; a trailing Z is UTC in any zone
        TimeZone zone = TimeZone.getDefault();
        // The zone is pinned so that the compact form, read as local time, has a fixed offset of
        // eight hours from UTC; the finally block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals("2024-03-01T02:20:30Z", TimestampPreprocessor.preprocessTimestamp("20240301102030"));
            assertEquals("2024-03-01T10:20:30.123Z", TimestampPreprocessor.preprocessTimestamp("2024-03-01T10:20:30.123Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertNull(TimestampPreprocessor.convert2Timestamp("not a date"));
        assertEquals("not a date", TimestampPreprocessor.preprocessTimestamp("not a date"));
    }
}
