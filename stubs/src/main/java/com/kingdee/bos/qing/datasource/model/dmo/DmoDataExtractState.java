/*
 * Stands in for the host platform's state of an asynchronous data extraction.
 */
package com.kingdee.bos.qing.datasource.model.dmo;

public enum DmoDataExtractState {
    RUNNING, SUCCEED, FAILED
}
