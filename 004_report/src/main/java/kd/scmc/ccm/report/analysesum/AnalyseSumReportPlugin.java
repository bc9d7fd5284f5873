/*
 * Drives the filter form of a credit-control analysis summary report. The chosen dimension decides
 * which role filter fields are shown, how they are captioned, and which key columns can be picked
 * for display and totals. The dimension id is kept in the page cache so that getEntityType can
 * rebuild the form metadata, pointing each role filter field at that role's base data entity.
 * Before a query, verifyQuery requires a dimension and checks role field mappings for overdue-type
 * schemes. beforeQuery then passes the filter values as custom parameters, builds the QFilter list
 * and inserts a column for each role not already in the grid.
 */
package kd.scmc.ccm.report.analysesum;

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
 * 信控分析统计表
 */
public class AnalyseSumReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	private static final String KEY_ANALYSE_SUM = "ccm_analyse_sum_new_rpt";
	/**
	 * Key of the dimension filter field; the picker, query and combo handlers stop or warn when it
	 * is empty.
	 */
	private static final String KEY_DIMENSION_S = "dimension_s";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The scheme picker is hooked only when the form has a schema_s control, so a form without
		// it still loads.
		BasedataEdit schema = getView().getControl( "schema_s");
		if (schema != null) {
			schema.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// The four role filter controls are fetched without null checks, so the form must define
		// all of them. For these pickers, beforeF7Select only cancels the selection while no
		// dimension is set and adds no list filter.
		MulBasedataEdit role0 = getView().getControl("role0_s");
		role0.addBeforeF7SelectListener(this);
		MulBasedataEdit role1 = getView().getControl("role1_s");
		role1.addBeforeF7SelectListener(this);
		MulBasedataEdit role2 = getView().getControl("role2_s");
		role2.addBeforeF7SelectListener(this);
		MulBasedataEdit role3 = getView().getControl("role3_s");
		role3.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Every hooked picker, whether a role or the scheme, is cancelled with a tip until a
		// dimension is chosen.
		String name = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
		if(null == dimension) {
			getView().showTipNotification(ResManager.loadKDString("请先指定“信控维度”。", "AnalyseSumReportPlugin_0", "scmc-ccm-report", new Object[0]));
			e.setCancel(true);
			return;
		}
		if ("schema_s".equals(name)) {
			// Narrows the scheme list to the chosen dimension and three fixed check type numbers.
			// beforeQuery uses the same numbers when no scheme is picked, so the picker and the
			// default query cover the same schemes.
			QFilter dimensionFilter = new QFilter("dimension.id", QCP.equals, dimension.getPkValue());
			QFilter checkTypeFilter = new QFilter("checktype.number", QCP.in, new String[] { "KZFW001", "KZFW002", "KZFW006" });
			showParameter.getListFilterParameter().getQFilters().add(dimensionFilter.and(checkTypeFilter));
		}
	}
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		dimensionChange();
	}

	/**
	 * Resets the form after the dimension changes or a new form is created. It clears the scheme,
	 * currency, quota-over and every role filter, shows and captions only the new dimension's
	 * roles, and rebuilds the showkeycols and sumkeycols combos.
	 */
	private void dimensionChange() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		model.setValue("schema_s", null);
		model.setValue("currency_s", null);
		model.setValue("quatoover_s", null);
		
		DynamicObject dimension = (DynamicObject) model.getValue(KEY_DIMENSION_S);
		List<String> allFilterControlKeys = getAllFilterControlKeys();
		for (String key : allFilterControlKeys) {
			getModel().setValue(key, null);
		}
		
		List<String> visiableKeys = new LinkedList<>();
		// unvisiableKeys is the same list object as allFilterControlKeys. Removing a role key
		// below therefore shrinks both, and after the loop the list holds only the role fields
		// this dimension does not use.
		List<String> unvisiableKeys = allFilterControlKeys;
		List<String> roleNumbers = new ArrayList<>();
		List<ComboItem> combos = new ArrayList<>(16);
		
		FilterGrid filterGrid = getView().getControl("commonfs");
		// Removes role-prefixed and isover columns from the common filter grid, because the form
		// filters these fields through its own controls.
		List<Map<String,Object>> filterColumns = filterGrid.getFilterColumns().stream().filter(d->!((String)d.get("fieldName")).startsWith("role")&&!((String)d.get("fieldName")).equals("isover")).collect(Collectors.toList());
		filterGrid.setFilterColumns(filterColumns);
		getView().updateView("commonfs");
		if (dimension != null) {
			// The id is cached because getEntityType reads the dimension only from the page cache.
			// Removing it in the else branch makes getEntityType keep the original entity type.
			getPageCache().put("dimensionid", dimension.getString("id"));
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			roleNumbers = mapper.getRoleNumbers();
			for(String roleNumer : roleNumbers) {
				String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
				visiableKeys.add(roleFilterKey);
				unvisiableKeys.remove(roleFilterKey);
				
				LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
				FieldEdit control = getControl(roleFilterKey);
				// Both the control caption and the property's display name are set to the role
				// name.
				control.setCaption(roleDisplayName);
				((DynamicProperty)control.getProperty()).setDisplayName(roleDisplayName);
				
				// Each role adds a combo item keyed by its role field key, the same key
				// beforeQuery uses for that role's report column.
				combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
				
				getModel().setValue(roleFilterKey, null);
			}
			
		} else {
			getPageCache().remove("dimensionid");
		}
	
		// Four fixed key columns always follow the role items, so with no dimension the combos
		// still hold these four.
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("控制组织范围", "AnalyseSumReportPlugin_1", "scmc-ccm-report", new Object[0])), "orgscope"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "AnalyseSumReportPlugin_2", "scmc-ccm-report", new Object[0])), "scheme"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币别", "AnalyseSumReportPlugin_3", "scmc-ccm-report", new Object[0])), "currency"));
		combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控形式", "AnalyseSumReportPlugin_6", "scmc-ccm-report", new Object[0])), "checktype"));
		
		if (!visiableKeys.isEmpty()) {
			view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
		}
		if (!unvisiableKeys.isEmpty()) {
			view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
		}
		
		ComboEdit item = this.getView().getControl("showkeycols");
		ComboEdit sumkeycols=this.getView().getControl("sumkeycols");
		item.setComboItems(combos);
		StringBuilder selectedCols = new StringBuilder();
		// Every item value is followed by a comma, so all key columns start selected. For example,
		// role keys k1 and k2 give "k1,k2,orgscope,scheme,currency,checktype,".
		combos.stream()
				.forEach(d -> selectedCols.append(d.getValue()).append(","));
		getModel().setValue("showkeycols", selectedCols);
		// sumkeycols gets the same items, but no value is set for it here.
		sumkeycols.setComboItems(combos);
	}
	
	
	
	
	
	
	
	
	 /**
     * 属性值改变事件
     */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case KEY_DIMENSION_S:
				dimensionChange();
				break;
			case "showkeycols":
				 //判断合计联动
				IDataModel model=getModel();
				// Keeps totals consistent with the displayed columns. sumkeycols offers only shown
				// columns, and any selected sum column that is no longer shown is dropped.
				Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");

        		fillComboItem("sumkeycols", colConf -> showKeyCols.contains(colConf.getCol()));
                // retainAll returns true only when something was removed, so the model is written
                // only on a change. Sum {a,b} with show {a,c} leaves {a} and writes ",a,"; an
                // empty result writes null.
                boolean result = sumKeyCols.retainAll(showKeyCols);
                if(result) {
                	 model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : ","+StringUtils.join(sumKeyCols, ",")+",");
                }
        		break;
        	case "schema_s":
        		// Rebuilds the quantity column combo and its default selection. With the flags as
        		// set here, both branches pass true for all three checks and so offer the same
        		// columns.
        		DynamicObjectCollection schemacol = (DynamicObjectCollection) getModel().getValue("schema_s");
				if (schemacol.size() > 0) {
					boolean checkformula=true ;
					boolean checkassingday=true;
					boolean checkassingbalance =true;
					
					fillComboItem("showqtycols", colConf -> showqtyFilter(colConf,checkformula,checkassingday,checkassingbalance));
					fillDefVals("showqtycols", colConf -> showqtyFilter(colConf,checkformula,checkassingday,checkassingbalance));
				}
				else {
					fillComboItem("showqtycols", colConf -> showqtyFilter(colConf,true ,true ,true));
					fillDefVals("showqtycols", colConf -> showqtyFilter(colConf,true ,true ,true ));
				}
				break;
        		
		}
	}

	/**
	 * Collects every multi-select base data property of the form entity whose name starts with
	 * "role". A new list is returned on each call, so callers may remove entries from it.
	 */
	private List<String> getAllFilterControlKeys() {
		List<String> filterControlKeys = new LinkedList<>();
		MainEntityType dataEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
				filterControlKeys.add(prop.getName());
			}
		}
		return filterControlKeys;
	}

	/**
	 * Loads the report column configuration by the form entity name and lists each column that
	 * passes the filter as a combo item on comboCol. With no dimension it returns early and the
	 * control keeps its old items.
	 */
	private void fillComboItem(String comboCol,ColFilter filter) {
		ReportConf conf = ReportDataHandle.loadReportConf(getModel().getDataEntityType().getName());
		DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
		if(dimension == null) {
			return;
		}
		DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		List<ComboItem> combos = new ArrayList<>(16);
		List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            // Role columns take the dimension's display name for that role before filtering, so
            // combo captions match the role filter captions.
            if(fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
        		colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
        	}
            if(filter.filter(colConf)) {
            	combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
		ComboEdit item = this.getView().getControl(comboCol);
		item.setComboItems(combos);
	}
	/**
	 * Accepts a column only when its calc type is "B" and its key ends in a suffix enabled by a
	 * flag: "_amt" for checkformula, "_overdueday" for checkassingday and "_overdueamt" for
	 * checkassingbalance. With all flags true, "x_overdueamt" of type "B" passes, and the same key
	 * of another type fails. With all flags false, nothing passes.
	 */
	private boolean showqtyFilter(BigTableColConf colConf,boolean checkformula,boolean checkassingday,boolean checkassingbalance) {
		boolean filter ="B".equals(colConf.getCalType());  
		boolean andFilter =false;
         if(checkformula) {
        	 andFilter=andFilter || colConf.getCol().endsWith("_amt")  ;
        }
         if(checkassingday) {
        	 andFilter=andFilter || colConf.getCol().endsWith("_overdueday")  ;
         }
         if(checkassingbalance) {
        	 andFilter=andFilter || colConf.getCol().endsWith("_overdueamt")  ;
         }
		return filter && andFilter;
    }
	/**
	 * Single-method predicate that serves as the lambda target for fillComboItem and fillDefVals.
	 */
	private interface ColFilter {
		boolean filter(BigTableColConf colConf);
	}

	/**
	 * Sets comboCol to the keys of columns that pass the filter and are marked for default
	 * display. Keys are joined by commas with none at the ends, so two matches give "a,b" and no
	 * match gives an empty string.
	 */
	private void fillDefVals(String comboCol,ColFilter filter) {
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
	 * With no scheme chosen, loads every scheme of the current dimension; otherwise loads the
	 * chosen schemes by their fbasedataid ids. Only id, currency and the bill strategy entries are
	 * loaded. The first branch reads the dimension unchecked, which relies on verifyQuery having
	 * required one.
	 */
	private DynamicObject[] getSchemas() {
		DynamicObjectCollection schemaCollection = (DynamicObjectCollection) getModel().getValue("schema_s");
		QFilter schemaFilter = null;
		if(schemaCollection == null || schemaCollection.isEmpty()) {
			DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
			schemaFilter = new QFilter("dimension", QCP.equals, dimension.getPkValue());
		}else {
			List<Long> schemaIds = schemaCollection.stream().map(d -> d.getLong("fbasedataid.id"))
					.collect(Collectors.toList());
			schemaFilter = new QFilter("id", QCP.in, schemaIds);
		}
		DynamicObject[] schemas = BusinessDataServiceHelper.load("ccm_scheme", "id,currency,entry.billstrategy",
				new QFilter[] { schemaFilter });
		return schemas;
	}

	
	// ======================================================
    // =                      元数据定制                   =
    // ======================================================
	
	/**
     * 构建元数据时触发该事件，用于修改MainEntityType
     */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Runs while the form metadata is built. It returns a modified copy only when a dimension
		// id is cached.
		super.getEntityType(e);
		
		MainEntityType originalEntityType = e.getOriginalEntityType();
		
		String dimensionIdStr = getPageCache().get("dimensionid");
		if(kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr)) {
			return;
		}
		
		MainEntityType newEntityType = null;
		try {
			// Works on a clone so that changes to the role properties stay out of the original
			// entity type.
			newEntityType = (MainEntityType) originalEntityType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new RuntimeException(e1);
		}
		
		// 为启用的信控维度的角色属性定制引用实体
		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
		List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
		for(String roleNumber : roleNumbers) {
			String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
			String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
			String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
			if("bd_customer".equals(baseDataKey)) { // 客户沿用元数据中的引用实体
				continue;
			}
			
			// For each non-customer role, points the multi-select field and its inner fbasedataid
			// property at the role's base data entity. It also sets that entity's subtype, built
			// with an empty property list, and relinks the fbasedataid_id reference id property,
			// so picked values resolve against the new entity.
			MulBasedataProp prop = (MulBasedataProp)newEntityType.getProperty(roleFilterKey);
			prop.setBaseEntityId(baseDataKey);
			BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
			
			bPropMul.setBaseEntityId(baseDataKey);
			MainEntityType newDT = EntityMetadataCache.getDataEntityType(baseDataKey);
			EntityType newSimpleDT = newDT.getSubEntityType(new ArrayList<>(0));
			bPropMul.setComplexType(newSimpleDT);
			IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
			bPropMul.setRefIdProp(refProp);
			bPropMul.setRefIdPropName(refProp.getName());
		}
		e.setNewEntityType(newEntityType);
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Refuses the query with a tip unless a dimension is set in both the query filter and the
		// model.
		FilterInfo filterInfo = queryParam.getFilter();
		if(filterInfo.getString(KEY_DIMENSION_S) != null && this.getModel().getValue(KEY_DIMENSION_S) != null) {
			// 逾期单据账龄没有配置对应【信控维度】的映射关系
			DynamicObject dimensionObject = (DynamicObject)this.getModel().getValue(KEY_DIMENSION_S);
			DimensionReader dimensionReader = new DimensionReader();
			Dimension dimension = dimensionReader.getDimension((Long)dimensionObject.getPkValue());
			DynamicObject[] schemes = this.getSchemas();
			if(schemes != null && schemes.length > 0) {
				for(DynamicObject schemeObject : schemes) {
					SchemeReader schemeReader = new SchemeReader();
					CreditScheme scheme = schemeReader.getScheme((Long)schemeObject.getPkValue());
					// Only schemes with quota type "days" or "overdueamt" are checked. Each must
					// have its first bill strategy's assigned entity map a field for every role of
					// the dimension; schemes without strategies are skipped.
					String quotaType = scheme.getQuotaType().getQuotaType();
					if("days".equals(quotaType) || "overdueamt".equals(quotaType)) { // 逾期账龄或逾期金额
						if(scheme.getBillStrategies() == null || scheme.getBillStrategies().isEmpty()) {
							continue;
						}
						BillStrategy billStrategy = scheme.getBillStrategies().get(0);
						String assingEntityKey = billStrategy.getAssingEntityKey();
						EntityConfig entityConfig = new CreditServiceFacade().getConfig(assingEntityKey);
						List<Role> roles = dimension.getRoles();
						for(Role role : roles) {
							String roleType = role.getRoleType();
							Field roleField = entityConfig.getRoleField(roleType);
							// The first missing mapping shows a message naming the entity's
							// display name and the role, and stops the query.
							if(roleField == null) {
								String entityKey = entityConfig.getEntityKey();
				    			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
				    			String entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
				    			String messageTemplate = ResManager.loadKDString("报表查询错误：逾期单据【%1$s】没有配置【%2$s】维度的字段映射，请前往【单据注册】界面进行配置。", "AnalyseSumReportPlugin_5", 
								"scmc-ccm-report", new Object[0]);
				    			getView().showTipNotification(String.format(messageTemplate, entityDisplayName, role.getRoleName()));
								return false;
							}
						}
					}
				}
			}
		}else {
			getView().showTipNotification(ResManager.loadKDString("请先指定“信控维度”。", "AnalyseSumReportPlugin_4", "scmc-ccm-report", new Object[0]));
			return false;
		}
		// After all checks pass, the decision goes to the base class.
		return super.verifyQuery(queryParam);
	}

	/**
	 * 列构建前动态添加列
	 * 
	 * @param queryParam 报表过滤参数
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Hands the filter values to the data side as custom parameters and replaces the query's
		// QFilters with the list built here. The dimension is read unchecked, so this relies on
		// verifyQuery having passed.
		super.beforeQuery(queryParam);
		DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
		DynamicObjectCollection schemacol = (DynamicObjectCollection) getModel().getValue("schema_s");
		DynamicObjectCollection currency = (DynamicObjectCollection) getModel().getValue("currency_s");
		
		queryParam.getCustomParam().put("dimension", dimension);
		queryParam.getCustomParam().put("quatoover", this.getModel().getValue("quatoover_s"));
		queryParam.getCustomParam().put("scheme", schemacol);
		queryParam.getCustomParam().put("currency", currency);
		// The common filter is taken from the grid registered under ccm_analyse_sum_repo and is
		// passed as a custom parameter, not merged into pageFs.
		queryParam.getCustomParam().put("commonFilter", queryParam.getFilter().getCommFilter("ccm_analyse_sum_repo"));
		ReportList rptList = getControl("reportlistap");
		
		// The reference date is captured once, at query time, and passed along with the other
		// parameters.
		Date today = new Date();
		queryParam.getCustomParam().put("today", today);
        List<QFilter> pageFs = new ArrayList<>();
       
		QFilter dimensionFilter = new QFilter("dimension_s", QCP.equals, dimension.getPkValue());
		pageFs.add(dimensionFilter);
		// Without selected schemes, the query is limited to schemes with the same three check type
		// numbers used by the scheme picker.
		if (schemacol.size() > 0) {
			QFilter schemeFilter = new QFilter("scheme", QCP.in, schemacol.stream().map(d -> d.getLong("fbasedataid.id"))
					.collect(Collectors.toList()));
			pageFs.add(schemeFilter);
		}else {
			QFilter schemeFilter =new QFilter("scheme.checktype.number",QCP.in, new String[] {"KZFW001","KZFW002","KZFW006"});
			pageFs.add(schemeFilter);
		}
		if (currency != null && currency.size() > 0) {
			QFilter currencyFilter = new QFilter("currency", QCP.in, currency.stream()
					.map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
			pageFs.add(currencyFilter);
		}
		
		List<AbstractReportColumn> columns = rptList.getColumns();
		
		// Records the field keys of the plain report columns already in the grid, so a role column
		// is added only when no column has its key.
		Set<String> columnKeys = new HashSet<String>(columns.size());
		for(int i = 0; i < columns.size(); i++) {
			AbstractReportColumn column = columns.get(i);
			if(column instanceof ReportColumn) {
				String fieldKey = ((ReportColumn)column).getFieldKey();
				columnKeys.add(fieldKey);
			}
		}
		
		DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		List<String> roleNumbers = fieldMapper.getRoleNumbers();
		List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
		for(String roleNumber : roleNumbers) {
			String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
			DynamicObjectCollection roleCol = (DynamicObjectCollection) getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
			// Each role's selected ids are passed under its role field key; a role with no
			// selection yields an empty list.
			queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
			if(!columnKeys.contains(roleFieldKey)) {
				String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
				ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
				baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
				dimensionColumns.add(baseDataColumn);
			}
				 DynamicObjectCollection roleCollection = (DynamicObjectCollection) getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
		          if(roleCollection.size() > 0){
		              List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
		              // A role QFilter is added on every query, whether or not its column is new.
		              QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), QCP.in, pkIds);
		              pageFs.add(roleFilter);
		          }
		}
		
		queryParam.getFilter().setQFilters(pageFs);
		// New role columns go in at index 1, after the first column, in role order. Columns
		// [c0,c1] with new roles r1 and r2 become [c0,r1,r2,c1].
		columns.addAll(1, dimensionColumns);
	}

	/**
	 * Adds a rule that paints isover cells in a fixed foreground color when the row's isover value
	 * is '1'.
	 */
	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
		CellStyleRule cellStyleRule = new CellStyleRule();
		cellStyleRule.setFieldKey("isover");
		cellStyleRule.setForeColor("#FD6C6A");
		cellStyleRule.setCondition("isover = '1'");
		cellStyleRules.add(cellStyleRule);
	}

	// 按方案带出信控维度及角色过滤值
	public void afterSetModelValue(DynamicObject scheme) {
		// Fills the dimension from the scheme and caches its id for getEntityType. It then shows
		// and captions that dimension's role filters, hides the others, and copies the scheme's
		// role values into them. A null scheme leaves the form untouched.
		if (scheme != null) {
			List<String> allFilterControlKeys = getAllFilterControlKeys();
			List<String> visiableKeys = new LinkedList<>();
			List<String> unvisiableKeys = allFilterControlKeys;

			// The dimension is read from the scheme without a null check, so the scheme must carry
			// one.
			DynamicObject dimension = scheme.getDynamicObject(KEY_DIMENSION_S);
			getModel().setValue(KEY_DIMENSION_S, dimension);
			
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

				if (scheme.get(roleFilterKey) != null
						&& scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
					MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme
							.get(roleFilterKey);
					if (roleValueCol != null && roleValueCol.size() > 0) {

						// Ids go into a set, so duplicates in the scheme's collection are loaded
						// once.
						Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
						for (DynamicObject roDo : roleValueCol) {
							if (roDo != null && roDo.get("fbasedataid") != null) {
								roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
							}
						}
						// Values are reloaded from the cache as the role's base data type and
						// wrapped in a new multi-select collection. Ids that do not load are
						// dropped, and if none load the filter is cleared.
						Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(
								roleValueIDs.toArray(), roleFilterTypeKey);
						MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
						for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
							newRoleMulBDDoCol.add(loadRoleDo);
						}
						if (newRoleMulBDDoCol != null && newRoleMulBDDoCol.size() >= 1) {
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

			// Visibility follows the same rule as dimensionChange: used role fields are shown and
			// all remaining role fields are hidden.
			if (!visiableKeys.isEmpty()) {
				getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
			}
			if (!unvisiableKeys.isEmpty()) {
				getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
			}
		}
	}
	
	
	
	
}
