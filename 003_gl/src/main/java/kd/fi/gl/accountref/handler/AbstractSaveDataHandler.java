/*
 * Gives subclasses write helpers on the gl route. One helper runs a single statement as a batch
 * over many parameter rows. The other deletes the context's balance rows that are marked for
 * removal from a given table, sending at most 5000 ids per DELETE statement.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

public abstract class AbstractSaveDataHandler extends AbstractBalDataHandler{
	private static final String DELETE_SQL = "DELETE FROM %s WHERE FID IN (%s)";
	protected static final int SPLIT_EXECUTE_COUNT = 5000;

	protected void patchExecute(String sql,List<Object[]> insertParams) {
		DB.executeBatch(gl, sql, insertParams);
	}

	protected void deleteBalData(SingleAccountRefContext context,String entityTableName) {
		Collection<AbstractBalData> deleteBalDatas = context.getDeleteBalDatas();
		
		List<String> delIds = new ArrayList<>(INIT_CAPACITY);
		for(AbstractBalData deleteBalData : deleteBalDatas) {
			delIds.add(String.valueOf(deleteBalData.getId()));
			// Flushing at 5000 ids keeps each IN list bounded; e.g. 12000 ids run deletes of 5000
			// and 5000 in the loop, then 2000 after it.
			if (delIds.size() >= SPLIT_EXECUTE_COUNT) {
				String delSql = String.format(DELETE_SQL, entityTableName,String.join(",", delIds.toArray(new String[0])));
				singleDeleteBalDatas(delSql);
				delIds.clear();
			} 
		}

		// Sends the leftover ids; when the context has no rows to delete, no statement is run at
		// all.
		if(!delIds.isEmpty()) {
			String delSql = String.format(DELETE_SQL, entityTableName,String.join(",", delIds.toArray(new String[0])));
			singleDeleteBalDatas(delSql);
		}
	}
	
	
	private void singleDeleteBalDatas(String delSql) {
		DB.execute(gl, delSql);
	}
}
