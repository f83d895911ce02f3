/*
 * Runs before the upgrade SQL and recomputes amortamount for gl_voucheramortacheme records that
 * match famortstyle '4' and famortstatus '2'. doUpgrade pages through ids in ascending order:
 * getEndIndex finds the largest id of the next page of up to 3000 rows. batchUpdate then loads and
 * saves records whose id falls in that page's range. Any exception is caught and returned as a
 * failed result; no transaction is opened here.
 */
package kd.fi.gl.upgradeservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

public class AmortCustomUpgradeService implements IUpgradeService {
    private static final int BATCH_SIZE = 3000;
    private static final DBRoute FI = DBRoute.of("fi");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            doUpgrade();
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(GLUtil.printError(e));
            result.setSuccess(false);
        }
        return result;
    }

    private void doUpgrade() {
        int count = 0;
        long startIndex = 0L;
        // The page count is capped by the system property, 50000 by default, read again on every
        // pass; a non-numeric value throws and the run is reported as failed.
        while (count < Integer.parseInt(AppHelper.getSystemProperty("prop.fi.gl.customamort.upgrade.maxbatch", "50000"))) {
            count++;
            long endIndex = getEndIndex(startIndex);
            // MAX over an empty subquery returns one row holding NULL, which getLong reads as 0,
            // so 0 means no ids remain after startIndex.
            if (endIndex <= 0L) {
                return;
            }
            batchUpdate(startIndex, endIndex);
            // The next page starts after this page's largest id, because getEndIndex filters with
            // fid > ?.
            startIndex = endIndex;
        }
    }

    private void batchUpdate(long startIndex, long endIndex) {
        QFBuilder qfBuilder = new QFBuilder();
        // The half-open range (startIndex, endIndex] plus the same style and status conditions
        // select exactly the rows getEndIndex counted for this page.
        qfBuilder.add("id", ">", startIndex).add("id", "<=", endIndex)
            .add("amortstyle", "=", "4").add("status", "=", "2");
        DynamicObject[] amorts = BusinessDataServiceHelper.load("gl_voucheramortacheme",
            "amortamount,policies.period,custompolicies.camount,custompolicies.cperiod,totalamount,status",
            qfBuilder.toArray());
        for (DynamicObject dyn : amorts) {
            BigDecimal total = BigDecimal.ZERO;
            List<Long> periods = (List<Long>) dyn.getDynamicObjectCollection("policies").stream().map(x -> x.getLong("period_id")).collect(Collectors.toList());
            for (DynamicObject row : dyn.getDynamicObjectCollection("custompolicies")) {
                // Only custom rows whose period also appears in policies are summed; with policy
                // periods {A, B} and custom rows A:100 and C:50, the total is 100.
                if (periods.contains(row.getLong("cperiod_id"))) {
                    total = total.add(row.getBigDecimal("camount"));
                }
            }
            dyn.set("amortamount", total);
            // compareTo ignores scale, so 100.00 matches 100; status becomes "3" only on an exact
            // match and is left unchanged otherwise.
            if (total.compareTo(dyn.getBigDecimal("totalamount")) == 0) {
                dyn.set("status", "3");
            }
        }
        SaveServiceHelper.save(amorts);
    }

    private long getEndIndex(long startIndex) {
        // The inner TOP 3000 ordered by fid takes at most 3000 ids after startIndex, and MAX of
        // those marks where this page ends.
        return DB.query(FI,
            "select max(fid) fid from(select top 3000 fid from t_gl_voucheramortscheme where fid > ? and famortstyle='4' and famortstatus='2' order by fid asc) a",
            new Object[]{ startIndex },
            resultSet -> resultSet.next() ? resultSet.getLong("fid") : 0L);
    }

}
