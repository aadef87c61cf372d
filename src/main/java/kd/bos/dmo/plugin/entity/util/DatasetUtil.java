/*
 * Reworks algo DataSets. reduceMultiBasedata folds the rows of a multi-select base-data query,
 * which come one row per selected value, into one row per primary key with the values joined by
 * commas, so that the result can be joined to the main dataset on that key.
 */
package kd.bos.dmo.plugin.entity.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DatasetUtil {

	/**
	 * 多选基础资料按主键合并为一行：其余列的值去重后以逗号拼接，空值跳过，全部为空时为null。
	 * 行按主键首次出现的顺序输出，RowMeta 不变；原 DataSet 读完后关闭。
	 * For example, rows (1, a), (1, b), (2, null) become (1, "a,b"), (2, null).
	 */
	public static DataSet reduceMultiBasedata(DataSet dataSet, String priKey) {
		RowMeta rowMeta = dataSet.getRowMeta();
		int keyIndex = rowMeta.getFieldIndex(priKey);
		int colCount = rowMeta.getFields().length;
		// Keys compare by their text, as the joins do, so 1 and 1L fall into one row.
		Map<String, Object> keys = new LinkedHashMap<>(16);
		Map<String, List<Set<String>>> keyValues = new LinkedHashMap<>(16);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			String key = String.valueOf(row.get(keyIndex));
			List<Set<String>> values = keyValues.get(key);
			if (values == null) {
				values = new ArrayList<>(colCount);
				for (int i = 0; i < colCount; i++) {
					values.add(new LinkedHashSet<>());
				}
				keys.put(key, row.get(keyIndex));
				keyValues.put(key, values);
			}
			for (int i = 0; i < colCount; i++) {
				if (i != keyIndex && row.get(i) != null) {
					values.get(i).add(String.valueOf(row.get(i)));
				}
			}
		}
		dataSet.close();

		DataSetBuilder builder = Algo.create(DatasetUtil.class.getName()).createDataSetBuilder(rowMeta);
		for (Map.Entry<String, List<Set<String>>> entry : keyValues.entrySet()) {
			Object[] data = new Object[colCount];
			for (int i = 0; i < colCount; i++) {
				Set<String> values = entry.getValue().get(i);
				data[i] = values.isEmpty() ? null : String.join(",", values);
			}
			data[keyIndex] = keys.get(entry.getKey());
			builder.append(data);
		}
		return builder.build();
	}
}
