/*
 * Validates each row of a credit scheme import and then completes the bill model built from it.
 * initImportData loads the organization ids the user may use and stores them in tempCache, and
 * beforeImportData reads that list back. beforeImportData checks one source row rule by rule; the
 * first rule broken cancels the row with a localized message and turns off afterImportData for it.
 * afterImportData works on the built model: it rechecks the entry grids, adds the main
 * organization to the share range and sets fixed header values. Main organization lookups are
 * memoized in the same tempCache, which lives as long as the plugin instance.
 */
package kd.scmc.ccm.formplugin.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.scmc.ccm.common.util.CommonUtils;
import kd.scmc.ccm.common.util.DateUtils;

public class CreditSchemeEditImportPlugin extends AbstractBillPlugIn {

	private static final Log logger = LogFactory.getLog(CreditSchemeEditImportPlugin.class);

	/**
	 * Keys are "hasPermissionOrg" for the permitted org id list and "mainorg_" plus the reference
	 * value for loaded organizations. Nothing here clears it. A null stored under a key reads back
	 * as null, so that lookup is simply repeated.
	 */
	private final Map<String, Object> tempCache = new HashMap<>();

	@Override
	public void initImportData(InitImportDataEventArgs args) {
		List<Map<String, Object>> sourceData = args.getSourceDataList();

		// With no rows there is nothing to validate, so the permission lookup is skipped.
		if (sourceData.isEmpty()) {
			return;
		}

		IDataModel model = (IDataModel) args.getSource();
		// The list is fetched only when absent, so later calls reuse it; if the service yields
		// nothing, getHasPermissionOrg returns null and the fetch is tried again next time.
		List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
		if (hasPermissionOrg == null) {
			hasPermissionOrg = getHasPermissionOrg(model.getDataEntityType().getName(), "10");
			this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs args) {
		final Map<String, Object> sourceData = args.getSourceData();

		/* 边界检查 */
		Object validity = sourceData.get("validity");
		Object yearBeginDate = sourceData.get("yearbegindate");

		// YEAR validity requires a year begin date and PERPETUAL validity forbids one; other
		// validity values skip both rules.
		if ("YEAR".equals(validity) && CommonUtils.isNull(yearBeginDate)) {
			args.setCancel(true);// 取消引入
			args.setCancelMessage(ResManager.loadKDString("“有效期”是按年，请录入“年度起始日”。", "CreditSchemeEditImportPlugin_7",
					"scmc-ccm-formplugin"));
			args.setFireAfterImportData(false);
			return;
		}
		if ("PERPETUAL".equals(validity) && !CommonUtils.isNull(yearBeginDate)) {
			args.setCancel(true);// 取消引入
			args.setCancelMessage(ResManager.loadKDString("“有效期”是永久，不允许录入“年度起始日”。", "CreditSchemeEditImportPlugin_8",
					"scmc-ccm-formplugin"));
			args.setFireAfterImportData(false);
			return;
		}
		// The value is parsed as a yyyy-MM-dd string; a date even one day after 2999-12-31
		// compares greater and cancels the row. A parse failure is only logged and the row goes on
		// to the next checks.
		if (!CommonUtils.isNull(yearBeginDate)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date dataBegin = dateFormat.parse((String) yearBeginDate);
				Date dataEnd = dateFormat.parse("2999-12-31");
				if (dataBegin.compareTo(dataEnd) > 0) {
					args.setCancel(true);
					args.setCancelMessage(String.format(
							ResManager.loadKDString("“年度起始日”的值 【%1$s】超出系统最大可选日期【2999-12-31】。",
									"CreditSchemeEditImportPlugin_21", "scmc-ccm-formplugin"), yearBeginDate));
					args.setFireAfterImportData(false);
					return;
				}
			} catch (ParseException e) {
				logger.error(e.getMessage());
			}
		}
		// 检查 授信组织
		DynamicObject org = this.getOrgDataFromCache(sourceData);
		if (org == null) {
			return;
		}
		if (!checkOrgFunction((Long) org.getPkValue(), "10")) {
			args.setCancel(true);// 取消引入
			args.setCancelMessage(
					String.format(ResManager.loadKDString("“授信组织” 不是核算组织:编码【%1$s】。", "CreditSchemeEditImportPlugin_10",
							"scmc-ccm-formplugin"), org.get("number")));
			args.setFireAfterImportData(false);
			return;
		}
		// The enable flag is compared with the string "0"; a disabled organization gets the same
		// message as one that could not be matched.
		if ("0".equals(org.get("enable"))) {
			args.setCancel(true);// 取消引入
			args.setCancelMessage(String.format(ResManager.loadKDString(
					"“授信组织”下“授信组织.编码=%1$s”引入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件。",
					"CreditSchemeEditImportPlugin_20", "scmc-ccm-formplugin"), org.get("number")));
			args.setFireAfterImportData(false);
			return;
		}
		List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
		// A missing permission list is treated like a missing id, so every row with a found
		// organization is cancelled here.
		if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
			args.setCancel(true);// 取消引入
			args.setCancelMessage(
					String.format(ResManager.loadKDString("“授信组织” 数据不存在，或者没有权限:编码【%1$s】。",
							"CreditSchemeEditImportPlugin_9", "scmc-ccm-formplugin"), org.get("number")));
			args.setFireAfterImportData(false);
			return;
		}

		// 检查 币别隔离
		Boolean singlecurcontrol = (Boolean) sourceData.get("singlecurcontrol");
		Object exratetableObj = sourceData.get("exratetable");

		// Three cases: flag true with a rate table cancels, flag false without a rate table
		// cancels, and an absent flag passes whatever the rate table holds.
		if (singlecurcontrol == null || singlecurcontrol) {
			if (singlecurcontrol != null && exratetableObj != null) {
				args.setCancel(true);// 取消引入
				args.setCancelMessage(ResManager.loadKDString("“币别隔离”已开启，不允许录入“汇率表”。",
						"CreditSchemeEditImportPlugin_12", "scmc-ccm-formplugin"));
				args.setFireAfterImportData(false);
				return;
			}
		} else {
			if (exratetableObj == null) {
				args.setCancel(true);// 取消引入
				args.setCancelMessage(ResManager.loadKDString("“币别隔离”未开启，请录入“汇率表”。",
						"CreditSchemeEditImportPlugin_11", "scmc-ccm-formplugin"));
				args.setFireAfterImportData(false);
				return;
			}
		}

		// 检查 信用控制方式信息
		Map<?, ?> propMap = format4ImportAndApi(sourceData.get("checktype"));
		if (propMap == null) {
			return;
		}
		String checktypeNumber = (String) propMap.get("number");
		Boolean autocreatearchive = (Boolean) sourceData.get("autocreatearchive");

		// Automatic archive creation is allowed only with check type KZFW001 or KZFW002; an absent
		// autocreatearchive counts as off.
		if (Boolean.TRUE.equals(autocreatearchive) && !"KZFW001".equals(checktypeNumber)
				&& !"KZFW002".equals(checktypeNumber)) {
			args.setCancel(true);// 取消引入
			args.setCancelMessage(String.format(
					ResManager.loadKDString("“信用控制形式”编码:【%1$s】，不允许开启自动创建档案。",
							"CreditSchemeEditImportPlugin_13", "scmc-ccm-formplugin"),
					checktypeNumber));
			args.setFireAfterImportData(false);
			return;
		}

		Object defaultquota = sourceData.get("defaultquota");
		// Only the string "0" counts as no default quota. A quota then needs check type KZFW001
		// and an autocreatearchive that is not explicitly false, so quota "500" with KZFW002
		// cancels, while quota "500" with KZFW001 and no autocreatearchive passes.
		if (defaultquota != null && !defaultquota.equals("0")) {
			if (Boolean.FALSE.equals(autocreatearchive) || !"KZFW001".equals(checktypeNumber)) {
				args.setCancel(true);// 取消引入
				args.setCancelMessage(ResManager.loadKDString("仅当信用控制形式是检查信用额度且自动创建档案时，才允许录入默认额度。",
						"CreditSchemeEditImportPlugin_14", "scmc-ccm-formplugin"));
				args.setFireAfterImportData(false);
				return;
			}
		}

		// Same rule as the quota, but tied to check type KZFW002.
		Object defaultdays = sourceData.get("defaultdays");
		if (defaultdays != null && !defaultdays.equals("0")) {
			if (Boolean.FALSE.equals(autocreatearchive) || !"KZFW002".equals(checktypeNumber)) {
				args.setCancel(true);// 取消引入
				args.setCancelMessage(ResManager.loadKDString("仅当信用控制形式是检查信用天数且自动创建档案时，才允许录入默认信用天数。",
						"CreditSchemeEditImportPlugin_15", "scmc-ccm-formplugin"));
				args.setFireAfterImportData(false);
				return;
			}
		}
		List<Object> orgEntrySourceData = (List<Object>) sourceData.get("orgentry");
		Object orgScope = sourceData.get("orgscope");

		// 校验 控制组织范围
		if ("GLOBAL".equals(orgScope) && orgEntrySourceData.size() > 0) {
			args.setCancel(true);
			args.setCancelMessage(ResManager.loadKDString("“控制组织范围”是集团范围时，不允许录入额度共享范围的“组织”。",
					"CreditSchemeEditImportPlugin_16", "scmc-ccm-formplugin"));
			args.setFireAfterImportData(false);
			return;
		}
		// 检查 额度共享范围
		List<String> orgNums = new ArrayList<>(orgEntrySourceData.size());
		for (Object tempOrgDataS : orgEntrySourceData) {
			if (tempOrgDataS instanceof Map) {
				Map<?, ?> tempOrgData = (Map<?, ?>) tempOrgDataS;
				Map<?, ?> orgMap = (Map<?, ?>) tempOrgData.get("org");
				String orgNum = (String) orgMap.get("number");
				if (orgNums.contains(orgNum)) {
					args.setCancel(true);
					args.setCancelMessage(String.format(
							ResManager.loadKDString("额度共享范围的“组织”不能重复，编码:【%1$s】。", "CreditSchemeEditImportPlugin_17",
									"scmc-ccm-formplugin"),
							orgNum));
					args.setFireAfterImportData(false);
					return;
				}
				orgNums.add(orgNum);
			}
		}
		// Numbers that match no bos_org record are simply absent from the result, so only matched
		// organizations get the function check.
		QFilter[] filters = { new QFilter("number", "in", orgNums) };
		Map<Object, DynamicObject> bos_orgFromDB = BusinessDataServiceHelper.loadFromCache("bos_org",
				"enable,number", filters);

		for (DynamicObject orgDyObj : bos_orgFromDB.values()) {
			if (!checkOrgFunction((Long) orgDyObj.getPkValue(), "10")) {
				args.setCancel(true);// 取消引入
				args.setCancelMessage(String.format(ResManager.loadKDString("“额度共享范围.组织” 不是核算组织：编码【%1$s】。",
						"CreditSchemeEditImportPlugin_19", "scmc-ccm-formplugin"), orgDyObj.get("number")));
				args.setFireAfterImportData(false);
				return;
			}
		}
		// 单据策略
		List<Object> entrySourceData = (List<Object>) sourceData.get("entry");
		List<String> billStrategyNums = new ArrayList<>(entrySourceData.size());
		for (Object tempEntryDataS : entrySourceData) {
			if (tempEntryDataS instanceof Map) {
				Map<?, ?> tempEntryData = (Map<?, ?>) tempEntryDataS;
				Map<?, ?> billStrategyMap = (Map<?, ?>) tempEntryData.get("billstrategy");
				if (CommonUtils.isNull(billStrategyMap)) {
					continue;
				}
				String billStrategyNum = (String) billStrategyMap.get("number");
				if (billStrategyNums.contains(billStrategyNum)) {
					args.setCancel(true);
					args.setCancelMessage(String.format(ResManager.loadKDString("“单据策略”不能重复，编码:【%1$s】。",
							"CreditSchemeEditImportPlugin_18", "scmc-ccm-formplugin"), billStrategyNum));
					args.setFireAfterImportData(false);
					return;
				}
				billStrategyNums.add(billStrategyNum);
			}
		}
		QFilter qFilter = new QFilter("number", "in", billStrategyNums);
		Map<Object, DynamicObject> billStrategiesFromCache = BusinessDataServiceHelper.loadFromCache("ccm_billstrategy",
				"number,status", new QFilter[] { qFilter });
		for (DynamicObject billStrategyObj : billStrategiesFromCache.values()) {
			String status = (String) billStrategyObj.get("status");
			// Every matched strategy must have status "C"; any other status cancels the row.
			if (!"C".equals(status)) {
				args.setCancel(true);// 取消引入
				args.setCancelMessage(
						String.format(ResManager.loadKDString("“单据策略”不可用：编码【%1$s】。",
								"CreditSchemeEditImportPlugin_22", "scmc-ccm-formplugin"),
								billStrategyObj.get("number")));
				args.setFireAfterImportData(false);
				return;
			}
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs args) {
		IDataModel model = this.getModel();
		//主组织编码
		DynamicObject mainOrg = (DynamicObject) model.getValue("mainorg");
		if (mainOrg == null) {
			return;
		}
		String mainOrgNum = (String) mainOrg.get("number");
		//额度共享范围的“组织”编码
		DynamicObjectCollection orgEntrys = (DynamicObjectCollection) model.getValue("orgentry");
		List<String> orgNumFromBill = new ArrayList<>(orgEntrys.size());
		boolean isEqual = false;
		for (DynamicObject orgEntry : orgEntrys) {
			DynamicObject org = (DynamicObject) orgEntry.get("org");
			// A share-range row with no organization ends the method, so the main org row, the
			// strategy check and the header values below are all skipped.
			if (org == null) {
				return;
			}
			String number = (String) org.get("number");
			if (orgNumFromBill.contains(number)) {
				String errorMessage = String.format(ResManager.loadKDString("额度共享范围的“组织”不能重复，编码:【%1$s】。",
						"CreditSchemeEditImportPlugin_17", "scmc-ccm-formplugin"), number);
				throw new KDBizException(errorMessage);
			} else {
				if (number.equals(mainOrgNum)) {
					isEqual = true;
				}
				orgNumFromBill.add(number);
			}
		}
		//主组织不在已录入的额度共享范围中时，新增一行主组织
		if (!isEqual && !orgNumFromBill.isEmpty()) {
			int row = this.getModel().createNewEntryRow("orgentry");
			model.setValue("org",mainOrg,row);
		}
		// 单据策略
		DynamicObjectCollection billStrategyObjs = (DynamicObjectCollection) model.getValue("entry");
		List<String> billStrategyNums = new ArrayList<>(billStrategyObjs.size());
		for (DynamicObject billStrategyObj : billStrategyObjs) {
			if (billStrategyObj == null) {
				continue;
			}
			DynamicObject billstrategy = (DynamicObject) billStrategyObj.get("billstrategy");
			// As with organizations, a strategy row without a strategy ends the method before the
			// header values are set.
			if (billstrategy == null) {
				return;
			}
			String billStrategyNum = billstrategy.getString("number");
			if (billStrategyNums.contains(billStrategyNum)) {
				String errorMessage = String.format(ResManager.loadKDString("“单据策略”不能重复，编码:【%1$s】。",
						"CreditSchemeEditImportPlugin_18", "scmc-ccm-formplugin"), billStrategyNum);
				throw new KDBizException(errorMessage);
			} else {
				billStrategyNums.add(billStrategyNum);
			}
		}
		// Every import that gets this far ends with status "A", org function "HSZZ" and the system
		// flag off, whatever the source row held.
		model.setValue("status", "A");
		model.setValue("orgfunc", "HSZZ");
		model.setValue("issys", false);
		//有效期
		Object validity = model.getValue("validity");
		if ("YEAR".equals(validity)){
			Object yearbegindate = model.getValue("yearbegindate");
			if (!CommonUtils.isNull(yearbegindate)){
				// The end date is derived as one year after the begin date through
				// DateUtils.getYearsLaterDate.
				model.setValue("yearenddate",DateUtils.getYearsLaterDate((Date)yearbegindate,1));
			}
		}
		// Perpetual validity clears both dates, so neither value from the source survives.
		if ("PERPETUAL".equals(validity)){
			model.setValue("yearenddate",null);
			model.setValue("yearbegindate",null);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<?, ?> format4ImportAndApi(Object sourceData) {
		Map<?, ?> propMap;
		if (sourceData instanceof JSONObject) {
			propMap = format4ImportAndApi(SerializationUtils.fromJsonString(sourceData.toString(), Map.class));
		} else if (sourceData instanceof Map) {
			Map<String, String> sourceMap = (Map<String, String>) sourceData;
			if (sourceMap.get("id") != null) {
				sourceMap.put("importprop", "id");
			} else if (sourceMap.get("number") != null) {
				sourceMap.put("importprop", "number");
			} else if (sourceMap.get("name") != null) {
				sourceMap.put("importprop", "name");
			}
			propMap = sourceMap;
		} else if (sourceData instanceof JSONArray) {
			List<Object> list = new ArrayList<>(((JSONArray) sourceData).size());
			Map<String, Object> listMap = new HashMap<>(((JSONArray) sourceData).size());
			JSONArray jsonArray = (JSONArray) sourceData;
			for (int i = 0; i < jsonArray.size(); i++) {
				Object item = jsonArray.toArray()[i];
				list.add(item);
			}
			listMap.put("sourceData", list);
			propMap = listMap;
		} else if (sourceData instanceof ArrayList) {
			Map<String, Object> listMap = new HashMap<>(((ArrayList<?>) sourceData).size());
			listMap.put("sourceData", sourceData);
			propMap = listMap;
		} else {
			return null;
		}
		return propMap;
	}

	/**
	 * For {number: "X01"} the import property is "number" and the cache key is "mainorg_X01", so
	 * rows naming the same organization the same way share one load.
	 */
	private DynamicObject getOrgDataFromCache(Map<String, Object> sourceData) {
		if (sourceData == null) {
			return null;
		}

		Map<?, ?> propMap = format4ImportAndApi(sourceData.get("mainorg"));
		String importProp = null;

		if (propMap != null) {
			importProp = (String) propMap.get("importprop");
			DynamicObject value = (DynamicObject) this.tempCache.get("mainorg_" + propMap.get(importProp));
			// An id, number or name reference, given as a map or a JSONObject, is loaded by that
			// property.
			if (value == null) {
				QFilter[] qFilters = new QFilter[] { new QFilter(importProp, "=", propMap.get(importProp)) };
				value = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable,number",
						qFilters);
				this.tempCache.put("mainorg_" + propMap.get(importProp), value);
			}
			return value;
		}
		return null;
	}

	/**
	 * Turns the "id" strings returned by the service into Long values; a null or empty result
	 * gives null rather than an empty list.
	 */
	private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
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
	 * Passes straight through to OrgUnitServiceHelper; every caller in this class uses the org
	 * type "10".
	 */
	private static boolean checkOrgFunction(Long orgID, String orgType) {
		return OrgUnitServiceHelper.checkOrgFunction(orgID, orgType);
	}

}
