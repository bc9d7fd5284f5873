/*
 * Group reduce step that passes every row through unchanged, except that the operation code in
 * "billop" is replaced by its display name for the bill's entity. The row layout is captured once
 * in the constructor and returned as the result layout, since only values change.
 */
package kd.scmc.ccm.report.analysedetail.function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 分析明细表聚合函数类
 */
public class AnalyseDetailDataFunction extends GroupReduceFunction {
	private RowMeta rowMeta;
	private Map<String, Integer> indexMap;

	/**
	 * Builds a name-to-position map of the input fields; `reduce` uses it to find "billop" and
	 * "billkey".
	 */
	public  AnalyseDetailDataFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		Field[] fields = rowMeta.getFields();
		if (indexMap == null){
			indexMap = new HashMap<>(fields.length);
		}
		for (int i = 0; i < fields.length; i++) {
			indexMap.put(fields[i].getName(), i);
		}
	}


	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();

		while (iterator.hasNext()) {
			RowX row = iterator.next();

			Integer billOpIndex = indexMap.get("billop");
			Integer billKeyIndex = indexMap.get("billkey");
			// If either field is missing from the layout, rows pass through untouched.
			if (billOpIndex != null && billKeyIndex != null) {
				String entity = row.getString(billKeyIndex);
				// A blank bill key leaves the raw operation code in place.
				if (StringUtils.isNotBlank(entity)) {
					String op = row.getString(billOpIndex);
					String opDisplayName = MetadataUtils.getOpDisplayName(entity, op);
					row.set(billOpIndex, opDisplayName);
				}
			}
			
			// Every row is emitted exactly once, whether or not its operation code was rewritten.
			collector.collect(row);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}
}
