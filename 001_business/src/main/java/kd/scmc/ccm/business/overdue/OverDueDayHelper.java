package kd.scmc.ccm.business.overdue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.common.helper.CurrencyHelper;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 逾期天数/逾期金额: the overdue bills behind one archive (scheme and dimension value), read through the scheme's
 * first bill strategy as CreditService.queryDaySum/queryOverdueAmt read them.
 */
public class OverDueDayHelper {

    /**
     * Current overdue value of the archive: for quota type "days" the days from the earliest calculate date to
     * today (0 when none is past), for "overdueamt" the summed calculate amounts in the scheme currency (a bill
     * without an exchange rate counts 0).
     */
    public static BigDecimal getOverdueValue(CreditScheme scheme, DimensionValue value) {
        // Re-reads the scheme by id so the stored strategies and quota type are used, not a
        // strategy list the caller may have changed on its instance.
        CreditScheme read = new SchemeReader().getScheme(scheme.getId());
        List<Row> bills = queryBills(read, value);
        if (bills.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Only the first strategy counts, the same one queryBills queried.
        BillStrategy strategy = read.getBillStrategies().get(0);
        if ("days".equals(read.getQuotaType().getQuotaType())) {
            // The oldest calculate date gives the most days, so the maximum is taken. For example,
            // dates 10 and 3 days ago give 10. overdueDays never returns less than 0.
            return BigDecimal.valueOf(bills.stream().mapToInt(bill -> overdueDays(bill, strategy)).max().orElse(0));
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Row bill : bills) {
            String amountField = strategy.getCalculateAmt();
            // When no calculate amount field is set, every bill adds nothing.
            BigDecimal amount = StringUtils.isEmpty(amountField) ? null : bill.getBigDecimal(amountField);
            BigDecimal rate = amount == null ? null : CurrencyHelper.getExChangeRate(bill.getLong("billcurrency"),
                read.getCurrency(), read.getExchangeRateTable(), new Date());
            // A bill with no amount or no rate adds nothing. Rates are taken for today, not for
            // the bill date.
            sum = rate == null ? sum : sum.add(amount.multiply(rate));
        }
        return sum;
    }

    /**
     * Bill numbers of the overdue bills behind the archive's overdue value, comma separated: for "days" the
     * bills past their calculate date, oldest first; for "overdueamt" every overdue bill.
     */
    public static String getOverdueDayDetailBillno(CreditScheme scheme, DimensionValue dimensionValue) {
        CreditScheme read = new SchemeReader().getScheme(scheme.getId());
        List<Row> bills = queryBills(read, dimensionValue);
        if (!bills.isEmpty() && "days".equals(read.getQuotaType().getQuotaType())) {
            BillStrategy strategy = read.getBillStrategies().get(0);
            // Drops bills whose calculate date is empty, today or still ahead. queryBills returns
            // a new list, so removing in place changes no shared data.
            bills.removeIf(bill -> overdueDays(bill, strategy) <= 0);
            // Null dates were removed above because they give 0 days, so the comparator never sees
            // one.
            bills.sort(Comparator.comparing(bill -> bill.getDate(strategy.getCalculateDate())));
        }
        // A bill number that appears on several rows is listed once, in first-seen order.
        return bills.stream().map(bill -> String.valueOf(bill.get("billno"))).distinct()
            .collect(Collectors.joining(","));
    }

    private static int overdueDays(Row bill, BillStrategy strategy) {
        Date date = bill.getDate(strategy.getCalculateDate());
        // A date still ahead gives a negative difference, which counts as 0.
        return date == null ? 0 : Math.max(DateUtils.getDiffDays(date, new Date()), 0);
    }

    private static List<Row> queryBills(CreditScheme scheme, DimensionValue value) {
        List<Row> bills = new ArrayList<>();
        // A scheme without strategies has no overdue bills, so callers get 0 or an empty string.
        if (scheme.getBillStrategies() == null || scheme.getBillStrategies().isEmpty()) {
            return bills;
        }
        new AnalyseSumOverdueBillQueryHelper().queryOverdueDayBills(scheme, scheme.getDimension(),
            Collections.singletonList(value), scheme.getBillStrategies().get(0), Arrays.asList("id", "billno"))
            .distinct().forEach(bills::add);
        return bills;
    }
}
