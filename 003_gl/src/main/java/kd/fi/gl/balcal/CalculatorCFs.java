/*
 * Runs either the balance or the cash-flow calculation for one organization and book type, chosen
 * by the log table name. The work is wrapped in a Runnable and handed to GLThreadService instead
 * of being run in place. Inside Lock.tryLock it repeats calculate, each pass in its own new
 * transaction, until a pass returns zero. On period close it then recalculates the period and
 * deletes older calculated log rows in one shared transaction.
 */
package kd.fi.gl.balcal;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.util.AppHelper;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

/**
 * <p>
 *     余额&现金流统一计算类
 *     <br>若类型为余额，执行余额计算{@link CalculatorFactory#createBalanceCalculator()}；若类型为现金流，执行现金流计算{@link CalculatorFactory#createCashflowCalculator()}
 * </p>
 */
public class CalculatorCFs {

    /**
     * Used only when DebugTrace is enabled, to trace thread start and lock acquisition.
     */
    private static final kd.bos.logging.Log logger = LogFactory.getLog("kd.fi.gl.balcal.CalculatorCFs");

    /**
     * Throwing here blocks instantiation even through reflection; all entry points are static.
     */
    private CalculatorCFs() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * <p>
     *     计算调用的入口
     * </p>
     * @param orgId 组织id
     *
     * @param bookTypeId 账簿类型id
     *
     * @param periodId 会计期间id
     *
     * @param tableName 日志表名称
     *
     * @param isClosePeriod true 关闭期间，做最终计算
     */
    public static void calculator(long orgId, long bookTypeId, Long periodId, String tableName, boolean isClosePeriod) {

        // Everything below runs later, inside GLThreadService, so calculator itself returns once
        // the Runnable is submitted.
        Runnable runnable = () -> {
            if (DebugTrace.enable()) {
                logger.info("###calculate execute thread");
            }
            // Mirrors getCalculator: only the exact name "gl_balance_log" takes BalanceCal, and
            // any other name, null included, takes CashflowCal. Balance and cash-flow runs for the
            // same org and book type therefore hold different keys.
            LockKey key = LockKey.BalanceCal;
            if(!"gl_balance_log".equals(tableName)) {
                key = LockKey.CashflowCal;
            }
            //防止重复计算
            Lock.tryLock(orgId, bookTypeId, key,
                    () -> {
                        if (DebugTrace.enable()) {
                            logger.info("###calculate execute getLock");
                        }
                        // 非封帐需循环生成至无日志余额生成。  封帐均需要执行
                        int count = 0;
                        // Each pass commits on its own, so passes that already finished stay
                        // stored if a later one fails. The loop stops as soon as calculate returns
                        // zero or less.
                        do {
                            try (TXHandle txh = TX.requiresNew()) {
                                count = getCalculator(tableName).calculate(orgId, bookTypeId);
                            }
                        } while (count > 0);

                        // The pending logs are drained first, so the recalculation sees every log
                        // row. The markRollback call undoes both the recalculation and the
                        // cleanup, and rethrowing passes the error on.
                        if (isClosePeriod) {
                            try (TXHandle txh = TX.requiresNew()) {
                                try { //异常时回滚
                                    getCalculator(tableName).reCalculate(orgId, bookTypeId, periodId);
                                    // 清理过期的已计算日志，保留期间数取 fi.gl.reserve.balancelog.size
                                    clearCalculatedLog(orgId, bookTypeId, periodId, tableName);
                                } catch (Exception ex) {
                                    txh.markRollback();
                                    throw ex;
                                }
                            }
                        }
                    }
            );
        };
        //异步执行
        GLThreadService.ayncCallBalance(tableName,runnable);
    }

    /**
     * 日志表为余额日志时执行余额计算{@link CalculatorFactory#createBalanceCalculator()}；否则执行现金流计算{@link CalculatorFactory#createCashflowCalculator()}
     * @param tableName 日志表名称
     * @return 对应的计算器
     */
    private static ICalculator getCalculator(String tableName) {
        // A null tableName picks the cash-flow calculator, because equals is called on the
        // constant.
        return "gl_balance_log".equals(tableName)?
                CalculatorFactory.createBalanceCalculator():CalculatorFactory.createCashflowCalculator();
    }


    /**
     * The kept-period count comes from fi.gl.reserve.balancelog.size, with "2" as the default; a
     * non-numeric value throws NumberFormatException here. Only rows of the single period returned
     * by GLUtil.getPreviousPeriod are deleted, and only when calculated = '1'. When that call
     * returns null, nothing is deleted.
     */
    private static void clearCalculatedLog(long orgId, long bookTypeId, long periodId, String tableName) {
        //保留期间数，默认为 2
        int count = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.reserve.balancelog.size","2"));
        DynamicObject period = GLUtil.getPreviousPeriod(periodId, count);
        if (Objects.nonNull(period)) {
            QFilter forg = new QFilter("org", "=", orgId);
            QFilter fbooktype = new QFilter("booktype", "=", bookTypeId);
            QFilter fperiod = new QFilter("period", "=", period.getLong("id"));
            QFilter fcalculated = new QFilter("calculated", "=", "1");
            try (DataSet set = QueryServiceHelper.queryDataSet("gl_clearlog", tableName, "id",
                    new QFilter[]{forg, fbooktype, fperiod, fcalculated}, null)) {
                // The ids are deleted in batches of 500. For example, 1,234 rows give deletes of
                // 500 and 500 inside the loop, then 234 after it.
                Set<Object> idSet = new HashSet<>(16);
                int index = 0;
                while (set.hasNext()) {
                    Row row = set.next();
                    idSet.add(row.getLong("id"));
                    index++;
                    if (index >= 500) {
                        DeleteServiceHelper.delete(tableName, new QFilter("id", "in", idSet).toArray());
                        idSet.clear();
                        index = 0;
                    }
                }
                // Deletes the last partial batch; it is skipped when the row count was an exact
                // multiple of 500.
                if (!idSet.isEmpty()) {
                    DeleteServiceHelper.delete(tableName, new QFilter("id", "in", idSet).toArray());
                }
            }

        }

    }
}
