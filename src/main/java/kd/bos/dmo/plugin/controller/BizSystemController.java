/*
 * Exposes three POST OpenAPI endpoints under the dmo controller: start an entity extraction, start
 * a data-center extraction, and return one page of extracted data as bytes. Each endpoint first
 * runs the third-app permission check, then delegates to a starter or fetcher and converts its
 * ApiResult into a CustomApiResult, carrying the error code and message over on failure. Any
 * exception is logged and returned as a generic error code with the exception message. Loading the
 * class registers the Redis cache strategy and makes the shared thread pool wrap its executor and
 * tasks.
 */
package kd.bos.dmo.plugin.controller;

import com.kingdee.bos.qing.openapi.dw.ApiResponse;
import com.kingdee.bos.qing.util.LogUtil;
import com.kingdee.bos.qing.util.ThreadPoolManage;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dmo.plugin.AbstractDmoWebApiPlugin;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.strategy.CustomStrategyRegistrar;
import kd.bos.dmo.plugin.strategy.impl.RedisCacheFactoryStrategyImpl;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 业务系统分页取数OpenAPI
 *
 */
@ApiController(value = "dmo",desc = "业务系统分页取数OpenAPI")
public class BizSystemController {
    static {
        // 注册redis缓存策略，并让线程池中的任务带上请求上下文
        CustomStrategyRegistrar.register(new RedisCacheFactoryStrategyImpl());

        // Both whole pools and single Runnables pass through ThreadLifeCycleManager, so work is
        // wrapped the same way however it is submitted. This runs once per class load and does not
        // read the dmo.cache.strategy property used by DmoInitializeHelper.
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

    @ApiPostMapping(value = "/startExtractEntityData", desc = "开始抽取实体数据")
    public CustomApiResult<String> startExtractEntityData(@ApiRequestBody Map<String, Object> queryParam) {
        try {
            ApiResult thirdAppCheck = AbstractDmoWebApiPlugin.checkThirdAppPermission();
            // A non-null result means the caller was rejected; its error code and message are
            // passed back unchanged.
            if (thirdAppCheck != null) {
                return CustomApiResult.fail(String.valueOf(thirdAppCheck.getErrorCode()), thirdAppCheck.getMessage());
            }

            EntityDataExtractStarter extractStarter = new EntityDataExtractStarter();
            ApiResult start = extractStarter.start(queryParam);
            if (start.getSuccess()) {
                // String.valueOf turns a null payload into the text "null".
                String data = String.valueOf(start.getData());
                return CustomApiResult.success(data);
            } else {
                return CustomApiResult.fail(
                        String.valueOf(start.getErrorCode()),
                        start.getMessage()
                );
            }
        } catch (Exception e) {
            // Exceptions never escape: the generic ERROR code is returned with the exception's
            // message, which may be null.
            LogUtil.error("startExtractEntityData error:", e);
            return CustomApiResult.fail(
                    String.valueOf(ApiResponse.ApiCode.ERROR.getCode()),
                    e.getMessage()
            );
        }


    }

    @ApiPostMapping(value = "/startExtractDBCenterData", desc = "开始抽取数据中心数据")
    public CustomApiResult<String> startExtractDBCenterData(@ApiRequestBody Map<String, Object> queryParam) {
        try {
            ApiResult thirdAppCheck = AbstractDmoWebApiPlugin.checkThirdAppPermission();
            if (thirdAppCheck != null) {
                return CustomApiResult.fail(String.valueOf(thirdAppCheck.getErrorCode()), thirdAppCheck.getMessage());
            }

            // 校验当前登录用户是否具备同步数据中心的权限
            if (!checkDBCenterPermission()) {
                // This check runs after the third-app check and before any extraction object is
                // created, so a user without data-center rights gets a localized message with
                // CHECK_PERMISSION_ERROR and nothing is started.
                String tips = ResManager.loadKDString("该用户没有数据中心权限，请联系管理员添加权限", "noDBCenterPermission", "bos-dmo-plugin");
                return CustomApiResult.fail(
                        DmoSyncDBCenterErrorCode.CHECK_PERMISSION_ERROR.getCodeStr(),
                        tips
                );
            }


            DBCenterDataExtractStarter extractStarter = new DBCenterDataExtractStarter();
            ApiResult start = extractStarter.start(queryParam);
            if (start.getSuccess()) {
                String data = String.valueOf(start.getData());
                return CustomApiResult.success(data);
            } else {
                return CustomApiResult.fail(
                        String.valueOf(start.getErrorCode()),
                        start.getMessage()
                );
            }
        } catch (Exception e) {
            LogUtil.error("query dw table meta error:", e);
            return CustomApiResult.fail(
                    String.valueOf(ApiResponse.ApiCode.ERROR.getCode()),
                    e.getMessage()
            );
        }
    }


    @ApiPostMapping(value = "/getDataByPageIndex", desc = "获取分页数据")
    public CustomApiResult<byte[]> getPageData(@ApiRequestBody Map<String, Object> queryParam) {
        try {
            ApiResult thirdAppCheck = AbstractDmoWebApiPlugin.checkThirdAppPermission();
            if (thirdAppCheck != null) {
                return CustomApiResult.fail(String.valueOf(thirdAppCheck.getErrorCode()), thirdAppCheck.getMessage());
            }

            PageDataFetcher fetcher = new PageDataFetcher();
            ApiResult apiResult = fetcher.getData(queryParam);
            if (apiResult.getSuccess()) {
                // On success the payload must be a byte array, or the cast throws and the catch
                // block turns it into an error response; the fetcher's message is kept with the
                // data.
                byte[] data = (byte[]) apiResult.getData();
                CustomApiResult<byte[]> success = CustomApiResult.success(data);
                success.setMessage(apiResult.getMessage());
                return success;
            } else {
                return CustomApiResult.fail(
                        String.valueOf(apiResult.getErrorCode()),
                        apiResult.getMessage()
                );
            }
        } catch (Exception e) {
            LogUtil.error("query dw table meta error:", e);
            return CustomApiResult.fail(
                    String.valueOf(ApiResponse.ApiCode.ERROR.getCode()),
                    e.getMessage()
            );
        }
    }


    /**
     * 校验数据中心权限
     */
    private boolean checkDBCenterPermission() {
        // 获取用户id
        RequestContext requestContext = RequestContext.get();
        // User and organization come from the request context of the current call, so the check
        // applies to whoever made this request.
        long userId = requestContext.getCurrUserId();
        long orgId = requestContext.getOrgId();

        // 校验权限，返回1表示有权限
        int permission = PermissionServiceHelper.checkPermission(userId, orgId, "sys", "db_center_permission", "47150e89000000ac");
        // PermissionServiceHelper signals a grant with 1; every other value is treated as denied.
        return permission == 1;
    }

}
