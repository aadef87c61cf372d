/*
 * Lists the database instances available to the current account, or, when the DataCloud parameter
 * is true, describes the single database behind one app. The default path turns the account's
 * instances into DBInstanceInfo entries, deduplicated by instance and type. It gathers every route
 * key seen for each instance, then gives each entry the first of those keys that has a display
 * name in the login service's database list, together with that name. The DataCloud path resolves
 * the app's route and returns its database name, route key and converted type as a JSON string.
 */
package kd.bos.dmo.plugin;

import com.kingdee.bos.qing.util.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.util.DBAdapterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DmoGetDBInstanceListPlugin extends AbstractDmoDBCenterPlugin {
	private static Log logger = LogFactory.getLog(DmoGetDBInstanceListPlugin.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// Check the source app, to determine if it is OK to continue
		ApiResult preCheck = super.preCheck(params);
		if (preCheck != null) {
			return preCheck;
		}

		// 数据中心，调用服务获取数据库列表
        boolean isDataCloud = Boolean.parseBoolean(String.valueOf(params.get("DataCloud")));
		// This branch sits outside the try below, so an exception while resolving the app's route
		// is thrown to the caller instead of becoming a failed result.
		if(isDataCloud){
			// 获取数据中心的库
			return this.getDBInstanceByAppNumber(params);
		}

		// 登录云，调用服务获取数据库列表
		ApiResult apiResult = new ApiResult();
		try {
			RequestContext requestContext = RequestContext.get();
			Account account = AccountUtils.getCorrectAccount(requestContext.getAccountId(),requestContext.getTenantId());
			List<DBObject> dbObjectList = LoginMCService.create().getDbInstanceList(requestContext.getAccountId());
			// Maps database number to display name; if a number appears twice, the later name
			// wins.
			Map<String,String> dbNumberNameMap = new HashMap<>(dbObjectList.size());
			for(DBObject dbObject : dbObjectList){
				dbNumberNameMap.put(dbObject.getNumber(), dbObject.getName());
			}
			List<DBInstance> list = account.getDBInstanceList();
			Set<DBInstanceInfo> infos = new HashSet<>(list.size());
			Map<String,List<String>> dbInstanceRouteKeyMap = new HashMap<>(16);
			for (DBInstance dbInstance : list) {
				// Route keys are grouped by instance string alone, in list order, so two types
				// sharing an instance string share one list.
				if(null == dbInstanceRouteKeyMap.get(dbInstance.getDBInsatnce())){
					dbInstanceRouteKeyMap.put(dbInstance.getDBInsatnce(),new ArrayList<>(16));
				}
				dbInstanceRouteKeyMap.get(dbInstance.getDBInsatnce()).add(dbInstance.getRouteKey());
				DBInstanceInfo info = new DBInstanceInfo(dbInstance.getRouteKey(),dbInstance.getDBInsatnce(),dbInstance.getDbtype());
				// The set keeps the first entry for each instance and type pair; later route keys
				// for that pair are recorded only in the map.
				infos.add(info);
			}
			// Example: instance "i1" has route keys [a, b], and only b is in the name map as
			// "DB-B", so the entry ends with route key b and name "DB-B". When no key has a name,
			// it keeps key a and a null name.
			for(DBInstanceInfo dbInstanceInfo : infos){
				List<String> routeKeyList = dbInstanceRouteKeyMap.get(dbInstanceInfo.getDbInstance());
				for(String routeKey : routeKeyList){
					if(dbNumberNameMap.get(routeKey) != null){
						// Changing name and route key while the entry is in the HashSet keeps the
						// set consistent, because hashCode and equals read only dbInstance and
						// dbType.
						dbInstanceInfo.setDbName(dbNumberNameMap.get(routeKey));
						dbInstanceInfo.setRouteKey(routeKey);
						break;
					}
				}
			}
			apiResult.setData(infos);
			apiResult.setMessage("success");
			apiResult.setSuccess(true);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			apiResult.setMessage(e.getMessage());
			apiResult.setSuccess(false);
			apiResult.setErrorCode(DmoSyncDBCenterErrorCode.RUN_ERROR.getCodeStr());
		}
		return apiResult;
	}

	static class DBInstanceInfo implements Serializable {
		private static final long serialVersionUID = 8556778588752992607L;
		private String routeKey;
		private String dbInstance;
		private String dbType;
		private String dbName;

		public DBInstanceInfo() {

		}

		public DBInstanceInfo(String routeKey, String dbInstance, String dbType) {
			this.routeKey = routeKey;
			this.dbInstance = dbInstance;
			this.dbType = dbType;
		}

		public String getRouteKey() {
			return routeKey;
		}

		public void setRouteKey(String routeKey) {
			this.routeKey = routeKey;
		}

		public String getDbInstance() {
			return dbInstance;
		}

		public void setDbInstance(String dbInstance) {
			this.dbInstance = dbInstance;
		}

		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public String getDbName() {
			return dbName;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (this == obj) {
				return true;
			}
			// Two entries are equal when instance and type match, whatever their route key or
			// name.
			if (obj instanceof DBInstanceInfo) {
				DBInstanceInfo info = (DBInstanceInfo) obj;
				if (info.dbInstance.equals(this.dbInstance) && info.dbType.equals(this.dbType)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, as a HashSet requires.
			return Arrays.asList(this.dbInstance, this.dbType).hashCode();
		}

	}

	private ApiResult getDBInstanceByAppNumber(Map<String,Object> params){
		// 按应用编码获取数据库信息
		String appNumber = (String)params.get("appNumber");
		ApiResult apiResult = new ApiResult();
		apiResult.setMessage("success");
		apiResult.setSuccess(true);
		DBRoute dbRoute = this.getDBRouteByAppNumber(appNumber);
		DBType dbType = DB.getDBType(dbRoute);
		// 使用 databaseName
		String databaseName = DB.getDatabaseName(dbRoute);
		DBInstanceInfo instanceInfo = new DBInstanceInfo();
		instanceInfo.setDbName(databaseName);
		instanceInfo.setRouteKey(dbRoute.getRouteKey());
		instanceInfo.setDbType(DBAdapterUtil.dbTypeConverter.get(dbType));
		// Unlike the default path, which returns the Set itself, this path returns a JSON string,
		// and its dbInstance is left null.
		apiResult.setData(JsonUtil.encodeToString(instanceInfo));
		return apiResult;
	}
}
