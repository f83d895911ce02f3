/*
 * Static helpers for moving general-ledger balances when an account book's account table changes.
 * transfer and unTransfer first check that the organisation is a business-accounting unit, then
 * wrap their arguments in an AccountRefContext and call a transfer implementation chosen by
 * BalTransferType. The other methods build string keys for balances and voucher entries, supply
 * fixed open-ended validity dates cached in static fields, and build a date-range filter. They
 * also read gl_book_version, gl_accountbook and bd_accountview records for callers.
 */
package kd.fi.gl.accountref.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.transferbal.AcccurrentBalTransfer;
import kd.fi.gl.accountref.transferbal.AcctBalanceBalTransfer;
import kd.fi.gl.accountref.transferbal.DefaultBalTransfer;
import kd.fi.gl.accountref.transferbal.IAccountRefBalTransfer;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

public class BalanceTransferUtils {

	/**
	 * Filled by getEndDate on its first successful parse and returned directly afterwards.
	 */
	private static Date endDate;

	private static Date initBegindate;

	/**
	 * Returns without any change when no book exists for this org and book type, or when the book
	 * is not flagged isbizunit.
	 */
	public static void transfer(Long orgId, Long bookTypeId, Date date, Long periodId, AccountTableRef acctTblRef, BalTransferType type){
		if (!isBizUnit(orgId, bookTypeId))
			return;
		AccountRefContext context = buildContext(orgId, bookTypeId, date, periodId, acctTblRef, type);
		IAccountRefBalTransfer accountRefBalTrans = getTransBalConstructor(context, type);
		accountRefBalTrans.transBal();
	}

	public static String getBalTranferKey(Long orgId, Long bookTypeId, Long accountTableId)
	{
		// Ids 100, 200 and 300 give "100-200-300"; a null id appears as the text "null".
		return orgId + "-" + bookTypeId + "-" + accountTableId;
	}

	/**
	 * 是否业务核算
	 */
	private static boolean isBizUnit(long orgId, Long bookTypeId) {
		QFilter qFilter = new QFilter("org","=",orgId);
		QFilter qBTFilter = new QFilter("bookstype","=",bookTypeId);
		DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "isbizunit", new QFilter[]{qFilter,qBTFilter});
		// A missing book is treated the same as a book that is not a business unit.
		if(dyn == null)
			return false;
		return  dyn.getBoolean("isbizunit");
	}

	public static void unTransfer(Long orgId, Long bookTypeId, Date date, Long periodId, AccountTableRef acctTblRef, BalTransferType type){
		// Only the organisation is checked here, through AccSysUtil, whereas transfer checks the
		// book for both the org and the book type.
		if(!AccSysUtil.isBizUnit(orgId))
			return;
		AccountRefContext context = buildContext(orgId, bookTypeId, date, periodId, acctTblRef, type);
		IAccountRefBalTransfer accountRefBalTrans = getTransBalConstructor(context, type);
		accountRefBalTrans.unTransBal();
	}

	private static IAccountRefBalTransfer getTransBalConstructor(AccountRefContext context, BalTransferType type) {
		// ACCOUNTBALANCE and ACCCURRENT get their own implementations; any other type, including
		// null, falls back to DefaultBalTransfer.
		if (BalTransferType.ACCOUNTBALANCE == type) {
			return new AcctBalanceBalTransfer(context);
		}
		if(BalTransferType.ACCCURRENT == type)
		{
			return new AcccurrentBalTransfer(context);
		}
		return new DefaultBalTransfer(context);
	}

	private static AccountRefContext buildContext(Long orgId, Long bookTypeId, Date date, Long periodId, AccountTableRef acctTblRef, BalTransferType type) {
		return new AccountRefContext(orgId, bookTypeId, date, periodId, acctTblRef, type);
	}

	/**
	 * 生成余额键
	 */
	public static String getAccountBalanceKey(Object accountId, Object currencyId, Object assgrpId,
			Object measureUnitId) {
		// Ids 1, 2, 3 and 4 give "1,2,3,4", and null parts become "null". Keys are only comparable
		// when every caller passes the parts in this same order.
		StringBuilder balKey = new StringBuilder();
		balKey.append(accountId);
		balKey.append(",");
		balKey.append(currencyId);
		balKey.append(",");
		balKey.append(assgrpId);
		balKey.append(",");
		balKey.append(measureUnitId);
		return balKey.toString();
	}

	/**
	 * 生成分录键
	 */
	public static String getAcccurrentKey(Object vchEntryId) {
		// Throws NullPointerException when vchEntryId is null.
		return vchEntryId.toString();
	}

	/**
	 * 有效期结束日期
	 */
	public static Date getEndDate(){
		if (endDate != null) {
			return endDate;
		}
		try {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			// A fixed far-future date that serves as the open end of a validity range.
			endDate = dt.parse("2999-12-31");
			return endDate;
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常","BalanceTransferUtils_0","fi-gl-common",new Object[] {}));
		}
	}

	/**
	 * 有效期起始日期
	 */
	public static Date getInitBeginDate()
	{
		if(initBegindate != null)
		{
			return initBegindate;
		}
		try {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			// A fixed early date that serves as the open start of a validity range.
			initBegindate = dt.parse("1900-01-01");
			return initBegindate;
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常","BalanceTransferUtils_0","fi-gl-common",new Object[] {}));
		}
	}

	/**
	 * 取当前时间在其启用和生效期间
	 */
	public static QFilter getAccountRefFilter(Date bookDate)
	{
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
		Date effectiveDate=null;
		try {
			// Formatting and then parsing again drops the time of day, so any time on a given day
			// becomes midnight of that day. If parsing fails, the error is logged and
			// effectiveDate stays null.
			effectiveDate = simpleDateFormat.parse(simpleDateFormat.format(bookDate));
		} catch (ParseException e) {
			GLUtil.printError(e);
		}
		// The start date is inclusive and the end date exclusive, so a record whose end date
		// equals the booking day does not match.
		return new QFilter("startdate", "<=", effectiveDate).and(new QFilter("enddate", ">", effectiveDate));
	}


	public static boolean isAccountTableVersion(Long orgId, Long bookTypeId)
	{
		// True when at least one book version exists for this org and book type.
		return QueryServiceHelper.exists("gl_book_version", new QFilter[] { new QFilter("org", "=", orgId),
				new QFilter("booktype", "=", bookTypeId) });
	}

	public static Set<Long> queryEffectivePeriod(Long orgId, Long bookTypeId) {
		Set<Long> periods = new HashSet<>(8);
		try (DataSet dSet = QueryServiceHelper.queryDataSet(
				"BalanceTransferUtils.queryEffectiveBookInfo", "gl_book_version",
				"enableperiod",
                new QFilter[] { new QFilter("org", "=", orgId),
                        new QFilter("booktype", "=", bookTypeId) }, null)) {
            for (Row row : dSet) {
                // Each version contributes its enable period, and the set keeps each distinct
                // period once.
                periods.add(row.getLong("enableperiod"));
            }
        }
        return periods;
    }

	/**
	 * 查询账簿版本下的科目表
	 */
	public static Set<Long> queryAccountTableIds(Long orgId, Long bookTypeId) {
		Map<Object, DynamicObject> bookVersions = queryBookVersions(orgId, bookTypeId);
		Set<Long> acctTblIds = new HashSet<>(8);
		// Without any book version, the table comes from the accounting-system book. If no such
		// book is found, the result is empty.
		if ((bookVersions == null) || bookVersions.isEmpty()) {
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if (bookInfo != null) {
				acctTblIds.add(bookInfo.getAccountTableId());
			}
		} else {
			for (DynamicObject bookVersion : bookVersions.values()) {
				// Both the old and the new table of every version are added, and the set removes
				// repeats shared across versions.
				acctTblIds.add(bookVersion.getLong("oldaccttab.id"));
				acctTblIds.add(bookVersion.getLong("accounttable.id"));
			}
		}
		return acctTblIds;
	}

	private static Map<Object, DynamicObject> queryBookVersions(Long orgId, Long bookTypeId) {
		return BusinessDataServiceHelper.loadFromCache("gl_book_version",
                new QFilter[] { new QFilter("org", "=", orgId),
                        new QFilter("booktype", "=", bookTypeId) });
    }

	public static DynamicObject queryEffectiveVersionInfo(Long orgId, Long bookTypeId, Long period) {
		return BusinessDataServiceHelper.loadSingleFromCache("gl_book_version", new QFilter[] {
				new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
				new QFilter("enableperiod", "=", period)});
	}

	public static Map<Object, DynamicObject> queryVersionInfosByDate(Long orgId, Long oldAcctTblId, Long newAcctTblId,
			Date date)
	{
		// enabledate is inclusive and disabledate exclusive, so a version disabled on the given
		// date is not returned.
		return BusinessDataServiceHelper.loadFromCache("gl_book_version", new QFilter[] {
				new QFilter("org", "=", orgId), new QFilter("enabledate", "<=", date),
				new QFilter("disabledate", ">", date),
				new QFilter("oldaccttab", "=", oldAcctTblId),
                        new QFilter("accounttable", "=", newAcctTblId) });
	}

	public static Map<Long, DynamicObject> queryAccountInfos(Set<Long> accountIds, boolean isAccCheck)
	{
		DynamicObject[] accounts = BusinessDataServiceHelper.load(
                accountIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
		Map<Long, DynamicObject> results = new HashMap<>(accounts.length);
		for (DynamicObject account : accounts)
		{
			Boolean accheck;
			// With isAccCheck false, every loaded account is kept; otherwise only accounts whose
			// accheck flag is true are kept, still keyed by id.
			if (!isAccCheck || ((accheck = account.getBoolean("accheck")) == Boolean.TRUE)) {
				results.put(account.getLong("id"), account);
			}
		}
		return results;
	}

	public static GLAccountRefUtil.AccountBookCheckResult getEnableableAccountBook(long orgId, Date enableDate, AccountTableRef accountTableRef, boolean isEnable) {
		// When the old and new tables match, the result holds every business-unit book for the org
		// that uses that table. Each book's current period is set to the period containing
		// enableDate for its period type, when such a period exists.
		if (accountTableRef.getNewAccountTableId() == accountTableRef.getOldAccountTableId()) {
			GLAccountRefUtil.AccountBookCheckResult accountBookCheckResult = new GLAccountRefUtil.AccountBookCheckResult();
			try (DataSet dSet = QueryServiceHelper.queryDataSet("BalanceTransferUtils.getEnableableAccountBook",
					"gl_accountbook", "id",
                    new QFilter[] { new QFilter("org", "=", orgId),
                            new QFilter("accounttable", "=", accountTableRef.getOldAccountTableId()),
                            new QFilter("isbizunit", "=", true) }, null)) {
                for (Row row : dSet) {
                    AccountBookInfo bookInfo = new AccountBookInfo(row.getLong("id").longValue());
                    DynamicObject period = GLUtil.getPeriodByDate(enableDate, bookInfo.getPeriodTypeId());
                    if (period != null) {
                        bookInfo.setCurPeriodId(period.getLong("id"));
                    }
                    accountBookCheckResult.addBook(bookInfo);
                }
            }
            return accountBookCheckResult;
        } else if (isEnable) {
            return GLAccountRefUtil.getEnableableAccountBook(orgId, enableDate, accountTableRef);
        } else {
            return GLAccountRefUtil.getDisableableAccountBook(orgId, enableDate, accountTableRef);
        }
    }
}
