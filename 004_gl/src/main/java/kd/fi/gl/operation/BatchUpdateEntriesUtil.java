/*
 * Queues parameter rows for updates of t_gl_voucherentry rows, matched by voucher id fid and entry
 * id fentryid, and writes them with DB.executeBatch on the gl route. Each statement has its own
 * pending list, and an add method appends one row and flushes that list once it holds 5000 rows. A
 * flush sets a sharding hint of fid in the batch's voucher ids on t_gl_voucher, runs the batch in
 * a transaction from TX.requiresNew, and clears the list only after success. Callers must finish
 * with lastBatchUpdate for the fmaincfamount/fsuppcfamount lists and lastBatchUpdateLocalShort for
 * the other six, or rows below the threshold are never written.
 */
package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * @Description 凭证批量更新工具类
 **/
public class BatchUpdateEntriesUtil {
    /**
     * Row count at which an add method flushes a list, so the 5000th queued row sends all 5000
     * rows in one batch.
     */
    private static final int BATCH_UPDATE_SIZE = 5000;
    //立即执行标识
    private static final int BATCH_UPDATE_SIZE_MIN = 1;

    /**
     * In every statement the new values come first, then fid, then fentryid; getVchIds depends on
     * this order to find fid in a row.
     */
    private static final String updateSql_mainCFAndSuppCF = "update t_gl_voucherentry set fmaincfamount = ? , fsuppcfamount = ? where fid = ? and fentryid = ?";
    private static final String updateSql_mainCF = "update t_gl_voucherentry set fmaincfamount = ? where fid = ? and fentryid = ?";
    private static final String updateSql_suppCF = "update t_gl_voucherentry set fsuppcfamount = ? where fid = ? and fentryid = ?";

    /**
     * These statements set flocaldebit or flocalcredit, and the WithRate forms also set
     * flocalexchangerate, so their rows carry four parameters instead of three.
     */
    private static final String updateSql_OriDebit = "update t_gl_voucherentry set flocaldebit = ? where fid = ? and fentryid = ?";
    private static final String updateSql_OriDebitWithRate = "update t_gl_voucherentry set flocaldebit = ? , flocalexchangerate = ? where fid = ? and fentryid = ?";
    private static final String updateSql_OriCredit = "update t_gl_voucherentry set flocalcredit = ? where fid = ? and fentryid = ?";
    private static final String updateSql_OriCreditWithRate = "update t_gl_voucherentry set flocalcredit = ? , flocalexchangerate = ? where fid = ? and fentryid = ?";
    private static final String updateSql_LocalDebit = "update t_gl_voucherentry set flocaldebit = ?  where fid = ? and fentryid = ?";
    private static final String updateSql_LocalCredit = "update t_gl_voucherentry set flocalcredit = ?  where fid = ? and fentryid = ?";

    /**
     * One pending list per statement; rows stay here until their list is flushed and cleared. The
     * capacity of 8 only sizes the first backing array, and the lists grow as needed.
     */
    private List<Object[]> mainCFAndSuppCFParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);
    private List<Object[]> mainCFParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);
    private List<Object[]> suppCFParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);

    private List<Object[]> maxOriDebitParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);
    private List<Object[]> maxOriDebitWithRateParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);

    private List<Object[]> maxOriCreditParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);
    private List<Object[]> maxOriCreditWithRateParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);

    private List<Object[]> maxLocalDebitParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);
    private List<Object[]> maxLocalCreditParamsList = new ArrayList<>(BATCH_UPDATE_SIZE_MIN * 8);


    /**
     * Routes the row by which amounts are non-null: both go to the two-column statement, one alone
     * goes to its single-column statement. With both null nothing is queued and no flush is
     * checked; for example (7, 9L, 1.00, null) adds {1.00, 7, 9} to mainCFParamsList.
     */
    public void addToBatchUpdateEntries(long vid,Long entryId,BigDecimal newMainCfAmount, BigDecimal newSuppcfAmount){
        if(null!=newMainCfAmount&&null!=newSuppcfAmount){
            mainCFAndSuppCFParamsList.add(new Object[] {newMainCfAmount, newSuppcfAmount, vid, entryId });
        }else if(null!=newMainCfAmount&&null==newSuppcfAmount){
            mainCFParamsList.add(new Object[]{newMainCfAmount, vid, entryId });
        }else if(null==newMainCfAmount&&null!=newSuppcfAmount){
            suppCFParamsList.add(new Object[]{newSuppcfAmount, vid, entryId});
        }
        if(null!=newMainCfAmount || null != newSuppcfAmount){
            checkToExecuteBatch(BATCH_UPDATE_SIZE);
        }

    }

    /**
     * Flushes each of the three lists whose size is at least batchUpdateSize. With 5000 it acts
     * only on full lists; with 1 it writes any non-empty list and skips empty ones, so no empty
     * batch is sent.
     */
    private void checkToExecuteBatch(int batchUpdateSize) {
        if (mainCFAndSuppCFParamsList.size() >= batchUpdateSize) {
            Set<Long> ids = getVchIds(mainCFAndSuppCFParamsList, updateSql_mainCFAndSuppCF);
            HintCondition hintId = new HintCondition("fid", "in", ids);
            // The hint restricts fid on t_gl_voucher to this batch's voucher ids for the duration
            // of the block, and try-with-resources closes the context even when the batch throws.
            try(ShardingHintContext shardingContext = ShardingHintContext.createAndSet("t_gl_voucher",hintId).prepareShardingIndex()){
                try (TXHandle txHandle = TX.requiresNew("updateSql_mainCFAndSuppCF")) {
                    try {
                        DB.executeBatch(DBRoute.of("gl"), updateSql_mainCFAndSuppCF, mainCFAndSuppCFParamsList);
                    } catch (Throwable e) {
                        // On failure the transaction is marked for rollback and the error is
                        // rethrown, so the clear below is skipped and the rows stay queued.
                        txHandle.markRollback();
                        throw e;
                    }
                }
                // Cleared only after the transaction block has closed without an exception, so the
                // next row starts a fresh batch.
                mainCFAndSuppCFParamsList.clear();
            }

        }
        // Same flush sequence for the list that sets only fmaincfamount.
        if (mainCFParamsList.size() >= batchUpdateSize) {
            Set<Long> ids = getVchIds(mainCFParamsList, updateSql_mainCF);
            HintCondition hintId = new HintCondition("fid", "in", ids);
            try(ShardingHintContext shardingContext = ShardingHintContext.createAndSet("t_gl_voucher",hintId).prepareShardingIndex()) {
                try (TXHandle txHandle = TX.requiresNew("updateSql_mainCF")) {
                    try {
                        DB.executeBatch(DBRoute.of("gl"), updateSql_mainCF, mainCFParamsList);
                    } catch (Throwable e) {
                        txHandle.markRollback();
                        throw e;
                    }
                }
                mainCFParamsList.clear();
            }

        }
        // Same flush sequence for the list that sets only fsuppcfamount.
        if (suppCFParamsList.size() >= batchUpdateSize) {
            Set<Long> ids = getVchIds(suppCFParamsList, updateSql_suppCF);
            HintCondition hintId = new HintCondition("fid", "in", ids);
            try(ShardingHintContext shardingContext =  ShardingHintContext.createAndSet("t_gl_voucher",hintId).prepareShardingIndex()) {
                try (TXHandle txHandle = TX.requiresNew("updateSql_suppCF")) {
                    try {
                        DB.executeBatch(DBRoute.of("gl"), updateSql_suppCF, suppCFParamsList);
                    } catch (Throwable e) {
                        txHandle.markRollback();
                        throw e;
                    }
                }
                suppCFParamsList.clear();
            }
        }
    }

    /**
     * Uses threshold 1 to write whatever remains in the three amount lists; the six lists used by
     * the other add methods are left to lastBatchUpdateLocalShort.
     */
    public void lastBatchUpdate() {
        checkToExecuteBatch(BATCH_UPDATE_SIZE_MIN);
    }

    /**
     * Queues {value, rate, vid, entryid} and flushes at 5000 rows. The voucher id set is built
     * from the whole list on each call and is used only if the list is flushed.
     */
    public void addToBatchUpdateMaxOriDebitEntries(Long vid, long entryid, BigDecimal newDebitLoc, BigDecimal localrate) {
        maxOriDebitWithRateParamsList.add(new Object[] {newDebitLoc, localrate, vid, entryid});
        Set<Long> vchIds = getVchIds(maxOriDebitWithRateParamsList, updateSql_OriDebitWithRate);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE, maxOriDebitWithRateParamsList, updateSql_OriDebitWithRate,vchIds);
    }

    /**
     * Three-parameter form without a rate, kept in its own list because its statement has a
     * different parameter count.
     */
    public void addToBatchUpdateMaxOriDebitEntries(Long vid, long entryid, BigDecimal newDebitLoc) {
        maxOriDebitParamsList.add(new Object[] {newDebitLoc, vid, entryid});
        Set<Long> vchIds = getVchIds(maxOriDebitParamsList, updateSql_OriDebit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE, maxOriDebitParamsList, updateSql_OriDebit,vchIds);
    }

    public void addToBatchUpdateMaxOriCreditEntries(Long vid, long entryid, BigDecimal newCreditLoc, BigDecimal localrate) {
        maxOriCreditWithRateParamsList.add(new Object[] {newCreditLoc, localrate, vid, entryid});
        Set<Long> vchIds = getVchIds(maxOriCreditWithRateParamsList, updateSql_OriCreditWithRate);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE, maxOriCreditWithRateParamsList, updateSql_OriCreditWithRate,vchIds);
    }

    public void addToBatchUpdateMaxOriCreditEntries(Long vid, long entryid, BigDecimal newCreditLoc) {
        maxOriCreditParamsList.add(new Object[] {newCreditLoc, vid, entryid});
        Set<Long> vchIds = getVchIds(maxOriCreditParamsList, updateSql_OriCredit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE, maxOriCreditParamsList, updateSql_OriCredit,vchIds);
    }

    public void addToBatchUpdateMaxLocalDebitEntries(Long vid, long entryid, BigDecimal newDebitLoc) {
        maxLocalDebitParamsList.add(new Object[] {newDebitLoc, vid, entryid});
        Set<Long> vchIds = getVchIds(maxLocalDebitParamsList, updateSql_LocalDebit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE, maxLocalDebitParamsList, updateSql_LocalDebit,vchIds);
    }

    public void addToBatchUpdateMaxLocalCreditEntries(Long vid, long entryid, BigDecimal newCreditLoc) {
        maxLocalCreditParamsList.add(new Object[] {newCreditLoc, vid, entryid});
        Set<Long> vchIds = getVchIds(maxLocalCreditParamsList, updateSql_LocalCredit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE, maxLocalCreditParamsList, updateSql_LocalCredit,vchIds);
    }

    /**
     * Shared flush for the six lists: once paramsList holds at least batchUpdateSize rows it runs
     * updateSql over all of them under the fid hint, then clears the list. ids must come from the
     * same list so that the hint covers every row sent.
     */
    private void checkToExecuteBatchShortUpdate(int batchUpdateSize, List<Object[]> paramsList, String updateSql, Set<Long> ids) {
        if (paramsList.size() >= batchUpdateSize) {
            HintCondition hintId = new HintCondition("fid", "in", ids);
            try(ShardingHintContext shardingContext =  ShardingHintContext.createAndSet("t_gl_voucher",hintId).prepareShardingIndex()) {
                try (TXHandle txHandle = TX.requiresNew("checkToExecuteBatchShortUpdate")) {
                    try {
                        DB.executeBatch(DBRoute.of("gl"), updateSql, paramsList);
                    } catch (Throwable e) {
                        txHandle.markRollback();
                        throw e;
                    }
                }
                paramsList.clear();
            }
        }

    }

    // 按语句中 fid 参数所在位置取出凭证id
    private Set<Long> getVchIds(List<Object[]> paramsList, String sql) {
        Set<Long> vchIds = new HashSet<>(paramsList.size());
        int index = 0;
        // The switch on the statement text picks where fid sits: index 2 after two new values,
        // index 1 after one. For example, {5.00, 0.5, 42L, 3L} with a WithRate statement yields
        // 42.
        switch (sql) {
            case updateSql_mainCFAndSuppCF:
            case updateSql_OriDebitWithRate:
            case updateSql_OriCreditWithRate:
                index = 2;
                break;
            case updateSql_mainCF:
            case updateSql_suppCF:
            case updateSql_OriDebit:
            case updateSql_OriCredit:
            case updateSql_LocalDebit:
            case updateSql_LocalCredit:
                index = 1;
                break;
            default:
        }
        for (Object[] objects : paramsList) {
            // The set keeps each voucher once when several queued entries belong to the same
            // voucher.
            vchIds.add(Long.parseLong(objects[index] + ""));
        }
        return vchIds;
    }

    /**
     * @description 最后执行所有的更新语句
     */
    public void lastBatchUpdateLocalShort() {
        // Flushes each non-empty list of the six with threshold 1, in this order: debit with rate,
        // debit, credit with rate, credit, then the two Local lists. An exception stops the lists
        // after it.
        Set<Long> vchIds = getVchIds(maxOriDebitWithRateParamsList, updateSql_OriDebitWithRate);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE_MIN, maxOriDebitWithRateParamsList, updateSql_OriDebitWithRate,vchIds);
        vchIds = getVchIds(maxOriDebitParamsList, updateSql_OriDebit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE_MIN, maxOriDebitParamsList, updateSql_OriDebit,vchIds);
        vchIds = getVchIds(maxOriCreditWithRateParamsList, updateSql_OriCreditWithRate);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE_MIN, maxOriCreditWithRateParamsList, updateSql_OriCreditWithRate,vchIds);
        vchIds = getVchIds(maxOriCreditParamsList, updateSql_OriCredit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE_MIN, maxOriCreditParamsList, updateSql_OriCredit,vchIds);
        vchIds = getVchIds(maxLocalDebitParamsList, updateSql_LocalDebit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE_MIN, maxLocalDebitParamsList, updateSql_LocalDebit,vchIds);
        vchIds = getVchIds(maxLocalCreditParamsList, updateSql_LocalCredit);
        checkToExecuteBatchShortUpdate(BATCH_UPDATE_SIZE_MIN, maxLocalCreditParamsList, updateSql_LocalCredit,vchIds);
    }
}
