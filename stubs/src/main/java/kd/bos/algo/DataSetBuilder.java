/*
 * Stands in for the host platform's DataSetBuilder: collects rows, then builds a DataSet.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, rows);
    }
}
