/*
 * Drives the edit form for a strategy setting, where a business entity is chosen, check and
 * recalculation conditions are defined, and overdue fields are picked. Both entity pickers are
 * limited to entities listed in ccm_entityconfig. The chosen entity supplies the operation combos,
 * and the assigned entity supplies the date and amount combos. Clicking a filter or formula field
 * opens botp_condition or botp_formula with a JSON tree of the entity's fields; closedCallBack
 * writes a readable description into that field and the raw returned JSON into its "new<key>_tag"
 * field. Check fields sit on the current checkentry row, recal fields on recalentry, and
 * datafilter on the header.
 */
package kd.scmc.ccm.formplugin.base;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class StrategySettingEdit extends AbstractBillPlugIn{
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These five keys are also used as CloseCallBack action ids and as the middle of the
		// "new<key>_tag" field names, so a new clickable field needs matching branches in click,
		// closedCallBack and propertyChanged.
		this.addClickListeners("checkfilter", "checkformula", "recalfilter", "recalformula", "datafilter");
		// 过滤单据
		this.filterEntity("entity");
		// Both pickers get the same F7 filter, so each offers only entities whose id is a number
		// stored in ccm_entityconfig.
		this.filterEntity("assingentity");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs on every bind, so a loaded record gets operation items, visibility and must-input
		// flags that match its saved entity and check type.
		setOpItems();
		showHiddenControlByCheckType();
		setFiledMustInputByCheckType();
		// The date and amount combos have no items until setCalculateDateValue runs, so they are
		// rebuilt from the saved assigned entity to give the stored choices matching options.
		DynamicObject assingEntity = (DynamicObject) this.getModel().getValue("assingentity");
		// 逾期单据(回写实体)的时间/金额字段
		if (!ObjectUtils.isEmpty(assingEntity)) {
			this.setCalculateDateValue(assingEntity.getString("id"));
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("checkfilter".equals(key) || "recalfilter".equals(key)) {
			// 数据过滤
			DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
			if (entity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据", "StrategySettingEdit_0", "scmc-ccm-formplugin"));
				return;
			}
			// 实体构造树数据
			String entityKey = (String) entity.getPkValue();
			// The entity's metadata becomes a field tree, primary key included, and is serialized
			// to JSON that the dialog offers as its choosable fields.
			MainEntityType convertType =  EntityMetadataCache.getDataEntityType(entityKey);
			BillTreeBuildParameter prop = new BillTreeBuildParameter(convertType);
			prop.setIncludePKField(true);
			TreeNode para = EntityParseHelper.buildBillTreeNodes(prop);
			String billNodeJson = SerializationUtils.toJsonString(para);
			// tag值
			int entryIndex = getEntryIndex(key);
			String filterCondition = (String) this.getModel().getValue("new" + key + "_tag", entryIndex);
			// 触发具体的插件，显示规则设置界面
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("botp_condition");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			// The clicked key is the action id, which closedCallBack uses to decide which field
			// and row get the result.
			fsp.setCloseCallBack(new CloseCallBack(this, key));
			fsp.setCustomParam("entitynumber", entityKey);
			fsp.setCustomParam("treenodes", billNodeJson);// 树结构
			// The same stored JSON is passed under both parameter names, so the dialog reopens
			// with the previous condition.
			fsp.setCustomParam("formula", filterCondition);
			fsp.setCustomParam("filtercondition", filterCondition);
			fsp.setCustomParam("onlyheadfield", "false");
			this.getView().showForm(fsp);
		} else if ("checkformula".equals(key) || "recalformula".equals(key)) {
			// 公式编辑器
			DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
			if (entity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据", "StrategySettingEdit_0", "scmc-ccm-formplugin"));
				return;
			}
			// 实体构造树数据
			String entityKey = (String) entity.getPkValue();
			MainEntityType convertType =  EntityMetadataCache.getDataEntityType(entityKey);
			BillTreeBuildParameter prop = new BillTreeBuildParameter(convertType);
			prop.setIncludePKField(true);
			TreeNode para = EntityParseHelper.buildBillTreeNodes(prop);
			String billNodeJson = SerializationUtils.toJsonString(para);
			// Same row choice as the filter branch: checkformula maps to checkentry, recalformula
			// to recalentry.
			int entryIndex = getEntryIndex(key);
			String formula = (String) this.getModel().getValue("new" + key + "_tag", entryIndex);
			// 触发具体的插件，显示公式编辑界面
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("botp_formula");
			showParameter.getCustomParams().put("formula", formula);
			showParameter.getCustomParams().put("entitynumber", entityKey);
			showParameter.getCustomParams().put("treenodes", billNodeJson);
		    showParameter.setCloseCallBack(new CloseCallBack(this, key));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}  else if ("datafilter".equals(key)) {
			// 数据过滤
			DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
			if (entity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据", "StrategySettingEdit_0", "scmc-ccm-formplugin"));
				return;
			}
			// Both the entity and the assigned entity must be set, yet the field tree below is
			// built from the assigned entity only.
			DynamicObject assingEntity = (DynamicObject) this.getModel().getValue("assingentity");
			if (assingEntity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择逾期单据", "StrategySettingEdit_1", "scmc-ccm-formplugin"));
				return;
			}
			
			// 实体构造树数据
			String entityKey = (String) assingEntity.getPkValue();
			MainEntityType convertType =  EntityMetadataCache.getDataEntityType(entityKey);
			BillTreeBuildParameter prop = new BillTreeBuildParameter(convertType);
			prop.setIncludePKField(true);
			TreeNode para = EntityParseHelper.buildBillTreeNodes(prop);
			String billNodeJson = SerializationUtils.toJsonString(para);
			// tag值
			String filterCondition = (String) this.getModel().getValue("new" + key + "_tag");
			// 触发具体的插件，显示规则设置界面
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("botp_condition");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this, key));
			fsp.setCustomParam("entitynumber", entityKey);
			fsp.setCustomParam("treenodes", billNodeJson);// 树结构
			fsp.setCustomParam("formula", filterCondition);
			fsp.setCustomParam("filtercondition", filterCondition);
			fsp.setCustomParam("onlyheadfield", "false");
			this.getView().showForm(fsp);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("entity".equals(key)) {
			// Clearing runs before the combos are refilled, so no operation chosen for the
			// previous entity survives.
			entityOrChecktypeChangedinitPageInfo();
			this.setOpItems();
		} else if ("checktype".equals(key)) {
			// Visibility and must-input are recomputed around the reset so the layout follows the
			// new check type number.
			showHiddenControlByCheckType();
			entityOrChecktypeChangedinitPageInfo();
			this.setFiledMustInputByCheckType();
		} else if ("assingentity".equals(key)) {
			// The combos hold field paths of the previous assigned entity, and datafilter was
			// built on its field tree, so all three are cleared first.
			this.getModel().setValue("calculatedate", null);
			this.getModel().setValue("calculateamt", null);
			this.getModel().setValue("datafilter", null);
			DynamicObject assingEntity = (DynamicObject) this.getModel().getValue("assingentity");
			// With no assigned entity, both combos lose their items and the method stops before
			// rebuilding them.
			if (ObjectUtils.isEmpty(assingEntity)) {
				ComboEdit dateCombo = this.getControl("calculatedate");
				dateCombo.setComboItems(null);
				ComboEdit amtCombo = this.getControl("calculateamt");
				amtCombo.setComboItems(null);
				return;
			}
			// 逾期单据(回写实体)的时间/金额字段
			this.setCalculateDateValue(assingEntity.getString("id"));
		} else if ("checkfilter".equals(key) || "checkformula".equals(key) || "recalfilter".equals(key) || "recalformula".equals(key) || "datafilter".equals(key)) {
			// 删除文本框内容时，清空对应tag字段
			String value = (String)this.getView().getModel().getValue(key);
			if (StringUtils.isBlank(value)) {
				this.getView().getModel().setValue("new" + key + "_tag",null);
			}
		}
	}
	
	/**
	 * All three combos get the same item list, so they offer the same operations.
	 */
	private void setOpItems() {
		List<ComboItem> operationItems = getOpItems();
		ComboEdit reduceopsEdit = this.getControl("reduceops");
		reduceopsEdit.setComboItems(operationItems);
		ComboEdit increaseOpsEdit = this.getControl("increaseops");
		increaseOpsEdit.setComboItems(operationItems);
		ComboEdit checkOpsEdit = this.getControl("checkops");
		checkOpsEdit.setComboItems(operationItems);
	}
	
	/**
	 * Returns an empty list when no entity is chosen. Otherwise it keeps only the operations that
	 * OperationTypeCache reports as entity operations, using the "name" map as the label and "key"
	 * as the value.
	 */
	private List<ComboItem> getOpItems() {
		List<ComboItem> operationItems = new LinkedList<>();
		DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
		if (entity == null) {
			return operationItems;
		}
		String entityKey = (String) entity.getPkValue();
		List<Map<String, Object>> entityOperates = EntityMetadataCache.getDataEntityOperate(entityKey);
		for (Map<String, Object> op : entityOperates) {
			String opType = (String) op.get("type");
			if (OperationTypeCache.isEntityOperation(opType)) {
				ComboItem comboItem = new ComboItem(LocaleString.fromMap((Map) op.get("name")),(String)op.get("key"));
				operationItems.add(comboItem);
			}
		}
		return operationItems;
	}
	
	/**
	 * Only the two check keys map to checkentry; any other key, datafilter included, maps to the
	 * current recalentry row.
	 */
	private int getEntryIndex(String fieldKey) {
		if ("checkfilter".equals(fieldKey) || "checkformula".equals(fieldKey))
			return this.getModel().getEntryCurrentRowIndex("checkentry");
		return this.getModel().getEntryCurrentRowIndex("recalentry");
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// If the dialog returns no data, the field and its tag keep their current values.
		if (returnData == null)
			return;
        // The returned string is CRCondition JSON. Its description is preferred, and the
        // translated expression is used only when the description is null or blank.
        CRCondition formulaObj = SerializationUtils.fromJsonString((String)returnData, CRCondition.class);
        String description = formulaObj.getDescription().getLocaleValue();
        if (description == null || description.trim().isEmpty()) {
        	description = formulaObj.getLocaleExprTran().getLocaleValue();
        }
        // Only the text shown in the field is cut. A 620-character description keeps its first 500
        // characters, while the tag below still gets the full JSON.
        if (description != null && description.length() > 500)
        	description = description.substring(0, 500);
		// 校验过滤条件、重算过滤条件、校验公式、重算公式
		if ("checkfilter".equals(actionId) || "recalfilter".equals(actionId) || "checkformula".equals(actionId) || "recalformula".equals(actionId)) {
			int entryIndex = this.getEntryIndex(actionId);
			this.getModel().setValue(actionId, description, entryIndex);
			// An empty description clears the tag, so a field with no text never keeps stale
			// condition JSON.
			if (ObjectUtils.isEmpty(description))
				this.getModel().setValue("new" + actionId + "_tag", null, entryIndex);	
			else
				this.getModel().setValue("new" + actionId + "_tag", returnData, entryIndex);
		} else if ("datafilter".equals(actionId)) {
			this.getModel().setValue(actionId, description);
			if (ObjectUtils.isEmpty(description)) {
				this.getModel().setValue("new" + actionId + "_tag", null);
			} else {
				this.getModel().setValue("new" + actionId + "_tag", returnData);
			}
		}
		
	}
	
	/**
	 * 跟据校验类型显示隐藏控件
	 */
	private void showHiddenControlByCheckType() {
		// A check type number outside the listed codes leaves visibility as it was. No check type
		// gets the same layout as KZFW001, KZFW003, KZFW010 and KZFW011.
		DynamicObject checkType = (DynamicObject) this.getModel().getValue("checktype");
		if (ObjectUtils.isEmpty(checkType)) {
			this.getView().setVisible(true, new String[] {"plugin","checkpluginexplain", "forwardaction", "reduceops", "increaseops", "checkformula", "flexpanelap1"});
			this.getView().setVisible(false, new String[] {"fs_baseinfo1"});
		} else if ("KZFW001".equals(checkType.getString("number")) || "KZFW003".equals(checkType.getString("number")) || "KZFW010".equals(checkType.getString("number")) || "KZFW011".equals(checkType.getString("number"))) {
			this.getView().setVisible(true, new String[] {"plugin","checkpluginexplain", "forwardaction", "reduceops", "increaseops", "checkformula", "flexpanelap1"});
			this.getView().setVisible(false, new String[] {"fs_baseinfo1"});
		} else if ("KZFW002".equals(checkType.getString("number"))) {
			// KZFW002 shows the overdue panel with the date field only, and hides the operation
			// combos, the check formula and the amount field.
			this.getView().setVisible(false, new String[] {"forwardaction", "reduceops", "increaseops", "checkformula", "flexpanelap1", "calculateamt"});
			this.getView().setVisible(true, new String[] {"plugin","checkpluginexplain", "fs_baseinfo1", "calculatedate"});
		} else if ("KZFW006".equals(checkType.getString("number"))) {
			// KZFW006 shows the overdue panel with both date and amount, and hides the plugin,
			// forward-action and operation controls.
			this.getView().setVisible(false, new String[] {"plugin","checkpluginexplain", "forwardaction", "reduceops", "increaseops", "checkformula", "flexpanelap1"});
			this.getView().setVisible(true, new String[] {"fs_baseinfo1", "calculatedate", "calculateamt"});
		}
	}
	
	/**
	 * 跟据校验类型显示设置字段必填
	 */
	private void setFiledMustInputByCheckType() {
		BasedataEdit assingEntity = this.getControl("assingentity");
		ComboEdit calculateDate = this.getControl("calculatedate");
		ComboEdit calculateAmt = this.getControl("calculateamt");
		DynamicObject checkType = (DynamicObject) this.getModel().getValue("checktype");
		// With no check type the overdue panel is hidden, so its fields are not must-input.
		if (ObjectUtils.isEmpty(checkType)) {
			assingEntity.setMustInput(false);
			calculateDate.setMustInput(false);
			calculateAmt.setMustInput(false);
			return;
		}
		String checkTypeNumber = checkType.getString("number");
		// KZFW002 hides the amount field, so it is not must-input.
		if ("KZFW002".equals(checkTypeNumber)) {
			// These flags match showHiddenControlByCheckType: a field is required only when its
			// check type makes it visible.
			assingEntity.setMustInput(true);
			calculateDate.setMustInput(true);
			calculateAmt.setMustInput(false);
		} else if ("KZFW006".equals(checkTypeNumber)) {
			assingEntity.setMustInput(true);
			calculateDate.setMustInput(true);
			calculateAmt.setMustInput(true);
		} else {
			// Every other code hides the overdue panel, so nothing in it is required.
			assingEntity.setMustInput(false);
			calculateDate.setMustInput(false);
			calculateAmt.setMustInput(false);
		}
	}
	
	/**
	 * Fills the date and amount combos from one entity's metadata. Each header DateTimeProp or
	 * AmountProp becomes an item valued by its name and labelled "Display(name)". Each entry is
	 * searched one level deep with path "entry.field". For an entry named E holding amount field A
	 * displayed as "Amt", the item value is "E.A" and its label is "<E display>.Amt(E.A)". Other
	 * properties, including nested entries inside an entry, add nothing.
	 */
	private  void setCalculateDateValue(String entityKey) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
		List<IDataEntityProperty> properties = dataEntityType.getProperties();
		List<ComboItem> dateItems = new LinkedList<>();
		List<ComboItem> amtItems = new LinkedList<>();
		for (IDataEntityProperty prop : properties) {
			LocaleString displayName = prop.getDisplayName();
			if (prop instanceof DateTimeProp) {
				LocaleString dis = new LocaleString(displayName.getLocaleValue() + "(" + prop.getName() + ")");
				dateItems.add(new ComboItem(dis, prop.getName()));
			} else if (prop instanceof AmountProp) {
				LocaleString dis = new LocaleString(displayName.getLocaleValue() + "(" + prop.getName() + ")");
				amtItems.add(new ComboItem(dis, prop.getName()));
			}  else if (prop instanceof EntryProp) {
				DataEntityPropertyCollection entryProperties = ((EntryProp)prop)._collectionItemPropertyType.getProperties();
				for (IDataEntityProperty entryProp : entryProperties) {
					if (entryProp instanceof DateTimeProp) {
						String fieldPath = prop.getName() + "." + entryProp.getName();
						LocaleString dis = new LocaleString(prop.getDisplayName().getLocaleValue() + "." + entryProp.getDisplayName().getLocaleValue() + "(" + fieldPath + ")");
						dateItems.add(new ComboItem(dis, fieldPath));
					} else if (entryProp instanceof AmountProp) {
						String fieldPath = prop.getName() + "." + entryProp.getName();
						LocaleString dis = new LocaleString(prop.getDisplayName().getLocaleValue() + "." + entryProp.getDisplayName().getLocaleValue() + "(" + fieldPath + ")");
						amtItems.add(new ComboItem(dis, fieldPath));
					}
				}
			}
		}
		// 赋值到下拉框
		ComboEdit dateCombo = this.getControl("calculatedate");
		dateCombo.setComboItems(dateItems);
		ComboEdit amtCombo = this.getControl("calculateamt");
		amtCombo.setComboItems(amtItems);
	}
	
	/**
	 * 过滤字段F7
	 */
	private void filterEntity(String fieldName) {
		// The listener runs each time the F7 list opens, so it queries ccm_entityconfig again and
		// picks up config changes without reopening the form.
		BasedataEdit control = this.getControl(fieldName);
		control.addBeforeF7SelectListener(event -> {
			ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
			DynamicObjectCollection configs = QueryServiceHelper.query("ccm_entityconfig", "number", null);
			Set<String> entityKeys = configs.stream().map(config -> config.getString("number")).collect(Collectors.toSet());
			// Matches picker rows whose id is among the config numbers; duplicate numbers collapse
			// in the set.
			lsp.getListFilterParameter().setFilter(new QFilter("id", "in", entityKeys));
		});
	}
	
	/**
	 * Resets everything that depends on the chosen entity or check type: the operation choices,
	 * the plugin fields, the data filter and its tag, the assigned entity with its date and amount
	 * fields, and every row of both entries.
	 */
	private void entityOrChecktypeChangedinitPageInfo() {
		this.getModel().setValue("reduceops", null);
		this.getModel().setValue("increaseops", null);
		this.getModel().setValue("checkops", null);
		this.getModel().setValue("plugin",null);
		this.getModel().setValue("checkpluginexplain",null);
		this.getModel().setValue("recalculateplugin",null);
		this.getModel().setValue("recalpluginexplain",null);
		this.getModel().setValue("datafilter",null);
		this.getModel().setValue("newdatafilter_tag",null);
		// 处理回写字段
        this.getModel().setValue("assingentity", null);
        this.getModel().setValue("calculatedate", null);
        this.getModel().setValue("calculateamt", null);
		this.getModel().deleteEntryData("checkentry");
		this.getModel().deleteEntryData("recalentry");
		// After both entries are emptied, only checkentry gets one blank row back, and recalentry
		// stays empty.
		this.getModel().createNewEntryRow("checkentry");
	}
}
