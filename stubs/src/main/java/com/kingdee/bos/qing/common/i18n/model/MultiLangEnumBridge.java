/*
 * Stands in for the host platform's multilingual text of an enum constant. There are no language
 * packs here, so getMLS gives the default text whatever the key and project.
 */
package com.kingdee.bos.qing.common.i18n.model;

import com.kingdee.bos.qing.common.i18n.Messages;

public class MultiLangEnumBridge {

    private final String defaultText;

    public MultiLangEnumBridge(String key, String defaultText, Messages.ProjectName projectName) {
        this.defaultText = defaultText;
    }

    public String getMLS() {
        return defaultText;
    }
}
