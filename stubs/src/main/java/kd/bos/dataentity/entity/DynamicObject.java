/*
 * Stands in for the host platform's DynamicObject: one data row, its properties held in a map.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public String getString(String property) {
        Object value = values.get(property);
        return value == null ? null : String.valueOf(value);
    }
}
