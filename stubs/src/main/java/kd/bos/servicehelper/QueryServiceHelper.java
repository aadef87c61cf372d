/*
 * Stands in for the host platform's query service helper: reads through the ORM (ORMImpl).
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** The first row matching the filters, its values keyed by the selected fields; null when none. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        try (DataSet dataSet = new ORMImpl().queryDataSet(QueryServiceHelper.class.getName(), entityName,
            selectFields, filters, null, 1)) {
            return dataSet.hasNext() ? toDynamicObject(dataSet, dataSet.next()) : null;
        }
    }

    static DynamicObject toDynamicObject(DataSet dataSet, Row row) {
        Map<String, Object> values = new LinkedHashMap<>();
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (int i = 0; i < names.length; i++) {
            values.put(names[i], row.get(i));
        }
        return new DynamicObject(values);
    }
}
