/*
 * The java.sql.Types codes an entity field handle reports, by name. Entity row metadata carries
 * the constant name as its field type; each constant also names the QingDataType that row values
 * of that type are converted to.
 */
package kd.bos.dmo.plugin.model;

import java.sql.Types;

public enum DbTypes {
    BIT(Types.BIT, QingDataType.BOOLEAN),
    BOOLEAN(Types.BOOLEAN, QingDataType.BOOLEAN),
    TINYINT(Types.TINYINT, QingDataType.INT),
    SMALLINT(Types.SMALLINT, QingDataType.INT),
    INTEGER(Types.INTEGER, QingDataType.INT),
    BIGINT(Types.BIGINT, QingDataType.INT),
    FLOAT(Types.FLOAT, QingDataType.NUMBER),
    REAL(Types.REAL, QingDataType.NUMBER),
    DOUBLE(Types.DOUBLE, QingDataType.NUMBER),
    NUMERIC(Types.NUMERIC, QingDataType.NUMBER),
    DECIMAL(Types.DECIMAL, QingDataType.NUMBER),
    CHAR(Types.CHAR, QingDataType.STRING),
    VARCHAR(Types.VARCHAR, QingDataType.STRING),
    LONGVARCHAR(Types.LONGVARCHAR, QingDataType.STRING),
    NCHAR(Types.NCHAR, QingDataType.STRING),
    NVARCHAR(Types.NVARCHAR, QingDataType.STRING),
    LONGNVARCHAR(Types.LONGNVARCHAR, QingDataType.STRING),
    CLOB(Types.CLOB, QingDataType.STRING),
    NCLOB(Types.NCLOB, QingDataType.STRING),
    DATE(Types.DATE, QingDataType.DATE),
    TIME(Types.TIME, QingDataType.DATETIME),
    TIMESTAMP(Types.TIMESTAMP, QingDataType.DATETIME),
    TIME_WITH_TIMEZONE(Types.TIME_WITH_TIMEZONE, QingDataType.DATETIME),
    TIMESTAMP_WITH_TIMEZONE(Types.TIMESTAMP_WITH_TIMEZONE, QingDataType.DATETIME);

    /**
     * java.sql.Types 类型编码
     */
    private final int dbType;

    /**
     * 行数据转换时使用的数据类型
     */
    private final QingDataType qingDataType;

    DbTypes(int dbType, QingDataType qingDataType) {
        this.dbType = dbType;
        this.qingDataType = qingDataType;
    }

    public QingDataType getQingDataType() {
        return qingDataType;
    }

    /**
     * The constant for a java.sql.Types code, or null for a code not listed here.
     */
    public static DbTypes get(int dbType) {
        for (DbTypes type : values()) {
            if (type.dbType == dbType) {
                return type;
            }
        }
        return null;
    }

    /**
     * The constant name for a java.sql.Types code, or null for a code not listed here.
     */
    public static String getName(int dbType) {
        DbTypes type = get(dbType);
        return type == null ? null : type.name();
    }
}
