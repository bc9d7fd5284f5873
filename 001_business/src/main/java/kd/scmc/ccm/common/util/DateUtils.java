package kd.scmc.ccm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Months are 1-based (January = 1) in getDateMonth and getSpecialDate alike.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** Calendar days from "from" to "to", positive when "to" is later; time of day is ignored. */
    public static int getDiffDays(Date from, Date to) {
        // Days are counted between local dates in the server time zone. For example, 23:00 on one
        // day to 01:00 on the next gives 1.
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /** 00:00:00.000 of the day. */
    public static Date getStartOfDay(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.999 of the day. */
    public static Date getEndOfDay(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    public static int getDateYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    public static int getDateMonth(Date date) {
        // Calendar months are 0-based, and the +1 makes January 1.
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getDateDay(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /** Start of the given day; month 1-12. */
    public static Date getSpecialDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every time field, so the result is 00:00:00.000.
        c.clear();
        // month - 1 converts back to Calendar's 0-based month. The calendar is lenient, so day 32
        // rolls into the next month.
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** Same month, day and time n years later (29 February becomes 28 February in other years). */
    public static Date getYearsLaterDate(Date date, int years) {
        Calendar c = calendar(date);
        // The time of day is kept, and a negative count goes back in years.
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        // This uses the server's default time zone and locale, as every helper here does.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
