/*
 * Fixed set of six value types, from boolean to string.
 */
package kd.bos.dmo.plugin.model;

public enum  QingDataType {
    BOOLEAN,
    INT,

    NUMBER,
    DATE,
    DATETIME,
    STRING;
}
