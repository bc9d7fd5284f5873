package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.overdue.OverDueDayHelper;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * One credit archive: a normal ccm_archive row valid today plus its temp rows (relatedid) valid
 * today. The quota is the normal quota plus the temp quotas. The balance is, for quota types
 * amount, qty and privilegeamt, quota - reducesum + increasesum; for days and overdueamt, quota -
 * the current overdue days or amount. reduceBalance/increaseBalance add to reducesum/increasesum
 * in memory; saving writes them to the normal row.
 */
public class CreditArchive {

    private final CreditScheme scheme;
    private final DimensionValue dimensionValue;
    private final DynamicObject archive;
    private final List<DynamicObject> tempArchives;
    private BigDecimal reduceSum;
    private BigDecimal increaseSum;
    private BigDecimal overdue;

    public CreditArchive(CreditScheme scheme, DimensionValue dimensionValue, DynamicObject archive,
                         List<DynamicObject> tempArchives) {
        this.scheme = scheme;
        this.dimensionValue = dimensionValue;
        this.archive = archive;
        this.tempArchives = tempArchives;
        // The sums are read once here; a null stored value counts as zero.
        this.reduceSum = nvl(archive.getBigDecimal("reducesum"));
        this.increaseSum = nvl(archive.getBigDecimal("increasesum"));
    }

    public long getId() {
        return (Long) archive.getPkValue();
    }

    public DimensionValue getDimensionValue() {
        return dimensionValue;
    }

    /** Normal quota plus the temp quotas. */
    public BigDecimal getQuota() {
        BigDecimal quota = nvl(archive.getBigDecimal("quota"));
        for (DynamicObject temp : tempArchives) {
            quota = quota.add(nvl(temp.getBigDecimal("quota")));
        }
        return quota;
    }

    public BigDecimal getBalance() {
        String quotaType = scheme.getQuotaType().getQuotaType();
        if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) {
            // The overdue value is fetched once per instance and reused, so later changes to bills
            // are not seen.
            if (overdue == null) {
                overdue = nvl(OverDueDayHelper.getOverdueValue(scheme, dimensionValue));
            }
            // For example, quota 100 plus temp 20 with 30 overdue gives a balance of 90.
            return getQuota().subtract(overdue);
        }
        // For example, quota 1000 plus temp 200, reducesum 300 and increasesum 50 give 950.
        return getQuota().subtract(reduceSum).add(increaseSum);
    }

    public void reduceBalance(BigDecimal amount) {
        // amount must not be null; BigDecimal.add throws on null.
        reduceSum = reduceSum.add(amount);
    }

    public void increaseBalance(BigDecimal amount) {
        increaseSum = increaseSum.add(amount);
    }

    /** Measure unit id of a quantity archive, 0 when none is set. */
    public long getUnit() {
        DynamicObject unit = archive.getDynamicObject("measureunit");
        return unit == null ? 0L : (Long) unit.getPkValue();
    }

    /** Whether the archive may be used: a disabled archive (enable 0) is not. */
    public boolean isEnable() {
        // Any value other than "0", null included, counts as enabled.
        return !"0".equals(archive.getString("enable"));
    }

    /** The normal row followed by its temp rows. */
    public List<DynamicObject> getRawArchives() {
        // A new list on every call, but it holds the same row objects.
        List<DynamicObject> raws = new ArrayList<>();
        raws.add(archive);
        raws.addAll(tempArchives);
        return raws;
    }

    /** The normal row carrying the current sums, ready to save. */
    public DynamicObject toSave() {
        // Only the normal row gets the sums; the temp rows are left as loaded.
        archive.set("reducesum", reduceSum);
        archive.set("increasesum", increaseSum);
        return archive;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
