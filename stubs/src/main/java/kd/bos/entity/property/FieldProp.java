/*
 * Stands in for the host platform's field property, built from a field of the registry's
 * "entities" section: "prop" (the property name, by default the last part of "fullName"),
 * "dbType" (java.sql.Types code), "nullable" and "qingAnalysis" (both true by default). "kind"
 * names the property class in this package; create() builds it.
 */
package kd.bos.entity.property;

import com.google.gson.JsonObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, IFieldHandle {

    private final String name;
    private final boolean enableNull;
    private final int dbType;
    private final boolean supportQingAnalysis;

    public FieldProp(JsonObject def) {
        String fullName = def.get("fullName").getAsString();
        name = def.has("prop") ? def.get("prop").getAsString()
            : fullName.substring(fullName.lastIndexOf('.') + 1);
        enableNull = !def.has("nullable") || def.get("nullable").getAsBoolean();
        dbType = def.get("dbType").getAsInt();
        supportQingAnalysis = !def.has("qingAnalysis") || def.get("qingAnalysis").getAsBoolean();
    }

    /** The property of the kind the field names, e.g. "TextProp"; "FieldProp" for plain fields. */
    public static FieldProp create(JsonObject def) {
        try {
            String kind = FieldProp.class.getPackage().getName() + "." + def.get("kind").getAsString();
            return (FieldProp) Class.forName(kind).getConstructor(JsonObject.class).newInstance(def);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("bad field kind in the registry: " + def, e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnableNull() {
        return enableNull;
    }

    @Override
    public int getDbType() {
        return dbType;
    }

    @Override
    public boolean isSupportQingAnalysis() {
        return supportQingAnalysis;
    }
}
