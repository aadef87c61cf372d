/*
 * Starts an asynchronous extraction of a business entity's rows into numbered page files and
 * returns an id right away. start validates the request map, records RUNNING state and a writing
 * page index of 1 in the cache under a new id, and hands a DataExtractWorker to a long-running
 * thread pool. The worker resolves the fields, queries the entity, converts each row and writes
 * pages of pageSize rows, updating the cached writing index after each full page. Writing stalls
 * while the consumer is 50 pages behind. The run ends by setting SUCCEED or FAILED in the cache;
 * on failure it also stores error details and clears the page directory.
 */
package kd.bos.dmo.plugin.controller;

import com.kingdee.bos.qing.datasource.model.dmo.DmoDataExtractState;
import com.kingdee.bos.qing.util.FileUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.StackTraceUtil;
import com.kingdee.bos.qing.util.StringUtils;
import com.kingdee.bos.qing.util.SystemPropertyUtil;
import com.kingdee.bos.qing.util.ThreadPoolManage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dmo.plugin.entity.EntityServiceHelper;
import kd.bos.dmo.plugin.entity.dataprocess.EntityPreviewDataProcessor;
import kd.bos.dmo.plugin.entity.dataprocess.ITableRowDataProcessor;
import kd.bos.dmo.plugin.entity.util.EntityUtil;
import kd.bos.dmo.plugin.exception.DmoDataExtractException;
import kd.bos.dmo.plugin.exception.DmoExtractPageDataErrorCode;
import kd.bos.dmo.plugin.exception.DmoSyncEntityErrorCode;
import kd.bos.dmo.plugin.model.CloudEntityParam;
import kd.bos.dmo.plugin.model.EntityField;
import kd.bos.dmo.plugin.model.EntityRowMetaData;
import kd.bos.dmo.plugin.util.DmoCacheUtil;
import kd.bos.dmo.plugin.util.DmoFileReadWriteUtil;
import kd.bos.dmo.plugin.util.PageDataCacheUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.qing.AnalysisField;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 启动提取任务
 *
 */
public class EntityDataExtractStarter {

    /**
     * 剩余page数据未被消费, 最大等待时间
     */
    private static final long DATA_UNCONSUMED_TTL = SystemPropertyUtil.getLong("dmo.qing.dw.bizEntity.pageData.unConsumed.ttl", 300000L);

    /**
     * 每页的最大行数
     */
    private static final int MAX_PAGE_SIZE = SystemPropertyUtil.getInt("dmo.qing.dw.bizEntity.maxPageSize", 5000);

    /**
     * 开始提取数据
     *
     * @param params 如下
     *               {
     *               "entityPath": "", 实体路径
     *               "entryEntityNames": [], 子表路径集合
     *               "filterStr":""  数据过滤条件
     *               "pageSize": "" 每页数据大小
     *               }
     * @return 数据提取id, 用于后续获取提取的数据
     */
    public ApiResult start(Map<String, Object> params) {
        // The default is 1000 rows per page, and a requested size is capped by MAX_PAGE_SIZE: with
        // the default cap, a request of 8000 becomes 5000. A non-numeric value makes parseInt
        // throw out of start instead of returning an ApiResult. Zero or negative sizes are not
        // rejected; the worker then flushes after every row.
        int pageSize = 1000;
        Object pageSizeData = params.get("pageSize");
        if (null != pageSizeData) {
            pageSize = Integer.parseInt(String.valueOf(pageSizeData));
            pageSize = Math.min(MAX_PAGE_SIZE, pageSize);
        }

        ApiResult apiResult = new ApiResult();
        Object entityPathObj = params.get("entityPath");
        Object entryEntityNamesObj = params.get("entryEntityNames");
        // Only presence is checked here; the content of entryEntityNames is validated by the
        // decode and the emptiness check below.
        if (entityPathObj == null || entryEntityNamesObj == null) {
            apiResult.setMessage("entityPath or entryEntityNames is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }

        List<String> entryEntityNames = null;
        try {
            // The value must be JSON array text, because it is decoded from its toString form. Any
            // decode failure is reported as MODEL_PARSE rather than as a missing parameter.
            entryEntityNames = JsonUtil.decodeFromString(entryEntityNamesObj.toString(), List.class);
        } catch (Exception e) {
            apiResult.setMessage("params entryEntityNames error " + entryEntityNamesObj);
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.MODEL_PARSE.getCodeStr());
            return apiResult;
        }

        // An empty JSON array is treated the same as an absent key.
        if (CollectionUtils.isEmpty(entryEntityNames)) {
            apiResult.setMessage("entryEntityNames is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }

        String queryRouteKey = null;
        if (params.get("queryRouteKey") != null) {
            queryRouteKey = (String) params.get("queryRouteKey");
        }
        // The entity path, sub-table names and optional query route key travel together to the
        // worker and to the query helpers.
        CloudEntityParam entityParam = new CloudEntityParam(entityPathObj.toString(), entryEntityNames, queryRouteKey);

        String filterStr = null;
        if (params.get("filterStr") != null) {
            filterStr = params.get("filterStr").toString();
        }

        // The list stays empty when selectFields is absent, and the worker then fills it from the
        // entity metadata.
        List<EntityRowMetaData> selectedFields = new ArrayList<>(10);
        if (params.get("selectFields") != null) {
            selectedFields = JsonUtil.decodeFromStringToList(params.get("selectFields").toString(), EntityRowMetaData.class);
        }
        // The caller's request context is captured here because the worker runs on a pool thread
        // and must restore it before touching metadata or querying.
        RequestContext requestContext = RequestContext.get();
        // The random id keys every cache entry of this extraction and also names the page-file
        // directory.
        String dataId = UUID.randomUUID().toString();
        // Both cache entries are written before the task is submitted, so a poller using the
        // returned id sees RUNNING and page 1 even before the worker starts. They expire after 6
        // hours.
        DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataIdCacheKey(dataId), DmoDataExtractState.RUNNING.name(), 6, TimeUnit.HOURS);
        DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), "1", 6, TimeUnit.HOURS);
        // Submission does not wait; the outcome is read later from the cache entries keyed by
        // dataId.
        ThreadPoolManage.submit(ThreadPoolManage.QingThreadPoolName.QING_LONG_TIME_TASK_HANDLER, new DataExtractWorker(dataId, entityParam, filterStr, selectedFields, pageSize, requestContext));
        apiResult.setData(dataId);
        apiResult.setMessage("success");
        apiResult.setSuccess(true);
        return apiResult;
    }

    /**
     * Holds one extraction's inputs. selectedFields may be filled in place during run, and its
     * order fixes the column order of every written row.
     */
    private class DataExtractWorker implements Runnable {
        private CloudEntityParam entityParam;
        private String filterStr;
        private List<EntityRowMetaData> selectedFields;
        private int pageSize;
        private RequestContext requestContext;
        private String dataId;
        private String fileRoot;

        public DataExtractWorker(String dataId, CloudEntityParam entityParam, String filterStr, List<EntityRowMetaData> selectedFields, int pageSize, RequestContext requestContext) {
            this.entityParam = entityParam;
            this.filterStr = filterStr;
            this.selectedFields = selectedFields;
            this.pageSize = pageSize;
            this.requestContext = requestContext;
            this.dataId = dataId;
            // The page directory is resolved on the calling thread at construction time; the
            // worker writes page files under it and clears it on failure.
            this.fileRoot = DmoFileReadWriteUtil.createPageFileRoot(dataId);
        }

        /**
         * 1:查询实体数据,
         * 2:把查询字段和实体类型设置到预览处理器中
         * 3:遍历结果集，同时交给处理器处理每条记录数据, 并分页写入文件
         */
        @Override
        public void run() {
            RequestContext.set(requestContext);
            // Created before the try block so the finally block can always dispose it.
            ITableRowDataProcessor tableRowDataProcessor = new EntityPreviewDataProcessor();
            DataSet dataSet = null;
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityParam.getEntityNumber());
                List<AnalysisField> filterFields = EntityTypeUtil.getInstance().getAnalysisField(dataEntityType);
                // With no explicit selection, every field the metadata exposes for the current
                // user, the requested sub-tables and the analysis fields is selected.
                if (CollectionUtils.isEmpty(selectedFields)) {
                    List<EntryEntityDto> entryEntityDtos = EntityTypeUtil.getEntryEntities(dataEntityType);
                    List<EntityRowMetaData> fieldList = EntityUtil.getEntityRowMetaData(requestContext.getCurrUserId(), entityParam, dataEntityType ,entryEntityDtos, filterFields);
                    selectedFields.addAll(fieldList);
                }
                List<String> orderedSelectedFieldName = new ArrayList<String>(selectedFields.size());
                Map<String, EntityRowMetaData> selectedFieldNameMap = new HashMap<String, EntityRowMetaData>(16);
                Map<String, EntityField> orderAnalysisField = new HashMap<>();
                List<EntityField> selectedEntityFieldList = new ArrayList<EntityField>(10);

                // Indexes the selection by full field name and remembers its order. PK and FK
                // fields are built at once; all other fields must match an analysis field in the
                // next loop.
                for (EntityRowMetaData rowMetaData : selectedFields) {
                    selectedFieldNameMap.put(rowMetaData.getFullFieldName(), rowMetaData);
                    // 主键和外键字段单独创建, 不依赖分析字段
                    if ("PK".equals(rowMetaData.getComment()) || "FK".equals(rowMetaData.getComment())) {
                        EntityField entityField = EntityUtil.createEntityField(null, rowMetaData);
                        orderAnalysisField.put(rowMetaData.getFullFieldName(), entityField);
                        selectedEntityFieldList.add(entityField);
                    }
                    orderedSelectedFieldName.add(rowMetaData.getFullFieldName());
                }

                // A selected non-key field with no matching analysis field gets no EntityField, so
                // it is left out of the query and its output column stays null.
                // selectedEntityFieldList ends up holding keys first, then fields in
                // analysis-field order.
                for (AnalysisField analysisField : filterFields) {
                    EntityRowMetaData rowMetaData = selectedFieldNameMap.get(analysisField.getFullFieldName());
                    if (rowMetaData != null) {
                        EntityField entityField = EntityUtil.createEntityField(analysisField, rowMetaData);
                        orderAnalysisField.put(analysisField.getFullFieldName(), entityField);
                        selectedEntityFieldList.add(entityField);
                    }
                }

                // Restores the caller's order for the query. Example: selection [b, PK, a] with
                // analysis order [a, b] gives selectedEntityFieldList [PK, a, b] but a query list
                // of [b, PK, a].
                List<EntityField> newSelectedEntityFieldList = new ArrayList<EntityField>(selectedFields.size());
                for (String fieldName : orderedSelectedFieldName) {
                    EntityField entityField = orderAnalysisField.get(fieldName);
                    if (entityField != null) {
                        newSelectedEntityFieldList.add(entityField);
                    }
                }

                long timeBeforeQuery = System.currentTimeMillis();
                // A serialized filter picks queryEntityByQFilter with the rebuilt QFilter; without
                // one, queryEntity runs with no filter. A limit of -1 is passed in both cases.
                if (filterStr != null) {
                    QFilter qFilter = QFilter.fromSerializedString(filterStr);
                    dataSet = EntityServiceHelper.queryEntityByQFilter(entityParam, newSelectedEntityFieldList, qFilter, -1, dataEntityType);
                } else {
                    dataSet = EntityServiceHelper.queryEntity(entityParam, newSelectedEntityFieldList, null, -1, dataEntityType);
                }
                long timeAfterQuery = System.currentTimeMillis();
                LogUtil.info("entity query time :" + (timeAfterQuery - timeBeforeQuery) +
                        ", dataId:" + this.dataId + ", entityPath:" + entityParam.getEntityPath());
                // The processor receives the unordered field list and the entity type before any
                // row is processed.
                Map<String, Object> rowDataProcessorParams = new HashMap<String, Object>(16);
                rowDataProcessorParams.put("selected_entity_fields", selectedEntityFieldList);
                rowDataProcessorParams.put("dataEntityType", dataEntityType);
                tableRowDataProcessor.prepareParamDatas(rowDataProcessorParams);

                RowMeta rowMeta = dataSet.getRowMeta();
                // Output width follows selectedFields, not the queried list, so columns with no
                // queried field read null from dataMap; for PK and FK, String.valueOf then yields
                // the text "null".
                int colCount = selectedFields.size();
                // One map is reused for every row and cleared first, so values from the previous
                // row cannot leak into the next one.
                Map<String, Object> dataMap = new HashMap<String, Object>();
                int pageIndex = 1;
                int pageRowCount = 0;
                List<Object[]> rows = new ArrayList<Object[]>(10);
                long totalRowCount = 0L;
                while (dataSet.hasNext()) {
                    dataMap.clear();
                    Row rowData = dataSet.next();
                    // A fresh array is needed for each row because rows keeps the references until
                    // the page is flushed.
                    Object[] data = new Object[colCount];
                    // The map is filled from the raw row first, and the processor may then rewrite
                    // entries before the values are copied into the array in selection order.
                    EntityUtil.flushDataToMap(selectedEntityFieldList, rowMeta, rowData, selectedEntityFieldList.size(), dataMap);
                    tableRowDataProcessor.processRow(rowData, rowMeta, dataMap);
                    for (int i = 0; i < colCount; i++) {
                        EntityRowMetaData rowMetaData = selectedFields.get(i);
                        Object value = dataMap.get(rowMetaData.getFullFieldName());
                        // 主键和外键的值转为字符串
                        if ("PK".equals(rowMetaData.getComment()) || "FK".equals(rowMetaData.getComment())) {
                            data[i] = String.valueOf(value);
                        } else {
                            data[i] = value;
                        }
                    }
                    rows.add(data);
                    pageRowCount += 1;
                    totalRowCount += 1;
                    // Example with pageSize 1000 and 2500 rows: pages 1 and 2 are written here at
                    // rows 1000 and 2000, and page 3 with 500 rows is written after the loop.
                    if (pageRowCount >= pageSize) {
                        // 检查接口那边的消费进度, 如果消费不及时, 阻塞写
                        blockUntilFlushable(pageIndex);
                        DmoFileReadWriteUtil.flushToPageFile(fileRoot, pageIndex, rows);
                        LogUtil.info("page file write succeed, pageIndex:" + pageIndex + "," + "dataId:" + this.dataId);
                        rows.clear();
                        pageIndex += 1;
                        pageRowCount = 0;
                        // 每写满一页, 更新一下缓存中当前正在写入的page index
                        DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), pageIndex + "", 6, TimeUnit.HOURS);
                    }
                }
                // 最后一页
                if (rows.size() > 0) {
                    DmoFileReadWriteUtil.flushToPageFile(fileRoot, pageIndex, rows);
                    LogUtil.info("page file write succeed, pageIndex:" + pageIndex + "," + "dataId:" + this.dataId);
                } else {
                    DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), (pageIndex - 1) + "", 6, TimeUnit.HOURS);
                }
                LogUtil.info("total write row count:" + totalRowCount + ", dataId:" + this.dataId);
                // Set only after every page is on disk, with a shorter 1-hour expiry than the
                // RUNNING entry.
                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataIdCacheKey(dataId), DmoDataExtractState.SUCCEED.name(), 1, TimeUnit.HOURS);
            } catch (Throwable e) {
                LogUtil.error("extract entity data error:", e);
                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataIdCacheKey(dataId), DmoDataExtractState.FAILED.name(), 1, TimeUnit.HOURS);
                // 跟dataId绑定的当前正在写入的page index 也需要清除
                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), "", 1, TimeUnit.HOURS);
                // The consumer reads a JSON object holding the fixed extract error code and the
                // full stack trace.
                String errorCacheKey = PageDataCacheUtil.dataIdErrorInfoCacheKey(dataId);
                String errorMsg = StackTraceUtil.getStackTrace(e);
                Map<String, String> errorInfos = new HashMap<>(2);
                errorInfos.put("errorCode", DmoExtractPageDataErrorCode.EXTRACT_PAGE_DATA_ERROR.getCode() + "");
                errorInfos.put("errorMsg", errorMsg);
                String jsonError = JsonUtil.encodeToString(errorInfos);
                DmoCacheUtil.getDmoCacheImpl().set(errorCacheKey, jsonError, 1, TimeUnit.HOURS);
                // 抽取出错, 删除对应的页文件。
                FileUtil.clearDir(fileRoot);
            } finally {
                if (null != tableRowDataProcessor) {
                    tableRowDataProcessor.dispose();
                }
                // dataSet is still null when the failure happened before the query returned, so
                // there is nothing to close.
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }

        /**
         * Polls every 100 ms. Every 5000 ms of waiting (each 50th poll) it reads the client's
         * interrupt flag, and it gives up once the total wait reaches DATA_UNCONSUMED_TTL, which
         * is 3000 polls with the default 300000.
         */
        private void blockUntilFlushable(int pageIndex) throws InterruptedException, DmoDataExtractException {
            long waitingTime = 0;
            while (!canBeFlushed(pageIndex)) {
                Thread.sleep(100);
                waitingTime += 100;
                if (waitingTime % 5000 == 0) {
                    // 客户端中断了数据提取任务
                    String interrupted = DmoCacheUtil.getDmoCacheImpl().getValue(PageDataCacheUtil.dataInterruptedCacheKey(this.dataId));
                    if (StringUtils.isNotEmpty(interrupted) && interrupted.equalsIgnoreCase("true")) {
                        throw new InterruptedException("extract data task is interrupted by client");
                    }
                }

                if (waitingTime >= DATA_UNCONSUMED_TTL) {
                    throw new DmoDataExtractException("data is not consumed for a long time");
                }
            }
        }

        /**
         * 以下情况可写:
         * 1. 当前pageIndex <= 50
         * 2. 当前pageIndex - 最近消费到的pageIndex < 50
         * 3. 无消费记录时, pageIndex - 50 对应的page文件已被删除
         */
        private boolean canBeFlushed(int pageIndex) {
            // The first 50 pages are always written without looking at consumer progress.
            if (pageIndex <= 50) {
                return true;
            }

            String recentConsumedPageIndex = DmoCacheUtil.getDmoCacheImpl().getValue(PageDataCacheUtil.recentConsumedPageIndexKey(dataId));
            // With a consumption record, writing is allowed only while fewer than 50 pages are
            // ahead: writing page 80 is refused when the record is 30 (diff 50) and allowed at 31
            // (diff 49).
            if (StringUtils.isNotEmpty(recentConsumedPageIndex)) {
                int index = Integer.valueOf(recentConsumedPageIndex);
                int diff = pageIndex - index;
                if (diff >= 50) {
                    return false;
                }
                return true;
            }

            // Without a consumption record, page 80 may be written only once file P30 no longer
            // exists under fileRoot, taken to mean that page has been consumed and removed.
            int prePageIndex = pageIndex - 50;
            String fileName = "P" + prePageIndex;
            String fileFullPath = fileRoot + File.separator + fileName;
            File prePageFile = new File(fileFullPath);
            if (prePageFile.exists()) {
                return false;
            }
            return true;
        }
    }

}
