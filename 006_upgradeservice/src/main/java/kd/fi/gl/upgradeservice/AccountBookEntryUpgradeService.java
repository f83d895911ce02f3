/*
 * Migrates per-book association rows from five legacy tables into two new header/child table
 * pairs, then checks the result, all inside one new transaction. afterExecuteSqlWithResult first
 * moves fa, ar and cal into t_bd_bookrelbizentry and its sub table, then moves ap and cas into
 * t_bd_bookrelorgentry and its sub table, and finally calls checkUpdateResult. Each migration
 * reads a legacy table and skips any fid that already has a header row for the same fapp. For each
 * remaining fid it inserts one header row, plus one child row per legacy fbasedataid.
 * getRelatePair gives each pairId its fapp value and legacy table, and both migration and
 * verification use it.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 总账账簿分录升级
 */
public class AccountBookEntryUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(AccountBookEntryUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String releaseName, String phase, String sqlName) {
        // The migrations and the check share this new transaction, so when any step throws, the
        // rows already inserted for earlier pairs are rolled back too.
        try (TXHandle requiresNew = TX.requiresNew()) {
            UpgradeResult upgradeResult = new UpgradeResult();
            try {
                upgradeRelateBookEntry();
                upgradeRelateOrgEntry();
                // Must run after both migrations, because it compares the new tables against the
                // legacy ones.
                checkUpdateResult();
                upgradeResult.setSuccess(true);

            } catch (Exception ex) {
                requiresNew.markRollback();
                upgradeResult.setErrorInfo(GLUtil.printError(ex));
                upgradeResult.setSuccess(false);
            }
            return upgradeResult;
        }
    }


    /**
     * 校验升级结果，如果有问题抛出异常
     */
    private static void checkUpdateResult() {

        Map<Long, List<Long>> faMap = getOldTableInfo("fa");
        boolean faOk = checkData(faMap, "fa");

        Map<Long, List<Long>> arMap = getOldTableInfo("ar");
        boolean arOk = checkData(arMap, "ar");

        Map<Long, List<Long>> calMap = getOldTableInfo("cal");
        boolean calOk = checkData(calMap, "cal");

        Map<Long, List<Long>> apMap = getOldTableInfo("ap");
        boolean apOk = checkData(apMap, "ap");

        Map<Long, List<Long>> casMap = getOldTableInfo("cas");
        boolean casOk = checkData(casMap, "cas");


        // checkData returns true when it finds a mismatch, so each flag is true on failure. One
        // mismatching pair is enough to throw, which sends control to the rollback in the caller.
        if (faOk || arOk || calOk || apOk || casOk) {
            logger.info("新表数据插入后，新旧表数据检查不通过！");
            throw new KDBizException(ResManager.loadKDString("新表数据插入后，新旧表数据检查不通过！", "AccountBookEntryUpgradeService_1", "fi-gl-upgradeservice"));
        }
        logger.info("历史数据升级成功，校验通过");
    }

    private static void upgradeRelateOrgEntry() {
        //ap、cas
        upgradeRelateOrgEntry("ap");
        upgradeRelateOrgEntry("cas");
    }

    private static void upgradeRelateBookEntry() {
        //fa、ar、cal
        upgradeRelateBookEntry("fa");
        upgradeRelateBookEntry("ar");
        upgradeRelateBookEntry("cal");
    }


    /**
     * Example: legacy rows (fid 1, base 10), (fid 1, base 11), (fid 2, base 20), with fid 2
     * already present in t_bd_bookrelorgentry for this fapp. Only fid 1 remains, so one header row
     * and two sub rows are inserted.
     */
    private static void upgradeRelateOrgEntry(String pairId) {
        DBRoute gl = DBRoute.of("fi");
        //fi_cas  fi_ap
        final Pair<String, String> pairInfo = getRelatePair(pairId);
        DataSet assetBookDs = DB.queryDataSet("upgradeRelateOrgEntry_oldData", gl,
                String.format("select fpkid, fid, fbasedataid from %s", pairInfo.getRight()));
        Set<String> oldIdSet = new HashSet<>(16);
        // Copying leaves assetBookDs available to be filtered and iterated again below. Fids are
        // kept as strings so they can be compared with getString values and joined into the filter
        // expression.
        assetBookDs.copy().forEach(r -> oldIdSet.add(r.getLong("fid") + ""));
        logger.info("{}应用，旧表数据有{}条", pairId, oldIdSet.size());
        DataSet assetEntryDs = DB.queryDataSet("upgradeRelateOrgEntry_newData", gl,
                String.format("select fentryid, fid, fapp from t_bd_bookrelorgentry where fapp='%s'", pairInfo.getLeft()));

        Set<String> hasIdSet = new HashSet<>(16);
        for (Row row : assetEntryDs) {
            String fid = row.getString("fid");
            if (oldIdSet.contains(fid)) {
                hasIdSet.add(row.getLong("fid") + "");
            }
        }
        logger.info("{}应用，旧表与新表相同数据有{}条", pairId, hasIdSet.size());

        // Only whether a header exists is tested. A fid that already has any header for this fapp
        // is skipped whole, so re-running the upgrade adds no duplicate headers.
        oldIdSet.removeAll(hasIdSet);
        if (oldIdSet.isEmpty()) {
            logger.info("{}应用，旧表数据已全部升级完成", pairId);
            return;
        }

        logger.info("{}应用，旧表待升级数据有{}条", pairId, oldIdSet.size());

        assetBookDs = assetBookDs.filter("fid in (" + String.join(",", oldIdSet) + ')');
        // fid-fbasedataids
        Map<Long, List<Long>> assetMap = new HashMap<>(8);
        //旧表一个总账属性有多个核算组织，因此size有必要
        int oldDataSize = 0;
        for (Row row : assetBookDs) {
            //筛选-fid,并有重复数据，故需要在以下逻辑作判断
            String fid = row.getString("fid");
            if (oldIdSet.contains(fid)) {
                List<Long> assetList = assetMap.computeIfAbsent(row.getLong("fid"), k -> new ArrayList<>());
                assetList.add(row.getLong("fbasedataid"));
                // Counts every legacy row kept, not distinct fids. This sizes the child-id
                // allocation below.
                oldDataSize++;
            }
        }

        List<Object[]> entryParam = new ArrayList<>(8);
        List<Object[]> mulParam = new ArrayList<>(8);
        Set<Long> needDoSet = assetMap.keySet();
        // Ids are allocated up front: one header id per distinct fid and one child id per legacy
        // row. In the loop, i walks the header ids and j walks the child ids, so j ends at
        // oldDataSize.
        long[] entryIdArr = DB.genLongIds("t_bd_bookrelorgentry", needDoSet.size());
        long[] newDataIdArr = DB.genLongIds("t_bd_bookrelorgentry_sub", oldDataSize);
        //fid-fbasedataids
        int i = 0, j = 0;
        for (Map.Entry<Long, List<Long>> entry : assetMap.entrySet()) {
            Long fid = entry.getKey();
            List<Long> fbaseList = entry.getValue();

            Object[] row = {entryIdArr[i], fid, pairInfo.getLeft()};
            for (Long fbasedataid : fbaseList) {
                //fpkid 使用预先分配的 id
                Object[] mulRow = {newDataIdArr[j], entryIdArr[i], fbasedataid};
                mulParam.add(mulRow);
                j++;
            }
            entryParam.add(row);
            i++;
        }
        // Headers are inserted before child rows, since each child row carries the fentryid of its
        // header.
        if (!entryParam.isEmpty()) {
            DB.executeBatch(gl, "insert into t_bd_bookrelorgentry (fentryid,fid,fapp) values(?,?,?)", entryParam);

        }
        if (!mulParam.isEmpty()) {
            DB.executeBatch(gl, "insert into t_bd_bookrelorgentry_sub (fpkid,fentryid,fbasedataid) values(?,?,?)", mulParam);
        }

    }

    /**
     * Same flow as upgradeRelateOrgEntry, but it writes to the biz-entry tables and has no DataSet
     * filter. The contains check in the loop alone selects the fids still to migrate.
     */
    private static void upgradeRelateBookEntry(String pairId) {
        DBRoute gl = DBRoute.of("fi");
        final Pair<String, String> pairInfo = getRelatePair(pairId);
        DataSet assetBookDs = DB.queryDataSet("upgradeRelateBookEntry_oldData", gl,
                String.format("select fpkid, fid, fbasedataid from %s", pairInfo.getRight()));
        Set<String> oldIdSet = new HashSet<>(16);
        assetBookDs.copy().forEach(r -> oldIdSet.add(r.getLong("fid") + ""));
        logger.info("{}应用，旧表数据有{}条", pairId, oldIdSet.size());
        DataSet assetEntryDs = DB.queryDataSet("upgradeRelateBookEntry_newData", gl,
                String.format("select fentryid, fid, fapp from t_bd_bookrelbizentry where fapp='%s'", pairInfo.getLeft()));
        Set<String> hasIdSet = new HashSet<>(16);
        for (Row row : assetEntryDs) {
            String fid = row.getString("fid");
            if (oldIdSet.contains(fid)) {
                hasIdSet.add(fid);
            }
        }
        logger.info("{}应用，旧表与新表相同数据有{}条", pairId, hasIdSet.size());

        oldIdSet.removeAll(hasIdSet);
        if (oldIdSet.isEmpty()) {
            logger.info("{}应用，旧表数据已全部升级完成", pairId);
            return;
        }

        logger.info("{}应用，旧表待升级数据有{}条", pairId, oldIdSet.size());

        int oldDataSize = 0;
        Map<Long, List<Long>> assetMap = new HashMap<>(3);
        for (Row row : assetBookDs) {
            String fid = row.getString("fid");
            if (oldIdSet.contains(fid)) {
                List<Long> assetList = assetMap.computeIfAbsent(row.getLong("fid"), k -> new ArrayList<>());
                assetList.add(row.getLong("fbasedataid"));
                oldDataSize++;
            }
        }
        List<Object[]> entryParam = new ArrayList<>(8);
        List<Object[]> mulParam = new ArrayList<>(8);
        long[] entryIdArr = DB.genLongIds("t_bd_bookrelbizentry", assetMap.size());
        long[] newDataIdArr = DB.genLongIds("t_bd_bookrelbizentry_sub", oldDataSize);

        int i = 0, j = 0;
        for (Map.Entry<Long, List<Long>> entry : assetMap.entrySet()) {
            Long fid = entry.getKey();
            List<Long> fbaseList = entry.getValue();

            Object[] row = {entryIdArr[i], fid, pairInfo.getLeft()};
            for (Long fbasedataid : fbaseList) {
                //fpkid 使用预先分配的 id
                Object[] mulRow = {newDataIdArr[j], entryIdArr[i], fbasedataid};
                mulParam.add(mulRow);
                j++;
            }
            entryParam.add(row);
            i++;
        }
        if (!entryParam.isEmpty()) {
            DB.executeBatch(gl, "insert into t_bd_bookrelbizentry (fentryid,fid,fapp) values(?,?,?)", entryParam);

        }
        if (!mulParam.isEmpty()) {
            DB.executeBatch(gl, "insert into t_bd_bookrelbizentry_sub (fpkid,fentryid,fbasedataid) values(?,?,?)", mulParam);
        }

    }

    /**
     * Left is the fapp value stored in the new header tables. Right is the legacy table name,
     * which is also put straight into the SQL text by the callers.
     */
    public static Pair<String, String> getRelatePair(String pairId) {
        Pair<String, String> pair;
        switch (pairId) {
            case "fa":
                pair = Pair.of("83bfebc800001aac", "t_bd_assetbookentry");
                break;
            case "ar":
                pair = Pair.of("/BBRH+122=39", "t_bd_policybookentry");
                break;
            case "cal":
                pair = Pair.of("/KIUHEXROK3D", "t_bd_costaccountentry");
                break;
            case "ap":
                pair = Pair.of("+HKZHSKFXOX", "t_bd_glrefaporgs");
                break;
            case "cas":
                pair = Pair.of("d2bb1733000000ac", "t_bd_glrefcasorgs");
                break;
            default:
                pair = Pair.of("", "");
                break;
        }
        return pair;
    }

    /**
     * 取旧表中启用账簿的 fid - fbasedataids
     */
    private static Map<Long, List<Long>> getOldTableInfo(String pairId) {
        Map<Long, List<Long>> resultMap = new HashMap<>();
        DBRoute gl = DBRoute.of("fi");
        final Pair<String, String> pairInfo = getRelatePair(pairId);
        // Only rows whose account book has fenable '1' are read. Legacy rows of disabled books are
        // migrated but never verified.
        DataSet oldTableDs = DB.queryDataSet("getOldTableInfo", gl, String.format(
                "select p.fpkid, p.fid, p.fbasedataid from %s p inner join t_bd_accountbooks b on p.fid = b.fid where b.fenable='1' ", pairInfo.getRight()));
        for (Row row : oldTableDs) {
            List<Long> list = resultMap.computeIfAbsent(row.getLong("fid"), r -> new ArrayList<>());
            list.add(row.getLong("fbasedataid"));
        }
        return resultMap;
    }

    /**
     * 取新表中给定账簿的 fid - fbasedataids
     */
    private static Map<Long, List<Long>> getNewTableInfo(Set<Long> ids, String pairId) {
        Map<Long, List<Long>> resultMap = new HashMap<>();
        DBRoute gl = DBRoute.of("fi");
        final Pair<String, String> pairInfo = getRelatePair(pairId);
        String entryTable;
        String subTable;
        // ap and cas are checked against the org-entry tables and every other pairId against the
        // biz-entry tables, matching where the migrations wrote them.
        if ("ap".equals(pairId) || "cas".equals(pairId)) {
            entryTable = "t_bd_bookrelorgentry";
            subTable = "t_bd_bookrelorgentry_sub";
        } else {
            entryTable = "t_bd_bookrelbizentry";
            subTable = "t_bd_bookrelbizentry_sub";
        }
        Set<String> idSet = ids.stream().map(r -> r + "").collect(Collectors.toSet());
        if (idSet.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid,b.fentryid from t_bd_accountbooks a inner join ");
        sqlBuilder.append(entryTable);
        sqlBuilder.append(" b on a.fid=b.fid where ");
        sqlBuilder.appendIn("a.fid ", idSet.stream().map(Long::parseLong).collect(Collectors.toList()));
        sqlBuilder.append(" and b.fapp = ?", pairInfo.getLeft());
        if (DebugTrace.enable()) {
            logger.info("debug sql: {}", sqlBuilder.toString());
        }
        DataSet newTableDs = DB.queryDataSet("getNewTableInfo", gl, sqlBuilder);

        // The whole sub table is read and joined in memory on fentryid. Each fid then collects the
        // fbasedataids of all its headers for this fapp.
        DataSet subTableDs = DB.queryDataSet("getNewTableInfo_sub", gl,
                String.format("select fentryid,fbasedataid from %s", subTable));
        DataSet joinDs = newTableDs.join(subTableDs).on("fentryid", "fentryid")
                .select(newTableDs.getRowMeta().getFieldNames(), new String[]{"fbasedataid"})
                .finish();
        for (Row row : joinDs) {
            List<Long> list = resultMap.computeIfAbsent(row.getLong("fid"), r -> new ArrayList<>());
            list.add(row.getLong("fbasedataid"));
        }
        return resultMap;
    }


    /**
     * Returns true when a mismatch is found, and false when the book lists match or there is no
     * legacy data to check.
     */
    private static boolean checkData(Map<Long, List<Long>> oldDataMap, String pairId) {
        if (oldDataMap == null || oldDataMap.isEmpty()) {
            logger.info("{}应用，旧表无数据，不用核对", pairId);
            return false;
        }
        Map<Long, List<Long>> entryDataMap = getNewTableInfo(oldDataMap.keySet(), pairId);

        for (Map.Entry<Long, List<Long>> entry : oldDataMap.entrySet()) {
            List<Long> entryList = entryDataMap.get(entry.getKey());
            // The first failing book ends the check for this pair.
            if (entryList == null) {
                logger.info("{}应用，旧表有数据，新表却无数据。对应总账会计账簿id为{}", pairId, entry.getKey());
                return true;
            }

            List<Long> oldDataList = entry.getValue();
            List<Long> oldCopy = new ArrayList<>(oldDataList);
            oldCopy.removeAll(entryList);
            if (!oldCopy.isEmpty()) {
                logger.info("{}应用，旧表有数据，新分录表中却没数据。对应总账会计账簿id为{}", pairId, entry.getKey());
                return true;
            }

            // Example: old [10,11] and new [10,11,10]. removeAll leaves nothing, but retainAll
            // keeps [10,11,10], whose size 3 is not 2, so duplicated child rows fail the check.
            // With new [10] instead, oldCopy is [11] and the check fails above.
            List<Long> newCopy = new ArrayList<>(entryList);
            newCopy.retainAll(oldDataList);
            if (newCopy.size() != oldDataList.size()) {
                logger.info("{}应用，新表数据不止包含一份旧表数据。对应总账会计账簿id为{}", pairId, entry.getKey());
                return true;
            }
        }
        return false;
    }

}
