/*
 * Stands in for the host platform's main entity metadata, read from the entity's entry in the
 * registry's "entities" section (host.json):
 *   "<number>": {"name": display name, "table": table or view (default: the number),
 *     "basedata": true for base data,
 *     "entries": [{"key", "parentKey" ("" for the main table), "pkFieldName", "name", "dbIgnore"}],
 *     "fields": [{"fullName" (ORM path), "entityKey" (entry key), "kind" (property class, see
 *       FieldProp), "prop", "dbType" (java.sql.Types code), "name", "analysis" (default true),
 *       "nullable", "maxLength", "precision", "scale", "items": [{"value", "name"}],
 *       "refEntity", "refProp" (a field of refEntity), "flexProps": [{"key", "name", "enable",
 *       "valueType" ("1" base data, "2" assistant data, else text), "valueSource" (entity)}]}]}
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.entity.qing.AnalysisField;

public class MainEntityType {

    private final String number;
    private final List<EntryEntityDto> entries = new ArrayList<>();
    private final List<AnalysisField> fields = new ArrayList<>();

    public MainEntityType(String number, JsonObject def) {
        this.number = number;
        for (JsonElement entry : def.getAsJsonArray("entries")) {
            entries.add(new EntryEntityDto(entry.getAsJsonObject()));
        }
        for (JsonElement field : def.getAsJsonArray("fields")) {
            fields.add(new AnalysisField(field.getAsJsonObject()));
        }
    }

    /** The entity's number, e.g. "dmo_demo_bill". */
    public String getName() {
        return number;
    }

    /** The main table's primary key field, e.g. "id". */
    public String getPrimaryKey() {
        for (EntryEntityDto entry : entries) {
            if (entry.getParentKey().isEmpty()) {
                return entry.getPkFieldName();
            }
        }
        throw new IllegalStateException("entity " + number + " has no main table in the registry");
    }

    List<EntryEntityDto> getEntries() {
        return entries;
    }

    List<AnalysisField> getFields() {
        return fields;
    }
}
