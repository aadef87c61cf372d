/*
 * Serves the getUsableEntities plugin call by listing every table on the database route of a given
 * app. It only does this when the DataCloud parameter is true and otherwise hands the request to
 * the parent plugin. Failures never propagate as exceptions; they come back as an unsuccessful
 * ApiResult with an error code.
 */
package kd.bos.dmo.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;

/**
 * 查询数据中心的实体信息
 *
 */
public class DmoGetUsableEntitiesPlugin extends AbstractDmoDBCenterPlugin {

    public static final String METHOD_NAME = "getUsableEntities";

    protected String getDmoServiceMethodName() {
        return METHOD_NAME;
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // String.valueOf turns a missing key into "null", which parseBoolean reads as false, so
        // only the text "true" in any case takes the table-listing path.
        String dataCloudStr = String.valueOf(params.get("DataCloud"));
        boolean isDataCloud = Boolean.parseBoolean(dataCloudStr);
        if (!isDataCloud) {
            return super.doCustomService(params);
        }
        String appNumber = (String) params.get("appNumber");
        return getAllTables(appNumber);
    }

    public static ApiResult getAllTables(String appNumber) {
        ApiResult apiResult = new ApiResult();
        try {
            // The route comes from getDBRouteByAppNumber, and the table names are read from that
            // route.
            DBRoute dbRouteByAppNumber = getDBRouteByAppNumber(appNumber);
            List<String> tables = DB.getTables(dbRouteByAppNumber);
            apiResult.setMessage("success");
            apiResult.setSuccess(true);
            apiResult.setData(tables);
            return apiResult;
        } catch (Exception e) {
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            if (e instanceof KDException && "bos.appMetaDataNotExist".equals(((KDException) e).getErrorCode().getCode())) {
                // 应用不存在
                apiResult.setErrorCode(DmoSyncDBCenterErrorCode.APP_NOT_EXISTED.getCodeStr());
            } else {
                // Any other failure, including a failing route lookup or table query, is reported
                // as a SQL execution error.
                apiResult.setErrorCode(DmoSyncDBCenterErrorCode.SQL_EXECUTE_EXCEPTION.getCodeStr());
            }
        }
        return apiResult;
    }
}
