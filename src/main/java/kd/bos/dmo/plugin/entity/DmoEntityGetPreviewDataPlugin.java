/*
 * Returns preview rows, or only a row count, for an entity and its entry entities in a single
 * response, and hands paged requests to DmoEntityGetPreviewDataByPageHandler. doCustomService
 * reads the entry names, filter, row limit, selected columns and route key from the parameters. It
 * then trims the selection to the fields the current user is permitted and builds the query field
 * list, with key columns placed first. Each row passes through EntityUtil.flushDataToMap and an
 * EntityPreviewDataProcessor into an array ordered like the selected fields, and the arrays are
 * wrapped in a PreviewDataModel. Missing entity parameters, bad entry names or topRows, and query
 * errors come back as an unsuccessful ApiResult that carries an error code.
 */
package kd.bos.dmo.plugin.entity;

import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dmo.plugin.entity.dataprocess.EntityPreviewDataProcessor;
import kd.bos.dmo.plugin.entity.dataprocess.ITableRowDataProcessor;
import kd.bos.dmo.plugin.entity.util.EntityUtil;
import kd.bos.dmo.plugin.exception.DmoSyncEntityErrorCode;
import kd.bos.dmo.plugin.model.CloudEntityParam;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.dmo.plugin.model.EntityRowMetaData;
import kd.bos.dmo.plugin.model.PreviewDataModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.orm.util.CollectionUtils;

/**
 * 获取实体的预览数据 使用说明：
 * 1、前端传入参数查询条件 2、调用本插件方法 3、获取实体数据
 */
public class DmoEntityGetPreviewDataPlugin extends AbstractDmoEntityPlugin {

    /**
     * Paged requests are delegated before preCheckEntity runs, so the pre-check and everything
     * below apply only to full queries.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // 获取查询方式 全量查询或者分页查询，默认是全量
        boolean queryByPage = Boolean.parseBoolean(String.valueOf(params.get("queryByPage")));
        // An absent queryByPage gives String.valueOf(null), the text "null", which parses as
        // false, so a full query is the default.
        if (queryByPage) {
            // 分页查询
            return DmoEntityGetPreviewDataByPageHandler.handle(params);
        }
        // A non-null pre-check result is returned unchanged and ends the call.
        ApiResult preCheck = super.preCheckEntity(params);
        if (preCheck != null) {
            return preCheck;
        }
        ApiResult apiResult = new ApiResult();
        Object entityPathObj = params.get("entityPath");
        Object entryEntityNamesObj = params.get("entryEntityNames");
        // Parsed the same way as queryByPage, so an absent flag means rows are returned rather
        // than a count.
        boolean onlyCountData = Boolean.parseBoolean(String.valueOf(params.get("onlyCountData")));
        // Both entityPath and entryEntityNames must be present; otherwise the else branch below
        // reports PARAMS_MISSING_EXCEPTION.
        if (entityPathObj != null && entryEntityNamesObj != null) {
            List<String> entryEntityNames = null;
            try {
                // entryEntityNames arrives as JSON array text; text that cannot be decoded returns
                // MODEL_PARSE with the raw value in the message.
                entryEntityNames = JsonUtil.decodeFromString(entryEntityNamesObj.toString(), List.class);
            } catch (Exception e) {
                apiResult.setMessage("params entryEntityNames error " + entryEntityNamesObj);
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoSyncEntityErrorCode.MODEL_PARSE.getCodeStr());
                return apiResult;
            }
            // An empty array such as "[]" is rejected the same way as a missing value.
            if (CollectionUtils.isEmpty(entryEntityNames)) {
                apiResult.setMessage("entryEntityNames is missing");
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
                return apiResult;
            }
            // 查询条件
            String filterStr = null;
            if (params.get("filterStr") != null) {
                filterStr = params.get("filterStr").toString();
            }
            // The limit defaults to 10, and non-numeric text returns MODEL_PARSE; after the cap,
            // topRows 500 becomes 100, 20 stays 20, and a negative value passes through unchanged.
            int queryRows = 10;
            if (params.get("topRows") != null) {
                try {
                    queryRows = Integer.parseInt(String.valueOf(params.get("topRows")));
                } catch (NumberFormatException e) {
                    apiResult.setMessage("params topRows error " + params.get("topRows"));
                    apiResult.setSuccess(false);
                    apiResult.setErrorCode(DmoSyncEntityErrorCode.MODEL_PARSE.getCodeStr());
                    return apiResult;
                }
            }
            // 防止返回太多行的数据
            queryRows = Math.min(queryRows, 100);
            // 选择的列名称
            List<EntityRowMetaData> selectedFields = new ArrayList<>(10);
            // selectFields is a JSON list of EntityRowMetaData, copied into an ArrayList so it can
            // be filled or trimmed below; when absent, the empty list later means every permitted
            // field.
            if (params.get("selectFields") != null) {
                selectedFields = new ArrayList<>(JsonUtil.decodeFromStringToList(params.get("selectFields").toString(),
                        EntityRowMetaData.class));
            }
            // 多部署多数据中心库区分参数
            String routeKey = null;
            if (params.get("routeKey") != null) {
                routeKey = params.get("routeKey").toString();
            }
            CloudEntityParam entityParam = new CloudEntityParam(entityPathObj.toString(), entryEntityNames, routeKey);
            RequestContext requestContext = RequestContext.get();
            long userId = requestContext.getCurrUserId();
            // 实际查询出的数据集
            List<Object[]> result = new ArrayList<>(10);
            DataSet dataSet = null;
            ITableRowDataProcessor tableRowDataProcessor = null;
            long countRows = 0L;
            try {
                // 获取元素据对象
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityParam.getEntityNumber());
                // 获取当前实体的所有可分析字段
                List<AnalysisField> filterFields = EntityTypeUtil.getInstance().getAnalysisField(dataEntityType);
                // 获取实体的子实体信息
                List<EntryEntityDto> entryEntityDtos = EntityTypeUtil.getEntryEntities(dataEntityType);
                // 应用权限
                List<EntityRowMetaData> fieldList = getEntityRowMetaData(userId, entityParam, dataEntityType, entryEntityDtos, filterFields);
                // 获取实体支持的所有字段(所有)
                if (CollectionUtils.isEmpty(selectedFields)) {
                    // With no selection, every permitted field is used in fieldList order, which
                    // also fixes the column order of the returned arrays.
                    selectedFields.addAll(fieldList);
                } else {
                    // Otherwise the caller's order is kept and only fields the user lacks
                    // permission for are removed.
                    retainPermittedFields(selectedFields, fieldList);
                }
                // 需要查询的数据
                List<EntityField> selectedEntityFieldList = new ArrayList<>(10);
                // 属性名称作为key的字段分析选择数据集合
                Map<String, EntityRowMetaData> selectedFieldNameMap = new HashMap<>(16);
                // 遍历选择的字段
                for (EntityRowMetaData rowMetaData : selectedFields) {
                    // The map is keyed by full field name so that analysis fields can be matched
                    // to selected fields; a duplicate name keeps the last entry.
                    selectedFieldNameMap.put(rowMetaData.getFullFieldName(), rowMetaData);
                    // 主键和外键必须被查询
                    if ("PK".equals(rowMetaData.getComment()) || "FK".equals(rowMetaData.getComment())) {
                        // Primary and foreign key columns go in first and are built without an
                        // AnalysisField.
                        selectedEntityFieldList.add(createEntityField(null, rowMetaData));
                    }
                }
                // 遍历实体可以被分析的字段
                for (AnalysisField analysisField : filterFields) {
                    // 不选择的列，不参与查询
                    EntityRowMetaData rowMetaData = selectedFieldNameMap.get(analysisField.getFullFieldName());
                    // Only analysis fields the caller selected are queried, and they are added in
                    // filterFields order, not selection order.
                    if (rowMetaData != null) {
                        // 加上需要查询的字段
                        EntityField entityField = createEntityField(analysisField, rowMetaData);
                        selectedEntityFieldList.add(entityField);
                    }
                }
                // A count-only request passes -1 as the row limit in place of queryRows.
                dataSet = EntityServiceHelper.queryEntity(entityParam, selectedEntityFieldList, filterStr,
                        onlyCountData ? -1 : queryRows, dataEntityType);
                LogUtil.info("query entity finish");
                tableRowDataProcessor = new EntityPreviewDataProcessor();
                Map<String, Object> rowDataProcessorParams = new HashMap<>(16);
                rowDataProcessorParams.put("selected_entity_fields", selectedEntityFieldList);
                // 部分字段需要使用元数据对象，所以加入到预览数据数据处理器中
                rowDataProcessorParams.put("dataEntityType", dataEntityType);
                // The processor must receive the field list and metadata before processRow is
                // called for any row.
                tableRowDataProcessor.prepareParamDatas(rowDataProcessorParams);
                RowMeta rowMeta = dataSet.getRowMeta();
                // Each output array has one slot per selected field, so a selected field that is
                // never fetched yields null in its slot.
                int colCount = selectedFields.size();
                // 列出列值
                Map<String, Object> dataMap = new HashMap<>();
                while (dataSet.hasNext()) {
                    // dataMap is reused across rows and is cleared so that values from the
                    // previous row cannot fill columns missing from this one.
                    dataMap.clear();
                    Row rowData = dataSet.next();
                    if (onlyCountData) {
                        // 仅拿行数，不拿数据
                        countRows++;
                        continue;
                    }
                    Object[] data = new Object[colCount];
                    // flushDataToMap fills dataMap from the row, processRow may then adjust those
                    // values, and the loop below reads them by full field name in selectedFields
                    // order.
                    EntityUtil.flushDataToMap(selectedEntityFieldList, rowMeta, rowData, colCount, dataMap);
                    // 处理行数据
                    tableRowDataProcessor.processRow(rowData, rowMeta, dataMap);
                    for (int i = 0; i < colCount; i++) {
                        EntityRowMetaData rowMetaData = selectedFields.get(i);
                        data[i] = dataMap.get(rowMetaData.getFullFieldName());
                    }
                    result.add(data);
                }
            } catch (Exception e) {
                // Any failure in metadata lookup, the query or row handling discards the collected
                // rows and returns PREVIEW_ENTITY_DATA_ERROR with the exception message.
                LogUtil.error("preview entity data error:", e);
                apiResult.setMessage(e.getMessage());
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoSyncEntityErrorCode.PREVIEW_ENTITY_DATA_ERROR.getCodeStr());
                return apiResult;
            } finally {
                // Runs on success and on the error return alike: the processor is disposed first,
                // then the data set is closed.
                if (null != tableRowDataProcessor) {
                    tableRowDataProcessor.dispose();
                }
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            if (onlyCountData) {
                // In count-only mode the data is the row count as a long, not a PreviewDataModel.
                apiResult.setData(countRows);
                apiResult.setMessage("success");
                apiResult.setSuccess(true);
                return apiResult;
            }
            PreviewDataModel dataModel = new PreviewDataModel(result);
            apiResult.setData(dataModel);
            apiResult.setMessage("success");
            apiResult.setSuccess(true);
            return apiResult;
        } else {
            // Reached when entityPath or entryEntityNames is absent from the parameters.
            apiResult.setMessage("entityPath or entryEntityNames is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }

    }

    /**
     * 仅保留当前用户有权限的字段
     */
    private static void retainPermittedFields(List<EntityRowMetaData> selectedFields,
            List<EntityRowMetaData> permittedFields) {
        // Matching is by full field name; for example, selected [a, b] with permitted [b, c]
        // leaves [b], and a null permitted list removes every selected field.
        Set<String> permittedNames = new HashSet<>();
        if (permittedFields != null) {
            for (EntityRowMetaData field : permittedFields) {
                permittedNames.add(field.getFullFieldName());
            }
        }
        selectedFields.removeIf(field -> !permittedNames.contains(field.getFullFieldName()));
    }
}
