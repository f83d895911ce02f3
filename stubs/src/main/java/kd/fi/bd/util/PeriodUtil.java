// Stand-in for the host platform (its other module, fi.bd): PeriodUtil, written from its callers.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods (bd_period). A period id is type * TYPE_PERIOD_L + year * 10000 + number, so ids of
 * one period type sort in time order; MAX_PERIOD is the end period of a balance row that is still open.
 */
public class PeriodUtil {
    public static final Long TYPE_PERIOD_L = 100000000L;
    public static final Long MAX_PERIOD = 99999999999L;
    private static final long YEAR_PERIOD_L = 10000L;
    private static final String PERIOD = "bd_period";
    private static final String FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod";

    public static long getTypeid(long periodId) {
        return periodId / TYPE_PERIOD_L;
    }

    public static long getYear(long periodId) {
        return periodId / YEAR_PERIOD_L - periodId / TYPE_PERIOD_L * TYPE_PERIOD_L / YEAR_PERIOD_L;
    }

    private static boolean compare(long id, String op, long periodId) {
        switch (op.trim()) {
            case ">": return id > periodId;
            case ">=": return id >= periodId;
            case "<": return id < periodId;
            case "<=": return id <= periodId;
            case "=": return id == periodId;
            default: return id != periodId;
        }
    }

    /** The ids of the period's type that stand in op to it; for > and >= also MAX_PERIOD. */
    public static List<Long> getAvailableEndPeriodIds(String op, long periodId, Long[] orgIds) {
        List<Long> ids = QueryServiceHelper.query(PERIOD, "id", new QFilter[] { new QFilter("periodtype", "=", getTypeid(periodId)) }, "id")
                .stream().map(r -> r.getLong("id")).filter(id -> compare(id, op, periodId)).collect(Collectors.toList());
        if (op.trim().startsWith(">")) {
            ids.add(MAX_PERIOD);
        }
        return ids;
    }

    public static List<Long> getCashflowAvailableEndPeriodIds(String op, long periodId, Long[] orgIds) {
        return getAvailableEndPeriodIds(op, periodId, orgIds);
    }

    public static List<Long> getPeriodIds(String op, Long periodId) {
        return getAvailableEndPeriodIds(op, periodId, null);
    }

    /** The ids of the period type from begin to end, both included. */
    public static List<Long> getPeriodIds(Long beginPeriodId, Long endPeriodId) {
        return getAvailableEndPeriodIds(">=", beginPeriodId, null).stream().filter(id -> id <= endPeriodId)
                .collect(Collectors.toList());
    }

    /** The first period of the period's year. */
    public static DynamicObject getCurYearMinPeriod(long periodId) {
        long yearBase = periodId / YEAR_PERIOD_L * YEAR_PERIOD_L;
        return periods(getTypeid(periodId), FIELDS).stream()
                .filter(p -> p.getLong("id") / YEAR_PERIOD_L * YEAR_PERIOD_L == yearBase).findFirst().orElse(null);
    }

    /** The period of the type whose dates hold the date. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        DynamicObjectCollection rows = getPeriodByDate(date, FIELDS, periodTypeId, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection getPeriodByDate(Date date, String selector, long periodTypeId,
            boolean includeAdjustPeriod) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        filters.add(new QFilter("begindate", "<=", date));
        filters.add(new QFilter("enddate", ">=", date));
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, selector + ",isadjustperiod",
                filters.toArray(new QFilter[0]), "id");
        if (!includeAdjustPeriod) {
            rows.removeIf(p -> p.getBoolean("isadjustperiod"));
        }
        return rows;
    }

    /** The period count periods after the given one (adjustment periods skipped unless asked for). */
    public static DynamicObject getFuturePeriod(long periodId, int count, boolean includeAdjustPeriod) {
        List<DynamicObject> later = periods(getTypeid(periodId), FIELDS).stream()
                .filter(p -> p.getLong("id") > periodId && (includeAdjustPeriod || !p.getBoolean("isadjustperiod")))
                .collect(Collectors.toList());
        return count >= 1 && count <= later.size() ? later.get(count - 1) : null;
    }

    private static List<DynamicObject> periods(long typeId, String selector) {
        List<DynamicObject> list = new ArrayList<>(QueryServiceHelper.query(PERIOD, selector,
                new QFilter[] { new QFilter("periodtype", "=", typeId) }, "id"));
        list.sort(Comparator.comparingLong(p -> p.getLong("id")));
        return list;
    }
}
