/*
 * Normalises the times stored on period outlines and accounting periods. Begin dates go to the
 * start of the day through DateUtil.makeDateOnDayStrart, and end dates go to 23:59:59.999 of the
 * same day through getFormatEndDate. Adjustment periods instead get their begin date set to the
 * end of the day. Each entity is loaded in full with a null filter, changed in memory, and saved
 * as a single array, outlines first.
 */
package kd.fi.gl.upgradeservice;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.DateUtil;

/**
 * <p>处理查询期间会计期间，将结束时间设置到对应日期的23:59:59，开始时间设置到00:00:00
 */
public class PeriodDateFormtUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        //更新会计期间区间资源
        DynamicObject[] periodoutlines = BusinessDataServiceHelper.load("bd_periodoutline_tree", "id,outlinebegindate,outlineenddate", null);
        for (DynamicObject outline : periodoutlines) {
            Date beginDate = outline.getDate("outlinebegindate");
            Date endDate = outline.getDate("outlineenddate");
            // An outline missing either date is left unchanged but is still saved with the others.
            if (beginDate == null || endDate == null) {
                continue;
            }
            outline.set("outlinebegindate", DateUtil.makeDateOnDayStrart(beginDate));
            outline.set("outlineenddate", getFormatEndDate(endDate).getTime());
        }
        // Outlines are saved before periods are loaded, so a failure while saving periods leaves
        // outlines already updated.
        SaveServiceHelper.save(periodoutlines);
        //更新会计期间
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,begindate,enddate,isadjustperiod", null);
        for (DynamicObject period : periods) {
            boolean isadjust = period.getBoolean("isadjustperiod");
            //调整期间的开始日期设置到当天结束时刻
            if (isadjust) {
                Date beginDate = period.getDate("begindate");
                period.set("begindate", getFormatEndDate(beginDate).getTime());
            } else { 
            //普通期间的开始日期设置到当天开始时刻
                Date beginDate = period.getDate("begindate");
                period.set("begindate", DateUtil.makeDateOnDayStrart(beginDate));
            }
            Date endDate = period.getDate("enddate");
            period.set("enddate", getFormatEndDate(endDate).getTime());
            
        }
        SaveServiceHelper.save(periods);
        result.setSuccess(true);
        result.setLog("period date update success");
        return result;
    }

    /**
     * Keeps the calendar date in the default time zone and overwrites only the time fields; for
     * example, 10:15:00.000 becomes 23:59:59.999 of the same day.
     */
    private Calendar getFormatEndDate(Date endDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }
}
