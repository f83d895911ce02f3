package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：月末日、格式化、数据集日期常量表达式
 */
public class DateUtils {

    /**
     * The last day of the date's month, at 00:00:00.
     */
    public static Date getMaxMonthDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtil.makeDateOnDayStrart(date));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A data set expression giving the date (day precision) as a constant, e.g.
     * to_date('2024-01-31','yyyy-MM-dd'); null gives a null constant.
     */
    public static String getYearMonthDayFuncStr(Date date) {
        return date == null ? "null" : "to_date('" + formatString(date, "yyyy-MM-dd") + "','yyyy-MM-dd')";
    }
}
