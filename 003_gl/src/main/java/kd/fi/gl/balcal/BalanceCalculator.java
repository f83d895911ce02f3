/*
 * Corrects general-ledger balance rows in t_gl_balance from log rows not yet calculated or from
 * voucher entries, by supplying the SQL text, row mapping and parameter arrays that
 * AbstractCalculator's overridden hooks ask for. Every source row is grouped under a BalanceKey of
 * account table, account, currency, assist group, measure unit and the configured comassist
 * columns. For a period, a balance row is inserted or updated with opening, period, year-to-date
 * and closing amounts. The balance rows supplied by iterator to dealNext or recalDealNext then
 * receive the net change: year totals also move when a row is in the same year. The accounts
 * touched are gathered per thread under VER_BAL_ACCT and later handed to BalanceVersionBalCal.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 余额表数据校正算法
 *
 */
public class BalanceCalculator extends AbstractCalculator<BalanceData, BalanceLog, BalanceKey> {

    /**
     * Reads log rows still marked uncalculated for one org and book type; the ORDER BY keeps rows
     * of one key together in period order. %1$s takes the comassist column list, which must end
     * with a comma because it sits directly before fvoucherid and fmeasureunitid.
     */
    private static final String LOG_SQL = "SELECT fid,fperiodid,faccounttableid,faccountid,fassgrpid,fmeasureunitid,fcurrencyid,"
        + "fdebitfor,fcreditfor,fdebitlocal,fcreditlocal,fdebitqty,fcreditqty,fcount,"
        + "%1$s fvoucherid FROM t_gl_balance_log where forgid=? and fbooktypeid=? "
        + "and fcalculated = '0' ORDER BY fperiodid,"
        + "faccounttableid,faccountid,fcurrencyid,fassgrpid,%1$s fmeasureunitid";
    /**
     * Reads the entries of vouchers with status B or C in one org, book type and period, shaped
     * like a log row: fentrydc '1' puts the quantity on the debit side, '-1' on the credit side,
     * and fcount is 1 so each entry counts once.
     */
    private static final String BILL_SQL = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,"
        + "%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,"
        + "case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount "
        + "FROM t_gl_voucher v "
        + "left outer join t_gl_voucherentry ve ON v.fid = ve.fid "
        + "left outer join t_bd_account av ON av.fid = ve.faccountid "
        + "WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') ";
    /**
     * Same as BILL_SQL plus two placeholders that also filter the entry rows by their own org and
     * period.
     */
    private static final String BILL_SQL_ENHANCE =
        "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,"
            + "%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,"
            + "case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount "
            + "FROM t_gl_voucher v "
            + "left outer join t_gl_voucherentry ve ON v.fid = ve.fid "
            + "left outer join t_bd_account av ON av.fid = ve.faccountid "
            + "WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') "
            + "AND ve.forgid = ? AND ve.fperiodid = ? ";
    /**
     * Non-recalculation update: each amount is added to the stored value, so the 15 amount
     * parameters are deltas; the 16th and 17th placeholders are the count increment and the row
     * id.
     */
    private static final String UPD_BAL_AMT_SQL = "UPDATE t_gl_balance "
        + "set fdebitfor = fdebitfor + ?, fcreditfor = fcreditfor + ?, fdebitlocal = fdebitlocal + ?, fcreditlocal = fcreditlocal + ?, fdebitqty = fdebitqty + ?, "
        + "fcreditqty = fcreditqty + ?, fyeardebitfor = fyeardebitfor + ?, fyearcreditfor = fyearcreditfor + ?, fyeardebitlocal = fyeardebitlocal + ?, fyearcreditlocal = fyearcreditlocal + ?, "
        + "fyeardebitqty = fyeardebitqty + ?, fyearcreditqty = fyearcreditqty + ?, fendfor=fendfor+?, fendlocal=fendlocal+?, fendqty=fendqty+?, fcount=fcount+? "
        + "where fid = ?";
    /**
     * Recalculation update: overwrites opening, period, year-to-date and closing amounts and the
     * count, so the first 18 placeholders take absolute values in the order getUpdateBalAmtParam
     * builds with reCal true.
     */
    private static final String RE_UPD_BAL_AMT_SQL = "UPDATE t_gl_balance "
        + "set fbeginfor=?, fbeginlocal=?, fbeginqty=?, fdebitfor = ?, fcreditfor = ?, fdebitlocal = ?, fcreditlocal = ?, fdebitqty = ?, "
        + "fcreditqty = ?, fyeardebitfor = ?, fyearcreditfor =  ?, fyeardebitlocal =  ?, fyearcreditlocal = ?, fyeardebitqty = ?, fyearcreditqty = ?, "
        + "fendfor=?, fendlocal=?, fendqty=?, fcount=? "
        + "where fid = ?";
    /**
     * The 29 fixed placeholders cover ten id and dimension columns, 18 amounts and FCOUNT. %1$s
     * inserts the comassist columns after FMEASUREUNITID and %2$s must add the same number of
     * placeholders, since values bind in column-list order.
     */
    private static final String INSERT_BAL_SQL = "INSERT INTO "
        + "t_gl_balance(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FACCOUNTID,FACCOUNTTABLEID,FCURRENCYID,FASSGRPID,FMEASUREUNITID,"
        + "%1$s FBEGINFOR,FBEGINLOCAL,FBEGINQTY,FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,"
        + "FYEARDEBITFOR,FYEARCREDITFOR,FYEARDEBITLOCAL,FYEARCREDITLOCAL,FYEARDEBITQTY,FYEARCREDITQTY,FENDFOR,FENDLOCAL,FENDQTY,FCOUNT)"
        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? %2$s)";
    /**
     * For a row in the same year as the change: opening and closing move by debit minus credit,
     * and year-to-date debit and credit by the raw amounts; dealNext and recalDealNext lay out
     * their 13 values in this order with FID last.
     */
    private static final String UPD_CURR_Y_BAL_SQL =
        "UPDATE t_gl_balance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,"
            + "FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+?,"
            + "FYEARDEBITFOR = FYEARDEBITFOR+?,FYEARCREDITFOR = FYEARCREDITFOR+?,"
            + "FYEARDEBITLOCAL = FYEARDEBITLOCAL+?,FYEARCREDITLOCAL = FYEARCREDITLOCAL+?,"
            + "FYEARDEBITQTY = FYEARDEBITQTY+?,FYEARCREDITQTY = FYEARCREDITQTY+? "
            + "WHERE FID = ?";

    /**
     * For a row in another year bucket: only opening and closing move and year-to-date totals are
     * left alone; 7 values with FID last.
     */
    private static final String UPD_LATER_Y_BAL_SQL =
        "UPDATE t_gl_balance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,"
            + "FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+? "
            + "WHERE FID = ?";
    /**
     * ThreadCache key for the map from an org-booktype-accounttable key to period id to account
     * ids, which updateVerBalance passes on.
     */
    private static final String VER_BAL_ACCT = "ver-bal-acct";
    /**
     * Account-filtered voucher query: inner joins drop entries without a matching account, and the
     * IN list is left open after its first placeholder so getBillSqlAccount can append one more
     * per extra account and close it with BILL_SQL_ACCOUNT_END.
     */
    private static final String BILL_SQL_ACCOUNT_BEGIN = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,"
        + "ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,"
        + "ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,"
        + "case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount "
        + "FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid "
        + "INNER JOIN t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C')"
        + " and av.fmasterid in (?";

    /**
     * Its placeholders run org, book type, period, entry org, entry period, then the account
     * master ids, which is the order getBillParams builds when enhanceEntryFilter is true.
     */
    private static final String BILL_SQL_ACCOUNT_BEGIN_ENHANCE =
        "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,"
            + "ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,"
            + "ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,"
            + "case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount "
            + "FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid "
            + "INNER JOIN t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C')"
            + " AND ve.forgid = ? AND ve.fperiodid = ? and av.fmasterid in (?";

    private static final String BILL_SQL_ACCOUNT_END = ")";

    /**
     * Maps a source row into the six period amounts and the count; the log and voucher queries
     * alias their columns to the same names, so one mapper serves both.
     */
    @Override
    protected BalanceLog getLogData(Row rs) {
        BalanceLog log = new BalanceLog();
        log.setDebitFor(rs.getBigDecimal("fdebitfor"));
        log.setCreditFor(rs.getBigDecimal("fcreditfor"));
        log.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
        log.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
        log.setDebitQty(rs.getBigDecimal("fdebitqty"));
        log.setCreditQty(rs.getBigDecimal("fcreditqty"));
        log.setCount(rs.getInteger("fcount"));
        return log;
    }

    /**
     * Period debit and credit columns are read only when reCal, matching getAmountSelectFields,
     * which selects them only then; reading them otherwise would ask the ResultSet for columns the
     * query did not return.
     */
    @Override
    protected BalanceData getBalanceData(ResultSet rs, boolean reCal) throws SQLException {
        BalanceData data = new BalanceData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setAccountTableId(rs.getLong("faccounttableid"));
        data.setOrgId(rs.getLong("forgid"));
        data.setBtId(rs.getLong("fbooktypeid"));
        data.setAcctId(rs.getLong("faccountid"));
        data.setBeginFor(rs.getBigDecimal("fbeginfor"));
        data.setBeginLocal(rs.getBigDecimal("fbeginlocal"));
        data.setBeginQty(rs.getBigDecimal("fbeginqty"));
        data.setYearDebitFor(rs.getBigDecimal("fyeardebitfor"));
        data.setYearCreditFor(rs.getBigDecimal("fyearcreditfor"));
        data.setYearDebitLocal(rs.getBigDecimal("fyeardebitlocal"));
        data.setYearCreditLocal(rs.getBigDecimal("fyearcreditlocal"));
        data.setYearDebitQty(rs.getBigDecimal("fyeardebitqty"));
        data.setYearCreditQty(rs.getBigDecimal("fyearcreditqty"));
        data.setEndFor(rs.getBigDecimal("fendfor"));
        data.setEndLocal(rs.getBigDecimal("fendlocal"));
        data.setEndQty(rs.getBigDecimal("fendqty"));
        data.setCount(rs.getInt("fcount"));
        if (reCal) {
            data.setDebitFor(rs.getBigDecimal("fdebitfor"));
            data.setCreditFor(rs.getBigDecimal("fcreditfor"));
            data.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
            data.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
            data.setDebitQty(rs.getBigDecimal("fdebitqty"));
            data.setCreditQty(rs.getBigDecimal("fcreditqty"));
        }
        return data;
    }

    /**
     * Comassist columns are read as fcomassist1id up to fcomassistNid where N is comassist.size(),
     * so the key's list length follows the configured count; the ResultSet overload must build
     * keys the same way.
     */
    @Override
    protected BalanceKey getPK(Row rs) {
        List<Long> list = new ArrayList<>(2);
        int size = comassist.size();
        for (int i = 1; i <= size; i++) {
            list.add(rs.getLong("fcomassist" + i + "id"));
        }
        return new BalanceKey(rs.getLong("faccounttableid"), rs.getLong("faccountid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"),
            rs.getLong("fmeasureunitid"), list);
    }

    /**
     * Opening, closing and year-to-date amounts are needed to chain periods; the stored period
     * amounts are added only for recalculation, where recalDealNext and the start-period branch of
     * getUpdateBalAmtParam subtract them.
     */
    @Override
    protected String getAmountSelectFields(boolean reCal) {
        String select = "fbeginfor,fbeginlocal,fbeginqty,fendfor,fendlocal,fendqty,fyeardebitfor,fyeardebitlocal,"
            + "fyearcreditfor,fyearcreditlocal,fyeardebitqty,fyearcreditqty";
        if (reCal) {
            select += ",fdebitfor,fcreditfor,fdebitlocal,fcreditlocal,fdebitqty,fcreditqty";
        }
        return select;
    }

    /**
     * The comassist list loses its last character before appending, matching the SQL templates
     * where %1$s is followed directly by another column and so ends with a comma; an empty list
     * leaves only the five fixed key columns.
     */
    @Override
    protected String[] getKeyFields() {
        StringBuilder sb = new StringBuilder("faccountid, faccounttableid, fcurrencyid, fassgrpid, fmeasureunitid");
        String comFiled = getComassistField();
        if (!comFiled.isEmpty()){
            sb.append(",").append(comFiled.substring(0,comFiled.length()-1));
        }
        return sb.toString().split(",");
    }

    /**
     * Same key layout as the Row overload, read from a JDBC result, so both sources produce keys
     * with the same field order.
     */
    @Override
    protected BalanceKey getPK(ResultSet rs) throws SQLException {
        List<Long> list = new ArrayList<>(2);
        for (int i = 1; i <= comassist.size(); i++) {
            list.add(rs.getLong("fcomassist" + i + "id"));
        }
        return new BalanceKey(rs.getLong("faccounttableid"), rs.getLong("faccountid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"),
            rs.getLong("fmeasureunitid"), list);

    }

    /**
     * Builds the 18 amounts of a new row in INSERT_BAL_SQL column order; opening is the previous
     * row's closing, or zero when there is none. Example: previous closing 100, log debit 30,
     * credit 10 gives opening 100 and closing 100 plus 30 minus 10, which is 120.
     */
    @Override
    protected List<BigDecimal> getNewBalAmtParam(BalanceKey pk, long periodId, BalanceLog logData, BalanceData preBal) {

        List<BigDecimal> param = new ArrayList<>(18);
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndFor());
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndLocal());
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndQty());
        param.add(logData.getDebitFor());
        param.add(logData.getCreditFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditLocal());
        param.add(logData.getDebitQty());
        param.add(logData.getCreditQty());
        // Year-to-date carries on from the previous row only when both period ids divided by
        // GLUtil.YEAR_PERIOD_L give the same quotient; otherwise, or without a previous row, this
        // period's amounts start the totals.
        if (preBal != null && (periodId / GLUtil.YEAR_PERIOD_L) == (preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L)) {
            param.add(preBal.getYearDebitFor().add(logData.getDebitFor()));
            param.add(preBal.getYearCreditFor().add(logData.getCreditFor()));
            param.add(preBal.getYearDebitLocal().add(logData.getDebitLocal()));
            param.add(preBal.getYearCreditLocal().add(logData.getCreditLocal()));
            param.add(preBal.getYearDebitQty().add(logData.getDebitQty()));
            param.add(preBal.getYearCreditQty().add(logData.getCreditQty()));
        } else {
            param.add(logData.getDebitFor());
            param.add(logData.getCreditFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditLocal());
            param.add(logData.getDebitQty());
            param.add(logData.getCreditQty());
        }
        // Closing starts from the previous closing, or zero, for each of foreign, local and
        // quantity.
        BigDecimal endfor = BigDecimal.ZERO;
        BigDecimal endlocal = BigDecimal.ZERO;
        BigDecimal endqty = BigDecimal.ZERO;
        if (preBal != null) {
            endfor = preBal.getEndFor();
            endlocal = preBal.getEndLocal();
            endqty = preBal.getEndQty();
        }
        param.add(endfor.add(logData.getDebitFor()).subtract(logData.getCreditFor()));
        param.add(endlocal.add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
        param.add(endqty.add(logData.getDebitQty()).subtract(logData.getCreditQty()));
        return param;
    }

    /**
     * Returns 15 deltas for UPD_BAL_AMT_SQL when reCal is false, or 18 absolute values for
     * RE_UPD_BAL_AMT_SQL when true; the three opening values come first only in the recalculation
     * case, which is why the closing step reads indexes 0 to 2 only then.
     */
    @Override
    protected List<BigDecimal> getUpdateBalAmtParam(long periodId, BalanceLog logData, BalanceData bal, BalanceData preBal, boolean reCal,
        long startPeriodId) {
        List<BigDecimal> param = new ArrayList<>(18);
        if (reCal) {
            // Without a previous row the row keeps its own stored opening.
            param.add(preBal == null ? bal.getBeginFor() : preBal.getEndFor());
            param.add(preBal == null ? bal.getBeginLocal() : preBal.getEndLocal());
            param.add(preBal == null ? bal.getBeginQty() : preBal.getEndQty());
        }

        // Period amounts are always the log's own: increments in the update case, replacements in
        // recalculation.
        param.add(logData.getDebitFor());
        param.add(logData.getCreditFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditLocal());
        param.add(logData.getDebitQty());
        param.add(logData.getCreditQty());

        // In recalculation, year-to-date is rebuilt from the previous row when it is in the same
        // year bucket; when not recalculating, or when the previous row is in another bucket, the
        // log's period amounts are used, as increments or as a fresh year start respectively.
        if (reCal
            && (preBal == null || periodId / GLUtil.YEAR_PERIOD_L == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L)) {
            if (preBal == null) {
                // With no previous row and a period other than startPeriodId, this period's
                // amounts are taken as the whole year-to-date.
                if (periodId != startPeriodId) {
                    param.add(logData.getDebitFor());
                    param.add(logData.getCreditFor());
                    param.add(logData.getDebitLocal());
                    param.add(logData.getCreditLocal());
                    param.add(logData.getDebitQty());
                    param.add(logData.getCreditQty());
                } else {
                    param.add(bal.getYearDebitFor().add(logData.getDebitFor()).subtract(bal.getDebitFor()));
                    param.add(bal.getYearCreditFor().add(logData.getCreditFor()).subtract(bal.getCreditFor()));
                    param.add(bal.getYearDebitLocal().add(logData.getDebitLocal()).subtract(bal.getDebitLocal()));
                    param.add(bal.getYearCreditLocal().add(logData.getCreditLocal()).subtract(bal.getCreditLocal()));
                    param.add(bal.getYearDebitQty().add(logData.getDebitQty()).subtract(bal.getDebitQty()));
                    param.add(bal.getYearCreditQty().add(logData.getCreditQty()).subtract(bal.getCreditQty()));
                }
            } else {
                param.add(preBal.getYearDebitFor().add(logData.getDebitFor()));
                param.add(preBal.getYearCreditFor().add(logData.getCreditFor()));
                param.add(preBal.getYearDebitLocal().add(logData.getDebitLocal()));
                param.add(preBal.getYearCreditLocal().add(logData.getCreditLocal()));
                param.add(preBal.getYearDebitQty().add(logData.getDebitQty()));
                param.add(preBal.getYearCreditQty().add(logData.getCreditQty()));
            }
        } else {
            param.add(logData.getDebitFor());
            param.add(logData.getCreditFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditLocal());
            param.add(logData.getDebitQty());
            param.add(logData.getCreditQty());
        }
        // Recalculation closing is the opening just placed at indexes 0 to 2 plus debit minus
        // credit; otherwise only the net delta is added to the stored closing. Example: opening
        // 80, debit 50, credit 20 gives 110.
        if (reCal) {
            param.add(param.get(0).add(logData.getDebitFor()).subtract(logData.getCreditFor()));
            param.add(param.get(1).add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
            param.add(param.get(2).add(logData.getDebitQty()).subtract(logData.getCreditQty()));
        } else {
            param.add(logData.getDebitFor().subtract(logData.getCreditFor()));
            param.add(logData.getDebitLocal().subtract(logData.getCreditLocal()));
            param.add(logData.getDebitQty().subtract(logData.getCreditQty()));
        }
        return param;

    }

    /**
     * Compares the 18 stored amounts with an array in the recalculation order: opening, period,
     * year-to-date, closing. BigDecimal.equals also compares scale, so 1.0 and 1.00 count as
     * different here, unlike the compareTo checks in isBalZero.
     */
    @Override
    protected boolean equals(BalanceData bal, BigDecimal[] amount) {
        return bal.getBeginFor().equals(amount[0]) && bal.getBeginLocal().equals(amount[1]) && bal.getBeginQty().equals(amount[2])
            && bal.getDebitFor().equals(amount[3]) && bal.getCreditFor().equals(amount[4])
            && bal.getDebitLocal().equals(amount[5]) && bal.getCreditLocal().equals(amount[6])
            && bal.getDebitQty().equals(amount[7]) && bal.getCreditQty().equals(amount[8])
            && bal.getYearDebitFor().equals(amount[9]) && bal.getYearCreditFor().equals(amount[10])
            && bal.getYearDebitLocal().equals(amount[11]) && bal.getYearCreditLocal().equals(amount[12])
            && bal.getYearDebitQty().equals(amount[13]) && bal.getYearCreditQty().equals(amount[14])
            && bal.getEndFor().equals(amount[15]) && bal.getEndLocal().equals(amount[16])
            && bal.getEndQty().equals(amount[17]);
    }

    /**
     * Pushes one log's net effect into each balance row from the iterator: opening and closing
     * move by debit minus credit, and year-to-date totals also move when the row shares periodId's
     * year bucket. The deltas are computed once before the loop, so every row gets the same
     * change.
     */
    @Override
    protected void dealNext(long periodId, BalanceLog logData, Iterator<BalanceData> balIt,
        AbstractCalculator<BalanceData, BalanceLog, BalanceKey>.Params params) {
        BigDecimal difffor = logData.getDebitFor().subtract(logData.getCreditFor());
        BigDecimal difflocal = logData.getDebitLocal().subtract(logData.getCreditLocal());
        BigDecimal diffqty = logData.getDebitQty().subtract(logData.getCreditQty());
        while (balIt.hasNext()) {
            BalanceData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // Same year bucket selects the 13-value UPD_CURR_Y_BAL_SQL layout; other rows get the
            // 7-value UPD_LATER_Y_BAL_SQL layout, with the id right after the six opening and
            // closing deltas.
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                param.add(logData.getDebitFor());
                param.add(logData.getCreditFor());
                param.add(logData.getDebitLocal());
                param.add(logData.getCreditLocal());
                param.add(logData.getDebitQty());
                param.add(logData.getCreditQty());
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            } else {
                param.add(balId);
                params.addUpdateLaterYBalParam(param.toArray());
            }
            // Only the last row of the iterator is recorded for the version balance step, under
            // its org-booktype-accounttable key and period; an empty iterator records nothing, and
            // ids are appended without a duplicate check.
            if (!balIt.hasNext()) {
                Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
                if (acct == null) {
                    acct = new HashMap<>(10);
                    ThreadCache.put(VER_BAL_ACCT, acct);
                }
                String key = bal.getOrgId() + "-" + bal.getBtId() + "-" + bal.getAccountTableId();
                if (acct.containsKey(key)) {
                    long pId = bal.getPeriodId();
                    Map<Long, List<Long>> map = acct.get(key);
                    List<Long> acctIds = map.computeIfAbsent(pId, k -> new ArrayList<>());
                    acctIds.add(bal.getAcctId());
                } else {
                    Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
                    List<Long> acctIds = new ArrayList<>(10);
                    acctIds.add(bal.getAcctId());
                    map.put(bal.getPeriodId(), acctIds);
                }
            }
        }
    }

    /**
     * preBal holds the period amounts stored before recalculation and must not be null, since it
     * is read at once. Rows then move by the difference between the new and stored amounts rather
     * than by the full log amounts as in dealNext.
     */
    @Override
    protected void recalDealNext(long periodId, BalanceLog logData, Iterator<BalanceData> balIt,
        AbstractCalculator<BalanceData, BalanceLog, BalanceKey>.Params params, BalanceData preBal) {
        // 差额 = 日志金额 - 余额表的日志金额
        BigDecimal diffDebitfor = logData.getDebitFor().subtract(preBal.getDebitFor());
        BigDecimal diffDebitlocal = logData.getDebitLocal().subtract(preBal.getDebitLocal());
        BigDecimal diffDebitqty = logData.getDebitQty().subtract(preBal.getDebitQty());
        BigDecimal diffCreditfor = logData.getCreditFor().subtract(preBal.getCreditFor());
        BigDecimal diffCreditlocal = logData.getCreditLocal().subtract(preBal.getCreditLocal());
        BigDecimal diffCreditqty = logData.getCreditQty().subtract(preBal.getCreditQty());

        // 差额净额 = 借方差额 - 贷方差额
        BigDecimal difffor = diffDebitfor.subtract(diffCreditfor);
        BigDecimal difflocal = diffDebitlocal.subtract(diffCreditlocal);
        BigDecimal diffqty = diffDebitqty.subtract(diffCreditqty);

        // Example: stored debit 100 and credit 40, new debit 150 and credit 40 give a debit
        // difference of 50 and a credit difference of 0, so opening and closing of each row rise
        // by 50 and, in the same year bucket, year-to-date debit rises by 50.
        while (balIt.hasNext()) {
            BalanceData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList<>();
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // Year-to-date columns receive the per-side differences here, not the raw log amounts.
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                param.add(diffDebitfor);
                param.add(diffCreditfor);
                param.add(diffDebitlocal);
                param.add(diffCreditlocal);
                param.add(diffDebitqty);
                param.add(diffCreditqty);
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            } else {
                param.add(balId);
                params.addUpdateLaterYBalParam(param.toArray());
            }
            // Records the last row in the same way as dealNext.
            if (!balIt.hasNext()) {
                Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
                if (acct == null) {
                    acct = new HashMap<>(10);
                    ThreadCache.put(VER_BAL_ACCT, acct);
                }
                String key = bal.getOrgId() + "-" + bal.getBtId() + "-" + bal.getAccountTableId();
                if (acct.containsKey(key)) {
                    long pId = bal.getPeriodId();
                    Map<Long, List<Long>> map = acct.get(key);
                    List<Long> acctIds = map.computeIfAbsent(pId, k -> new ArrayList<>());
                    acctIds.add(bal.getAcctId());
                } else {
                    Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
                    List<Long> acctIds = new ArrayList<>(10);
                    acctIds.add(bal.getAcctId());
                    map.put(bal.getPeriodId(), acctIds);
                }
            }
        }
    }

    /**
     * Hands the account map gathered in this thread by putCache, dealNext and recalDealNext to
     * BalanceVersionBalCal with true as the second argument; unlike those methods it does not
     * create the map when absent.
     */
    @Override
    protected void updateVerBalance() {
        Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
        AbstractCalculatorVersionBal bal = new BalanceVersionBalCal();
        bal.updateBal(acct, true);
    }

    /**
     * Records one balance row's account under a key from BalanceTransferUtils and the row's
     * period; the map is created on first use and kept in ThreadCache for updateVerBalance.
     */
    @Override
    protected void putCache(BalanceData bal) {
        Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
        if (acct == null) {
            acct = new HashMap<>(10);
            ThreadCache.put(VER_BAL_ACCT, acct);
        }
        String key = BalanceTransferUtils.getBalTranferKey(bal.getOrgId(), bal.getBtId(), bal.getAccountTableId());
        // Both branches leave the same shape, a per-period list that grows by one account id per
        // call, so repeated calls can add the same id more than once.
        if (acct.containsKey(key)) {
            long periodId = bal.getPeriodId();
            Map<Long, List<Long>> map = acct.get(key);
            List<Long> acctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>());
            acctIds.add(bal.getAcctId());
        } else {
            Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> acctIds = new ArrayList<>(10);
            acctIds.add(bal.getAcctId());
            map.put(bal.getPeriodId(), acctIds);
        }
    }

    /**
     * Records the account of a balance key for the given org, book type and period, using the same
     * key builder as the other overload.
     */
    @Override
    protected void putCache(BalanceLog log, BalanceKey bk, long orgId, long btId, long periodId) {
        Map<String, Map<Long, List<Long>>> acct = (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
        if (acct == null) {
            acct = new HashMap<>(10);
            ThreadCache.put(VER_BAL_ACCT, acct);
        }
        String key = BalanceTransferUtils.getBalTranferKey(orgId, btId, bk.getAccountTableId());
        if (acct.containsKey(key)) {
            Map<Long, List<Long>> map = acct.get(key);
            List<Long> acctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>());
            acctIds.add(bk.getAccountId());
        } else {
            Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> acctIds = new ArrayList<>(10);
            acctIds.add(bk.getAccountId());
            map.put(periodId, acctIds);
        }
    }

    /**
     * Runs the unfiltered voucher query under the name queryVoucher; the three values from
     * getBillParams fill BILL_SQL's org, book type and period placeholders.
     */
    @Override
    protected DataSet getBillDataSet(long orgId, long bookTypeId, long periodId) {
        return DB.queryDataSet("queryVoucher", gl, getBillSql(orgId), getBillParams(orgId, bookTypeId, periodId));
    }

    /**
     * Sort columns follow the key order without the account table, with the comassist columns
     * placed before the measure unit.
     */
    @Override
    protected String[] getOrderBy() {
        String orderBy = String.format("faccountid,fcurrencyid,fassgrpid,%1$s fmeasureunitid", getComassistField());
        return orderBy.split(",");
    }

    @Override
    protected String getTab() {
        return "T_GL_BALANCE";
    }

    @Override
    protected String getLogTab() {
        return "T_GL_BALANCE_LOG";
    }

    @Override
    protected String getLogSql() {
        return String.format(LOG_SQL, getComassistField());
    }

    /**
     * reCal selects the statement that overwrites every amount; otherwise deltas are added.
     */
    @Override
    protected String getUpdBalSql(boolean reCal) {
        if (reCal) {
            return RE_UPD_BAL_AMT_SQL;
        } else {
            return UPD_BAL_AMT_SQL;
        }
    }

    /**
     * Fills both the comassist column list and its matching extra placeholders.
     */
    @Override
    protected String getInsertBalSql() {
        return String.format(INSERT_BAL_SQL, getComassistField(), getDynparam());
    }

    @Override
    protected String getUpdCurrYBalSql() {
        return UPD_CURR_Y_BAL_SQL;
    }

    @Override
    protected String getUpdLaterYBalSql() {
        return UPD_LATER_Y_BAL_SQL;
    }

    protected String getBillSql(long orgId) {
        return String.format(BILL_SQL, getComassistField());
    }

    /**
     * Builds the account-filtered query with one placeholder per account. Example: size 3 gives
     * "in (?" plus ",?" twice and ")", that is in (?,?,?); size must equal the number of ids bound
     * by getBillParams, and a size below 1 still leaves one placeholder.
     */
    @Override
    protected String getBillSqlAccount(long orgId, int size, boolean enhanceEntryFilter) {
        StringBuilder sb =
            enhanceEntryFilter ? new StringBuilder(BILL_SQL_ACCOUNT_BEGIN_ENHANCE) : new StringBuilder(BILL_SQL_ACCOUNT_BEGIN);
        for (int i = 1; i < size; i++) {
            sb.append(",").append("?");
        }
        sb.append(BILL_SQL_ACCOUNT_END);
        String sql = sb.toString();
        return String.format(sql, getComassistField());
    }

    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId) {
        return new Object[] {orgId, bookTypeId, periodId};
    }

    /**
     * Binds org, book type and period, then entry org and entry period when enhanceEntryFilter is
     * true, then the account master ids in the set's iteration order, matching the placeholder
     * order of the chosen account query.
     */
    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterids, boolean enhanceEntryFilter) {
        List<Object> paramList = new ArrayList<>(accountMasterids.size() + 3);
        paramList.addAll(Arrays.asList(orgId, bookTypeId, periodId));
        if (enhanceEntryFilter) {
            paramList.add(orgId);
            paramList.add(periodId);
        }
        paramList.addAll(accountMasterids);
        return paramList.toArray();
    }

    /**
     * True when every opening amount is zero and every year-to-date total plus this log's amount
     * is zero; compareTo ignores scale, so 0.00 counts as zero. Closing and stored period amounts
     * are not checked.
     */
    @Override
    protected boolean isBalZero(BalanceData bal, BalanceLog logData) {
        return bal.getBeginFor().compareTo(BigDecimal.ZERO) == 0 && bal.getBeginLocal().compareTo(BigDecimal.ZERO) == 0
            && bal.getBeginQty().compareTo(BigDecimal.ZERO) == 0
            && bal.getYearCreditFor().add(logData.getCreditFor()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearCreditLocal().add(logData.getCreditLocal()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearCreditQty().add(logData.getCreditQty()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearDebitFor().add(logData.getDebitFor()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearDebitLocal().add(logData.getDebitLocal()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearDebitQty().add(logData.getDebitQty()).compareTo(BigDecimal.ZERO) == 0;
    }
}
