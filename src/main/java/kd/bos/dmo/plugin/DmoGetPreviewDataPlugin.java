/*
 * Answers preview requests against one table with either the matching rows or their count. Both
 * paths follow the same order: pre-check, route resolution, a fresh algoKey, parsing into
 * StructuredQueryParam, then execution of the SQL and parameters that SafeSqlBuilder prepares.
 * Each DataSet is closed by try-with-resources. Failures after route resolution become a result
 * with SQL_EXECUTE_EXCEPTION, while a missing route argument is thrown to the caller.
 */
package kd.bos.dmo.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.model.StructuredQueryParam;
import kd.bos.dmo.plugin.util.SafeSqlBuilder;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Retrieves preview data from a database table using a structured query interface.
 *
 * The request parameters are parsed into a {@link StructuredQueryParam}, turned into a
 * parameterized SQL statement by {@link SafeSqlBuilder}, executed via {@link DB#queryDataSet},
 * and the result is returned as either:
 *   - A list of data rows (when countData = false), or
 *   - The total count of matching records (when countData = true).
 *
 * The database route is resolved from 'appNumber', or from 'routeKey' when no app number is given.
 *
 * @see StructuredQueryParam
 * @see SafeSqlBuilder
 * @see DB#queryDataSet
 */
public class DmoGetPreviewDataPlugin extends AbstractDmoDBCenterPlugin {

    private static Log logger = LogFactory.getLog(DmoGetPreviewDataPlugin.class);
    public static final String METHOD_NAME = "getPreviewData";

    /**
     * Returns the service method name of this plugin.
     *
     * @return the constant "getPreviewData"
     */
    @Override
    protected String getDmoServiceMethodName() {
        return METHOD_NAME;
    }

    /**
     * Dispatches to either data preview or count query based on the 'countData' flag.
     *
     * @param params the request parameters
     * @return API result wrapping either raw data rows or a count
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Validate request and source app existence
        ApiResult preCheck = super.preCheck(params);
        if (preCheck != null) {
            return preCheck;
        }

        // Extract countData flag (default false)
        boolean countData = Boolean.parseBoolean(String.valueOf(params.get("countData")));

        // A missing or non-"true" value selects the row preview, so only a case-insensitive "true"
        // runs the count query.
        if (countData) {
            return getDataCount(params);
        } else {
            return getPreviewData(params);
        }
    }

    // 解析 DBRoute
    private DBRoute resolveDBRoute(Map<String, Object> params) {
        String appNumber = (String) params.get("appNumber");
        // appNumber wins when both are given, and empty strings count as absent: appNumber "" with
        // routeKey "r1" resolves to DBRoute.of("r1").
        if (appNumber != null && !appNumber.isEmpty()) {
            return getDBRouteByAppNumber(appNumber);
        }
        String routeKey = (String) params.get("routeKey");
        if (routeKey != null && !routeKey.isEmpty()) {
            return DBRoute.of(routeKey);
        }
        // Both callers resolve the route before their try block, so this exception is thrown to
        // the caller instead of becoming a failed ApiResult.
        throw new IllegalArgumentException("Either 'appNumber' or 'routeKey' must be provided");
    }


    /**
     * Executes a preview query and returns the resulting rows.
     *
     * Workflow:
     *   1. Resolve target database route.
     *   2. Generate a unique algoKey for the query.
     *   3. Parse request into StructuredQueryParam.
     *   4. Build parameterized query via SafeSqlBuilder.
     *   5. Execute query using DB.queryDataSet with parameter substitution.
     *   6. Convert DataSet to a list of Object[] rows.
     *   7. Return as ApiResult with success flag and data list.
     *
     * @param params raw request parameters
     * @return ApiResult containing List<Object[]> rows on success, or error message on failure
     */
    private ApiResult getPreviewData(Map<String, Object> params) {
        DBRoute dbRoute = resolveDBRoute(params);
        // Dashes are stripped, giving a new 32-character key for every query.
        String algoKey = UUID.randomUUID().toString().replaceAll("-", "");
        ApiResult apiResult = new ApiResult();

        try {
            // Parse request into structured query
            StructuredQueryParam queryParam = StructuredQueryParam.fromMap(params);

            // Build SQL with placeholders (?) and parameter values
            SafeSqlBuilder.PreparedSQL preparedSQL = SafeSqlBuilder.buildQuery(queryParam);

            // Execute parameterized query; the DataSet is closed afterwards
            try (DataSet rows = DB.queryDataSet(algoKey, dbRoute, preparedSQL.getSql(), preparedSQL.getParams())) {
                // Convert DataSet to List<Object[]> for JSON serialization
                List<Object[]> singleBatchData = getSingleBatchData(rows);

                apiResult.setMessage("success");
                apiResult.setSuccess(true);
                apiResult.setData(singleBatchData);
                // Returning inside try-with-resources closes the DataSet first; the rows are
                // already copied into arrays, so the result does not depend on it.
                return apiResult;
            }
        } catch (Exception e) {
            // Handle all exceptions: parsing, validation, SQL execution
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.SQL_EXECUTE_EXCEPTION.getCodeStr());
            return apiResult;
        }
    }

    /**
     * Executes a count query to get the total number of matching records.
     *
     * Same structured query parsing as getPreviewData, but builds the SQL with
     * SafeSqlBuilder.buildCountQuery and reads a single numeric result.
     *
     * @param params raw request parameters
     * @return ApiResult with the count as String in data field
     */
    private ApiResult getDataCount(Map<String, Object> params) {
        DBRoute dbRoute = resolveDBRoute(params);
        String algoKey = UUID.randomUUID().toString().replaceAll("-", "");
        ApiResult apiResult = new ApiResult();

        try {
            StructuredQueryParam queryParam = StructuredQueryParam.fromMap(params);
            SafeSqlBuilder.PreparedSQL preparedSQL = SafeSqlBuilder.buildCountQuery(queryParam);

            try (DataSet rows = DB.queryDataSet(algoKey, dbRoute, preparedSQL.getSql(), preparedSQL.getParams())) {
                // Stays 0 when the count query returns no row.
                long count = 0;
                if (rows.hasNext()) {
                    Row rowData = rows.next();
                    // Only the first column of the first row is read, and it must be a Long; any
                    // other type throws ClassCastException, which the catch turns into a failed
                    // result.
                    count = (Long) rowData.get(0);
                }

                apiResult.setMessage("success");
                apiResult.setSuccess(true);
                apiResult.setData(String.valueOf(count)); // Return as string
                return apiResult;
            }
        } catch (Exception e) {
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.SQL_EXECUTE_EXCEPTION.getCodeStr());
            return apiResult;
        }
    }

    /**
     * Converts a DataSet into a List of Object arrays.
     *
     * Each row is represented as Object[] where indices correspond to the column order.
     * Null values are preserved as Java null.
     *
     * @param dataSet the result set from DB.queryDataSet
     * @return list of Object[] where each element = one row
     */
    private List<Object[]> getSingleBatchData(DataSet dataSet) {
        // Columns are read once from the row metadata, so every row array has the same length and
        // order.
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        int colCount = fields.length;

        List<Object[]> result = new ArrayList<>(10);

        // Every returned row is copied into memory in one list before the result is built.
        while (dataSet.hasNext()) {
            Row rowData = dataSet.next();
            Object[] data = new Object[fields.length];

            for (int i = 0; i < colCount; i++) {
                // Index i follows the column order of the row metadata, and null column values
                // stay null.
                data[i] = rowData.get(i);
            }
            result.add(data);
        }

        return result;
    }
}
