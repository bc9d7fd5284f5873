/*
 * Supplies the data hooks for a credit analysis summary report built on a shared report framework.
 * modifyBlocks narrows ccm_archive source blocks with conditions built from the query parameters.
 * setupCtx and buildShowColumn relabel role columns through a DimensionEntryFieldMapper made from
 * the chosen dimension, then regroup the flat columns into a dimension group and three amount or
 * day groups. After grouping, the same conditions from getFilters go to CalculateDataFunction in a
 * reduce step, and a last transform adds an isover flag and may filter rows by it. The mapper
 * field is set only in buildShowColumn; setupCtx uses a local one.
 */
package kd.scmc.ccm.report.analysesum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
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
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.report.analysesum.function.CalculateDataFunction;

/**
 * 信控管理_信用分析汇总表数据处理
 */
public class AnalyseSumReportHandle implements IReportDataHandle {

    /**
     * Caption for each group suffix; buildReportColumnGroup looks the suffix up here, so a suffix
     * with no entry gets a null caption value.
     */
    private final Map<String,String> prefixMap;
    {
        prefixMap = new HashMap<>();
        prefixMap.put("_amt", ResManager.loadKDString("信用额度","AnalyseSumReportHandle_0","scmc-ccm-report",new Object[0]));
        prefixMap.put("_overdueday",ResManager.loadKDString("信用天数","AnalyseSumReportHandle_1","scmc-ccm-report",new Object[0]));
        prefixMap.put("_overdueamt",ResManager.loadKDString("逾期额度","AnalyseSumReportHandle_2","scmc-ccm-report",new Object[0]));
    }

    /**
     * 字段维度和值维度字段映射
     */
    private DimensionEntryFieldMapper fieldMapper;


    /**
     * putIfAbsent adds the id column to both column maps without replacing an id mapping already
     * there, so id is always selected for setupCtx's key columns.
     */
    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {


        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.putIfAbsent("id","id");

        Map<String, String> repoColSrcColMap = blockConf.getRepoColSrcColMap();
        repoColSrcColMap.putIfAbsent("id","id");



    }

    /**
     * Only blocks whose source entity equals ccm_archive, ignoring case, get the extra conditions;
     * other blocks are left as they are.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        Map<String, Object> params = ctx.getParams();
        List<QFilter> filters = getFilters(params);
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            if ("ccm_archive".equalsIgnoreCase(srcEntity)) {
                QFilter dataFs = srcBlockConf.getDataFs();
                if (dataFs == null) {
                    // A 1=1 base gives a filter to join conditions onto when the block has none.
                    dataFs = QFilter.of("1=1");
                }
                for (QFilter filter : filters) {
                    dataFs.and(filter);
                }
                srcBlockConf.setDataFs(dataFs);
            }
        }

    }

    //提取公共条件方法
    private List<QFilter> getFilters(Map<String,Object> filterInfo){
        // Null parameters give an empty list. Otherwise dimension and currency add conditions only
        // when set, while a scheme condition is always added.
        List<QFilter> filters = new ArrayList<>(); //前段查询条件
        if (filterInfo == null) {
            return filters;
        }
        DynamicObject dimension = (DynamicObject)filterInfo.get("dimension");
        if (dimension != null) {
            filters.add(new QFilter("dimension","=", dimension.getPkValue()));
        }
        Date today = (Date)filterInfo.get("today");
        if (today != null) {
            // The range keeps any archive that overlaps today: one starting at 15:00 today passes
            // because begindate is compared with the end of the day, and one ending at 09:00 today
            // passes because enddate is compared with its start.
            QFilter beginDateFilter = new QFilter("begindate","<=", DateUtils.getEndOfDay(today));
            QFilter endDateFilter = new QFilter("enddate",">=",DateUtils.getStartOfDay(today));
            filters.add(beginDateFilter);
            filters.add(endDateFilter);
        }
        DynamicObjectCollection scheme =	(DynamicObjectCollection)filterInfo.get("scheme");

        //信控方案
        if (scheme != null && scheme.size() > 0) {
            // Scheme ids are read from fbasedataid.id of each selected entry.
            QFilter schemeFilter = new QFilter("scheme","in",scheme.stream().map(d->d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(schemeFilter);
        }else {
            // With no scheme chosen, only schemes whose check type number is one of these three
            // codes are kept.
            QFilter schemeFilter = new QFilter("scheme.checktype.number","in",new String[]{"KZFW001","KZFW002","KZFW006"});
            filters.add(schemeFilter);
        }
        DynamicObjectCollection currency =	(DynamicObjectCollection)filterInfo.get("currency");

        //币别
        if (currency != null && currency.size() > 0) {
            QFilter currencyFilter = new QFilter("scheme.currency","in",currency.stream().map(d->d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            filters.add(currencyFilter);
        }

        return filters;
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // mainorg, id and dimensionvalue become key columns so rows stay apart by them.
        ctx.getShowKeyCols().add("mainorg");
        ctx.getShowKeyCols().add("id");
        ctx.getShowKeyCols().add("dimensionvalue");

        // The dimension parameter must be set, since getPkValue is called on it directly.
        DynamicObject dimension  = (DynamicObject)ctx.getParam("dimension");
        //初始化维度和基础资料映射关系
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());

        List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
        List<BigTableColConf> colConfs = ctx.getReportConf().getBigTableColConf();
        for (BigTableColConf colConf : colConfs) {
            if (roleFieldKeys.contains(colConf.getCol())){
                // Big table columns whose key is a role field take the mapper's display name.
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
        }

    }


    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        DynamicObject dimension  = (DynamicObject)ctx.getParam("dimension");
        //初始化维度和基础资料映射关系
        fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());

        cols.stream().forEach(d-> {
            // For a key ending in _s, the text before the first underscore is the role key, so
            // role1_s looks up role1 for its caption and referenced basedata property.
            if (((ReportColumn) d).getFieldKey().endsWith("_s")) {
                ((ReportColumn) d).setFieldType("basedata");
                //加上基型字段的显示名称
                d.setCaption(fieldMapper.getRoleDisplayName(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf("_"))));
                ((ReportColumn) d).setRefBasedataProp(fieldMapper.getFieldBaseDataKey(((ReportColumn) d).getFieldKey().substring(0, ((ReportColumn) d).getFieldKey().indexOf("_"))));
            }
            // Dots are stripped from every caption, so a.b shows as ab.
            if (d.getCaption().getLocaleValue() != null && d.getCaption().getLocaleValue().contains(".")) {
                d.setCaption(new LocaleString(d.getCaption().getLocaleValue().replace(".", "")));
            }
        });

        //构建维度列分组
        buildDimensionColumnGroup(cols);

        //信用额度分组
        ReportColumnGroup amt_group = buildReportColumnGroup(cols, "_amt");
        //信用天数分组
        ReportColumnGroup overdueday_group = buildReportColumnGroup(cols, "_overdueday");
        //逾期额度
        ReportColumnGroup overdueamt_group = buildReportColumnGroup(cols, "_overdueamt");
        // Each insert goes before the last two columns, and the list grows by one each time. With
        // [A,B,X,Y]: amt at 2 gives [A,B,G1,X,Y], then index 3 and index 4, ending
        // [A,B,G1,G2,G3,X,Y].
        cols.add(cols.size()-2,amt_group);
        cols.add(cols.size()-2,overdueday_group);
        cols.add(cols.size()-2,overdueamt_group);
        return cols;
    }

    /**
     * 构建维度字段分组
     * @param cols 报表列
     */
    private void buildDimensionColumnGroup(List<AbstractReportColumn> cols){
        ReportColumnGroup group  = new ReportColumnGroup();
        group.setFieldKey("dimension_group");
        group.setCaption(new LocaleString(ResManager.loadKDString("信控维度","AnalyseSumReportHandle_4","scmc-ccm-report",new Object[0])));

        // Every column whose key starts with role leaves the flat list and moves into the
        // dimension group.
        List<AbstractReportColumn> roleCols = cols.stream().filter(d-> ((ReportColumn) d).getFieldKey().startsWith("role")).collect(Collectors.toList());

        //多索引列时，隐藏列合并行数
        roleCols.stream().forEach(d-> d.setHideSingleColumnRow(false));

        cols.removeAll(roleCols);

        //编码字段放到每对维度列的前面
        List<AbstractReportColumn> numberCols = roleCols.stream().filter(d-> d.getCaption().getLocaleValue().endsWith(ResManager.loadKDString("编码","AnalyseSumReportHandle_3","scmc-ccm-report",new Object[0]))).collect(Collectors.toList());
        roleCols.removeAll(numberCols);
        int index = 0;
        // Number columns go to positions 0, 2, 4 and so on. With names [a,b] and numbers [na,nb],
        // the list becomes [na,a] and then [na,a,nb,b], so each number precedes its partner if
        // both lists share one order and length.
        for (AbstractReportColumn c : numberCols) {
            roleCols.add(index,c);
            index+=2;
        }

        group.getChildren().addAll(roleCols);

        // The group goes right after the linetype column; get() throws if no linetype column
        // exists.
        int linetype_index = cols.indexOf(cols.stream().filter(d-> ((ReportColumn) d).getFieldKey().equals("linetype")).findFirst().get());
        cols.add(linetype_index+1,group);
    }

    /**
     * 构建报表二级分组
     * @param cols 报表列
     * @param prefix 分组列的字段标识后缀
     * @return 分组列
     */
    private ReportColumnGroup buildReportColumnGroup(List<AbstractReportColumn> cols,String prefix){
        ReportColumnGroup group  = new ReportColumnGroup();
        group.setFieldKey(String.format("%s_group",prefix));
        group.setCaption(new LocaleString(prefixMap.get(prefix)));


        // Columns are matched when the key contains the suffix anywhere, not only at its end.
        // Groups already in the list are skipped by the type check.
        List<AbstractReportColumn> prefixCols = cols.stream().filter(d -> !(d instanceof ReportColumnGroup)).filter(d -> ((ReportColumn) d).getFieldKey().contains(prefix)).collect(Collectors.toList());

        cols.removeAll(prefixCols);
        // The map runs only for its side effects; collect forces it, giving each column two
        // decimals and showing zeros.
        prefixCols.stream().map(d -> {
            ((ReportColumn) d).setHideSingleColumnRow(false);
            ((ReportColumn) d).setScale(2);
            ((ReportColumn) d).setZeroShow(true);
            return ((ReportColumn) d);
        }).collect(Collectors.toList());
        group.getChildren().addAll(prefixCols);
        return group;
    }

    /**
     * 按过滤条件对分组后的数据进行计算
     * @param transCollector 转换器集合
     * @param ctx 报表上下文
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new IDataXTransform(){
            @Override
            public DataSetX doTransform(DataSetX srcData) {

                Map<String, Object> filterInfo = ctx.getParams();
                DynamicObject dimension = (DynamicObject)filterInfo.get("dimension");
                // Stays 0 when no dimension is chosen; the cast needs the key to be a Long.
                Long dimensionId = 0L;
                if (dimension != null) {
                    dimensionId = (Long)dimension.getPkValue();
                }
                // The conditions are rebuilt from the same parameters as in modifyBlocks, so the
                // reduce step applies the ones the source block used.
                List<QFilter> filterList = getFilters(filterInfo);
                QFilter[] filters = filterList.toArray(new QFilter[0]);
                // 通过reduce算子计算结果集
                return srcData.reduceGroup(new CalculateDataFunction(srcData.getRowMeta(), filters, dimensionId));
            }
        });

    }

    /**
     * 满足过滤条件、是否逾期
     * @param transCollector 转换器集合
     * @param ctx 报表上下文
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new IDataTransform() {
            @Override
            public DataSet doTransform(DataSet srcData) {
                RowMeta rowMeta = srcData.getRowMeta();
                Field actual_overdueday = rowMeta.getField("actual_overdueday",false);
                Field quota_overdueday = rowMeta.getField("quota_overdueday",false);
                Field tmp_overdueday = rowMeta.getField("tmp_overdueday",false);
                Field actual_overdueamt = rowMeta.getField("actual_overdueamt",false);
                Field quota_overdueamt = rowMeta.getField("quota_overdueamt",false);
                Field tmp_overdueamt = rowMeta.getField("tmp_overdueamt",false);
                Field availablequota_amt =rowMeta.getField("availablequota_amt",false);
                // When none of these field sets exist, no isover column is added and no filtering
                // happens.
                if (availablequota_amt != null || (actual_overdueday != null && quota_overdueday != null && tmp_overdueday != null) || (actual_overdueamt != null && quota_overdueamt != null && tmp_overdueamt != null)) {
                    // isover is 1 when any present rule holds: negative available quota, or actual
                    // overdue days or amount above quota plus temporary. Example: 40 days against
                    // 30 plus 5 gives 40 > 35, so 1.
                    StringBuilder caseBuilder = new StringBuilder();
                    caseBuilder.append("case");
                    if (availablequota_amt != null) {
                        caseBuilder.append(" when availablequota_amt < 0 then 1 ");
                    }
                    if (actual_overdueday != null && quota_overdueday != null && tmp_overdueday != null) {
                        caseBuilder.append(" when actual_overdueday > quota_overdueday + tmp_overdueday then 1 ");
                    }

                    if (actual_overdueamt != null && quota_overdueamt != null && tmp_overdueamt != null) {
                        caseBuilder.append(" when actual_overdueamt > quota_overdueamt + tmp_overdueamt then 1 ");
                    }

                    caseBuilder.append(" else 0 end ");
                    srcData = srcData.addField(caseBuilder.toString(),"isover");
                    String quatoover = (String)ctx.getParam("quatoover");
                    // The parameter must have exactly two comma-separated parts; the second is put
                    // into the filter, so x,1 keeps only rows where isover is 1.
                    if (quatoover != null && quatoover.split(",").length == 2) {
                         srcData = srcData.filter(String.format("isover = %s",quatoover.split(",")[1]));
                    }
                }
                return srcData;
            }
        });
    }
}
