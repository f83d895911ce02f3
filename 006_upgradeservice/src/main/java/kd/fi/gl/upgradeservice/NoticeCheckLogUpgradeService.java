/*
 * Moves unprocessed rows of an old pairwise check log into grouped check records, once for the
 * acnotice table set and once for the cfnotice table set. afterExecuteSqlWithResult runs both
 * conversions inside one new transaction. upgradeCheckLog reads each old row as an
 * entry/opposite-entry pair and merges linked pairs into NoticeNewLog groups, using a map from
 * every id seen so far to its group. It then flags the old rows as processed and batch-inserts one
 * header row per group, plus one row for each entry and each opposite entry.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

/**
 * @Description : 通知类型新增了--检查记录条目及--检查操作日志分录
 */
public class NoticeCheckLogUpgradeService implements IUpgradeService {

  private static long[] genLongID(String name, int size) {
    return DB.genLongIds(name, size);
  }

  /**
   * Both table sets share the transaction opened here, so a failure in the second also undoes the
   * first. A result is returned only on success, because a failure is rethrown after the rollback
   * is marked.
   */
  @Override
  public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    // 升级总账
    try(TXHandle txHandle = TX.requiresNew()) {
      UpgradeResult result = new UpgradeResult();
      try {
        upgradeCheckLog("t_gl_acnotice_checklog","t_gl_acnotice_relation",
            "t_gl_acnotice_logentry","t_gl_acnotice_oplogentry");
        upgradeCheckLog("t_gl_cfnotice_checklog","t_gl_cfnotice_relation",
            "t_gl_cfnotice_logentry","t_gl_cfnotice_oplogentry");
        result.setSuccess(true);
        return result;
      } catch (Exception e) {
        txHandle.markRollback();
        result.setErrorInfo(GLUtil.printError(e));
        result.setSuccess(false);
        throw e;
      }
    }
  }

  private static void upgradeCheckLog(String oldLogTableName, String newLogTableName,
                                      String newLogEntryTableName, String newLogOpEntryTableName) {
    DBRoute dbRoute = DBRoute.of("fi");
    // Only rows not yet flagged as processed are read, so rows converted by an earlier run are not
    // grouped again.
    String queryOldLogSql = "select fvoucherid, fentryid, fopentryid, floccheck from " + oldLogTableName + " where fisupdate is null or fisupdate = '0'";
    Map<Long, Long> entryIdVoucherIdMapping = new HashMap<>(16);
    Set<Long> completeEntryIds = new HashSet<>(10);
    List<NoticeNewLog> newLogs = new ArrayList<>(10);
    Map<Long, NoticeNewLog> entryIdNewLogMapping = new HashMap<>(16);
    try (DataSet oldLogSet = DB.queryDataSet(NoticeCheckLogUpgradeService.class.getName(), dbRoute, queryOldLogSql)) {
      for (Row row : oldLogSet) {
        Long entryId = row.getLong("FENTRYID");
        Long opEntryId = row.getLong("FOPENTRYID");
        // Every row records its voucher id by entry id, including rows skipped below. An opposite
        // entry gets a voucher id only if it also appears as an entry id in some row; otherwise 0
        // is written for it.
        entryIdVoucherIdMapping.put(entryId, row.getLong("FVOUCHERID"));
        // 得到两个一对的条目集，如果他们已经完成映射则不需要处理
        if (entryId == 0 || opEntryId == 0 || completeEntryIds.contains(entryId) && completeEntryIds.contains(opEntryId)) {
          continue;
        }
        Boolean isLocCheck = row.getBoolean("FLOCCHECK");
        // Example: rows (A,B), (A,C), (D,C) end in one group. The first row creates {A}|{B}. The
        // second finds A on the entry side and adds C to the opposite side. The third finds C on
        // the opposite side and adds D to the entry side, giving {A,D}|{B,C}.
        NoticeNewLog log = entryIdNewLogMapping.get(entryId);
        if (log != null) {
          if (log.getEntryIds().contains(entryId)) {
            // 如果最新的日志包含entryId，说明opEntryId是新的，添加进opEntryIds
            log.getOpEntryIds().add(opEntryId);
          } else {
            // 如果最新的日志不包含entryId，说明opEntryId是新的，添加进entryIds
            log.getEntryIds().add(opEntryId);
          }
          // 更新新增日志组中的本币检查
          log.setLocCheck(isLocCheck);
          // The check flag is taken from every row that joins, so the last row read decides the
          // group's value. The new id is then mapped to this group so later rows can find it.
          entryIdNewLogMapping.put(opEntryId, log);
        } else {
          // logs中没有entryId，检查一下opEntryId有没有
          log = entryIdNewLogMapping.get(opEntryId);
          // When only the opposite id is known, the same placement rule applies with the two roles
          // swapped.
          if (log != null) {
            if (log.getEntryIds().contains(opEntryId)) {
              // 如果最新的日志包含opEntryId，说明entryId是新的，添加进opEntryIds
              log.getOpEntryIds().add(entryId);
            } else {
              // 如果最新的日志不包含opEntryId，说明entryId是新的，添加进entryIds
              log.getEntryIds().add(entryId);
            }
            // 更新新增日志组中的本币检查
            log.setLocCheck(isLocCheck);
            entryIdNewLogMapping.put(entryId, log);
          } else {
            // logs和entryIdNewLogMapping都没有当前的entryId和opEntryId
            log = new NoticeNewLog();
            log.getEntryIds().add(entryId);
            log.getOpEntryIds().add(opEntryId);
            log.setLocCheck(isLocCheck);
            // 存入
            entryIdNewLogMapping.put(entryId, log);
            // Both ids point to the new group, but it is listed once in newLogs, so it is inserted
            // once even though the map holds it under several keys.
            entryIdNewLogMapping.put(opEntryId, log);
            newLogs.add(log);
          }
        }
        // 记录下完成映射的entryIds
        completeEntryIds.add(entryId);
        completeEntryIds.add(opEntryId);
      }
    }
    // The update has no condition, so every row of the old table is flagged as processed,
    // including the rows skipped above.
    String updateOldLogSql = "update " + oldLogTableName + " set fisupdate = '1'";
    DB.execute(dbRoute, updateOldLogSql);
    if (newLogs.isEmpty()) {
      return;
    }
    // One header id is reserved per group. i advances only for groups that are written, so the
    // reserved ids always cover them.
    long[] newLogIds = DB.genLongIds(newLogTableName, newLogs.size());
    List<Object[]> newLogPrams = new ArrayList<>(newLogs.size());
    List<Object[]> newLogEntryPrams = new ArrayList<>(newLogs.size());
    List<Object[]> newLogOpEntryPrams = new ArrayList<>(newLogs.size());
    int i = 0;
    for (NoticeNewLog newLog : newLogs) {
      Set<Long> entryIds = newLog.getEntryIds();
      Set<Long> opEntryIds = newLog.getOpEntryIds();
      if (entryIds.isEmpty() || opEntryIds.isEmpty()) {
        continue;
      }
      long newLogId = newLogIds[i++];
      newLogPrams.add(new Object[]{newLogId, newLog.isLocCheck()});

      long[] logEntryIds = genLongID(newLogEntryTableName, entryIds.size());
      int j=0;
      for (Long entryId : entryIds) {
        long logEntryId = logEntryIds[j++];
        // j is incremented before it is stored, so fseq numbers a group's entries from 1. The
        // HashSet's iteration order decides which entry gets which number.
        newLogEntryPrams.add(new Object[]{logEntryId, newLogId, entryId, entryIdVoucherIdMapping.getOrDefault(entryId, 0L), j});
      }
      long[] logOpEntryIds = genLongID(newLogOpEntryTableName, opEntryIds.size());
      int k=0;
      for (Long opEntryId : opEntryIds) {
        long logOpEntryId = logOpEntryIds[k++];
        newLogOpEntryPrams.add(new Object[]{logOpEntryId, newLogId, opEntryId, entryIdVoucherIdMapping.getOrDefault(opEntryId, 0L), k});
      }
    }
    // Entry and opposite-entry rows reach their header row through the fid column, which holds the
    // header id.
    DB.executeBatch(dbRoute, "insert into " + newLogTableName + "(fid,floccheck) values (?,?)", newLogPrams);
    DB.executeBatch(dbRoute, "insert into " + newLogEntryTableName + "(fentryid,fid,fvchentryid,fvoucherid,fseq) values (?,?,?,?,?)", newLogEntryPrams);
    DB.executeBatch(dbRoute, "insert into " + newLogOpEntryTableName + "(fentryid,fid,fopvchentryid,fopvoucherid,fseq) values (?,?,?,?,?)", newLogOpEntryPrams);
  }

  /**
   * One merged check record: the entry ids on one side, the opposite entry ids on the other, and a
   * single check flag that goes to the header row.
   */
  private static class NoticeNewLog {
    private final Set<Long> entryIds = new HashSet<>(10);
    private final Set<Long> opEntryIds = new HashSet<>(10);
    private boolean isLocCheck = false;

    public Set<Long> getEntryIds() {
      return entryIds;
    }

    public Set<Long> getOpEntryIds() {
      return opEntryIds;
    }

    public boolean isLocCheck() {
      return isLocCheck;
    }

    public void setLocCheck(boolean locCheck) {
      isLocCheck = locCheck;
    }
  }

}
