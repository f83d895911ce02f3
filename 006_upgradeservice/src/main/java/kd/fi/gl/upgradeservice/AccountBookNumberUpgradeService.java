/*
 * Fills in missing account book numbers before the upgrade SQL runs. It queries gl_accountbook
 * rows whose number equals a single space and gives each blank one the value
 * orgNumber@bookstypeNumber. The updates are batched against t_bd_accountbooks in a new
 * transaction, which is rolled back with the error reported if anything throws. On success, the
 * summed update count is written to the result log.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 处理补充账簿编码。
 */
public class AccountBookNumberUpgradeService implements IUpgradeService {

    private static final String UPDATE_SQL = "UPDATE t_bd_accountbooks SET fnumber = ? WHERE fid = ?;";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String releaseName, String phase, String sqlName) {
        try (TXHandle requiresNew = TX.requiresNew()) {
            UpgradeResult upgradeResult = new UpgradeResult();
            try {
                int count = updateAccountBookNumber();
                upgradeResult.setSuccess(true);
                // 更新%s  AccountBookNumberUpgradeService_0
                upgradeResult.setLog(String.format(ResManager.loadKDString("更新%s AccountBookNumberUpgradeService_0", "AccountBookNumberUpgrade_0", "fi-gl-upgradeservice", new Object[0]), count));
            } catch (Exception ex) {
                requiresNew.markRollback();
                upgradeResult.setErrorInfo(GLUtil.printError(ex));
                upgradeResult.setSuccess(false);
            }
            return upgradeResult;
        }
    }

    private int updateAccountBookNumber() {
        int rows = 0;
        DBRoute gl = DBRoute.of("fi");
        List<Object[]> params;
        try (DataSet accountBookDs = QueryServiceHelper.queryDataSet("AccountBookNumberUpgradeService.queryAccountBook",
                "gl_accountbook", "id,number accountBookNumber,org.number orgNumber,bookstype.number bookstypeNumber", new QFilter[]{new QFilter("number", "=", " ")}, null)) {
            // The list capacity comes from a count over a copy, so accountBookDs itself can still
            // be iterated.
            params = new ArrayList<>(accountBookDs.copy().count("id", true));

            Iterator<Row> iter = accountBookDs.iterator();
            while (iter != null && iter.hasNext()) {
                Row row = iter.next();
                Long accountBookId = row.getLong("id");
                String accountBookNumber = row.getString("accountBookNumber");
                // A null org or books-type number becomes empty. For example, org "1001" with no
                // books type yields "1001@".
                String orgNumber = row.getString("orgNumber") != null ? row.getString("orgNumber") : "";
                String bookstypeNumber = row.getString("bookstypeNumber") != null ? row.getString("bookstypeNumber") : "";
                // Only rows whose number is still blank are queued, so a row the filter returns
                // with a real number is left unchanged.
                if (StringUtils.isBlank(accountBookNumber)) {
                    accountBookNumber = orgNumber + "@" + bookstypeNumber;
                    params.add(new Object[]{accountBookNumber, accountBookId});
                }
            }

        }
        // The update runs after try-with-resources has closed the DataSet, using only the
        // collected parameters.
        if (!CollectionUtils.isEmpty(params)) {
            int[] executeBatch = DB.executeBatch(gl,
                    UPDATE_SQL, params);
            // Sums the per-statement counts from the batch. For example, [1,1,0] gives 2.
            for (int i : executeBatch) {
                rows += i;
            }
        }
        return rows;
    }
}
