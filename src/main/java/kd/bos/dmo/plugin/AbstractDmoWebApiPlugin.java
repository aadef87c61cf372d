/*
 * Shared access checks and process setup for the data-center web API plugins. Loading the class
 * registers a Redis cache strategy and makes the thread-pool manager wrap its pools and tasks with
 * the platform's thread life-cycle handling. preCheck runs three gates in order: the third-party
 * app whitelist, the admin-user check and the data-center permission. It returns the first failure
 * as an ApiResult, or null when every gate passes. The whitelist always holds DATA_CLOUD plus any
 * app codes listed in a system property.
 */
package kd.bos.dmo.plugin;

import com.kingdee.bos.qing.util.SystemPropertyUtil;
import com.kingdee.bos.qing.util.ThreadPoolManage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.strategy.CustomStrategyRegistrar;
import kd.bos.dmo.plugin.strategy.impl.RedisCacheFactoryStrategyImpl;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;

public abstract class AbstractDmoWebApiPlugin implements IBillWebApiPlugin {

    private static final String DEFAULT_ALLOWED_APP = "DATA_CLOUD";

    /**
     * System property holding extra allowed third-party app codes as a comma-separated list.
     */
    static final String ALLOWED_APPIDS_KEY = "qing.dc.allowed.appids";

    /**
     * 静态初始化模块
     */
    static {
        // Runs once when the class loads, so subclasses and callers of the static checks get this
        // setup before their first use.
        CustomStrategyRegistrar.register(new RedisCacheFactoryStrategyImpl());

        // Both whole pools and single runnables are wrapped, so tasks reach the life-cycle manager
        // however they are submitted.
        ThreadPoolManage.setExecutorService(new ThreadPoolManage.IExecutorServiceWrapper() {
            @Override
            public ExecutorService wrap(ExecutorService threadPool) {
                return ThreadLifeCycleManager.wrapExecutorService(threadPool);
            }

            @Override
            public Runnable wrapRunnable(Runnable runnable) {
                return ThreadLifeCycleManager.wrapRunnable(runnable);
            }
        });

    }

    /**
     * 校验第三方应用
     *
     * @return 校验失败返回错误结果，校验通过返回 null
     */
    public static ApiResult checkThirdAppPermission() {
        String api3rdAppId = RequestContext.get().getApi3rdAppId();
        // A request with no third-party app id, or a blank one, skips the whitelist entirely; null
        // lets the later gates decide.
        if (api3rdAppId == null || api3rdAppId.trim().isEmpty()) {
            return null;
        }
        // The id must be numeric; otherwise Long.valueOf throws NumberFormatException, which is
        // not caught here.
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(api3rdAppId));
        DynamicObject thirdApp = QueryServiceHelper.queryOne("third_app", "id,number",
            new QFilter[] {qFilter});
        // An id that matches no third_app record, or a record with a blank number, is refused as
        // unrecognised rather than let through.
        String appCode = (thirdApp != null) ? thirdApp.getString("number") : null;
        if (appCode == null || appCode.trim().isEmpty()) {
            ApiResult apiResult = new ApiResult();
            apiResult.setSuccess(false);
            String msg = ResManager.loadKDString("无法识别第三方应用信息", "DmoThirdAppNotFound",
                "bos-dmo-plugin", new Object[0]);
            apiResult.setMessage(msg);
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.CHECK_PERMISSION_ERROR.getCodeStr());
            return apiResult;
        }
        // Matching is exact and case-sensitive on the app number. For example, with the property
        // set to " A1 , ,B2" the set is {DATA_CLOUD, A1, B2}, and "a1" is refused.
        if (buildAllowedApps().contains(appCode)) {
            return null;
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(false);
        String msg = ResManager.loadKDString("第三方应用无访问权限，请联系管理员配置白名单",
            "DmoThirdAppNotAllowed", "bos-dmo-plugin", new Object[0]);
        apiResult.setMessage(msg);
        apiResult.setErrorCode(DmoSyncDBCenterErrorCode.CHECK_PERMISSION_ERROR.getCodeStr());
        return apiResult;
    }

    private static Set<String> buildAllowedApps() {
        Set<String> allowed = new HashSet<>();
        allowed.add(DEFAULT_ALLOWED_APP);
        String customConfig = SystemPropertyUtil.getString(ALLOWED_APPIDS_KEY, "");
        if (customConfig != null && !customConfig.trim().isEmpty()) {
            // Entries are trimmed and empty ones are skipped, so stray spaces or doubled commas
            // add nothing.
            for (String appId : customConfig.split(",")) {
                String trimmed = appId.trim();
                if (!trimmed.isEmpty()) {
                    allowed.add(trimmed);
                }
            }
        }
        return allowed;
    }

    /**
     * Only administrator users pass; unlike the other gates, this failure result sets no error
     * code.
     */
    protected static ApiResult preCheckPermission() {
        ApiResult apiResult = new ApiResult();
        RequestContext requestContext = RequestContext.get();
        long userID = requestContext.getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(userID);
        if (!adminUser) {
            apiResult.setData(null);
            String tips = ResManager.loadKDString("用户无权限", "DmoUserNotAdmin", "bos-dmo-plugin",
                new Object[0]);
            apiResult.setMessage(tips);
            apiResult.setSuccess(false);
            return apiResult;
        }
        return null;
    }

    /**
     * The params argument is never read, so callers may pass null. The whitelist runs first, so an
     * app outside the whitelist is refused before any user permission lookup happens.
     */
    protected static ApiResult preCheck(Map<String, Object> params) {
        // 第三方应用白名单检查
        ApiResult thirdAppCheck = checkThirdAppPermission();
        if (thirdAppCheck != null) {
            return thirdAppCheck;
        }
        // 管理员权限检查
        ApiResult permCheckResult = preCheckPermission();
        if (permCheckResult != null) {
            return permCheckResult;
        }
        boolean permission = checkDBCenterPermission();
        if (!permission) {
            ApiResult apiResult = new ApiResult();
            String tips = ResManager.loadKDString("该用户没有数据中心权限，请联系管理员添加权限", "noDBCenterPermission",
                "bos-dmo-plugin", new Object[0]);
            apiResult.setMessage(tips);
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.CHECK_PERMISSION_ERROR.getCodeStr());
            return apiResult;
        }
        return null;
    }

    /**
     * 实体前置校验，默认无需校验
     *
     * @return 校验失败返回错误结果，校验通过返回 null
     */
    public ApiResult preCheckEntity(Map<String, Object> params) {
        return null;
    }

    /**
     * Asks the permission service about the db_center_permission item of the sys app, for the
     * current user in the current organisation. Only a result of exactly 1 counts as granted.
     */
    protected static boolean checkDBCenterPermission() {
        // 获取当前用户id
        RequestContext requestContext = RequestContext.get();
        long userId = requestContext.getCurrUserId();
        // 获取当前组织id
        long orgId = requestContext.getOrgId();
        int permission = PermissionServiceHelper.checkPermission(userId, orgId, "sys",
            "db_center_permission", "47150e89000000ac");
        // 是否有权限，1为有权限，0为没有权限。
        return permission == 1;
    }

    /**
     * Mutable holder that pairs an approval flag with an explanatory message.
     */
    protected static class DmoVersionCheck {
        private boolean approved;
        private String msg;

        public DmoVersionCheck(boolean approved, String msg) {
            this.approved = approved;
            this.msg = msg;
        }

        public boolean isApproved() {
            return approved;
        }

        public void setApproved(boolean approved) {
            this.approved = approved;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
