/*
 * Stands in for the host platform's resolved flex value: the flex properties of one value in the
 * order they were added, as "name:value" texts; toString joins them with ";", e.g.
 * "物料:M001 钢板;批号:B2401".
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.flex.FlexProperty;

public class FlexFieldDetail {

    private final List<String> texts = new ArrayList<>();

    public FlexFieldDetail(FlexField flexField, String flexJsonValue) {
    }

    public void addBaseFlexData(FlexBaseDataProp baseDataProp) {
        texts.add(baseDataProp.getDisplayText());
    }

    public void addTextFlexPropData(FlexProperty flexProperty, String value) {
        texts.add(flexProperty.getName() + ":" + value);
    }

    @Override
    public String toString() {
        return String.join(";", texts);
    }
}
