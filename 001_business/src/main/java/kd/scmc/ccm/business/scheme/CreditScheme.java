package kd.scmc.ccm.business.scheme;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Dimension;

/**
 * A credit scheme (ccm_scheme) as the engine uses it: its dimension, currency, rate table, quota
 * type, the orgs it applies to and its bill strategies. Each read builds a new instance, so the
 * strategy list may be changed by the caller.
 */
public class CreditScheme {

    private final DynamicObject rawScheme;
    private final Dimension dimension;
    private final QuotaType quotaType;
    private final List<BillStrategy> billStrategies;
    private final Set<Long> orgIds = new HashSet<>();
    private final boolean global;

    public CreditScheme(DynamicObject rawScheme, Dimension dimension, List<BillStrategy> billStrategies) {
        this.rawScheme = rawScheme;
        this.dimension = dimension;
        this.billStrategies = billStrategies;
        DynamicObject checkType = rawScheme.getDynamicObject("checktype");
        // A missing check type still yields a QuotaType built from null, so getQuotaType() is
        // never null.
        this.quotaType = new QuotaType(checkType == null ? null : checkType.getString("quotatype"));
        // Only orgscope GLOBAL opens every org. Any other value limits the scheme to the main org
        // and the orgentry rows.
        this.global = "GLOBAL".equals(rawScheme.getString("orgscope"));
        DynamicObject mainOrg = rawScheme.getDynamicObject("mainorg");
        if (mainOrg != null) {
            // Org keys are cast to Long, so an org with any other primary key type throws
            // ClassCastException here.
            orgIds.add((Long) mainOrg.getPkValue());
        }
        for (DynamicObject row : rawScheme.getDynamicObjectCollection("orgentry")) {
            DynamicObject org = row.getDynamicObject("org");
            if (org != null) {
                orgIds.add((Long) org.getPkValue());
            }
        }
    }

    public Long getId() {
        return (Long) rawScheme.getPkValue();
    }

    public DynamicObject getRawScheme() {
        return rawScheme;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public QuotaType getQuotaType() {
        return quotaType;
    }

    /** Scheme currency id, 0 when none is set. */
    public Long getCurrency() {
        return refId("currency");
    }

    /** Rate table id, 0 when none is set. */
    public Long getExchangeRateTable() {
        return refId("exratetable");
    }

    public List<BillStrategy> getBillStrategies() {
        return billStrategies;
    }

    /** The strategy for a bill entity, or null. */
    public BillStrategy getBillStrategy(String entityKey) {
        // The first strategy for the entity wins. A null entity key matches none.
        for (BillStrategy strategy : billStrategies) {
            if (entityKey != null && entityKey.equals(strategy.getEntityKey())) {
                return strategy;
            }
        }
        return null;
    }

    /** Whether the scheme controls the credit org: its main org, a share-range org, or any org for GLOBAL. */
    public boolean isOrgInScope(Long orgId) {
        return global || orgIds.contains(orgId);
    }

    private Long refId(String field) {
        DynamicObject ref = rawScheme.getDynamicObject(field);
        // An unset reference gives 0, which CreditPluginProxy.convert treats as no conversion.
        return ref == null ? 0L : (Long) ref.getPkValue();
    }
}
