/*
 * Runs after the upgrade SQL and adds missing rows to t_bd_glrefaporgs and t_bd_glrefcasorgs for
 * every account book in t_bd_accountbooks. It reads each book's org, the org ids each book already
 * has in both tables, and the biz-org mapping rows for those orgs. For each book it gathers
 * related org ids from OrgUnitServiceHelper, plus mapped biz orgs for ap, and removes those
 * already present. The remaining pairs are inserted in batches with generated keys, all inside one
 * new transaction that is rolled back if any step throws.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.gl.util.GLUtil;

public class AccountBookUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(AccountBookUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // requiresNew gives the work its own transaction, so a failure rolls back the inserts into
        // both tables together; the handle closes when the method returns.
        try (TXHandle txHandle = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            try {
                upgrade();
                result.setSuccess(true);
            } catch (Exception e) {
                txHandle.markRollback();
                result.setErrorInfo(GLUtil.printError(e));
                result.setSuccess(false);
            }
            return result;
        }
    }

    /**
     * 查询所有账簿ID及其对应的核算组织，根据核算组织去查询业务组织、内部交易组织、收款组织和付款组织，
     * 再查询账簿中已经存在的业务组织、内部交易组织、收款组织和付款组织，取两者差集。
     * 将差集中未包含的业务组织、内部交易组织、收款组织和付款组织添加到账簿的对应分录中（重复的不添加）
     */
    private static void upgrade() {
        // 查询所有账簿ID及其对应的核算组织
        DBRoute fi = DBRoute.of("fi");
        // Keys are book ids and values are their org ids; if a fid appeared twice, the later row
        // would replace the earlier one.
        DataSet bookDS = DB.queryDataSet(AccountBookUpgradeService.class.getName(), fi, "select fid, forgid from t_bd_accountbooks");
        Map<Long, Long> id2org = new HashMap<>();
        for (Row row : bookDS) {
            id2org.put(row.getLong("fid"), row.getLong("forgid"));
        }

        // With no books there is nothing to compare, and returning here keeps the IN list built
        // from orgIds below from being empty.
        if (id2org.isEmpty()) {
            return;
        }

        // 账簿已有的付款组织
        DataSet refApOrgDS = DB.queryDataSet(AccountBookUpgradeService.class.getName(), fi, "select fid, fbasedataid from t_bd_glrefaporgs");
        Map<Long, Set<Long>> id2apOrgs = new HashMap<>();
        for (Row row : refApOrgDS) {
            // Groups fbasedataid values per book into a set, so duplicate rows collapse; rows
            // (1,5), (1,5), (1,7) give 1 -> {5,7}.
            id2apOrgs.compute(row.getLong("fid"), (k, v) -> {
                if (null == v) {
                    v = new HashSet<>();
                }
                v.add(row.getLong("fbasedataid"));
                return v;
            });
        }

        // 账簿已有的收款组织
        DataSet refCasOrgDS = DB.queryDataSet(AccountBookUpgradeService.class.getName(), fi, "select fid, fbasedataid from t_bd_glrefcasorgs");
        Map<Long, Set<Long>> id2casOrgs = new HashMap<>();
        for (Row row : refCasOrgDS) {
            id2casOrgs.compute(row.getLong("fid"), (k, v) -> {
                if (null == v) {
                    v = new HashSet<>();
                }
                v.add(row.getLong("fbasedataid"));
                return v;
            });
        }

        // 组织->业务组织 的映射
        Set<Long> orgIds = new HashSet<>(id2org.values());
        if (orgIds.isEmpty()) {
            return;
        }
        logger.info("kd.fi.gl.upgradeservice.AccountBookUpgradeService#upgrade:执行sql：[select fbizorgid, fbizacctorgid from " +
                "t_bd_accountingsys_bizorg where fbizacctorgid in (" + StringUtils.join(orgIds.toArray(), ",") + ")]");
        // The IN list is the book org ids joined with commas, so the result is keyed by the
        // accounting org each biz org belongs to.
        DataSet bizOrgDS = DB.queryDataSet(AccountBookUpgradeService.class.getName(), fi, "select fbizorgid, fbizacctorgid from " +
                "t_bd_accountingsys_bizorg where fbizacctorgid in (" + StringUtils.join(orgIds.toArray(), ",") + ")");
        Map<Long, Set<Long>> org2bizOrgs = new HashMap<>();
        for (Row row : bizOrgDS) {
            org2bizOrgs.compute(row.getLong("fbizacctorgid"), (k, v) -> {
                if (null == v) {
                    v = new HashSet<>();
                }
                v.add(row.getLong("fbizorgid"));
                return v;
            });
        }

        // 需要新增的财务与业务多组织
        List<Object[]> apParams = new ArrayList<>();
        List<Object[]> casParams = new ArrayList<>();
        // These two sets are reused for every book and cleared at the top of the loop; each param
        // array copies the id, so clearing does not touch rows already queued.
        Set<Long> ap = new HashSet<>();
        Set<Long> cas = new HashSet<>();
        for (Map.Entry<Long, Long> row : id2org.entrySet()) {
            ap.clear();
            cas.clear();
            Long id = row.getKey();
            Long orgId = row.getValue();

            // 内部交易组织的数据需要再过滤一次，就将取当前账簿已经存在的差集
            cas.addAll(OrgUnitServiceHelper.getFromOrgs("10", orgId, "08", false));
            cas.addAll(OrgUnitServiceHelper.getAllToOrg("10", "08", orgId, false));
            if (!cas.isEmpty()) {
                Set<Long> casOrgs = id2casOrgs.get(id);
                if (!Objects.isNull(casOrgs)) {
                    // Subtracting ids the book already has means rerunning the upgrade inserts
                    // nothing twice for the same book.
                    cas.removeAll(casOrgs);
                }
            }

            // 业务组织的数据需要再判断一次
            ap.addAll(OrgUnitServiceHelper.getFromOrgs("10", orgId, "10", false));
            ap.addAll(OrgUnitServiceHelper.getAllToOrg("10", "10", orgId, false));
            // ap also receives every biz org that t_bd_accountingsys_bizorg maps to this org, on
            // top of the helper results.
            Set<Long> bizOrgs = org2bizOrgs.get(orgId);
            if (!Objects.isNull(bizOrgs)) {
                ap.addAll(bizOrgs);
            }

            // 再判断一次应付应收
            if (!ap.isEmpty()) {
                Set<Long> apOrgs = id2apOrgs.get(id);
                if (!Objects.isNull(apOrgs)) {
                    ap.removeAll(apOrgs);
                }
            }
            for (Long casOrgId : cas) {
                // The null first slot reserves the primary key, filled later; the slot order (key,
                // book id, org id) must match the table's column order, because the insert lists
                // no columns.
                casParams.add(new Object[]{ null, id, casOrgId });
            }
            for (Long apOrgId : ap) {
                apParams.add(new Object[]{ null, id, apOrgId });
            }
        }

        // 获取数据库主键，赋值
        if (!apParams.isEmpty()) {
            // One generated key per queued row, assigned by index, so apParams[i] gets apPks[i].
            long[] apPks = DB.genLongIds("t_bd_glrefaporgs", apParams.size());
            for (int i = 0 ; i < apParams.size() ; i++) {
                apParams.get(i)[0] = apPks[i];
            }
            DB.executeBatch(fi, "insert t_bd_glrefaporgs values(?,?,?)", apParams);
        }

        if (!casParams.isEmpty()) {
            long[] casPks = DB.genLongIds("t_bd_glrefcasorgs", casParams.size());
            for (int i = 0 ; i < casParams.size() ; i++) {
                casParams.get(i)[0] = casPks[i];
            }
            DB.executeBatch(fi, "insert t_bd_glrefcasorgs values(?,?,?)", casParams);
        }
    }

}
