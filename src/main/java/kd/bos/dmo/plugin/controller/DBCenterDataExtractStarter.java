/*
 * Starts an asynchronous extraction and returns a dataId at once, while a pooled worker writes the
 * query result to disk in pages. start turns the request map into SQL with bound parameters, picks
 * a database route, and stores two cache entries for the new dataId: the state RUNNING and a
 * writing page index of 1. The worker streams rows, converts each cell, and writes every pageSize
 * rows to a page file under a directory for that dataId, advancing the cached index after each
 * full page. It stalls while about 50 pages sit unconsumed, and it ends by caching SUCCEED, or
 * FAILED with error JSON.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dmo.plugin.exception.DmoDataExtractException;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.model.StructuredQueryParam;
import kd.bos.dmo.plugin.util.DataConvertUtil;
import kd.bos.dmo.plugin.util.DmoCacheUtil;
import kd.bos.dmo.plugin.util.DmoFileReadWriteUtil;
import kd.bos.dmo.plugin.util.PageDataCacheUtil;
import kd.bos.dmo.plugin.util.SafeSqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.ApiResult;

public class DBCenterDataExtractStarter {

    /**
     * Milliseconds the writer may stay blocked waiting for a consumer before it fails; the default
     * is 300000, five minutes.
     */
    private static final long DATA_UNCONSUMED_TTL = SystemPropertyUtil.getLong("dmo.qing.dw.bizEntity.pageData.unConsumed.ttl", 5 * 60 * 1000L);
    /**
     * Upper bound applied to a requested pageSize; the default is 5000 rows.
     */
    private static final int MAX_PAGE_SIZE = SystemPropertyUtil.getInt("dmo.qing.dw.bizEntity.maxPageSize", 5000);

    /**
     * Only query-building errors come back as a failed result, with INPUT_PARSE_ERROR and no
     * dataId. A successful result means the task was submitted, not that it finished.
     */
    public ApiResult start(Map<String, Object> params) {
        int pageSize = 1000;
        Object pageSizeData = params.get("pageSize");
        if (null != pageSizeData) {
            // This parse sits outside the try, so a non-numeric pageSize throws instead of
            // returning an error result. For example, 8000 is capped to 5000. There is no lower
            // bound, so a value of 0 or below makes every row a page of its own.
            pageSize = Integer.parseInt(String.valueOf(pageSizeData));
            pageSize = Math.min(MAX_PAGE_SIZE, pageSize);
        }
        String appNumber = (String) params.get("appNumber");

        String sql;
        Object[] queryParams;

        try {

            StructuredQueryParam queryParam = StructuredQueryParam.fromMap(params);
            SafeSqlBuilder.PreparedSQL preparedSQL = SafeSqlBuilder.buildQuery(queryParam);
            sql = preparedSQL.getSql();
            queryParams = preparedSQL.getParams();

        } catch (Exception e) {
            ApiResult result = new ApiResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.setErrorCode(DmoSyncDBCenterErrorCode.INPUT_PARSE_ERROR.getCodeStr());
            return result;
        }


        DBRoute dbRouteByAppNumber;
        // An explicit queryRouteKey takes precedence over the route looked up from appNumber.
        String queryRouteKey = (String) params.get("queryRouteKey");
        if (queryRouteKey == null) {
            dbRouteByAppNumber = getDBRouteByAppNumber(appNumber);
        } else {
            dbRouteByAppNumber = DBRoute.of(queryRouteKey);
        }

        // The dataId keys every cache entry for this run and also names the page directory.
        String dataId = UUID.randomUUID().toString();
        DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataIdCacheKey(dataId), DmoDataExtractState.RUNNING.name(), 6, TimeUnit.HOURS);
        // Index 1 means page 1 is now being written; both entries expire after 6 hours.
        DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), "1", 6, TimeUnit.HOURS);

        ThreadPoolManage.submit(ThreadPoolManage.QingThreadPoolName.QING_LONG_TIME_TASK_HANDLER
                , new DataExtractWorker(dataId, dbRouteByAppNumber, sql, queryParams, pageSize));

        ApiResult apiResult = new ApiResult();
        apiResult.setData(dataId);
        apiResult.setMessage("success");
        apiResult.setSuccess(true);
        return apiResult;
    }

    private class DataExtractWorker implements Runnable {
        private DBRoute dbRoute;
        private String sql;
        private Object[] queryParams;
        private int pageSize;
        private String dataId;

        /**
         * The directory is created in the constructor, so on the caller's thread before the task
         * is queued.
         */
        private String fileRoot;

        public DataExtractWorker(String dataId, DBRoute dbRoute, String sql, Object[] queryParams, int pageSize) {
            this.dataId = dataId;
            this.dbRoute = dbRoute;
            this.sql = sql;
            this.queryParams = queryParams != null ? queryParams : new Object[]{};
            this.pageSize = pageSize;

            this.fileRoot = DmoFileReadWriteUtil.createPageFileRoot(dataId);
        }

        @Override
        public void run() {
            String algoKey = UUID.randomUUID().toString().replaceAll("-", "");
            List<Object[]> result = new ArrayList<>(10);
            int pageIndex = 1;
            int pageRowCount = 0;

            long timeBeforeQuery = System.currentTimeMillis();

            // Try-with-resources closes the DataSet on both success and failure.
            try (DataSet dataSet = DB.queryDataSet(algoKey, dbRoute, sql, queryParams)) {
                long timeAfterQuery = System.currentTimeMillis();
                LogUtil.info("db center query time:" + (timeAfterQuery - timeBeforeQuery) + ", dataId:" + dataId);

                RowMeta rowMeta = dataSet.getRowMeta();
                Field[] fields = rowMeta.getFields();
                int colCount = fields.length;
                long totalRowCount = 0;

                while (dataSet.hasNext()) {
                    Row rowData = dataSet.next();
                    Object[] data = new Object[fields.length];
                    for (int i = 0; i < colCount; i++) {
                        data[i] = DataConvertUtil.convertRowDataType(rowData.get(i), fields[i]);
                    }
                    result.add(data);
                    pageRowCount++;
                    totalRowCount++;

                    // The write order matters: first wait for room, then write the file, then
                    // advance the cached index. A reader that sees index n can therefore rely on
                    // pages below n already being on disk.
                    if (pageRowCount >= pageSize) {
                        blockUntilFlushable(pageIndex);

                        DmoFileReadWriteUtil.flushToPageFile(fileRoot, pageIndex, result);
                        LogUtil.info("page file write succeed, pageIndex:" + pageIndex + ",dataId:" + dataId);
                        result.clear();

                        pageIndex++;
                        pageRowCount = 0;

                        DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), pageIndex + "", 6, TimeUnit.HOURS);
                    }
                } //while

                // The last partial page is written without waiting for room, and the cached index
                // already names it. When nothing is left over, the index steps back to the last
                // written page. For example, 2000 rows with a pageSize of 1000 leave pageIndex at
                // 3, so 2 is cached. A query with zero rows caches 0.
                if (result.size() > 0) {
                    DmoFileReadWriteUtil.flushToPageFile(fileRoot, pageIndex, result);
                    LogUtil.info("page file write succeed, pageIndex:" + pageIndex + ",dataId:" + dataId);
                } else {
                    DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), (pageIndex - 1) + "", 6, TimeUnit.HOURS);
                }
                LogUtil.info("total write row count:" + totalRowCount + ", dataId:" + dataId);

                // A finished run keeps its state for only 1 hour, compared with 6 hours while it
                // is running.
                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataIdCacheKey(dataId), DmoDataExtractState.SUCCEED.name(), 1, TimeUnit.HOURS);
            } catch (Throwable e) {
                LogUtil.error("extract db center data error:", e);
                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataIdCacheKey(dataId), DmoDataExtractState.FAILED.name(), 1, TimeUnit.HOURS);
                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), "", 1, TimeUnit.HOURS);

                String errorCacheKey = PageDataCacheUtil.dataIdErrorInfoCacheKey(dataId);
                String errorMsg = StackTraceUtil.getStackTrace(e);
                Map<String, String> errorInfos = new HashMap<>(2);
                errorInfos.put("errorCode", DmoSyncDBCenterErrorCode.EXTRACT_DB_CENTER_DATA_ERROR.getCode() + "");
                errorInfos.put("errorMsg", errorMsg);
                String jsonError = JsonUtil.encodeToString(errorInfos);
                DmoCacheUtil.getDmoCacheImpl().set(errorCacheKey, jsonError, 1, TimeUnit.HOURS);

                FileUtil.clearDir(fileRoot);
            }
        }

        /**
         * Limits the writer to 50 pages ahead of the consumer. Pages 1 to 50 can always be
         * written. After that, the cached index of the most recently consumed page is compared
         * with pageIndex: writing page 60 with 10 consumed gives a gap of 50 and must wait, while
         * 11 consumed gives 49 and may proceed.
         */
        private boolean canBeFlushed(int pageIndex) {

            if (pageIndex <= 50) {
                return true;
            }

            String recentConsumedPageIndex = DmoCacheUtil.getDmoCacheImpl().getValue(PageDataCacheUtil.recentConsumedPageIndexKey(dataId));
            if (StringUtils.isNotEmpty(recentConsumedPageIndex)) {
                int index = Integer.valueOf(recentConsumedPageIndex);
                int diff = pageIndex - index;
                if (diff >= 50) {
                    return false;
                }
                return true;
            } else {
                // With no consumed index cached, the check falls back to whether the page file
                // from 50 pages earlier still exists. For page 60 it looks for P10 under fileRoot;
                // while that file is present, the writer waits.
                int prePageIndex = pageIndex - 50;
                String fileName = "P" + prePageIndex;
                String fileFullPath = fileRoot + File.separator + fileName;
                File prePageFile = new File(fileFullPath);
                if (prePageFile.exists()) {
                    return false;
                } else {
                    return true;
                }
            }
        }


        /**
         * Polls every 100 ms. The client interrupt flag is read once every 5000 ms, which is every
         * 50th poll, and the modulo check depends on the 100 ms step. At the default TTL the wait
         * gives up after 3000 polls.
         */
        private void blockUntilFlushable(int pageIndex) throws InterruptedException, DmoDataExtractException {
            long waitingTime = 0;
            while (!canBeFlushed(pageIndex)) {
                Thread.sleep(100);
                waitingTime = waitingTime + 100;
                if (waitingTime % 5000 == 0) {
                    String interrupted = DmoCacheUtil.getDmoCacheImpl().getValue(PageDataCacheUtil.dataInterruptedCacheKey(dataId));
                    // Only a cached value of "true", in any letter case, stops the task. Any other
                    // value leaves it waiting.
                    if (StringUtils.isNotEmpty(interrupted) && interrupted.equalsIgnoreCase("true")) {
                        throw new InterruptedException("extract data task is interrupted by client");
                    }
                }

                if (waitingTime >= DATA_UNCONSUMED_TTL) {
                    throw new DmoDataExtractException("data is not consumed for a long time");
                }
            }
        }
    }

    /**
     * Works in place: at each position whose type is DateTime or Date, an epoch-millisecond Long
     * is replaced with a Date. paramTypes must be at least as long as params, and a non-Long value
     * at one of those positions fails the cast.
     */
    private void convertParams(List<Object> params, List<String> paramTypes) {
        // convert to Date
        for (int i = 0; i < params.size(); i++) {
            if ("DateTime".equals(paramTypes.get(i))) {
                Date date = new Date((Long) params.get(i));
                params.set(i, date);
            } else if ("Date".equals(paramTypes.get(i))) {
                Date date = new Date((Long) params.get(i));
                params.set(i, date);
            }
        }
    }


    /**
     * Resolves the route from the database route recorded in the app's cached metadata.
     */
    public static DBRoute getDBRouteByAppNumber(String appNumber) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        return DBRoute.of(appInfo.getDbRoute());
    }

}
