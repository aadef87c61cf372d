/*
 * Stands in for the host platform's administrative division property.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class AdminDivisionProp extends FieldProp {

    public AdminDivisionProp(JsonObject def) {
        super(def);
    }
}
