/*
 * Extends the overdue summary report through the hooks the report framework calls. It narrows the
 * ccm_archive source block by the page's dimension, date, scheme and currency filters, and renames
 * role columns using the dimension's field mapping. It also gathers the role columns into one
 * dimension column group. After the union, it reads normal and temporary archives with the same
 * filters, queries overdue bills for each credit scheme and merges them in through
 * ModifyUnionDataFunction. Later hooks sort the grouped rows and filter them by the overdue flag;
 * getFilters is shared by modifyBlocks and the union transform, so both select the same archives.
 */
package kd.scmc.ccm.report.overdue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.ccm.business.analysesum.OverdueQueryHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.report.overdue.function.ModifyUnionDataFunction;

/**
 * 逾期汇总表，数据扩展
 */
public class OverdueReportHandle implements IReportDataHandle {
    /** 维度辅助字段映射对象 */
    private DimensionEntryFieldMapper fieldMapper;
    /**
     * 修改SrcBlockConf类型集合，对于ccm_archive实体，应用过滤条件
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Only blocks whose source entity equals ccm_archive, ignoring case, are changed; the
        // filters are rebuilt from the page parameters for each such block.
        Map<String, Object> params = ctx.getParams();
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            if ("ccm_archive".equalsIgnoreCase(srcEntity)) {
                List<QFilter> filters = getFilters(params);
                QFilter dataFs = srcBlockConf.getDataFs();
                // A block with no filter of its own starts from the always-true 1=1, so the page
                // conditions have a filter to be ANDed onto.
                if (dataFs == null) {
                    dataFs = QFilter.of("1=1");
                }

                for (QFilter filter : filters) {
                    dataFs.and(filter);
                }
                // The combined filter is stored back on the block, so the source query for that
                // block carries both its own conditions and the page conditions.
                srcBlockConf.setDataFs(dataFs);
            }
        }
    }

    /**
     * 获得前端页面过滤器条件集合
     * @param filterInfo 过滤器参数Map
     *                   维度=dimension
     *                   时间=today
     */
    private List<QFilter> getFilters(Map<String, Object> filterInfo) {
        // A null parameter map yields an empty list, so callers add no conditions at all.
        List<QFilter> filters = new ArrayList<>();
        if (filterInfo == null) {
            return filters;
        }
        DynamicObject dimension = (DynamicObject) filterInfo.get("dimension");
        if (dimension != null) {
            filters.add(new QFilter("dimension", "=", dimension.getPkValue()));
        }
        Date today = (Date) filterInfo.get("today");
        if (today != null) {
            // An archive matches the chosen day when its begin date is no later than the end of
            // that day and its end date no earlier than its start. So an archive that ends partway
            // through the day still counts.
            QFilter beginDateFilter = new QFilter("begindate", "<=", DateUtils.getEndOfDay(today));
            QFilter endDateFilter = new QFilter("enddate", ">=", DateUtils.getStartOfDay(today));
            filters.add(beginDateFilter);
            filters.add(endDateFilter);
        }
        DynamicObjectCollection scheme = (DynamicObjectCollection) filterInfo.get("scheme");
        // With schemes picked, the archive must belong to one of their ids, read from each entry's
        // fbasedataid.id. With none picked, it is limited to schemes whose check type number is
        // KZFW002 or KZFW006.
        if (scheme.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme", "in", scheme.stream()
                    .map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(schemeFilter);
        } else {
            QFilter schemeFilter = new QFilter("scheme.checktype.number",
                    "in", new String[] { "KZFW002", "KZFW006" });
            filters.add(schemeFilter);
        }
        DynamicObjectCollection currency = (DynamicObjectCollection) filterInfo.get("currency");
        // The currency filter is optional: null or an empty selection adds no condition.
        if (currency != null && currency.size() > 0) {
            QFilter currencyFilter = new QFilter("scheme.currency", "in", currency.stream()
                    .map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(currencyFilter);
        }

        return filters;
    }

    /**
     * 来源实体UNION之前，查询来源数据，应用过滤条件前，对ReportDataCtx做预处理，例如重新构造列配置
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // 显示关键列
        ctx.getShowKeyCols().add("billno");
        ctx.getShowKeyCols().add("billkey");
        ctx.getShowKeyCols().add("dimensionvalue");
        ctx.getShowKeyCols().add("billcurrency");

        // Reads the dimension parameter's primary key to build the field mapper. Each big-table
        // column whose key is one of that dimension's role field keys is renamed to the role's
        // display name in the current locale.
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
        List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
        for (BigTableColConf colConf : colConfs) {
            if (roleFieldKeys.contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
        }
    }
    /**
     * 把联查在一起的模型下的维度字段数据分配给对应的列，构造维度列组。
     * @param cols 未组织维度列组的列集合
     * @return cols 组装维度列组后的列集合
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Kept in the field so the lambda below resolves role captions and base data keys for the
        // selected dimension.
        DynamicObject dimension = (DynamicObject) ctx.getParam("dimension");
        this.fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        cols.stream().forEach(d -> {
            // A key ending in _s marks a dimension column. The role key is the text before the
            // first underscore, so role0_s maps to role0, which gives the caption and the
            // referenced base data property.
            if (((ReportColumn) d).getFieldKey().endsWith("_s")) {//维度字段处理
                ((ReportColumn) d).setFieldType("basedata");
                d.setCaption(fieldMapper.getRoleDisplayName(((ReportColumn) d).getFieldKey().substring(0,((ReportColumn) d).getFieldKey().indexOf("_"))));
                ((ReportColumn) d).setRefBasedataProp(fieldMapper.getFieldBaseDataKey(((ReportColumn) d).getFieldKey().substring(0,((ReportColumn) d).getFieldKey().indexOf("_"))));
            }
            // Dots are stripped from every caption, so a nested caption such as name.group reads
            // namegroup.
            if (d.getCaption().getLocaleValue() != null && d.getCaption().getLocaleValue().contains(".")){ //去除所有列标题的.
                d.setCaption(new LocaleString(d.getCaption().getLocaleValue().replace(".","")));//策略名称.组=策略名称组
            }
        });
        // Grouping runs after the captions are final, because the number and name split in the
        // group reads captions.
        buildDimensionColumnGroup(cols);
        return cols;
    }

    //维度列组处理，把维度卸载一个列组维度组下
    private void buildDimensionColumnGroup(List<AbstractReportColumn> cols) {
        // Moves every column whose key starts with role out of the top-level list into one group,
        // then puts the group back right after the linetype column.
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("dimension_group");
        group.setCaption(new LocaleString(ResManager.loadKDString("信控维度", "OverdueReportHandle_2", "scmc-ccm-report")));

        List<AbstractReportColumn> roleCols = cols.stream()
                .filter(d -> ((ReportColumn) d).getFieldKey().startsWith("role"))
                .collect(Collectors.toList());
        // Role columns stay visible even when they are the only column in their row of the header.
        roleCols.stream().forEach(d -> d.setHideSingleColumnRow(false));
        cols.removeAll(roleCols);
        //调整编码列在名称列前
        List<AbstractReportColumn> numberCols = roleCols.stream().filter(d -> d.getCaption().getLocaleValue()
                .endsWith(ResManager.loadKDString("编码", "OverdueReportHandle_0", "scmc-ccm-report"))).collect(Collectors.toList());
        roleCols.removeAll(numberCols);
        // Number columns are reinserted at positions 0, 2, 4 and so on. For example, names [n0,
        // n1] with numbers [c0, c1] become [c0, n0, n1] and then [c0, n0, c1, n1], pairing each
        // code before its name when both lists share the same order.
        int index = 0;//维度列组内编码名称间隔排列
        for (AbstractReportColumn c : numberCols) {
            roleCols.add(index,c);
            index+=2;
        }
        group.getChildren().addAll(roleCols);

        // cols must contain a linetype column, since the first match is taken without a fallback;
        // the group goes at the next index.
        int linetype_index = cols.indexOf(cols.stream().filter(col -> ((ReportColumn) col).getFieldKey().equals("linetype")).findFirst().get());
        cols.add(linetype_index+1,group);
    }


    /**
     * 将结果进行union后的以DataSetX提供，整个联查结果只有一个DataSetX，对DataSetX做手工或算法处理
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The transform recomputes overdue rows per credit scheme from the archives and unions
        // them onto the already unioned source data.
        transCollector.add(new IDataXTransform() {
            @Override
            public DataSetX doTransform(DataSetX srcData) {
                // 根据信控方案重新处理逾期数据
                Map<String, Object> filterInfo = ctx.getParams();
                DynamicObject dimensionDynamicObject = (DynamicObject) filterInfo.get("dimension");
                // Without a dimension parameter the id stays 0 and that id is passed to the
                // dimension reader.
                Long dimensionId = 0L;
                if (dimensionDynamicObject != null) {
                    dimensionId = (Long) dimensionDynamicObject.getPkValue();
                }
                // Uses the same page filters as modifyBlocks, plus any role filters placed in the
                // context under roleFilterList.
                List<QFilter> filterList = getFilters(filterInfo);

                List<QFilter> roleFilterList = (List<QFilter>) ctx.getParam("roleFilterList");
                if (roleFilterList != null && roleFilterList.size() > 0){
                    filterList.addAll(roleFilterList);
                }

                QFilter[] filters = filterList.toArray(new QFilter[0]);

                // tmpQuotaMap is keyed by related archive id; the other four maps are keyed by
                // scheme id.
                Map<Long, BigDecimal> tmpQuotaMap = new HashMap<>(16);
                Map<Long, List<DimensionValue>> dimensionValuesMap = new HashMap<>(16);
                Map<Long, Map<String, Object[]>> normalQuotaMap = new HashMap<>(16);
                Map<Long, CreditScheme> schemeMap = new HashMap<>(16);
                Map<Long, DynamicObject> schemeDynamicObjectMap = new HashMap<>(16);
                // 临时档案额度，按关联档案汇总
                QFilter tmpArchiveFilter = new QFilter("archivetype", "=", "temp");
                // A fresh list per query keeps the temp archive-type condition out of the normal
                // archive query built later from the same filters.
                List<QFilter> tmpArchiveQueryFilter = new ArrayList<>(Arrays.asList(filters));
                tmpArchiveQueryFilter.add(tmpArchiveFilter);
                DynamicObjectCollection tmpArchiveCollection = QueryServiceHelper.query("ccm_archive",
                  "id,relatedid,quota",
                  tmpArchiveQueryFilter.toArray(new QFilter[0]));
                // Temporary quotas are summed per related archive; for example, two temp archives
                // of 100 and 50 on one related id give 150.
                for (DynamicObject tmpArchive : tmpArchiveCollection) {
                    Long relatedId = tmpArchive.getLong("relatedid");
                    if (tmpQuotaMap.get(relatedId) != null) {
                        BigDecimal quotaSum = tmpQuotaMap.get(relatedId);
                        BigDecimal quota = tmpArchive.getBigDecimal("quota");
                        tmpQuotaMap.put(relatedId, quotaSum.add(quota));
                    } else {
                        BigDecimal quota = tmpArchive.getBigDecimal("quota");
                        tmpQuotaMap.put(relatedId, quota);
                    }
                }
                // 信用额度
                QFilter normalArchiveFilter = new QFilter("archivetype", "=", "normal");
                List<QFilter> normalArchiveQueryFilter = new ArrayList<>(Arrays.asList(filters));
                normalArchiveQueryFilter.add(normalArchiveFilter);
                DynamicObjectCollection normalArchiveCollection = QueryServiceHelper.query("ccm_archive",
                  "id,scheme.id,dimensionvalue,quota",
                  normalArchiveQueryFilter.toArray(new QFilter[0]));
                // 获得维度配置
                DimensionReader dimensionReader = new DimensionReader();
                Dimension dimension = dimensionReader.getDimension(dimensionId);
                new DimensionEntryFieldMapper(dimension.getId());
                for (DynamicObject normalArchive : normalArchiveCollection) {
                    Long schemeId = normalArchive.getLong("scheme.id");
                    // Each scheme is read once: its CreditScheme, and its ccm_scheme object from
                    // the cache, which later supplies the check type id.
                    if (schemeMap.get(schemeId) == null) {
                        SchemeReader schemeReader = new SchemeReader();
                        CreditScheme scheme = schemeReader.getScheme(schemeId);
                        schemeMap.put(schemeId, scheme);
                        DynamicObject schemeDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "ccm_scheme");
                        schemeDynamicObjectMap.put(schemeId, schemeDynamicObject);
                    }
                    // Each normal archive's stored dimension value string is parsed against the
                    // dimension config and added to its scheme's list. That list drives the
                    // overdue bill query.
                    String dimensionValueString = normalArchive.getString("dimensionvalue");
                    DimensionValue dimensionValue = new DimensionValue(dimension);
                    dimensionValue.setValue(dimensionValueString);
                    List<DimensionValue> dimensionValues = dimensionValuesMap.get(schemeId);
                    if (dimensionValues == null) {
                        dimensionValues = new ArrayList<>();
                    }
                    dimensionValues.add(dimensionValue);
                    dimensionValuesMap.put(schemeId, dimensionValues);
                    Map<String, Object[]> normalArchiveData;
                    Long id = normalArchive.getLong("id");
                    normalArchiveData = normalQuotaMap.get(schemeId);
                    if (normalArchiveData == null) {
                        normalArchiveData = new HashMap<>();
                    }
                    // Per scheme, the dimension value string maps to {archive id, quota}. A second
                    // archive with the same string under the same scheme replaces the first entry.
                    Object[] normalArchiveDataValue = new Object[2];
                    normalArchiveDataValue[0] = id;
                    normalArchiveDataValue[1] = normalArchive.getBigDecimal("quota");
                    normalArchiveData.put(dimensionValueString, normalArchiveDataValue);
                    normalQuotaMap.put(schemeId, normalArchiveData);
                }

                // 生成新的DataxSetx数据集
                Set<String> billMainEntity = (Set<String>) filterInfo.get("billMainEntity");
                // A scheme adds no rows when it has no bill strategies. It also adds none when the
                // billMainEntity set is non-empty and lacks the entity key of its first strategy,
                // which is the only one used.
                if (!schemeMap.isEmpty()) {
                    for (Map.Entry<Long, CreditScheme> entryScheme : schemeMap.entrySet()) {
                        CreditScheme scheme = entryScheme.getValue();
                        Long schemeId = entryScheme.getKey();
                        if (scheme.getBillStrategies() == null || scheme.getBillStrategies().isEmpty()) {
                            continue;
                        }
                        BillStrategy billStrategy = scheme.getBillStrategies().get(0);
                        String entityKey = billStrategy.getAssingEntityKey();
                        if (!billMainEntity.isEmpty() && !billMainEntity.contains(entityKey)) {
                            continue;
                        }
                        // 动态查询当前时间的业务单数据
                        List<DimensionValue> dimensionValues = dimensionValuesMap.get(schemeId);
                        if (dimensionValues == null) {
                            continue;
                        }
                        // The scheme's overdue bills are deduplicated and fed into an AlgoX
                        // session named after the scheme id. ModifyUnionDataFunction then reduces
                        // them, given both row metas, the scheme and check type ids, that scheme's
                        // normal quotas and all temp quotas.
                        DataSet billDataSet = queryOverdueBills(scheme, dimension, dimensionValues, billStrategy).distinct();
                        Long checkTypeId = schemeDynamicObjectMap.get(schemeId).getLong("checktype.id");
                        DataSetInput dataSetInput = new DataSetInput(billDataSet);
                        JobSession buildSession = AlgoX.createSession("OverdueReportHandle" + schemeId);
                        DataSetX resultX = buildSession.fromInput(dataSetInput);
                        DataSetX result = resultX.reduceGroup(new ModifyUnionDataFunction(srcData.getRowMeta(),
                                resultX.getRowMeta(),
                                schemeId, checkTypeId,
                                normalQuotaMap.get(schemeId),
                                tmpQuotaMap));
                        // srcData is reassigned, so each scheme's rows accumulate onto the result
                        // of the previous union.
                        srcData = srcData.union(result);
                    }
                }

                return srcData;
            }
        });
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new IDataXTransform() {
            @Override
            public DataSetX doTransform(final DataSetX srcData) {
                // 按维度、单据及方案排序
                RowMeta rptRowMeta = srcData.getRowMeta();
                Field[] rptFields = rptRowMeta.getFields();
                Map<String,Integer> rptIndexMap = new HashMap<>(rptFields.length);
                for(int i = 0; i < rptFields.length; i++){
                    rptIndexMap.put(rptFields[i].getName(),i);
                }

                List<String> sortFields = new ArrayList<>();
                // Each sort key is taken only when its column is present; one orderBy sorts by all.
                if (rptIndexMap.get("role0") != null) {
                    sortFields.add("role0");
                }
                if (rptIndexMap.get("role1") != null) {
                    sortFields.add("role1");
                }
                if (rptIndexMap.get("role2") != null) {
                    sortFields.add("role2");
                }
                if (rptIndexMap.get("role3") != null) {
                    sortFields.add("role3");
                }
                if (rptIndexMap.get("billkey") != null) {
                    sortFields.add("billkey");
                }
                if (rptIndexMap.get("billno") != null) {
                    sortFields.add("billno");
                }
                if (rptIndexMap.get("entryseq") != null) {
                    sortFields.add("entryseq");
                }
                if (rptIndexMap.get("scheme") != null) {
                    sortFields.add("scheme");
                }

                // orderBy receives only columns present in the row meta, in the priority order
                // built above.
                return srcData.orderBy(sortFields.toArray(new String[0]));
            }
        });
    }

    /**
     * 查询逾期业务单据
     */
    private DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension,
                                      List<DimensionValue> dimensionValues, BillStrategy billStrategy) {
        // Only the bill id is requested; the rest of the overdue query is delegated to
        // OverdueQueryHelper with the scheme, dimension values and strategy.
        List<String> selectors = new LinkedList<>();
        selectors.add("id");

        OverdueQueryHelper querier = new OverdueQueryHelper();
        return querier.queryOverdueBills(scheme, dimension, dimensionValues, billStrategy, selectors);
    }

    /**
     * 根据ReportDataCtx，处理结果，可选。
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new IDataTransform() {
            @Override
            public DataSet doTransform(DataSet srcData) {
                //处理逾期信息
                String quatoover = (String) ctx.getParam("quatoover");
                if (quatoover != null && quatoover.split(",").length == 2) {
                    srcData = srcData.filter(String.format("isover = '%s'", quatoover.split(",")[1]));
                }
                return srcData;
            }
        });
    }
}
