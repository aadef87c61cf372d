/*
 * Stands in for the host platform's algo DataSet: a forward-only cursor over rows held in memory,
 * with left and full joins. DataSetBuilder (through Algo) creates one.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public JoinDataSet leftJoin(DataSet right, JoinHint hint) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    /** The rows not yet read, for the joins. */
    List<Object[]> remainingRows() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }
}
