/*
 * Stands in for the host platform's join builder: on(leftKey, rightKey), select(leftFields,
 * rightFields), finish(). Keys match by their text, so 1 and 1L and "1" join.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean full;
    private String leftKey;
    private String rightKey;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean full) {
        this.left = left;
        this.right = right;
        this.full = full;
    }

    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int[] leftIndexes = indexes(leftMeta, leftFields);
        int[] rightIndexes = indexes(rightMeta, rightFields);
        int leftKeyIndex = indexes(leftMeta, new String[] {leftKey})[0];
        int rightKeyIndex = indexes(rightMeta, new String[] {rightKey})[0];
        Field[] fields = new Field[leftIndexes.length + rightIndexes.length];
        for (int i = 0; i < leftIndexes.length; i++) {
            fields[i] = leftMeta.getFields()[leftIndexes[i]];
        }
        for (int i = 0; i < rightIndexes.length; i++) {
            fields[leftIndexes.length + i] = rightMeta.getFields()[rightIndexes[i]];
        }
        List<Object[]> leftRows = left.remainingRows();
        List<Object[]> rightRows = right.remainingRows();
        Set<Object[]> matchedRight = new HashSet<>();
        List<Object[]> result = new ArrayList<>();
        for (Object[] leftRow : leftRows) {
            boolean matched = false;
            for (Object[] rightRow : rightRows) {
                if (leftRow[leftKeyIndex] != null && Objects.equals(String.valueOf(leftRow[leftKeyIndex]),
                    String.valueOf(rightRow[rightKeyIndex]))) {
                    result.add(combine(leftRow, leftIndexes, rightRow, rightIndexes));
                    matchedRight.add(rightRow);
                    matched = true;
                }
            }
            if (!matched) {
                result.add(combine(leftRow, leftIndexes, null, rightIndexes));
            }
        }
        if (full) {
            for (Object[] rightRow : rightRows) {
                if (!matchedRight.contains(rightRow)) {
                    result.add(combine(null, leftIndexes, rightRow, rightIndexes));
                }
            }
        }
        return new DataSet(new RowMeta(fields), result);
    }

    private static Object[] combine(Object[] leftRow, int[] leftIndexes, Object[] rightRow, int[] rightIndexes) {
        Object[] row = new Object[leftIndexes.length + rightIndexes.length];
        for (int i = 0; i < leftIndexes.length; i++) {
            row[i] = leftRow == null ? null : leftRow[leftIndexes[i]];
        }
        for (int i = 0; i < rightIndexes.length; i++) {
            row[leftIndexes.length + i] = rightRow == null ? null : rightRow[rightIndexes[i]];
        }
        return row;
    }

    private static int[] indexes(RowMeta meta, String[] names) {
        int[] indexes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            indexes[i] = meta.getFieldIndex(names[i]);
            if (indexes[i] < 0) {
                throw new IllegalArgumentException("join field not found: " + names[i]);
            }
        }
        return indexes;
    }
}
