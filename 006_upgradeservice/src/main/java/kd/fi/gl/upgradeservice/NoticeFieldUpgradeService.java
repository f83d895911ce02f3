/*
 * Fills the empty fassgrp text of account notices from the fassgrpid of the voucher entry each one
 * references, converted by GLUtil.assgrpId2String. doUpgrade pages through t_gl_acnotice joined to
 * t_gl_voucherentry in ascending fid order, with one new transaction per page. It feeds the last
 * fid read into batchUpdate until a negative value comes back, and retries a failed page from the
 * same fid.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 根据凭证分录的核算维度补写往来通知的核算维度文本字段
 */
public class NoticeFieldUpgradeService implements IUpgradeService {

  private static final int BATCH_SIZE = 3000;
  private static final int MAX_RETRY_TIMES = 5;
  private static final String SQL_SELECT = "select top %s tga.fid, fvoucherentryid, fassgrpid, fassgrp from t_gl_acnotice tga inner join t_gl_voucherentry tgv on tga.FVOUCHERENTRYID = tgv.FENTRYID where tga.fid > %s order by tga.fid asc";
  private static final String SQL_UPDATE = "update t_gl_acnotice set fassgrp = ? where fvoucherentryid = ?";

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
    // Starting one below the smallest fid makes the first page include that notice. An empty table
    // starts at -1.
    long startIndex = this.getMinFidOfACNoticeger() - 1;
    int retryTimes = 0;
    int batchCount = 0;
    while (batchCount < Integer.parseInt(AppHelper.getSystemProperty("prop.fi.gl.acnotice.upgrade.maxbatch", "50000"))) {
      try (TXHandle txHandle = TX.requiresNew()) {
        batchCount++;
        long start = System.currentTimeMillis();
        startIndex = batchUpdate(startIndex);
        // A negative startIndex here means the batch read no notice.
        LogFactory.getLog(getClass()).info("startIndex={}, cost={}ms", startIndex, System.currentTimeMillis() - start);
        if (startIndex < 0) {
          break;
        }
      } catch (Exception e) {
        // retryTimes is never reset, and the failed page is retried from the unchanged startIndex,
        // so the seventh failure in total throws. Failed attempts also count toward the batch cap.
        if (retryTimes > MAX_RETRY_TIMES) {
          throw new IllegalStateException(e);
        }
        retryTimes++;
      }
    }
  }


  private long batchUpdate(long startIndex) {
    Map<Long, String> entry2assgrp = new HashMap<>();
    startIndex = DB.query(new DBRoute("fi"),
        String.format(SQL_SELECT,
            BATCH_SIZE, startIndex),
        null,
        resultSet -> {
          long fid = 0;
          while (resultSet.next()) {
            // fid is taken before the filter, so rows that already have text still move the page
            // forward.
            fid = resultSet.getLong("fid");
            // 过滤已经有数据的
            if (StringUtils.isNotEmpty(resultSet.getString("fassgrp"))) {
              continue;
            }
            String assgrp = GLUtil.assgrpId2String(resultSet.getLong("fassgrpid"));
            // Text whose length, as measured by NoticeUtils.getChineseStrLen, exceeds 85 is cut to
            // its first 85 characters.
            assgrp = NoticeUtils.getChineseStrLen(assgrp) > 85 ? assgrp.substring(0, 85) : assgrp;
            // The map is keyed by voucher entry, so notices that share an entry produce a single
            // update.
            entry2assgrp.put(resultSet.getLong("fvoucherentryid"),assgrp);
          }
          return fid;
        });
    if (entry2assgrp.isEmpty()) {
      // A returned 0 with an empty map means no row was read, which is reported as -1. A page
      // whose rows all had text returns its last fid, so paging continues.
      return startIndex == 0 ? -1L : startIndex;
    }
    // 更新根据分录去查询并赋值
    List<Object[]> paramList = new ArrayList<>();
    entry2assgrp.forEach((entryId, assgrp) -> {
      paramList.add(new Object[]{assgrp, entryId});
    });
    // The update matches on fvoucherentryid, so it writes every notice on that entry, not only the
    // ones read in this page.
    DB.executeBatch(new DBRoute("fi"), SQL_UPDATE, paramList);
    return startIndex;
  }

  /**
   * Returns the smallest notice fid, or 0 when the table is empty.
   */
  private long getMinFidOfACNoticeger() {
    return DB.query(new DBRoute("fi"),
        "select top 1 fid from t_gl_acnotice order by fid asc",
        resultSet -> resultSet.next() ? resultSet.getLong("fid") : 0L);

  }

}
