/*
 * Stands in for the host platform's field handle: a property stored in a column.
 */
package kd.bos.entity.property;

public interface IFieldHandle {

    /** The column's java.sql.Types code. */
    int getDbType();

    boolean isSupportQingAnalysis();
}
