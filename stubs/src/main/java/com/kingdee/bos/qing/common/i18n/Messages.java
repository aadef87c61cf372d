/*
 * Stands in for the host platform's message catalogue; only the project names are used.
 */
package com.kingdee.bos.qing.common.i18n;

public class Messages {

    public enum ProjectName {
        BOS_DMO_PLUGIN
    }
}
