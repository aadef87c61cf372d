/*
 * Stands in for the host platform's entry description: one table of an entity (the main table has
 * an empty parent key), from an item of "entries" in the registry.
 */
package kd.bos.entity;

import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntityDto {

    private final String key;
    private final String parentKey;
    private final String pkFieldName;
    private final LocaleString name;
    private final boolean dbIgnore;

    public EntryEntityDto(JsonObject def) {
        key = def.get("key").getAsString();
        parentKey = def.has("parentKey") ? def.get("parentKey").getAsString() : "";
        pkFieldName = def.get("pkFieldName").getAsString();
        name = new LocaleString(def.get("name").getAsString());
        dbIgnore = def.has("dbIgnore") && def.get("dbIgnore").getAsBoolean();
    }

    public String getKey() {
        return key;
    }

    public String getParentKey() {
        return parentKey;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isDBIgnore() {
        return dbIgnore;
    }
}
