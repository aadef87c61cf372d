/*
 * Streams entity rows to the client as server-sent events. doAction sets up the SSE response and
 * passes the output stream to doStreamAction, which checks third-app and admin permission, reads
 * the JSON body into a RequestParameter, and validates the entity path and entry names.
 * getDataSetByParam narrows the requested columns to the fields the user may see, builds the query
 * field list and runs the query. getStreamData then sends rows in batches built by
 * getSingleBatchData and ends with a "finished" event. Handled errors are sent as an error event,
 * the data set and row processor are released in a finally block, and doAction closes the stream.
 */
package kd.bos.dmo.plugin.entity;

import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dmo.plugin.AbstractDmoWebApiPlugin;
import kd.bos.dmo.plugin.entity.dataprocess.EntityPreviewDataProcessor;
import kd.bos.dmo.plugin.entity.dataprocess.ITableRowDataProcessor;
import kd.bos.dmo.plugin.entity.util.EntityUtil;
import kd.bos.dmo.plugin.exception.DmoSyncEntityErrorCode;
import kd.bos.dmo.plugin.model.CloudEntityParam;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.dmo.plugin.model.EntityRowMetaData;
import kd.bos.dmo.plugin.util.StreamResponseUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 流式处理
 */
public class DmoEntityGetStreamDataPlugin implements ICustomApiServlet {

    /**
     * Both descriptor methods return null; the request parameters are instead read from the raw
     * body in doStreamAction.
     */
    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    /**
     * Any exception escaping doStreamAction is logged and, once the output stream has been
     * obtained, sent to the client as an error event.
     */
    @Override
    public void doAction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        OutputStream outputStream = null;
        try {
            StreamResponseUtil.setupSSEResponse(httpServletResponse);
            outputStream = httpServletResponse.getOutputStream();
            // 调用核心方法
            doStreamAction(httpServletRequest, outputStream);
        } catch (Exception e) {
            LogUtil.error("query stream data failed: " + e.getMessage(), e);
            // If setupSSEResponse or getOutputStream fails, outputStream is still null and no
            // error event can be written.
            if (outputStream != null) {
                StreamResponseUtil.sendError(outputStream, "handle data failed: " + e.getMessage());
            }
        } finally {
            // The stream is closed on every path; a failure while closing is only logged.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LogUtil.error("close stream failed: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 执行核心方法
     */
    private void doStreamAction(HttpServletRequest httpServletRequest, OutputStream writer) throws IOException {
        // Results and handled errors are written to writer as SSE events rather than returned;
        // IOExceptions and errors from decoding selectFields propagate to doAction.
        ApiResult apiResult = new ApiResult();
        // The third-app check runs before the body is even read, so a rejected caller gets only
        // that check's result.
        ApiResult thirdAppCheck = AbstractDmoWebApiPlugin.checkThirdAppPermission();
        if (thirdAppCheck != null) {
            StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(thirdAppCheck));
            return;
        }
        // 从body获取参数
        String requestBody = readRequestBody(httpServletRequest);
        // An empty or unparsable body yields an empty RequestParameter, whose null entityPath
        // leads to the missing-parameter error at the end.
        RequestParameter params = parseRequestBody(requestBody);
        // 参数提取
        String entityPathObj = params.getEntityPath();
        String entryEntityNamesObj = params.getEntryEntityNames();
        if (entityPathObj != null && entryEntityNamesObj != null) {
            // 数据中心当前登录人的菜单列表权限校验
            RequestContext requestContext = RequestContext.get();
            long currentUserId = requestContext.getCurrUserId();
            // The permission check comes before entryEntityNames is decoded, so users without
            // access never reach parameter parsing errors.
            if (!hasAppMenuPermission(entityPathObj, currentUserId)) {
                apiResult.setMessage(DmoSyncEntityErrorCode.NO_APP_MENU_PERMISSION.getDescription());
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoSyncEntityErrorCode.NO_APP_MENU_PERMISSION.getCodeStr());
                StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(apiResult));
                return;
            }
            List<String> entryEntityNames = null;
            try {
                // entryEntityNames is JSON array text; decoding failure sends MODEL_PARSE, and an
                // empty list sends PARAMS_MISSING_EXCEPTION.
                entryEntityNames = JsonUtil.decodeFromString(entryEntityNamesObj, List.class);
            } catch (Exception e) {
                apiResult.setMessage("params entryEntityNames error " + entryEntityNamesObj);
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoSyncEntityErrorCode.MODEL_PARSE.getCodeStr());
                StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(apiResult));
                return;
            }
            if (CollectionUtils.isEmpty(entryEntityNames)) {
                apiResult.setMessage("entryEntityNames is missing");
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
                StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(apiResult));
                return;
            }
            // 数据实体编码、子实体、多部署多数据中心库区分参数
            CloudEntityParam entityParam = new CloudEntityParam(entityPathObj, entryEntityNames, params.getQueryRouteKey());
            // 查询条件
            String filterStr = params.getFilterStr();
            // 查询数据行数
            int queryRows = params.getTopRows();
            // 选择的列名称
            List<EntityRowMetaData> selectedFields = new ArrayList<>(10);
            // An absent selectFields leaves the list empty, and getDataSetByParam then fills it
            // with every permitted field.
            String selectFieldsStr = params.getSelectFields();
            if (selectFieldsStr != null) {
                selectedFields = new ArrayList<>(JsonUtil.decodeFromStringToList(selectFieldsStr, EntityRowMetaData.class));
            }
            ITableRowDataProcessor tableRowDataProcessor = null;
            DataSet dataSet = null;
            // Errors raised after some batches have been sent add an error event after those data
            // events.
            try {
                // 获取元素据对象
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityParam.getEntityNumber());
                // 需要查询的数据
                List<EntityField> selectedEntityFieldList = new ArrayList<>(10);
                // 执行查询操作
                dataSet = getDataSetByParam(entityParam, queryRows, filterStr, selectedFields, selectedEntityFieldList,
                        dataEntityType);
                // selectedEntityFieldList now holds fields in build order, with keys first; this
                // list, not the reordered query list, is what the processor and flushDataToMap
                // receive.
                tableRowDataProcessor = new EntityPreviewDataProcessor();
                Map<String, Object> rowDataProcessorParams = new HashMap<>(16);
                rowDataProcessorParams.put("selected_entity_fields", selectedEntityFieldList);
                // 部分字段需要使用元数据对象，所以加入到预览数据数据处理器中
                rowDataProcessorParams.put("dataEntityType", dataEntityType);
                tableRowDataProcessor.prepareParamDatas(rowDataProcessorParams);
                // 流格式输出数据
                getStreamData(dataSet, selectedFields, tableRowDataProcessor, selectedEntityFieldList, writer);
            } catch (Exception e) {
                LogUtil.error("preview entity data error:", e);
                apiResult.setMessage(e.getMessage());
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoSyncEntityErrorCode.PREVIEW_ENTITY_DATA_ERROR.getCodeStr());
                StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(apiResult));
                return;
            } finally {
                // Runs on success and on error: the processor is disposed, then the data set is
                // closed, both before doAction closes the stream.
                if (null != tableRowDataProcessor) {
                    tableRowDataProcessor.dispose();
                }
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } else {
            // Reached when the body lacks entityPath or entryEntityNames.
            apiResult.setMessage("entityPath or entryEntityNames is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(apiResult));
        }
    }

    /**
     * 获取 DataSet
     */
    private DataSet getDataSetByParam(CloudEntityParam entityParam, int queryRows, String filterStr,
            List<EntityRowMetaData> selectedFields, List<EntityField> selectedEntityFieldList,
            MainEntityType dataEntityType) {
        // 应用权限
        RequestContext requestContext = RequestContext.get();
        // Changes both caller lists: selectedFields is filled or trimmed to the permitted fields,
        // and selectedEntityFieldList has key and analysis fields appended; the return value is
        // the query result.
        long userId = requestContext.getCurrUserId();
        DataSet dataSet = null;
        // 获取当前实体的所有可分析字段
        List<AnalysisField> filterFields = EntityTypeUtil.getInstance().getAnalysisField(dataEntityType);
        // 获取实体的子实体信息
        List<EntryEntityDto> entryEntityDtos = EntityTypeUtil.getEntryEntities(dataEntityType);
        // 应用权限
        List<EntityRowMetaData> fieldList = EntityUtil.getEntityRowMetaData(userId, entityParam, dataEntityType,
                entryEntityDtos, filterFields);
        // 获取实体支持的所有字段(所有)
        if (CollectionUtils.isEmpty(selectedFields)) {
            // With no selection, every permitted field is taken, in fieldList order.
            selectedFields.addAll(fieldList);
        } else {
            // Otherwise the caller's order is kept and only fields without permission are removed.
            retainPermittedFields(selectedFields, fieldList);
        }
        // 按照字段顺序去保存查询结果
        List<String> orderedSelectedFieldName = new ArrayList<>(selectedFields.size());
        // 属性名称作为key的字段分析选择数据集合
        Map<String, EntityRowMetaData> selectedFieldNameMap = new HashMap<>(16);
        // 遍历选择的字段
        // 需要查询的数据使用一个Map来存放，查询完成排序
        Map<String, EntityField> orderAnalysisField = new HashMap<>();
        // Records each selected name in selection order so that the query fields can be re-sorted
        // once all EntityFields have been built.
        for (EntityRowMetaData rowMetaData : selectedFields) {
            selectedFieldNameMap.put(rowMetaData.getFullFieldName(), rowMetaData);
            // 主键和外键必须被查询
            if ("PK".equals(rowMetaData.getComment()) || "FK".equals(rowMetaData.getComment())) {
                EntityField entityField = EntityUtil.createEntityField(null, rowMetaData);
                // Keyed by full name; if the same name also appears among the analysis fields,
                // that entry later replaces this key entry in the map.
                orderAnalysisField.put(rowMetaData.getFullFieldName(), entityField);
                selectedEntityFieldList.add(entityField);
            }
            orderedSelectedFieldName.add(rowMetaData.getFullFieldName());
        }
        // 遍历实体可以被分析的字段
        for (AnalysisField analysisField : filterFields) {
            // 不选择的列，不参与查询
            EntityRowMetaData rowMetaData = selectedFieldNameMap.get(analysisField.getFullFieldName());
            if (rowMetaData != null) {
                // 加上需要查询的字段
                EntityField entityField = EntityUtil.createEntityField(analysisField, rowMetaData);
                // Analysis fields are added only when selected and arrive in filterFields order,
                // which is why the reorder step below is needed.
                orderAnalysisField.put(analysisField.getFullFieldName(), entityField);
                selectedEntityFieldList.add(entityField);
            }
        }
        // 按照字段选择顺序排列查询字段
        List<EntityField> newSelectedEntityFieldList = new ArrayList<>(selectedFields.size());
        // Example: selection [b, a] where a is a PK gives the build list [a, b], and this loop
        // produces the query list [b, a]; names with no built EntityField are skipped.
        for (String fieldName : orderedSelectedFieldName) {
            EntityField entityField = orderAnalysisField.get(fieldName);
            if (entityField != null) {
                newSelectedEntityFieldList.add(entityField);
            }
        }
        // filterStr must be in QFilter's serialized form; when it is null, the query runs with no
        // filter. queryRows is passed uncapped, and an absent topRows arrives here as 0.
        if (filterStr != null) {
            QFilter qFilter = QFilter.fromSerializedString(filterStr);
            dataSet = EntityServiceHelper.queryEntityByQFilter(entityParam, newSelectedEntityFieldList, qFilter, queryRows,
                    dataEntityType);
        } else {
            dataSet = EntityServiceHelper.queryEntity(entityParam, newSelectedEntityFieldList, null, queryRows,
                    dataEntityType);
        }
        LogUtil.info("query entity finish");
        return dataSet;
    }

    /**
     * 仅保留当前用户有权限的字段
     */
    private static void retainPermittedFields(List<EntityRowMetaData> selectedFields,
            List<EntityRowMetaData> permittedFields) {
        Set<String> permittedNames = new HashSet<>();
        if (permittedFields != null) {
            for (EntityRowMetaData field : permittedFields) {
                permittedNames.add(field.getFullFieldName());
            }
        }
        selectedFields.removeIf(field -> !permittedNames.contains(field.getFullFieldName()));
    }

    /**
     * 获取数据，并以流格式输出
     */
    private void getStreamData(DataSet dataSet, List<EntityRowMetaData> selectedFields,
            ITableRowDataProcessor tableRowDataProcessor, List<EntityField> selectedEntityFieldList,
            OutputStream writer) throws IOException {
        // Each pass sends one success event holding one batch; for example, 2500 rows with the
        // default batch size give events of 1000, 1000 and 500 rows.
        while (dataSet.hasNext()) {
            // 循环获取数据
            List<Object[]> singleBatchData = getSingleBatchData(dataSet, selectedFields, tableRowDataProcessor,
                    selectedEntityFieldList);
            ApiResult apiResult = new ApiResult();
            apiResult.setData(singleBatchData);
            apiResult.setMessage("success");
            apiResult.setSuccess(true);
            StreamResponseUtil.sendSSEData(writer, JsonUtil.encodeToString(apiResult)); // 输出数据
        }
        // The terminating "finished" event with an empty list follows the data events, and it is
        // the only event when the data set has no rows.
        ApiResult apiFinishResult = new ApiResult();
        apiFinishResult.setData(Collections.emptyList());
        apiFinishResult.setMessage("finished");
        apiFinishResult.setSuccess(true);
        StreamResponseUtil.sendSSEData(writer, JsonUtil.encodeToString(apiFinishResult));
    }

    /**
     * 获取每 batch 的数据
     */
    private List<Object[]> getSingleBatchData(DataSet dataSet, List<EntityRowMetaData> selectedFields,
            ITableRowDataProcessor tableRowDataProcessor, List<EntityField> selectedEntityFieldList) {
        // Reads rows from the shared data set until the batch is full or the data is exhausted, so
        // the next call continues where this one stopped.
        int colCount = selectedFields.size();
        RowMeta rowMeta = dataSet.getRowMeta();
        // 实际查询出的数据集
        List<Object[]> result = new ArrayList<>(10);
        // 列出列值
        Map<String, Object> dataMap = new HashMap<>(16);
        long totalCount = 0;
        // The batch size is read from the system property on each call and defaults to 1000.
        long defaultBatchSize = SystemPropertyUtil.getLong("qing.dw.stream.extract.batch.size", 1000);
        while (dataSet.hasNext()) {
            // The counter rises before each row is added, so the break comes right after the
            // batch-size-th row; a size of zero or less never matches, and all remaining rows go
            // into one batch.
            totalCount++;
            // 清除过去的数据
            dataMap.clear();
            Row rowData = dataSet.next();
            Object[] data = new Object[colCount];
            // flushDataToMap fills dataMap from the row, and processRow may then adjust those
            // values before the columns are read by full field name in selectedFields order.
            EntityUtil.flushDataToMap(selectedEntityFieldList, rowMeta, rowData, colCount, dataMap);
            // 处理行数据
            tableRowDataProcessor.processRow(rowData, rowMeta, dataMap);
            for (int i = 0; i < colCount; i++) {
                EntityRowMetaData rowMetaData = selectedFields.get(i);
                Object value = dataMap.get(rowMetaData.getFullFieldName());
                // Key column values are sent as text; String.valueOf turns a null key into "null".
                if ("PK".equals(rowMetaData.getComment()) || "FK".equals(rowMetaData.getComment())) {
                    data[i] = String.valueOf(value);
                } else {
                    data[i] = dataMap.get(rowMetaData.getFullFieldName());
                }
            }
            result.add(data);
            if (totalCount == defaultBatchSize) {
                break; // 到达 batchSize 后退出循环，输出数据
            }
        }
        return result;
    }

    /**
     * 从 HttpServletRequest 的 body 中读取请求内容
     */
    private String readRequestBody(HttpServletRequest request) throws IOException {
        // Lines are joined without separators, so line breaks in the body are dropped; the reader
        // is closed by try-with-resources.
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader = request.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 从请求 body 中解析推送参数
     */
    private RequestParameter parseRequestBody(String requestBody) {
        // A null or blank body, and a body that fails to parse, both yield an all-default
        // RequestParameter; only the parse failure is logged, together with the body.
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
     * JSON body mapped by JsonUtil; fields absent from the body keep their Java defaults.
     */
    static class RequestParameter {
        private String entityPath;
        /**
         * Held as text and decoded into a list of names by doStreamAction.
         */
        private String entryEntityNames;
        private String filterStr;
        /**
         * An int, so it is 0 when the body omits topRows.
         */
        private int topRows;
        private String selectFields;
        private String routeKey;
        /**
         * This is the value passed to CloudEntityParam as the route key.
         */
        private String queryRouteKey;

        public RequestParameter() {
        }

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
    }

    /**
     * 校验当前登录人是否为管理员用户
     *
     * @param entityPath 数据实体路径
     * @param userId     用户id
     * @return 是否有权限
     */
    private boolean hasAppMenuPermission(String entityPath, long userId) {
        // The answer comes only from PermissionServiceHelper.isAdminUser for the user; when it is
        // false, doStreamAction sends NO_APP_MENU_PERMISSION and stops.
        return PermissionServiceHelper.isAdminUser(userId);
    }
}
