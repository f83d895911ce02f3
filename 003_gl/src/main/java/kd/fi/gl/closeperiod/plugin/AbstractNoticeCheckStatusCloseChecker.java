/*
 * Base for close-period checks that look for pending notice records. execute turns the context
 * into five filters, and subclasses run them against their own entity in getCheckResult.
 */
package kd.fi.gl.closeperiod.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractNoticeCheckStatusCloseChecker implements IClosePeriodCheckPlugin {
    private static Log logger = LogFactory.getLog(AbstractNoticeCheckStatusCloseChecker.class);


    /**
     * The book type id arrives as a string in the sub-app id and is parsed to Long. A period
     * missing from the cache, or a load failure, ends the check with an exception.
     */
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        QFilter f1 = new QFilter("org", "=", context.getOrgId());
        QFilter f2 = new QFilter("booktype", "=", Long.valueOf(context.getSubBizAppId()));
        // Only records whose checkout is not "1" and whose checkstatus is "0" match.
        QFilter f3 = new QFilter("checkout", "!=", "1");
        QFilter f4 = new QFilter("checkstatus", "=", "0");
        DynamicObject periodDyn;
        try {
            periodDyn = BusinessDataServiceHelper.loadSingleFromCache(context.getPeriodId(), "bd_period", "begindate, enddate");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // Both ends are inclusive, so a record booked on the period's first or last day counts.
        QFilter dateFilter = QFilter.of("bookeddate >= ? and bookeddate <= ?", periodDyn.getDate("begindate"), periodDyn.getDate("enddate"));
        QFilter[] qFilters = {f1, f2, f3, f4, dateFilter};

        return getCheckResult(qFilters);
    }

    /**
     * 获得CheckResult
     */
    public abstract CheckResult getCheckResult(QFilter[] qFilters);

}
