// Stand-in for the application platform: base data services: exchange rates (bd_exrate_tree records) and base data visibility.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * The rate of the table that converts source into target currency (target = source * rate) on
     * the date: the bd_exrate_tree record in effect then with the latest effect date; 1 for the
     * same currency; null when there is none.
     */
    public static BigDecimal getExchangeRate(long rateTableId, long srcCurrencyId, long targetCurrencyId, Date date) {
        if (srcCurrencyId == targetCurrencyId) {
            return BigDecimal.ONE;
        }
        QFilter f = new QFilter("exctable", "=", rateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", targetCurrencyId).and("effectdate", "<=", date);
        DynamicObject best = null;
        for (DynamicObject r : DataStore.select("bd_exrate_tree", f.toArray())) {
            Date expiry = r.getDate("expirydate");
            if ((expiry == null || !expiry.before(date))
                    && (best == null || r.getDate("effectdate").after(best.getDate("effectdate")))) {
                best = r;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }

    /**
     * The base data the organisation may use: records it created (createorg) and records without a
     * creating org; null when the entity has no createorg field.
     */
    public static QFilter getBaseDataFilter(String baseEntityNumber, long orgId) {
        if (EntityMetadataCache.getDataEntityType(baseEntityNumber).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "=", null));
    }
}
