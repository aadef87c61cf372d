/*
 * Stands in for the host platform's flex property: one key of a flex field, from an item of the
 * field's "flexProps" in the registry. Value type "1" is base data read from the entity named by
 * the value source, "2" assistant data, anything else text; enable "0" switches the key off.
 */
package kd.bos.entity.flex;

import com.google.gson.JsonObject;

public class FlexProperty {

    private final JsonObject def;

    public FlexProperty(JsonObject def) {
        this.def = def;
    }

    public String getKey() {
        return def.get("key").getAsString();
    }

    public String getName() {
        return def.get("name").getAsString();
    }

    public String getEnable() {
        return def.has("enable") ? def.get("enable").getAsString() : "1";
    }

    public String getValueType() {
        return def.get("valueType").getAsString();
    }

    public String getValueSource() {
        return def.has("valueSource") ? def.get("valueSource").getAsString() : null;
    }
}
