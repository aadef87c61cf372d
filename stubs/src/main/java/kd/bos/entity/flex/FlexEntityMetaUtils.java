/*
 * Stands in for the host platform's flex metadata helper: finds a flex key among the flex fields
 * of every entity in the registry.
 */
package kd.bos.entity.flex;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.host.Registry;

public final class FlexEntityMetaUtils {

    private FlexEntityMetaUtils() {
    }

    /** The property of the flex key, or null when no entity has it. */
    public static FlexProperty getFlexProperty(String key) {
        for (Map.Entry<String, JsonElement> entity : Registry.section("entities").entrySet()) {
            for (JsonElement field : entity.getValue().getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject def = field.getAsJsonObject();
                JsonArray flexProps = def.has("flexProps") ? def.getAsJsonArray("flexProps") : new JsonArray();
                for (JsonElement flexProp : flexProps) {
                    if (key.equals(flexProp.getAsJsonObject().get("key").getAsString())) {
                        return new FlexProperty(flexProp.getAsJsonObject());
                    }
                }
            }
        }
        return null;
    }
}
