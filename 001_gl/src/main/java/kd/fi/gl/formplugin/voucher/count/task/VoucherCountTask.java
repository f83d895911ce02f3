/*
 * Scheduled task that folds unprocessed voucher count log rows into the stored totals in
 * T_GL_VOUCHERCOUNT. Under the shared voucher-count lock, it repeatedly fetches up to 1000
 * uncalculated log ids and sums them by organization, book type, period, booked date, bill status,
 * check flag, post flag and source type. The sums are left-joined to the existing total rows.
 * Groups with no total row are inserted, the others are updated by adding the sums, and then the
 * log ids are flagged calculated, all in one new transaction per batch. The loop stops when no
 * uncalculated rows remain or when a batch throws.
 */
package kd.fi.gl.formplugin.voucher.count.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.count.param.VoucherCountLock;

public class VoucherCountTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(VoucherCountTask.class);
    /**
     * Number of log ids taken per pass, and so per transaction.
     */
    private static final int batch_size=1000;
    private static final String Insert_VoucherCount="insert into T_GL_VOUCHERCOUNT (fid,forgid,fbooktypeid,fperiodid,fbookeddate,fbillstatus,fischeck,fispost,fsourcetype,fvouchercount,fentrycount) " +
            "Values(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String Update_VoucherCount="update T_GL_VOUCHERCOUNT set fvouchercount = ? ,fentrycount=? " +
            "where forgid=? and fbooktypeid = ? and fperiodid=? and fbookeddate=? and fbillstatus=?\u3000and " +
            "fischeck=? and fispost=? and fsourcetype=?";
    /**
     * Lists are flushed once they grow past this size, so each executed batch holds 1000 rows.
     */
    private static final int Insert_Batch_Size=999;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        try(DLock lock = DLock.create((VoucherCountLock.LockKey.getValue()))) {
            // Zero wait: if the fix service or another run holds the lock, this run does nothing.
            if(lock.tryLock(0L)) {
                logger.info("VoucherCountTask get lock success");
                // Matches log rows not yet flagged calculated; flagging them at the end of each
                // pass is what moves the loop forward.
                QFilter qFilter = new QFilter("calculated","=",false);
                // Ends only when no uncalculated ids remain. A pass that did not flag its ids
                // would fetch the same batch again.
                while (true) {
                    List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_vouchercount_log", new QFilter[]{qFilter},
                            "org,period, bookeddate", batch_size);
                    if (ids.size() == 0){
                        break;
                    }
                    // Each batch gets its own new transaction, so the totals and the calculated
                    // flags commit together or not at all.
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            //按组织、账簿类型、期间、日期、单据状态、是否复核、是否过账、凭证来源汇总统计数据
                            SqlBuilder builder = new SqlBuilder();
                            // Each log row adds 1 to the voucher delta when fcount is positive and
                            // -1 otherwise, and fcount itself is the entry delta. For example,
                            // rows with fcount 3 and -2 sum to a voucher delta of 0 and an entry
                            // delta of 1.
                            builder.append(" select  forgid ,fbooktypeid ,fperiodid,fbookeddate ,fbillstatus," +
                                            "fischeck,fispost ," +
                                            "fsourcetype, (case  when fcount > 0 then 1 else -1 end) " +
                                            "logvouchercount,fcount logentrycount from t_gl_vouchercount_log where ");
                            builder.appendIn( " fid ",ids);
                            // The grouping key is the same eight columns that the join and the
                            // update statement match on.
                            DataSet logDs = DB.queryDataSet("kd.fi.gl.voucher.count.task.VoucherCountTask", DBRoute.of("gl"), builder)
                                    .groupBy(new String[]{"forgid", "fbooktypeid", "fperiodid", "fbookeddate", "fbillstatus","fsourcetype","fischeck","fispost"})
                                    .sum("logvouchercount").sum("logentrycount")
                                    .finish();

                            Set<Long> orgs = new HashSet<>();
                            Set<Long> booktypes = new HashSet<>();
                            Set<Long> periods = new HashSet<>();
                            // Iterates over a copy so that logDs can still be joined below.
                            for(Row row : logDs.copy()) {
                                orgs.add(row.getLong("forgid"));
                                booktypes.add(row.getLong("fbooktypeid"));
                                periods.add(row.getLong("fperiodid"));
                            }
                            logger.info("VoucherCountTask params : orgs in " + orgs + "; booktypes in " + booktypes +
                                    "; periods in " + periods);
                            builder = new SqlBuilder();
                            builder.append(" select  forgid org,fbooktypeid booktype,fperiodid period," +
                                    "fbookeddate bookeddate," +
                                    "fbillstatus billstatus,fischeck ischeck,fispost ispost,fsourcetype sourcetype," +
                                    "fvouchercount vouchercount,fentrycount entrycount from t_gl_vouchercount " +
                                    "where ");
                            // Three separate IN lists can return total rows for combinations that
                            // are not in this batch. The left join on all eight columns drops
                            // those rows.
                            builder.appendIn( " forgid ",orgs.toArray());
                            builder.appendIn(" and fbooktypeid ",booktypes.toArray());
                            builder.appendIn(" and fperiodid ",periods.toArray());
                            DataSet countDs = DB.queryDataSet("kd.fi.gl.voucher.count.task.VoucherCountTask", DBRoute.of("gl"), builder);

                            // The left join keeps every summed group; a group with no stored total
                            // gets null vouchercount and entrycount.
                            logDs = logDs.join(countDs, JoinType.LEFT)
                                    .on("forgid", "org")
                                    .on("fbooktypeid","booktype")
                                    .on("fperiodid","period")
                                    .on("fbookeddate","bookeddate")
                                    .on("fbillstatus","billstatus")
                                    .on("fischeck","ischeck").on("fispost","ispost")
                                    .on("fsourcetype","sourcetype")
                                    .select(new String[]{"forgid", "fbooktypeid", "fperiodid", "fbookeddate", "fbillstatus",
                                            "fischeck","fispost",
                                            "fsourcetype","logvouchercount", "logentrycount"},
                                            new String[]{"vouchercount","entrycount"})
                                    .finish();
                            List<Object[]> updateParams = new ArrayList<>(999);
                            List<Object[]> insertParams = new ArrayList<>(999);
                            List<Long> countIds = new ArrayList<>(1000);

                            Object[] object;
                            //对每一条记录做统计
                            for (Row row : logDs) {
                                if(CollectionUtils.isEmpty(countIds)){
                                    // Ids are reserved 1000 at a time and taken from the front of
                                    // the list, which is refilled only when it is empty. Ids still
                                    // unused at the end of a pass are not kept.
                                    countIds = Arrays.stream(DB.genLongIds("t_gl_vouchercount", 1000)).boxed().collect(Collectors.toList());
                                }
                                // A null stored entry count marks a group with no total row yet;
                                // it is inserted with the summed deltas as its starting values.
                                if(row.getInteger("entrycount") == null){
                                    // 表插入
                                    object = new Object[]{
                                            countIds.remove(0),
                                            row.getLong("forgid"),
                                            row.getLong("fbooktypeid"),
                                            row.getLong("fperiodid"),
                                            row.getDate("fbookeddate"),
                                            row.getString("fbillstatus"),
                                            row.getString("fischeck"),
                                            row.getString("fispost"),
                                            row.getString("fsourcetype"),
                                            row.getInteger("logvouchercount"),
                                            row.getInteger("logentrycount")
                                    };
                                    insertParams.add(object);
                                }else{
                                    //表更新
                                    object = new Object[]{
                                            row.getInteger("logvouchercount") + row.getInteger("vouchercount"),
                                            row.getInteger("logentrycount") + row.getInteger("entrycount"),
                                            row.getLong("forgid"),
                                            row.getLong("fbooktypeid"),
                                            row.getLong("fperiodid"),
                                            row.getDate("fbookeddate"),
                                            row.getString("fbillstatus"),
                                            row.getString("fischeck"),
                                            row.getString("fispost"),
                                            row.getString("fsourcetype")
                                    };
                                    updateParams.add(object);

                                }
                                // Flushing inside the loop keeps the parameter lists bounded;
                                // whatever remains is written after the loop.
                                if(updateParams.size() > Insert_Batch_Size) {
                                    DB.executeBatch(DBRoute.of("gl"),Update_VoucherCount,updateParams);
                                    updateParams.clear();
                                }
                                if(insertParams.size() > Insert_Batch_Size) {
                                    DB.executeBatch(DBRoute.of("gl"),Insert_VoucherCount,insertParams);
                                    insertParams.clear();
                                }
                            }
                            if(updateParams.size() > 0) {
                                DB.executeBatch(DBRoute.of("gl"),Update_VoucherCount,updateParams);
                            }
                            if(insertParams.size() > 0) {
                                DB.executeBatch(DBRoute.of("gl"),Insert_VoucherCount,insertParams);
                            }
                            // 更新日志状态
                            SqlBuilder builder1 = new SqlBuilder();
                            // Flags exactly the ids fetched in this pass, inside the same
                            // transaction, so a rollback leaves them uncalculated for a later run.
                            builder1.append("update t_gl_vouchercount_log set FCALCULATED = '1' where ");
                            builder1.appendIn(" FID ", ids);
                            DB.update(DBRoute.of("gl"), builder1);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                            // Rolls back the totals written in this pass and rethrows. This leaves
                            // the loop, and the lock is released.
                            tx.markRollback();
                            throw new KDBizException(ex, BosErrorCode.systemError);
                        }

                    }
                }
            }
        }
    }
}
