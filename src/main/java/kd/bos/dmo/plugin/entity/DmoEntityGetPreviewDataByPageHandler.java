/*
 * Returns one page of an entity's rows for preview, as a list of Object arrays. handle turns the
 * request map into a RequestParameter and validates the entity path and entry names.
 * getDataSetByParam then resolves which fields to query and runs the query with the given offset
 * and length. getSingleBatchData walks the DataSet, lets an EntityPreviewDataProcessor rework each
 * row, and lays out the values in the order of the selected fields. The selected-field list and
 * the EntityField list that getDataSetByParam fills are reused by the row pass, so both must come
 * from the same call.
 */
package kd.bos.dmo.plugin.entity;

import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 实体数据分页预览处理器
 */
public class DmoEntityGetPreviewDataByPageHandler {

    /**
     * Only static methods are offered; the class is never instantiated.
     */
    private DmoEntityGetPreviewDataByPageHandler() {
    }

    public static ApiResult handle(Map<String, Object> param) {
        ApiResult apiResult = new ApiResult();
        //解析body中的JSON参数
        RequestParameter params = parseRequestBody(JsonUtil.encodeToString(param));
        String entityPathObj = params.getEntityPath();
        String entryEntityNamesObj = params.getEntryEntityNames();
        if (null == entityPathObj || null == entryEntityNamesObj) {
            apiResult.setMessage("entityPath or entryEntityNames is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }
        List<String> entryEntityNames = null;
        try {
            // entryEntityNames arrives as a string holding a JSON array such as ["a","b"], not as
            // a list.
            entryEntityNames = (List<String>) JsonUtil.decodeFromString(entryEntityNamesObj, List.class);
        } catch (Exception e) {
            apiResult.setMessage("params entryEntityNames error " + entryEntityNamesObj);
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.MODEL_PARSE.getCodeStr());
            return apiResult;
        }
        if (CollectionUtils.isEmpty(entryEntityNames)) {
            apiResult.setMessage("entryEntityNames is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }
        CloudEntityParam entityParam = new CloudEntityParam(entityPathObj, entryEntityNames, params.getQueryRouteKey());
        String filterStr = params.getFilterStr();
        // This stays a mutable empty list when no selectFields are given, because
        // getDataSetByParam fills it with every field of the entity and getSingleBatchData then
        // uses its size as the column count.
        List<EntityRowMetaData> selectedFields = new ArrayList<EntityRowMetaData>(10);
        String selectFieldsStr = params.getSelectFields();
        if (null != selectFieldsStr) {
            selectedFields = JsonUtil.decodeFromStringToList(selectFieldsStr, EntityRowMetaData.class);
        }
        ITableRowDataProcessor tableRowDataProcessor = null;
        DataSet dataSet = null;
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityParam.getEntityNumber());
            List<EntityField> selectedEntityFieldList = new ArrayList<>(10);
            dataSet = getDataSetByParam(entityParam, filterStr, selectedFields, selectedEntityFieldList, dataEntityType
                    , params.getFrom(), params.getLength());
            tableRowDataProcessor = new EntityPreviewDataProcessor();
            // These two entries carry the resolved fields and the entity type into
            // prepareParamDatas before any row is processed.
            Map<String, Object> rowDataProcessorParams = new HashMap<String, Object>(16);
            rowDataProcessorParams.put("selected_entity_fields", selectedEntityFieldList);
            rowDataProcessorParams.put("dataEntityType", dataEntityType);

            tableRowDataProcessor.prepareParamDatas(rowDataProcessorParams);
            List<Object[]> singleBatchData = getSingleBatchData(dataSet, selectedFields, tableRowDataProcessor, selectedEntityFieldList);
            apiResult.setData(singleBatchData);
            apiResult.setMessage("success");
            apiResult.setSuccess(true);
        } catch (Exception e) {
            LogUtil.error("preview entity data error:", e);
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PREVIEW_ENTITY_DATA_ERROR.getCodeStr());
            // The finally block still disposes the processor and closes the DataSet before this
            // return completes.
            return apiResult;
        } finally {
            // 释放行处理器，关闭DataSet
            if (null != tableRowDataProcessor) {
                tableRowDataProcessor.dispose();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return apiResult;
    }

    /**
     * Builds one array per row with exactly colCount entries, one per selected field in selection
     * order, whatever order the EntityField list has.
     */
    private static List<Object[]> getSingleBatchData(DataSet dataSet, List<EntityRowMetaData> selectedFields
            , ITableRowDataProcessor tableRowDataProcessor, List<EntityField> selectedEntityFieldList) {
        int colCount = selectedFields.size();
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Object[]> result = new ArrayList<Object[]>(10);
        // One map is reused for every row and cleared first, so values from the previous row never
        // leak into a column that is missing in this row.
        Map<String, Object> dataMap = new HashMap<String, Object>(16);
        while (dataSet.hasNext()) {
            dataMap.clear();
            Row rowData = dataSet.next();
            Object[] data = new Object[colCount];

            EntityUtil.flushDataToMap(selectedEntityFieldList, rowMeta, rowData, selectedEntityFieldList.size(), dataMap);

            // 处理行数据
            tableRowDataProcessor.processRow(rowData, rowMeta, dataMap);

            // 根据 各个列的元数据信息，组装好每一列数据，放到数组中
            for (int i = 0; i < colCount; i++) {
                EntityRowMetaData rowMetaData = selectedFields.get(i);
                Object value = dataMap.get(rowMetaData.getFullFieldName());

                // PK,FK 的值转为字符串
                if ("PK".equals(rowMetaData.getComment()) || "FK".equals(rowMetaData.getComment())) {
                    data[i] = String.valueOf(value);
                    continue;
                }

                // A field absent from dataMap comes out as null.
                data[i] = dataMap.get(rowMetaData.getFullFieldName());
            }

            result.add(data);
        }
        return result;
    }

    /**
     * Resolves which EntityFields to query and returns the open DataSet, which the caller must
     * close. selectedFields is changed in place when it is empty, and selectedEntityFieldList is
     * an output list that the caller passes in empty.
     */
    public static DataSet getDataSetByParam(CloudEntityParam entityParam, String filterStr
            , List<EntityRowMetaData> selectedFields, List<EntityField> selectedEntityFieldList, MainEntityType dataEntityType
            , int from, int length) {
        RequestContext requestContext = RequestContext.get();
        long userId = requestContext.getCurrUserId();
        DataSet dataSet = null;
        // The entity's analysis fields serve two purposes: they are the source for an all-fields
        // selection, and they are the lookup that turns a selected name into a queryable field.
        List<AnalysisField> filterFields = EntityTypeUtil.getInstance().getAnalysisField(dataEntityType);
        // 如果 selectedFields 为空，说明需要将所有字段进行查询
        if (CollectionUtils.isEmpty(selectedFields)) {
            // 获取所有明细表的实体列表
            List<EntryEntityDto> entryEntityDtos = EntityTypeUtil.getEntryEntities(dataEntityType);
            List<EntityRowMetaData> fieldList = EntityUtil.getEntityRowMetaData(userId, entityParam, dataEntityType, entryEntityDtos, filterFields);
            selectedFields.addAll(fieldList);
        }

        List<String> orderedSelectedFieldName = new ArrayList<String>(selectedFields.size());
        Map<String, EntityRowMetaData> selectedFieldNameMap = new HashMap<String, EntityRowMetaData>(16);
        Map<String, EntityField> orderAnalysisField = new HashMap<String, EntityField>();
        // PK and FK fields get an EntityField with no analysis field. Any other name needs a
        // matching analysis field further down, or it is left out of the query.
        for (EntityRowMetaData rowMetaData : selectedFields) {
            selectedFieldNameMap.put(rowMetaData.getFullFieldName(), rowMetaData);
            // PK和FK默认要加入到 selectedEntityFieldList 中去
            if ("PK".equals(rowMetaData.getComment()) || "FK".equals(rowMetaData.getComment())) {
                EntityField entityField = EntityUtil.createEntityField(null, rowMetaData);
                orderAnalysisField.put(rowMetaData.getFullFieldName(), entityField);
                // 添加 PK 和 FK
                selectedEntityFieldList.add(entityField);
            }
            orderedSelectedFieldName.add(rowMetaData.getFullFieldName());
        }
        // Walks in the entity's analysis-field order, so selectedEntityFieldList ends up with the
        // PK/FK fields first and then the analysis matches. A PK or FK name that also matches an
        // analysis field is added twice there, and its map entry is replaced by the analysis
        // version.
        for (AnalysisField analysisField : filterFields) {
            EntityRowMetaData rowMetaData = selectedFieldNameMap.get(analysisField.getFullFieldName());
            if (null != rowMetaData) {
                EntityField entityField = EntityUtil.createEntityField(analysisField, rowMetaData);
                orderAnalysisField.put(analysisField.getFullFieldName(), entityField);

                // 将分析实体类自带的字段加入到查询字段中
                selectedEntityFieldList.add(entityField);
            }
        }

        // Restores the caller's selection order for the query itself. For example, selected
        // [amount, id(PK), name] with analysis fields [name, amount] gives selectedEntityFieldList
        // [id, name, amount] but a query list of [amount, id, name]. Names with no EntityField are
        // dropped.
        List<EntityField> newSelectedEntityFieldList = new ArrayList<EntityField>(selectedFields.size());
        for (String fieldName : orderedSelectedFieldName) {
            EntityField entityField = orderAnalysisField.get(fieldName);
            if (entityField != null) {
                newSelectedEntityFieldList.add(entityField);
            }
        }

        // 查询实体
        if (null != filterStr) {
            QFilter qFilter = QFilter.fromSerializedString(filterStr);
            dataSet = EntityServiceHelper.queryEntityByQFilter(entityParam, newSelectedEntityFieldList, qFilter, dataEntityType
                    , from, length);
        } else {
            dataSet = EntityServiceHelper.queryEntity(entityParam, newSelectedEntityFieldList, null, dataEntityType
                    , from, length);
        }
        LogUtil.info("query entity finish");

        return dataSet;
    }

    /**
     * 解析body json参数
     *
     * @param requestBody 原始JSON字符串
     * @return 解析后的请求参数
     */
    private static RequestParameter parseRequestBody(String requestBody) {
        // Never returns null: a blank body and a decode failure both give a RequestParameter whose
        // fields are all null or 0.
        if (requestBody == null || requestBody.trim().isEmpty()) {
            return new RequestParameter();
        }

        try {
            return JsonUtil.decodeFromString(requestBody, RequestParameter.class);
        } catch (Exception e) {
            LogUtil.error("parse body json failed: " + requestBody, e);
            return new RequestParameter();
        }
    }

    /**
     * JSON target for the preview request; the int fields stay 0 when their key is absent.
     */
    static class RequestParameter {
        // 实体编码
        private String entityPath;

        // 明细表名字
        private String entryEntityNames;

        // 查询的过滤条件，原生的 QFilter.toSerializedString()字符串
        private String filterStr;

        // TopN数据
        private int topRows;

        // 查询的字段
        private String selectFields;

        private String routeKey;

        private String queryRouteKey;

        /**
         * Row offset and row count, handed straight to the query.
         */
        private int from;

        private int length;

        public String getEntityPath() {
            return entityPath;
        }

        public void setEntityPath(String entityPath) {
            this.entityPath = entityPath;
        }

        public String getEntryEntityNames() {
            return entryEntityNames;
        }

        public void setEntryEntityNames(String entryEntityNames) {
            this.entryEntityNames = entryEntityNames;
        }

        public String getFilterStr() {
            return filterStr;
        }

        public void setFilterStr(String filterStr) {
            this.filterStr = filterStr;
        }

        public int getTopRows() {
            return topRows;
        }

        public void setTopRows(int topRows) {
            this.topRows = topRows;
        }

        public String getSelectFields() {
            return selectFields;
        }

        public void setSelectFields(String selectFields) {
            this.selectFields = selectFields;
        }

        public String getRouteKey() {
            return routeKey;
        }

        public void setRouteKey(String routeKey) {
            this.routeKey = routeKey;
        }

        public String getQueryRouteKey() {
            return queryRouteKey;
        }

        public void setQueryRouteKey(String queryRouteKey) {
            this.queryRouteKey = queryRouteKey;
        }

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }
    }
}
