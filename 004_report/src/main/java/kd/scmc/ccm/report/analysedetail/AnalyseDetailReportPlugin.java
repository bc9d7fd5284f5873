/*
 * Drives a report form that lists credit-control detail records for one chosen scheme. Picking a
 * scheme fills the dimension, org-function and currency fields, shows and relabels only the role
 * filter fields that the scheme's dimension defines, and rebuilds the show and sum column choices.
 * The dimension id is kept in the page cache so getEntityType can retype each role filter field to
 * the base data entity of its role. Before a query, the scheme, filters and role values go into
 * the query's custom parameters, and missing dimension columns are inserted. Clicking a row
 * hyperlink opens the source bill.
 */
package kd.scmc.ccm.report.analysedetail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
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
 * State between events lives only in the form model and in the page cache entry "dimensionid",
 * which schemeChange and afterSetModelValue write and getEntityType reads.
 */
public class AnalyseDetailReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Form key handed to the permission lookup when the scheme picker is narrowed to permitted
	 * orgs.
	 */
	private static final String KEY_ANALYSE_DETAIL = "ccm_analyse_detail_new";

	/**
	 * Model key of the scheme field; most handlers read the chosen scheme here and take its
	 * "dimension" from it.
	 */
	private static final String KEY_SCHEMA_S = "schema_s";

	/**
	 * The dimension, org-function and currency fields are cleared and then refilled from the
	 * scheme by schemeChange.
	 */
	private static final String KEY_DIMENSION_S = "dimension_s";

	private static final String KEY_ORGFUNC_S = "orgfunc_s";

	private static final String KEY_CURRENCY_S = "currency_s";

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		// The null check adds the scheme picker filter only when the form has a schema_s control;
		// the report list below is assumed to be present.
		BasedataEdit schema = getView().getControl(KEY_SCHEMA_S);

		if (schema != null) {

			schema.addBeforeF7SelectListener(this);
		}

		ReportList list = this.getControl("reportlistap");
		list.addHyperClickListener(this);

	}

	@Override
	public void initialize() {
		super.initialize();

		// 定义基础资料业务类型字段添加过滤事件
		MulBasedataEdit role0 = this.getView().getControl("role0_s");
		// These four role controls send their pickers to the role branch of beforeF7Select.
		role0.addBeforeF7SelectListener(this);

		MulBasedataEdit role1 = this.getView().getControl("role1_s");
		role1.addBeforeF7SelectListener(this);

		MulBasedataEdit role2 = this.getView().getControl("role2_s");
		role2.addBeforeF7SelectListener(this);
		MulBasedataEdit role3 = this.getView().getControl("role3_s");
		role3.addBeforeF7SelectListener(this);

	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Running schemeChange on new data aligns the fields with whatever scheme the new data
		// holds; with none, every role field is hidden and only the nine default column choices
		// are offered.
		schemeChange();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The opened property's name picks the branch: schema_s gets the scheme filter, and any
		// other name is treated as a role filter field.
		String name = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		String appId = this.getView().getFormShowParameter().getAppId();
		if (KEY_SCHEMA_S.equals(name)) {
			// Schemes are limited to the three listed check type numbers; a user without all-org
			// permission is further limited to schemes whose main org is in the permitted set.
			QFilter filter = new QFilter("checktype.number", "in", new String[] { "KZFW001", "KZFW003", "KZFW010" });
			HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_DETAIL, appId, "47150e89000000ac");
			if (!permOrgResult.hasAllOrgPerm()) {
				filter.and("mainorg", "in", permOrgResult.getHasPermOrgs());
			}
			showParameter.getListFilterParameter().getQFilters().add(filter);
		} else {
			// Role pickers are narrowed only once a scheme is chosen; with no scheme the list
			// opens without an added filter.
			Object scheme = this.getModel().getValue(KEY_SCHEMA_S);
			if (!ObjectUtils.isEmpty(scheme)) {
				DimensionEntryFieldMapper mapper = getMapper();
				List<String> roleNumbers = mapper.getRoleNumbers();
				// The scheme must carry a main org, whose id scopes the base data filter below.
				long orgId = ((DynamicObject) scheme).getDynamicObject("mainorg").getLong("id");
				for (String roleNumber : roleNumbers) {
					// Each role of the dimension is compared case-insensitively with the opened
					// field, so only the matching role adds a filter; if no role matches, nothing
					// is added.
					if (!name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
						continue;
					}
					// The helper's filter for the role's base data entity and org is narrowed to
					// status C; when it returns nothing, status C alone is used.
					QFilter filter = BaseDataServiceHelper.getBaseDataFilter(mapper.getBaseDataKey(roleNumber), orgId);
					if (!ObjectUtils.isEmpty(filter)) {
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
		case "showkeycols":
			IDataModel model = this.getModel();
			// Example: with sumkeycols {scheme, currency, billno} and showkeycols changed to
			// {scheme, billno}, the sum combo is rebuilt from shown columns only, retainAll drops
			// currency and returns true, and sumkeycols becomes ",scheme,billno," in the set's
			// order; an empty intersection sets null instead.
			Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
			Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
			// fillComboItem returns without touching the combo when there is no scheme or no
			// dimension.
			fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));
			boolean result = sumKeyCols.retainAll(showKeyCols);
			if (result) {
				model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : "," + StringUtils.join(sumKeyCols, ",") + ",");
			}
			break;
		case KEY_SCHEMA_S:// 清空维度字段
			// A new scheme clears and rebuilds every scheme-derived field, role field and column
			// choice.
			schemeChange();
			break;
		}

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {

		super.getEntityType(e);

		// 应用实体
		MainEntityType originalEntityType = e.getOriginalEntityType();

		// Without a cached dimension id the event keeps the original entity type unchanged.
		String dimensionIdStr = getPageCache().get("dimensionid");

		if (kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr)) {
			return;
		}

		MainEntityType newEntityType = null;

		try {
			// The role field properties below are retyped on this copy, which is handed back
			// through setNewEntityType.
			newEntityType = (MainEntityType) originalEntityType.clone();
		} catch (CloneNotSupportedException e1) {
			// A failed clone is rethrown unchecked, so no entity type is substituted.
			throw new RuntimeException(e1);
		}

		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));

		// 维度里所有的角色
		List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
		// For each role, the multi-base-data filter field and its inner fbasedataid property are
		// pointed at the role's base data entity, so pickers and stored values refer to that
		// entity.
		for (String roleNumber : roleNumbers) {
			// 角色对应的业务类型的标识
			String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
			String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);

			String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
			// 获取角色过滤字段属性
			MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
			// 设置角色过滤字段baseEntityId
			prop.setBaseEntityId(baseDataKey);

			BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");

			// 设置角色过滤字段基本属性baseEntityId
			bPropMul.setBaseEntityId(baseDataKey);
			// 设置角色过滤字段基本属性complexType
			bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));

			// The inner base data property takes its id from the fbasedataid_id column of the
			// collection item type.
			IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");

			// 设置角色过滤字段关联字段属性refIdProp
			bPropMul.setRefIdProp(refProp);
			bPropMul.setRefIdPropName(refProp.getName());

		}

		e.setNewEntityType(newEntityType);
	}

	/**
	 * 超链接点击事件
	 * 
	 * @param event
	 */
	public void hyperLinkClick(HyperLinkClickEvent event) {

		ReportList reportList = (ReportList) event.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		// The clicked row must carry a "billkey" base data, whose number is used as the form id,
		// and a "billid" used as the primary key.
		DynamicObject rowData = reportModel.getRowData(event.getRowIndex());

		BillShowParameter param = new BillShowParameter();

		param.setFormId(rowData.getDynamicObject("billkey").getString("number"));
		param.setPkId(rowData.getString("billid"));
		// The bill opens read-only in a new main tab.
		param.setStatus(OperationStatus.VIEW);

		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setHasRight(true);

		getView().showForm(param);

	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// 非空校验：信控方案
		if (filterInfo.getString(KEY_SCHEMA_S) == null || getModel().getValue(KEY_SCHEMA_S) == null) {
			// 请先指定“信控方案”。
			getView().showTipNotification(ResManager.loadKDString("请先指定“信控方案”。", "AnalyseDetailReportPlugin_0", "scmc-ccm-report", new Object[0]));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// The scheme and its dimension are read without null checks here.
		DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
		DynamicObject dimension = schema.getDynamicObject("dimension");// 信控维度

		DynamicObject currency = (DynamicObject) getModel().getValue(KEY_CURRENCY_S);
		DynamicObjectCollection bills = (DynamicObjectCollection) getModel().getValue("billkey_s");
		String direction = (String) getModel().getValue("direction_s");
		// The scheme, dimension, currency, selected bills and direction are passed to the data
		// side under fixed custom parameter names.
		queryParam.getCustomParam().put("scheme", schema);
		queryParam.getCustomParam().put("dimension", dimension);
		queryParam.getCustomParam().put("currency", currency);
		queryParam.getCustomParam().put("bills", bills);
		queryParam.getCustomParam().put("direction", direction);

		// 构造过滤条件
		List<QFilter> pageFs = new ArrayList<>();
		// 以方案为过滤条件
		QFilter schemaFilter = new QFilter("scheme", "=", schema.getPkValue());
		pageFs.add(schemaFilter);

		// 收集当前列集合里已有的列标识
		ReportList rptList = this.getControl("reportlistap");
		List<AbstractReportColumn> columns = rptList.getColumns();
		Set<String> columnKeys = new HashSet<>(columns.size());
		// Only plain ReportColumn entries contribute field keys; other column kinds are skipped.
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

		// 过滤条件中增加维度过滤字段
		for (String roleNumber : roleNumbers) {
			// 维度角色对应的业务实体字段名
			String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
			// 维度角色的过滤值
			DynamicObjectCollection roleCol = (DynamicObjectCollection) getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
			// 过滤条件中增加维度过滤字段
			queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));

			// Only roles whose column is not yet shown get a new base data column captioned with
			// the role's display name and, when values are selected, an "in" filter. Example: with
			// roles A and B and A's column present, only B gains a column and only B's selection
			// becomes a QFilter.
			if (!columnKeys.contains(roleFieldKey)) {
				String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
				ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
				baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
				dimensionColumns.add(baseDataColumn);
				// 更新过滤条件中与查询主表相关的部分
				DynamicObjectCollection roleCollection = (DynamicObjectCollection) getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
				if (roleCollection.size() > 0) {
					List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
					QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
					queryParam.getCustomParam().put(fieldMapper.getRoleFieldKey(roleNumber), pkIds);
					pageFs.add(roleFilter);
				}
			}
		}
		queryParam.getFilter().setQFilters(pageFs);
		
		// 将维度列插入到第二列的位置。
		columns.addAll(1, dimensionColumns);

	}

	/**
	 * @param scheme
	 */
	public void afterSetModelValue(DynamicObject scheme) {
		// The dimension is taken from the model's current scheme, while role values are copied
		// from the passed object; nothing happens when it is null.
		if (scheme != null) {
			List<String> allFilterControlKeys = getAllFilterControlKeys();

			// 需要展示的从角色列表控件ID
			List<String> visiableKeys = new LinkedList<>();
			// 不需要显示的隐藏角色列表控件ID
			List<String> unvisiableKeys = allFilterControlKeys;

			DynamicObject schema = (DynamicObject) getModel().getValue(KEY_SCHEMA_S);
			DynamicObject dimension = schema.getDynamicObject("dimension");
			getModel().setValue(KEY_SCHEMA_S, schema);
			getPageCache().put("dimensionid", dimension.getString("id"));

			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			List<String> roleNumbers = mapper.getRoleNumbers();
			for (String roleNumer : roleNumbers) {
				String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
				String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);

				visiableKeys.add(roleFilterKey);
				unvisiableKeys.remove(roleFilterKey);

				LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));

				FieldEdit control = getControl(roleFilterKey);
				control.setCaption(roleDisplayName);

				// Role values are copied only when the passed object holds a
				// MulBasedataDynamicObjectCollection under the filter key; otherwise the field is
				// cleared.
				if (scheme.get(roleFilterKey) != null && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
					MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme.get(roleFilterKey);
					if (roleValueCol != null && roleValueCol.size() > 0) {
						// The set drops duplicate ids, and entries without fbasedataid are
						// skipped.
						Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
						for (DynamicObject roDo : roleValueCol) {
							if (roDo != null && roDo.get("fbasedataid") != null) {
								roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
							}
						}
						// 加载角色数据
						Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
						MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
						for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
							newRoleMulBDDoCol.add(loadRoleDo);
						}
						if (newRoleMulBDDoCol != null && newRoleMulBDDoCol.size() >= 1) {
							// 设置角色列表数据
							getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
						} else {
							getModel().setValue(roleFilterKey, null);
						}
					} else {
						getModel().setValue(roleFilterKey, null);
					}

				} else {
					getModel().setValue(roleFilterKey, null);
				}
			}
			// Visibility is only changed for non-empty key lists.
			if (!visiableKeys.isEmpty()) {
				this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
			}
			if (!unvisiableKeys.isEmpty()) {
				this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
			}
		}
	}

	private DimensionEntryFieldMapper getMapper() {
		// The scheme and its dimension are assumed set; beforeF7Select calls this only after
		// checking the scheme is not empty.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEMA_S);
		DynamicObject dimension = scheme.getDynamicObject("dimension");
		DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		return mapper;

	}

	/**
	 * Role filter fields are found from metadata as every MulBasedataProp whose name starts with
	 * "role", so the list covers fields a dimension does not use.
	 */
	private List<String> getAllFilterControlKeys() {
		List<String> filterControlKeys = new LinkedList<>();
		MainEntityType dataEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
				filterControlKeys.add(prop.getName());
			}
		}
		return filterControlKeys;
	}

	private void fillComboItem(String comboCol, ColFilter filter) {
		// The column config is loaded by this form's entity name; role columns get the dimension's
		// role display names before the filter decides which become combo items.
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

		IDataModel model = getModel();
		IFormView view = getView();

		// These are cleared first, so with no scheme or no dimension they stay empty.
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

		// 清空所有已经选择的维度过滤字段
		List<String> allFilterControlKeys = getAllFilterControlKeys();
		// Every role filter value is cleared, including fields the new dimension keeps.
		for (String key : allFilterControlKeys) {
			this.getModel().setValue(key, null);
		}

		// 需要展示的从角色列表控件ID
		List<String> visiableKeys = new LinkedList<>();
		// 不需要显示的隐藏角色列表控件ID
		List<String> unvisiableKeys = allFilterControlKeys;
		// 维度里所有的角色
		List<String> roleNumbers = new ArrayList<>();
		// 维度选项
		List<ComboItem> combos = new ArrayList<>(16);

		FilterGrid filterGrid = this.getView().getControl("commonfs");
		// 移除角色字段和isover过滤项
		List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns().stream()
				.filter(d -> !((String)d.get("fieldName")).startsWith("role") && !((String)d.get("fieldName")).equals("isover")).collect(Collectors.toList());
		filterGrid.setFilterColumns(baseFilterColumns);
		this.getView().updateView("commonfs");

		if (dimension != null) {
			// The cached id is what getEntityType later uses to retype the role fields; without a
			// dimension it is removed below.
			getPageCache().put("dimensionid", dimension.getString("id"));
			model.setValue(KEY_DIMENSION_S, schema.get("dimension"));
			model.setValue(KEY_ORGFUNC_S, schema.get("orgfunc"));
			model.setValue(KEY_CURRENCY_S, schema.get("currency"));

			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			roleNumbers = mapper.getRoleNumbers();
			for (String roleNumer : roleNumbers) {
				String roleFilterKey = mapper.getRoleFilterKey(roleNumer);

				visiableKeys.add(roleFilterKey);
				unvisiableKeys.remove(roleFilterKey);
				LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));

				FieldEdit control = getControl(roleFilterKey);
				control.setCaption(roleDisplayName);
				// The property's display name is set along with the control caption, so both show
				// the role's name.
				DynamicProperty property = (DynamicProperty) control.getProperty();
				property.setDisplayName(roleDisplayName);

				// Each role's field key becomes a column choice ahead of the fixed defaults.
				combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
				model.setValue(roleFilterKey, null);
			}
		} else {
			getPageCache().remove("dimensionid");
		}

		// 添加默认可选项
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "AnalyseDetailReportPlugin_1", "scmc-ccm-report", new Object[0])), "scheme"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币别", "AnalyseDetailReportPlugin_2", "scmc-ccm-report", new Object[0])), "currency"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据编码", "AnalyseDetailReportPlugin_3", "scmc-ccm-report", new Object[0])), "billno"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务单据", "AnalyseDetailReportPlugin_4", "scmc-ccm-report", new Object[0])), "billkey"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作", "AnalyseDetailReportPlugin_5", "scmc-ccm-report", new Object[0])), "billop"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信用方向", "AnalyseDetailReportPlugin_6", "scmc-ccm-report", new Object[0])), "direction"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("额度类型", "AnalyseDetailReportPlugin_7", "scmc-ccm-report", new Object[0])), "quotatype"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据操作时间", "AnalyseDetailReportPlugin_8", "scmc-ccm-report", new Object[0])), "createtime"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("操作人", "AnalyseDetailReportPlugin_9", "scmc-ccm-report", new Object[0])), "creator"));

		// 依据校验类型，填充其他默认选项
		if (checkType != null) {
			String checkTypeNumber = checkType.getString("number");
			ComboEdit showqtyItem = this.getView().getControl("showqtycols");
			List<ComboItem> showqtyCombos = new ArrayList<>(8);
			if ("KZFW001".equals(checkTypeNumber) || "KZFW010".equals(checkTypeNumber)) {
				combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币别", "AnalyseDetailReportPlugin_10", "scmc-ccm-report", new Object[0])), "originalcurrency_amt"));
				combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币别", "AnalyseDetailReportPlugin_11", "scmc-ccm-report", new Object[0])), "convertedcurrency_amt"));

				showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("原币别金额", "AnalyseDetailReportPlugin_12", "scmc-ccm-report", new Object[0])), "original_amt"));
				showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("折算币别金额", "AnalyseDetailReportPlugin_13", "scmc-ccm-report", new Object[0])), "converted_amt"));
			} else if ("KZFW003".equals(checkTypeNumber)) {
				combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("计量单位", "AnalyseDetailReportPlugin_14", "scmc-ccm-report", new Object[0])), "measureunit_qty"));
				showqtyCombos.add(new ComboItem(new LocaleString(ResManager.loadKDString("数量", "AnalyseDetailReportPlugin_15", "scmc-ccm-report", new Object[0])), "converted_qty"));
			}

			showqtyItem.setComboItems(showqtyCombos);
			StringBuilder selectedCols = new StringBuilder();
			// Every option is selected by a comma-joined value with a trailing comma, e.g.
			// "original_amt,converted_amt,".
			showqtyCombos.stream().forEach(d -> selectedCols.append(d.getValue()).append(","));
			this.getModel().setValue("showqtycols", selectedCols);
		}

		if (!visiableKeys.isEmpty()) {
			view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
		}
		if (!unvisiableKeys.isEmpty()) {
			view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
		}

		// 显示列与汇总列使用相同的选项，默认全部显示
		ComboEdit item = this.getView().getControl("showkeycols");
		item.setComboItems(combos);
		StringBuilder selectedCols = new StringBuilder();
		combos.stream().forEach(d -> selectedCols.append(d.getValue()).append(","));
		this.getModel().setValue("showkeycols", selectedCols);

		ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
		sumkeycols.setComboItems(combos);
	}

	/**
	 * Predicate used by fillComboItem to decide which configured columns become combo items.
	 */
	private interface ColFilter {
		boolean filter(BigTableColConf colConf);
	}

}
