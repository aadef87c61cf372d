/*
 * Stands in for the host platform's flex field description: a field whose value is JSON of flex
 * key to value, with the property of each flex key.
 */
package kd.bos.entity.qing;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;

public class FlexField extends Field {

    private final Map<String, FlexProperty> flexProps;

    public FlexField(LocaleString name, Map<String, Object> customInfo, boolean supportOrm,
                     Map<String, FlexProperty> flexProps) {
        super(name, customInfo, supportOrm);
        this.flexProps = flexProps;
    }

    /** The property of a flex key, or null for a key the field does not have. */
    public FlexProperty getFlexProp(String key) {
        return flexProps.get(key);
    }
}
