package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：日初、日末、月初、月末
 */
public class DateUtil {

    /**
     * The date at 00:00:00.000; null stays null.
     */
    public static Date makeDateOnDayStrart(Date date) {
        return date == null ? null : dayTime(date, 0, 0, 0);
    }

    /**
     * The date at 23:59:59; null stays null.
     */
    public static Date makeDateOnDayEnd(Date date) {
        return date == null ? null : dayTime(date, 23, 59, 59);
    }

    /**
     * The first day (00:00:00) of the month monthOffset months from the date's month.
     */
    public static Date getFirstMonthDay(Date date, int monthOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(makeDateOnDayStrart(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, monthOffset);
        return cal.getTime();
    }

    /**
     * The last day (23:59:59) of the month monthOffset months from the date's month.
     */
    public static Date getLastMonthDay(Date date, int monthOffset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstMonthDay(date, monthOffset));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return makeDateOnDayEnd(cal.getTime());
    }

    private static Date dayTime(Date date, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
