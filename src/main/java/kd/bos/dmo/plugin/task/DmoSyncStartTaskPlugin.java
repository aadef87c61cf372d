/*
 * Service entry that registers a sync task and returns the new task's id in an API result. It
 * first defers to the inherited preCheck. It then refuses with APP_NOT_INIT until
 * DmoInitializeHelper reports that initialization is finished, and only after that passes the
 * request map to StartTaskHandler.addTask. Domain exceptions become failed results carrying their
 * own error code; any other exception is logged and wrapped by ApiResult.ex.
 */
package kd.bos.dmo.plugin.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dmo.plugin.DmoInitializeHelper;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterException;
import kd.bos.dmo.plugin.task.handler.StartTaskHandler;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DmoSyncStartTaskPlugin extends AbstractDmoTaskPlugin {

    private static Log logger = LogFactory.getLog(DmoSyncStartTaskPlugin.class);

    private StartTaskHandler startTaskHandler;

    /**
     * Created on first use and then reused for every later call on this plugin instance.
     */
    private StartTaskHandler getStartTaskHandler() {
        if (startTaskHandler == null)
            this.startTaskHandler = new StartTaskHandler();

        return this.startTaskHandler;
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
         // A non-null result from the shared checks is returned unchanged, so neither the
         // initialization check nor task creation runs.
         ApiResult preCheck = super.preCheck(map);
         if (preCheck != null) {
             return preCheck;
         }

        ApiResult apiResult = new ApiResult();
        boolean initializationFinished = DmoInitializeHelper.isInitializationFinished();
        logger.info("DmoInitializeHelper.isInitializationFinished() is {}", initializationFinished);
        if (!initializationFinished) {
            String errorTips = DmoSyncDBCenterErrorCode.APP_NOT_INIT.getDescription();
            apiResult.setMessage(errorTips);
            apiResult.setSuccess(false);
            apiResult.setErrorCode(DmoSyncDBCenterErrorCode.APP_NOT_INIT.getCodeStr());
            return apiResult;
        }

        try {
            long taskId = getStartTaskHandler().addTask(map);

            Map<String, Object> data = new HashMap<>();
            // The response data is a map with the single key taskId, holding the id that addTask
            // returned.
            data.put("taskId", taskId);
            apiResult.setData(data);

            apiResult.setMessage("success");
            apiResult.setSuccess(true);
            logger.info("API return");
            return apiResult;

        } catch (DmoSyncDBCenterException e) {
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            apiResult.setErrorCode(e.getErrorCode().getCodeStr());
            return apiResult;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return ApiResult.ex(e, false);
        }

    }
}
