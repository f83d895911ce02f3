/*
 * Recalculates cash flow for every enabled business-unit book in the periods that contain two
 * fixed dates. reCalCashflow maps each period type to the period covering each date, then calls
 * calculate twice for every book, once per date. calculate holds the cash flow lock for the book's
 * organisation and book type. Under the lock it repeats the normal calculation, each run in its
 * own transaction, until a run returns 0, and then recalculates the given period in a transaction
 * that rolls back on failure. Any exception reaching the entry method is returned as stack trace
 * text in both the error info and the log.
 */
package kd.fi.gl.upgradeservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

/**
 * 重新计算各账簿在以下日期所在期间的现金流量：
 * 	2020-11-10
 * 	2020-12-10
 */
public class CashFlowItemWrongAsstUpgradeService implements IUpgradeService{

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		UpgradeResult result = new UpgradeResult();
		// Success is set before the work starts, and the catch block only adds the trace text.
		result.setSuccess(true);
		
		try {
			reCalCashflow();
		}catch (Exception e) {
			String traceMessage = getStackTraceMessage(e);
			result.setErrorInfo(traceMessage);
			result.setLog(traceMessage);
		}
		
		return result;
	}
	
	private void reCalCashflow() throws ParseException {
		
		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
		String nov = "2020-11-10";
		String dec = "2020-12-10";

		// These maps are keyed by period type. If several periods of one type cover a date, the
		// one read last replaces the others.
		Map<Long, Long> period11Map = new HashMap<Long, Long>();
		Map<Long, Long> period12Map = new HashMap<Long, Long>();

		Date novD = simple.parse(nov);
		Date decD = simple.parse(dec);

		// A period covers a date when its begin date is on or before that date and its end date is
		// on or after it.
		QFilter begin = new QFilter("begindate", "<=", novD);
		QFilter end = new QFilter("enddate", ">=", novD);
		DynamicObjectCollection period1 = QueryServiceHelper.query("bd_period", "id, periodtype",
				new QFilter[] { begin, end });
		for (DynamicObject obj : period1) {
			period11Map.put(obj.getLong("periodtype"), obj.getLong("id"));
		}

		begin = new QFilter("begindate", "<=", decD);
		end = new QFilter("enddate", ">=", decD);
		DynamicObjectCollection period2 = QueryServiceHelper.query("bd_period", "id, periodtype",
				new QFilter[] { begin, end });
		for (DynamicObject obj : period2) {
			period12Map.put(obj.getLong("periodtype"), obj.getLong("id"));
		}

		// Only books flagged as business units and enabled are processed.
		QFilter fisbizunit = new QFilter("isbizunit", "=", "1");
		QFilter fenable = new QFilter("enable", "=", "1");
		DynamicObjectCollection col = QueryServiceHelper.query("gl_accountbook", "org,bookstype,periodtype",
				new QFilter[] { fisbizunit, fenable });
		// 遍历账簿进行计算
		for (DynamicObject obj : col) {
			// A book whose period type has no period covering the date gets a null here and is
			// skipped for that date.
			calculate(obj.getLong("org"), obj.getLong("bookstype"), period11Map.get(obj.getLong("periodtype")));
			calculate(obj.getLong("org"), obj.getLong("bookstype"), period12Map.get(obj.getLong("periodtype")));
		}
	}

	private void calculate(long orgId, long bookTypeId, Long periodId) {
		if (periodId == null) {
			return;
		}
		// 计算时加锁
		LockKey lockKey = LockKey.CashflowCal;

		// Both the normal calculation and the period recalculation run while this organisation and
		// book type is locked.
		Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
			int count = 0;
			// 正常计算
			do {
				try(TXHandle txh=TX.requiresNew()){
					count = CalculatorFactory.createCashflowCalculator().calculate(orgId, bookTypeId);
				}
			} while (count > 0);
			
			// The period recalculation runs only after the normal calculation has finished, in a
			// fresh transaction of its own.
			try(TXHandle txh=TX.requiresNew()){
				//重新计算指定期间，失败时回滚
				try {
					CalculatorFactory.createCashflowCalculator().reCalculate(orgId, bookTypeId, periodId);	
				}catch (Exception e) {
					// The transaction is marked for rollback before the exception is rethrown, so
					// a partial recalculation is not committed.
					txh.markRollback();
					throw e;
				}
			}
		
		});

	}
	
	/**
	 * The text holds the exception's class and message, followed by one line per stack frame;
	 * causes are not included.
	 */
	private String getStackTraceMessage(Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getClass().getName()).append(':');
		sb.append(e.getMessage()).append('\n');
		StackTraceElement[] stackArray = e.getStackTrace();
		StackTraceElement element;
		for (int i = 0; i < stackArray.length; i++) {
			element = stackArray[i];
			sb.append(element).append('\n');
		}
		return sb.toString();
	}

}
