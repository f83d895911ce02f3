/*
 * Builds the date and period range for a daily report from the filter. Begin and end dates are
 * moved to the start and end of their day, then resolved to periods of the period type, with the
 * period bounds normalized the same way. The end period is also passed up through setEndPeriod.
 * When issubstractpl is set, it also collects the orgs whose books of the chosen type have
 * finished initialization in the start period's year.
 */
package kd.fi.gl.report;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量表(日常查询)查询参数
 * 
 */
public class DailyRptQueryParam extends MulOrgQPRpt {

    /** 开始日期 */
    private Date dateBegin;
    /** 结束日期 */
    private Date dateEnd;
    /** 开始期间ID */
    private long periodId;
    /** 结束期间ID */
    private long periodEndId;
    /**开始日期为所在期间，该值为所在期间的起始日期**/
    private Date periodBeginDate;
    /**结束日期为所在期间，该值为所在期间的截止日期**/
    private Date periodEndDate;
    /** 已结束初始化的会计主体 **/
    private Set<Long> closedInitOrgs;

    public DailyRptQueryParam() {
    }

    public DailyRptQueryParam(FilterInfo filterInfo, String entityId) {
        super(filterInfo, entityId);
        // 期间类型
        long periodtype = getPeriodType();
        // 日期
        dateBegin = (Date) filterInfo.getDate("datebegin");
        // Dates are normalized before the period lookup; a null date stays null.
        dateBegin = parseDate(dateBegin, true);
        dateEnd = (Date) filterInfo.getDate("dateend");
        dateEnd = parseDate(dateEnd, false);

        DynamicObject periodBegin = GLUtil.getPeriodByDate(dateBegin, periodtype);
        // If no period contains the begin date, periodId stays 0 and periodBeginDate stays null.
        if (periodBegin != null) {
            periodId = periodBegin.getLong("id");
            periodBeginDate = periodBegin.getDate("begindate");
            periodBeginDate = parseDate(periodBeginDate, true);
        }
        DynamicObject periodEnd = GLUtil.getPeriodByDate(dateEnd, periodtype);
        if (periodEnd != null) {
            periodEndId = periodEnd.getLong("id");
            periodEndDate = periodEnd.getDate("enddate");
            periodEndDate = parseDate(periodEndDate, false);
            setEndPeriod(periodEndId);
        } else {
            // 未找到结束日期所在期间时取该期间类型的最大期间
            DynamicObject maxPeriod = GLUtil.getMaxPeriodByType(periodtype);
            // getMaxPeriodByType must return a period here, as its id is read without a null
            // check.
            periodEndId = maxPeriod.getLong("id");
            periodEndDate = maxPeriod.getDate("enddate");
            periodEndDate = parseDate(periodEndDate, false);
            setEndPeriod(periodEndId);
        }

        if (filterInfo.getBoolean("issubstractpl")) {
            // 过滤账簿类型
            QFilter btFilter = new QFilter("bookstype", "=", filterInfo.getDynamicObject("booktype").getPkValue());
            // 过滤开始期间所在会计年度
            long periodYear = filterInfo.getDynamicObject("startperiod").getLong("id") / GLUtil.YEAR_PERIOD_L % 10000;
            // The year is taken from the start period id by integer division by
            // GLUtil.YEAR_PERIOD_L and a remainder by 10000, so it depends on how period ids are
            // composed.
            QFilter periodFilter = new QFilter("startperiod.periodyear", "=", periodYear);
            // 过滤已结束初始化的账簿
            QFilter endFilter = new QFilter("isendinit", "=", true);
            // Books are matched by book type, start-period year and finished initialization, and
            // only their org ids are kept, with duplicates collapsing in the set; closedInitOrgs
            // stays null when the flag is off.
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {btFilter, periodFilter, endFilter});
            closedInitOrgs =
                books.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
        }
    }

    private Date parseDate(Date date, boolean isBeginDay) {
        if (date == null) {
            return null;
        }
        // Begin dates go to the start of the day and end dates to its end, so the range covers
        // both whole days.
        if (isBeginDay) {
            return DateUtil.makeDateOnDayStrart(date);
        }
        return DateUtil.makeDateOnDayEnd(date);
    }

    public Date getDateBegin() {
        return dateBegin;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Date getPeriodBeginDate() {
        return periodBeginDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public long getPeriodEndId() {
        return periodEndId;
    }

    public Set<Long> getClosedInitOrgs() {
        return closedInitOrgs;
    }

}
