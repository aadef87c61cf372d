/*
 * Stands in for the host platform's FieldInfo: one column of a table, as the JDBC metadata tells it.
 */
package kd.bos.db;

public class FieldInfo {

    private final String name;
    private final int type;
    private final String typeName;
    private final int length;
    private final int scale;
    private final boolean nullable;

    public FieldInfo(String name, int type, String typeName, int length, int scale, boolean nullable) {
        this.name = name;
        this.type = type;
        this.typeName = typeName;
        this.length = length;
        this.scale = scale;
        this.nullable = nullable;
    }
}
