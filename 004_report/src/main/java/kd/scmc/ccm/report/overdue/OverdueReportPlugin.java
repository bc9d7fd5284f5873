/*
 * Drives the filter form of a credit-control overdue report, so that the role filter fields, their
 * base data types and the selectable report columns follow the chosen credit dimension. A
 * dimension change clears dependent filters, caches the dimension id in the page cache, shows only
 * that dimension's role fields, renames them and rebuilds the column combos. getEntityType reads
 * the cached id and retargets each role field's base data type, which the F7 lookups then use.
 * Before a query runs, verifyQuery checks that each relevant scheme's bill mapping covers every
 * role, and beforeQuery packs the filters into the query parameters and adds any missing role
 * columns.
 */
package kd.scmc.ccm.report.overdue;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.setting.EntityConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 逾期分析报表插件：按信控维度动态展示角色过滤字段和列
 */
public class OverdueReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    private static final String KEY_OVERDUE = "ccm_overdue_new_rpt";
    /**
     * Key of the credit dimension filter field; the F7, query and column handlers all read the
     * current dimension through it.
     */
    private static final String KEY_DIMENSION_S = "dimension_s";

    /**
     * The scheme and bill entity pickers are looked up by key and only hooked if the form has
     * them, so a form without either control still opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schema = this.getView().getControl("schema_s");
        if (schema != null) {
            schema.addBeforeF7SelectListener(this);
        }
        BasedataEdit billMainEntity = this.getView().getControl("billmainentity_s");
        if (billMainEntity != null) {
            billMainEntity.addBeforeF7SelectListener(this);
        }
    }

    /**
     * The four role pickers are fetched without null checks, so the form must define role0_s to
     * role3_s; each goes through beforeF7Select, which cancels the lookup while no dimension is
     * set.
     */
    @Override
    public void initialize() {

        super.initialize();

        MulBasedataEdit role0 = this.getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);
        MulBasedataEdit role1 = this.getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);
        MulBasedataEdit role2 = this.getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);
        MulBasedataEdit role3 = this.getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);
    }

    /**
     * Every F7 handled here needs a dimension first; role pickers get no extra list filter, while
     * the scheme and bill entity pickers are narrowed by dimension and by the schemes in scope.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定“信控维度”。", "OverdueReportPlugin_0", "scmc-ccm-report"));
            e.setCancel(true);
            return;
        }
        // 只显示当前维度下信控形式为KZFW002、KZFW006的方案
        if ("schema_s".equals(name)) {
            // Both conditions are combined with AND and appended to whatever filters the list
            // already carries.
            QFilter dimensionFilter = new QFilter("dimension.id", QCP.equals, dimension.getPkValue());
            QFilter checkTypeFilter = new QFilter("checktype.number", QCP.in, new String[] { "KZFW002", "KZFW006" });
            showParameter.getListFilterParameter().getQFilters().add(dimensionFilter.and(checkTypeFilter));
        } else if ("billmainentity_s".equals(name)) {
            // Bill entities offered are those assigned to the bill strategies of the schemes in
            // scope, meaning the selected ones or, when none are selected, every dimension scheme
            // of the two check types.
            List<Long> billStrategyIds = new ArrayList<>();
            DynamicObject[] schemas = getSchemas();
            if (schemas != null && schemas.length > 0) {
                for (DynamicObject schema : schemas) {
                    if (schema.getDynamicObjectCollection("entry") != null
                        && !schema.getDynamicObjectCollection("entry").isEmpty()) {
                        // Only the first entry's bill strategy of each scheme is used; schemes
                        // with no entry add nothing.
                        billStrategyIds.add((Long) schema.getDynamicObjectCollection("entry").get(0)
                            .getDynamicObject("billstrategy").getPkValue());
                    }

                }
            }
            // The strategy ids are loaded with just the assingentity field, and the entity ids
            // collected from them become an id IN filter on the lookup list.
            if(!billStrategyIds.isEmpty()) {
                QFilter billStrategyFilter = new QFilter("id", QCP.in, billStrategyIds);
                DynamicObject[] billStrategies = BusinessDataServiceHelper.load("ccm_billstrategy",
                    "assingentity", new QFilter[] { billStrategyFilter });
                if (billStrategies != null && billStrategies.length > 0) {
                    List<String> assingEntityIds = new ArrayList<>();
                    for (DynamicObject billStrategy : billStrategies) {
                        DynamicObject assingEntity = billStrategy.getDynamicObject("assingentity");
                        if (assingEntity != null) {
                            assingEntityIds.add((String) assingEntity.getPkValue());
                        }
                    }
                    QFilter filter = new QFilter("id", QCP.in, assingEntityIds);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }else{
                    // An always-false 1 != 1 condition makes the lookup list show no rows when no
                    // strategy could be loaded.
                    QFilter filter = new QFilter("1", QCP.not_equals, 1);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }else{
                // The same always-false filter applies when no scheme in scope has a bill
                // strategy, so the picker stays empty instead of listing every entity.
                QFilter filter = new QFilter("1", QCP.not_equals, 1);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Running the dimension logic on a new form hides every role field and fills the column
        // combos with the fixed items, since no dimension is set yet.
        dimensionChange();
    }

    /**
     * Resets everything that depends on the dimension and rebuilds role visibility, captions and
     * column combos. Both property changes of the dimension field and new forms call it.
     */
    private void dimensionChange() {
        IDataModel model = getModel();
        IFormView view = getView();

        // 维度变更时清除方案、币别等过滤条件
        model.setValue("schema_s", null);

        model.setValue("currency_s", null);

        model.setValue("billmainentity_s", null);
        model.setValue("quatoover_s", null);

        DynamicObject dimension = (DynamicObject)model.getValue(KEY_DIMENSION_S);
        List<String> visiableKeys, unvisiableKeys;

        // 角色过滤字段
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        for (String key : allFilterControlKeys) {
            // All role filter values are wiped before the new dimension's roles are applied, so no
            // value from the previous dimension survives.
            getModel().setValue(key, null);
        }
        visiableKeys=new LinkedList<>();
        // The hidden list is the role key list itself; each role of the dimension is removed from
        // it, leaving only the keys the new dimension does not use.
        unvisiableKeys=allFilterControlKeys;

        //维度
        List<String> roleNumbers = new ArrayList<>();
        //下拉列表
        List<ComboItem> combos  = new ArrayList<>(16);

        //移除通用过滤中的角色及逾期标识字段
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        // Every common filter column whose fieldName starts with role, plus the isover column, is
        // dropped from the grid; each column entry must carry a String fieldName or the cast
        // fails.
        List<Map<String,Object>> baseFilterColumns = filterGrid.getFilterColumns().stream().filter(d-> !((String) d.get("fieldName")).startsWith("role") && !((String) d.get("fieldName")).equals("isover")).collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        getView().updateView("commonfs");

        if (dimension != null) {
            // The dimension id is kept in the page cache because getEntityType reads it from there
            // when the entity type is rebuilt.
            getPageCache().put("dimensionid",dimension.getString("id"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            for(String roleNumer : roleNumbers){
                // 设置各角色字段显示标题和属性，并加入显示列下拉项
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);

                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                // Both the control caption and the property's display name are set, so the new
                // role title shows on the field and wherever the property name appears.
                FieldEdit control = this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty)control.getProperty()).setDisplayName(roleDisplayName);
                // Each role's combo item is keyed by the role field key, which matches the report
                // column key, not by the filter key.
                ComboItem comboItem = new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer));
                combos.add(comboItem);
                this.getModel().setValue(roleFilterKey,null);
            }
        }else{
            getPageCache().remove("dimensionid");
        }
        // Five fixed column items follow the role items, so with no dimension the combos hold only
        // these five entries.
        ComboItem item = new ComboItem(new LocaleString(ResManager.loadKDString("控制组织范围", "OverdueReportPlugin_1", "scmc-ccm-report")), "orgscope");
        combos.add(item);
        item = new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "OverdueReportPlugin_2", "scmc-ccm-report")), "scheme");
        combos.add(item);
        item = new ComboItem(new LocaleString(ResManager.loadKDString("币别", "OverdueReportPlugin_3", "scmc-ccm-report")), "currency");
        combos.add(item);
        item = new ComboItem(new LocaleString(ResManager.loadKDString("分录序号", "OverdueReportPlugin_4", "scmc-ccm-report")), "entryseq");
        combos.add(item);
        item = new ComboItem(new LocaleString(ResManager.loadKDString("信控形式", "OverdueReportPlugin_5", "scmc-ccm-report")), "checktype");
        combos.add(item);

        // setVisible is only called with a non-empty key array; with no dimension, every role
        // filter field is hidden.
        if (!visiableKeys.isEmpty()) {
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
        // 填充显示列和合计列的下拉项
        ComboEdit showkeycols = this.getView().getControl("showkeycols");
        ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
        showkeycols.setComboItems(combos);
        //默认全部勾选
        StringBuilder seletedCols = new StringBuilder();
        // Every combo value is appended with a trailing comma, so all columns start out selected;
        // with no dimension the value is orgscope,scheme,currency,entryseq,checktype followed by a
        // comma.
        combos.stream().forEach(d->  seletedCols.append(d.getValue()).append(","));
        getModel().setValue("showkeycols", seletedCols);

        // The sum combo gets the same items but no default value, so no column is summed until the
        // user picks one.
        sumkeycols.setComboItems(combos);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case KEY_DIMENSION_S:
                // Changing the dimension re-runs the whole reset, clearing schemes, currencies,
                // bill entities and role filters.
                dimensionChange();
                break;
            case "showkeycols":// 同步合计列的可选项和已选值
                IDataModel model = getModel();
                // The sum options are rebuilt from the report configuration columns that are
                // shown, then sum selections no longer shown are dropped. Example: sum {a,b} and
                // show {a,c} leave sum {a}, stored as ,a,.
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if (result) {
                    // The model is only written when retainAll removed something; an emptied
                    // selection becomes null, not an empty string.
                    model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : ("," + StringUtils.join(sumKeyCols, ",") + ","));
                }
                break;
            case "schema_s":
                // A different scheme choice changes which bill entities are valid, so the bill
                // entity filter is cleared first.
                getModel().setValue("billmainentity_s", null);
                DynamicObjectCollection schemacol = (DynamicObjectCollection) this.getModel().getValue("schema_s");
                // Both branches pass true for all three suffix flags, so either way the quantity
                // columns become every type-B column ending in _amt, _overdueday or _overdueamt,
                // with the default ones preselected.
                if (schemacol.size() > 0) {
                    boolean checkformula = true;
                    boolean checkassingday = true;
                    boolean checkassingbalance = true;
                    fillComboItem("showqtycols", colConf -> showqtyFilter(colConf,checkformula,checkassingday,checkassingbalance));
                    fillDefVals("showqtycols", colConf -> showqtyFilter(colConf,checkformula,checkassingday,checkassingbalance));
                }else{//选择全部
                    fillComboItem("showqtycols", colConf -> showqtyFilter(colConf,true,true,true));
                    fillDefVals("showqtycols", colConf -> showqtyFilter(colConf,true,true,true));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Role filter keys are taken from the form entity's multi-select base data properties whose
     * names start with role, in property order; the result is a new mutable list.
     */
    private List<String> getAllFilterControlKeys(){
        List<String> filterControlKeys = new LinkedList<>();
        //添加角色字段
        MainEntityType dataEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if ((prop instanceof MulBasedataProp) && prop.getName().startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }
        }
        return filterControlKeys;
    }

    /**
     * Builds a combo's items from the report configuration loaded for this form's entity, keeping
     * the columns the filter accepts. Nothing happens while no dimension is set.
     */
    private void fillComboItem(String comboCol, ColFilter filter) {
        ReportConf conf = ReportDataHandle.loadReportConf(getModel().getDataEntityType().getName());
        DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
        if(dimension == null) return;
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<ComboItem> comboItems = new ArrayList<>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            // Columns that are role fields of the dimension take the role's display name before
            // filtering, so combo captions match the renamed filter fields.
            if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
            if (filter.filter(colConf)) {
                comboItems.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
        ComboEdit item = this.getView().getControl(comboCol);
        item.setComboItems(comboItems);
    }

    /**
     * 数量列过滤：计算类型为B，且列标识以所勾选类型对应的后缀结尾
     */
    private boolean showqtyFilter(BigTableColConf colConf,boolean checkformula,boolean checkassingday,boolean checkassingbalance){
        // A column passes only if its calculation type is B and its key ends with a suffix whose
        // flag is set. Example: x_overdueday of type B passes when checkassingday is true, but
        // fails with type A.
        boolean filter = "B".equals(colConf.getCalType());
        boolean andFilter = false;
        if(checkformula){
            andFilter = andFilter || colConf.getCol().endsWith("_amt");
        }
        if(checkassingday){
            andFilter = andFilter || colConf.getCol().endsWith("_overdueday");
        }
        if(checkassingbalance){
            andFilter = andFilter || colConf.getCol().endsWith("_overdueamt");
        }
        return filter && andFilter;
    }

    /**
     * Writes the default selection of a combo as a comma-joined list of column keys that pass the
     * filter and are flagged for default display. It has no leading or trailing comma, so a_amt
     * and c_overdueamt give a_amt,c_overdueamt.
     */
    private void fillDefVals(String comboCol, ColFilter filter) {
        ReportConf conf = ReportDataHandle.loadReportConf(getModel().getDataEntityType().getName());
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        StringBuilder selectedCols = new StringBuilder();
        int i = 0;
        for (BigTableColConf colConf : bigTableColConfs) {
            if (filter.filter(colConf) && colConf.isDefShow()) {
                if (i > 0) {
                    selectedCols.append(',');
                }
                selectedCols.append(colConf.getCol());
                i++;
            }
        }
        getModel().setValue(comboCol, selectedCols.toString());
    }

    /**
     * Returns the schemes in scope, loading only id, currency and the entry bill strategies.
     * Selected schemes win; otherwise every scheme of the current dimension with check type
     * KZFW002 or KZFW006 is loaded.
     */
    private DynamicObject[] getSchemas() {
        DynamicObjectCollection schemaCollection = (DynamicObjectCollection) getModel().getValue(
            "schema_s");
        QFilter schemaFilter;
        if (schemaCollection != null && !schemaCollection.isEmpty()) {
            // Selected values are multi-select rows, so the scheme id sits under fbasedataid.id.
            List<Long> schemaIds = schemaCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
            schemaFilter = new QFilter("id", QCP.in, schemaIds);
        } else {
            // The fallback needs a dimension; both callers check for one before calling.
            DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
            QFilter dimensionFilter = new QFilter("dimension", QCP.equals, dimension.getPkValue());
            // 未选择方案时取当前维度下信控形式为KZFW002、KZFW006的方案
            QFilter checkTypeFilter = new QFilter("checktype.number", QCP.in, new String[]{"KZFW002","KZFW006"});
            schemaFilter = dimensionFilter.and(checkTypeFilter);
        }
        DynamicObject[] schemas = BusinessDataServiceHelper.load("ccm_scheme",
             "id,currency,entry.billstrategy", new QFilter[] { schemaFilter });
        return schemas;
    }

    /**
     * 这里根据维度动态设置角色过滤字段的基础资料类型
     * **/
    @Override
    public  void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        // The designed entity type is only replaced when a dimension id is cached; otherwise the
        // method returns and the form keeps the original role field types.
        MainEntityType originalEntityType = e.getOriginalEntityType();
        String dimensionIdStr = getPageCache().get("dimensionid");
        if( kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr))
            return;
        MainEntityType newEntityType = null;
        try {
            // The type is cloned and the clone is edited, so the original entity type object is
            // left unchanged.
            newEntityType = (MainEntityType)originalEntityType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException(e1);
        }
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        for(String roleNumber : roleNumbers){
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
            // Roles whose base data is bd_customer are skipped and keep the base data type of the
            // designed field.
            if("bd_customer".equals(baseDataKey))
                continue;
            //给多选字段 设置基础资料类型1.角色字段
            MulBasedataProp prop = (MulBasedataProp)newEntityType.getProperty(roleFilterKey);
            // Both the multi-select property and its inner fbasedataid item property must point at
            // the role's base data entity, or the F7 and stored values would use different types.
            prop.setBaseEntityId(baseDataKey);

            //给多选字段下的基础资料 字段设置基础资料类型
            BasedataProp bPropMul = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
            bPropMul.setBaseEntityId(baseDataKey);
            MainEntityType newDT = EntityMetadataCache.getDataEntityType(baseDataKey);
            // The item's complex type is a sub-entity type of the base data built from an empty
            // property list.
            EntityType newSimpleDT = newDT.getSubEntityType(new ArrayList(0));
            bPropMul.setComplexType(newSimpleDT);
            // The reference id property is re-linked to the item type's fbasedataid_id so the
            // retargeted base data field still stores its id there.
            IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
            bPropMul.setRefIdProp(refProp);
            bPropMul.setRefIdPropName(refProp.getName());

        }
        e.setNewEntityType(newEntityType);
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The dimension must be present both in the submitted filter and on the model; if either
        // is missing, the query is refused with a tip.
        if (filterInfo.getString(KEY_DIMENSION_S) == null || getModel().getValue(KEY_DIMENSION_S) == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先指定“信控维度”。", "OverdueReportPlugin_0", "scmc-ccm-report"));
            return false;
        }
        DynamicObject dimensionObject = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
        DimensionReader dimensionReader = new DimensionReader();
        Dimension dimension = dimensionReader.getDimension((Long) dimensionObject.getPkValue());
        // Only schemes whose quota type is days or overdueamt are checked, and for each only the
        // first bill strategy's assigned entity.
        DynamicObject[] schemes = getSchemas();
        if (null != schemes && schemes.length > 0) {
            for (DynamicObject schemeObject : schemes) {
                SchemeReader schemeReader = new SchemeReader();
                CreditScheme scheme = schemeReader.getScheme((Long) schemeObject.getPkValue());
                String quotaType = scheme.getQuotaType().getQuotaType();
                if ("days".equals(quotaType) || "overdueamt".equals(quotaType) ) {
                    if ((null != scheme.getBillStrategies() && !scheme.getBillStrategies().isEmpty())) {
                        BillStrategy billStrategy = scheme.getBillStrategies().get(0);
                        String assingEntityKey = billStrategy.getAssingEntityKey();
                        EntityConfig entityConfig = new CreditServiceFacade().getConfig(assingEntityKey);
                        List<Role> roles = dimension.getRoles();
                        // Every role of the dimension needs a mapped field in that entity's
                        // configuration; the first unmapped role stops the query with a message
                        // naming the entity and the role.
                        for (Role role : roles) {
                            String roleType = role.getRoleType();
                            Field roleField = entityConfig.getRoleField(roleType);
                            if (roleField == null) {
                                String entityKey = entityConfig.getEntityKey();
                                MainEntityType dataEntityType = MetadataServiceHelper
                                    .getDataEntityType(entityKey);
                                String entityDisplayName = dataEntityType.getDisplayName()
                                    .getLocaleValue();
                                String messageTemplate = ResManager
                                    .loadKDString(
                                        "报表查询错误：逾期单据【%1$s】没有配置【%2$s】维度的字段映射，请前往【单据注册】界面进行配置。",
                                        "AnalyseSumReportPlugin_5", "scmc-ccm-report");
                                this.getView()
                                    .showTipNotification(String.format(messageTemplate, entityDisplayName, role.getRoleName()));
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // The base class has the final say once every checked scheme maps all roles.
        return super.verifyQuery(queryParam);
    }

    /**
     * Relies on verifyQuery having passed: dimension and the scheme collection are used without
     * null checks. Filter values go to the data side both as custom parameters and as page
     * QFilters.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
        ReportList rptList = this.getControl("reportlistap");
        DynamicObjectCollection schemacol = (DynamicObjectCollection) getModel().getValue("schema_s");
        DynamicObjectCollection currency = (DynamicObjectCollection) getModel().getValue("currency_s");
        queryParam.getCustomParam().put("dimension", dimension);
        queryParam.getCustomParam().put("quatoover", getModel().getValue("quatoover_s"));
        queryParam.getCustomParam().put("scheme", schemacol);
        queryParam.getCustomParam().put("currency", currency);
        // The common filter is read from the grid under the form key ccm_analyse_sum_repo.
        queryParam.getCustomParam().put("commonFilter", queryParam.getFilter().getCommFilter("ccm_analyse_sum_repo"));
        DynamicObjectCollection billMainEntitys = (DynamicObjectCollection) getModel().getValue("billmainentity_s");
        Set<String> billEntity = new HashSet<>(8);
        // Selected bill entities are passed as a set of their string ids, so duplicates collapse
        // and an empty selection gives an empty set.
        for(DynamicObject billMainEntity:billMainEntitys){
            billEntity.add(billMainEntity.getString("fbasedataid.id"));
        }
        queryParam.getCustomParam().put("billMainEntity", billEntity);
        Date today = new Date();
        // The current time is captured once per query and passed as today for the data side.
        queryParam.getCustomParam().put("today",today);


        //页签过滤条件
        List<QFilter> pageFs = new ArrayList<>();

        QFilter dimensionFilter = new QFilter("dimension_s", QCP.equals, dimension.getPkValue());

        pageFs.add(dimensionFilter);

        // Selected schemes filter by id; with none selected, the filter keeps schemes of check
        // type KZFW002 or KZFW006, like the scheme picker.
        if (schemacol.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme", QCP.in,
                schemacol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(schemeFilter);
        } else { // 未选择方案时按信控形式过滤
            QFilter schemeFilter = new QFilter("scheme.checktype.number", QCP.in, new String[] {"KZFW002", "KZFW006" });
            pageFs.add(schemeFilter);
        }

        // A currency filter is added only when at least one currency is selected.
        if (currency != null && currency.size() > 0) {
            QFilter currencyFilter = new QFilter("currency", QCP.in,
                currency.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(currencyFilter);
        }

        // Keys of the report's plain columns are collected so role columns already defined in the
        // grid are not added twice.
        List<AbstractReportColumn> columns = rptList.getColumns();
        // 报表列中是否已经定义了fieldkey对应的列
        Set<String> columnKeys = new HashSet<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }

        List<QFilter> roleFilterList = new ArrayList<>();
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            DynamicObjectCollection roleCol = (DynamicObjectCollection) getModel().
                getValue(fieldMapper.getRoleFilterKey(roleNumber));
            // Each role's selected ids go into the custom parameters under the role field key, as
            // an empty list when nothing is chosen.
            queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));

            // A missing role column is created here; the role filter is added on every query.
            if (!columnKeys.contains(roleFieldKey)) {
                // New role columns are base data columns on the role's base data key, titled with
                // the same display name as the filter field.
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey,baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);
            }
                //获取页面选择的角色
                DynamicObjectCollection roleCollection = (DynamicObjectCollection) getModel().
                    getValue(fieldMapper.getRoleFilterKey(roleNumber));
                // A role filter is added to the page filters and to roleFilterList only when that
                // role has selections.
                if (roleCollection.size() > 0) {
                    List<Long> pkIds  = roleCollection.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
                    QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), QCP.in, pkIds);
                    pageFs.add(roleFilter);
                    roleFilterList.add(roleFilter);
                }
        }

        // The page filters replace the query's filter list, and the new role columns are inserted
        // at index 1, just after the first report column.
        queryParam.getCustomParam().put("roleFilterList",roleFilterList);

        //注入过滤条件
        queryParam.getFilter().setQFilters(pageFs);

        //添加维度列
        columns.addAll(1, dimensionColumns);
    }


    /**
     * Adds one rule that colours the isover cell red whenever its value is 1.
     */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("isover");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setCondition("isover = '1'");
        cellStyleRules.add(cellStyleRule);
    }

    /**
     * Per-column predicate used to choose which report configuration columns fill a combo or its
     * default selection.
     */
    private interface ColFilter {
        boolean filter(BigTableColConf colConf);
    }

    /**
     * 根据传入的数据设置[信控维度]及角色过滤字段。
     */
    public void afterSetModelValue(DynamicObject scheme) {
        // Nothing happens for a null scheme. Unlike dimensionChange, it only sets captions and
        // visibility; property display names and column combos stay as they are.
        if (scheme != null) {
            List<String> allFilterControlKeys = getAllFilterControlKeys();
            List<String> visiableKeys, unvisiableKeys;

            // 角色过滤字段
            visiableKeys = new LinkedList<>();
            unvisiableKeys =allFilterControlKeys;

            // The passed object must carry a dimension_s value; its id is cached so getEntityType
            // can retarget the role fields.
            DynamicObject dimension = scheme.getDynamicObject(KEY_DIMENSION_S);// 拉取[信控维度]
            getModel().setValue(KEY_DIMENSION_S, dimension);
            getPageCache().put("dimensionid",dimension.getString("id"));
            //维度
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            List<String> roleNumbers= mapper.getRoleNumbers();
            for(String roleNumer : roleNumbers){
                // 设置各角色字段显示标题
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                // The base data key is read here so the stored role values can be reloaded as full
                // objects of that type.
                String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                //拉取维度字段
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                // A role is filled only when the passed object holds a multi-select collection
                // under the role filter key; otherwise the role field is cleared.
                if(scheme.get(roleFilterKey)!=null && (scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection)){
                    MulBasedataDynamicObjectCollection roleValueCol =(MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
                    if(roleValueCol!=null && roleValueCol.size()>0){
                        Set<Object> roleValueIDs = new HashSet(roleValueCol.size());
                        for(DynamicObject roDo : roleValueCol){
                            if(roDo!=null && roDo.get("fbasedataid")!=null){
                                roleValueIDs.add(((DynamicObject)roDo.get("fbasedataid")).getPkValue());
                            }
                        }
                        // Ids are gathered into a set, so duplicates load once, and are fetched
                        // through the cache as objects of the role's base data type.
                        Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(),roleFilterTypeKey);
                        MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                        for (DynamicObject loadRoleDo : loadRoleDoMap.values() ) {
                            newRoleMulBDDoCol.add(loadRoleDo);
                        }
                        // If none of the ids could be loaded, the field is cleared instead of
                        // being set to an empty collection.
                        if(newRoleMulBDDoCol!=null && newRoleMulBDDoCol.size()>=1){
                            getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
                        }else{
                            getModel().setValue(roleFilterKey, null);
                        }

                    }else{
                        getModel().setValue(roleFilterKey, null);
                    }
                }else{
                    getModel().setValue(roleFilterKey, null);
                }
            }

            // Roles of the dimension are shown and all other role filter fields are hidden, as in
            // dimensionChange.
            if (!visiableKeys.isEmpty()) {
                getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
            }
            if (!unvisiableKeys.isEmpty()) {
                getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
            }

        }
    }

}
