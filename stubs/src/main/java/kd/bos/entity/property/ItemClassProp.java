/*
 * Stands in for the host platform's item class property.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class ItemClassProp extends FieldProp {

    public ItemClassProp(JsonObject def) {
        super(def);
    }
}
