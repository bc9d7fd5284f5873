package kd.scmc.ccm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Currency conversion of credit amounts.
 */
public class CurrencyHelper {

    /**
     * Rate that converts an amount in srcCurrency into targetCurrency (amount.multiply(rate)), read from the rate
     * table at the given date. The same currency, any id of 0, or no date gives 1 with no lookup, as
     * CreditService.getRate does. Returns null when the table has no rate; callers then count the amount as 0.
     */
    public static BigDecimal getExChangeRate(long srcCurrency, long targetCurrency, long rateTable, Date date) {
        // Any of these cases returns 1 without a lookup, so 100 stays 100. A looked-up rate of
        // 0.14 would turn 100 into 14.00 by multiply.
        if (srcCurrency == targetCurrency || srcCurrency == 0L || targetCurrency == 0L || rateTable == 0L
                || date == null) {
            return BigDecimal.ONE;
        }
        return BaseDataServiceHelper.getExchangeRate(rateTable, srcCurrency, targetCurrency, date);
    }
}
