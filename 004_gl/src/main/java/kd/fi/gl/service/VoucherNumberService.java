/*
 * Reports voucher counts and the share of vouchers with source type '4' as a skill data pull.
 * pullData first checks the context and its time window. It then finds the period ids for the
 * current month and for the three months ending with it, and counts vouchers in those periods with
 * and without the source type filter. The four counts become six name/value entries. The total
 * count it reports covers a different set: vouchers of source type '4' created between the
 * context's start and end times. Every count runs as plain SQL through executeSql on the fi route.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.DateUtil;

public class VoucherNumberService implements ISkillRunnable {

    /**
     * Database route to the fi data source, on which t_gl_voucher is queried.
     */
    private static DBRoute ROUNTE_FI = DBRoute.of("fi");

    private static final Log logger = LogFactory.getLog(VoucherNumberService.class);

    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        // The context, its start time and its end time are all required; a missing one throws
        // GLException before any query runs.
        if (skillRunContext == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("SkillRunContext不能为空",
                    "VoucherNumberService_0",  "fi-gl-mservice", new Object[0]));
        }
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        String skillNum = skillRunContext.getSkillNum();
        Date startTime = skillRunContext.getStartTime();
        if (startTime == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("开始时间不能为空",
                    "VoucherNumberService_1",  "fi-gl-mservice", new Object[0]));
        }
        Date endTime = skillRunContext.getEndTime();
        if (endTime == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("结束时间不能为空",
                    "VoucherNumberService_2",  "fi-gl-mservice", new Object[0]));
        }
        // The month windows come from the current server date, not from the context's start and
        // end times, which only bound the total count.
        Date date = new Date();

        Date curMonFirstDay = DateUtil.getFirstMonthDay(date, 0);
        Date curMonLastDay = DateUtil.getLastMonthDay(date, 0);
        // The -2 offset moves the start back two months from the current month, so this window
        // covers three months ending on the current month's last day.
        Date cur3MonFirstDay = DateUtil.getFirstMonthDay(date, -2);

        List<Object> currentPeriodIds = getPeriodIds(curMonFirstDay, curMonLastDay);
        List<Object> currentThreePeriodIds = getPeriodIds(cur3MonFirstDay, curMonLastDay);

        // One flag is reused for all four counts: false counts every voucher in the periods, true
        // counts only those with source type '4'.
        boolean ismechanism = false;

        int curPeriodVoucherSize = getVoucherSizeByFilter(currentPeriodIds, ismechanism);
        ismechanism = true;
        int curPeriodMesVoucherSize = getVoucherSizeByFilter(currentPeriodIds, ismechanism);

        ismechanism = false;
        int cur3PeriodVoucherSize = getVoucherSizeByFilter(currentThreePeriodIds, ismechanism);
        ismechanism = true;
        int cur3PeriodMesVoucherSize = getVoucherSizeByFilter(currentThreePeriodIds, ismechanism);

        List<Map<String, String>> queryResult = genQueryResult(curPeriodVoucherSize,
                curPeriodMesVoucherSize, cur3PeriodVoucherSize, cur3PeriodMesVoucherSize);
        // The total is the number of source type '4' vouchers created in the context window, and
        // failCount is always reported as zero.
        int total = getTotalCount(startTime, endTime);
        skillResult.setData(queryResult);
        skillResult.setDate(date);
        skillResult.setSkillNum(skillNum);
        skillResult.setFailCount(0);
        skillResult.setTotalCount(total);
        logger.info("VoucherNumberApI pullData skillResult: {}", skillResult);
        return skillResult;
    }

    private int getTotalCount(Date startTime, Date endTime) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(1) from  t_gl_voucher where");
        // Both bounds of the creation time range are inclusive.
        sqlBuilder.append(" fcreatetime >= ?", startTime);
        sqlBuilder.append(" and fcreatetime <= ?", endTime);
        sqlBuilder.append(" and fsourcetype = ?", '4');
        return executeSql(sqlBuilder);
    }

    private List<Object> getPeriodIds(Date startDate, Date endDate) {
        List<Object> periodIds = new ArrayList<>();
        // Only periods lying wholly inside the range match, and they come from every period type,
        // so several period types can contribute ids for the same month.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(getClass().getName() + "#getPeriodIds",
            "bd_period", "id,periodtype.id periodtypeid",
            new QFilter("begindate", ">=", startDate)
                    .and(new QFilter("enddate", "<=", endDate)).toArray(),
            "number asc")) {
            for (Row row : dataset) {
                periodIds.add(row.getLong("id"));
            }
        }
        return periodIds;
    }

    private List<Map<String, String>> genQueryResult(int curPeriodVoucherSize,
            int curPeriodMesVoucherSize, int cur3PeriodVoucherSize, int cur3PeriodMesVoucherSize) {
        List<Map<String, String>> result = new ArrayList<>(6);

        Map<String, String> curPeriodVoucherMap = new HashMap<>(4);
        curPeriodVoucherMap.put("name", ResManager.loadKDString("本期凭证数量",
                "VoucherNumberApI_3",  "fi-gl-mservice", new Object[0]));
        curPeriodVoucherMap.put("value", String.valueOf(curPeriodVoucherSize));
        // valueType 0 marks a plain count, and 1 marks a percentage string.
        curPeriodVoucherMap.put("valueType", "0");
        curPeriodVoucherMap.put("number", "curPeriodVoucher");

        Map<String, String> curPeriodMesVoucherMap = new HashMap<>(4);
        curPeriodMesVoucherMap.put("name", ResManager.loadKDString("本期机制凭证数量",
                "VoucherNumberApI_4", "fi-gl-mservice", new Object[0]));
        curPeriodMesVoucherMap.put("value", String.valueOf(curPeriodMesVoucherSize));
        curPeriodMesVoucherMap.put("valueType", "0");
        curPeriodMesVoucherMap.put("number", "curPeriodMesVoucher");

        Map<String, String> curPeriodAutoRateMap = new HashMap<>(4);
        curPeriodAutoRateMap.put("name", ResManager.loadKDString("本期自动化率",
                "VoucherNumberApI_5", "fi-gl-mservice", new Object[0]));
        // The rate is the mechanism count times 100 divided by the full count, rounded half up to
        // two places; for example, 30 of 120 gives 25.00%. A zero full count gives 0.00% instead
        // of a division by zero.
        String value = "0.00%";
        if (curPeriodVoucherSize != 0) {
            value = BigDecimal.valueOf((float) (curPeriodMesVoucherSize * 100) / curPeriodVoucherSize)
                    .setScale(2, 4).toString() + "%";
        }
        curPeriodAutoRateMap.put("value", value);
        curPeriodAutoRateMap.put("valueType", "1");
        curPeriodAutoRateMap.put("number", "curPeriodAutoRate");

        Map<String, String> cur3PeriodVoucherMap = new HashMap<>(4);
        cur3PeriodVoucherMap.put("name", ResManager.loadKDString("近三期凭证数量",
                "VoucherNumberApI_6", "fi-gl-mservice", new Object[0]));
        cur3PeriodVoucherMap.put("value", String.valueOf(cur3PeriodVoucherSize));
        cur3PeriodVoucherMap.put("valueType", "0");
        cur3PeriodVoucherMap.put("number", "cur3PeriodVoucher");

        Map<String, String> cur3PeriodMesVoucherMap = new HashMap<>(4);
        cur3PeriodMesVoucherMap.put("name", ResManager.loadKDString("近三期机制凭证数量",
                "VoucherNumberApI_7", "fi-gl-mservice", new Object[0]));
        cur3PeriodMesVoucherMap.put("value", String.valueOf(cur3PeriodMesVoucherSize));
        cur3PeriodMesVoucherMap.put("valueType", "0");
        cur3PeriodMesVoucherMap.put("number", "cur3PeriodMesVoucher");

        Map<String, String> cur3PeriodAutoRateMap = new HashMap<>(4);
        cur3PeriodAutoRateMap.put("name", ResManager.loadKDString("近三期自动化率",
                "VoucherNumberApI_8", "fi-gl-mservice", new Object[0]));
        value = "0.00%";
        if (cur3PeriodVoucherSize != 0) {
            value = BigDecimal.valueOf((float) (cur3PeriodMesVoucherSize * 100) / cur3PeriodVoucherSize)
                    .setScale(2, 4).toString() + "%";
        }
        cur3PeriodAutoRateMap.put("value", value);
        cur3PeriodAutoRateMap.put("valueType", "1");
        cur3PeriodAutoRateMap.put("number", "cur3PeriodAutoRate");

        // The three-period entries come first, then the current-period entries, each group ordered
        // as count, mechanism count, rate.
        result.add(cur3PeriodVoucherMap);
        result.add(cur3PeriodMesVoucherMap);
        result.add(cur3PeriodAutoRateMap);

        result.add(curPeriodVoucherMap);
        result.add(curPeriodMesVoucherMap);
        result.add(curPeriodAutoRateMap);
        return result;
    }

    private int getVoucherSizeByFilter(List<Object> currentPeriodIds, boolean ismechanism) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(1) from  t_gl_voucher where ");
        // Counts vouchers whose period id is in the given list.
        sqlBuilder.appendIn("fperiodid", currentPeriodIds);

        // 是否机制凭证
        if (ismechanism) {
            // Limits the count to vouchers whose source type is '4', which this class reports as
            // mechanism vouchers.
            sqlBuilder.append("and fsourcetype = ?", '4');
        }
        return executeSql(sqlBuilder);
    }

    private int executeSql(SqlBuilder sqlBuilder) {
        // Reads the first column of the first row. A count(1) without grouping returns exactly one
        // row, so the result of rs.next() is not checked.
        return DB.query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                rs.next();
                return rs.getInt(1);
            }
        });
    }
}
