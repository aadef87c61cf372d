/*
 * Stands in for the host platform's flex property. The value is JSON of flex key to value; the
 * field's "flexProps" in the registry describe the keys.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class FlexProp extends FieldProp {

    public FlexProp(JsonObject def) {
        super(def);
    }
}
