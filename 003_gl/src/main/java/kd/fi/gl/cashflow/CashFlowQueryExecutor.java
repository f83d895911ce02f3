/*
 * Declares the cash-flow queries, each returning a DataSet for given orgs, a book type, a start
 * and end period and extra filters. getInstance is the only way shown to obtain an executor.
 */
package kd.fi.gl.cashflow;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 现金流量查询接口
 */
public abstract class CashFlowQueryExecutor {

	public static CashFlowQueryExecutor getInstance() {
		// A new SQLCashFlowQueryExecutor is made on each call; no instance is kept.
		return new SQLCashFlowQueryExecutor();
	}
	
	public abstract DataSet getCashFlow(final String tableName, final String selectFields, 
			final long[] orgIds, 
			final long bookTypeId,
			final long startPeriodId, final long endPeriodId,
			final QFilter[] filters);
	
	/**
	 * Takes the same inputs as getCashFlow plus a MainEntityType.
	 */
	public abstract DataSet getCashFlowEntity(final String tableName, final String selectFields, 
			final long[] orgIds, 
			final long bookTypeId,
			final long startPeriodId, final long endPeriodId,
			final QFilter[] filters, MainEntityType mainEntity);


}
