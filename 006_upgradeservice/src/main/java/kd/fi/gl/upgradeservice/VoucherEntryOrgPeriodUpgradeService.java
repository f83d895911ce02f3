/*
 * Backfills the organization and period columns of voucher entries before the upgrade SQL runs. It
 * first requires the index IDX_GL_VOUCHERENTRY on t_gl_voucherentry and checks whether any entry
 * still has forgid 0; only then does it start a producer and a consumer on the thread pool, which
 * share a bounded task queue and an abort flag, and it blocks until the consumer's finish latch
 * opens. The abort flag read afterwards decides between a failure result and a success result
 * carrying the consumer's handled-entry count.
 */
package kd.fi.gl.upgradeservice;

import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.fi.gl.util.VoucherEntryInitProducer;
import kd.fi.gl.util.threads.Consumer;

/**
 * 凭证分录升级组织和期间字段
 *
 */
public class VoucherEntryOrgPeriodUpgradeService implements IUpgradeService {

    private static final Log LOG = LogFactory.getLog(VoucherEntryOrgPeriodUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Locking on the class object serializes concurrent calls within one JVM, so two runs of
        // the producer–consumer pair cannot overlap in the same process.
        synchronized (VoucherEntryOrgPeriodUpgradeService.class) {

            UpgradeResult result = new UpgradeResult();

            // Without the index the method returns a failure result before touching any data.
            if (!DB.exitsIndex(DBRoute.of("fi"), "t_gl_voucherentry", "IDX_GL_VOUCHERENTRY")) {
                LOG.error("missing voucherentry index:IDX_GL_VOUCHERENTRY");
                result.setSuccess(false);
                result.setLog(ResManager.loadKDString("凭证分录升级组织和期间字段失败 on missing voucher index.",
                        "VoucherEntryOrgPeriodUpgradeService_1", "fi-gl-upgradeservice", new Object[0]));
                return result;
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            // One row with forgid 0 is enough to mark the table as needing the backfill; an empty
            // result means no entry has forgid 0 and the success branch below runs without work.
            sqlBuilder.append("select TOP 1 fid from t_gl_voucherentry where forgid = 0");
            boolean isNeedUpgrade = DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    return rs.next();
                }
            });

            if (isNeedUpgrade) {
                try {

                    int threadParallelism = 8;

                    // Capacity is 8 × 8 = 64 pending tasks; the fairness flag makes threads
                    // blocked on the queue get access in arrival order.
                    BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(threadParallelism * 8, true);

                    AtomicBoolean isAbort = new AtomicBoolean(false);

                    String taskIdentifier =
                            "upgradeUpgradeVoucherEntryOrgAndPeriod " + RequestContext.getOrCreate().getRequestId();

                    // Both workers get the same queue, identifier and abort flag, and the producer
                    // receives its consumer through setConsumer before either is started.
                    VoucherEntryInitProducer producer = new VoucherEntryInitProducer(taskQueue, taskIdentifier, isAbort);
                    Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer, isAbort);
                    producer.setConsumer(consumer);

                    ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-producer", producer,
                            OperationContext.get());
                    ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-consumer", consumer,
                            OperationContext.get());

                    try {
                        // Blocks the upgrade thread until the consumer counts down its latch; the
                        // request id inside taskIdentifier tags the log lines of this run.
                        consumer.getFinishLatch().await();
                        LOG.info(taskIdentifier + " upgrade success");
                    } catch (InterruptedException e) {
                        LOG.error(taskIdentifier + " failed to upgrade on " + e.getMessage(), e);
                        // This KDBizException is caught by the Throwable handler below, which
                        // fills the result and then rethrows it.
                        throw new KDBizException(e.getMessage());
                    }

                    // Reads the abort flag through the consumer; it is the same AtomicBoolean
                    // passed to both workers.
                    if (consumer.getIsAbort().get()) {
                        LOG.error("upgrade failed on abort.");
                        result.setSuccess(false);
                        result.setLog(ResManager.loadKDString("凭证分录升级组织和期间字段失败",
                                "VoucherEntryOrgPeriodUpgradeService_1", "fi-gl-upgradeservice", new Object[0]));
                    } else {
                        result.setSuccess(true);
                        // The count from getTotalHandleItemCnt fills the %s in the localized
                        // success text.
                        result.setLog(String.format(ResManager.loadKDString("凭证分录升级组织和期间字段成功, 更新分录数:%s", "VoucherEntryOrgPeriodUpgradeService_1", "fi-gl-upgradeservice", new Object[0]),consumer.getTotalHandleItemCnt()));
                    }

                } catch (Throwable e) {

                    result.setSuccess(false);
                    result.setErrorInfo(e.getMessage());
                    result.setLog(String.format("%1$s%2$s", ResManager.loadKDString("凭证分录升级组织和期间字段失败",
                            "VoucherEntryOrgPeriodUpgradeService_1", "fi-gl-upgradeservice", new Object[0]), e.getMessage()));
                    LOG.error("VoucherEntryOrgPeriodUpgradeService upgrade failed:" + e.getMessage(), e);
                    // Because of the rethrow the caller receives the exception, and the failure
                    // result built above is not returned.
                    throw e;
                }
            } else {
                LOG.info("VoucherEntryOrgPeriodUpgradeService upgrade no need.");
                result.setSuccess(true);
                result.setLog(ResManager.loadKDString("凭证分录升级组织和期间字段成功", "VoucherEntryOrgPeriodUpgradeService_2",
                        "fi-gl-upgradeservice", new Object[0]));

            }

            return result;
        }
    }

}
