/*
 * Custom API servlet that streams query results to the client as server-sent events. doAction sets
 * SSE headers, then doStreamAction runs the shared permission gates, parses the JSON body and
 * passes the map to queryData. queryData builds parameterised SQL from structured fields, picks a
 * database route and opens a data set. getStreamData drains that data set in batches, sending each
 * batch as one success event and then an empty "finished" event. Each stage reports its errors as
 * events, and doAction closes the stream in its finally block.
 */
package kd.bos.dmo.plugin;

import com.kingdee.bos.qing.util.JsonUtil;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.model.StructuredQueryParam;
import kd.bos.dmo.plugin.util.SafeSqlBuilder;
import kd.bos.dmo.plugin.util.StreamResponseUtil;
import kd.bos.dmo.plugin.util.TimestampPreprocessor;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.spi.ICustomApiServlet;

public class DmoDBCenterGetStreamDataPlugin implements ICustomApiServlet {

    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    @Override
    public void doAction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        OutputStream outputStream = null;
        try {
            // Headers are set before the output stream is fetched and written, so the response
            // goes out as an event stream.
            StreamResponseUtil.setupSSEResponse(httpServletResponse);
            outputStream = httpServletResponse.getOutputStream();
            doStreamAction(httpServletRequest, outputStream);
        } catch (Exception e) {
            LogUtil.error("query stream data failed: " + e.getMessage(), e);
            // If the stream was never obtained there is nowhere to send the error, so only the log
            // records it.
            if (outputStream != null) {
                StreamResponseUtil.sendError(outputStream, "handle data failed: " + e.getMessage());
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LogUtil.error("close stream failed: " + e.getMessage(), e);
                }
            }
        }
    }

    private void doStreamAction(HttpServletRequest httpServletRequest, OutputStream writer) throws IOException {
        // 第三方应用白名单、管理员及数据中心权限检查
        ApiResult preCheck = AbstractDmoWebApiPlugin.preCheck(null);
        if (preCheck != null) {
            StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(preCheck));
            return;
        }
        String requestBody = readRequestBody(httpServletRequest);
        Map<String, Object> paramsMap;
        try {
            // A body that is not valid JSON yields one error event with a generic message instead
            // of an exception reaching doAction.
            paramsMap = JsonUtil.decodeFromString(requestBody, Map.class);
        } catch (Exception e) {
            LogUtil.error("parse body json failed: " + requestBody, e);
            ApiResult apiResult = new ApiResult();
            apiResult.setSuccess(false);
            apiResult.setMessage("Invalid request body");
            StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(apiResult));
            return;
        }
        queryData(paramsMap, writer);
    }

    private void queryData(Map<String, Object> paramsMap, OutputStream writer) throws IOException {
        // Both keys are optional, but a non-string value throws ClassCastException outside any
        // local try, so doAction reports it as a generic failure.
        String appNumber = (String)paramsMap.get("appNumber");
        String queryRouteKey = (String)paramsMap.get("queryRouteKey");

        // 从结构化参数构建SQL
        String sql;
        Object[] queryParams;
        try {
            // The builder returns SQL text plus a separate parameter array that is bound at
            // execution. Any error while reading the fields or building the SQL becomes an
            // input-parse error event and no query runs.
            StructuredQueryParam queryParam = StructuredQueryParam.fromMap(paramsMap);
            SafeSqlBuilder.PreparedSQL preparedSQL = SafeSqlBuilder.buildQuery(queryParam);
            sql = preparedSQL.getSql();
            queryParams = preparedSQL.getParams();
        } catch (Exception e) {
            ApiResult apiResult = new ApiResult();
            apiResult.setSuccess(false);
            apiResult.setMessage(e.getMessage());
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.INPUT_PARSE_ERROR.getCodeStr());
            StreamResponseUtil.sendError(writer, JsonUtil.encodeToString(apiResult));
            return;
        }

        DBRoute dbRouteByAppNumber;
        // An explicit queryRouteKey takes precedence; otherwise the route comes from the app's
        // metadata, which requires appNumber.
        if (queryRouteKey == null) {
            dbRouteByAppNumber = getDBRouteByAppNumber(appNumber);
        } else {
            dbRouteByAppNumber = DBRoute.of(queryRouteKey);
        }
        LogUtil.info("current appNumber is " + appNumber + ", queryRouteKey is " + queryRouteKey);
        // A fresh UUID with its dashes removed (32 hex characters) gives each query its own algo
        // key.
        String algoKey = UUID.randomUUID().toString().replaceAll("-", "");
        ApiResult apiResult = new ApiResult();
        try (DataSet rows = DB.queryDataSet(algoKey, dbRouteByAppNumber, sql, queryParams)) {
            getStreamData(rows, writer);
        } catch (Exception e) {
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.SQL_EXECUTE_EXCEPTION.getCodeStr());
            StreamResponseUtil.sendSSEData(writer, JsonUtil.encodeToString(apiResult));
        }
    }

    /**
     * 根据应用编码获取数据库路由
     */
    public static DBRoute getDBRouteByAppNumber(String appNumber) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        return DBRoute.of(appInfo.getDbRoute());
    }

    private void getStreamData(DataSet dataSet, OutputStream writer) throws IOException {
        // Each pass consumes at most one batch, and the loop stops once the data set is exhausted;
        // an empty result therefore sends only the finish event.
        while (dataSet.hasNext()) {
            List<Object[]> singleBatchData = getSingleBatchData(dataSet);
            ApiResult apiResult = new ApiResult();
            apiResult.setData(singleBatchData);
            apiResult.setMessage("success");
            apiResult.setSuccess(true);
            StreamResponseUtil.sendSSEData(writer, JsonUtil.encodeToString(apiResult));
        }

        // 结束标识
        ApiResult apiFinishResult = new ApiResult();
        apiFinishResult.setData(Collections.emptyList());
        apiFinishResult.setMessage("finished");
        apiFinishResult.setSuccess(true);
        StreamResponseUtil.sendSSEData(writer, JsonUtil.encodeToString(apiFinishResult));
    }

    /**
     * Reads rows until the batch size is reached or the data runs out, converting each column by
     * its SQL type. With the default size of 1000 and 2500 rows, successive calls return 1000,
     * 1000 and 500 rows. The size property is reread on every call.
     */
    private List<Object[]> getSingleBatchData(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        int colCount = fields.length;
        List<Object[]> result = new ArrayList<>(10);
        long defaultBatchSize =
            SystemPropertyUtil.getLong("qing.dw.stream.extract.batch.size", 1000L);
        long totalCount = 0;
        while (dataSet.hasNext()) {
            Row rowData = dataSet.next();
            Object[] data = new Object[fields.length];
            for (int i = 0; i < colCount; i++) {
                data[i] = convertRowDataType(rowData.get(i), fields[i]);
            }
            result.add(data);
            totalCount++;

            // This is an equality test after the increment, so a batch size of 0 or below never
            // matches and all remaining rows land in one batch.
            if (totalCount == defaultBatchSize) {
                break;
            }
        }
        return result;
    }

    /**
     * Lines are joined without their line breaks; whitespace between JSON tokens is insignificant,
     * so parsing is unaffected.
     */
    private String readRequestBody(HttpServletRequest request) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader =
                 request.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Normalises a column value for JSON output according to its SQL type; null stays null.
     */
    public static Object convertRowDataType(Object value, Field field) {
        if (value == null) {
            return null;
        }

        DataType fieldType = field.getDataType();
        switch (fieldType.getSqlType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                // True when the text parses as true in any case or the value is exactly the String
                // "1"; for example "TRUE" gives true, while "yes" gives false.
                return Boolean.parseBoolean(value.toString()) || "1".equals(value);
            case Types.TIMESTAMP:
            case Types.TIME:
            case Types.DATE:
                return TimestampPreprocessor.convert2Timestamp(value);
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                // Going through toString yields an exact decimal of the printed form; for example,
                // a Double 0.1 becomes 0.1 rather than its binary expansion.
                return new BigDecimal(value.toString());
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                // Integers are sent as strings, so large BIGINT values stay exact for clients that
                // read JSON numbers as doubles.
                return value.toString();
            default:
                return String.valueOf(value);
        }
    }
}
