/*
 * Writes carried-over balance rows into T_GL_BALANCE inside one transaction. handle opens or joins
 * a transaction. insertBalData turns each BalData into a 22-value parameter array with a newly
 * generated id and sends the arrays to the "gl" database route in batches of SPLIT_EXECUTE_COUNT.
 * Any exception is logged, the transaction is marked for rollback and the exception is rethrown,
 * so batches already sent are rolled back with the failing one.
 */
package kd.fi.gl.balcal.carriedintoleaf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SaveBalanceHandler {

	private static final Log logger = LogFactory.getLog(SaveBalanceHandler.class);
	private static final String T_GL_BALANCE = "T_GL_BALANCE";
	//一次执行5000条
	private static final int SPLIT_EXECUTE_COUNT = 5000;
	/**
	 * The column list and the index order filled in insertBalData must stay in step: there are 22
	 * columns and 22 placeholders, index 0 is FID and index 21 is FENDQTY.
	 */
	private static final String INSERT_BAL_SQL = "INSERT INTO T_GL_BALANCE(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,"
			+ "FACCOUNTTABLEID,FACCOUNTID,FCURRENCYID,FASSGRPID,FMEASUREUNITID,FBEGINFOR,FBEGINLOCAL,FBEGINQTY,FYEARDEBITFOR,"
			+ "FYEARDEBITLOCAL,FYEARDEBITQTY,FYEARCREDITFOR,FYEARCREDITLOCAL,FYEARCREDITQTY,FENDFOR,FENDLOCAL,FENDQTY) VALUES "
			+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	
	
	public void handle(List<BalData> balDatas) {
		// TX.required() joins a running transaction or starts one, and try-with-resources closes
		// the handle when the block ends, after markRollback if the insert failed.
		try (TXHandle txHandle = TX.required()) {
			try {
				insertBalData(balDatas);
			} catch (Exception e) {
				logError(e);
				txHandle.markRollback();
				// Rethrowing lets the caller see the failure; throwing a caught Exception compiles
				// here because the body throws no checked exceptions.
				throw e;
			}
		}
	}
	
	private void patchExecute(String sql, List<Object[]> insertParams) {
		DB.executeBatch(DBRoute.of("gl"), sql, insertParams);
	}
	
	private void logError(Exception ex){
		// String concatenation logs only the exception's toString, not its stack trace.
		logger.error("科目版本化余额结转日志："+ex);
	}
	
	private void insertBalData(List<BalData> balDatas){
		List<Object[]> insertParams = new ArrayList<>(SPLIT_EXECUTE_COUNT);
		for (BalData balData: balDatas){
			Object[] insertParam = new Object[22];
			// Each row draws its own id from DB.genLongId for the balance table, so ids are used
			// up even for rows whose batch later fails.
			insertParam[0] = genLongIdMethod(T_GL_BALANCE);
			insertParam[1] = balData.getOrgId();
			insertParam[2] = balData.getBookTypeId();
			insertParam[3] = balData.getPeriod();
			insertParam[4] = balData.getEndPeriodId();
			insertParam[5] = balData.getAcctTblId();
			insertParam[6] = balData.getAcctMasterId();
			insertParam[7] = balData.getCurrency();
			insertParam[8] = balData.getAssgrp();
			insertParam[9] = balData.getMeasureUnitId();
			insertParam[10] = balData.getBeginFor();
			insertParam[11] = balData.getBeginLocal();
			insertParam[12] = balData.getBeginQty();
			insertParam[13] = balData.getYearDebitFor();
			insertParam[14] = balData.getYearDebitLocal();
			insertParam[15] = balData.getYearDebitQty();
			insertParam[16] = balData.getYearCreditFor();
			insertParam[17] = balData.getYearCreditLocal();
			insertParam[18] = balData.getYearCreditQty();
			insertParam[19] = balData.getEndFor();
			insertParam[20] = balData.getEndLocal();
			insertParam[21] = balData.getEndQty();
			insertParams.add(insertParam);
			// Flushing every 5000 rows and clearing the list bounds memory: 12000 rows go out as
			// 5000, then 5000, then 2000 in the final call below.
			if (insertParams.size() >= SPLIT_EXECUTE_COUNT){
				patchExecute(INSERT_BAL_SQL, insertParams);
				insertParams.clear();
			}
		}
		// Sends whatever is left after the loop; when the input is empty or its size is a multiple
		// of 5000, this list is empty.
		patchExecute(INSERT_BAL_SQL, insertParams);
	}

	private long genLongIdMethod(String tGlBalance) {
		return DB.genLongId(tGlBalance);
	}
}
