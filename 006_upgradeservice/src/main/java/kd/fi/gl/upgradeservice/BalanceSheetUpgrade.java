/*
 * Rewrites the stored expressions of balance sheet total rows from a preset map. upgrade() scans
 * every balance sheet entry whose asset or equity report item is flagged as a total row. For each
 * item that has preset expressions, createExpSqlObj and createEntrySqlObj turn it into parameter
 * arrays for deletes and inserts on the expression header and entry tables, kept in four shared
 * lists. Only after the scan do the four batches run, in one new transaction, so all rows are
 * replaced or none are.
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

/**
 * 
 * 
 * 升级服务类，修改历史报表项目合计行设置 <br/>
 */
public class BalanceSheetUpgrade {
	
	private static final String DELETE_SQL = "DELETE FROM T_GL_BALANCESHEETEXP WHERE FORGID=? AND FACCOUNTTABLEID=? AND FORWID=?  AND FCOLUMNKEY=?;";
	/**
	 * Book type and org view are written as 0 and the total row flag as '1'; the parameters are
	 * id, account table, org, row index and column key, in the order createExpSqlObj builds them.
	 */
	private static final String INSERT_SQL = "INSERT INTO T_GL_BALANCESHEETEXP(FID,FACCOUNTTABLEID,FORGID,FORWID,FBOOKTYPEID,FISTOTALROW,FORGVIEWID,FCOLUMNKEY)VALUES (?,?,?,?,0,'1',0,?);";
	private static final String DELETE_ENTRYSQL = "DELETE FROM T_GL_BALANCESHEETEXPENTRY WHERE FENTRYID = ?;";
	/**
	 * Fetch rule is fixed to '0' and account to 0; the parameters are header id, report item,
	 * entry id, sign and sequence, as createEntrySqlObj builds them.
	 */
	private static final String INSERT_ENTRYSQL = "INSERT INTO T_GL_BALANCESHEETEXPENTRY(FFETCHRULE,FID,FRPTITEMID,FENTRYID,FSIGN,FACCOUNTID,FSEQ) VALUES ('0',?,?,?,?,0,?);";
	
	/**
	 * Filled during the scan in upgrade() and run as batches afterwards; nothing in this class
	 * clears these lists.
	 */
	private List<Object[]> deleteObjects = new ArrayList<>();
	
	private List<Object[]> insertObjects = new ArrayList<>();
	
	private List<Object[]> deleteEntryObjects = new ArrayList<>();
	
	private List<Object[]> insertEntryObjects = new ArrayList<>();
	
	public UpgradeResult upgrade() {
		UpgradeResult result = new UpgradeResult();
		Map<Long, List<String>> itemAndExpressionMap = ManageItemUtils.getBalanceSheetPresetExpressions();
		
		DBRoute gl = DBRoute.of("gl");
		String selectSql = "SELECT A.FACCOUNTORGID org,A.FACCOUNTTABLEID accounttable,B.FINDEX balrowid, B.FASSETID asset, B.FEQUITYID equity, C1.FISTOTALROW assettype, C2.FISTOTALROW equitytype FROM T_GL_BALANCESHEET A INNER JOIN T_GL_BALANCESHEETENTRY B ON A.FID=B.FID LEFT JOIN T_GL_MANAGERPTITEM C1 ON B.FASSETID =C1.FID LEFT JOIN T_GL_MANAGERPTITEM C2 ON B.FEQUITYID =C2.FID WHERE (C1.FISTOTALROW='1' OR C2.FISTOTALROW='1');";
		try(DataSet dSet = DB.queryDataSet(this.getClass().getName(), gl, selectSql)){
			for (Row row : dSet) {
				Long orgId = row.getLong("org");
				Long accountTableId = row.getLong("accounttable");
				Integer balRowId = row.getInteger("balrowid");
				// Each side of an entry row is handled on its own: an asset total row goes into
				// columns 1 to 2 and an equity total row into columns 3 to 4.
				if(row.getBoolean("assettype")) {
					Long assetId = row.getLong("asset");
					createExpSqlObj(itemAndExpressionMap,orgId,accountTableId,balRowId,1,2,assetId);
					
				}
				if(row.getBoolean("equitytype")) {
					Long equityId = row.getLong("equity");
					createExpSqlObj(itemAndExpressionMap,orgId,accountTableId,balRowId,3,4,equityId);
					
				}
			}
		}
		
		// Deletes run before inserts for each table, so a header with the same org, account table,
		// row and column is replaced, not duplicated; any failed batch marks rollback and returns
		// a failed result.
		try(TXHandle txHandle = TX.requiresNew("balancesheetexpression")){
			try {
				if(!deleteObjects.isEmpty()) {
					DB.executeBatch(gl, DELETE_SQL, deleteObjects);
				}
				if(!insertObjects.isEmpty()) {
					DB.executeBatch(gl, INSERT_SQL, insertObjects);
				}
				if(!deleteEntryObjects.isEmpty()) {
					DB.executeBatch(gl, DELETE_ENTRYSQL, deleteEntryObjects);
				}
				if(!insertEntryObjects.isEmpty()) {
					DB.executeBatch(gl, INSERT_ENTRYSQL, insertEntryObjects);
				}
			}catch(Exception e) {
				result.setErrorInfo(e.getMessage());
				result.setLog(e.getMessage());
				result.setSuccess(false);
				txHandle.markRollback();
				return result;
			}
		}
		result.setSuccess(true);
		result.setLog(ResManager.loadKDString("更新报表项目合计行历史数据完成", "BalanceSheetUpgrade_0", "fi-gl-upgradeservice", new Object[0]));
		return result;
	}
	
	private void createExpSqlObj(Map<Long, List<String>> itemAndExpressionMap, Long orgId, Long accountTableId,
			Integer balRowId, int startCol, int endCol, Long itemId) {
        List<String> expressions = itemAndExpressionMap.get(itemId);
	    if(expressions != null) {
	    	SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
	    	//合计行配置固定只有两列一个行项目，取两列
	    	Long[] ids = sReader.getSequences(new Long[1], "T_GL_BALANCESHEET", (endCol - startCol) + 1);
	    	int i = 0;
	    	// For the asset side, startCol 1 and endCol 2 give two passes, each taking the next
	    	// sequence id and queuing a header delete, a header insert and its entry rows.
	    	for(int colKey = startCol; colKey <= endCol; colKey++) {
			 	Long id = ids[i];
				deleteObjects.add(new Object[] {orgId,accountTableId,balRowId,colKey});
				insertObjects.add(new Object[] {id,accountTableId,orgId,balRowId,colKey});
				createEntrySqlObj(expressions,id);
				i++;
			}
	    }
		
	}

	private void createEntrySqlObj(List<String> expressions, Long id) {
	    SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
		// One entry id is drawn per expression; each string is split on commas, its first part
		// going to the report item column and its second to the sign column, and its list position
		// becomes the sequence.
		Long[] entryIds = sReader.getSequences(new Long[expressions.size()], "T_GL_BALANCESHEETEXPENTRY", expressions.size());
		for (int i = 0; i < expressions.size() ; i++) {
			String[] split = expressions.get(i).split(",");
			Long entryId = entryIds[i];
			deleteEntryObjects.add(new Object[] {entryId});
			insertEntryObjects.add(new Object[] {id,split[0],entryId,split[1],i});
		}
	}

}
