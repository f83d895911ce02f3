/*
 * Copies each voucher's org and period into the forgid and fperiodid columns of its entries,
 * acting as the producer for a shared task queue. run pages through t_gl_voucher by ascending fid
 * and offers one task per batch of a page. update runs a batch in its own transaction and adds the
 * changed row count to the consumer's total. The abort flag is checked before each page and while
 * the queue is full.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.threads.Producer;

/**
 * Reads t_gl_voucher in fid order, page by page, and queues tasks that write each voucher's org and
 * period into the redundant forgid and fperiodid fields of its entries. Each task runs in its own
 * transaction and adds the entry rows it updated to the consumer's total.
 */
public class VoucherEntryInitProducer extends Producer {
    private static final Log LOG = LogFactory.getLog(VoucherEntryInitProducer.class);
    /**
     * A full page of 10000 vouchers therefore yields 20 tasks of 500 each.
     */
    private static final int PAGE_SIZE = 10000;
    private static final int BATCH_SIZE = 500;

    public VoucherEntryInitProducer(BlockingQueue<Callable> sharedQueue, String taskIdentifier, AtomicBoolean isAbort) {
        super(sharedQueue, taskIdentifier, isAbort);
    }

    @Override
    public void run() {
        startTick = System.currentTimeMillis();
        // Keyset paging: each query resumes after the last fid seen, so pages never overlap, and
        // -1 lets the first query take every fid above it.
        long cursor = -1L;
        try {
            while (!isAbort.get()) {
                List<Object[]> params = DB.query(DBRoute.of("gl"),
                        "select top " + PAGE_SIZE + " fid, forgid, fperiodid from t_gl_voucher where fid > ? order by fid",
                        new Object[]{cursor}, rs -> {
                            List<Object[]> rows = new ArrayList<>(PAGE_SIZE);
                            while (rs.next()) {
                                // The order forgid, fperiodid, fid matches the placeholders of the
                                // update statement, with fid filling its where clause.
                                rows.add(new Object[]{rs.getLong("forgid"), rs.getLong("fperiodid"), rs.getLong("fid")});
                            }
                            return rows;
                        });
                if (params.isEmpty()) {
                    break;
                }
                cursor = (Long) params.get(params.size() - 1)[2];
                for (int i = 0; i < params.size(); i += BATCH_SIZE) {
                    // With 1200 rows this gives batches 0-500, 500-1000 and 1000-1200; each is a
                    // view of params, which is not changed afterwards.
                    List<Object[]> batch = params.subList(i, Math.min(i + BATCH_SIZE, params.size()));
                    int taskIndex = produceTaskCnt.incrementAndGet();
                    Callable<Integer> task = () -> update(batch, taskIndex);
                    // Retries every two seconds while the queue is full and returns if abort is
                    // set; the finally block still runs on that return.
                    while (!taskQueue.offer(task, 2, TimeUnit.SECONDS)) {
                        if (isAbort.get()) {
                            return;
                        }
                    }
                }
                LOG.info(taskIdentifier + " producer: voucher id cursor " + cursor + ", tasks " + produceTaskCnt.get());
            }
        } catch (Exception e) {
            LOG.error(taskIdentifier + " producer: ABORT on error:" + e.getMessage(), e);
            errorList.add(e.getMessage());
            isAbort.getAndSet(true);
        } finally {
            isAllTaskProduced.getAndSet(true);
            LOG.info(taskIdentifier + " producer cost: " + (System.currentTimeMillis() - startTick));
        }
    }

    private int update(List<Object[]> batch, int taskIndex) {
        int cnt = 0;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (int c : DB.executeBatch(DBRoute.of("gl"),
                        "update t_gl_voucherentry set forgid = ?, fperiodid = ? where fid = ?", batch)) {
                    cnt += Math.max(c, 0);
                }
            } catch (RuntimeException e) {
                // Marks rollback before rethrowing, so none of the batch's updates commit and its
                // count below is never added.
                tx.markRollback();
                throw e;
            }
        }
        consumer.getTotalHandleItemCnt().getAndAdd(cnt);
        LOG.info(taskIdentifier + " task " + taskIndex + ": vouchers " + batch.size() + ", entries " + cnt);
        return cnt;
    }
}
