/*
 * Enumerates the error codes for data center synchronization, each binding an int code to a
 * multilingual message bridge that resolves to text through getMLS. Codes 2010000 to 2010011 carry
 * the 201 prefix from the scheme above. INPUT_PARSE_ERROR instead carries 3010002 and the same
 * message key as MODEL_PARSE in DmoSyncEntityErrorCode.
 */
package kd.bos.dmo.plugin.exception;

import com.kingdee.bos.qing.common.i18n.Messages;
import com.kingdee.bos.qing.common.i18n.model.MultiLangEnumBridge;

import java.util.Locale;

/**
 * 服务类型-2 同步数据中心-01
 * 001、002...
 *
 * */
public enum DmoSyncDBCenterErrorCode implements ErrorCode {

    RUN_ERROR(2010000, new MultiLangEnumBridge("runError", "执行过程异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    CHECK_PERMISSION_ERROR(2010001, new MultiLangEnumBridge("checkPermissionError","用户没有数据中心权限", Messages.ProjectName.BOS_DMO_PLUGIN)),
    WRITE_JOB_JSON_ERROR(2010003, new MultiLangEnumBridge("writeJobJsonError", "写入JOB JSON文件异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    WRITE_LOG_FILE_ERROR(2010004, new MultiLangEnumBridge("writeLogFileError", "写入日志文件异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    STOP_TASK_ERROR(2010005, new MultiLangEnumBridge("stopTaskError", "停止作业异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    COPY_ZIP_ERROR(2010006, new MultiLangEnumBridge("copyZipError", "复制zip包异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    DATABASE_OPERATION_EXCEPTION(2010007, new MultiLangEnumBridge("databaseOperationException", "数据库操作异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    SQL_EXECUTE_EXCEPTION(2010008, new MultiLangEnumBridge("sqlExecuteException", "SQL执行异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    APP_NOT_INIT(2010009, new MultiLangEnumBridge("appNotInit", "应用初始化未完成", Messages.ProjectName.BOS_DMO_PLUGIN)),
    EXTRACT_DB_CENTER_DATA_ERROR(2010010, new MultiLangEnumBridge("extractDBCenterDataFailed","抽取数据中心数据失败", Messages.ProjectName.BOS_DMO_PLUGIN)),
    APP_NOT_EXISTED(2010011, new MultiLangEnumBridge("appNotExisted", "应用不存在或已被删除", Messages.ProjectName.BOS_DMO_PLUGIN)),
    /**
     * Matches MODEL_PARSE in DmoSyncEntityErrorCode in both number and message key, so getCode
     * returns 3010002 for either.
     */
    INPUT_PARSE_ERROR(3010002, new MultiLangEnumBridge("modelParse", "模型解析异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    ;

    private final int code;
    private final MultiLangEnumBridge description;

    DmoSyncDBCenterErrorCode(int code, MultiLangEnumBridge description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getCodeStr() {
        // Decimal text of the code, for example "2010007" for DATABASE_OPERATION_EXCEPTION.
        return this.code + "";
    }

    @Override
    public String getDescription() {

        return this.description.getMLS();
    }

    @Override
    public String toString() {
        // Formats with Locale.ROOT so the number does not follow the default locale. %s prints the
        // bridge object, not the getMLS text from getDescription.
        return String.format(Locale.ROOT, "Code:[%d], Description:[%s]. ", this.code, description);
    }
}
