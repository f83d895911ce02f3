/*
 * Rebuilds the tally rows of T_GL_VOUCHERCOUNT for one organization, book type and period as a
 * Callable task. Inside a new transaction it can first delete the existing tally rows and
 * uncalculated log rows for that triple. It then recomputes the tallies from the voucher tables
 * through VoucherCountHelper.queryVoucherForCount and inserts them in batches. Any exception marks
 * the transaction for rollback, and call then reports false along with the triple as its key.
 */
package kd.fi.gl.voucher.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.common.Tuple;

/**
 * 
 * @Description 凭证统计数据升级引擎
 */
public class VoucherCountUpgradeEngine implements Callable<Tuple<Boolean,String>> {
	private static final Log logger = LogFactory.getLog(VoucherCountUpgradeEngine.class);
	// 初始化计数的常量与方法
	private static final String Insert_VoucherCount = "insert into T_GL_VOUCHERCOUNT (fid,forgid,fbooktypeid,fperiodid,fbookeddate,fbillstatus,fischeck,fispost,fsourcetype,fvouchercount,fentrycount) Values(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	//每批插入计数
	private static final int Insert_Batch_Size = 999;
	//成功标识
	private Boolean isSuccess = Boolean.TRUE;
	//组织
	private long org;
	//账簿类型
	private long booktype;
	//期间
	private long period;
	/**
	 * When false, the new rows are inserted alongside any existing rows for the same triple.
	 */
	private boolean isDeleteOld;
	
	
	@Override
	public Tuple<Boolean,String> call() {
		doUpgrade();
		// The key joins the three ids with underscores, for example 1_2_3; isSuccess stays TRUE
		// unless doUpgrade caught an exception.
		return new Tuple<>(isSuccess,StringUtils.join(new Long[] {org,booktype,period},"_"));
	}
	
	private void doUpgrade() {		
		// requiresNew runs the delete and the inserts in a transaction of their own, so a failure
		// rolls back the deletion together with any partial inserts.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				
				logger.info("VoucherCountUpgradeEngine data : " + StringUtils.join(new Long[] {org, booktype, period},"_"));
				//清理数据
				if(isDeleteOld) {
					// Unprocessed log rows have to go too: the rebuild reads the vouchers as they
					// are now, and the query methods would otherwise add those deltas on top a
					// second time.
					deleteOldData(org,booktype,period);	
				}
				//查询数据库-统计维度数据 key=VoucherCount ,itme1=vouchercount ,itme2=entrycount
				Map<VoucherCount,Tuple<Integer,Integer>> map = VoucherCountHelper.queryVoucherForCount(org, booktype, period) ;		
				// 将要批量插入的数据
				List<Object[]> dataList = new ArrayList<>(8);	
				List<Long> ids = new ArrayList<>(Insert_Batch_Size);
				// 统计数据转换为计数数据
				for(Map.Entry<VoucherCount,Tuple<Integer,Integer>> entry : map.entrySet() ) {
					//生成要用的id				
					if(CollectionUtils.isEmpty(ids)) {
						// Ids are reserved 999 at a time and taken from the front; a new block is
						// fetched only when the list runs out.
						ids = Arrays.stream(DB.genLongIds("t_gl_vouchercount", VoucherCountUpgradeEngine.Insert_Batch_Size)).boxed().collect(Collectors.toList());
					}
					VoucherCount count= entry.getKey();
					//有空值的属于脏数据那种，没有意义了
					if(count.getOrg()==null ||count.getBooktype() ==null || count.getPeriod()==null || count.getBookedDate()==null) {
						// A skipped key uses no id, because the id is taken only after this check.
						continue;
					}			
					Tuple<Integer,Integer> value = entry.getValue();			
					dataList.add(new Object[]{
							ids.remove(0),	
							count.getOrg(),
							count.getBooktype(),
							count.getPeriod(),
							count.getBookedDate(),
							count.getBillSatus(),
							count.getIsCheck(),
							count.getIsPost(),
							count.getSourceType(),
							value.item1, 
							value.item2 
						});
						// Sends the batch once the list passes 999 rows, that is 1000 rows per
						// batch.
						if (dataList.size() > Insert_Batch_Size) {
							DB.executeBatch(new DBRoute("fi"),Insert_VoucherCount, dataList);
							dataList.clear();
						}					
				}				
				// Inserts the rows left over after the last full batch.
				if (!CollectionUtils.isEmpty(dataList)) {					
					DB.executeBatch(new DBRoute("fi"),Insert_VoucherCount, dataList);
					dataList.clear();
				}
			} catch (Exception e) {
				isSuccess = Boolean.FALSE;
				logger.error("voucher_count_upgrade_failed on "+e.getMessage(),e);
				// isSuccess is never reset, so an instance that failed once reports false on every
				// later call.
				tx.markRollback();
			}
		}
	}
	
	/**
	 * @Description 删除原有数据
	 */
	private void deleteOldData(long org, long booktype, long period) {
		SqlBuilder builder = new SqlBuilder();
		
		//清理旧统计数据
		builder.append(" delete from T_GL_VOUCHERCOUNT where ");
		builder.append(" forgid = "+org);
		builder.append(" and fbooktypeid = "+booktype);
		builder.append(" and fperiodid = "+period);
		DB.execute(DBRoute.of("gl"), builder);
		
		//所有未处理的日志数据
		builder = new SqlBuilder();
		builder.append(" delete from T_GL_VOUCHERCOUNT_LOG where ");
		builder.append(" forgid = "+org);
		builder.append(" and fbooktypeid = "+booktype);
		builder.append(" and fperiodid = "+period);
		// Only log rows with fcalculated '0' are removed; calculated rows are kept.
		builder.append(" and fcalculated = '0'");
		DB.execute(DBRoute.of("gl"), builder);
		
		
	}
	
	public VoucherCountUpgradeEngine(long org ,long booktype ,long period,boolean isDeleteOld) {
		this.org = org;
		this.booktype = booktype;
		this.period = period;
		this.isDeleteOld = isDeleteOld;
	}

}
