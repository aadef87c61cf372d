/*
 * Lists the error codes for paged data fetching, each pairing a fixed int with a multilingual
 * message bridge. Callers read the number through getCode or getCodeStr and the localized text
 * through getDescription.
 */
package kd.bos.dmo.plugin.exception;

import com.kingdee.bos.qing.common.i18n.Messages;
import com.kingdee.bos.qing.common.i18n.model.MultiLangEnumBridge;

import java.util.Locale;

public enum DmoExtractPageDataErrorCode implements ErrorCode {
    EXTRACT_PAGE_DATA_ERROR(4010001,
            new MultiLangEnumBridge("extractPageDataError", "分页取数异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    PAGE_FILE_READ_ERROR(4010002,
            new MultiLangEnumBridge("pageFileReadError", "分页读取数据异常", Messages.ProjectName.BOS_DMO_PLUGIN)),
    DATA_EXTRACT_STATE_NOT_FOUND_ERROR(4010003,
            new MultiLangEnumBridge("dataExtractStateNotFoundError", "获取不到数据抽取状态", Messages.ProjectName.BOS_DMO_PLUGIN)),
    PAGE_FILE_NOT_READY(4010004,
            new MultiLangEnumBridge("pageFileNotReadError", "分页数据还未准备完成", Messages.ProjectName.BOS_DMO_PLUGIN)),
    NO_DATA_AVAILABLE(4010005,
            new MultiLangEnumBridge("noPageFileData", "取数完成，无多余数据", Messages.ProjectName.BOS_DMO_PLUGIN));

    private final int code;
    private final MultiLangEnumBridge description;

    DmoExtractPageDataErrorCode(int code, MultiLangEnumBridge description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getCodeStr() {
        // Concatenation gives the plain decimal text, so 4010002 becomes "4010002".
        return this.code + "";
    }

    @Override
    public String getDescription() {
        return this.description.getMLS();
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the %d output independent of the default locale. %s prints the bridge
        // object itself, not the localized getMLS text that getDescription returns.
        return String.format(Locale.ROOT, "Code:[%d], Description:[%s]. ", this.code, description);
    }
}
