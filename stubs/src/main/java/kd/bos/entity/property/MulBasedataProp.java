/*
 * Stands in for the host platform's multi-select base-data property. Its values repeat the
 * entity's rows in the table, one row a value.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class MulBasedataProp extends FieldProp {

    public MulBasedataProp(JsonObject def) {
        super(def);
    }
}
