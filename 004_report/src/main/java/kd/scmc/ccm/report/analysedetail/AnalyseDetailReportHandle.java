/*
 * Shapes the credit-control analysis detail report. `modifyBlocks` narrows each `ccm_journal`
 * source block with filters built from the query parameters. `setupCtx` and `buildShowColumn`
 * rename role columns after the chosen dimension, clean up column captions and move the currency
 * and amount columns into "original" and "converted" header groups. `transFormAfterGroup` then
 * adds two transforms that run in order: first `AnalyseDetailDataFunction` replaces operation
 * codes with display names, then the rows are sorted. `setupCtx` and `buildShowColumn` call
 * `getPkValue` on the "dimension" parameter without a null check, so that parameter must be set;
 * `getFilters` alone tolerates its absence.
 */
package kd.scmc.ccm.report.analysedetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.scmc.ccm.report.analysedetail.function.AnalyseDetailDataFunction;

/**
 * 分析明细报表数据视图处理处理类
 */
public class AnalyseDetailReportHandle implements IReportDataHandle {
	/**
	 * Maps a group prefix to its localized group caption; `buildReportColumnGroup` looks up the
	 * header text here by the prefix it is given.
	 */
	private final Map<String, String> prefixMap = new HashMap<>();
	private DimensionEntryFieldMapper fieldMapper;

	{
		// Instance initializer, so every handler instance has both captions before
		// `buildShowColumn` runs.
		prefixMap.put("original_currency", ResManager.loadKDString("原币", "AnalyseDetailReportHandle_0", "scmc-ccm-report", new Object[0]));
		prefixMap.put("converted_currency", ResManager.loadKDString("折算币", "AnalyseDetailReportHandle_1", "scmc-ccm-report", new Object[0]));
	}

	//按照角色1-4，单据标识，单据编号，创建时间，方案排序
	private static String[] orderByFields = {"role0", "role1", "role2", "role3", 
								"billkey", "billno", "createtime", "scheme"};

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		// Filters are built once from the parameters and applied to every matching block.
		Map<String, Object> params = ctx.getParams();

		List<QFilter> filters = getFilters(params);

		for (SrcBlockConf srcBlockConf : blockCollector) {
			String srcEntity = srcBlockConf.getSrcEntity();
			// Only journal blocks are narrowed, matched case-insensitively; blocks from other
			// entities keep their own filters.
			if ("ccm_journal".equalsIgnoreCase(srcEntity)) {
				QFilter dataFs = srcBlockConf.getDataFs();
				// A block with no filter gets an always-true "1=1" base, so the parameter filters
				// have something to be and-ed onto.
				if (dataFs == null) {
					dataFs = QFilter.of("1=1");
				}
				for (QFilter filter : filters) {
					dataFs.and(filter);
				}
				// The combined filter is stored back on the block, which also covers the case
				// where a new "1=1" filter was created.
				srcBlockConf.setDataFs(dataFs);
			}
		}
	}

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		// Adds `billid` to the show key columns.
		ctx.getShowKeyCols().add("billid");
		//构造维度行字段
		DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
		DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
		List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
		for (BigTableColConf colConf : colConfs) {
			// Only columns whose key is one of the dimension's role field keys are renamed; each
			// takes that role's display name in the current locale.
			if (roleFieldKeys.contains(colConf.getCol())) {
				colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
			}
		}
	}


	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		// 构造维度行字段
		DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
		fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		cols.stream().forEach(d -> {
			// Keys ending in "_s" become basedata columns, and the role key is the text before the
			// first underscore: for example "role0_s" gives "role0", whose display name and
			// basedata key are then set on the column.
			if (((ReportColumn) d).getFieldKey().endsWith("_s")) {
				((ReportColumn) d).setFieldType("basedata");
				d.setCaption(fieldMapper.getRoleDisplayName(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf("_"))));
				((ReportColumn) d).setRefBasedataProp(fieldMapper.getFieldBaseDataKey(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf("_"))));
			}
			// 去掉表头名称中的点
			if (d.getCaption().getLocaleValue() != null && d.getCaption().getLocaleValue().contains(".")){
				// Dots are stripped from captions, so "a.b" is shown as "ab"; captions with a null
				// locale value are skipped.
				d.setCaption(new LocaleString(d.getCaption().getLocaleValue().replace(".", "")));
			}
		});
		//原币分组
		ReportColumnGroup original_amt_group = buildReportColumnGroup(cols, "original_currency", "originalcurrency_amt", "original_amt");
		//折算币分组
		ReportColumnGroup converted_amt_group = buildReportColumnGroup(cols, "converted_currency", "convertedcurrency_amt", "converted_amt");
		// Each group is appended after all other columns, original before converted, and is null
		// when neither of its two columns exists.
		if (original_amt_group != null) {
			cols.add(cols.size(), original_amt_group);
		}
		if (converted_amt_group != null) {
			cols.add(cols.size(), converted_amt_group);
		}

		return cols;
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new IDataXTransform() {
			@Override
			public DataSetX doTransform(DataSetX srcData) {
				// Per-group reduction that turns each row's operation code into its display name.
				return srcData.reduceGroup(new AnalyseDetailDataFunction(srcData.getRowMeta()));
			}

		});

		//排序
		transCollector.add(new IDataXTransform() {
			@Override
			public DataSetX doTransform(DataSetX srcData) {
				// Builds a field-name-to-position map so the code can check which sort fields
				// exist in this dataset.
				RowMeta rptRowMeta = srcData.getRowMeta();
				Field[] rptFields = rptRowMeta.getFields();
				Map<String, Integer> rptIndexMap = new HashMap<>(rptFields.length);
				for (int i = 0; i < rptFields.length; i++) {
					rptIndexMap.put(rptFields[i].getName(), i);
				}

				//按照角色，单据，时间，方案排序
				List<String> sortFields = new ArrayList<>();
				// Sort priority is fixed: roles, then bill key, bill number, creation time and
				// scheme; for example, if there is no "role3" field, sorting runs role0, role1,
				// role2, billkey and so on.
				for (String orderByField : orderByFields) {
					//检查字段存在才排序
					if(rptIndexMap.get(orderByField) != null) {
						sortFields.add(orderByField);
					}
				}
				// With none of the sort fields present the data is returned unsorted instead of
				// calling `orderBy` with no fields.
				if (!sortFields.isEmpty()) {
					srcData = srcData.orderBy(sortFields.toArray(new String[0]));
				}

				return srcData;
			}
		});

	}

	/**
	 * Returns an empty list for null parameters, which leaves the block filters unchanged.
	 */
	private List<QFilter> getFilters(Map<String, Object> filterInfo) {
		List<QFilter> filters = new ArrayList<>();
		if (filterInfo == null) {
			return filters;
		}

		// 方案
		DynamicObject scheme = (DynamicObject) filterInfo.get("scheme");
		if (scheme != null) {
			QFilter schemeFilter = new QFilter("scheme", "=", scheme.getPkValue());
			filters.add(schemeFilter);
		}

		// Always limits the quota type to amount, quantity or privilege amount, whatever the
		// parameters say.
		filters.add(new QFilter("quotatype", "in", new String[] { "amount", "qty", "privilegeamt" }));

		// 单据
		List<String> billKeys = new LinkedList<>();
		// Each selected bill gives its `fbasedataid.id` string; the `entitykey` filter is added
		// only if at least one bill was selected.
		DynamicObjectCollection bills = (DynamicObjectCollection) filterInfo.get("bills");
		if (bills != null) {
			for (DynamicObject bill : bills) {
				billKeys.add(bill.getString("fbasedataid.id"));
			}
		}
		if (billKeys.size() > 0) {
			filters.add(new QFilter("entitykey", "in", billKeys));
		}

		// 方向
		String direction = (String) filterInfo.get("direction");
		// A null or empty direction adds no filter.
		if (direction != null && !"".equals(direction)) {
			filters.add(new QFilter("direction", "=", direction));
		}

		// 维度
		DynamicObject dimension = (DynamicObject) filterInfo.get("dimension");
		if (dimension != null) {
			// The dimension primary key is cast to `Long` here.
			DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((Long) dimension.getPkValue());
			List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
			for (String roleNumber : roleNumbers) {
				// Each role's selected ids are read from the parameter named after that role's
				// field key; a missing or empty list adds no filter for that role.
				List<Long> roleIds = (List<Long>) filterInfo.get(roleFieldMapper.getRoleFieldKey(roleNumber));
				if (roleIds != null && !roleIds.isEmpty()) {
					filters.add(new QFilter(roleFieldMapper.getRoleFieldKey(roleNumber), "in", roleIds));
				}
			}
		}

		return filters;
	}

	//角色1-4列聚合在一个列分组中
	private void buildDimensionColumnGroup(List<AbstractReportColumn> cols) {
		ReportColumnGroup group = new ReportColumnGroup();
		group.setFieldKey("dimension_group");
		group.setCaption(new LocaleString(ResManager.loadKDString("信控维度", "AnalyseDetailReportHandle_2", "scmc-ccm-report", new Object[0])));
		List<AbstractReportColumn> roleCols = cols.stream().filter(d -> ((ReportColumn) d).getFieldKey().startsWith("role")).collect(Collectors.toList());
		roleCols.stream().forEach(d -> d.setHideSingleColumnRow(false));
		cols.removeAll(roleCols);
		List<AbstractReportColumn> numberCols = roleCols.stream().filter(d -> d.getCaption().getLocaleValue().endsWith(ResManager.loadKDString("编码", "AnalyseDetailReportHandle_3", "scmc-ccm-report", new Object[0]))).collect(Collectors.toList());
		roleCols.removeAll(numberCols);

		int index = 0;
		for (AbstractReportColumn c : numberCols) {
			roleCols.add(index, c);
			index += 2;
		}

		group.getChildren().addAll(roleCols);

		int linetype_index = cols.indexOf(cols.stream().filter(d -> ((ReportColumn) d).getFieldKey().equals("linetype")).findFirst().get());

		cols.add(linetype_index + 1, group);
	}

	// 分组
	private ReportColumnGroup buildReportColumnGroup(List<AbstractReportColumn> cols, String prefix, String currencyCol, String amtCol) {
		ReportColumnGroup group = new ReportColumnGroup();
		// Group key is the prefix plus "_group", for example "original_currency_group".
		group.setFieldKey(String.format("%s_group", prefix));
		group.setCaption(new LocaleString(prefixMap.get(prefix)));
		// Only plain columns whose key is exactly the currency or amount key are taken; existing
		// groups are skipped.
		List<AbstractReportColumn> prefixCols = cols.stream().filter(d -> !(d instanceof ReportColumnGroup)).filter(d -> ((ReportColumn) d).getFieldKey().equals(currencyCol) || ((ReportColumn) d).getFieldKey().equals(amtCol)).collect(Collectors.toList());
		if (prefixCols != null && !prefixCols.isEmpty()) {
			// The chosen columns leave the top-level list so they appear only inside the group.
			cols.removeAll(prefixCols);

			prefixCols.stream().map(d -> {
				ReportColumn reportColumn = (ReportColumn) d;
				//金额列：不隐藏单列行，保留两位小数，显示零值
				if (reportColumn.getFieldKey().equals(amtCol)) {
					// The amount column shows two decimals and displays zero values; the settings
					// are made on the same column objects that are then added to the group.
					reportColumn.setHideSingleColumnRow(false);
					reportColumn.setScale(2);
					reportColumn.setZeroShow(true);
				}

				return reportColumn;
			}).collect(Collectors.toList());

			group.getChildren().addAll(prefixCols);

			return group;
		}

		// No group is built when neither column is present, and the caller then adds nothing.
		return null;
	}
}
