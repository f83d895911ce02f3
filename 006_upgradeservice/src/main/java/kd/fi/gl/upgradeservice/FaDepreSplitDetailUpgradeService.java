/*
 * Adds a split-amount entry to each reconciliation data rule of one business app that lacks one.
 * upgrade reads that app's rule ids and the ids of rules that already hold an fa_depre_sum entry
 * whose expression tag is splitamount. It keeps the rules not in the second list and batch-inserts
 * one new t_ai_recdataruleentry row per kept rule. The hook runs upgrade inside a new transaction
 * that is rolled back on any exception.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * @Description fa折旧分摊数据规则自动建账数据补充升级服务
 */
public class FaDepreSplitDetailUpgradeService implements IUpgradeService {

    private static final String FA_APPID = "83bfebc800001aac";
    private static final String T_AI_RECDATARULEENTRY = "INSERT INTO t_ai_recdataruleentry (FID, FSEQ, FENTRYID, FDATATYPE, FBIZOBJ, FAMOUNTTYPE, FDETAILRULE, FDATAFILTER, FCOMMONFILTER, " +
            "FAMOUNT, FAMOUNTEXP, FAMOUNTEXP_TAG, FDISABLE, FDATAFILTERDESC, FDATAFILTER_TAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String BIZ_AMOUNTEXP = "fa_depre_sum_splitamount";
    private static final String algoKey = FaDepreSplitDetailUpgradeService.class.getName();

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle txHandle = TX.requiresNew()){
            UpgradeResult result = new UpgradeResult();
            try {
                upgrade();
                result.setSuccess(true);
            }catch (Exception e) {
                // Marking rollback before the handle closes undoes any inserted rows; the error is
                // reported in the result instead of being thrown.
                txHandle.markRollback();
                result.setErrorInfo(GLUtil.printError(e));
                result.setSuccess(false);
            }
            return result;
        }
    }

    /**
     * 升级规则实现
     */
    public void upgrade() {
        Set<Long> needUpdateIds = new HashSet<>();
        DBRoute route = new DBRoute("ai");
        String sql = "select fid from t_ai_recdatarule where fbizapp = '83bfebc800001aac'";
        // to_char turns the tag column into text so it can be compared with the literal; because
        // inserted rows carry the tag splitamount, a rerun finds them and inserts nothing.
        String esql = "select fid from t_ai_recdataruleentry where fbizobj = 'fa_depre_sum' and 'splitamount' = to_char(FAMOUNTEXP_TAG)";

        DataSet queryDataSet = DB.queryDataSet(algoKey, route, sql);
        DataSet excDataSet = DB.queryDataSet(algoKey, route, esql);
        List<Long> lsIds = new ArrayList<>();
        Iterator<Row> eds = excDataSet.iterator();
        while (eds.hasNext()) {
            Row next = eds.next();
            lsIds.add(next.getLong("fid"));
        }

        Iterator<Row> qds = queryDataSet.iterator();
        while (qds.hasNext()) {
            Row next = qds.next();
            if (!lsIds.contains(next.get("fid"))) {
                // A set keeps each rule id once even if the rule query returns it repeatedly.
                needUpdateIds.add(next.getLong("fid"));
            }
        }

        if (needUpdateIds.size() > 0) {
            List<Object[]> rs = new ArrayList<>(needUpdateIds.size());
            for (Long needUpdateId : needUpdateIds) {
                Long fid = needUpdateId;
                // Each new entry gets its own id generated for the entry table.
                long entryid = DBServiceHelper.genLongIds("t_ai_recdataruleentry", 1)[0];
                // Values follow the column order of the INSERT: sequence 13, data type "3",
                // disable 0, single spaces for text fields left blank, and a localized label in
                // the amount column.
                rs.add(new Object[]{fid, 13, entryid, "3", "fa_depre_sum",
                        731601043674138626L, " ", " ", 1068822656121622528L,
                        ResManager.loadKDString("分摊金额", "FaDepreSplitDetailUpgradeService_1", "fi-gl-upgradeservice"), " ", "splitamount", 0, " ", " "});
            }
            DB.executeBatch(route, T_AI_RECDATARULEENTRY, rs);
        }
    }
}
