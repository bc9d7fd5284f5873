/*
 * Recomputes the quota and overdue columns of credit-archive report rows as a group-reduce step,
 * over a row layout fixed at construction. The constructor maps each column name to its index.
 * reduce first checks that all fifteen required columns exist, and if any is missing it passes
 * every row through untouched. Otherwise it loads, once per group, the temporary quotas summed per
 * related archive and the normal archives' dimension values. For each row it then caches the check
 * type and scheme, builds per-scheme overdue bill totals when the check type needs them, and
 * writes the results into the row before collecting it.
 */
package kd.scmc.ccm.report.analysesum.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * Keeps only construction-time state between groups; every cache that reduce uses is a local
 * variable, so each call starts with empty caches and queries again.
 */
public class CalculateDataFunction extends GroupReduceFunction {

    /**
     * Layout of both the input and the output rows, since getResultRowMeta returns it as is, so
     * reduce may only overwrite values in existing columns.
     */
    private RowMeta rowMeta;
    /**
     * Maps a column name to its position in rowMeta; if two fields share a name, the later
     * position wins because put overwrites.
     */
    private Map<String, Integer> indexMap;
    /**
     * Base filters for both ccm_archive queries; reduce copies them into a fresh list before
     * adding the archive type filter, so this array is never modified.
     */
    private QFilter[] queryQFilters;
    private Long dimensionId;

    /**
     * Builds the name-to-index map straight away, so hasField and every index lookup in reduce
     * work from the first call.
     */
    public CalculateDataFunction(RowMeta rowMeta, QFilter[] queryQFilters, Long dimensionId) {
        this.rowMeta = rowMeta;
        this.queryQFilters = queryQFilters;
        this.dimensionId = dimensionId;

        Field[] fields = rowMeta.getFields();
        if (this.indexMap == null) {
            this.indexMap = new HashMap<>(fields.length);
        }
        for (int i = 0; i < fields.length; i++) {
            this.indexMap.put(fields[i].getName(), i);
        }
    }

    /**
     * Two passes share local state here: the archive queries fill tmpQuotaMap and dimensionValues
     * first, then the row loop reads them. Rows are changed in place and handed to the collector,
     * so a row's fields after collect are whatever the branch for its check type set.
     */
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        // If any required column is absent, the index lookups below would return null, so such
        // input skips all calculation and goes out unchanged.
        boolean allColumnsPresent = hasField(new String[]{"id", "checktype", "scheme", "dimensionvalue",
            "quota_amt", "quotatmp_amt", "reducesum_amt", "increasesum_amt", "availablequota_amt",
            "quota_overdueday", "tmp_overdueday", "actual_overdueday", "quota_overdueamt", "tmp_overdueamt", "actual_overdueamt"});
        if (allColumnsPresent) {

            // Caches keyed by related archive id, check type id, scheme id and scheme id; they
            // live only for this group, so repeated ids within a group cost one load each.
            Map<Long, BigDecimal> tmpQuotaMap = new HashMap<>(16);
            Map<Long, DynamicObject> checkTypeMap = new HashMap<>(16);
            Map<Long, CreditScheme> schemeMap = new HashMap<>(16);
            Map<Long, Map<String, Object[]>> overdueBillsMap = new HashMap<>(16);

            // Dimension values taken from every normal archive matching the filters; passed to the
            // overdue bill query for every scheme loaded in this group.
            List<DimensionValue> dimensionValues = new LinkedList<>();

            // 临额账户的信息
            QFilter tmpArchiveFilter = new QFilter("archivetype", "=", "temp");
            // A new list is needed because Arrays.asList returns a fixed-size list that cannot
            // take the extra filter.
            List<QFilter> tmpArchiveQueryFilter = new ArrayList<>(Arrays.asList(this.queryQFilters));
            tmpArchiveQueryFilter.add(tmpArchiveFilter);
            DynamicObjectCollection tmpArchiveCollection = QueryServiceHelper.query("ccm_archive",
                    "id,relatedid,quota",
                    tmpArchiveQueryFilter.toArray(new QFilter[0]));
            // Sums quota per relatedid, e.g. two temp archives with relatedid 7 and quotas 100 and
            // 50 give tmpQuotaMap {7: 150}.
            for (DynamicObject tmpArchive : tmpArchiveCollection) {
                Long relatedId = tmpArchive.getLong("relatedid");
                if (tmpQuotaMap.get(relatedId) != null) {
                    BigDecimal quotaSum = tmpQuotaMap.get(relatedId);
                    BigDecimal quota = tmpArchive.getBigDecimal("quota");
                    tmpQuotaMap.put(relatedId, quotaSum.add(quota));
                } else {
                    BigDecimal quota = tmpArchive.getBigDecimal("quota");
                    tmpQuotaMap.put(relatedId, quota);
                }
            }

            //正式额度账户信息
            QFilter normalArchiveFilter = new QFilter("archivetype", "=", "normal");
            // Same copy-then-add pattern as the temp query, with the normal archive type instead.
            List<QFilter> normalArchiveQueryFilter = new ArrayList<>(Arrays.asList(this.queryQFilters));
            normalArchiveQueryFilter.add(normalArchiveFilter);
            DynamicObjectCollection normalArchiveCollection = QueryServiceHelper.query("ccm_archive",
                    "id,dimensionvalue,quota",
                    normalArchiveQueryFilter.toArray(new QFilter[0]));

            // The dimension is resolved from the constructor's dimensionId; its mapper later gives
            // the base data entity key for each role type.
            DimensionReader dimensionReader = new DimensionReader();
            Dimension dimension = dimensionReader.getDimension(dimensionId);
            DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(dimension.getId());

            // Each normal archive's stored dimension string becomes a DimensionValue bound to the
            // configured dimension.
            for (DynamicObject normalArchive : normalArchiveCollection) {
                DimensionValue dimensionValue = new DimensionValue(dimension);
                dimensionValue.setValue(normalArchive.getString("dimensionvalue"));
                dimensionValues.add(dimensionValue);
            }

            while (iterator.hasNext()) {
                RowX row = iterator.next();

                Integer archiveIdIndex = indexMap.get("id");
                Integer checkTypeIndex = indexMap.get("checktype");
                Integer schemeIndex = indexMap.get("scheme");
                Integer dimensionValueIndex = indexMap.get("dimensionvalue");
                Integer quotaAmtIndex = indexMap.get("quota_amt");
                Integer quotaTmpAmtIndex = indexMap.get("quotatmp_amt");
                Integer reduceSumAmtIndex = indexMap.get("reducesum_amt");
                Integer increaseSumAmtIndex = indexMap.get("increasesum_amt");
                Integer availableQuotaAmtIndex = indexMap.get("availablequota_amt");
                Integer quotaOverdueDayIndex = indexMap.get("quota_overdueday");
                Integer tmpOverdueDayIndex = indexMap.get("tmp_overdueday");
                Integer actualOverdueDayIndex = indexMap.get("actual_overdueday");
                Integer quotaOverdueAmtIndex = indexMap.get("quota_overdueamt");
                Integer tmpOverdueAmtIndex = indexMap.get("tmp_overdueamt");
                Integer actualOverdueAmtIndex = indexMap.get("actual_overdueamt");

                DynamicObject checkType;
                // Check types are loaded from cache once per id within this group; a null result
                // is cached too, and such a row is later collected with no fields changed.
                Long checkTypeId = (Long) row.get(checkTypeIndex);
                if (checkTypeMap.containsKey(checkTypeId)) {
                    checkType = checkTypeMap.get(checkTypeId);
                } else {
                    checkType = BusinessDataServiceHelper.loadSingleFromCache(checkTypeId, "ccm_checktype");
                    checkTypeMap.put(checkTypeId, checkType);
                }

                CreditScheme scheme;
                // Schemes are read once per id; the scheme is needed both for its bill strategies
                // and for currency conversion below.
                Long schemeId = (Long) row.get(schemeIndex);
                if (schemeMap.containsKey(schemeId)) {
                    scheme = schemeMap.get(schemeId);
                } else {
                    SchemeReader schemeReader = new SchemeReader();
                    scheme = schemeReader.getScheme(schemeId);
                    schemeMap.put(schemeId, scheme);
                }

                Long archiveId = (Long) row.get(archiveIdIndex);
                String archiveDimensionValue = (String) row.get(dimensionValueIndex);
                BigDecimal quotaAmt = (BigDecimal) row.get(quotaAmtIndex);
                BigDecimal reduceSumAmt = (BigDecimal) row.get(reduceSumAmtIndex);
                BigDecimal increaseSumAmt = (BigDecimal) row.get(increaseSumAmtIndex);

                // Defaults to an empty map, so rows whose check type needs no overdue data find
                // nothing when they look up their dimension value.
                Map<String, Object[]> overdueBillsDataMap = new HashMap<>();
                if (checkType != null) {
                    String checkTypeNumber = checkType.getString("number");
                    if ("KZFW002".equals(checkTypeNumber) || "KZFW006".equals(checkTypeNumber)) {
                        // Overdue totals are built once per scheme and reused by later rows with
                        // the same scheme, whichever of the two check types asked first.
                        if (overdueBillsMap.get(schemeId) != null) {
                            overdueBillsDataMap = overdueBillsMap.get(schemeId);
                        } else if (scheme.getBillStrategies() != null && !scheme.getBillStrategies().isEmpty()) {
                            BillStrategy billStrategy = scheme.getBillStrategies().get(0);
                            String calculateDate = billStrategy.getCalculateDate();
                            String calculateAmt = billStrategy.getCalculateAmt();
                            String assingEntityKey = billStrategy.getAssingEntityKey();

                            CreditServiceFacade facade = new CreditServiceFacade();
                            EntityConfig entityConfig = facade.getConfig(assingEntityKey);

                            // Duplicate bill rows are dropped before aggregation, so one bill is
                            // counted once per dimension string.
                            DataSet billDataSet = this.queryOverdueBills(scheme, dimension, dimensionValues, billStrategy).distinct();
                            for (Row billDataRow : billDataSet) {
                                // Rebuilds each bill's dimension value from the scheme's own
                                // dimension by reading one field per role from the bill row.
                                List<Role> roles = scheme.getDimension().getRoles();
                                DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
                                for (Role role : roles) {
                                    kd.scmc.ccm.business.core.Field field = entityConfig.getField(role.getElement());
                                    String entryKey = field.getEntryKey();
                                    String fullName = field.getFullName();

                                    String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
                                    MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(baseDataKey);
                                    // When the role's base data entity has a masterid property,
                                    // the value must be a master id; a non-BigIntProp bill field
                                    // is read through the .masterid path instead.
                                    if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                                        MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                                        if (!(assEntityType.getProperty(fullName) instanceof BigIntProp)) {
                                            fullName = fullName + ".masterid";
                                        }
                                    }

                                    // Builds the field path, e.g. entry key "entry" and full name
                                    // "customer" give "entry.customer", or
                                    // "entry.customer.masterid" after the step above.
                                    StringBuilder fullNameStrBuf = new StringBuilder();
                                    if (!StringUtils.isBlank(entryKey)) {
                                        fullNameStrBuf.append(entryKey).append('.');
                                    }
                                    fullNameStrBuf.append(fullName);
                                    Object roleValue = billDataRow.get(fullNameStrBuf.toString());
                                    // For a BigIntProp field the row holds a plain id, so the base
                                    // data record is queried to swap it for its masterid; if no
                                    // record is found, the id stays.
                                    if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                                        MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                                        if (assEntityType.getProperty(fullName) instanceof BigIntProp) {
                                            QFilter q = new QFilter("id", "=", roleValue);
                                            DynamicObject masterRow = QueryServiceHelper.queryOne(baseDataKey, "masterid", new QFilter[]{q});
                                            if (masterRow != null) {
                                                roleValue = masterRow.getLong("masterid");
                                            }
                                        }
                                    }
                                    String roleType = role.getRoleType();
                                    // For this role type the value is replaced by the id of the
                                    // first ccm_cusunicode whose entry customer matches; if none
                                    // match, the original value is kept.
                                    if ("CUSUNICODE".equals(roleType)) {
                                        DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode",
                                                "id,entry.e_customer",
                                                new QFilter[]{new QFilter("entry.e_customer", "=", roleValue)});
                                        if (cusunicodes != null && !cusunicodes.isEmpty()) {
                                            roleValue = cusunicodes.get(0).getLong("id");
                                        }
                                    }
                                    dimensionValue.putValue(role, roleValue);
                                }

                                // This string is the key that rows later match against their own
                                // dimensionvalue column, so both must be built the same way.
                                String dimensionString = dimensionValue.getValue();
                                Date billCalculateDate = new Date();
                                BigDecimal billCalculateAmt = BigDecimal.ZERO;
                                // The amount field, when the strategy names one, gives the amount
                                // (else zero); the date field, when named, gives the bill date
                                // (else the current time). A strategy may name both.
                                if (!StringUtils.isEmpty(calculateAmt)) {
                                    billCalculateAmt = billDataRow.getBigDecimal(calculateAmt);
                                    Long billcurrency = billDataRow.getLong("billcurrency");
                                    Long schemeCurrency = scheme.getCurrency();
                                    Long schemeExratetable = scheme.getExchangeRateTable();
                                    // Converts the amount to the scheme currency at today's rate,
                                    // e.g. 100 with rate 7 gives 700; with no rate found the bill
                                    // counts as zero.
                                    if (schemeCurrency.longValue() != billcurrency.longValue()) {
                                        BigDecimal rate = CurrencyHelper.getExChangeRate(billcurrency, schemeCurrency, schemeExratetable, new Date());
                                        if (rate == null) {
                                            billCalculateAmt = BigDecimal.ZERO;
                                        } else {
                                            billCalculateAmt = billCalculateAmt.multiply(rate);
                                        }
                                    }
                                }
                                if (!StringUtils.isEmpty(calculateDate)) {
                                    billCalculateDate = billDataRow.getDate(calculateDate);
                                }

                                Object[] overdueBillsData;
                                // Per dimension string, slot 0 keeps the earliest bill date and
                                // slot 1 the running amount; e.g. bills (Mar 5, 40) and (Mar 2,
                                // 60) give (Mar 2, 100).
                                if (overdueBillsDataMap.get(dimensionString) != null) {

                                    overdueBillsData = overdueBillsDataMap.get(dimensionString);

                                    Date earliestDate = (Date) overdueBillsData[0];
                                    if (earliestDate.after(billCalculateDate)) {
                                        earliestDate = billCalculateDate;
                                    }

                                    BigDecimal billCalculateAmtSum = (BigDecimal) overdueBillsData[1];
                                    billCalculateAmtSum = billCalculateAmtSum.add(billCalculateAmt);

                                    overdueBillsData[0] = earliestDate;
                                    overdueBillsData[1] = billCalculateAmtSum;

                                } else {
                                    // The first bill for a dimension string seeds both slots with
                                    // its own date and amount.
                                    overdueBillsData = new Object[]{billCalculateDate, billCalculateAmt};
                                }
                                overdueBillsDataMap.put(dimensionString, overdueBillsData);
                            }
                            overdueBillsMap.put(schemeId, overdueBillsDataMap);
                        }
                    }
                }

                // Each branch sets the columns it computes and zeroes the rest of the fifteen, so
                // the same row layout carries a different measure per check type.
                if (checkType != null) {
                    String checkTypeNumber = checkType.getString("number");
                    // Available quota = quota + temporary quota - reduced + increased, e.g. 1000 +
                    // 150 - 300 + 50 = 900; an archive with no temp quota adds zero.
                    if ("KZFW001".equals(checkTypeNumber)) {
                        BigDecimal quotaTmpAmt = tmpQuotaMap.get(archiveId);
                        if (quotaTmpAmt == null) {
                            quotaTmpAmt = BigDecimal.ZERO;
                        }
                        BigDecimal availableQuotaAmt = quotaAmt.add(quotaTmpAmt).subtract(reduceSumAmt).add(increaseSumAmt);
                        row.set(quotaTmpAmtIndex, quotaTmpAmt);
                        row.set(availableQuotaAmtIndex, availableQuotaAmt);

                        row.set(quotaOverdueDayIndex, BigDecimal.ZERO);
                        row.set(tmpOverdueDayIndex, BigDecimal.ZERO);
                        row.set(actualOverdueDayIndex, BigDecimal.ZERO);

                        row.set(quotaOverdueAmtIndex, BigDecimal.ZERO);
                        row.set(tmpOverdueAmtIndex, BigDecimal.ZERO);
                        row.set(actualOverdueAmtIndex, BigDecimal.ZERO);
                    } else if ("KZFW002".equals(checkTypeNumber)) {
                        // Writes the value summed for this archive id from the temp archives into
                        // the temporary overdue-day column, zero when there is none.
                        BigDecimal tmpOverdueDay = tmpQuotaMap.get(archiveId);
                        if (tmpOverdueDay == null) {
                            tmpOverdueDay = BigDecimal.ZERO;
                        }
                        row.set(tmpOverdueDayIndex, tmpOverdueDay);

                        // Looks up the scheme's overdue data by this row's own dimension value
                        // string; a row with no matching bills keeps its input actual overdue day
                        // value.
                        Object[] overdueBillsData = overdueBillsDataMap.get(archiveDimensionValue);
                        if (overdueBillsData != null && overdueBillsData[0] != null) {
                            Date overdueBillsDate = (Date) overdueBillsData[0];

                            Date now = new Date();

                            // Days from the earliest bill date to now; only a positive count is
                            // written, otherwise the column keeps its input value.
                            int billOverdueDays = DateUtils.getDiffDays(overdueBillsDate, now);
                            if (billOverdueDays > 0) {
                                row.set(actualOverdueDayIndex, new BigDecimal(billOverdueDays));
                            }
                        }

                        // The quota and amount columns do not apply to this check type and are
                        // zeroed.
                        row.set(quotaAmtIndex, BigDecimal.ZERO);
                        row.set(quotaTmpAmtIndex, BigDecimal.ZERO);
                        row.set(reduceSumAmtIndex, BigDecimal.ZERO);
                        row.set(increaseSumAmtIndex, BigDecimal.ZERO);
                        row.set(availableQuotaAmtIndex, BigDecimal.ZERO);
                        row.set(quotaOverdueAmtIndex, BigDecimal.ZERO);
                        row.set(tmpOverdueAmtIndex, BigDecimal.ZERO);
                        row.set(actualOverdueAmtIndex, BigDecimal.ZERO);

                    } else if ("KZFW006".equals(checkTypeNumber)) {
                        // Writes the summed temp quota for this archive into the temporary overdue
                        // amount column, zero when there is none.
                        BigDecimal tmpOverdueAmt = tmpQuotaMap.get(archiveId);
                        if (tmpOverdueAmt == null) {
                            tmpOverdueAmt = BigDecimal.ZERO;
                        }
                        row.set(tmpOverdueAmtIndex, tmpOverdueAmt);

                        Object[] overdueBillsData = overdueBillsDataMap.get(archiveDimensionValue);
                        // The summed converted bill amount for this row's dimension value becomes
                        // the actual overdue amount; without a match the column keeps its input
                        // value.
                        if (overdueBillsData != null && overdueBillsData[1] != null) {
                            BigDecimal overdueBillsAmt = (BigDecimal) overdueBillsData[1];
                            row.set(actualOverdueAmtIndex , overdueBillsAmt);
                        }

                        row.set(quotaAmtIndex, BigDecimal.ZERO);
                        row.set(quotaTmpAmtIndex, BigDecimal.ZERO);
                        row.set(reduceSumAmtIndex, BigDecimal.ZERO);
                        row.set(increaseSumAmtIndex, BigDecimal.ZERO);
                        row.set(availableQuotaAmtIndex, BigDecimal.ZERO);
                        row.set(quotaOverdueDayIndex, BigDecimal.ZERO);
                        row.set(tmpOverdueDayIndex, BigDecimal.ZERO);
                        row.set(actualOverdueDayIndex, BigDecimal.ZERO);

                    } else {
                        row.set(quotaAmtIndex, BigDecimal.ZERO);
                        row.set(quotaTmpAmtIndex, BigDecimal.ZERO);
                        row.set(reduceSumAmtIndex, BigDecimal.ZERO);
                        row.set(increaseSumAmtIndex, BigDecimal.ZERO);
                        row.set(availableQuotaAmtIndex, BigDecimal.ZERO);
                        row.set(quotaOverdueDayIndex, BigDecimal.ZERO);
                        row.set(tmpOverdueDayIndex, BigDecimal.ZERO);
                        row.set(actualOverdueDayIndex, BigDecimal.ZERO);
                        row.set(quotaOverdueAmtIndex, BigDecimal.ZERO);
                        row.set(tmpOverdueAmtIndex, BigDecimal.ZERO);
                        row.set(actualOverdueAmtIndex, BigDecimal.ZERO);
                    }
                }

                // Every row is collected whether or not its check type was found, so the output
                // has the same number of rows as the group.
                collector.collect(row);
            }

        } else {
            // Pass-through path used when a required column is missing; rows are emitted unchanged
            // and in order.
            while (iterator.hasNext()) {
                RowX next = iterator.next();
                collector.collect(next);
            }
        }
    }

    /**
     * Asks the helper for the scheme's overdue bills with "id" as the starting selector list, for
     * the given dimension values and strategy.
     */
    private DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
            BillStrategy billStrategy) {
        List<String> selectors = new LinkedList<>();
        selectors.add("id");
        AnalyseSumOverdueBillQueryHelper querier = new AnalyseSumOverdueBillQueryHelper();
        return querier.queryOverdueDayBills(scheme, dimension, dimensionValues, billStrategy, selectors);
    }

    /**
     * Returns true only when every name is a key of indexMap; stops at the first missing name, and
     * an empty array yields true.
     */
    private boolean hasField(String[] fields) {
        boolean allPresent = true;
        for (String field : fields) {
            if (!indexMap.containsKey(field)) {
                allPresent = false;
                break;
            }
        }
        return allPresent;
    }

    /**
     * Output rows share the input layout, since reduce only overwrites values in place.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
