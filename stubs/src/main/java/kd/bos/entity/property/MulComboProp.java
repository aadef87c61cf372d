/*
 * Stands in for the host platform's multi-select combo property; the value holds the item keys
 * joined by commas.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class MulComboProp extends FieldProp {

    public MulComboProp(JsonObject def) {
        super(def);
    }
}
