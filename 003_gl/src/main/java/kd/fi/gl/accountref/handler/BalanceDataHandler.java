/*
 * Loads into the shared context the balances a transfer works on, using two queries on
 * T_GL_BALANCE filtered by org, books type, account table and account master ids. The first query
 * gets the old accounts' rows valid in the previous period; the second gets the new accounts' rows
 * ending after the transfer period. Account ids are turned into master ids through bd_accountview
 * first, and the old rows get their old account id back from the account cache. When no old master
 * id is found, the context is closed and nothing is loaded.
 */
package kd.fi.gl.accountref.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

/**
 * 科目余额数据加载: the old accounts' balances valid in the period before the transfer (to be carried
 * over), and the new accounts' balances valid in or starting after the transfer period, by balance key.
 * Balance rows hold the account master id and cover the periods [fperiodid, fendperiodid).
 */
public class BalanceDataHandler extends AbstractBalDataHandler {

    /**
     * The statement ends with AND so callers can append a period condition. faccountid holds the
     * account master id, not the account id.
     */
    protected static final String SELECT_SQL = "SELECT fid,fperiodid,fendperiodid,faccountid,fcurrencyid,fassgrpid,fmeasureunitid,"
            + "fbeginfor,fbeginlocal,fbeginqty,fyeardebitfor,fyeardebitlocal,fyeardebitqty,fyearcreditfor,fyearcreditlocal,fyearcreditqty,"
            + "fendfor,fendlocal,fendqty FROM T_GL_BALANCE WHERE forgid=? AND fbooktypeid=? AND faccounttableid=? AND ";

    @Override
    public void handle(SingleAccountRefContext context) {
        Set<Long> oldMasterIds = getMasterIds(context.getOldAccountIds());
        // With nothing to carry, closing the context ends the chain of steps.
        if (oldMasterIds.isEmpty()) {
            context.setClosed(true);
            return;
        }
        // A row is valid in a period p when fperiodid <= p < fendperiodid, the end being
        // exclusive. Example: a row with fperiodid 3 and fendperiodid 7 covers periods 3 to 6.
        Long prePeriodId = context.getPrePeriodId();
        // 旧科目上期余额
        query(context, context.getAcctTblRef().getOldAccountTableId(), "fperiodid<=? AND fendperiodid>?",
                new Object[] { prePeriodId, prePeriodId }, oldMasterIds, balData -> {
                    // Rows hold master ids only, so the old account id is looked up to let the
                    // transfer map it to a new account.
                    balData.setAcctPKId(context.getAccountCache().getOldAccountId(balData.getAcctMasterId()));
                    context.addOldBalData(balData);
                });
        // 新科目本期及以后已存在的余额
        Set<Long> newAccountIds = new HashSet<>(INIT_CAPACITY);
        // New account ids come from the table reference; old accounts without a mapping add none.
        for (Long oldId : context.getOldAccountIds()) {
            Long newId = context.getAcctTblRef().getNewAccountId(oldId);
            if (newId != null) {
                newAccountIds.add(newId);
            }
        }
        Long periodId = context.getPeriodId();
        // The condition fendperiodid > period selects the rows covering the transfer period and
        // all later rows.
        query(context, context.getAcctTblRef().getNewAccountTableId(), "fendperiodid>?", new Object[] { periodId },
                getMasterIds(newAccountIds), balData -> {
                    String balKey = getBalKey(balData);
                    context.addExistNewAcctBalDatas(balKey, balData);
                    // A row starting after the transfer period marks its key as having future
                    // rows.
                    if (balData.getPeriodId() > periodId) {
                        context.addExistsFutureBalKey(balKey);
                    }
                });
    }

    /**
     * The key combines master id, currency, assist group and measure unit. Rows with equal parts
     * share one key, which is how transfer rows are summed and matched to existing rows.
     */
    public static String getBalKey(BalData balData) {
        return BalanceTransferUtils.getAccountBalanceKey(balData.getAcctMasterId(), balData.getCurrencyId(),
                balData.getAssgrpId(), balData.getMeasureUnitId());
    }

    protected void query(SingleAccountRefContext context, long accountTableId, String periodCond, Object[] periodParams,
                         Collection<Long> masterIds, Consumer<BalData> consumer) {
        // An empty IN list would be invalid SQL, so no query runs.
        if (masterIds.isEmpty()) {
            return;
        }
        // The parameter order must follow the placeholders: org, books type, table, the period
        // parameters, then one parameter per master id.
        List<Object> params = new ArrayList<>(masterIds.size() + 5);
        Collections.addAll(params, context.getOrgId(), context.getBookTypeId(), accountTableId);
        Collections.addAll(params, periodParams);
        params.addAll(masterIds);
        // ORDER BY fperiodid makes each key's list in the context ascend by period. The transfer
        // relies on this order to find covering and later rows.
        String sql = SELECT_SQL + periodCond + " AND faccountid IN (" + String.join(",", Collections.nCopies(masterIds.size(), "?"))
                + ") ORDER BY fperiodid";
        DB.query(gl, sql, params.toArray(), rs -> {
            while (rs.next()) {
                BalData balData = new BalData();
                balData.setId(rs.getLong("fid"));
                balData.setPeriodId(rs.getLong("fperiodid"));
                balData.setAcctMasterId(rs.getLong("faccountid"));
                balData.setCurrencyId(rs.getLong("fcurrencyid"));
                balData.setAssgrpId(rs.getLong("fassgrpid"));
                // Null amounts are read as zero so that add can sum them.
                balData.setMeasureUnitId(rs.getLong("fmeasureunitid")).setEndPeriodId(rs.getLong("fendperiodid"))
                        .setBeginFor(nz(rs.getBigDecimal("fbeginfor"))).setBeginLocal(nz(rs.getBigDecimal("fbeginlocal")))
                        .setBeginQty(nz(rs.getBigDecimal("fbeginqty")))
                        .setYearDebitFor(nz(rs.getBigDecimal("fyeardebitfor"))).setYearDebitLocal(nz(rs.getBigDecimal("fyeardebitlocal")))
                        .setYearDebitQty(nz(rs.getBigDecimal("fyeardebitqty")))
                        .setYearCreditFor(nz(rs.getBigDecimal("fyearcreditfor"))).setYearCreditLocal(nz(rs.getBigDecimal("fyearcreditlocal")))
                        .setYearCreditQty(nz(rs.getBigDecimal("fyearcreditqty")))
                        .setEndFor(nz(rs.getBigDecimal("fendfor"))).setEndLocal(nz(rs.getBigDecimal("fendlocal")))
                        .setEndQty(nz(rs.getBigDecimal("fendqty")));
                consumer.accept(balData);
            }
            return null;
        });
    }

    protected static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Null or empty input returns an empty set without a query. Duplicate master ids collapse in
     * the set.
     */
    protected Set<Long> getMasterIds(Set<Long> accountIds) {
        Set<Long> masterIds = new HashSet<>(INIT_CAPACITY);
        if (accountIds == null || accountIds.isEmpty()) {
            return masterIds;
        }
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview",
                "id,masterid", new QFilter[] { new QFilter(ID, "in", accountIds) }, null)) {
            for (Row row : acctSet) {
                masterIds.add(row.getLong(MASTERID));
            }
        }
        return masterIds;
    }
}
