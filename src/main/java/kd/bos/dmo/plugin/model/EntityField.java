/*
 * Extends row metadata with flags for multi-select base data, flex, item class, ORM support, admin
 * division, multi-select combo, large text and no push-down fields. createField seeds an instance
 * from plain row metadata. Callers then set the flags, the linked AnalysisField, the associate
 * name and the enum item labels; every flag starts false.
 */
package kd.bos.dmo.plugin.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.qing.AnalysisField;

public class EntityField extends EntityRowMetaData{
    private static final long serialVersionUID = 1L;
    private String associateName;
    private boolean isMulBaseData = false;
    private boolean isFlexField = false;
    private AnalysisField analysisField;
    /**
     * 是否是单据分类字段
     */
    private boolean isItemClass = false;
    /**
     * 是否支持orm查询
     */
    private boolean isOrmSupported = false;
    /**
     * 是否是行政区域
     */
    private boolean isAdminDivision = false;

    /**
     * 是否是多选二级菜单字段
     */
    private boolean isMulCombo = false;

    /**
     * 是否是大文本字段
     */
    private boolean largeTextField = false;

    /**
     * 是否是不下推字段
     */
    private boolean unPushDownField = false;

    /**
     * 大文本字段标识标识列
     */
    public static final String LARGE_TEXT_FIELD_TAG = "_tag";
    /**
     * Enum item labels keyed by string. The map starts empty with capacity 16 and is replaced only
     * through setEnumItemMap.
     */
    private Map<String, LocaleString> enumItemMap = new HashMap<>(16);

    public String getAssociateName() {
        return associateName;
    }

    public void setAssociateName(String associateName) {
        this.associateName = associateName;
    }

    public boolean isMulBaseData() {
        return isMulBaseData;
    }

    public void setMulBaseData(boolean mulBaseData) {
        isMulBaseData = mulBaseData;
    }

    public boolean isItemClass() {
        return isItemClass;
    }

    public void setItemClass(boolean itemClass) {
        isItemClass = itemClass;
    }

    public boolean isOrmSupported() {
        return isOrmSupported;
    }


    public void setOrmSupported(boolean ormSupported) {
        isOrmSupported = ormSupported;
    }

    public boolean isAdminDivision() {
        return isAdminDivision;
    }

    public void setAdminDivision(boolean adminDivision) {
        isAdminDivision = adminDivision;
    }

    public boolean isMulCombo() {
        return isMulCombo;
    }

    public void setMulCombo(boolean mulCombo) {
        isMulCombo = mulCombo;
    }

    public AnalysisField getAnalysisField() {
        return analysisField;
    }

    public void setAnalysisField(AnalysisField analysisField) {
        this.analysisField = analysisField;
    }

    public boolean isFlexField() {
        return isFlexField;
    }

    public void setFlexField(boolean flexField) {
        isFlexField = flexField;
    }

    /**
     * Returns the stored map itself, so changes made by callers change this field.
     */
    public Map<String, LocaleString> getEnumItemMap() {
        return enumItemMap;
    }

    public void setEnumItemMap(Map<String, LocaleString> enumItemMap) {
        this.enumItemMap = enumItemMap;
    }

    public boolean isLargeTextField() {
        return largeTextField;
    }

    public void setLargeTextField(boolean largeTextField) {
        this.largeTextField = largeTextField;
    }

    public void setUnPushDownField(boolean unPushDownField) {
        this.unPushDownField = unPushDownField;
    }

    public boolean isUnPushDownField() {
        return unPushDownField;
    }

    /**
     * Appends LARGE_TEXT_FIELD_TAG to the full name, so "t.desc" becomes "t.desc_tag". A null full
     * name gives "null_tag".
     */
    public String getLargeTextFullName() {
        return this.getFullFieldName() + LARGE_TEXT_FIELD_TAG;
    }

    /**
     * Copies only type, name, full name, comment and table name. Every flag stays false,
     * analysisField and associateName stay null, and enumItemMap stays empty, so callers must set
     * those afterwards.
     */
    public static EntityField createField(EntityRowMetaData rowMetaData) {
        EntityField entityField = new EntityField();
        entityField.setFieldType(rowMetaData.getFieldType());
        entityField.setFieldName(rowMetaData.getFieldName());
        entityField.setFullFieldName(rowMetaData.getFullFieldName());
        entityField.setComment(rowMetaData.getComment());
        entityField.setTableName(rowMetaData.getTableName());
        return entityField;
    }
}
