/*
 * Reworks the values of each fetched row before they are laid out in selection order. A caller
 * creates a processor, hands it the query's parameters once, calls processRow for every row and
 * disposes of it in finally.
 */
package kd.bos.dmo.plugin.entity.dataprocess;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 表格行数据处理器
 */
public interface ITableRowDataProcessor {

    /**
     * 准备行处理需要的参数，如 "selected_entity_fields"(List&lt;EntityField&gt;)、"dataEntityType"(MainEntityType)
     */
    void prepareParamDatas(Map<String, Object> paramDatas);

    /**
     * 处理一行数据，dataMap 以字段全名为key，处理器可以改写其中的值
     */
    void processRow(Row row, RowMeta rowMeta, Map<String, Object> dataMap);

    /**
     * 释放处理器持有的数据
     */
    void dispose();
}
