/*
 * Starts a DataX sync task. addTask takes the DataX job description from the request key "job" (a
 * JSON object), gives the task a new id and a folder <dmo.datax.home>/tasks/<taskId>, and writes
 * the job there as job.json. The DataX process then runs in the long-task pool: the command from
 * the setting dmo.datax.command with the job file as its last argument, its output and errors
 * copied line by line into task.log next to the job. addTask returns as soon as the run is
 * queued, so a failing run shows only in the task log and the server log.
 */
package kd.bos.dmo.plugin.task.handler;

import com.kingdee.bos.qing.util.SystemPropertyUtil;
import com.kingdee.bos.qing.util.ThreadPoolManage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dmo.plugin.exception.DmoSyncDBCenterException;
import kd.bos.dmo.plugin.exception.DmoSyncEntityErrorCode;
import kd.bos.dmo.plugin.util.DmoFileReadWriteUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 同步作业启动处理器
 */
public class StartTaskHandler {

    private static Log logger = LogFactory.getLog(StartTaskHandler.class);

    /**
     * The job description is read from this request key.
     */
    public static final String JOB_KEY = "job";

    /**
     * Read once at class load, like the other settings of this plug-in.
     */
    private static final String DATAX_HOME = SystemPropertyUtil.getString("dmo.datax.home",
        System.getProperty("java.io.tmpdir") + File.separator + "dmo-datax");

    /**
     * Split on whitespace; the default runs the stand-in launcher relative to the working folder.
     */
    private static final String DATAX_COMMAND = SystemPropertyUtil.getString("dmo.datax.command",
        "bash stubs/datax/datax.sh");

    /**
     * Task ids count up from the start time in milliseconds, so they stay unique across restarts.
     */
    private static final AtomicLong TASK_ID = new AtomicLong(System.currentTimeMillis());

    public long addTask(Map<String, Object> params) {
        Object job = params.get(JOB_KEY);
        if (!(job instanceof Map)) {
            throw DmoSyncDBCenterException.asDmoSyncDBCenterException(DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION,
                DmoSyncEntityErrorCode.PARAMS_MISSING_EXCEPTION.getDescription() + ": " + JOB_KEY, null);
        }

        long taskId = TASK_ID.incrementAndGet();
        File taskDir = new File(DATAX_HOME, "tasks" + File.separator + taskId);
        // 目录创建失败时由写入JOB JSON报错
        taskDir.mkdirs();
        String jobPath = new File(taskDir, "job.json").getPath();
        String logPath = new File(taskDir, "task.log").getPath();
        DmoFileReadWriteUtil.writeJson(jobPath, job);
        logger.info("datax job json written: {}", jobPath);

        List<String> command = new ArrayList<>(Arrays.asList(DATAX_COMMAND.trim().split("\\s+")));
        command.add(jobPath);
        ThreadPoolManage.submit(ThreadPoolManage.QingThreadPoolName.QING_LONG_TIME_TASK_HANDLER,
            () -> runDataX(taskId, command, logPath));
        return taskId;
    }

    private void runDataX(long taskId, List<String> command, String logPath) {
        try {
            logger.info("start datax task: {}", taskId);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            DmoFileReadWriteUtil.writeFile(logPath, process.getInputStream());
            logger.info("datax task " + taskId + " exit code: {}", process.waitFor());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("datax task " + taskId + " interrupted", e);
        } catch (Exception e) {
            logger.error("datax task " + taskId + " failed: " + e.getMessage(), e);
        }
    }
}
