/*
 * Serves one page of an asynchronously extracted data set per call, identified by a dataId and a
 * page index, and also lets a client record an interrupt for that dataId. Pages are files named
 * "P" plus the index under a per-dataId directory. getData returns the file if it exists;
 * otherwise it polls a shared cache entry that holds the page currently being written, and when no
 * page can come it falls back to the cached extract state. readFileData returns a page's bytes,
 * records it in the cache as the last consumed page and deletes the previous page file, so pages
 * are expected to be requested in ascending order.
 */
package kd.bos.dmo.plugin.controller;

import com.kingdee.bos.qing.datasource.model.dmo.DmoDataExtractState;
import com.kingdee.bos.qing.util.CloseUtil;
import com.kingdee.bos.qing.util.FileUtil;
import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dmo.plugin.entity.util.DataConvertUtil;
import kd.bos.dmo.plugin.exception.DmoExtractPageDataErrorCode;
import kd.bos.dmo.plugin.exception.DmoSyncEntityErrorCode;
import kd.bos.dmo.plugin.util.DmoCacheUtil;
import kd.bos.dmo.plugin.util.DmoFileReadWriteUtil;
import kd.bos.dmo.plugin.util.PageDataCacheUtil;
import kd.bos.entity.api.ApiResult;

/**
 * 分页数据获取器
 */
public class PageDataFetcher {

    /**
     * Every outcome is an ApiResult: failures carry an error code, while end of data is reported
     * as success with NO_DATA_AVAILABLE in the message.
     */
    public ApiResult getData(Map<String, Object> params) {
        Object dataIdData = params.get("dataId");
        if (dataIdData == null) {
            ApiResult apiResult = new ApiResult();
            apiResult.setMessage("data fetch id is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }

        // dataId格式校验（只允许字母数字连字符）
        String dataId = String.valueOf(dataIdData);
        // The dataId becomes a directory name further down, so anything other than letters, digits
        // and hyphens is rejected before any path is built; for example "ab-12" passes and "../x"
        // fails.
        if (!dataId.matches("^[a-zA-Z0-9\\-]+$")) {
            ApiResult apiResult = new ApiResult();
            apiResult.setMessage("invalid dataId format: path traversal characters are not allowed");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }

        // Only the presence of "interrupted" matters, not its value; the flag is kept for one hour
        // and no page is read on this call.
        Object interruptedByClient = params.get("interrupted");
        if (null != interruptedByClient) {
            DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataInterruptedCacheKey(dataId), Boolean.TRUE.toString(), 1,
                    TimeUnit.HOURS);
            ApiResult apiResult = new ApiResult();
            apiResult.setMessage("interrupted succeed");
            apiResult.setSuccess(true);
            apiResult.setErrorCode("");
            return apiResult;
        }
        Object pageIndexData = params.get("pageIndex");
        if (null == pageIndexData) {
            ApiResult apiResult = new ApiResult();
            apiResult.setMessage("page index is missing");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getCodeStr());
            return apiResult;
        }
        // A non-numeric pageIndex throws NumberFormatException here, and this method does not
        // catch it.
        long pageIndex = Long.parseLong(pageIndexData.toString());
        String fileName = "P" + pageIndex;
        String fileFullPath = DmoFileReadWriteUtil.createPageFileRoot(dataId) + File.separator + fileName;
        File pageFile = FileUtil.newFile(fileFullPath);
        long totalWaitTime = 0;
        // Polls every 100 ms while the writer's cached page index is at or past the requested one;
        // for example, asking for page 3 while page 5 is being written waits, while asking for
        // page 7 leaves the loop at once to consult the extract state.
        while (true) {
            if (pageFile.exists()) {
                return readFileData(dataId, pageIndex, fileFullPath);
            }
            String currentWritingPageIndex = DmoCacheUtil.getDmoCacheImpl().getValue(PageDataCacheUtil.currentWritingPageIndexKey(dataId));
            LogUtil.info("page file not found ,pageIndex:" + pageIndex + ", dataId:" + dataId
                    + ". current pageIndex on writing:" + currentWritingPageIndex);
            // A missing writer index means nothing is being written, so the extract state decides
            // the answer.
            if (!StringUtils.isNotEmpty(currentWritingPageIndex)) {
                break;
            }
            int currentPageIndex = Integer.parseInt(currentWritingPageIndex);
            // Returned as success, so the client treats an empty extract as end of data rather
            // than as a failure.
            if(currentPageIndex == 0) {
                // 没有数据
                ApiResult apiResult = new ApiResult();
                apiResult.setSuccess(true);
                apiResult.setMessage(DmoExtractPageDataErrorCode.NO_DATA_AVAILABLE.getCodeStr());
                return apiResult;
            }
            if(pageIndex > currentPageIndex) {
                // 请求某个pageid，而服务端当前还未到达
                break;
            }
            waitAWhile(100);    // 等待100ms
            totalWaitTime += 100;
            // 等待5s 
            if(totalWaitTime>=5000) {
                ApiResult apiResult = new ApiResult();
                apiResult.setMessage("not ready");
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoExtractPageDataErrorCode.PAGE_FILE_NOT_READY.getCodeStr());
                return apiResult;
            }
        }

        // Reached only when the page file is absent and either there is no writer index or the
        // requested page is beyond it. The state string must be a DmoDataExtractState constant
        // name, or valueOf throws.
        String stateValue = DmoCacheUtil.getDmoCacheImpl().getValue(PageDataCacheUtil.dataIdCacheKey(dataId));
        if (StringUtils.isEmpty(stateValue)) {
            ApiResult apiResult = new ApiResult();
            apiResult.setMessage("can not found current data extract state");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoExtractPageDataErrorCode.DATA_EXTRACT_STATE_NOT_FOUND_ERROR.getCodeStr());
            return apiResult;
        }

        // 先判断是否有缓存文件，没有，再找是否有正在写入的页，再判断当前的状态
        DmoDataExtractState state = DmoDataExtractState.valueOf(stateValue);
        ApiResult apiResult = new ApiResult();
        switch (state) {
            // The extract is still running, so the client is told to retry this page later.
            case RUNNING: {
                apiResult.setMessage("not ready");
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoExtractPageDataErrorCode.PAGE_FILE_NOT_READY.getCodeStr());
                return apiResult;
            }
            case FAILED: {
                String errorValue = DmoCacheUtil.getDmoCacheImpl().getValue(PageDataCacheUtil.dataIdErrorInfoCacheKey(dataId));
                if (StringUtils.isEmpty(errorValue)) {
                    apiResult.setMessage("unknown error,please check log");
                    apiResult.setSuccess(false);
                    apiResult.setErrorCode(DmoExtractPageDataErrorCode.EXTRACT_PAGE_DATA_ERROR.getCodeStr());
                    return apiResult;
                }
                // The stored error info is a JSON object, and only its "errorMsg" entry is
                // returned; that entry is null if the key is absent.
                Map<String, String> errorInfoMap = JsonUtil.decodeFromString(errorValue, Map.class);
                apiResult.setMessage(errorInfoMap.get("errorMsg"));
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoExtractPageDataErrorCode.EXTRACT_PAGE_DATA_ERROR.getCodeStr());
                return apiResult;
            }
            // The requested page was never written and the extract has finished, so this call ends
            // the stream. It removes every remaining page file and the directory, clears the error
            // and writer-index entries with a one-minute expiry, and reports end of data.
            case SUCCEED: {
                LogUtil.info("extract data succeed ,dataID:" + dataId);
                // 文件用完删除, 删除当前目录下的所有文件
                File pageFileRoot = pageFile.getParentFile();
                File[] pageFiles = pageFileRoot.listFiles();
                if (null != pageFiles && pageFiles.length > 0) {
                    for (File subFile : pageFiles) {
                        LogUtil.info("delete file , fileName:" + subFile.getName() + ", dataId:" + dataId);
                        FileUtil.deleteFile(subFile);
                    }
                }

                // 最后把文件夹删除
                FileUtil.deleteFile(pageFileRoot);

                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.dataIdErrorInfoCacheKey(dataId), null, 1, TimeUnit.MINUTES);
                // 最后一个写入文件的pageIndex
                DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.currentWritingPageIndexKey(dataId), null, 1, TimeUnit.MINUTES);
                apiResult.setSuccess(true);
                apiResult.setMessage(DmoExtractPageDataErrorCode.NO_DATA_AVAILABLE.getCodeStr());
                return apiResult;
            }
            default: {
                apiResult.setMessage("illegal extract state");
                apiResult.setSuccess(false);
                apiResult.setErrorCode(DmoExtractPageDataErrorCode.EXTRACT_PAGE_DATA_ERROR.getCodeStr());
                return apiResult;
            }
        }
    }

    /**
     * An interrupt cuts the pause short and polling goes on; the interrupt is not rethrown.
     */
    private void waitAWhile(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * A page file holds a 4-byte length, decoded by DataConvertUtil.bytesToInt from offset 0,
     * followed by that many payload bytes, which are returned as the result data unchanged. Any
     * exception while opening or reading yields PAGE_FILE_READ_ERROR instead of propagating.
     */
    private ApiResult readFileData(String dataId, long pageIndex, String fileFullPath) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = FileUtil.newFileInputStream(fileFullPath);
            byte[] dataLength = new byte[4];
            fileInputStream.read(dataLength);
            int length = DataConvertUtil.bytesToInt(dataLength, 0);
            byte[] datas = new byte[length];
            fileInputStream.read(datas);
            ApiResult apiResult = new ApiResult();
            apiResult.setData(datas);
            apiResult.setSuccess(true);
            // 标记该pageIndex已经被使用
            LogUtil.info("page file is consumed, pageIndex:" + pageIndex + ", dataId:" + dataId);
            // The last consumed page index is stored for 30 minutes, and only after the bytes have
            // been read.
            DmoCacheUtil.getDmoCacheImpl().set(PageDataCacheUtil.recentConsumedPageIndexKey(dataId), pageIndex + "", 30,
                    TimeUnit.MINUTES);
            return apiResult;
        } catch (Exception e) {
            ApiResult apiResult = new ApiResult();
            apiResult.setMessage("page file not found");
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoExtractPageDataErrorCode.PAGE_FILE_READ_ERROR.getCodeStr());
            return apiResult;
        } finally {
            if (null != fileInputStream) {
                CloseUtil.close(fileInputStream);
            }

            // 删除上一个文件
            long prePageIndex = pageIndex - 1;
            String preFileName = "P" + prePageIndex;
            String preFileFullPath = DmoFileReadWriteUtil.createPageFileRoot(dataId) + File.separator + preFileName;
            FileUtil.deleteFile(preFileFullPath);
            LogUtil.info("delete file :" + preFileName + ",dataId:" + dataId);
        }
    }

}
