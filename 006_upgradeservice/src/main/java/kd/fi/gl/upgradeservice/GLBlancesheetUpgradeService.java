/*
 * Migrates balance-sheet and income-statement setup data during an upgrade, before the upgrade SQL
 * runs. When the asset entry table t_gl_balancesheetassentry is still empty, each row of
 * t_gl_balancesheetentry is split into one asset row and one equity row. Each new row gets a
 * random UUID as frowid, and those ids are then written as frowtag into the
 * t_gl_balancesheetexpmain rows found by org, account table, book type and row sequence. After
 * that, every T_GL_INCOMEEDIT_PRO row gets a fresh UUID, which is also written into the matching
 * T_GL_INCOMEEXP rows. All reads and writes use the fi database route, and writes go out through
 * executeBatch in groups of up to 1024.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

public class GLBlancesheetUpgradeService implements IUpgradeService {
    /**
     * Called by the upgrade framework; the four arguments are not used. Any exception thrown
     * anywhere in doUpgrade, including from a batch write, is caught, formatted by
     * GLUtil.printError, prefixed with gl_balancesheet: and returned as a failed result; otherwise
     * success is set.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver,
                                                    String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            doUpgrade();
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            upgradeResult.setErrorInfo("gl_balancesheet:" + GLUtil.printError(e));
            upgradeResult.setSuccess(false);
        }

        return upgradeResult;
    }

    /**
     * Runs three stages in order. The split and the two row-tag updates run only when the asset
     * entry table is empty, and the income-statement stage runs on every call. The row-tag updates
     * read the freshly split tables, so they must come after the split.
     */
    private void doUpgrade() {
        String sql = " select fid from t_gl_balancesheetassentry";
        DataSet res = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);
        try {
            // An empty asset entry table is taken as the sign that the split has not happened yet.
            // If it has any row, the split and both balance-sheet tag updates are skipped, so a
            // rerun adds no duplicate entries.
            if(res.isEmpty()){
                //拆分资产、权益明细分录
                sql = " select fid ,fentryid ,fseq ,fassetid,fequityid from t_gl_balancesheetentry";
                DataSet entryRes = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);
                try {
                    Iterator<Row> iterRow = entryRes.iterator();
                    // Asset and equity rows are buffered separately. Both get one element per
                    // source row, so they reach 1024 together and flush in the same iteration.
                    List<Object[]> arraylist = new ArrayList<>(1024);
                    List<Object[]> arraylist1 = new ArrayList<>(1024);
                    String insertSql = "insert into t_gl_balancesheetassentry(fid,fentryid,fseq,fassetid,frowid) values (?,?,?,?,?) ";
                    String insertSql1 = "insert into t_gl_balancesheeteqentry(fid,fentryid,fseq,fequityid,frowid) values (?,?,?,?,?) ";
                    while (iterRow.hasNext()) {
                        Row row = iterRow.next();
                        Long fid = row.getLong("fid");
                        Long fentryId = row.getLong("fentryid");
                        Long seq = row.getLong("fseq");
                        Long fassetid = row.getLong("fassetid");
                        Long fequityid = row.getLong("fequityid");
                        // Both new rows keep the source fid, fentryid and fseq, but
                        // UUID.randomUUID is called separately for each, so the asset and equity
                        // rows of one source line get different frowid values.
                        arraylist.add(new Object[]{fid, fentryId, seq,fassetid,  UUID.randomUUID().toString()});
                        arraylist1.add(new Object[]{fid, fentryId, seq,fequityid,  UUID.randomUUID().toString()});
                        // Flush at exactly 1024, then clear. With 2500 source rows this sends 1024
                        // and 1024 here and the remaining 452 after the loop.
                        if (arraylist.size() == 1024) {
                            executeBatch(insertSql, arraylist);
                            arraylist.clear();
                        }
                        if (arraylist1.size() == 1024) {
                            executeBatch(insertSql1, arraylist1);
                            arraylist1.clear();
                        }
                    }
                    if (arraylist.size() > 0) {
                        executeBatch(insertSql, arraylist);
                    }
                    if (arraylist1.size() > 0) {
                        executeBatch(insertSql1, arraylist1);
                    }
                } finally {
                    // Runs even if a batch throws, so the result set is released before the
                    // exception reaches beforeExecuteSqlWithResult.
                    if (entryRes != null) {
                        entryRes.close();
                    }
                }

                //修改资产明细分录行标识
                sql = " select a.faccountorgid, a.fbooktypeid,a.faccounttableid,a.forgviewid ,b.fseq ,b.frowid from T_GL_BALANCESHEET a, t_gl_balancesheetassentry b where a.fid = b.fid";
                entryRes = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);
                try {
                    Iterator<Row> iterRow = entryRes.iterator();
                    List<Object[]> arraylist = new ArrayList<>(1024);
                    // Asset rows tag only columns 1 and 2, and forwid is compared with the entry's
                    // sequence as text. For example, an asset row with fseq 3 updates the expmain
                    // rows whose forwid is 3 and whose fcolumnkey is 1 or 2, for the same org,
                    // account table and book type.
                    String updsql = "update t_gl_balancesheetexpmain set frowtag = ? where forgid = ? and " +
                            "faccounttableid = ? and fbooktypeid = ? and forwid = ? and (fcolumnkey = '1' or fcolumnkey = '2') ";
                    while (iterRow.hasNext()) {
                        Row row = iterRow.next();
                        Long faccountorgid = row.getLong("faccountorgid");
                        Long faccounttableid = row.getLong("faccounttableid");
                        Long fbooktypeid = row.getLong("fbooktypeid");
                        // A null fseq makes toString throw a NullPointerException, which aborts
                        // the whole upgrade step and is reported as a failure.
                        String fseq = row.getInteger("fseq").toString();
                        String frowid = row.getString("frowid");
                        // Order follows the placeholders: frowtag first, then org, account table,
                        // book type and forwid.
                        arraylist.add(new Object[]{frowid, faccountorgid, faccounttableid, fbooktypeid, fseq});
                        if (arraylist.size() == 1024) {
                            executeBatch(updsql, arraylist);
                            arraylist.clear();
                        }
                    }
                    if (arraylist.size() > 0) {
                        executeBatch(updsql, arraylist);
                    }
                } finally {
                    if (entryRes != null) {
                        entryRes.close();
                    }
                }

                //修改权益明细分录行标识
                sql = " select a.faccountorgid, a.fbooktypeid,a.faccounttableid ,b.fseq ,b.frowid from T_GL_BALANCESHEET a, t_gl_balancesheeteqentry b where a.fid = b.fid";
                entryRes = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);
                try {
                    Iterator<Row> iterRow = entryRes.iterator();
                    List<Object[]> arraylist = new ArrayList<>(1024);
                    // Same lookup as the asset step, but equity rows tag columns 3 and 4, so the
                    // two steps do not write the same expmain row.
                    String updsql = "update t_gl_balancesheetexpmain set frowtag = ? where forgid = ? and " +
                            "faccounttableid = ? and fbooktypeid = ? and forwid = ? and (fcolumnkey = '3' or fcolumnkey = '4') ";
                    while (iterRow.hasNext()) {
                        Row row = iterRow.next();
                        Long faccountorgid = row.getLong("faccountorgid");
                        Long faccounttableid = row.getLong("faccounttableid");
                        Long fbooktypeid = row.getLong("fbooktypeid");
                        String fseq = row.getInteger("fseq").toString();
                        String frowid = row.getString("frowid");
                        arraylist.add(new Object[]{frowid, faccountorgid, faccounttableid, fbooktypeid, fseq});
                        if (arraylist.size() == 1024) {
                            executeBatch(updsql, arraylist);
                            arraylist.clear();
                        }
                    }
                    if (arraylist.size() > 0) {
                        executeBatch(updsql, arraylist);
                    }
                } finally {
                    if (entryRes != null) {
                        entryRes.close();
                    }
                }
            }

        } finally {
            if (res != null) {
                res.close();
            }
        }

        //修改损益明细分录设置行标识
        sql = "  select a.faccountorgid, a.fbooktypeid,a.faccounttableid ,a.ftype,b.fentryid,b.findex,b.fseq from T_GL_INCOMEEDIT a, T_GL_INCOMEEDIT_PRO b where a.fid = b.fid";
        // There is no emptiness guard here, so every run of doUpgrade assigns new ids to all
        // income rows.
        res = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql);
        try {
            Iterator<Row> iterRow = res.iterator();
            List<Object[]> arraylist = new ArrayList<>(1024);
            List<Object[]> arraylist1 = new ArrayList<>(1024);
            String updsql = "update T_GL_INCOMEEDIT_PRO set frowid = ? where fentryid = ? ";
            String updsql1 = "update T_GL_INCOMEEXP set frowtag = ?,forwid = ? where " +
                    " forgid = ? and faccounttableid = ? and fbooktypeid = ? and forwid = ? and ftype = ?  ";
            while (iterRow.hasNext()) {
                Row row = iterRow.next();
                Long fentryid = row.getLong("fentryid");
                Long forgid = row.getLong("faccountorgid");
                Long faccounttableid = row.getLong("faccounttableid");
                Long fbooktypeid = row.getLong("fbooktypeid");
                String findex = row.getString("findex");
                String ftype = row.getString("ftype");
                String fseq = row.getString("fseq");
                // One UUID per row is shared by both updates, linking the T_GL_INCOMEEDIT_PRO
                // entry to the T_GL_INCOMEEXP rows it matches.
                String uuid = UUID.randomUUID().toString();
                arraylist.add(new Object[]{uuid,fentryid});
                // The T_GL_INCOMEEXP update matches forwid against findex and sets it to fseq. For
                // a row with findex 5 and fseq 7, the income rows of the same org, account table,
                // book type and ftype whose forwid is 5 get forwid 7 and the new UUID as frowtag.
                arraylist1.add(new Object[]{uuid,fseq, forgid, faccounttableid, fbooktypeid, findex,ftype});
                if (arraylist.size() == 1024) {
                    executeBatch(updsql, arraylist);
                    arraylist.clear();
                }
                if (arraylist1.size() == 1024) {
                    executeBatch(updsql1, arraylist1);
                    arraylist1.clear();
                }
            }
            if (arraylist.size() > 0) {
                executeBatch(updsql, arraylist);
            }
            if (arraylist1.size() > 0) {
                executeBatch(updsql1, arraylist1);
            }
        } finally {
            if (res != null) {
                res.close();
            }
        }
    }

    /**
     * Every write in this class passes through here, sending one parameter array per statement
     * execution on the fi route.
     */
    private void executeBatch(String insertSql, List<Object[]> arraylist) {
        DB.executeBatch(new DBRoute("fi"), insertSql, arraylist);
    }



}
