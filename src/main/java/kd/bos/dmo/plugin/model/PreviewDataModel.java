/*
 * The data of an entity preview answer: one Object array per row, values in the order of the
 * selected fields.
 */
package kd.bos.dmo.plugin.model;

import java.util.List;

public class PreviewDataModel {

    /**
     * 预览数据行
     */
    private final List<Object[]> rows;

    public PreviewDataModel(List<Object[]> rows) {
        this.rows = rows;
    }
}
