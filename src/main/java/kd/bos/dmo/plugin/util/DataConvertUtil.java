/*
 * Converts one raw row value to a Java type chosen by the JDBC type code of the field's data type.
 * Boolean types become Boolean, integer types become text, and decimal and floating types become
 * BigDecimal. Date and time types go through TimestampPreprocessor, and everything else becomes
 * text; a null value stays null.
 */
package kd.bos.dmo.plugin.util;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;

public class DataConvertUtil {

    /**
     * Data convert, support boolean,date,int,decimal,string
     */
    public static Object convertRowDataType(Object value, Field field) {
        if (value == null) {
            return null;
        }

        DataType fieldType = field.getDataType();
        int sqlType = fieldType.getSqlType();
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                // cast return a boolean Type
                return Boolean.parseBoolean(value.toString()) || "1".equals(value);

            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                // cast return a String Type
                return value.toString();

            // BigDecimal is built from the value's text, so a Double 0.1 becomes 0.1 rather than
            // its binary expansion. Non-numeric text throws NumberFormatException.
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                // cast return a BigDecimal Type
                return new BigDecimal(value.toString());

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // cast return a Timestamp Type
                return TimestampPreprocessor.convert2Timestamp(value);
            default:
                // Return a string by default
                return String.valueOf(value);
        }
    }
}
