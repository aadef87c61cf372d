/*
 * Describes one column of an entity's analysis dataset: field name, full field name, type (a
 * DbTypes constant name), comment ("PK" and "FK" mark key columns), table (the entry key), alias,
 * nullability, length, precision and scale. It travels as JSON through JsonUtil: callers send a
 * list of these as "selectFields".
 */
package kd.bos.dmo.plugin.model;

import java.io.Serializable;

public class EntityRowMetaData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private String fullFieldName;
    /**
     * 字段类型，DbTypes 常量名
     */
    private String fieldType;
    /**
     * 注释，主键为PK，外键为FK
     */
    private String comment;
    /**
     * 所属实体(分录)标识
     */
    private String tableName;
    private String alias;
    private boolean nullable;
    private int length;
    private int precision;
    private int scale;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
