/*
 * Drives the credit archive application bill form: it filters the F7 lists for the credit scheme
 * and the dimension role fields, reacts to field changes, and keeps derived fields in step with
 * the selected scheme. Choosing a scheme sets the currency, the visibility and required flags of
 * dependent fields, the apply-year combo and the effective date range, which is derived from the
 * apply year and the scheme's year begin date. A new bill can preselect a scheme from a schemeId
 * custom parameter, and save or submit recompute the date range. Imported data is checked for date
 * order, org match and role base-data types. Most helpers reread the scheme from the model and
 * build a DimensionEntryFieldMapper from its dimension through getMapper.
 */
package kd.scmc.ccm.formplugin.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.setting.BillFieldAssociatedCheckTypeMapper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.DateUtils;

public class ArchiveApplyEdit extends AbstractBillPlugIn {
	private static final String KEY_ARCHIVE_APPLY = "ccm_archive_apply";
	/**
	 * 信用方案
	 */
	private static final String KEY_SCHEME = "scheme";

	private static final String KEY_DIMENSION = "dimension";

	/**
	 * 授信组织
	 */
	private static final String KEY_ORG = "org";

	/**
	 * 币别
	 */
	private static final String KEY_CURRENCY = "currency";
	/**
	 * 申请年度
	 */
	private static final String KEY_APPLYYEAR = "applyyear";
	/**
	 * 生效日期范围
	 */
	private static final String KEY_DATERANGE = "daterange";

	private static final String KEY_ENTRY = "entry";

	private static final String KEY_GRADE = "grade";

	/**
	 * Entity key of the credit scheme, queried in afterCreateNewData.
	 */
	private static final String KEY_SCHEME_ID = "ccm_scheme";

	/**
	 * Property of the scheme that holds the dimension whose primary key builds the mapper.
	 */
	private static final String KEY_SCHEME_DIMENSION = "dimension";

	/**
	 * Last mapper built by getMapper; it is replaced on each call that finds a scheme and left as
	 * is when the scheme is empty, so it stays null until a scheme has been seen.
	 */
	private DimensionEntryFieldMapper mapper;

	/**
	 * The role F7 listeners and the scheme filter read model values at registration time, so
	 * whatever scheme and org are set then decide whether and how the filters apply.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.addClickListeners(KEY_ARCHIVE_APPLY);
		// 作为基础资料分录字段(角色)维度时，需要过滤不适用维度成员的分录
		addRoleFiledListener();
		// 添加信用方案过滤
		filterScheme();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change entry is read; its new value is cast to DynamicObject for scheme
		// and role changes and to String for the apply year.
		Object newValue = changeData[0].getNewValue();
		if (KEY_SCHEME.equals(key)) {
			// Currency is set first; the visibility and required-field helpers reread the scheme
			// from the model, while the new value goes straight to the year and date helpers.
			schemeChange();
			// 设置可见性
			this.setVisableByCheckType();
			this.showHiddenControlByGrade();
			this.setMustInputDimensionMember();
			// 申请年度字段设置
			setApplyYearCom((DynamicObject) newValue);
			// 设置生效日期
			setDateRangeByScheme((DynamicObject) newValue);
		} else if (KEY_GRADE.equals(key)) {
			gradeChange();
		} else if (KEY_APPLYYEAR.equals(key)) {
			setDateRange((String) newValue);
		} else if(key.contains("role") && newValue instanceof DynamicObject) {
			DynamicObject role = (DynamicObject)newValue;
			String roleName = role.getDataEntityType().getName();
			if("bd_material".equals(roleName)) {
				materialChanged(role);
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Grade visibility and required role fields are set before binding; check-type visibility
		// and the apply-year combo wait until afterBindData.
		this.showHiddenControlByGrade();
		this.setMustInputDimensionMember();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
		this.setVisableByCheckType();
		// 申请年度字段设置
		setApplyYearCom(scheme);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		// schemeId arrives as a string and is parsed with Long.valueOf, so a non-numeric value
		// throws NumberFormatException.
		String schemeId = (String) parameter.getCustomParam("schemeId");
		if (StringUtils.isNotBlank(schemeId) && org != null) {
			// 设置信用方案和币别
			// 查询启用状态为“启用”，审核状态为“已审核”，授信组织为当前组织，方案ID为传入参数中的schemeId
			QFilter filter = new QFilter("enable", "=", "1");
			filter.and(new QFilter("status", "=", "C"));
			filter.and("id", "=", Long.valueOf(schemeId));
			filter.and("mainorg", "=", Long.valueOf(org.getLong("id")));
			DynamicObject scheme = QueryServiceHelper.queryOne(KEY_SCHEME_ID,
					"id,currency,validity,yearbegindate", new QFilter[] { filter });
			// No matching scheme leaves the bill without a scheme and currency.
			if (ObjectUtils.isEmpty(scheme)) {
				return;
			}
			this.getModel().setValue(KEY_SCHEME, scheme.getLong("id"));
			this.getModel().setValue(KEY_CURRENCY, scheme.getLong("currency"));
			// 申请年度字段设置
			setApplyYearCom(scheme);
			// 设置生效日期
			setDateRangeByScheme(scheme);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		switch (op.getOperateKey()) {
		case "save":
		case "submit": {
			IDataModel model = this.getModel();
			DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
			// Recomputing on save and submit means a perpetual scheme takes the current date as
			// begindate, and a yearly scheme with no apply year clears both dates.
			setDateRangeByScheme(scheme);
		}
			break;
		}
	}

	/**
	 * 作为基础资料分录字段（角色）维度时，需要过滤不适用维度成员的分录
	 */
	private void addRoleFiledListener() {
		// Role listeners are only attached when a perpetual scheme is already on the model at
		// registration.
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
		if (ObjectUtils.isEmpty(scheme)) {
			return;
		}
		// 信用方案必须是万年期
		String validity = scheme.getString("validity");
		if (!"PERPETUAL".equals(validity)) {
			return;
		}
		DimensionEntryFieldMapper mapper = getMapper();
		List<String> allRoleFields = BillEntityHelper.getAllRoleFields();
		for (String fieldKey : allRoleFields) {
			BasedataEdit roleValueF7 = this.getControl(fieldKey);
			// A role field that has no control on this form is skipped; later role fields still
			// get their listener.
			if (roleValueF7 == null) {
				continue;
			}
			// The filter is built when the F7 opens, and only when the scheme has exactly one role
			// field.
			roleValueF7.addBeforeF7SelectListener(event -> {
				if (getIsOnlyDimensionMember()) {
					// 过滤档案中已存在的数据
					List<Long> existValues = getArchiveData(fieldKey);
					// 过滤界面上已存在的数据
					List<Long> viewData = getViewData(fieldKey);
					List<Long> allValues = new LinkedList<>();
					allValues.addAll(existValues);
					allValues.addAll(viewData);

					// The combined ids are loaded so the filter can compare on masterid when the
					// loaded type has that property, otherwise on id; the mapper used here is the
					// one captured at registration.
					DynamicObject[] roleValues = BusinessDataServiceHelper.load(mapper.getFieldBaseDataKey(fieldKey),
							"id", new QFilter[] { new QFilter("id", "in", allValues) });
					String filterField = "id";
					Set<Long> roleValueKeys = new HashSet<>(roleValues.length);
					if (!ObjectUtils.isEmpty(roleValues)) {
						DynamicProperty property = roleValues[0].getDynamicObjectType().getProperty("masterid");
						if (!ObjectUtils.isEmpty(property)) {
							filterField = "masterid";
						}
						for (DynamicObject roleValue : roleValues) {
							roleValueKeys.add(roleValue.getLong(filterField));
						}
					}
					// If nothing is loaded, the filter becomes "not in" an empty set.
					QFilter filter = new QFilter(filterField, "not in", roleValueKeys);
					ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
					ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
					listFilterParameter.getQFilters().add(filter);
				}
			});
		}
	}

	/**
	 * 获取档案中已有数据
	 */
	private List<Long> getArchiveData(String fieldKey) {
		IBillModel model = (IBillModel) this.getModel();
		List<Long> existValues = new ArrayList<>();
		DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
		// 查询所有维度成员
		// ccm_archive
		QFilter qFilter = new QFilter("scheme.id", "=", Long.valueOf(scheme.getLong("id")));
		// Selects just the role field column from every archive of this scheme and reads it as a
		// long id.
		DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", fieldKey, new QFilter[] { qFilter});
		for (DynamicObject archive : archives) {
			existValues.add(Long.valueOf(archive.getLong(fieldKey)));
		}
		return existValues;
	}

	/**
	 * 获取界面分录数据
	 */
	private List<Long> getViewData(String key) {
		IBillModel model = (IBillModel) this.getModel();
		int entryRowCount = model.getEntryRowCount(KEY_ENTRY);
		List<Long> roleValueIds = new LinkedList<>();
		for (int i = 0; i < entryRowCount; i++) {
			// Rows with an empty role value are skipped.
			DynamicObject roleValue = (DynamicObject) model.getValue(key, i);
			if (roleValue != null)
				roleValueIds.add(Long.valueOf(roleValue.getLong("id")));

		}
		return roleValueIds;
	}

	/**
	 * 额度等级变化
	 */
	private void gradeChange() {
		IBillModel model = (IBillModel) this.getModel();
		DynamicObject grade = (DynamicObject) model.getValue(KEY_GRADE);
		if (ObjectUtils.isEmpty(grade)) {
			return;
		}
		DynamicObjectCollection entryList = grade.getDynamicObjectCollection(KEY_ENTRY);
		// Values go to the current entry row, taken from the grade's first entry row only; for
		// example, a first row with balance 5000 and day 30 sets quota_amount 5000 and quota_days
		// 30.
		int index = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY);
		if (entryList != null && entryList.size() > 0) {
			model.setValue("quota_amount", entryList.get(0).get("balance"), index);
			model.setValue("quota_days", entryList.get(0).get("day"), index);
		}
	}

	/**
	 * 信用方案变化时
	 */
	private void schemeChange() {
		IBillModel model = (IBillModel) this.getModel();
		DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
		if (scheme == null) {
			this.getModel().setValue(KEY_CURRENCY, null);
			return;
		}
		// The scheme's currency is dereferenced directly, so the scheme is expected to carry one.
		this.getModel().setValue(KEY_CURRENCY, scheme.getDynamicObject(KEY_CURRENCY).getLong("id"));
	}

	/**
	 * 物料变化后
	 */
	private void materialChanged(DynamicObject role) {
		// Looks up the material's base unit by id and copies it to measureunit_qty.
		DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit",
				new QFilter[] { new QFilter("id", "=", role.getLong("id")) });
		this.getModel().setValue("measureunit_qty", material.get("baseunit"));
	}

	/**
	 *  等级控件的可见性
	 */
	private void showHiddenControlByGrade() {
		// 判断维度是否包含了客户维度
		boolean containsCustomer = this.isDimensionContainsCustomer();
		// Grade is shown only when one of the dimension field types maps to bd_customer.
		if (containsCustomer) {
			this.getView().setVisible(Boolean.TRUE, new String[] { KEY_GRADE });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { KEY_GRADE });
		}
	}

	/**
	 * 判断维度是否包含了客户维度
	 * 
	 * @return 是否包含客户维度
	 */
	private boolean isDimensionContainsCustomer() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
		if (!ObjectUtils.isEmpty(scheme)) {
			DimensionEntryFieldMapper fieldMapper = getMapper();
			List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
			// Returns true on the first field type whose base-data key is bd_customer.
			for (String fieldTypeKey : fieldTypeKeys) {
				String baseDataKey = fieldMapper.getBaseDataKey(fieldTypeKey);
				if ("bd_customer".equals(baseDataKey)) {
					return true;
				}
			}
		}
		return false;
	}

	// ----------------------------------------------------------- S 校验类型相关的业务逻辑

	/**
	 * 根据当前单据的校验类型，实现字段的可见性设置
	 */
	private void setVisableByCheckType() {

		// 获取当前单据
		DynamicObject dataEntity = this.getModel().getDataEntity();

		// 实例化一个当前单据的关联校验类型映射器
		BillFieldAssociatedCheckTypeMapper billMapper = new BillFieldAssociatedCheckTypeMapper(dataEntity);

		// 1. 对于单据相关联的字段，设置可见
		List<String> associatedFieldList = billMapper.getAssociatedFieldList();
		for (String associatedField : associatedFieldList) {
			this.getView().setVisible(Boolean.TRUE, associatedField);
		}

		// 2. 对于与单据不相关联的字段，设置不可见
		List<String> noAssociatedFieldList = billMapper.getNoAssociatedFieldList();
		for (String noAssociatedField : noAssociatedFieldList) {
			this.getView().setVisible(Boolean.FALSE, noAssociatedField);
		}

	}

	// ----------------------------------------------------------- E 校验类型相关的业务逻辑

	/**
	 * 作为基础资料分录字段（角色）的维度是否只有一个
	 */
	private boolean getIsOnlyDimensionMember() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
		if (!ObjectUtils.isEmpty(scheme)) {
			DimensionEntryFieldMapper roleFieldMapper = getMapper();
			List<String> fieldKeys = roleFieldMapper.getRoleFieldKeys();
			// Exactly one role field gives true; zero or several give false.
			if (fieldKeys.size() == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 设置维度成员必录
	 */
	private void setMustInputDimensionMember() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
		if (ObjectUtils.isEmpty(scheme)) {
			return;
		}
		DimensionEntryFieldMapper roleFieldMapper = this.getMapper();
		List<String> fieldKeys = roleFieldMapper.getRoleFieldKeys();
		for (String fieldKey : fieldKeys) {
			// Every role field of the dimension is made required.
			BasedataEdit dimensionMemberControl = this.getControl(fieldKey);
			dimensionMemberControl.setMustInput(true);
		}
	}

	/**
	 * 添加信用方案过滤
	 */
	private void filterScheme() {
		DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
		BasedataEdit schemeF7 = this.getControl(KEY_SCHEME);
		// The org is captured once at registration; with no org the list is filtered on mainorg
		// equal to null.
		schemeF7.addBeforeF7SelectListener(event -> {
			// 过滤组织：方案授信组织=当前组织
			QFilter orgFilter = new QFilter("mainorg", "=", null);
			if (!ObjectUtils.isEmpty(org)) {
				orgFilter = new QFilter("mainorg", "=", Long.valueOf(org.getLong("id")));
			}
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.getQFilters().add(orgFilter);
		});
	}


	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// All checks and the currency reset below run only when both dates are filled.
		Date beginDate = (Date) this.getModel().getValue("begindate");
		Date endDate = (Date) this.getModel().getValue("enddate");
		if (beginDate != null && endDate != null) {
			// Equal dates pass; only a begin date after the end date fails.
			if (beginDate.compareTo(endDate) > 0) {
				String errorMessage = ResManager.loadKDString("生效日期范围的开始时间不能大于结束时间。",
						"ArchiveApplyEdit_0", "scmc-ccm-formplugin", new Object[0]);
				throw new KDBizException(errorMessage);
			}
			// 授信方案
			DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
			// 授信组织
			DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
			if (scheme != null && org != null) {
				DynamicObject schemeOrg = scheme.getDynamicObject("mainorg");
				// The scheme's mainorg is dereferenced directly and compared with the bill org by
				// primary key.
				if (!Objects.equals(schemeOrg.getPkValue(), org.getPkValue())) {
					throw new KDBizException(ResManager.loadKDString("档案申请单授信组织与信用方案授信组织不一致。",
							"ArchiveApplyEdit_1", "scmc-ccm-formplugin", new Object[0]));
				}
				if (scheme.getDynamicObject(KEY_CURRENCY)!= null) {
					this.getModel().setValue(KEY_CURRENCY, scheme.getDynamicObject(KEY_CURRENCY).getLong("id"));
				}
				// 构建维度字段Mapper
				DimensionEntryFieldMapper roleFieldMapper = this.getMapper();
				// 维度成员角色映射
				List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
				// For each role, the bill's field-type property holds a base-data key string that
				// must equal the key the dimension maps that role to.
				for (int i = 0; i < roleNumbers.size(); i++) {
					String roleType = roleNumbers.get(i);
					String fieldTypeKey = roleFieldMapper.getFieldTypeKey(roleType);
					// 例如role1对应的基础资料类型，如物料、仓库、供应商
					String baseDataKey = roleFieldMapper.getBaseDataKey(roleType);
					String actualRoleBaseDataKey = (String) this.getModel().getValue(fieldTypeKey);
					if (!Objects.equals(actualRoleBaseDataKey, baseDataKey)) {
						String aimBaseDataName = MetadataServiceHelper.getDataEntityType(baseDataKey)
								.getDisplayName().getLocaleValue();
						if (StringUtils.isBlank(actualRoleBaseDataKey)) {
							String messageTemplate = ResManager.loadKDString("维度成员类型%1$s设置不正确，应该选择%2$s，实际未录入。",
									"ArchiveApplyEdit_2", "scmc-ccm-formplugin", new Object[0]);
							// The role is reported by its loop index, so the first role appears as
							// 0 in the message.
							throw new KDBizException(String.format(messageTemplate, i, aimBaseDataName));
						}
						String actualBaseDataName = MetadataServiceHelper.getDataEntityType(actualRoleBaseDataKey)
								.getDisplayName().getLocaleValue();
						String errorMessage = ResManager.loadKDString("维度成员类型%1$s设置不正确，应该选择%2$s，实际选择%3$s。",
								"ArchiveApplyEdit_3", "scmc-ccm-formplugin", new Object[0]);
						throw new KDBizException(String.format(errorMessage, i, aimBaseDataName,
								actualBaseDataName));
					}
				}
			}
		}
	}
	/**
	 * 申请年度字段设置 
	 */
	private void setApplyYearCom(DynamicObject scheme) {
		ComboEdit applyYearControl = this.getControl(KEY_APPLYYEAR);
		// With no scheme, the apply year and date range are hidden and not required.
		if (ObjectUtils.isEmpty(scheme)) {
			applyYearControl.setMustInput(false);
			this.getView().setVisible(Boolean.FALSE, KEY_APPLYYEAR, KEY_DATERANGE);
			return;
		}
		String validity = scheme.getString("validity");
		// Validity values other than YEAR and PERPETUAL leave the control as it is.
		if ("YEAR".equals(validity)) {
			applyYearControl.setMustInput(true);
			this.getView().setVisible(Boolean.TRUE, KEY_APPLYYEAR, KEY_DATERANGE);
			List<ComboItem> applyYearList = new ArrayList<>(5);
			int applyYear = DateUtils.getDateYear(new Date());
			ComboEdit applyYearCom = this.getControl(KEY_APPLYYEAR);
			// Offers five years, from the previous year to three years ahead; for a current year Y
			// the items are Y-1 through Y+3, with caption and value both the year string.
			for (int i = applyYear - 1; i < applyYear + 4; i++) {
				ComboItem comboItem = new ComboItem();
				LocaleString caption = new LocaleString(String.valueOf(i));
				comboItem.setCaption(caption);
				comboItem.setValue(String.valueOf(i));
				applyYearList.add(comboItem);
			}
			applyYearCom.setComboItems(applyYearList);
		} else if ("PERPETUAL".equals(validity)) {
			// 万年期
			applyYearControl.setMustInput(false);
			this.getView().setVisible(Boolean.FALSE, KEY_APPLYYEAR, KEY_DATERANGE);
		}
	}

	private void setDateRangeByScheme(DynamicObject scheme) {
		if (ObjectUtils.isEmpty(scheme)) {
			this.getModel().setValue(KEY_APPLYYEAR, null);
			this.getModel().setValue("begindate", null);
			this.getModel().setValue("enddate", null);
			return;
		}
		String validity = scheme.getString("validity");
		if ("PERPETUAL".equals(validity)) {
			this.getModel().setValue(KEY_APPLYYEAR, null);
			// A perpetual scheme spans from the current date to 100 years later, and no apply year
			// is kept.
			this.getModel().setValue("begindate", new Date());
			this.getModel().setValue("enddate", DateUtils.getYearsLaterDate(new Date(), 100));
		} else if ("YEAR".equals(validity)) {
			// A yearly scheme derives its range from the apply year already on the model.
			String applyYear = (String) this.getModel().getValue(KEY_APPLYYEAR);
			setDateRange(applyYear);
		}
	}

	/**
	 * 生效日期范围
	 */
	private void setDateRange(String applyYear) {
		// A blank apply year clears both dates even without a scheme.
		if (StringUtils.isBlank(applyYear)) {
			this.getModel().setValue("begindate", null);
			this.getModel().setValue("enddate", null);
			return;
		}
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
		if (ObjectUtils.isEmpty(scheme)) {
			return;
		}
		String validity = scheme.getString("validity");
		if ("YEAR".equals(validity)) {
			// begindate is built by DateUtils.getSpecialDate from the parsed apply year and the
			// month and day of yearbegindate, and enddate is one year after it; the combo supplies
			// numeric year strings, so parseInt succeeds for them.
			Date yearBeginDate = scheme.getDate("yearbegindate");
			int month = DateUtils.getDateMonth(yearBeginDate);
			int day = DateUtils.getDateDay(yearBeginDate);
			Date beginDate = DateUtils.getSpecialDate(Integer.parseInt(applyYear), month, day);
			Date endDate = DateUtils.getYearsLaterDate(beginDate, 1);
			this.getModel().setValue("begindate", beginDate);
			this.getModel().setValue("enddate", endDate);
		}
	}

	/**
	 * 维度字段 Mapper 获取方法
	 * 
	 * @return 维度字段 Mapper
	 */
	private DimensionEntryFieldMapper getMapper() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
		if (!ObjectUtils.isEmpty(scheme)) {
			DynamicObject dimension = scheme.getDynamicObject(KEY_SCHEME_DIMENSION);
			// The scheme's dimension is dereferenced directly, so a scheme without one throws
			// here.
			mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		}
		return mapper;
	}
}
