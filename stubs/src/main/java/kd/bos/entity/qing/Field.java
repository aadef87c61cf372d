/*
 * Stands in for the host platform's qing field description: display name, custom information
 * ("MulBaseData" holds the referenced entity of a multi-select base-data field) and whether the
 * ORM can read the field.
 */
package kd.bos.entity.qing;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    private final LocaleString name;
    private final Map<String, Object> customInfo;
    private final boolean supportOrm;

    public Field(LocaleString name, Map<String, Object> customInfo, boolean supportOrm) {
        this.name = name;
        this.customInfo = customInfo;
        this.supportOrm = supportOrm;
    }

    public LocaleString getName() {
        return name;
    }

    public Object getCustomInfo(String key) {
        return customInfo.get(key);
    }

    public boolean isSupportOrm() {
        return supportOrm;
    }
}
