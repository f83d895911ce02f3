package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;

/**
 * 凭证摊销方案工具：期间、精度、按日摊销期间数、摊销目的分录金额
 */
public class VoucherAmortSchemeUtils {

    private static final String[] CURRENCY_KEYS = {"destcurrency", "detailcurrency", "targetcurrency"};

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Amount precision of the scheme's base currency (field currency).
     */
    public static int getLocScale(DynamicObject schemeDyn) {
        DynamicObject currency = schemeDyn.getDynamicObject("currency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * Amount precision of the row's own currency (destination, detail or target row).
     */
    public static int getOriScale(DynamicObject row) {
        for (String key : CURRENCY_KEYS) {
            if (row.containsProperty(key) && row.getDynamicObject(key) != null) {
                return row.getDynamicObject(key).getInt("amtprecision");
            }
        }
        return 2;
    }

    private static QFilter periodFilter(long startPeriodId, String isAdjust) {
        QFilter filter = new QFilter("periodtype", "=", startPeriodId / GLUtil.TYPE_PERIOD_L).and("id", ">=", startPeriodId);
        return isAdjust == null ? filter : filter.and("isadjustperiod", "=", "1".equals(isAdjust));
    }

    /**
     * The last of the first count periods from the start period; isAdjust "0" leaves adjusting
     * periods out. 0 with no start period.
     */
    public static long getMaxPeriodIdByCount(long startPeriodId, int count, String isAdjust) {
        long maxId = 0L;
        if (startPeriodId == 0L) {
            return maxId;
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", periodFilter(startPeriodId, isAdjust).toArray(), "id asc", count)) {
            maxId = Math.max(maxId, period.getLong("id"));
        }
        return maxId;
    }

    /**
     * The first count non-adjusting periods from the start period, in order.
     */
    public static List<DynamicObject> getPeriods(Long startPeriodId, int count) {
        return new ArrayList<>(QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                periodFilter(startPeriodId, "0").toArray(), "id asc", count));
    }

    /**
     * The non-adjusting periods from start to end period.
     */
    public static List<Long> getPeriodIds(Long startPeriodId, Long endPeriodId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id",
                periodFilter(startPeriodId, "0").and("id", "<=", endPeriodId).toArray(), "id asc")) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * The book's current period's share of the amortisation, for the by-date style.
     */
    public static BigDecimal queryCurPeriodAmortPeriod(Long orgId, Long bookTypeId, Date dateBegin, Date dateEnd, BigDecimal planPeriod) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        return book == null ? BigDecimal.ZERO : queryCurPeriodAmortPeriod(orgId, bookTypeId, dateBegin, dateEnd, planPeriod, book.getCurPeriodId());
    }

    /**
     * How many amortisation periods fall in the period: the days of [dateBegin, dateEnd] inside
     * it over the period's days (both ends counted), e.g. 10 days of a 31-day period give 0.3226;
     * never more than the planned periods.
     */
    public static BigDecimal queryCurPeriodAmortPeriod(Long orgId, Long bookTypeId, Date dateBegin, Date dateEnd, BigDecimal planPeriod, Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        if (period == null || dateBegin == null || dateEnd == null) {
            return BigDecimal.ZERO;
        }
        Date begin = DateUtil.makeDateOnDayStrart(period.getDate("begindate"));
        Date end = DateUtil.makeDateOnDayStrart(period.getDate("enddate"));
        Date from = dateBegin.after(begin) ? DateUtil.makeDateOnDayStrart(dateBegin) : begin;
        Date to = dateEnd.before(end) ? DateUtil.makeDateOnDayStrart(dateEnd) : end;
        long periodDays = diffDays(begin, end);
        long days = to.before(from) ? 0L : diffDays(from, to);
        if (periodDays <= 0 || days <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal result = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(periodDays), 10, RoundingMode.HALF_UP);
        return planPeriod != null && planPeriod.signum() > 0 && result.compareTo(planPeriod) > 0 ? planPeriod : result;
    }

    private static long diffDays(Date begin, Date end) {
        return Math.round((end.getTime() - begin.getTime()) / 86400000.0) + 1;
    }

    /**
     * The assist groups chosen for each row id (gl_finalprocess_assgrp, field assgrprow); rows
     * without any are left out.
     */
    public static Map<String, Set<Long>> batchLoadRowId2Assgrp(Set<String> rowIds) {
        Map<String, Set<Long>> result = new HashMap<>(rowIds.size());
        if (rowIds.isEmpty()) {
            return result;
        }
        for (DynamicObject assgrpDyn : BusinessDataServiceHelper.load("gl_finalprocess_assgrp", "assgrprow,entryentity.fieldname,entryentity.value,entryentity.txtval",
                new QFilter("assgrprow", "in", rowIds).toArray())) {
            FinalProcessAssgrp assgrp = FinalProcessAssgrp.create(assgrpDyn.getDynamicObjectCollection("entryentity"));
            if (assgrp != null) {
                result.computeIfAbsent(assgrpDyn.getString("assgrprow"), k -> new HashSet<>()).addAll(assgrp.getHgIds());
            }
        }
        return result;
    }

    /**
     * The leaf accounts, valid in the current period, below the destination row's account (the
     * account itself when it is a leaf).
     */
    public static Set<Long> getLeafAccountIds(DynamicObject destRow, AmortGenVchInfo amortInfo) {
        DynamicObject account = destRow.getDynamicObject("destaccount");
        if (account == null) {
            return Collections.emptySet();
        }
        String number = account.getString("number");
        long orgId = amortInfo.getOrgId();
        long accountTableId = amortInfo.getAccountTableId();
        Date endDate = amortInfo.getCurPeriodEndDate();
        List<QFilter> dateFilters = new ArrayList<>(2);
        dateFilters.add(new QFilter("startdate", "<=", endDate));
        dateFilters.add(new QFilter("enddate", ">=", endDate));
        Set<String> leafNums = AccountUtils.getLeafAcctNumByNum(orgId, accountTableId, Collections.singleton(number), dateFilters)
                .getOrDefault(number, Collections.emptySet());
        if (leafNums.isEmpty()) {
            return Collections.emptySet();
        }
        return AccountUtils.getAccountIdSet(orgId, accountTableId, amortInfo.getCurPeriodId(), Boolean.TRUE, new QFilter("number", "in", leafNums));
    }

    /**
     * Splits the current-period amount over the destination rows by their ratio (destratio, in
     * percent); when the ratios reach 100% the last row takes the remainder, so the rows add up.
     */
    public static class DestAmountCalculator {

        private final AmortGenVchInfo amortInfo;
        private BigDecimal ratioSum = BigDecimal.ZERO;
        private BigDecimal locSum = BigDecimal.ZERO;
        private BigDecimal oriSum = BigDecimal.ZERO;
        private int rowCount;

        public DestAmountCalculator(AmortGenVchInfo amortInfo) {
            this.amortInfo = amortInfo;
        }

        public AmountInfo calculate(DynamicObject destRow) {
            AmountInfo now = amortInfo.getAmountForNow();
            BigDecimal ratio = destRow.getBigDecimal("destratio") == null ? BigDecimal.ZERO : destRow.getBigDecimal("destratio").divide(HUNDRED);
            ratioSum = ratioSum.add(ratio);
            rowCount++;
            BigDecimal loc;
            BigDecimal ori;
            if (rowCount == amortInfo.getDestEntry().size() && ratioSum.compareTo(BigDecimal.ONE) == 0) {
                loc = now.getLocAmount().subtract(locSum);
                ori = now.getOriAmount().subtract(oriSum);
            } else {
                loc = now.getLocAmount().multiply(ratio).setScale(getLocScale(amortInfo.getDataEntity()), RoundingMode.HALF_UP);
                ori = now.getOriAmount().multiply(ratio).setScale(getOriScale(destRow), RoundingMode.HALF_UP);
            }
            locSum = locSum.add(loc);
            oriSum = oriSum.add(ori);
            return new AmountInfo.Builder().locAmount(loc).oriAmount(ori).build();
        }
    }
}
