/*
 * Stands in for the host platform's decimal property; "precision" and "scale" in the registry.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class DecimalProp extends FieldProp {

    private final int precision;
    private final int scale;

    public DecimalProp(JsonObject def) {
        super(def);
        precision = def.has("precision") ? def.get("precision").getAsInt() : 0;
        scale = def.has("scale") ? def.get("scale").getAsInt() : 0;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
