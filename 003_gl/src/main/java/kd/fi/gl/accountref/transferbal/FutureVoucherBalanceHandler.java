/*
 * Finds the general ledger balance rows of the context's old accounts and deletes them. The rows
 * are taken from the context's org and book type, in the context's period and every later period.
 * The old account ids are first mapped to their master ids. The ids are then handled in batches of
 * at most 2000, and each batch reads the affected period ids before deleting those rows. The
 * collected period ids, plus the context period, are stored on the context as its future periods.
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

public class FutureVoucherBalanceHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {

        // The balance table's account column is compared with master ids, so the context's account
        // view ids are converted to masterid values first.
        Set<Long> oldAccountIdSet = getAccountMasterIds(context.getOldAccountIds());
        int i = 0;
        int sqlBatchSize = 2000;
        Set<Long> tmpIdSet = new HashSet<>(sqlBatchSize);
        int size = oldAccountIdSet.size();
        // A TreeSet sorts the period ids and removes duplicates across all batches.
        Set<Long> periodIds = new TreeSet<>();
        for (Long oid : oldAccountIdSet) {
            i++;
            tmpIdSet.add(oid);
            // This flushes on every full batch and on the last id. For example, 4500 ids flush at
            // 2000, 4000 and 4500. An empty set never enters the loop, so no SQL runs.
            if (i % sqlBatchSize == 0 || i == size) {
                StringJoiner oldStr = new StringJoiner(",");
                for (Long oldAcctId : tmpIdSet) {
                    oldStr.add(oldAcctId.toString());
                }
                String accstr = oldStr.toString();
                dbExecute(context, periodIds, accstr);
                tmpIdSet.clear();
            }
        }
        // The context period is always included, even when no balance rows matched.
        periodIds.add(context.getPeriodId());
        context.setFuturePeriodIds(periodIds);
    }

    /**
     * The select must run before the delete, because the periods are read from the very rows the
     * delete removes.
     */
    private void dbExecute(SingleAccountRefContext context, Set<Long> periodIds, String accstr) {
        // 查询需要设置为参与计算的未来会计期间
        DB.query(DBRoute.of("gl"),
                "select distinct fperiodid from T_GL_BALANCE where forgid= ? and fbooktypeid=? and fperiodid >= ? " +
                        "and faccountid in (" + accstr + ") order by fperiodid asc ",
                new Object[]{context.getOrgId(), context.getBookTypeId(), context.getPeriodId()}, r -> {
                    while (r.next()) {
                        periodIds.add(r.getLong("fperiodid"));
                    }
                    return null;
                });

        DB.execute(DBRoute.of("gl"),
                "delete from T_GL_BALANCE where forgid= ? and fbooktypeid=? and fperiodid >= ? " +
                        "and faccountid in (" + accstr + ")  ",
                new Object[]{context.getOrgId(), context.getBookTypeId(), context.getPeriodId()});
    }

    /**
     * Returns the masterid of each bd_accountview row whose id is in the given set. Ids with no
     * matching view row contribute nothing.
     */
    private Set<Long> getAccountMasterIds(Set<Long> accountIds) {
        Set<Long> acctMasterIdSet = new HashSet<>(1024);
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                "id,masterid", new QFilter[]{new QFilter("id", "in", accountIds)}, null)) {
            for (Row row : acctSet) {
                acctMasterIdSet.add(row.getLong("masterid"));
            }
        }
        return acctMasterIdSet;
    }

}
