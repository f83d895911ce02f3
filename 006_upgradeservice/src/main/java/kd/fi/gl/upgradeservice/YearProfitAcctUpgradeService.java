/*
 * Copies a year-profit account from profit-and-loss transfer programs onto account books inside
 * one new transaction. The grouped query picks the largest FYEARPROFITACCT per organization and
 * book, each result row becomes one parameter set, and a single batch update writes them to
 * T_BD_ACCOUNTBOOKS. Any exception marks the transaction for rollback and yields a failure result
 * with the exception message.
 */
package kd.fi.gl.upgradeservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 同一组织账簿下多个结转方案的年利润科目不一致时，取其中最大的一个升级为账簿上的年利润科目。
 */
public class YearProfitAcctUpgradeService implements IUpgradeService{
    private static final String QUERY_TRANS_PL_PROGRAM = "SELECT FORGID, FBOOKID, MAX(FYEARPROFITACCT) AS FYEARPROFITACCT FROM T_GL_TRANSPLPROGRAM GROUP BY FORGID, "
            + "FBOOKID;";
    private static final String UPDATE_ACCOUNT_BOOK = "UPDATE T_BD_ACCOUNTBOOKS SET FYEARPROFITACCTID = ? WHERE FORGID = ? AND FBOOKSTYPEID = ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        TXHandle handle = TX.requiresNew();
        try {
            DBRoute gl = DBRoute.of("gl");
            List<Object[]> updateBookParams = DB.query(gl, QUERY_TRANS_PL_PROGRAM, new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws Exception {
                    List<Object[]> result = new ArrayList<>(16);
                    while (rs.next()) {
                        // Array order follows the placeholders of UPDATE_ACCOUNT_BOOK: account,
                        // organization, then the book id matched against FBOOKSTYPEID.
                        Object[] params = new Object[3];
                        params[0] = rs.getLong("fyearprofitacct");
                        params[1] = rs.getLong("forgid");
                        params[2] = rs.getLong("fbookid");
                        result.add(params);
                    }

                    return result;
                }
            });
            // With no program rows nothing is updated, and the result is still success, with no
            // log text.
            if (updateBookParams != null && !updateBookParams.isEmpty()) {
                int[] exeRes = DB.executeBatch(gl, UPDATE_ACCOUNT_BOOK, updateBookParams);
                // The count is the number of parameter sets in the batch, one per organization and
                // book pair, not a count of changed rows.
                result.setLog("year profit account update success count: " + exeRes.length);
            }
            result.setSuccess(true);
        }catch (Exception ex){
            result.setSuccess(false);
            result.setErrorInfo(ex.getMessage());
            result.setLog("year profit account update faild :" + ex.getMessage());
            handle.markRollback();
        }finally {
            // The handle is closed on both the success and the rollback path.
            handle.close();
        }

        return result;
    }


}
