/*
 * Stands in for the host platform's base-data flex property: a flex key whose value is the
 * primary key of a row of a base-data entity, and the row once loaded. A row is valid unless its
 * "enable" value says it is disabled.
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.flex.FlexProperty;

public class FlexBaseDataProp {

    private final FlexProperty flexProperty;
    private final BasedataEntityType entityType;
    private DynamicObject dynamicObject;

    public FlexBaseDataProp(FlexProperty flexProperty, BasedataEntityType entityType) {
        this.flexProperty = flexProperty;
        this.entityType = entityType;
    }

    /** The base-data entity's fields, comma-separated, e.g. "id,number,name,enable". */
    public String getSupportedSubPropertysAsString() {
        List<String> names = new ArrayList<>();
        for (AnalysisField field : EntityTypeUtil.getInstance().getAnalysisField(entityType)) {
            names.add(field.getFullFieldName());
        }
        return String.join(",", names);
    }

    public String getPrimaryKey() {
        return entityType.getPrimaryKey();
    }

    public String getEntityName() {
        return entityType.getName();
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public boolean checkValid() {
        if (dynamicObject == null) {
            return false;
        }
        Object enable = dynamicObject.get("enable");
        return enable == null || "1".equals(String.valueOf(enable)) || Boolean.TRUE.equals(enable);
    }

    /** "name:number name" of the loaded row, e.g. "物料:M001 钢板". */
    String getDisplayText() {
        StringBuilder text = new StringBuilder();
        for (String prop : new String[] {"number", "name"}) {
            Object value = dynamicObject.get(prop);
            if (value != null) {
                text.append(text.length() == 0 ? "" : " ").append(value);
            }
        }
        return flexProperty.getName() + ":" + text;
    }
}
