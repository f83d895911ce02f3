/*
 * Fills the opposite-side description field of internal notices from voucher entry descriptions.
 * doUpgrade walks t_gl_acnotice_relation ids in ranges of up to BATCH_SIZE. For each range, genMap
 * loads each notice's own-side and opposite-side entry descriptions into the two instance maps.
 * batchUpdate then writes the joined opposite text onto the own entries' notices and the joined
 * own text onto the opposite entries' notices. It does this in a new transaction, then clears both
 * maps so the next range starts empty.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 升级服务，将凭证"摘要"，填入到对方凭证"发起摘要"字段中
 *
 */

public class NoticeOpdescUpgradeService implements IUpgradeService {
	/**
	 * 单据内分录，对方凭证分录与摘要对应关系
	 * fid --> (entryid --> desc)
	 */
	private final Map<Long, Map<Long, String>> fid2entryid2desc = new HashMap<>();
	/**
	 * Same shape as fid2entryid2desc, but keyed by fopvchentryid from the opposite log entries.
	 */
	private final Map<Long, Map<Long, String>> fid2opentryid2desc = new HashMap<>();
	private static final DBRoute FI = new DBRoute("fi");
	private static final int BATCH_SIZE = 3000;
	/**
	 * The range is half-open, so fid values in (start, end] are read; a fid equal to start belongs
	 * to the previous range.
	 */
	private static final String SQL_SELECT_SELF = "select a.fid, fvchentryid, fdescription from t_gl_acnotice_logentry a inner join t_gl_voucherentry b on a.fvchentryid=b.fentryid where a.fid > ? and a.fid <= ?";
	private static final String SQL_SELECT_OPPO = "select a.fid, fopvchentryid, fdescription from t_gl_acnotice_oplogentry a inner join t_gl_voucherentry b on a.fopvchentryid=b.fentryid where a.fid > ? and a.fid <= ?";
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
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
		long startIndex = 0;
		int batchCount = 0;
		// The batch cap is read from a system property, default 50000, and parsed on each pass;
		// stopping at the cap leaves later ids untouched.
		while (batchCount < Integer.parseInt(AppHelper.getSystemProperty("prop.fi.gl.acnotice.opdesc.upgrade.maxbatch", "50000"))) {
			batchCount ++;
			// 分批次处理
			long endIndex = getEndIndex(startIndex);
			// A non-positive end is taken to mean no relation id lies above startIndex, so the
			// walk ends.
			if (endIndex <= 0) {
				// 已处理完毕
				return ;
			}
			// 执行更新
			batchUpdate(startIndex, endIndex);
			// Ranges follow each other without overlap; with start 0 and end 9100, the next range
			// begins above 9100.
			startIndex = endIndex;
		}
	}

	@SuppressWarnings("unchecked")
	private void batchUpdate(long startIndex, long endIndex) {
		// 根据【日志分录】与【对方日志分录】取到【分录】、【对方分录】摘要
		genMap(startIndex, endIndex);
		List<Object[]> params = new ArrayList<>();
		fid2entryid2desc.forEach((fid, entryid2desc) -> {
			//生成参数
			List<Long> entryIds = new ArrayList<>(entryid2desc.keySet());
			Map<Long, String> opentryid2desc = fid2opentryid2desc.get(fid);
			// A notice with own-side rows but no opposite-side rows produces no update.
			if (null == opentryid2desc) {
				// 数据异常
				return;
			}
			List<Long> opEntryIds = new ArrayList<>(opentryid2desc.keySet());
			// 摘要拼接
			String desc = entryIds.stream().map(entryid2desc::get).reduce((x, y) -> x + ";" + y).orElseThrow(() -> new IllegalStateException("fail to get desc"));
			// 摘要长度超过666后截断
			desc = NoticeUtils.getChineseStrLen(desc) > 666 ? desc.substring(0, 666) : desc;
			// Descriptions are joined with ";" in HashMap key order, which need not match entry
			// order.
			String opDesc = opEntryIds.stream().map(opentryid2desc::get).reduce((x, y) -> x + ";" + y).orElseThrow(() -> new IllegalStateException("fail to get desc"));
			opDesc =  NoticeUtils.getChineseStrLen(opDesc) > 666 ? opDesc.substring(0, 666) : opDesc;
			// Each notice adds two updates, one per direction, so a range with N usable notices
			// issues 2N statements.
			params.add(new Object[] {opDesc, entryIds});//本单为对方单，更新对方凭证
			params.add(new Object[] {desc, opEntryIds});//对方单为对方单，更新本单
		});
		// 执行更新
		try(TXHandle txHandle = TX.requiresNew();) {
			try {
				params.forEach(param -> {
					SqlBuilder sql = new SqlBuilder();
					sql.append("update t_gl_acnotice set fpeerdesc=? where", param[0]).appendIn("fvoucherentryid", (List<?>) param[1]);
					DB.execute(new DBRoute("fi"), sql);
				});
			} catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
		// The maps are fields shared across ranges, so without this the next range would resend
		// these notices.
		fid2entryid2desc.clear();
		fid2opentryid2desc.clear();
	}

	// 根据【日志分录】与【对方日志分录】取到【分录】、【对方分录】摘要
	private void   genMap(long startIndex, long endIndex) {
		//【日志分录】 与【对方日志分录】
		//摘要
		DB.query(FI, SQL_SELECT_SELF, new Object[] {startIndex, endIndex}, result -> {
			while (result.next()) {
				Long fid = result.getLong("fid");
				Long entryid = result.getLong("fvchentryid");
				String desc = result.getString("fdescription");
				if (fid2entryid2desc.containsKey(fid)) {
					fid2entryid2desc.get(fid).put(entryid, desc);
				} else {
					Map<Long, String> entryid2desc = new HashMap<>();
					entryid2desc.put(entryid, desc);
					fid2entryid2desc.put(fid, entryid2desc);
				}
			}
			return null;
		});
		//发起摘要
		DB.query(FI, SQL_SELECT_OPPO, new Object[] {startIndex, endIndex}, result -> {
			while (result.next()) {
				Long fid = result.getLong("fid");
				Long opentryid = result.getLong("fopvchentryid");
				String desc = result.getString("fdescription");
				if (fid2opentryid2desc.containsKey(fid)) {
					fid2opentryid2desc.get(fid).put(opentryid, desc);
				} else {
					Map<Long, String> entryid2desc = new HashMap<>();
					entryid2desc.put(opentryid, desc);
					fid2opentryid2desc.put(fid, entryid2desc);
				}
			}
			return null;
		});
	}

	// 获取一批待处理的凭证的fid的最大值
	private long getEndIndex(long startIndex) {
		// Takes the 3000 smallest relation ids above startIndex and returns the largest of them as
		// the range end.
		return DB.query(FI, "select max(fid) fid from(select top " + BATCH_SIZE + " fid from t_gl_acnotice_relation where fid > ? order by fid asc) a", new Object[] {startIndex}, resultSet -> {
			return resultSet.next() ? resultSet.getLong("fid") : 0;
		});
	}

}
