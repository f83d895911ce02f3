/*
 * Regenerates the default calculation expressions for total rows of income statement layouts.
 * upgrade reads every income layout row whose report item is flagged as a total row.
 * createExpSqlObj and createEntrySqlObj turn each such row into parameter arrays for a header
 * table and its rule table, collected in the four instance lists. The lists are then written in
 * one new transaction as four batches: header deletes, header inserts, rule deletes, rule inserts.
 * The lists only grow, so a second upgrade call on the same instance would replay the earlier
 * parameters as well.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.ManageItemUtils;

public class IncomeUpgrade {
	private static final String DELETE_SQL = "DELETE FROM T_GL_INCOMEEXP WHERE FTYPE='income' AND FORGID=? AND FACCOUNTTABLEID=? AND FORWID=?  AND FCOLUMNKEY=?;";
	private static final String INSERT_SQL = "INSERT INTO T_GL_INCOMEEXP(FID,FACCOUNTTABLEID,FORGID,FORWID,FBOOKTYPEID,FTYPE,FISTOTALROW,FORGVIEWID,FCOLUMNKEY) VALUES (?,?,?,?,0,'income','1',0,?);";
	private static final String DELETE_ENTRYSQL = "DELETE FROM T_GL_INCOMEEXP_RULE WHERE FENTRYID = ?;";
	private static final String INSERT_ENTRYSQL = "INSERT INTO T_GL_INCOMEEXP_RULE(FFETCHRULE,FID,FRPTITEMID,FROWID,FENTRYID,FSIGN,FACCOUNTID,FCOLUMNKEY,FSEQ) VALUES (' ',?,?,' ',?,?,0,' ',?);";

	/**
	 * Each array's element order matches the placeholders of its SQL constant. For example,
	 * insertObjects holds id, account table, org, row and column key for FID, FACCOUNTTABLEID,
	 * FORGID, FORWID and FCOLUMNKEY.
	 */
	private List<Object[]> deleteObjects = new ArrayList<>();
	private List<Object[]> insertObjects = new ArrayList<>();
	private List<Object[]> deleteEntryObjects = new ArrayList<>();
	private List<Object[]> insertEntryObjects = new ArrayList<>();
	
	public UpgradeResult upgrade() {
		UpgradeResult result = new UpgradeResult();
		// Preset expressions are keyed by report item ID, and an item with no entry produces no
		// rows.
		Map<Long, List<String>> itemAndExpressionMap = ManageItemUtils.getIncomePresetExpressions();
		DBRoute gl = DBRoute.of("gl");

		// 处理损益表
		String selectSql = "SELECT A.FACCOUNTORGID org, A.FACCOUNTTABLEID accounttable, B.FINDEX balrowid, B.FPROJECTID project FROM T_GL_INCOMEEDIT A INNER JOIN T_GL_INCOMEEDIT_PRO B ON A.FID=B.FID LEFT JOIN T_GL_MANAGERPTITEM C ON B.FPROJECTID =C.FID WHERE FTYPE='income' AND C.FISTOTALROW='1';";
		try (DataSet dSet = DB.queryDataSet(this.getClass().getName(), gl, selectSql)) {
			for (Row row : dSet) {
				Long orgId = row.getLong("org");
				Long accountTableId = row.getLong("accounttable");
				Integer balRowId = row.getInteger("balrowid");
				Long projectId = row.getLong("project");
				// Columns 1 to 2 are passed, so each total row yields two header rows, one per
				// column key.
				createExpSqlObj(itemAndExpressionMap, orgId, accountTableId, balRowId, 1, 2, projectId);
			}
		}

		// Any batch failure rolls back all four batches, and the method returns early with the
		// message as both error info and log.
		try (TXHandle txHandle = TX.requiresNew("incomeexpression")) {
			try {
				if (!deleteObjects.isEmpty()) {
					DB.executeBatch(gl, DELETE_SQL, deleteObjects);
				}
				if (!insertObjects.isEmpty()) {
					DB.executeBatch(gl, INSERT_SQL, insertObjects);
				}
				if (!deleteEntryObjects.isEmpty()) {
					DB.executeBatch(gl, DELETE_ENTRYSQL, deleteEntryObjects);
				}
				if (!insertEntryObjects.isEmpty()) {
					DB.executeBatch(gl, INSERT_ENTRYSQL, insertEntryObjects);
				}
			} catch (Exception e) {
				result.setErrorInfo(e.getMessage());
				result.setLog(e.getMessage());
				result.setSuccess(false);
				txHandle.markRollback();
				return result;
			}
		}
		result.setSuccess(true);
		result.setLog(ResManager.loadKDString("更新报表项目合计行历史数据完成", "IncomeUpgrade_0", "fi-gl-upgradeservice"));
		return result;
	}

	private void createExpSqlObj(Map<Long, List<String>> itemAndExpressionMap, Long orgId, Long accountTableId,
			Integer balRowId, int startCol, int endCol, Long itemId) {
		List<String> expressions = itemAndExpressionMap.get(itemId);
		if (expressions != null) {
			//生成id
			SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
			// One ID is drawn per column: columns 1..2 give endCol - startCol + 1 = 2 IDs,
			// consumed in order through i.
			Long[] ids = sReader.getSequences(new Long[1], "T_GL_INCOMEEXP", endCol - startCol + 1);
			int i = 0;

			for (int colKey = startCol; colKey <= endCol; colKey++) {
				// The delete for the same org, account table, row and column is queued alongside
				// the insert. Because all delete batches run before the inserts, a rerun replaces
				// earlier header rows for that cell instead of duplicating them.
				Long id = ids[i];
				// 删除
				deleteObjects.add(new Object[] { orgId, accountTableId, balRowId, colKey });

				// 插入主表
				insertObjects.add(new Object[] { id, accountTableId, orgId, balRowId, colKey });

				// Every column gets its own copy of the rule rows, each linked back through FID =
				// id.
				createEntrySqlObj(expressions, id);
				i++;
			}
		}
	}

	private void createEntrySqlObj(List<String> expressions, Long id) {
		SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
		// One fresh entry ID is drawn per expression.
		Long[] entryIds = sReader.getSequences(new Long[expressions.size()], "T_GL_INCOMEEXP_RULE", expressions.size());
		for (int i = 0; i < expressions.size(); i++) {
			// Each expression is split on commas: part 0 goes to FRPTITEMID, part 1 to FSIGN, and
			// the index i becomes FSEQ. For example, "7,1" at index 0 yields item 7, sign 1,
			// sequence 0. An expression without a comma throws ArrayIndexOutOfBoundsException
			// while the lists are built, before the transaction starts.
			String[] split = expressions.get(i).split(",");
			//生成子表id
			Long entryId = entryIds[i];
			// 删除子表
			deleteEntryObjects.add(new Object[] { entryId });
			// 插入子表
			insertEntryObjects.add(new Object[] { id, split[0], entryId, split[1], i });
		}
	}
}
