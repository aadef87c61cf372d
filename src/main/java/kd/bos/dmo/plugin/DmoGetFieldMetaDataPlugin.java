/*
 * Returns column metadata for one table in the database that serves a given app. After the shared
 * pre-check it resolves the route from appNumber, asks DB for the field info of tableName, and
 * returns that list. Any failure becomes a failed result whose error code separates a missing app
 * from every other problem.
 */
package kd.bos.dmo.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DmoGetFieldMetaDataPlugin extends AbstractDmoDBCenterPlugin {
	private static Log logger = LogFactory.getLog(DmoGetFieldMetaDataPlugin.class);
	public static final String METHOD_NAME="getDesigntimeDataObject";


	@Override
	protected String getDmoServiceMethodName() {
		return METHOD_NAME;
	}

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// Check the source app, to determine if it is OK to continue
		ApiResult preCheck = super.preCheck(params);
		if (preCheck != null) {
			return preCheck;
		}
		// 数据中心，获取元数据
		return this.getDataCloudMetaData(params);
	}

	private ApiResult getDataCloudMetaData(Map<String, Object> params) {
		ApiResult apiResult = new ApiResult();
		try {
			String appNumber = (String) params.get("appNumber");
			String tableName = (String)params.get("tableName");
			DBRoute dbRoute = this.getDBRouteByAppNumber(appNumber);
			List<FieldInfo> fieldInfo = DB.getFieldInfo(dbRoute, tableName);

			apiResult.setMessage("success");
			apiResult.setSuccess(true);
			apiResult.setData(fieldInfo);

		} catch (Exception e) {
			apiResult.setMessage(e.getMessage());
			apiResult.setSuccess(false);
			// Only a KDException with the error code "bos.appMetaDataNotExist" maps to
			// APP_NOT_EXISTED; every other failure, including route resolution errors, maps to
			// SQL_EXECUTE_EXCEPTION.
			if (e instanceof KDException) {
				// 应用元数据不存在
				KDException kde = (KDException) e;
				if ("bos.appMetaDataNotExist".equals(kde.getErrorCode().getCode())) {
					apiResult.setErrorCode(DmoSyncDBCenterErrorCode.APP_NOT_EXISTED.getCodeStr());
				} else {
					apiResult.setErrorCode(DmoSyncDBCenterErrorCode.SQL_EXECUTE_EXCEPTION.getCodeStr());
				}
			} else {
				apiResult.setErrorCode(DmoSyncDBCenterErrorCode.SQL_EXECUTE_EXCEPTION.getCodeStr());
			}
		}
		return apiResult;
	}
}
