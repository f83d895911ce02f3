/*
 * Recalculates stored voucher counts for the given organizations, optionally limited to given
 * periods. fixVoucherCount takes the shared voucher-count distributed lock and reads each distinct
 * organization, book type and period combination from t_gl_voucher. It submits one
 * VoucherCountUpgradeEngine per combination to GLThreadService, then waits on the returned futures
 * in batches. It returns false if any engine reports failure; if the lock is not obtained, it does
 * nothing and returns true.
 */
package kd.fi.gl.formplugin.voucher.count;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.formplugin.voucher.count.param.VoucherCountLock;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.voucher.count.VoucherCountUpgradeEngine;

public class VoucherCountFixService {
    private static final Log logger = LogFactory.getLog(VoucherCountFixService.class);
    public boolean fixVoucherCount(Set<Long> orgs, List<Long> periods) {
        boolean result = true;
        // This is the same key VoucherCountTask uses, so the fix and the scheduled count task
        // contend for one lock. Try-with-resources closes the lock on every exit.
        try(DLock lock = DLock.create((VoucherCountLock.LockKey.getValue()))) {
            if(lock.tryLock()) {
                logger.info("VoucherCountFixService get lock success");
                try {

                    SqlBuilder builder = new SqlBuilder();
                    builder.append("" +
                            "select distinct forgid,fbooktypeid,fperiodid from t_gl_voucher where ");
                    builder.appendIn("forgid",orgs.toArray());
                    DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), builder);
                    List<Future<Tuple<Boolean,String>>> resultList = new ArrayList<>();
                    for(Row row: dataSet){
                        long org = row.getLong("forgid");
                        long booktype = row.getLong("fbooktypeid");
                        long period = row.getLong("fperiodid");
                        // A null or empty periods list keeps every period; otherwise only the
                        // listed periods are submitted.
                        if(!CollectionUtils.isEmpty(periods) && !periods.contains(period)){
                            continue;
                        }
                        Future<Tuple<Boolean, String>> future = GLThreadService.submitAndGetResult("VoucherCountFixService",
                                new VoucherCountUpgradeEngine(org, booktype, period, true));
                        resultList.add(future);

                        // Waits once more than 100 futures are pending, so each batch holds 101.
                        // With 250 combinations it waits after the 101st and the 202nd, and the
                        // last 48 are waited on after the loop.
                        if(resultList.size() > 100) {
                            for(Future<Tuple<Boolean, String>> tupleFuture : resultList) {
                                if(!tupleFuture.get().item1) {
                                    result = false;
                                    if(DebugTrace.enable()) {
                                        // The failure detail in item2 is logged only when debug
                                        // tracing is on.
                                        logger.info("VoucherCountFixService error data : " + tupleFuture.get().item2);
                                    }
                                }
                            }

                            resultList.clear();
                        }

                    }

                    if(resultList.size() > 0) {
                        for(Future<Tuple<Boolean, String>> tupleFuture : resultList) {
                            if(!tupleFuture.get().item1) {
                                result = false;
                                if(DebugTrace.enable()) {
                                    logger.info("VoucherCountFixService error data : " + tupleFuture.get().item2);
                                }
                            }
                        }

                    }


                }catch (Exception ex){
                    logger.error(ex.getMessage());
                    // Any query, execution or interruption error is logged and rethrown unchecked,
                    // so in that case the caller gets an exception rather than false.
                    throw new RuntimeException(ex);
                }
            }
        }
        return result;
    }
}
