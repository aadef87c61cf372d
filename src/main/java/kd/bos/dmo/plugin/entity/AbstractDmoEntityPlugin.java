/*
 * Base for the entity plugins. It ties the entity pre-check to the inherited permission check and
 * offers two EntityUtil helpers, so subclasses can build field and row metadata without calling
 * EntityUtil themselves.
 */
package kd.bos.dmo.plugin.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dmo.plugin.AbstractDmoWebApiPlugin;
import kd.bos.dmo.plugin.entity.util.EntityUtil;
import kd.bos.dmo.plugin.model.CloudEntityParam;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.dmo.plugin.model.EntityRowMetaData;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.qing.AnalysisField;

/**
 * 抽象的数据模型引擎插件
 */
public abstract class AbstractDmoEntityPlugin extends AbstractDmoWebApiPlugin {

    /** 检查实体权限*/
    @Override
    public final ApiResult preCheckEntity(Map<String, Object> params) {
        // The request params are ignored. Because the method is final, no subclass can put an
        // entity-specific check in place of the permission check.
        return preCheckPermission();
    }

    public EntityField createEntityField(AnalysisField analysisField, EntityRowMetaData rowMetaData) {
        return EntityUtil.createEntityField(analysisField, rowMetaData);
    }

    /**
     * Every argument, including userId, is passed to EntityUtil unchanged.
     */
    public List<EntityRowMetaData> getEntityRowMetaData(long userId, CloudEntityParam entityAssociateName,
                                                        MainEntityType dataEntityType, List<EntryEntityDto> entryEntityDtos, List<AnalysisField> analysisFieldList) {
        return EntityUtil.getEntityRowMetaData(userId, entityAssociateName, dataEntityType, entryEntityDtos, analysisFieldList);
    }
}
