/*
 * Stands in for the host platform's algo RowMeta: the ordered columns of a DataSet.
 */
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    /** Index of the column, or -1 when absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The column, or null when absent and throwOnAbsent is false. */
    public Field getField(String name, boolean throwOnAbsent) {
        int index = getFieldIndex(name);
        if (index < 0) {
            if (throwOnAbsent) {
                throw new IllegalArgumentException("field not found: " + name);
            }
            return null;
        }
        return fields[index];
    }
}
