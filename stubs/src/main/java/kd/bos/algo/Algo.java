/*
 * Stands in for the host platform's Algo entry: creates DataSet builders.
 */
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
