/*
 * Adapts a report over archive change records through the report framework's hooks. It adds a
 * billid column backed by the source id and ANDs scheme and role filters from the query parameters
 * into every ccm_archive_change block. It renames dimension role columns using the credit control
 * dimension's mapper. It also nests the begin and end date columns under two captioned groups and
 * sorts the grouped rows by role, newest change date, bill number and scheme.
 */
package kd.scmc.ccm.report.archivechange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;

/**
 * 档案调整分析报表
 */
public class ArchiveChangeReportHandle implements IReportDataHandle {

	/**
	 * Maps each group prefix to its caption, loaded for each handle in the running user's language.
	 */
	private final Map<String, String> prefixMap = new HashMap<>();

	/**
	 * Rebuilt from the "dimension" parameter on each buildShowColumn call and read only by that
	 * method's column lambda.
	 */
	private DimensionEntryFieldMapper fieldMapper;
	/**
	 * Sort keys in priority order; the transform skips any key the grouped data does not carry.
	 */
	private static String[] orderByFields = new String[] { "role0", "role1", "role2", "role3", "changedate", "billno",
			"scheme" };

	{
		// The keys here must match the prefix arguments given to buildReportColumnGroup, which
		// reads its group caption from this map; an unknown prefix would give a null caption.
		prefixMap.put("before_date", ResManager.loadKDString("原生效日期范围", "ArchiveChangeReportHandle_0",
				"scmc-ccm-report", new Object[0]));
		prefixMap.put("now_date", ResManager.loadKDString("新生效日期范围", "ArchiveChangeReportHandle_1",
				"scmc-ccm-report", new Object[0]));
	}

	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {

		Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
		// putIfAbsent keeps any mapping the block already has; otherwise the report column billid
		// is read from the source id, so the billid key added in setupCtx has a source.
		repoColFullSrcColMap.putIfAbsent("billid", "id");

		Map<String, String> repoColSrcColMap = blockConf.getRepoColSrcColMap();
		repoColSrcColMap.putIfAbsent("billid", "id");
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

		// 额外的过滤条件
		Map<String, Object> params = ctx.getParams();
		// Returns an empty list when the parameters are null, so blocks then keep their own filter
		// only.
		List<QFilter> filters = getFilters(params);

		for (SrcBlockConf srcBlockConf : blockCollector) {

			String srcEntity = srcBlockConf.getSrcEntity();
			// Only archive change blocks receive the extra filters; blocks of other source
			// entities are left as they are.
			if (!"ccm_archive_change".equalsIgnoreCase(srcEntity)) {
				continue;
			}

			QFilter dataFs = srcBlockConf.getDataFs();
			if (dataFs == null) {
				// A block without a filter starts from an always-true condition so the scheme and
				// role filters have a base to be ANDed onto.
				dataFs = QFilter.of("1=1");
			}
			for (QFilter filter : filters) {
				dataFs.and(filter);
			}
			srcBlockConf.setDataFs(dataFs);
		}
	}

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		ctx.getShowKeyCols().add("billid");
		// When rows are grouped by billno, billid is added to the sum and count keys so it stays
		// in the grouped rows alongside billno.
		if (ctx.getSumKeyCols() != null && !ctx.getSumKeyCols().isEmpty() && ctx.getSumKeyCols().contains("billno")) {
			ctx.getSumKeyCols().add("billid");
			ctx.getSumKeyCols4Count().add("billid");
		}
		// 信控维度
		DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
		// The "dimension" parameter must be present, since getPkValue is called on it without a
		// null check.
		DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());

		List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();

		// 信控维度字段显示名称
		List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();

		for (BigTableColConf colConf : colConfs) {
			// Only columns whose key is one of the dimension's role field keys are renamed, using
			// the display name in the current locale.
			if (roleFieldKeys.contains(colConf.getCol())) {
				colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
			}
		}
	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {

		DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");

		fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());

		// 维度显示名称，处理基础资料字段列
		cols.stream().forEach(c -> {
			ReportColumn column = (ReportColumn) c;
			// A key ending in "_s" marks a basedata column; the role key is the text before the
			// first underscore, so "role0_s" yields "role0", which supplies both the caption and
			// the referenced basedata property.
			if (column.getFieldKey().endsWith("_s")) {
				column.setFieldType("basedata");
				// 维度列名修改为信控维度维护的名称
				c.setCaption(fieldMapper.getRoleDisplayName(
						column.getFieldKey().substring(0, column.getFieldKey().indexOf("_"))));
				// 基础资料显示名称
				column.setRefBasedataProp(
						fieldMapper.getFieldBaseDataKey(column.getFieldKey().substring(0, column.getFieldKey().indexOf("_"))));
			}
			// Dots are stripped from captions, so "a.b" becomes "ab".
			if (c.getCaption().getLocaleValue() != null && c.getCaption().getLocaleValue().contains(".")) {
				c.setCaption(new LocaleString(c.getCaption().getLocaleValue().replace(".", "")));
			}
		});

		// 处理原生效日期范围
		ReportColumnGroup beforeDateGroup = buildReportColumnGroup(cols, "before_date", "begindatebefore",
				"enddatebefore");
		// 处理新生效日期范围
		ReportColumnGroup nowDateGroup = buildReportColumnGroup(cols, "now_date", "begindate", "enddate");

		if (beforeDateGroup != null) {
			// Inserting at size minus three keeps the last three columns at the end; with eight
			// columns the before group goes to index 5, and the now group then lands at index 6,
			// right after it; with fewer than three columns a group is appended.
			if (cols.size() - 3 >= 0) {
				cols.add(cols.size() - 3, beforeDateGroup);
			} else {
				cols.add(cols.size(), beforeDateGroup);
			}
		}
		if (nowDateGroup != null) {
			if (cols.size() - 3 >= 0) {
				cols.add(cols.size() - 3, nowDateGroup);
			} else {
				cols.add(cols.size(), nowDateGroup);
			}
		}

		return cols;
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new IDataXTransform() {

			@Override
			public DataSetX doTransform(DataSetX srcData) {
				// 拿出承载报表数据的表格的行结构
				RowMeta rptRowMeta = srcData.getRowMeta();
				Field[] rptFields = rptRowMeta.getFields();

				// 定义字段名称到索引的映射
				Map<String, Integer> rptIndexMap = new HashMap<>(rptFields.length);
				// The index map is only used to test which sort keys exist in the row meta.
				for (int i = 0; i < rptFields.length; i++) {
					rptIndexMap.put(rptFields[i].getName(), i);
				}

				List<String> sortFields = new ArrayList<>();
				for (String orderByField : orderByFields) {
					if (rptIndexMap.get(orderByField) != null) {
						if ("changedate".equals(orderByField)) {// 变更日期需要倒序排列
							// One orderBy takes all keys, in array order, the first leading.
							// Change date always sorts newest first. Keys missing from the row
							// meta are skipped.
							sortFields.add(orderByField + " desc");
						} else {
							sortFields.add(orderByField);
						}
					}
				}

				return srcData.orderBy(sortFields.toArray(new String[0]));
			}
		});
	}

	private List<QFilter> getFilters(Map<String, Object> filterInfo) {
		List<QFilter> filters = new ArrayList<>();

		// With no parameters there are no extra filters.
		if (filterInfo == null)

			return filters;

		DynamicObject scheme = (DynamicObject) filterInfo.get("scheme");
		if (scheme != null) {
			QFilter schemeFilter = new QFilter("scheme", "=", scheme.getPkValue());
			filters.add(schemeFilter);
		}

		DynamicObject dimension = (DynamicObject) filterInfo.get("dimension");
		if (dimension != null) {
			// The dimension key must be a Long here or the cast fails.
			DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((Long) dimension.getPkValue());
			List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
			for (String roleNumber : roleNumbers) {
				@SuppressWarnings("unchecked")
				List<Long> roleIds = (List<Long>) filterInfo.get(roleFieldMapper.getRoleFieldKey(roleNumber));
				if (roleIds == null || roleIds.isEmpty()) {
					continue;
				}
				filters.add(new QFilter("schemeentry." + roleFieldMapper.getRoleFieldKey(roleNumber), "in", roleIds));
			}
		}

		return filters;
	}

	/**
	 * Moves every role column into a "dimension_group" and places the group right after the
	 * linetype column, which must exist or the final get() throws.
	 */
	private void buildDimensionColumnGroup(List<AbstractReportColumn> cols) {
		ReportColumnGroup group = new ReportColumnGroup();
		group.setFieldKey("dimension_group");
		group.setCaption(new LocaleString(ResManager.loadKDString("信控维度", "ArchiveChangeReportHandle_2",
				"scmc-ccm-report", new Object[0])));

		List<AbstractReportColumn> roleCols = cols.stream()
				.filter(col -> ((ReportColumn) col).getFieldKey().startsWith("role"))
				.collect(Collectors.toList());
		roleCols.forEach(c -> {
			c.setHideSingleColumnRow(false);
		});
		cols.removeAll(roleCols);

		List<AbstractReportColumn> numberCols = roleCols.stream()
				.filter(col -> col.getCaption().getLocaleValue().endsWith(ResManager.loadKDString("编码",
						"ArchiveChangeReportHandle_3", "scmc-ccm-report", new Object[0])))
				.collect(Collectors.toList());
		roleCols.removeAll(numberCols);

		// Number columns go to even positions: names [A, B] and numbers [a, b] become [a, A, B],
		// then [a, A, b, B].
		int index = 0;
		for (AbstractReportColumn c : numberCols) {
			roleCols.add(index, c);
			index += 2;
		}

		group.getChildren().addAll(roleCols);

		// 插入分组
		int linetype_index = cols
				.indexOf(cols.stream().filter(col -> ((ReportColumn) col).getFieldKey().equals("linetype")).findFirst().get());
		cols.add(linetype_index + 1, group);

	}

	/**
	 * Removes the matching begin and end columns from cols and makes them the group's children;
	 * returns null when neither is present, so the caller adds no group.
	 */
	private ReportColumnGroup buildReportColumnGroup(List<AbstractReportColumn> cols, String prefix, String beginDate,
			String endDate) {
		ReportColumnGroup group = new ReportColumnGroup();
		group.setFieldKey(String.format("%s_group", prefix));
		group.setCaption(new LocaleString(prefixMap.get(prefix)));

		List<AbstractReportColumn> prefixCols = cols.stream()
				.filter(col -> !(col instanceof ReportColumnGroup))
				.filter(col -> ((ReportColumn) col).getFieldKey().equals(beginDate)
						|| ((ReportColumn) col).getFieldKey().equals(endDate))
				.collect(Collectors.toList());

		if (prefixCols == null || prefixCols.isEmpty()) {
			return null;
		}

		cols.removeAll(prefixCols);
		group.getChildren().addAll(prefixCols);

		return group;
	}
}
