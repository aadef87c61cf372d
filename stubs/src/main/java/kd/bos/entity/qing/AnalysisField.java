/*
 * Stands in for the host platform's analysis field: one field of an entity, from an item of
 * "fields" in the registry (format: see MainEntityType). The source property is the entity's own
 * property; for a field that reads a property of a referenced entity ("refEntity", "refProp"),
 * the field property is that entity's property, otherwise the source property itself.
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Registry;

public class AnalysisField {

    private final JsonObject def;
    private final FieldProp srcFieldProp;
    private final FieldProp fieldProp;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public AnalysisField(JsonObject def) {
        this.def = def;
        srcFieldProp = FieldProp.create(def);
        fieldProp = def.has("refEntity") ? FieldProp.create(refFieldDef(def)) : srcFieldProp;
        if (def.has("items")) {
            for (JsonElement item : def.getAsJsonArray("items")) {
                JsonObject it = item.getAsJsonObject();
                comboItems.add(new ValueMapItem(it.get("value").getAsString(),
                    new LocaleString(it.get("name").getAsString())));
            }
        }
    }

    private static JsonObject refFieldDef(JsonObject def) {
        String refProp = def.get("refProp").getAsString();
        JsonObject refEntity = Registry.section("entities").getAsJsonObject(def.get("refEntity").getAsString());
        for (JsonElement field : refEntity.getAsJsonArray("fields")) {
            if (refProp.equals(field.getAsJsonObject().get("fullName").getAsString())) {
                return field.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("referenced field not in the registry: " + def);
    }

    public String getFullFieldName() {
        return def.get("fullName").getAsString();
    }

    public String getEntityKey() {
        return def.get("entityKey").getAsString();
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The referenced entity's number, or null for a field of the entity itself. */
    public String getRefEntityId() {
        return def.has("refEntity") ? def.get("refEntity").getAsString() : null;
    }

    public boolean isAnalysis() {
        return !def.has("analysis") || def.get("analysis").getAsBoolean();
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The field's description; a FlexField for a flex property. */
    public Field buildField() {
        LocaleString name = def.has("name") ? new LocaleString(def.get("name").getAsString()) : null;
        Map<String, Object> customInfo = new HashMap<>();
        if (srcFieldProp instanceof MulBasedataProp) {
            customInfo.put("MulBaseData", getRefEntityId());
        }
        boolean supportOrm = !def.has("orm") || def.get("orm").getAsBoolean();
        if (!(srcFieldProp instanceof FlexProp)) {
            return new Field(name, customInfo, supportOrm);
        }
        Map<String, FlexProperty> flexProps = new HashMap<>();
        for (JsonElement flexProp : def.getAsJsonArray("flexProps")) {
            FlexProperty property = new FlexProperty(flexProp.getAsJsonObject());
            flexProps.put(property.getKey(), property);
        }
        return new FlexField(name, customInfo, supportOrm, flexProps);
    }
}
