/*
 * Drives a credit-archive change report form in which the chosen credit control scheme decides
 * which role filter fields, key columns and quantity columns the form offers. Choosing a scheme,
 * whether on new data or on a later change, runs schemeChange. That method clears and reconfigures
 * the role filters, the combo lists and field visibility, and caches the dimension id in the page
 * cache. getEntityType reads that cached id to retarget the role multi-basedata properties to each
 * role's base data entity, so the id must be cached before the retargeted type is built. Before a
 * query runs, the scheme and role selections go into custom parameters and filters, and missing
 * role columns are added to the grid. Clicking a hyperlink opens the change bill behind that row.
 */
package kd.scmc.ccm.report.archivechange;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.helper.PermissionHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for F7 selection on the scheme and role fields and for hyperlink clicks on the report
 * list; all other form behaviour comes from the report plugin base class.
 */
public class ArchiveChangeReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Entity number passed to the permission lookup in beforeF7Select, so the scheme list is
     * filtered by the orgs the user may use on this report.
     */
    private static final String KEY_ARCHIVE_CHANGE = "ccm_archivechange_new_rpt";
    /**
     * Scheme field key; most methods read the selected scheme from the model under this key and
     * take its dimension, check type, org function and currency from it.
     */
    private static final String KEY_SCHEMA_S = "scheme_s";
    private static final String KEY_DIMENSION_S = "dimension_s";
    /**
     * Dimension, org function and currency fields mirror values copied from the scheme;
     * schemeChange clears them first and refills them only when the scheme has a dimension.
     */
    private static final String KEY_ORGFUNC_S = "orgfunc_s";
    private static final String KEY_CURRENCY_S = "currency_s";

    /**
     * The scheme control is null-checked because it may not be on the form, while the report list
     * is assumed to exist.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schema = this.getView().getControl(KEY_SCHEMA_S);
        if (schema != null) {
            schema.addBeforeF7SelectListener(this);
        }
        ReportList list = this.getControl("reportlistap");
        list.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        //角色动态化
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
     * Runs the scheme setup on a new form, so a default scheme value gets its roles, combos and
     * visibility just as a user choice would.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        schemeChange();
    }

    /**
     * Only the scheme field is filtered by user permission; every other field goes through the
     * role lookup below.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // The cast assumes every F7 handled here opens a list form.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        // A user with all-org permission gets no added filter; otherwise only schemes whose main
        // org is among the permitted orgs are listed.
        if (KEY_SCHEMA_S.equals(name)) {
            // 根据权限过滤信控方案
            HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ARCHIVE_CHANGE, appId, "47150e89000000ac");
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter filter = new QFilter("mainorg", "in", permOrgResult.getHasPermOrgs());
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        } else {
            // Role fields are filtered only once a scheme is chosen, since the role mapping and
            // the main org both come from the scheme.
            Object scheme = getModel().getValue(KEY_SCHEMA_S);
            if (!ObjectUtils.isEmpty(scheme)) {
                DimensionEntryFieldMapper mapper = this.getMapper();
                List<String> roleNumbers = mapper.getRoleNumbers();
                long orgId = ((DynamicObject) scheme).getDynamicObject("mainorg").getLong("id");
                // Finds the role whose filter key matches the clicked field, ignoring case. For
                // example, clicking role1_s matches only the role mapped to role1_s, and every
                // other role is skipped.
                for (String roleNumber : roleNumbers) {
                    String roleFilterKey = mapper.getRoleFilterKey(roleNumber);
                    if (!name.equalsIgnoreCase(roleFilterKey)) {
                        continue;
                    }
                    // The scheme's main org limits which records of the role's base data can be
                    // picked; where the helper yields no org filter, a status filter alone is
                    // used.
                    QFilter filter = BaseDataServiceHelper.getBaseDataFilter(mapper.getBaseDataKey(roleNumber), orgId);
                    if (!ObjectUtils.isEmpty(filter)) {
                        // Adds the status "C" condition so that only records in that status are
                        // listed.
                        filter.and(new QFilter("status", "=", "C"));
                    } else {
                        filter = new QFilter("status", "=", "C");
                    }
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Keeps the sum-key choices a subset of the shown key columns. For example, if sum
            // holds {billno, grade} and show holds {billno}, retainAll leaves {billno}, which is
            // stored as ",billno,". If nothing is left, the value is set to null. If retainAll
            // changes nothing, the value is not written again.
            case "showkeycols": {//关键列选择变化时
                IDataModel model = this.getModel();
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                // Rebuilds the sum-key combo so it offers only the columns currently chosen in
                // showkeycols.
                this.fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if (result) {
                    model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : "," + StringUtils.join(sumKeyCols, ",") + ",");
                }
                break;
            }
            // A new scheme may bring a different dimension and check type, so the whole filter
            // panel is rebuilt.
            case KEY_SCHEMA_S://方案变化时
                this.schemeChange();
                break;
            default:
                break;
        }

    }

    /**
     * Without a cached dimension id the original entity type is used unchanged. schemeChange and
     * afterSetModelValue set or remove that id.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        String dimensionIdStr = getPageCache().get("dimensionid");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr)) {
            return;
        }

        // 克隆原来对象，不应修改原来数据
        MainEntityType newEntityType = null;
        try {
            // The clone is edited instead of the original metadata object, so other forms that
            // share that object keep their base data types.
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException(e1);
        }

        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        // For each role, retypes both the multi-basedata filter property and its inner fbasedataid
        // item to the role's base data entity. It then points the complex type and the ref-id
        // property at that entity, so values can load and display as the mapped base data.
        for (String roleNumber : roleNumbers) {
            // 获取对应的基础资料实体id
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);

            // 修改过滤字段的基础资料类型属性
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
            // The cast assumes each role filter key names a multi-basedata property on this
            // entity.
            MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
            prop.setBaseEntityId(baseDataKey);
            BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            bPropMul.setBaseEntityId(baseDataKey);

            bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));
            IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
            bPropMul.setRefIdProp(refProp);
            bPropMul.setRefIdPropName(refProp.getName());
        }
        e.setNewEntityType(newEntityType);

    }

    /**
     * Opens the ccm_archive_change bill whose id is in the clicked row's billid column, read-only,
     * in a new main tab, with the rights check bypassed by setHasRight(true).
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());
        BillShowParameter param = new BillShowParameter();
        param.setFormId("ccm_archive_change");
        param.setPkId(rowData.getString("billid"));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setHasRight(true);
        this.getView().showForm(param);
    }

    /**
     * Blocks the query with a localized tip unless a scheme is set both in the submitted filter
     * and in the model. Only after that does the base class check run.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getString(KEY_SCHEMA_S) == null || this.getModel().getValue(KEY_SCHEMA_S) == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先指定“信控方案”。", "ArchiveChangeReportPlugin_0",
                            "scmc-ccm-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // verifyQuery has already required a scheme, and the code assumes the scheme carries a
        // dimension.
        DynamicObject schema = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S);
        DynamicObject dimension = schema.getDynamicObject("dimension");
        // The scheme and dimension objects go into the custom parameters for the query side.
        queryParam.getCustomParam().put("scheme", schema);
        queryParam.getCustomParam().put("dimension", dimension);

        // The page filters always start with the scheme equality filter, and role "in" filters are
        // appended after it.
        List<QFilter> pageFs = new ArrayList<>();
        QFilter schemaFilter = new QFilter("scheme", "=", schema.getPkValue());
        pageFs.add(schemaFilter);
        // 角色控件，添加条件
        ReportList rptList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = rptList.getColumns();
        // Collects the field keys of plain report columns only, so that grouped or other column
        // types do not count as present.
        Set<String> columnKeys = new HashSet<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }

        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        for (String roleNumber : roleNumbers) {
            // Each role's selected ids are stored under the role field key, as an empty list when
            // nothing is selected, so the query side can tell which roles are restricted.
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            // 角色过滤项在queryParam存入
            DynamicObjectCollection roleCol = (DynamicObjectCollection) this.getModel()
                    .getValue(fieldMapper.getRoleFilterKey(roleNumber));
            queryParam.getCustomParam().put(roleFieldKey,
                    roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            // 报表列缺少时，增加报表列
            if (!columnKeys.contains(roleFieldKey)) {
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);
                DynamicObjectCollection roleCollection = (DynamicObjectCollection) this.getModel()
                        .getValue(fieldMapper.getRoleFilterKey(roleNumber));
                if (roleCollection.size() > 0) {
                    List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
                    QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                    queryParam.getCustomParam().put(fieldMapper.getRoleFieldKey(roleNumber), pkIds);
                    pageFs.add(roleFilter);
                }
            }
        }
        // Replaces any filters already set on the query with the scheme and role filters built
        // here.
        queryParam.getFilter().setQFilters(pageFs);
        // New role columns are inserted at index 1, after the first grid column. For example, with
        // grid columns [billno, grade] and a missing role1 column, the result is [billno, role1,
        // grade].
        columns.addAll(1, dimensionColumns);
    }

    /**
     * Loads role filter values from a scheme object: the dimension is read from the scheme in the
     * model, while the role values come from the passed scheme. A null argument leaves the form
     * unchanged.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        if (scheme == null) {
            return;
        }
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        List<String> visiableKeys = new LinkedList<String>();
        // unvisiableKeys is the same list as allFilterControlKeys, so removing a key below also
        // removes it from the list of all keys.
        List<String> unvisiableKeys = allFilterControlKeys;
        DynamicObject schema = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S);
        DynamicObject dimension = schema.getDynamicObject("dimension");

        this.getModel().setValue(KEY_SCHEMA_S, schema);
        // Caches the dimension id so that getEntityType can later retarget the role properties.
        this.getPageCache().put("dimensionid", dimension.getString("id"));

        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = mapper.getRoleNumbers();
        for (String roleNumer : roleNumbers) {
            String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
            String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
            visiableKeys.add(roleFilterKey);
            unvisiableKeys.remove(roleFilterKey);
            LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
            FieldEdit control = this.getControl(roleFilterKey);
            control.setCaption(roleDisplayName);
            // Only a multi-basedata value is copied; a missing or empty value clears the role
            // filter.
            if (scheme.get(roleFilterKey) != null
                    && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
                if (roleValueCol != null && roleValueCol.size() > 0) {
                    // A set removes duplicate ids, and entries without an fbasedataid are skipped
                    // before the records are loaded.
                    Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
                    for (DynamicObject roDo : roleValueCol) {
                        if (roDo != null && roDo.get("fbasedataid") != null) {
                            roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
                        }
                    }
                    // Records are reloaded by id from the cache as the role's base data entity, so
                    // the filter holds full records of the retargeted type. Ids the cache does not
                    // return drop out, and if none remain the field is cleared.
                    Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper
                            .loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);

                    MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                    for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
                        newRoleMulBDDoCol.add(loadRoleDo);
                    }
                    if (newRoleMulBDDoCol == null || newRoleMulBDDoCol.size() < 1) {
                        getModel().setValue(roleFilterKey, null);
                    } else {
                        getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
                    }
                } else {
                    getModel().setValue(roleFilterKey, null);
                }
            } else {
                getModel().setValue(roleFilterKey, null);
            }
        }
        // Role fields used by the dimension are shown and the remaining role fields are hidden.
        // Each call is skipped when its list is empty.
        if (!visiableKeys.isEmpty()) {
            getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
    }

    /**
     * Expects a scheme with a dimension in the model; beforeF7Select calls this only after
     * checking that the scheme is not empty.
     */
    private DimensionEntryFieldMapper getMapper() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S);
        DynamicObject dimension = scheme.getDynamicObject("dimension");
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        return mapper;
    }

    /**
     * Finds role filter fields from the entity metadata: every multi-basedata property whose name
     * starts with "role", such as role0_s through role3_s.
     */
    private List<String> getAllFilterControlKeys() {
        List<String> filterControlKeys = new LinkedList<String>();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Iterator<IDataEntityProperty> iterator = properties.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty prop = iterator.next();
            if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }
        }
        return filterControlKeys;
    }

    /**
     * Rebuilds a combo from the report's big-table column configuration, keeping the columns the
     * filter accepts. It does nothing when no scheme or dimension is set.
     */
    private void fillComboItem(String comboCol, ColFilter filter) {
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        DynamicObject schema = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S);
        if (schema == null) {
            return;
        }
        DynamicObject dimension = schema.getDynamicObject("dimension");
        if (dimension == null) {
            return;
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<ComboItem> combos = new ArrayList<>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            // Role columns take the role's display name from the dimension mapping. This renames
            // the loaded configuration object in place before the combo caption is built.
            if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
            if (filter.filter(colConf)) {
                combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
        ComboEdit item = this.getView().getControl(comboCol);
        item.setComboItems(combos);
    }

    private void schemeChange() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Org function, currency and all role filters are cleared first, so that values from the
        // previous scheme never remain when the new scheme lacks them.
        model.setValue(KEY_DIMENSION_S, null);
        model.setValue(KEY_ORGFUNC_S, null);
        model.setValue(KEY_CURRENCY_S, null);
        DynamicObject schema = (DynamicObject) model.getValue(KEY_SCHEMA_S);
        DynamicObject dimension = null;
        DynamicObject checkType = null;
        if (schema != null) {
            dimension = schema.getDynamicObject("dimension");
            checkType = schema.getDynamicObject("checktype");
        }
        List<String> allFilterControlKeys = getAllFilterControlKeys();
        for (String key : allFilterControlKeys) {
            this.getModel().setValue(key, null);
        }
        List<String> visiableKeys = new LinkedList<String>();
        List<String> unvisiableKeys = allFilterControlKeys;
        List<String> roleNumbers = new ArrayList<>();
        List<ComboItem> combos = new ArrayList<>(16);

        FilterGrid filterGrid = this.getView().getControl("commonfs");
        // Strips role filter columns and the isover column from the common filter grid, then
        // refreshes it, so the grid keeps only the columns that are not role-based.
        List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns().stream()
                .filter(d -> !((String) d.get("fieldName")).startsWith("role") && !((String) d.get("fieldName")).equals("isover")).collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        this.getView().updateView("commonfs");
        if (dimension != null) {
            // With a dimension present, the id is cached for getEntityType, and the dimension, org
            // function and currency are copied from the scheme; with no dimension the cached id is
            // removed.
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            model.setValue(KEY_DIMENSION_S, schema.get("dimension"));
            model.setValue(KEY_ORGFUNC_S, schema.get("orgfunc"));
            model.setValue(KEY_CURRENCY_S, schema.get("currency"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            // For each role the dimension maps, the filter field is shown, its control caption and
            // property display name are set to the role name, a key column is offered and the old
            // value is cleared.
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                getModel().setValue(roleFilterKey, null);
            }
        } else {
            this.getPageCache().remove("dimensionid");
        }

        // Fixed key columns follow the role columns in this order. It is the same list set on both
        // the showkeycols and sumkeycols combos below.
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案",
                "ArchiveChangeReportPlugin_1", "scmc-ccm-report")), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更单编号",
                "ArchiveChangeReportPlugin_2", "scmc-ccm-report")), "billno"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用等级",
                "ArchiveChangeReportPlugin_3", "scmc-ccm-report")), "gradebefore"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用等级",
                "ArchiveChangeReportPlugin_4", "scmc-ccm-report")), "grade"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币别",
                "ArchiveChangeReportPlugin_5", "scmc-ccm-report")), "currency"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原生效日期",
                "ArchiveChangeReportPlugin_6", "scmc-ccm-report")), "begindatebefore"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原失效日期",
                "ArchiveChangeReportPlugin_7", "scmc-ccm-report")), "enddatebefore"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新生效日期",
                "ArchiveChangeReportPlugin_8", "scmc-ccm-report")), "begindate"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新失效日期",
                "ArchiveChangeReportPlugin_9", "scmc-ccm-report")), "enddate"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更人",
                "ArchiveChangeReportPlugin_10", "scmc-ccm-report")), "changeperson"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更日期",
                "ArchiveChangeReportPlugin_11", "scmc-ccm-report")), "changedate"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("变更原因",
                "ArchiveChangeReportPlugin_12", "scmc-ccm-report")), "remark"));
        // The check type number picks the quantity columns: before/after amount, before/after
        // quantity (plus a measure unit key column) or before/after days. An unmatched number
        // gives an empty list, and a null check type leaves showqtycols untouched.
        if (checkType != null) {
            String checkTypeNumber = checkType.getString("number");
            ComboEdit showqtyItem = this.getView().getControl("showqtycols");
            List<ComboItem> showqtyCombos = new ArrayList<>(8);
            if ("KZFW001".equals(checkTypeNumber)) {
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用额度",
                        "ArchiveChangeReportPlugin_13", "scmc-ccm-report")), "quotabefore_amt"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用额度",
                        "ArchiveChangeReportPlugin_14", "scmc-ccm-report")), "quota_amt"));
            } else if ("KZFW003".equals(checkTypeNumber)) {
                combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("计量单位",
                        "ArchiveChangeReportPlugin_15", "scmc-ccm-report")), "measureunit_qty"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用数量",
                        "ArchiveChangeReportPlugin_16", "scmc-ccm-report")), "qtybefore_qty"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用数量",
                        "ArchiveChangeReportPlugin_17", "scmc-ccm-report")), "quantity_qty"));
            } else if ("KZFW002".equals(checkTypeNumber)) {
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原信用天数",
                        "ArchiveChangeReportPlugin_18", "scmc-ccm-report")), "daybefore_day"));
                showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("新信用天数",
                        "ArchiveChangeReportPlugin_19", "scmc-ccm-report")), "day_day"));
            }
            showqtyItem.setComboItems(showqtyCombos);
            // All quantity columns start selected. The value is the item values, each followed by
            // a comma, so two items a and b give "a,b,".
            StringBuilder selectedCols = new StringBuilder();
            showqtyCombos.stream().forEach(d -> {
                selectedCols.append(d.getValue()).append(",");
            });
            this.getModel().setValue("showqtycols", selectedCols);
        }
        // Visibility is applied only after the loop, once unvisiableKeys holds just the role
        // fields that this dimension does not use.
        if (!visiableKeys.isEmpty()) {
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }

        // Every key column starts shown, built in the same comma-terminated form. The sum-key
        // combo gets the same items, but its value is not changed here.
        ComboEdit item = this.getView().getControl("showkeycols");
        item.setComboItems(combos);
        StringBuilder selectedCols = new StringBuilder();
        combos.stream().forEach(d -> {
            selectedCols.append(d.getValue()).append(",");
        });
        this.getModel().setValue("showkeycols", selectedCols);
        ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
        sumkeycols.setComboItems(combos);
    }

    /**
     * Predicate used by fillComboItem to decide which configured column becomes a combo item.
     */
    private interface ColFilter {
        boolean filter(BigTableColConf colConf);
    }

}
