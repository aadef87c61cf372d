/*
 * Checks two converters. convertRowDataType maps a raw value to the Java type that its column's
 * SQL type calls for. The int/byte-array pair in the entity DataConvertUtil must read back what it
 * wrote, at any offset.
 */
package kd.bos.dmo.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;

class DataConvertUtilTest {

    /**
     * Wraps the value in a one-column Field whose DataType carries the java.sql.Types code, so
     * each assertion picks its type family by that code alone.
     */
    private static Object convert(Object value, int sqlType) {
        return DataConvertUtil.convertRowDataType(value, new Field("c", new DataType(sqlType)));
    }

    @Test
    void convertsEachTypeFamily() {
        assertNull(convert(null, Types.VARCHAR));
        assertEquals(Boolean.TRUE, convert("1", Types.BIT));
        assertEquals(Boolean.FALSE, convert(0, Types.BOOLEAN));
        assertEquals("42", convert(42L, Types.BIGINT));
        assertEquals(new BigDecimal("0.1"), convert(0.1d, Types.DOUBLE));
        assertEquals(new Timestamp(1700000000000L), convert(1700000000L, Types.TIMESTAMP));
        assertEquals("x", convert('x', Types.OTHER));
    }

    @Test
    void entityByteConversionRoundTrips() {
        byte[] bytes = new byte[6];
        // The four bytes go to offset 2 of a six-byte array, so bytesToInt must honour its start
        // index and not only index 0.
        System.arraycopy(kd.bos.dmo.plugin.entity.util.DataConvertUtil.intToBytes(-123456), 0, bytes, 2, 4);
        assertEquals(-123456, kd.bos.dmo.plugin.entity.util.DataConvertUtil.bytesToInt(bytes, 2));
        assertEquals(4, kd.bos.dmo.plugin.entity.util.DataConvertUtil.intToBytes(70000).length);
    }
}
