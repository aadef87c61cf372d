/*
 * Stands in for the host platform's business data service helper: loads entity rows through the
 * ORM (ORMImpl), keyed by their primary key; the stand-in reads the database on every call.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        String primaryKey = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
        String fields = Arrays.asList(selectProperties.split("\\s*,\\s*")).contains(primaryKey) ? selectProperties
            : primaryKey + "," + selectProperties;
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        try (DataSet dataSet = new ORMImpl().queryDataSet(BusinessDataServiceHelper.class.getName(), entityName,
            fields, filters, null, 0)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.put(row.get(primaryKey), QueryServiceHelper.toDynamicObject(dataSet, row));
            }
        }
        return result;
    }
}
