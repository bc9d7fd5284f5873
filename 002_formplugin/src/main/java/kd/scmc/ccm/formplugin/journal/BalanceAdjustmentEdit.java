/*
 * Plugin for the credit balance adjustment bill. It narrows the scheme and role-field lookups, and
 * builds a dimension value string from a row's role fields to load the matching credit archive and
 * its balance into that row. It also recomputes balances on copied bills and checks and fills
 * imported bills. Most steps start from the scheme in the model, which getMapper turns into the
 * list of role fields. tempCache carries the permitted organization list from initImportData to
 * beforeImportData, so that call must come first.
 */
package kd.scmc.ccm.formplugin.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.helper.BillImportHelper;
import kd.scmc.ccm.common.util.CommonUtils;

/**
 * 信控余额调整单表单插件
 *
 */
public class BalanceAdjustmentEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Per-instance map; only the "hasPermissionOrg" entry is written, by initImportData. If
	 * beforeImportData finds it missing, every row that reaches the permission check is cancelled.
	 */
	private Map<String, Object> tempCache = new HashMap<>();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 方案F7
		BasedataEdit schemeF7 = this.getControl("scheme");
		if (schemeF7 != null) {
			schemeF7.addBeforeF7SelectListener(this);
		}
		// Role listeners depend on getMapper, which needs a scheme in the model, so no role
		// listener is added when no scheme is set at registration time.
		this.roleFieldListener();
	}

	/**
	 * 设置角色字段的监听器
	 */
	private void roleFieldListener() {
		// A null mapper means no scheme is chosen, so there are no role fields to watch.
		DimensionEntryFieldMapper mapper = getMapper();
		if (mapper == null) {
			return;
		}
		List<String> roleNumbers = mapper.getRoleNumbers();
		// Each role number maps to an entry field key; role controls that are not on the form are
		// skipped.
		for (String roleNumber : roleNumbers) {
			String roleFieldKey = mapper.getRoleFieldKey(roleNumber);
			BasedataEdit roleValueF7 = this.getControl(roleFieldKey);
			if (roleValueF7 != null) {
				roleValueF7.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * 创建单据
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 从客户端获取自定义参数
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		// The caller passes the scheme id as a string custom parameter; it is parsed with
		// Long.valueOf in the query below.
		String schemeId = (String) parameter.getCustomParam("schemeId");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		// 信控方案单选设置（带出币别）
		if (StringUtils.isNotBlank(schemeId) && org != null) {

			// The scheme is used only if it is enabled ("1"), has status "C", has that id and
			// belongs to the bill's organization; otherwise scheme and currency stay empty.
			QFilter filter = new QFilter("enable", "=", "1");
			filter.and(new QFilter("status", "=", "C"));

			filter.and("id", "=", Long.valueOf(schemeId));
			filter.and("mainorg", "=", org.getLong("id"));

			DynamicObject scheme = QueryServiceHelper.queryOne("ccm_scheme", "id,currency", filter.toArray());

			if (ObjectUtils.isEmpty(scheme)) {
				return;
			}

			// 设置参数值
			this.getModel().setValue("scheme", scheme.getLong("id"));
			this.getModel().setValue("currency", scheme.getLong("currency"));
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 当直接复制时，需要根据信控方案和维度值重新查询余额
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entry");
		// Without a scheme or copied rows there is nothing to recompute.
		if (scheme == null || entry == null || entry.size() <= 0) {
			return;
		}
		// 维度值字符串列表
		List<String> dimensionValueStrList = new ArrayList<>(16);
		// 遍历复制的分录
		for (DynamicObject row : entry) {
			// Rows with a blank dimension value are not queried, so one batched load covers all
			// the other rows.
			String dimensionValuleStr = row.getString("dimensionvalue");
			if (StringUtils.isBlank(dimensionValuleStr)) {
				continue;
			}
			dimensionValueStrList.add(dimensionValuleStr);
		}
		// 查询信用档案
		ArchiveCollection archives = this.getArchives(dimensionValueStrList, scheme);
		// 重新设置余额
		for (DynamicObject row : entry) {
			// A row is matched to a loaded archive by archiveid through a linear scan. Rows with
			// archiveid 0 or no match keep the balance that was copied.
			long archiveID =  row.getLong("archiveid");
			if (archiveID > 0) {
				for(CreditArchive archive:archives.values()) {
					if(archiveID == archive.getId()) {
						row.set("balance", archive.getBalance());
						break;
					}
				}
			}
			// A null balance or amount counts as zero.
			BigDecimal balance = row.getBigDecimal("balance") != null ? row.getBigDecimal("balance")
					: BigDecimal.ZERO;
			BigDecimal amount = row.getBigDecimal("amount") != null ? row.getBigDecimal("amount")
					: BigDecimal.ZERO;

			// Example: balance 1000 and amount -200 give an adjusted balance of 800.
			row.set("adjustedbalance", balance.add(amount));
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 为维度角色字段添加必填属性
		this.setRoleValueMustInput();
	}

	/**
	 * The key of the field whose lookup is opening decides the branch: the scheme field or one of
	 * the role fields.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 当前字段key
		String fieldKey = e.getProperty().getName();
		IDataModel model = this.getModel();

		// 参数类型
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject scheme = (DynamicObject) model.getValue("scheme");

		if ("scheme".equals(fieldKey)) {
			// The scheme lookup is blocked until a credit organization is entered, because the
			// organization filter needs its id.
			if (ObjectUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入授信组织。", "BalanceAdjustmentEdit_6",
						"scmc-ccm-formplugin", new Object[] {}));
				e.setCancel(true);
				return;
			}
			// 授信组织过滤
			QFilter orgFilter = new QFilter("mainorg", "=", org.getLong("id"));
			// The control type numbers are matched as they stand against checktype.number.
			Set<String> checkType = new HashSet<>();
			checkType.add("KZFW001");
			checkType.add("KZFW010");
			// 控制类型过滤
			QFilter checkTypeFilter = new QFilter("checktype.number", "in", checkType);

			// Both filters are joined into the one filter of the list parameter (setFilter replaces
			// the previous filter); the scheme list is limited to the credit organization and to the
			// two listed control type numbers.
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(orgFilter.and(checkTypeFilter));

		} else {

			// Without a scheme, role lookups open with no extra filter.
			if (ObjectUtils.isEmpty(scheme)) {
				return;
			}

			DimensionEntryFieldMapper mapper = this.getMapper();

			if (mapper == null) {
				return;
			}

			List<String> roleNumbers = mapper.getRoleNumbers();
			for (String roleNumber : roleNumbers) {
				String roleFieldKey = mapper.getRoleFieldKey(roleNumber);
				// The opened field is compared to each role key ignoring case; only the first
				// match is handled, because of the break below.
				if (roleFieldKey.equalsIgnoreCase(fieldKey)) {
					// Collects this role's values from the scheme's normal archives that agree
					// with the row's other filled roles. Example: if the salesman role is S1, the
					// customer lookup lists only customers that share an archive with S1.
					DynamicObjectCollection archives = this.getArchivesByRoleListener(roleFieldKey, mapper);
					Set<Long> roleIds = archives.stream().map(archive -> archive.getLong(roleFieldKey))
							.collect(Collectors.toSet());

					// The ids are loaded as base data only to learn whether the type has masterid,
					// and to read that value.
					DynamicObject[] roles = BusinessDataServiceHelper.load(mapper.getFieldBaseDataKey(roleFieldKey),
							"id", new QFilter[] { new QFilter("id", "in", roleIds) });

					Set<Long> roleValueKeys = new HashSet<>(roles.length);

					String filterField = "id";

					if (!ObjectUtils.isEmpty(roles)) {
						// Whether the type has masterid is checked on the first record only, and
						// the result is used for all of them.
						DynamicProperty property = roles[0].getDynamicObjectType().getProperty("masterid");
						if (property != null) {
							filterField = "masterid";
						}

						for (DynamicObject role : roles) {
							roleValueKeys.add(role.getLong(filterField));
						}
					}

					// This filter replaces any filter the list already had.
					QFilter qFilter = new QFilter(filterField, "in", roleValueKeys);
					ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
					listFilterParameter.setFilter(qFilter);
					break;
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is read.
		Object newValue = changeSet[0].getNewValue();
		String key = e.getProperty().getName();

		// Fields whose keys start with "role", except "roletype" ones, are treated as role fields.
		if (key.startsWith("role") && !key.startsWith("roletype")) {
			
			//清空行上的余额、余额调整额、调整后余额
			if (ObjectUtils.isEmpty(newValue)) {
				// A cleared role leaves no dimension, so balance, amount and adjusted balance are
				// cleared.
				this.getModel().setValue("balance", null);
				this.getModel().setValue("amount", null);
				this.getModel().setValue("adjustedbalance", null);
				return;
			}
			
			DimensionEntryFieldMapper fieldMapper = this.getMapper();
			if (fieldMapper == null) {
				return;

			}
			// Only keys that the current scheme lists as role fields start a recompute; all role
			// keys are passed so the whole row is rebuilt.
			List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
			for (String roleField : roleFieldKeys) {
				if (!Objects.equals(roleField, key)) {
					continue;
				}
				this.roleValueChanged(roleFieldKeys);
				break;
			}
		} else if ("scheme".equals(key)) {
			// A new scheme discards every row and leaves one blank row, since role fields and
			// dimension values come from the scheme.
			this.getModel().deleteEntryData("entry");
			this.getModel().createNewEntryRow("entry");

			DynamicObject scheme = (DynamicObject) newValue;
			if (ObjectUtils.isEmpty(scheme)) {
				return;
			}

			// Marks the new scheme's role fields as required.
			this.setRoleValueMustInput();
		}
	}


	/**
	 * 维度角色字段变更
	 */
	private void roleValueChanged(List<String> roleFieldKeys) {
		if (ObjectUtils.isEmpty(roleFieldKeys)) {
			return;
		}
		
		// Works only on the row that currently has focus.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");

		List<String> pkValues = new LinkedList<>();

		// 遍历分录中所有的维度角色字段的基础资料值进行维度值设置
		for (String roleFieldKey : roleFieldKeys) {
			// masterid is used when the type has it, otherwise id, which is the same rule as the
			// archive query. If any role field is empty, the method returns before writing, so the
			// row keeps its earlier dimensionvalue, archiveid and balance.
			DynamicObject roleFieldValue = (DynamicObject) this.getModel().getValue(roleFieldKey, currentRowIndex);
			if (roleFieldValue != null) {
				DynamicProperty property = roleFieldValue.getDynamicObjectType().getProperty("masterid");
				if (property == null) {
					pkValues.add(roleFieldValue.getString("id"));
				} else {
					pkValues.add(roleFieldValue.getString("masterid"));
				}
			} else {
				// 有任一为空，则不往下走
				return;
			}
		}

		// 若值都不为空，设置信用档案
		String dimensionValue = "";
		if (pkValues.size() > 0) {
			// Ids are joined in the mapper's field order; for example, 101 and 205 give "101-205".
			dimensionValue = String.join("-", pkValues);
		}

		this.getModel().setValue("dimensionvalue", dimensionValue, currentRowIndex);

		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");

		// Loads archives for this one dimension value under the bill's scheme.
		ArchiveCollection archives = this.getArchive(dimensionValue, scheme);
		
		// If several archives come back, each iteration overwrites the row, so the last archive in
		// iteration order wins; if none come back, archiveid and balance stay cleared.
		this.getModel().setValue("archiveid", null, currentRowIndex);
		this.getModel().setValue("balance", null, currentRowIndex);
		for(CreditArchive archive:archives.values()) {
			this.getModel().setValue("archiveid", archive.getId(), currentRowIndex);
			this.getModel().setValue("balance", archive.getBalance(), currentRowIndex);
		}

	}

	/**
	 * Wraps one dimension value string in the scheme's dimension and loads its archives through
	 * the facade; afterImportData calls it too.
	 */
	private ArchiveCollection getArchive(String dimensionValueStr, DynamicObject schemeObj) {
		// 根据维度值加载信用档案
		CreditServiceFacade facade = new CreditServiceFacade();
		CreditScheme scheme = facade.getScheme(schemeObj.getLong("id"));

		List<DimensionValue> dimensionValues = new LinkedList<>();
		Dimension dimension= scheme.getDimension();
		
		DimensionValue dimensionValue = new DimensionValue(dimension);
		dimensionValue.setValue(dimensionValueStr);
		dimensionValues.add(dimensionValue);

		ArchiveCollection archives = facade.loadArchives(scheme, dimensionValues);

		return archives;
	}
	
	/**
	 * Batched form of getArchive: one DimensionValue per string, loaded in a single facade call.
	 */
	private ArchiveCollection getArchives(List <String>  dimensionValueStrList, DynamicObject schemeObj) {
		// 根据维度值加载信用档案
		CreditServiceFacade facade = new CreditServiceFacade();
		CreditScheme scheme = facade.getScheme(schemeObj.getLong("id"));

		List<DimensionValue> dimensionValues = new LinkedList<>();
		Dimension dimension= scheme.getDimension();
		
		for(String dimensionValueStr :dimensionValueStrList) {
			DimensionValue dimensionValue = new DimensionValue(dimension);
			dimensionValue.setValue(dimensionValueStr);
			dimensionValues.add(dimensionValue);
		}
		
		ArchiveCollection archives = facade.loadArchives(scheme, dimensionValues);

		return archives;
	}

	/**
	 * 设置维度角色字段为必填
	 */
	private void setRoleValueMustInput() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		if (ObjectUtils.isEmpty(scheme)) {
			return;
		}

		// 获取角色字段关系映射
		DimensionEntryFieldMapper fieldMapper = this.getMapper();
		if (fieldMapper == null) {
			return;
		}
		List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();

		// Each role field control of the current scheme is marked required; fields of an earlier
		// scheme are not reset here.
		for (String roleFieldKey : roleFieldKeys) {
			BasedataEdit dimensionMemberControl = this.getControl(roleFieldKey);
			dimensionMemberControl.setMustInput(true);
		}
	}

	/**
	 * 实例化角色映射类对象
	 */
	private DimensionEntryFieldMapper getMapper() {
		// A new mapper is built on every call from the scheme's dimension key. It returns null
		// when there is no scheme, which is why every caller checks for null.
		DimensionEntryFieldMapper mapper = null;
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		if (!ObjectUtils.isEmpty(scheme)) {
			// 获取信控方案的维度
			DynamicObject dimension = scheme.getDynamicObject("dimension");
			mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		}

		return mapper;
	}

	private DynamicObjectCollection getArchivesByRoleListener(String roleFileldKey,
			DimensionEntryFieldMapper roleFieldMapper) {
		List<String> roleFileldKeys = roleFieldMapper.getRoleFieldKeys();

		int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");

		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		// Only "normal" archives of the bill's scheme are searched.
		QFilter filter = new QFilter("scheme", "=", scheme.getLong("id"));
		filter.and(new QFilter("archivetype", "=", "normal"));

		for (String roleKey : roleFileldKeys) {
			// 按其他角色字段的值过滤
			DynamicObject role = (DynamicObject) this.getModel().getValue(roleKey, rowIndex);
			// The field being looked up and empty role fields add no condition; each other filled
			// role narrows the result.
			if (ObjectUtils.isEmpty(role) || Objects.equals(roleKey, roleFileldKey)) {
				continue;
			}

			// 有masterid属性时使用masterid，否则使用id
			if (role.getDynamicObjectType().getProperty("masterid") != null) {
				filter.and(new QFilter(roleKey, "=", role.getLong("masterid")));
			} else {
				filter.and(new QFilter(roleKey, "=", role.getLong("id")));
			}
		}

		// Only the looked-up role column is selected. Repeated values across archives are merged
		// into a set by the caller.
		DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", roleFileldKey, filter.toArray());
		return archives;
	}


	@SuppressWarnings("unchecked")
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		// An empty batch skips the permission lookup.
		if (sourceDataList.isEmpty()) {
			return;
		}
		IDataModel model = (IDataModel) e.getSource();
		// 获取用户有页面功能权限的授信组织
		List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
		// The permitted organizations are read once per plugin instance, for this entity, with
		// view type "10", the same code beforeImportData passes to checkOrgFunction.
		if (hasPermissionOrg == null) {
			hasPermissionOrg = this.getHasPermissionOrg(model.getDataEntityType().getName(), "10");
			tempCache.put("hasPermissionOrg", hasPermissionOrg);
		}
	}

	/**
	 * 导入前逐条校验
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);

		Map<String, Object> sourceData = e.getSourceData();
		// A missing source row is cancelled and gets no after-import handling.
		if (sourceData == null) {
			e.setCancel(true);
			e.setFireAfterImportData(false);
			return;
		}

		// 导入的每条数据
		String billno = (String) sourceData.get("billno");
		Map<String, Object> opMap = e.getOption();
		// 导入类型
		String type = (String) opMap.get("importtype");

		// 导入时单据编号重复判断
		if ("new".equals(type)) {
			// Duplicate bill numbers are rejected only for the "new" import type; other types skip
			// this check.
			if (QueryServiceHelper.exists("ccm_balanceadjustment", new QFilter("billno", "=", billno).toArray())) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("该单据编号已存在，请重新输入。",
						"BalanceAdjustmentEdit_2", "scmc-ccm-formplugin", new Object[] {}));
				e.setFireAfterImportData(false);
				return;
			}
		}

		// --校验授信组织
		DynamicObject org = this.getBaseDataFromCache(sourceData, "org", "bos_org", "number,masterid", null);

		// A row whose organization cannot be resolved passes with none of the checks below.
		if (org == null) {
			return;
		}

		// 检查是否是核算组织
		if (!checkOrgFunction((Long) org.getPkValue(), "10")) {
			// The organization must have function "10" according to OrgUnitServiceHelper.
			e.setCancel(true);
			e.setCancelMessage(
					String.format(
							ResManager.loadKDString("“授信组织” 不是核算组织:编码【%1$s】。",
									"BalanceAdjustmentEdit_1", "scmc-ccm-formplugin", new Object[] {}),
							org.get("number")));
			e.setFireAfterImportData(false);
			return;
		}

		// 检查授信组织是否在用户权限范围内
		List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
		// Membership is tested with the organization's primary key; a null list cancels the row.
		if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
			// The message shows the imported value of whichever property the import used, such as
			// the number.
			Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get("org"));

			e.setCancel(true);
			e.setCancelMessage(String.format(ResManager.loadKDString("授信组织【%1$s】不在用户权限范围内。",
					"BalanceAdjustmentEdit_5", "scmc-ccm-formplugin", new Object[] {}),
					propMap.get(propMap.get("importprop"))));
			e.setFireAfterImportData(false);
			return;
		}

		// --校验信控方案
		DynamicObject scheme = this.getBaseDataFromCache(sourceData, "scheme", "ccm_scheme", "enable,status,mainorg",
				null);

		// 校验信控方案状态（启用、已审核）
		if (scheme == null || !"1".equals(scheme.getString("enable")) || !StatusEnum.AUDIT.getValue().equals(scheme.getString("status"))) {
			// A scheme that cannot be found is rejected with the same message as a disabled or
			// unaudited scheme.
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("信控方案必须为审核态，并且是启用状态，请检查。",
					"BalanceAdjustmentEdit_0", "scmc-ccm-formplugin", new Object[] {}));
			e.setFireAfterImportData(false);
			return;
		}

		// 检查授信组织与信用方案组织是否一致
		DynamicObject schemeOrg = scheme.getDynamicObject("mainorg");
		// The two organizations are compared by masterid, not by id.
		if (!Objects.equals(schemeOrg.get("masterid"), org.get("masterid"))) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("授信组织与信控方案授信组织不一致。",
					"BalanceAdjustmentEdit_3", "scmc-ccm-formplugin", new Object[] {}));
			e.setFireAfterImportData(false);
			return;
		}
		
	}
	
	/**
	 * Looks in tempCache first under "<prop>_<value>", but nothing in this class writes those
	 * keys, so the load runs each time, by id as by number or name.
	 */
	private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
			String select, QFilter[] qFilters) {
		if (sourceData == null) {
			return null;
		}
		// The helper gives a map whose "importprop" entry names the property the import matched
		// on, next to that property's value.
		Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
		String importProp = null;
		if (propMap != null) {
			importProp = (String) propMap.get("importprop");
			// 先从缓存中取
			DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));

			if (value == null) {
				// Without a select list, only id is loaded.
				if (select == null) {
					select = "id";
				}
				if (qFilters == null) {
					// The default filter matches the import property, such as id, number or name,
					// against the imported value.
					qFilters = new QFilter[] { new QFilter(importProp, "=", propMap.get(importProp)) };
				}
				// Loads one record of the given entity through the platform's cache.
				value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
			}
			return value;
		}
		return null;
	}

	
	/**
	 * 获取用户有页面功能权限的主组织
	 */
	private List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
		// The platform returns one map per organization, holding its id as a string.
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName,
				orgViewType);

		// When no organizations come back, the method returns null and every import row later
		// fails the permission check.
		if (CommonUtils.isNull(hasPermissionOrgs)) {
			return null;
		}

		List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());

		for (Map<String, String> tempOrg : hasPermissionOrgs) {
			Long tempOrgId = Long.valueOf(tempOrg.get("id"));
			orgs.add(tempOrgId);
		}

		return orgs;
	}

	/**
	 * 检查是否是核算组织
	 */
	private static boolean checkOrgFunction(Long orgID, String orgType) {
		// Thin wrapper so the import check reads as one call.
		return OrgUnitServiceHelper.checkOrgFunction(orgID, orgType);
	}
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);

		//初始化单据状态 --保存
		this.getModel().setValue("billstatus",StatusEnum.SAVE.getValue());	

		// The status is set to save first, so it is set even when the checks below stop early.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		
		// Without both organization and scheme, rows keep their imported values.
		if(org == null ||scheme==  null) {
			return;
		}
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
		// rowIndex goes up before null rows are skipped, so cancel messages point at the right
		// row.
		int rowIndex = -1;
		for (DynamicObject row : entry) {
			rowIndex++;
			if (row == null) {
				continue;
			}
			
			//查找行上角色
			DynamicObject role = row.getDynamicObject("role0");
			// Only role0 is read, so the dimension value is that single id with no "-" join. A
			// missing role0 cancels the import without a row message.
			if(role ==null) {
				e.setCancel(true);
				continue;
			}

			// 存master ID
			String roleId = "";
			// Same masterid-or-id rule used when building dimension values in the form.
			if (role.getDynamicObjectType().getProperty("masterid") != null) {
				roleId = String.valueOf(role.getLong("masterid"));
			} else {
				roleId = String.valueOf(role.getLong("id"));
			}
			//维度值字符串
			row.set("dimensionvalue", roleId);
			
			// 查找信控档案
			ArchiveCollection archives = this.getArchive(roleId, scheme);

			// A row with no matching archive cancels the import and gets a message at its index.
			if (archives.size() == 0) {
				e.setCancel(true);
				e.addCancelMessage(rowIndex, 0, ResManager.loadKDString("导入的维度和信控方案匹配不到有效的信用档案。",
						"BalanceAdjustmentEdit_4", "scmc-ccm-formplugin", new Object[] {}));
				continue;
			}else {
				for (CreditArchive archive : archives.values()) {
					List<DynamicObject> rawArchives = archive.getRawArchives();					
					for(DynamicObject rawArchive:rawArchives) {
						// archiveid is set only when one of the archive's raw records is "normal".
						if("normal".equals(rawArchive.getString("archivetype"))){
							row.set("archiveid", archive.getId());
						}
					}
					// Balance and adjusted balance come from each archive in turn, so the last one
					// wins.
					row.set("balance", archive.getBalance());
					// Example: an amount of 50 on a balance of 300 gives 350.
					row.set("adjustedbalance", row.getBigDecimal("amount").add(archive.getBalance()));
				}
			}
		}
	}

}
