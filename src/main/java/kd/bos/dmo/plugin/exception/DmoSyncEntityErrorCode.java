/*
 * Defines the error codes for missing parameters, entity listing, model parsing, entity preview,
 * date parsing and menu permission checks. Each is a 301-prefixed int paired with a multilingual
 * message bridge that getDescription reads.
 */
package kd.bos.dmo.plugin.exception;

import com.kingdee.bos.qing.common.i18n.Messages;
import com.kingdee.bos.qing.common.i18n.model.MultiLangEnumBridge;

import java.util.Locale;

public enum DmoSyncEntityErrorCode implements ErrorCode {

    PARAMS_MISSING_EXCEPTION(3010000, new MultiLangEnumBridge("paramsMissingException", "缺少必要的参数", Messages.ProjectName.BOS_DMO_PLUGIN)),
    GET_ENTITY_EXCEPTION(3010001, new MultiLangEnumBridge("getEntityException","获取实体列表异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    MODEL_PARSE(3010002, new MultiLangEnumBridge("modelParse", "模型解析异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    PREVIEW_ENTITY_DATA_ERROR(3010003, new MultiLangEnumBridge("previewEntityDataError", "实体预览异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    /**
     * The message holds a '#1' placeholder for the rejected date text. Nothing here fills it, so
     * getDescription returns it unfilled.
     */
    DATE_PARSE_ERROR(3010004, new MultiLangEnumBridge("dateParseError","日期解析异常'#1'，仅支持'yyyy-MM-dd'和'yyyy-MM-dd HH:mm:ss'的日期格式", Messages.ProjectName.BOS_DMO_PLUGIN)),
    NO_APP_MENU_PERMISSION(3010005, new MultiLangEnumBridge("noAppMenuPermission","用户无权限访问该应用数据，请联系管理员授权菜单权限", Messages.ProjectName.BOS_DMO_PLUGIN)),
    ;

    private final int code;
    private final MultiLangEnumBridge description;

    DmoSyncEntityErrorCode(int code, MultiLangEnumBridge description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getCodeStr() {
        return this.code + "";
    }

    @Override
    public String getDescription() {

        return this.description.getMLS();
    }

    @Override
    public String toString() {
        // %s prints the MultiLangEnumBridge object rather than the localized text that
        // getDescription returns, and Locale.ROOT fixes the number format.
        return String.format(Locale.ROOT, "Code:[%d], Description:[%s]. ", this.code, description);
    }
}
