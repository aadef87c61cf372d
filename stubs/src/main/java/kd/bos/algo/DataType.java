/*
 * Stands in for the host platform's algo DataType: the java.sql.Types code of a column.
 */
package kd.bos.algo;

public class DataType {

    private final int sqlType;

    public DataType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getSqlType() {
        return sqlType;
    }
}
