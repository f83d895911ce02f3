/*
 * Deletes general-ledger balance rows for the new account table's accounts, from the context
 * period onward, and records which periods those rows covered. handle converts the account ids to
 * master ids and sends them to dbExecute in batches of up to 2000, as a comma-joined id list. For
 * each batch, dbExecute first adds the distinct matching period ids to a shared sorted set and
 * then deletes the same rows, so the query must run before the delete. Finally the context period
 * is added and the set is stored on the context as its future periods.
 */
package kd.fi.gl.accountref.transferbal;

import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;

public class UnFutureVoucherBalanceHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        // Balance rows are matched on account master ids, so ids are converted first; accounts
        // sharing one master id collapse to a single entry in the set.
        Set<Long> newAccountIdSet = getAccountMasterIds(context.getAcctTblRef().getNewAccountIdSet());
        int i = 0;
        int sqlBatchSize = 2000;
        Set<Long> tmpIdSet = new HashSet<>(sqlBatchSize);
        int size = newAccountIdSet.size();
        Set<Long> periodIds = new TreeSet<>();
        for (Long oid : newAccountIdSet) {
            i++;
            tmpIdSet.add(oid);
            // A batch is flushed every 2000 ids and once more at the last id: 4500 ids give
            // batches of 2000, 2000 and 500. With no ids nothing is queried or deleted.
            if ((i % sqlBatchSize == 0) || (i == size)) {
                StringJoiner newStr = new StringJoiner(",");
                for (Long newAcctId : tmpIdSet) {
                    newStr.add(newAcctId.toString());
                }
                String accstr = newStr.toString();
                dbExecute(context, periodIds, accstr);
                tmpIdSet.clear();
            }
        }
        // Added even when no balance row matched, so the stored set always holds at least the
        // context period.
        periodIds.add(context.getPeriodId());
        context.setFuturePeriodIds(periodIds);
    }

    private void dbExecute(SingleAccountRefContext context, Set<Long> periodIds, String accstr) {
        // Reads the periods before the delete below removes the rows they come from.
        DB.query(DBRoute.of("gl"),
                "select distinct fperiodid from T_GL_BALANCE where forgid= ? and fbooktypeid=? and fperiodid >= ? and faccountid in ("
                        + accstr + ") order by fperiodid asc ",
                new Object[] { context.getOrgId(), context.getBookTypeId(), context.getPeriodId() }, r -> {
                    while (r.next()) {
                        periodIds.add(r.getLong("fperiodid"));
                    }
                    return null;
                });
        DB.execute(DBRoute.of("gl"),
                "delete from T_GL_BALANCE where forgid= ? and fbooktypeid=? and fperiodid >= ? and faccountid in ("
                        + accstr + ")  ",
                new Object[] { context.getOrgId(), context.getBookTypeId(), context.getPeriodId() });
    }

    private Set<Long> getAccountMasterIds(Set<Long> accountIds) {
        Set<Long> acctMasterIdSet = new HashSet<>(1024);
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account",
                "bd_accountview", "id,masterid", new QFilter[] { new QFilter("id", "in", accountIds) }, null)) {
            for (Row row : acctSet) {
                acctMasterIdSet.add(row.getLong("masterid"));
            }
        }
        return acctMasterIdSet;
    }

}
