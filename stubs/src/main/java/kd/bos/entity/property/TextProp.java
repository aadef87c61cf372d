/*
 * Stands in for the host platform's text property; "maxLength" in the registry (0 when absent).
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

public class TextProp extends FieldProp {

    private final int maxLength;

    public TextProp(JsonObject def) {
        super(def);
        maxLength = def.has("maxLength") ? def.get("maxLength").getAsInt() : 0;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
