/*
 * Base web API plugin that forwards a request's parameter map to a remote dmo business service and
 * wraps the reply. doCustomService first runs the parent's shared preCheck gates. It then invokes
 * the service method named by getDmoServiceMethodName, decodes the returned bytes as UTF-8 JSON
 * and copies the reply's data field into a successful ApiResult. Any exception on that path
 * becomes a failed result carrying the run-error code.
 */
package kd.bos.dmo.plugin;

import java.io.Serializable;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;

public abstract class AbstractDmoDBCenterPlugin extends AbstractDmoWebApiPlugin {

    private static Log logger = LogFactory.getLog(AbstractDmoDBCenterPlugin.class);

    public static final String KSQL_DIALECT = "/*dialect*/";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return processDmoService(params, getDmoServiceMethodName());
    }

    /**
     * Subclasses override this to choose the remote method; the empty default is passed to the
     * dispatch call unchanged.
     */
    protected String getDmoServiceMethodName() {
        return "";
    }

    /**
     * Looks up the app in the metadata cache and builds a route from the route key configured on
     * it.
     */
    public static DBRoute getDBRouteByAppNumber(String appNumber) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        return DBRoute.of(appInfo.getDbRoute());
    }

    private ApiResult processDmoService(Map<String, Object> params, String methodName) {
        ApiResult preCheck = super.preCheck(params);
        if (preCheck != null) {
            return preCheck;
        }
        ApiResult apiResult = new ApiResult();
        try {
            // The remote call must return a byte array; any other type makes the cast throw, and
            // the catch below turns that into a failed result.
            byte[] bytes =
                (byte[])DispatchServiceHelper.invokeBizService("data", "dmo", "DataMiddleOfficeService", methodName,
                    new Object[] {params});
            String res = new String(bytes, "UTF-8");
            ResponseSuccessWrap wrap = JSONUtils.cast(res, ResponseSuccessWrap.class);
            Object data = wrap.getData();
            apiResult.setData(data);
            apiResult.setMessage("success");
            apiResult.setSuccess(true);
            return apiResult;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.RUN_ERROR.getCodeStr());
            return apiResult;
        }
    }

    /**
     * Mirrors the reply JSON so that its data field can be read back and handed to the caller
     * untouched.
     */
    static class ResponseSuccessWrap implements Serializable {

        private static final long serialVersionUID = 3005707534739327457L;

        public ResponseSuccessWrap() {
            super();
        }

        public ResponseSuccessWrap(Object data) {
            super();
            setData(data);
        }

        private Object data;

        public final void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }
}
