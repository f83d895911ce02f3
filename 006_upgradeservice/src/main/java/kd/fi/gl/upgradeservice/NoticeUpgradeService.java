/*
 * For both notice tables, adds a check-log row linking each notice's voucher entry to its peer
 * entry. It only does this when both ids are positive and neither check-log column already holds
 * that entry. Both tables are handled in one new transaction, so a failure on either rolls back
 * both and is returned as an unsuccessful result.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

/**
 * 升级服务,补充内部往来与校验日志映射关系.
 * 
 *
 */
public class NoticeUpgradeService implements IUpgradeService {
	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		try(TXHandle txHandle = TX.requiresNew()) {
			UpgradeResult result = new UpgradeResult();
			try {
				upgradeCheckLog("t_gl_acnotice", "t_gl_acnotice_checklog");
				upgradeCheckLog("t_gl_cfnotice", "t_gl_cfnotice_checklog");
				result.setSuccess(true);
			} catch (Exception ex) {
				txHandle.markRollback();
				result.setErrorInfo(GLUtil.printError(ex));
				result.setSuccess(false);
			}
			return result;
		}
		
	}
	
	private static void upgradeCheckLog(String noticeTableName, String checkLogTableName) {
		DBRoute gl = DBRoute.of("fi");
		
		String queryNoticeSql = "select a.fvoucherentryid, a.fvoucherid, a.fpeerentryid, a.fsendorgid, a.freceiveorgid, a.fentrydc, a.famount, a.fcurrencyid "
				+ "from " + noticeTableName + " a where a.fvoucherentryid > 0 and a.fpeerentryid > 0 "
				+ "and not exists (select 1 from " + checkLogTableName + " b "
				+ "where b.fentryid = a.fvoucherentryid or b.fopentryid = a.fvoucherentryid)";
		
		// Keyed by fvoucherentryid, so if two notices share an entry id, the last row read wins;
		// the value holds voucher id and peer entry id.
		Map<Long, Object[]> entryId2opEntryId = DB.query(gl, queryNoticeSql, rs -> {
			Map<Long, Object[]> result = new HashMap<>(16);
			while (rs.next()) {
				result.put(rs.getLong("fvoucherentryid"), new Object[]{rs.getLong("fvoucherid"), rs.getLong("fpeerentryid")});
			}
			return result;
		});
		
		// Returning here skips id generation when every notice already has a log.
		if (entryId2opEntryId.isEmpty()) {
			return;
		}
		
		// One new id per map entry, consumed in iteration order through idIndex.
		long[] logIds = DB.genLongIds(checkLogTableName, entryId2opEntryId.size());
		
		List<Object[]> params = new ArrayList<>(entryId2opEntryId.size());
		
		int idIndex = 0;
		for (Map.Entry<Long, Object[]> entry : entryId2opEntryId.entrySet()) {
			Long entryId = entry.getKey();
			Object[] opEntryId = entry.getValue();
			// Element order matches the insert columns fid, fentryid, fvoucherid, fopentryid.
			params.add(new Object[]{logIds[idIndex++], entryId, opEntryId[0], opEntryId[1]});
		}
		
		if (params.isEmpty()) {
			return;
		}
		
		String insertLogSql = "insert into " + checkLogTableName + "(fid, fentryid, fvoucherid, fopentryid) values (?,?,?,?)";

		DB.executeBatch(gl, insertLogSql, params);

	}

}
