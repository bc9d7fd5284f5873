/*
 * Turns each incoming bill row into one overdue-credit report row. For each row it resolves the
 * dimension role values and joins them into a dimension string. It then uses that string to find
 * the normal quota and any temporary quota in the maps given to the constructor. Next it measures
 * the current overdue days or the converted overdue amount and flags whether it exceeds quota plus
 * temporary quota. The constructor builds name-to-index maps for both row layouts, which reduce
 * uses to read bill columns and fill report columns.
 */
package kd.scmc.ccm.report.overdue.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * Emits exactly one report row per input row, regardless of how the rows were grouped, so grouping
 * only controls which rows share a reduce call.
 */
public class ModifyUnionDataFunction extends GroupReduceFunction{
	private RowMeta rptRowMeta;
	/**
	 * Both index maps are built once in the constructor from the field order of their RowMeta, so
	 * column positions must match the metas passed in.
	 */
	private Map<String,Integer> rptIndexMap;
	private Map<String,Integer> billIndexMap;
	private Long schemeId;
	private Long checkTypeId;
	/**
	 * Keyed by the joined dimension string; each value holds the normal quota archive id at index
	 * 0 and the quota amount or days at index 1.
	 */
	private Map<String,Object[]> normalQuotaMap;
	/**
	 * Keyed by the normal quota archive id taken from normalQuotaMap, so a temporary quota is
	 * found only when a normal quota exists for the dimension.
	 */
	private Map<Long,BigDecimal> tmpQuotaMap;
	
	/**
	 * billRowMeta is used only to build billIndexMap and is not kept; the report meta is kept
	 * because reduce iterates its fields and returns it as the result layout.
	 */
	public ModifyUnionDataFunction(RowMeta rptRowMeta,RowMeta billRowMeta,
										Long schemeId,
										Long checkTypeId,
										Map<String,Object[]> normalQuotaMap,
										Map<Long,BigDecimal> tmpQuotaMap) {
		this.rptRowMeta = rptRowMeta;
		this.schemeId = schemeId;
		this.checkTypeId = checkTypeId;
		this.normalQuotaMap = normalQuotaMap;
		this.tmpQuotaMap = tmpQuotaMap;
		
		// The null checks always pass here because the fields start null, so each map is freshly
		// sized to its field count.
		Field[] rptFields = rptRowMeta.getFields();
		if(rptIndexMap == null) {
			this.rptIndexMap = new HashMap<String,Integer>(rptFields.length);
		}
		for(int i=0;i<rptFields.length;i++) {
			rptIndexMap.put(rptFields[i].getName(),i);
		}
		
		Field[] billFields = billRowMeta.getFields();
		if(billIndexMap == null) {
			this.billIndexMap = new HashMap<String,Integer>(billFields.length);
		}
		for(int i=0;i<billFields.length;i++) {
			billIndexMap.put(billFields[i].getName(),i);
		}
	}

	/**
	 * Rows are processed one at a time; the scheme, strategy, facade and config are reloaded for
	 * every row, and each role column of billRow is overwritten with its resolved value before the
	 * report row copies bill fields.
	 */
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		while(iterator.hasNext()) {
			RowX billRow = iterator.next();//账单数据
			SchemeReader schemeReader = new SchemeReader();
			CreditScheme scheme = schemeReader.getScheme(schemeId);
			// Only the first bill strategy of the scheme decides which entity config and field
			// paths are used.
			BillStrategy billStrategy = scheme.getBillStrategies().get(0);
			
			//如果角色是单据客户统一代码，结果记录为角色对应的单据客户统一代码基础资料id
			int cusuniCodeIndex = -1;
			// Stays 0 with index -1 when no role resolves, in which case no report column is given
			// this id.
			Long cusuniCodeId = 0L;
			
			//维度值  拼接方案中角色对应的字段值__拼接方案中角色对应的字段值__拼接方案中角色对应的字段值__...
			List<Role> roles = scheme.getDimension().getRoles();
			DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
			DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(scheme.getDimension().getId());
			
			String assingEntityKey = billStrategy.getAssingEntityKey();
			CreditServiceFacade facade = new CreditServiceFacade();
			EntityConfig entityConfig = facade.getConfig(assingEntityKey);
			
			int roleIndex = 0;
			for(Role role : roles) {
				
				// Role columns are expected to be named role0, role1, … in the same order as the
				// scheme's roles.
				Object roleValue = billRow.get(billIndexMap.get("role"+roleIndex));//账单数据中角色对应的值
				kd.scmc.ccm.business.core.Field field = entityConfig.getField(role.getElement());//账单实体中维度方案里角色配置值对应的字段
				String fullName = field.getFullName();
				String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
				
				//统一客户维度，单据表配置与维度数据类型不一致问题处理
				MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(baseDataKey);
				// A master id lookup runs only when the role's base data has a masterid property
				// and the bill field is a BigIntProp; if no base data row matches, the raw value
				// is kept.
				if(roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {//角色基础资料有masterid属性
					
					MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
					
					if(assEntityType.getProperty(fullName) instanceof BigIntProp) {
						QFilter q = new QFilter("id","=",roleValue);
						DynamicObject masterRow = QueryServiceHelper.queryOne(baseDataKey,"masterid", new QFilter[]{q});
						if(masterRow != null) {
							roleValue = masterRow.getLong("masterid");
							
							// Only the last role that resolves to a master id or is CUSUNICODE is
							// remembered here; every role column gets its resolved value below.
							cusuniCodeIndex = roleIndex;
							cusuniCodeId = (Long)roleValue;
						}
					}
				}
				
				String roleType = role.getRoleType();
				//单据客户的统一代码单据
				if("CUSUNICODE".equals(roleType)) {
					// When several unified-code records contain the customer, the first returned
					// id is used; with none, roleValue stays the customer value yet is still
					// recorded as the unified code id.
					DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode","id,entry.e_customer", new QFilter[] {new QFilter("entry.e_customer", "=", roleValue)});
					if(cusunicodes != null && !cusunicodes.isEmpty()) {
						roleValue = cusunicodes.get(0).getLong("id");
					}
					
					cusuniCodeIndex = roleIndex;
					cusuniCodeId = (Long)roleValue;
				}
				
				dimensionValue.putValue(role, roleValue);
				billRow.set(billIndexMap.get("role"+roleIndex), roleValue);
				
				roleIndex++;
			}
			// This string must match the keys the caller used to build normalQuotaMap, or no quota
			// is found and both quotas stay zero.
			String dimensionString = dimensionValue.getValue();

			BigDecimal quota_overdueday = BigDecimal.ZERO;//逾期天数信控额度
			BigDecimal tmp_overdueday = BigDecimal.ZERO;//逾期天数临时额度
			BigDecimal actual_overdueday = BigDecimal.ZERO;//逾期天数-当前
			
			BigDecimal quota_overdueamt = BigDecimal.ZERO;//逾期金额信控额度
			BigDecimal tmp_overdueamt = BigDecimal.ZERO;//逾期金额临时额度
			BigDecimal actual_overdueamt = BigDecimal.ZERO;//逾期金额-当前
			BigDecimal bill_overdueamt = BigDecimal.ZERO;//逾期金额-账单
			
			String isover = "0"; //0-未超额 1-超额
			
			String quotaType = scheme.getQuotaType().getQuotaType();//额度类型
			if("days".equals(quotaType)){//额度类型-逾期天数
				Object[] normalQuotaData = normalQuotaMap.get(dimensionString);
				if(normalQuotaData != null) {
					Long normalArchiveId = (Long)normalQuotaData[0];
					quota_overdueday = (BigDecimal)normalQuotaData[1];
					//判断是否有这个维度的临时额度
					if(tmpQuotaMap.get(normalArchiveId) != null) {
						tmp_overdueday = tmpQuotaMap.get(normalArchiveId);
					}
				}
				
				Date overdueBillsDate = (Date)billRow.get(billIndexMap.get("calculateDate"));//逾期账单出账日期
				Date now = new Date();
				// Example: calculateDate 40 days before now gives 40; a date today or in the
				// future gives 0 or less, which leaves actual_overdueday at zero.
				int billOverdueDays = DateUtils.getDiffDays(overdueBillsDate, now); //日历天天数
				if(billOverdueDays > 0) {
					actual_overdueday = new BigDecimal(billOverdueDays);
				}
				
				// Example: quota 30 plus temporary 5 gives 35; 40 overdue days is greater, so
				// isover becomes 1, while exactly 35 stays 0.
				if(actual_overdueday.compareTo(quota_overdueday.add(tmp_overdueday)) > 0) {//当前逾期天数 > 信控额度+临时额度
					isover = "1";
				}
			} else if("overdueamt".equals(quotaType)) {//额度类型-逾期金额
				Object[] normalQuotaData = normalQuotaMap.get(dimensionString);
				if(normalQuotaData != null) {
					Long normalArchiveId = (Long)normalQuotaData[0];
					quota_overdueamt = (BigDecimal)normalQuotaData[1];
					//判断是否有这个维度的临时额度
					if(tmpQuotaMap.get(normalArchiveId) != null) {
						tmp_overdueamt = tmpQuotaMap.get(normalArchiveId);
					}
				}
				
				bill_overdueamt = (BigDecimal)billRow.get(billIndexMap.get("calculateAmt")); //逾期金额-账单
				//方案币别
				Long schemeCurrencyId = scheme.getCurrency();
				//方案汇率表
				Long schemeExchangeRateTableId = scheme.getExchangeRateTable();
				//业务币别
				Long billCurrencyId = (Long)billRow.get(billIndexMap.get("billcurrency"));
				// The rate is fetched for the current date, not the bill date, so the same bill
				// can convert differently on different days.
				if(schemeCurrencyId.longValue() != billCurrencyId.longValue()) { //若业务币别和方案中的币别不同，需要进行转化
					BigDecimal rate = CurrencyHelper.getExChangeRate(
							billCurrencyId,
							schemeCurrencyId,
							schemeExchangeRateTableId,
							new Date()
					);
					// When no rate is found, actual_overdueamt stays zero, so the row can never be
					// flagged over. Example: 100 at rate 7 gives 700, which exceeds 500 plus 100
					// and sets isover to 1.
					if(rate != null) {
						actual_overdueamt = bill_overdueamt.multiply(rate);
					}
				} else {
					actual_overdueamt = bill_overdueamt;
				}
				if(actual_overdueamt.compareTo(quota_overdueamt.add(tmp_overdueamt)) > 0) {//当前逾期金额 > 信控额度+临时额度
					isover = "1";
				}
			}

			// Built from the report meta so field order and count match getResultRowMeta.
			RowX rptRow = new RowX(rptIndexMap.size());

			Field[] rptFields = rptRowMeta.getFields();
			for(int i=0;i<rptFields.length;i++) {
				String fieldKey = rptFields[i].getName();
				String fieldType = rptFields[i].getDataType().getName();
				if("scheme".equals(fieldKey)) {
					rptRow.set(rptIndexMap.get(fieldKey), schemeId);
				} else if("checktype".equals(fieldKey)) {
					rptRow.set(rptIndexMap.get(fieldKey), checkTypeId);
				} else if("dimensionvalue".equals(fieldKey)) {
					rptRow.set(rptIndexMap.get(fieldKey), dimensionString);
				} else if("billkey".equals(fieldKey)) {
					rptRow.set(rptIndexMap.get(fieldKey), assingEntityKey);
				} else if("quota_overdueday".equals(fieldKey)) {//逾期天数信控额度
					rptRow.set(rptIndexMap.get(fieldKey), quota_overdueday);
				} else if("tmp_overdueday".equals(fieldKey)) {//逾期天数临时额度
					rptRow.set(rptIndexMap.get(fieldKey), tmp_overdueday);
				} else if("actual_overdueday".equals(fieldKey)) {//逾期天数-当前
					rptRow.set(rptIndexMap.get(fieldKey), actual_overdueday);
				} else if("quota_overdueamt".equals(fieldKey)) {//逾期金额信控额度
					rptRow.set(rptIndexMap.get(fieldKey), quota_overdueamt);
				} else if("tmp_overdueamt".equals(fieldKey)) {//逾期金额临时额度
					rptRow.set(rptIndexMap.get(fieldKey), tmp_overdueamt);
				} else if("bill_overdueamt".equals(fieldKey)) {//逾期金额-账单
					rptRow.set(rptIndexMap.get(fieldKey), bill_overdueamt);
				} else if("actual_overdueamt".equals(fieldKey)) {//逾期金额-当前
					rptRow.set(rptIndexMap.get(fieldKey), actual_overdueamt);
				} else if("currency".equals(fieldKey)) {//额度币别
					rptRow.set(rptIndexMap.get(fieldKey), scheme.getCurrency());
				} else if("isover".equals(fieldKey)) {//是否超额
					rptRow.set(rptIndexMap.get(fieldKey), isover);
				} else if((cusuniCodeIndex != -1) && ("role" + cusuniCodeIndex).equals(fieldKey)) { //单据客户统一代码
					rptRow.set(rptIndexMap.get(fieldKey), cusuniCodeId);
				} else if(billIndexMap.containsKey(fieldKey)){//余下字段为单据实体上的字段,需要关联过来查询报出来
					rptRow.set(rptIndexMap.get(fieldKey), billRow.get(billIndexMap.get(fieldKey)));
				} else {
					// Report fields with no source get a type-based default so numeric and string
					// columns never receive null; other types do.
					if("Long".equals(fieldType)) {
						rptRow.set(rptIndexMap.get(fieldKey), 0L);
					} else if("BigDecimal".equals(fieldType)) {
						rptRow.set(rptIndexMap.get(fieldKey), BigDecimal.ZERO);
					} else if("Integer".equals(fieldType)) {
						rptRow.set(rptIndexMap.get(fieldKey), 0);
					} else if("String".equals(fieldType)) {
						rptRow.set(rptIndexMap.get(fieldKey), "");
					} else {
						rptRow.set(rptIndexMap.get(fieldKey), null);
					}
				}
			}
			collector.collect(rptRow);
		}
	}
	
	/**
	 * Returns the same meta used to size and order each emitted row.
	 */
	@Override
    public RowMeta getResultRowMeta() {
        return this.rptRowMeta;
    }
}
