/*
 * Sets the supplementary-data status fsuppstatus on general-ledger vouchers, organization by
 * organization, on a background thread, so the upgrade call returns success at once. For each
 * organization it left-joins its vouchers whose status is not yet a, b or c and whose bill status
 * is not A against the vouchers having an entry on a cash, bank, cash-equivalent or
 * fpltype-nonzero account, and keeps only vouchers with no such entry. Entries are grouped per
 * voucher to pick a status, collected in three sets, and written in batches of up to 1000 ids,
 * each batch in its own transaction.
 */
package kd.fi.gl.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 *  升级凭证补充资料状态
 */

public class VoucherSupAjustUpgrade implements IUpgradeService {

    /**
     * Yields each voucher of the organization that has at least one entry on such an account once,
     * through the grouping; these vouchers are later excluded from the status update.
     */
    String SETECT_CF_VOUCHER = "select v.fid cfvid from t_gl_voucher v left join t_gl_voucherentry ve on v.fid=ve.fid where v.forgid=? and ve.faccountid in (select fid from t_bd_account where fiscash = '1' or fisbank ='1' or fiscashequivalent= '1' or fpltype <> '0') group by cfvid";

    /**
     * One row per entry, ordered by book type, period and voucher id, so all entries of a voucher
     * arrive next to each other.
     */
    String SELECT_ALL_VOUCHER ="select v.fid id,ve.fsuppcfitemid suppcf,ve.fsuppcfamount suppcfamount from t_gl_voucher v left join t_gl_voucherentry ve on v.fid=ve.fid  where  v.forgid = ? and v.fsuppstatus not in ('a','b','c') and v.fbillstatus <> 'A'  order by v.fbooktypeid,v.fperiodid,v.fid";

    /**
     * The IN list is left open; getSql appends one ",?" per extra id and the closing parenthesis.
     */
    String UPDATE_VOUCHER_SUPPSTATUS = "update t_gl_voucher set fsuppstatus = ? where fid in (?";

    private static final Log log = LogFactory.getLog("VoucherSupAjustUpgrade");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        ThreadPools.executeOnce(
                "fi/gl/VoucherSupAjustUpgrade",
                ()->{
                    // Organizations come from account books whose isbizunit is 1, and each is
                    // processed in turn on the same background thread.
                    DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org", new QFilter[] {
                            new QFilter("isbizunit","=","1")
                    }, null);
                    try (DataSet closing = ds) {
                        for (Row row : ds) {
                            update(row.getLong("org"));
                            log.info("VoucherSupAjustUpgrade------success" + row.getLong("org"));
                        }
                    }
                });
        // Success is reported as soon as the task is handed to the pool; errors inside the task do
        // not reach this result.
        result.setSuccess(true);
        return result;
    }

    private void update(Long orgId) {
        DBRoute gl = DBRoute.of("gl");
        DataSet cfVoucherDs = DB.queryDataSet(this.getClass().getName(), gl, SETECT_CF_VOUCHER, new Object[]{orgId});
        DataSet allVoucherDs = DB.queryDataSet(this.getClass().getName(), gl, SELECT_ALL_VOUCHER, new Object[]{orgId});
        // The left join keeps every entry row and fills cfvid only when the voucher appears in the
        // cash-flow query, so filtering on cfvid is null leaves vouchers with none of those
        // accounts.
        DataSet joinDs = allVoucherDs.join(cfVoucherDs, JoinType.LEFT).on("id", "cfvid")
                .select(new String[]{"id","suppcf","suppcfamount"}, new String[]{"cfvid"}).finish();
        DataSet voucherDs = joinDs.filter("cfvid is null");
        long voucherid = 0;
        boolean hasSuppCf = false;
        BigDecimal suppCfAmount = BigDecimal.ZERO;
        Set<Long> notyet = new HashSet<>(1000);
        Set<Long> part = new HashSet<>(1000);
        Set<Long> yes = new HashSet<>(1000);
        try (DataSet closing = voucherDs) {
            // ds 已按凭证id排序，相同id的分录相邻；凭证id变化时按上一张凭证的补充资料分录情况归类
            for(Row row:voucherDs){
                // An id change means the totals gathered so far belong to the previous voucher.
                // Example: voucher 7 with supplementary amounts 50 and -50 sums to 0, so it goes
                // to yes with status c; amounts 50 and 20 sum to 70, giving b; no supplementary
                // entry at all gives a.
                if(voucherid != 0 &&  voucherid != row.getLong("id")){
                   if(hasSuppCf && suppCfAmount.compareTo(BigDecimal.ZERO) == 0){   // 包含补充资料分录，且合计为0
                        yes.add(voucherid);
                        updateVoucher(yes,"c",false);
                    }else if(hasSuppCf && suppCfAmount.compareTo(BigDecimal.ZERO) != 0){ // 包含补充资料分录，且合计不为0
                        part.add(voucherid);
                        updateVoucher(part,"b",false);
                    }else if(!hasSuppCf){ // 不包含补充资料分录
                            notyet.add(voucherid);
                        updateVoucher(notyet,"a",false);
                    }
                    voucherid = row.getLong("id");
                    suppCfAmount = BigDecimal.ZERO;
                    hasSuppCf = false;
                } else if(voucherid == 0){
                    voucherid = row.getLong("id");
                }
                // An entry counts as supplementary only when its suppcf item id is nonzero; only
                // then is its suppcfamount added to the running total.
                long suppCfItem = row.getLong("suppcf");
                if(suppCfItem !=0 ){
                    hasSuppCf = true;
                    suppCfAmount = suppCfAmount.add(row.getBigDecimal("suppcfamount"));
                }
            }
            // The last voucher never meets an id change inside the loop, so it is classified here,
            // and each non-empty set is then flushed whatever its size.
            if(hasSuppCf && suppCfAmount.compareTo(BigDecimal.ZERO) == 0){
                yes.add(voucherid);
            }else if(hasSuppCf && suppCfAmount.compareTo(BigDecimal.ZERO) != 0){
                part.add(voucherid);
            }else if(!hasSuppCf){
                notyet.add(voucherid);
            }
            if(notyet.size() != 0){
                updateVoucher(notyet,"a",true);
            }
            if(part.size() != 0){
                updateVoucher(part,"b",true);
            }
            if(yes.size() != 0){
                updateVoucher(yes,"c",true);
            }
        }
        log.info("VoucherSupAjustUpgrade ---success-- org："+orgId);
    }

    private void updateVoucher(Set<Long> voucherIds,String status,boolean last){
        // With last false the write happens only when the set holds exactly 1000 ids, so in-loop
        // calls write in thousands; with last true the whole remaining set is written.
        if(last || (!last && voucherIds.size() == 1000)){
            TXHandle txHandle = TX.requiresNew();
            try {
                List<Object> paramList = new ArrayList<>(voucherIds.size());
                paramList.add(status);
                // Parameter order matches the SQL: the status fills the first placeholder and the
                // ids fill the IN list.
                paramList.addAll(voucherIds);
                Object[] param = paramList.toArray();
                DB.execute(DBRoute.of("gl"),getSql(UPDATE_VOUCHER_SUPPSTATUS,voucherIds.size()),param);
                // The set is emptied only after a successful execute, so it can start collecting
                // the next batch.
                voucherIds.clear();
            }catch (Exception ex){
                // A failed batch is rolled back in its own transaction and only logged, so
                // processing continues with later vouchers.
                txHandle.markRollback();
                log.info("VoucherSupAjustUpgrade --- error -- voucherid=:" + voucherIds.iterator().next());
            }finally {
                txHandle.close();
            }
        }
    }

    /**
     * Example: size 3 turns "... fid in (?" into "... fid in (?,?,?)", and size 1 gives "(?)".
     */
    private String getSql(String sql ,int size){
        StringBuilder sb = new StringBuilder(sql);
        for(int i = 1 ; i < size;i ++)
            sb.append(",?");
        sb.append(")");
        return sb.toString();
    }
}
