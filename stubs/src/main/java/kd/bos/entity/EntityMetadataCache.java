/*
 * Stands in for the host platform's entity metadata cache: builds each entity's metadata from the
 * registry's "entities" section once and keeps it.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import kd.bos.host.Registry;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            JsonObject def = Registry.section("entities").getAsJsonObject(number);
            if (def == null) {
                throw new IllegalArgumentException("entity metadata not found: " + number);
            }
            boolean basedata = def.has("basedata") && def.get("basedata").getAsBoolean();
            type = basedata ? new BasedataEntityType(number, def) : new MainEntityType(number, def);
            CACHE.put(number, type);
        }
        return type;
    }
}
