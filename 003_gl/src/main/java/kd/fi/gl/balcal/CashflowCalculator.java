/*
 * Supplies the cash-flow specifics to AbstractCalculator: SQL for the uncalculated rows of
 * t_gl_cashflow_log, updates and inserts on t_gl_cashflow, and the rule for period and
 * year-to-date amounts. Source rows come from vouchers with status B or C in one period. These are
 * the union of the main cash-flow item query, the supplementary item query and, when the org has
 * one, the profit item query. Rows are keyed by CashflowKey. The year-to-date amount carries
 * forward only inside the same year, tested as periodId / GLUtil.YEAR_PERIOD_L. Later periods of
 * that year get their year amount shifted by queued updates.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * <p>
 *     现金流计算实现类
 * </p>
 *
 */
public class CashflowCalculator extends
        AbstractCalculator<CashflowData, CashflowLog, CashflowKey> {

    /**
     * The comassist text is spliced in directly before fcount and fassgrpid. It must therefore be
     * empty or end in a separator, and getKeyFields strips that final character. Only fcalculated
     * = '0' rows are read, ordered by period first and then by the key columns.
     */
    private static final String LOG_SQL =
            "SELECT fid,fperiodid,fcfitemid fcfitemid,fassgrpid,fcurrencyid,famount,%1$s fcount FROM t_gl_cashflow_log where forgid=? and fbooktypeid=? and fcalculated = '0' ORDER BY fperiodid,fcfitemid,fcurrencyid,%1$s fassgrpid";

    /**
     * Incremental form: the parameters are deltas, in the order amount, year amount, count, id.
     */
    private static final String UPD_BAL_AMT_SQL =
            "UPDATE t_gl_cashflow set famount = famount + ?, fyearamount = fyearamount + ?, fcount=fcount+? where fid = ?";

    /**
     * Recalculation form: the stored values are overwritten with absolute values, in the same
     * parameter order.
     */
    private static final String RE_UPD_BAL_AMT_SQL =
            "UPDATE t_gl_cashflow set famount = ?, fyearamount = ?, fcount=? where fid = ?";

    /**
     * %1$s adds the comassist columns and %2$s takes getDynparam's extra placeholders. The
     * placeholder count must match the column list.
     */
    private static final String INSERT_BAL_SQL =
            "INSERT INTO t_gl_cashflow(fid,forgid,fbooktypeid,fperiodid,fendperiodid,fcfitemid,fcurrencyid,fassgrpid,%1$s famount,fyearamount,fcount) VALUES (?,?,?,?,?,?,?,?,?,?,? %2$s)";

    /**
     * Shifts the year-to-date amount of one later row by a delta; the parameters come from
     * dealNext and recalDealNext.
     */
    private static final String UPD_CURR_Y_BAL_SQL =
            "UPDATE t_gl_cashflow SET fyearamount = fyearamount+? WHERE FID = ?";

    /**
     * Returns [period amount, year amount]. Without reCal both are the log amount, used as deltas.
     * With reCal the year amount has four cases. With a preceding row in the same year it is that
     * row's year amount plus the log amount, so 300 + 50 gives 350. With a preceding row in an
     * earlier year it is just the log amount. With no preceding row in the start period, the row's
     * existing year amount is kept. With no preceding row in any other period, it is the log
     * amount.
     */
    @Override
    protected List<BigDecimal> getUpdateBalAmtParam(long periodId, CashflowLog logData,CashflowData cashflow,CashflowData preCashflow, boolean reCal,long startPeriodId) {
        List<BigDecimal> param = new ArrayList<>();
        if (reCal) {
            param.add(logData.getAmount());
            if (preCashflow == null || periodId / GLUtil.YEAR_PERIOD_L == preCashflow.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                if(preCashflow==null){
                    if(periodId!=startPeriodId){
                        param.add(logData.getAmount());
                    }else {
                        param.add(cashflow.getYearAmount());
                    }
                }else {
                    param.add(preCashflow.getYearAmount().add(logData.getAmount()));
                }

            } else {
                //本年累计 = 本期发生额
                param.add(logData.getAmount());
            }
        } else {
            param.add(logData.getAmount());
            param.add(logData.getAmount());
        }
        return param;
    }

    /**
     * For a new row, a preceding row in the same year with year amount 300 and a log amount of 50
     * give [50, 350]. A preceding row from an earlier year, or none at all, gives [50, 50].
     */
    @Override
    protected List<BigDecimal> getNewBalAmtParam(CashflowKey pk, long periodId, CashflowLog logData, CashflowData preBal) {
        List<BigDecimal> param = new ArrayList<>();
        param.add(logData.getAmount());
        if (preBal != null
                && periodId / GLUtil.YEAR_PERIOD_L == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
            param.add(preBal.getYearAmount().add(logData.getAmount()));
        } else {
            //本年累计 = 本期发生额
            param.add(logData.getAmount());
        }
        return param;
    }

    /**
     * For each later row in the same year, queues an update that adds the log amount to its
     * year-to-date value. Rows in a different year are left alone, because year-to-date restarts
     * there.
     */
    @Override
    protected void dealNext(long periodId, CashflowLog logData, Iterator<CashflowData> balIt, Params params) {
        while (balIt.hasNext()) {
            CashflowData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                param.add(logData.getAmount());
                param.add(balId);
                //需要更新后续期间的本年累计
                params.addUpdateCurrYBalParam(param.toArray());
            }
        }
    }

    /**
     * preBal must be non-null here. The delta is the recalculated amount minus the stored one, so
     * a stored 80 recalculated to 100 adds 20 to each later same-year row's year amount.
     */
    @Override
    protected void recalDealNext(long periodId, CashflowLog logData, Iterator<CashflowData> balIt, Params params,
                                 CashflowData preBal) {
        BigDecimal diffBal = logData.getAmount().subtract(preBal.getAmount());
        while (balIt.hasNext()) {
            CashflowData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                param.add(diffBal);
                param.add(balId);
                //需要更新后续期间的本年累计
                params.addUpdateCurrYBalParam(param.toArray());
            }
        }
    }

    @Override
    protected String getTab() {
        return "T_GL_CASHFLOW";
    }

    @Override
    protected String getLogTab() {
        return "T_GL_CASHFLOW_LOG";
    }


    @Override
    protected String getLogSql() {
        return String.format(LOG_SQL,getComassistField());
    }

    @Override
    protected String[] getOrderBy() {
        // Orders by item, comassist and assgrp only; period and currency are not part of this
        // list.
        String orderBy = String.format("fcfitemid,%1$s fassgrpid",getComassistField());
        return orderBy.split(",");
    }

    @Override
    protected String[] getKeyFields() {
        // Key columns are in the same order as CashflowKey.getKeyValues. If getComassistField
        // returned "fcomassist1id,", the keys would be fcfitemid, fcurrencyid, fassgrpid,
        // fcomassist1id.
        StringBuilder sb = new StringBuilder("fcfitemid,fcurrencyid,fassgrpid");
        String comFiled = getComassistField();
        if(!comFiled.isEmpty()){
            sb.append(",").append(comFiled.substring(0,comFiled.length()-1));
        }
        return sb.toString().split(",");
    }

    @Override
    protected String getAmountSelectFields(boolean reCal) {
        // The same two amount columns are read whether or not reCal is set.
        return "fyearamount,famount";
    }

    @Override
    protected String getUpdBalSql(boolean reCal) {
        return reCal?RE_UPD_BAL_AMT_SQL:UPD_BAL_AMT_SQL;
    }

    @Override
    protected String getInsertBalSql() {
        return String.format(INSERT_BAL_SQL,getComassistField(),getDynparam());
    }

    @Override
    protected String getUpdCurrYBalSql() {
        return UPD_CURR_Y_BAL_SQL;
    }

    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds, boolean enhanceEntryFilter) {
        return null;
    }

    @Override
    protected String getBillSqlAccount(long orgId, int size, boolean enhanceEntryFilter) {
        return null;
    }

    /**
     * A shared FROM clause: each voucher entry joined to its voucher and account book. The book's
     * base currency becomes fcurrencyid in every query.
     */
    String fromVoucher =" FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid ";

    /**
     * 获取主要现金流项目sql
     */
    private String getMainSql(){
        // One row per entry with a main cash-flow item, mapped to the item's master id, with
        // fcount fixed at 1. The parameters are org, book type and period.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,bk.fbasecurrencyid fcurrencyid,ve.fmaincfamount famount ,")
                .append(getComassistField()).append("1 fcount");
        sql.append(fromVoucher);
        sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid ");
        sql.append(" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.fmaincfitemid<>0 ");
        return sql.toString();
    }

    /**
     * 获取附表现金流项目sql
     */
    private String getSuppcfSql(){
        // Uses the same column layout as getMainSql so the union lines up. Supplementary items
        // carry no assist group, so fassgrpid is 0.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, ve.fsuppcfamount famount ,")
                .append(getComassistField()).append("1 fcount");
        sql.append(fromVoucher);
        sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid ");
        sql.append(" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.fsuppcfitemid<>0");
        return sql.toString();
    }

    /**
     * Returns an empty string when cashProfitId is 0. getBillDataSet only calls it when the id is
     * positive. The amount is credit minus debit for accounts of type '4' on vouchers whose
     * fsourcetype is not '1', booked under the given profit item id.
     */
    private String getProfitSql(long cashProfitId){
        StringBuilder sql = new StringBuilder();
        if(cashProfitId != 0){
        sql.append(" SELECT ve.fid, v.fperiodid, ").append(cashProfitId).append(" fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, flocalcredit-ve.flocaldebit famount ,")
                .append(getComassistField()).append("1 fcount");
        sql.append(fromVoucher);
        sql.append(" INNER JOIN t_bd_account ba ON ba.fid=ve.faccountid ");
        sql.append(" INNER JOIN t_bd_accounttype bat ON bat.fid=ba.faccounttypeid ");
        sql.append(" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C')");
        sql.append(" AND v.fsourcetype <> '1' AND bat.faccounttype = '4'");
        }
        return sql.toString();
    }

    @Override
    protected DataSet getBillDataSet(long orgId, long bookTypeId, long periodId) {
        // All three queries take the same org, book type and period parameters. Their column lists
        // match in order, as the unions require.
        Object[] billParams = getBillParams(orgId,bookTypeId,periodId);
        DBRoute route = DBRoute.of("gl");
        //获取主要现金流项目
        DataSet main = DB.queryDataSet("getMainCf",route,getMainSql(),billParams);
        //获取附表现金流项目
        DataSet supp = DB.queryDataSet("getSuppCf",route,getSuppcfSql(),billParams);
        main = main.union(supp);
        //合并利润类现金流项目
        long cashProfitId = getCashProfit(orgId);
        // getCashProfit returns 0 when the org has no profit item, so the profit query is skipped.
        if(cashProfitId>0) {
            DataSet cashProfit = DB.queryDataSet("getCashProfitCf", route, getProfitSql(cashProfitId), billParams);
            main = main.union(cashProfit);
        }
        return main;
    }

    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId) {
        return new Object[]{orgId,bookTypeId,periodId};
    }

    /**
     * 根据组织获取标记为利润的现金流项目的 masterid，没有时返回 0
     */
    private Long getCashProfit(long orgId){
        // Loads one cash-flow item visible to the org with isprefit = '1', through the cache. Its
        // master id is returned, or 0 when none is found.
        QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        QFilter cashProfitQf = new QFilter("isprefit","=","1");
        DynamicObject cashProfitDb = BusinessDataServiceHelper.loadSingleFromCache(
                "gl_cashflowitem", new QFilter[]{fid, cashProfitQf});
        if(cashProfitDb!=null){
            return cashProfitDb.getLong("masterid");
        }
        return 0L;
    }

    @Override
    protected String getUpdLaterYBalSql() {
        return null;
    }

    @Override
    protected CashflowKey getPK(ResultSet rs) throws SQLException {
        // Reads comassist columns fcomassist1id to fcomassistNid, where N is comassist.size().
        // Their list order matters for CashflowKey equality.
        List<Long> list = new ArrayList<>(2);
        for (int i=1;i<=comassist.size();++i){
            list.add(rs.getLong("fcomassist"+i+"id"));
        }
        return new CashflowKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"),list);
    }

    @Override
    protected CashflowKey getPK(Row rs) {
        List<Long> list = new ArrayList<>(2);
        for (int i=1;i<=comassist.size();++i){
            list.add(rs.getLong("fcomassist"+i+"id"));
        }
        return new CashflowKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"),list);
    }

    @Override
    protected CashflowLog getLogData(Row rs) {
        CashflowLog log = new CashflowLog();
        log.setAmount(rs.getBigDecimal("famount"));
        log.setCount(rs.getInteger("fcount"));
        return log;
    }

    @Override
    protected void updateVerBalance() {
    }

    @Override
    protected CashflowData getBalanceData(ResultSet rs, boolean reCal) throws SQLException {
        // Maps one t_gl_cashflow row, with the columns from getAmountSelectFields plus id, period
        // range and count.
        CashflowData data = new CashflowData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setAmount(rs.getBigDecimal("famount"));
        data.setYearAmount(rs.getBigDecimal("fyearamount"));
        data.setCount(rs.getInt("fcount"));
        return data;
    }

    @Override
    protected boolean equals(CashflowData bal, BigDecimal[] amount) {
        return bal.getAmount().equals(amount[0]) && bal.getYearAmount().equals(amount[1]);
    }

    @Override
    protected boolean isBalZero(CashflowData bal, CashflowLog logData) {
        return (bal.getYearAmount().subtract(bal.getAmount())
                .compareTo(BigDecimal.ZERO) == 0);
    }

    @Override
    protected void putCache(CashflowData bal) {
    }

    @Override
    protected void putCache(CashflowLog bal, CashflowKey key, long orgId, long bookTypeId, long periodId) {
    }

}
