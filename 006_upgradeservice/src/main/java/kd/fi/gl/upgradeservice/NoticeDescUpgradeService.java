/*
 * Copies each voucher entry's description into the fdesc column of the notices that reference it,
 * first for the cfnotice table and then for the acnotice table. doUpgrade pages through a notice
 * table in ascending fid order, running each page in its own new transaction. It passes the last
 * fid read back into doABatchUpgrade until a page comes back empty. A failed page is retried from
 * the same fid a limited number of times.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

public class NoticeDescUpgradeService implements IUpgradeService {

  /**
   * Notices read per page; the IN list of entry ids built from a page therefore holds at most this
   * many ids.
   */
  private static final int BATCH_SIZE = 1000;
  private static final int MAX_TIMES_RETRY = 5;

  @Override
  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    UpgradeResult result = new UpgradeResult();
    try {
      doUpgrade("t_gl_cfnotice");
      result.setSuccess(true);
    } catch (Exception e) {
      result.setErrorInfo("gl_cfnotice:" + GLUtil.printError(e));
      result.setSuccess(false);
    }
    // Each table runs even if the other failed; a failure of either is kept in the result.
    try {
      doUpgrade("t_gl_acnotice");
    } catch (Exception e) {
      result.setErrorInfo((result.isSuccess() ? "" : result.getErrorInfo() + "\n") + "gl_acnotice:" + GLUtil.printError(e));
      result.setSuccess(false);
    }
    return result;
  }

  private void doUpgrade(String noticeTable) {
    long maxNoticeIDInPreBatch;
    int timesRetryOnException;
    // Starting one below the smallest fid lets the first query's "fid >" condition include that
    // notice. An empty table starts at -1.
    maxNoticeIDInPreBatch = this.getMinimumIDOfNotice(noticeTable) - 1;
    timesRetryOnException = 0;
    int batchCount = 0;
    StringBuilder expMsgBuilder = new StringBuilder();

    // The cap counts failed attempts as well as pages, and it is reread from the system property
    // (default 50000) on every pass. Reaching it ends doUpgrade normally, even if pages remain.
    while (batchCount < Integer.parseInt(System.getProperty("prop.fi.gl.acnotice.upgrade.maxbatch", "50000"))) {
      try (TXHandle txHandle = TX.requiresNew()) {
        batchCount++;
        maxNoticeIDInPreBatch = this.doABatchUpgrade(maxNoticeIDInPreBatch, noticeTable);
        if (maxNoticeIDInPreBatch < 0) {
          return;
        }
      } catch (Exception e) {
        // A failed page leaves maxNoticeIDInPreBatch unchanged, so the next pass retries the same
        // page. The counter is never reset: with MAX_TIMES_RETRY at 5, the seventh failure in
        // total throws, carrying every failure message keyed by its start fid.
        expMsgBuilder.append(maxNoticeIDInPreBatch).append(" :\n").append(GLUtil.printError(e)).append("\n");
        if (timesRetryOnException > MAX_TIMES_RETRY) {
          throw new IllegalStateException(expMsgBuilder.append("exception for retry-times-out with msg : \n")
                  .toString(), e);
        }
        timesRetryOnException++;
      }
    }
  }

  private long doABatchUpgrade(long minNoticeIDExclusive, String noticeTable) {
    HashMap<String, List<Long>> voucherEntry2NoticeListMap = new HashMap<>();

    minNoticeIDExclusive = DB.query(new DBRoute("fi"),
            String.format("select top %s fid, fvoucherentryid from %s where fid > %s order by fid asc",
                    BATCH_SIZE, noticeTable, minNoticeIDExclusive), new Object[0], resultSet -> {
      // Rows arrive in ascending fid order, so noticeID ends as the page's largest fid and becomes
      // the next start. Several notices of one voucher entry share a single list.
      long noticeID = 0L;
      while (resultSet.next()) {
        noticeID = resultSet.getLong("fid");
        String voucherEntryID = resultSet.getString("fvoucherentryid");
        List<Long> noticeList = voucherEntry2NoticeListMap.getOrDefault(voucherEntryID, new LinkedList<>());
        noticeList.add(noticeID);
        voucherEntry2NoticeListMap.put(voucherEntryID, noticeList);
      }
      return noticeID;
    });

    if (voucherEntry2NoticeListMap.isEmpty()) {
      // -1 tells doUpgrade that no notice remained.
      return -1L;
    }

    Map<String, String> entryID2DescMap = new HashMap<>();

    // The entry ids are joined into the IN list exactly as read from the notice table, not passed
    // as parameters.
    DB.query(new DBRoute("fi"), String.format(
            "select fentryid, fdescription from t_gl_voucherentry where fentryid in (%s)",
            String.join(", ", voucherEntry2NoticeListMap.keySet())), new Object[0], resultSet -> {
      while (resultSet.next()) {
        String entryID = resultSet.getString("fentryid");
        String desc = resultSet.getString("fdescription");
        entryID2DescMap.put(entryID, desc);
      }
      return null;
    });

    if (entryID2DescMap.isEmpty()) {
      // A page whose entries have no description still returns its last fid, so paging moves on.
      return minNoticeIDExclusive;
    }

    String batchSql = String.format("update %s set fdesc=? where fid=?", noticeTable);
    List<Object[]> batchParams = new ArrayList<>(voucherEntry2NoticeListMap.size() * 2);

    voucherEntry2NoticeListMap.forEach((voucherEntry, noticeList) -> {
      String desc = entryID2DescMap.get(voucherEntry);
      // Notices whose entry description is null or empty are left unchanged.
      if (!StringUtils.isEmpty(desc)) {
        noticeList.stream().map(noticeID -> new Object[]{desc, noticeID}).forEach(batchParams::add);
      }
    });

    DB.executeBatch(new DBRoute("fi"), batchSql, batchParams);

    return minNoticeIDExclusive;
  }

  /**
   * Returns the smallest fid in the table, or 0 when the table is empty.
   */
  private long getMinimumIDOfNotice(String noticeTable) {
    return DB.query(new DBRoute("fi"),
            String.format("select top 1 fid from %s order by fid asc;", noticeTable),
            resultSet -> resultSet.next() ? resultSet.getLong("fid") : 0L);
  }
}
