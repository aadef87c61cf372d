/*
 * Turns composite entity values into readable text for preview and extraction. Flex fields hold
 * JSON of flex key to value; EntityServiceHelper.convertToFlexDetail resolves it, base-data values
 * through the cache, and the detail's text replaces the JSON. Multi-select combo fields hold their
 * item keys joined by commas; each key becomes its item name. Base-data flex values found invalid
 * are remembered for the life of the processor, so later rows skip them.
 */
package kd.bos.dmo.plugin.entity.dataprocess;

import com.kingdee.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dmo.plugin.entity.EntityServiceHelper;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.FlexField;

/**
 * 实体预览数据处理器：弹性域、多选下拉列表的值转换为显示文本
 */
public class EntityPreviewDataProcessor implements ITableRowDataProcessor {

    /**
     * 选中的弹性域字段，key为字段全名
     */
    private Map<String, FlexField> flexFields = new HashMap<>(16);

    /**
     * 选中的多选下拉列表字段
     */
    private List<EntityField> mulComboFields = new ArrayList<>(10);

    /**
     * 无效的弹性域基础资料，格式 key_value
     */
    private Set<String> invalidBaseFlexDatas = new HashSet<>(16);

    @Override
    public void prepareParamDatas(Map<String, Object> paramDatas) {
        List<EntityField> selectedFields = (List<EntityField>) paramDatas.get("selected_entity_fields");
        for (EntityField entityField : selectedFields) {
            if (entityField.isFlexField()) {
                Field field = entityField.getAnalysisField().buildField();
                if (field instanceof FlexField) {
                    flexFields.put(entityField.getFullFieldName(), (FlexField) field);
                }
            } else if (entityField.isMulCombo()) {
                mulComboFields.add(entityField);
            }
        }
    }

    @Override
    public void processRow(Row row, RowMeta rowMeta, Map<String, Object> dataMap) {
        for (Map.Entry<String, FlexField> entry : flexFields.entrySet()) {
            Object value = dataMap.get(entry.getKey());
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            try {
                dataMap.put(entry.getKey(), EntityServiceHelper.convertToFlexDetail(entry.getValue(), value.toString(),
                        invalidBaseFlexDatas).toString());
            } catch (Exception e) {
                // 解析失败时保留原值
                LogUtil.error("convert flex field value error : " + entry.getKey(), e);
            }
        }
        for (EntityField entityField : mulComboFields) {
            Object value = dataMap.get(entityField.getFullFieldName());
            if (value == null) {
                continue;
            }
            // ",A,B," and "A,B" both give the names of A and B; an unknown key stays as it is.
            StringBuilder names = new StringBuilder();
            for (String key : value.toString().split(",")) {
                if (key.trim().isEmpty()) {
                    continue;
                }
                LocaleString name = entityField.getEnumItemMap().get(key.trim());
                names.append(names.length() > 0 ? "," : "").append(name == null ? key.trim() : name.getLocaleValue());
            }
            dataMap.put(entityField.getFullFieldName(), names.toString());
        }
    }

    @Override
    public void dispose() {
        flexFields.clear();
        mulComboFields.clear();
        invalidBaseFlexDatas.clear();
    }
}
