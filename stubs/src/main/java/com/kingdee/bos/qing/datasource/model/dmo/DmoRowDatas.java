/*
 * Stands in for the host platform's page of extracted rows, as written to a page file.
 */
package com.kingdee.bos.qing.datasource.model.dmo;

import java.util.List;

public class DmoRowDatas {

    private List<Object[]> datas;

    public List<Object[]> getDatas() {
        return datas;
    }

    public void setDatas(List<Object[]> datas) {
        this.datas = datas;
    }
}
