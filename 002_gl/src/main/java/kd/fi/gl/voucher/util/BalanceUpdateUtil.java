/*
 * Turns general-ledger voucher entries into balance and cash-flow change logs, writes them as
 * batch inserts, and then triggers recalculation for each org and book type touched. setDeductLog
 * reads the stored state of existing vouchers and records negated logs. setAddLog reads the latest
 * state and records positive logs into the same thread-cached lists. storeLog flushes both lists,
 * and updateBalance runs the calculators. All state passes between calls through ThreadCache keys,
 * so the deduct and add steps must come before storeLog, and storeLog must come before
 * updateBalance, within one thread.
 */
package kd.fi.gl.voucher.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.balcal.BalanceLog;
import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CashFlowItemHelper;

public class BalanceUpdateUtil {
    /**
     * ThreadCache key for the map from account id to a tuple of (account table id, true when the
     * account type code is "4"); it is filled once per thread and reused by both log passes.
     */
    public static final String ACC_MAP = "BalanceUpdateUtil_acc_map";
    /**
     * Each result row is one voucher entry with aliased columns; getVoucherSelect appends one
     * comassistN column per common assist key.
     */
    private static final String VOUCHER_SELECT =
        "id,org,booktype,period,localcur,book,entries.account account,entries.account.masterid masterid,entries.account.accounttable accounttable,entries.assgrp assgrp,entries.measureunit measureunit,entries.currency currency,"
            + "entries.entrydc dc,entries.quantity quantity,entries.debitori debitori,entries.debitlocal debitlocal,entries.creditori creditori, entries.creditlocal creditlocal,"
            + "entries.maincfitem maincfitem,entries.maincfitem.masterid mcfmasterid,entries.maincfassgrp maincfassgrp,entries.maincfamount maincfamount,"
            + "entries.suppcfitem suppcfitem,entries.suppcfitem.masterid scfmasterid,entries.suppcfamount suppcfamount, sourcetype";
    private static final String VCH_BAL_DATA = "vch_bal_data";
    private static final String VCH_BAL_LOG_BOOK = "vch_bal_log_book";
    private static final String VCH_CASH_LOG_BOOK = "vch_cash_log_book";
    private static final String VCH_CASH_DATA = "vch_cash_data";
    private static final String VCH_CASH_PROFITITEM = "vch_cash_profititem";

    /**
     * "#" becomes the comassist column names, each ending in a comma, placed just before
     * FDEBITFOR, and "@" becomes one extra ",?" per column. With two keys the statement has 22
     * columns and 22 placeholders. Key values therefore must arrive in column order, with
     * comassist values after the measure unit.
     */
    private static final String insertBalLogSql =
        "INSERT INTO t_gl_balance_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FACCOUNTID,FACCOUNTTABLEID,FCURRENCYID,FASSGRPID,FMEASUREUNITID,#FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?@)";
    /**
     * Same substitution as the balance statement, with the comassist columns inserted before
     * FAMOUNT; the base statement has 13 columns.
     */
    private static final String insertCashLogSql =
        "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID,#FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?@)";

    /**
     * When a log list grows past this many items it is written out early and cleared, so very
     * large voucher batches do not hold every log in memory.
     */
    private static final int MAX_LOG_ITEM_SIZE = 20000;
    private static final Log logger = LogFactory.getLog("kd.fi.gl.voucher.util.BalanceUpdateUtil");

    /**
     * ThreadCache key for ids of stored vouchers seen by setDeductLog during a submit; setAddLog
     * removes each id it sees again.
     */
    public static final String VCH_SUBMITID = "vch_submit_ids";

    /**
     * 计算凭证原值的余额日志。扣减日志
     *
     * @param vchs 查询之前的凭证
     * @param voucherAction 动作
     */
    public static void setDeductLog(DynamicObject[] vchs, String voucherAction) {
        // Loaded from ThreadCache, or queried for all accounts on first use in this thread.
        Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap();

        // Only vouchers that came from the database have a stored state to reverse; new vouchers
        // get only add logs.
        List<Long> ids = new ArrayList<>(vchs.length);
        for (DynamicObject obj : vchs) {
            if (obj.getDataEntityState().getFromDatabase()) {
                ids.add(obj.getLong("id"));
            }
        }
        // With no stored vouchers the thread cache is left untouched, and setAddLog creates fresh
        // lists.
        if (ids.size() == 0) {
            return;
        }
        QFilter filters = new QFilter("id", "in", ids);
        // Only stored vouchers whose billstatus is B or C get reversing logs.
        filters.and(new QFilter("billstatus", "in", new String[] {"B", "C"}));

        try (DataSet oldVoucherSet = QueryServiceHelper.queryDataSet(BalanceUpdateUtil.class.getName(), "gl_voucher", getVoucherSelect(),
            new QFilter[] {filters}, "id")) {
            // The comassist values are collected from a copy, so oldVoucherSet is still available
            // for the main loop below.
            int size = ComAssistTable.getMaxCommonAssistKeys().size();
            Map<Long, Map<Integer, Set<Long>>> map = size > 0 ? collectComAssistData(oldVoucherSet.copy(), size) : new HashMap<>();
            ComassistContext context = new ComassistContext();
            // The context maps each account table to the comassist values found for it, and
            // addBalLog and the cash-flow methods look up the table per entry.
            context.init(map);

            LogList balLogList = new LogList();
            LogList cashFlowLogList = new LogList();
            Set<Long> submitedIds = new HashSet<>(ids.size());
            boolean isSubmit = "submit".equals(voucherAction);
            for (Row row : oldVoucherSet) {
                if (isSubmit) {
                    submitedIds.add(row.getLong("id"));
                }

                long accountId = row.getLong("account");
                Tuple2<Long, Boolean> accInfo = accMap.get(accountId);
                // An account missing from the thread map is loaded singly, and its flag is derived
                // exactly as in getAccMap before it is cached for later rows.
                if (accInfo == null) {
                    DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview",
                        "accounttable,accounttype");
                    Long accounttable = account.getLong("accounttable_id");
                    DynamicObject accounttype = account.getDynamicObject("accounttype");
                    accInfo = new Tuple2<>(accounttable, "4".equals(accounttype.getString("accounttype")));
                    accMap.put(accountId, accInfo);
                }
                // -1 negates the stored amounts. An entry that setAddLog then re-adds unchanged
                // produces logs that sum to zero under the same key, and the insert step skips
                // logs whose isZero is true.
                addBalLog(-1, balLogList, row, accInfo.t1, voucherAction, context);
                addCashflowLog(-1, cashFlowLogList, row, accInfo.t1, voucherAction, context);

                // Profit cash flow is logged only for vouchers whose sourcetype is not "1", on
                // accounts flagged true, in books and periods where permitDesignCashflow allows
                // it.
                boolean isProfitVch = "1".equals(row.getString("sourcetype"));
                if (!isProfitVch && Boolean.TRUE.equals(accInfo.t2) && CashFlowItemHelper.permitDesignCashflow(row.getLong("book"),
                    row.getLong("period"))) {
                    // The amount is credit minus debit in local currency. For example, debit 50
                    // and credit 0 gives -50, which the deduct pass negates to +50.
                    BigDecimal profitAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
                    addProfitCashflowLog(row, cashFlowLogList, -1, profitAmt, accInfo.t1, context);
                }
            }
            // The account map is written back so accounts loaded singly above are kept. setAddLog
            // and storeLog pick up the lists, and setAddLog picks up the submitted ids.
            ThreadCache.put(ACC_MAP, accMap);
            ThreadCache.put(VCH_BAL_DATA, balLogList);
            ThreadCache.put(VCH_CASH_DATA, cashFlowLogList);
            ThreadCache.put(VCH_SUBMITID, submitedIds);
        }
    }

    /**
     * Returns account table id → comassist index (1..size) → the set of distinct values in that
     * column. For example, two rows on table 7 with comassist1 values 5 and 9 give {7:{1:{5,9}}}.
     */
    private static Map<Long, Map<Integer, Set<Long>>> collectComAssistData(DataSet dataSet, int size) {
        Map<Long, Map<Integer, Set<Long>>> map = new HashMap<>(); // {accounttable:{{comassist1:{id1,id2,id3...}}}}
        for (Row row : dataSet) {
            long accttable = row.getLong("accounttable");
            Map<Integer, Set<Long>> setMap = map.computeIfAbsent(accttable, x -> new HashMap<>());

            for (int i = 1; i <= size; i++) {
                Set<Long> ids = setMap.computeIfAbsent(i, x -> new HashSet<>());
                ids.add(row.getLong("comassist" + i));
            }
        }

        return map;
    }

    /**
     * With two keys this appends ",entries.comassist1 comassist1,entries.comassist2 comassist2";
     * with none the base select is returned.
     */
    private static String getVoucherSelect() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sb = new StringBuilder(BalanceUpdateUtil.VOUCHER_SELECT);

        if (size > 0) {
            for (int i = 1; i <= size; i++) {
                sb.append(getComSelField(i));
            }
        }

        return sb.toString();
    }

    /**
     * The key count is read again on each call, so the SQL and the key values built from the same
     * ComAssistTable stay the same width.
     */
    private static String getInsertBalLogSql() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        return insertBalLogSql.replace("#", dynComassistField(size)).replace("@", dynParam(size));
    }

    private static String getInsertCashLogSql() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        return insertCashLogSql.replace("#", dynComassistField(size)).replace("@", dynParam(size));
    }

    /**
     * Each name ends with a comma because the result sits directly before the next fixed column;
     * size 0 yields an empty string and leaves the base statement.
     */
    private static String dynComassistField(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        return sb.toString();
    }

    /**
     * The leading comma joins the new placeholders to the last fixed "?" at the "@" position.
     */
    private static String dynParam(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    private static String getComSelField(int i) {
        return String.format(",entries.comassist%1$s comassist%1$s", i);
    }

    /**
     * ThreadCache runs the loader only when the key is absent. The query has no filter, so every
     * account view row is mapped once per thread.
     */
    private static Map<Long, Tuple2<Long, Boolean>> getAccMap() {
        return (Map) ThreadCache.get(ACC_MAP, () -> {
            Map<Long, Tuple2<Long, Boolean>> result = new HashMap<>(100);
            try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(BalanceUpdateUtil.class.getName() + ".getAccMap", "bd_accountview",
                    "id,accounttable,accounttype.accounttype accttype", null, null)) {
                for (Row row : dataSet) {
                    Long id = row.getLong("id");
                    Long accounttable = row.getLong("accounttable");
                    String accounttype = row.getString("accttype");
                    result.put(id, new Tuple2(accounttable, "4".equals(accounttype)));
                }
            }
            return result;
        });
    }

    /**
     * 计算凭证最新值的余额日志。增加日志
     *
     * @param vchs 凭证最新的值
     * @param voucherAction 动作
     */
    public static void setAddLog(DynamicObject[] vchs, String voucherAction) {
        // The lists left by setDeductLog are reused, so deduct and add logs for equal keys sit in
        // one LogList. New lists are created when the deduct pass stored nothing.
        Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap();

        LogList balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
        if (balLogList == null) {
            balLogList = new LogList();
        }
        LogList cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
        if (cashFlowLogList == null) {
            cashFlowLogList = new LogList();
        }
        // Unlike setDeductLog, every voucher id is queried, with no database-origin check and no
        // status filter.
        List<Long> ids = new ArrayList<>(vchs.length);
        for (DynamicObject obj : vchs) {
            ids.add(obj.getLong("id"));
        }

        Set<Long> submitIds = (Set) ThreadCache.get(VCH_SUBMITID);
        if (submitIds == null) {
            submitIds = new HashSet<>();
        }

        boolean isSubmit = "submit".equals(voucherAction);
        QFilter idFilter = new QFilter("id", "in", ids);
        try (
            DataSet vouSet = QueryServiceHelper.queryDataSet(BalanceUpdateUtil.class.getName(), "gl_voucher", getVoucherSelect(),
                new QFilter[] {idFilter}, null)) {
            int size = ComAssistTable.getMaxCommonAssistKeys().size();
            Map<Long, Map<Integer, Set<Long>>> map = size > 0 ? collectComAssistData(vouSet.copy(), size) : new HashMap<>();
            ComassistContext context = new ComassistContext();
            context.init(map);

            for (Row row : vouSet) {
                if (isSubmit) {
                    // After a submit, submitIds keeps only vouchers that the deduct pass saw but
                    // this query did not return.
                    submitIds.remove(row.getLong("id"));
                }
                Tuple2<Long, Boolean> accInfo = accMap.get(row.getLong("account"));
                // +1 keeps the latest amounts as they are, against the negated old amounts from
                // the deduct pass.
                addBalLog(1, balLogList, row, accInfo.t1, voucherAction, context);
                addCashflowLog(1, cashFlowLogList, row, accInfo.t1, voucherAction, context);

                boolean isProfitVch = "1".equals(row.getString("sourcetype"));
                if (!isProfitVch && Boolean.TRUE.equals(accInfo.t2) && CashFlowItemHelper.permitDesignCashflow(row.getLong("book"),
                    row.getLong("period"))) {
                    BigDecimal profitAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
                    addProfitCashflowLog(row, cashFlowLogList, 1, profitAmt, accInfo.t1, context);
                }
            }
        }

        // The lists stay in the cache until storeLog writes and removes them.
        ThreadCache.put(VCH_BAL_DATA, balLogList);
        ThreadCache.put(VCH_CASH_DATA, cashFlowLogList);
        ThreadCache.put(VCH_SUBMITID, submitIds);
    }

    /**
     * The book sets are filled while storeLog builds insert rows, so this must run after storeLog.
     * When a set is null, no calculator runs for that log type.
     */
    public static void updateBalance() {
        Set<BookKey> balBookKeys = (Set) ThreadCache.get(VCH_BAL_LOG_BOOK);
        logger.info("###calculate balBookKeys:" + (balBookKeys == null ? null : balBookKeys.toString()));
        if (balBookKeys != null) {
            for (BookKey book : balBookKeys) {
                // Balance logs and cash-flow logs are recalculated by separate calculator calls,
                // one per org and book type pair.
                CalculatorCFs.calculator(book.getOrgId(), book.getBookTypeId(), null, "gl_balance_log", false);
            }
        }

        Set<BookKey> cashBookKeys = (Set) ThreadCache.get(VCH_CASH_LOG_BOOK);
        if (cashBookKeys != null) {
            for (BookKey book : cashBookKeys) {
                CalculatorCFs.calculator(book.getOrgId(), book.getBookTypeId(), null, "gl_cashflow_log", false);
            }
        }
    }

    /**
     * The key takes the entry's dimensions plus the comassist table of its account table. The
     * count of 1 lets merged logs carry how many entries contributed.
     */
    private static void addBalLog(int negate, LogList balLogList, Row row, long acctTableId, String voucherAction, ComassistContext context) {
        BalanceLogKey balKey = new BalanceLogKey(row, acctTableId, context.getComassistTable(acctTableId));
        BalanceLog balLog = new BalanceLog();
        balLog.setCount(1);
        balLog.setDebitFor(row.getBigDecimal("debitori"));
        balLog.setCreditFor(row.getBigDecimal("creditori"));
        balLog.setDebitLocal(row.getBigDecimal("debitlocal"));
        balLog.setCreditLocal(row.getBigDecimal("creditlocal"));

        // dc "1" puts the quantity on the debit side; any other value puts it on the credit side.
        if ("1".equals(row.getString("dc"))) {
            balLog.setDebitQty(row.getBigDecimal("quantity"));
        } else {
            balLog.setCreditQty(row.getBigDecimal("quantity"));
        }

        if (negate == -1) {
            balLog.negate();
        }

        balLogList.add(balKey, balLog);

        // An early flush writes with the current action and clears the list. Logs added afterwards
        // for the same key become separate rows.
        if (balLogList.size() > MAX_LOG_ITEM_SIZE) {
            storeBalanceLog(balLogList, voucherAction);
            balLogList.clear();
        }
    }

    private static void addCashflowLog(int negate, LogList cashFlowLogList, Row row, long acctTableId, String voucherAction, ComassistContext context) {
        Long mainCFId = row.getLong("maincfitem");
        // Main cash-flow items are keyed by the item's master id and the main cash-flow assist
        // group, and only when the item id is positive.
        if (mainCFId > 0) {
            CashflowLogKey cashFlowKey = new CashflowLogKey(row, row.getLong("mcfmasterid"), row.getLong("maincfassgrp"), context.getComassistTable(acctTableId));
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(row.getBigDecimal("maincfamount"));
            cashFlowLog.setCount(1);

            if (negate == -1) {
                cashFlowLog.negate();
            }
            cashFlowLogList.add(cashFlowKey, cashFlowLog);
        }
        Long suppCFId = row.getLong("suppcfitem");
        // Supplementary items are keyed by their master id with assist group 0.
        if (suppCFId > 0) {
            CashflowLog cashFlowLog = new CashflowLog();
            cashFlowLog.setAmount(row.getBigDecimal("suppcfamount"));
            cashFlowLog.setCount(1);

            if (negate == -1) {
                cashFlowLog.negate();
            }
            cashFlowLogList.add(new CashflowLogKey(row, row.getLong("scfmasterid"), 0L, context.getComassistTable(acctTableId)), cashFlowLog);

            if (cashFlowLogList.size() > MAX_LOG_ITEM_SIZE) {
                storeCashflowLog(cashFlowLogList, voucherAction);
                cashFlowLogList.clear();
            }
        }
    }

    private static void addProfitCashflowLog(Row row, LogList cashFlowLogList, int negate, BigDecimal profitAmt, Long acctTableId,
        ComassistContext context) {
        Long orgId = row.getLong("org");
        DynamicObject profitItem = getProfitItem(orgId);
        // When no profit item exists for the org, no profit log is added.
        if (profitItem == null) {
            return;
        }
        long profitItemId = profitItem.getLong("masterid");
        // The key uses the profit item's master id and assist group 0, like supplementary items.
        CashflowLogKey cashFlowKey = new CashflowLogKey(row, profitItemId, 0L, context.getComassistTable(acctTableId));
        CashflowLog cashFlowLog = new CashflowLog();
        cashFlowLog.setAmount(profitAmt);
        cashFlowLog.setCount(1);

        if (negate == -1) {
            cashFlowLog.negate();
        }
        cashFlowLogList.add(cashFlowKey, cashFlowLog);
    }

    /**
     * Per-org results are cached for the thread. A null result is cached as well, and containsKey
     * keeps an org without a profit item from being queried again.
     */
    private static DynamicObject getProfitItem(long orgId) {
        Map<Long, DynamicObject> profitMap = (Map) ThreadCache.get(VCH_CASH_PROFITITEM);
        if (null == profitMap) {
            profitMap = new HashMap<>();
            DynamicObject profitItem = loadProfitItem(orgId);
            profitMap.put(orgId, profitItem);
            ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
            return profitItem;
        }
        if (profitMap.containsKey(orgId)) {
            return profitMap.get(orgId);
        } else {
            DynamicObject profitItem = loadProfitItem(orgId);
            profitMap.put(orgId, profitItem);
            ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
            return profitItem;
        }
    }

    private static DynamicObject loadProfitItem(long orgId) {
        // The base data filter limits items to those visible to the org, and isprefit = "1"
        // selects the profit item.
        QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        DynamicObject profitItem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
            new QFilter[] {new QFilter("isprefit", "=", "1"), fid});
        return profitItem;
    }

    /**
     * Both lists are flushed, then removed so a later operation in this thread starts empty. The
     * book key sets stay for updateBalance.
     */
    public static void storeLog(String voucherAction) {
        LogList balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
        storeBalanceLog(balLogList, voucherAction);
        LogList cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
        storeCashflowLog(cashFlowLogList, voucherAction);

        ThreadCache.remove(VCH_BAL_DATA);
        ThreadCache.remove(VCH_CASH_DATA);
    }

    private static void storeBalanceLog(LogList balLogList, String voucherAction) {
        // A null or empty list writes nothing. The parameter list can also come back empty when
        // every log is zero.
        if (balLogList != null && !balLogList.isEmpty()) {
            List<Object[]> newBalParams = getInsertBalParams(balLogList, voucherAction);
            if (!newBalParams.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), getInsertBalLogSql(), newBalParams);
            }
        }
    }

    private static void storeCashflowLog(LogList cashFlowLogList, String voucherAction) {
        if (cashFlowLogList != null && !cashFlowLogList.isEmpty()) {
            List<Object[]> newCashParams = getInsertCashflowParams(cashFlowLogList, voucherAction);
            if (!newCashParams.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), getInsertCashLogSql(), newCashParams);
            }
        }
    }

    private static List<Object[]> getInsertBalParams(LogList logList, String operate) {
        List<Object[]> result = new ArrayList<>(logList.getData().size());
        Map<? extends Key, kd.fi.gl.balcal.Log> balMap = logList.getData();
        Set<BookKey> bookSet = (Set) ThreadCache.get(VCH_BAL_LOG_BOOK);
        if (bookSet == null) {
            bookSet = new HashSet<>(1);
            ThreadCache.put(VCH_BAL_LOG_BOOK, bookSet);
        }

        // Ids are reserved for every log in the map, including zero logs that are skipped, so some
        // reserved ids go unused.
        long[] balLogIds = DB.genLongIds("t_gl_balance_log", balMap.size());
        int balLogIdIndex = 0;

        for (Map.Entry<? extends Key, kd.fi.gl.balcal.Log> entry : balMap.entrySet()) {
            BalanceLog balLog = (BalanceLog)entry.getValue();
            if (balLog.isZero()) {
                continue;
            }

            BalanceLogKey balKey = (BalanceLogKey)entry.getKey();
            // Each written log records its org and book type for updateBalance.
            bookSet.add(new BookKey(balKey));
            Long[] groupKey = balKey.getKeyValues();

            // 11 is the count of fixed values: id and time before the key values, then six
            // amounts, count, action and the calculated flag.
            int size = 11 + groupKey.length;
            List<Object> params = new ArrayList<>(size);

            long id = balLogIds[balLogIdIndex++];
            // Row layout follows the statement: id, creation time, key values (comassist values
            // last), six amounts, count, action, and false for FCALCULATED.
            params.add(id);
            params.add(new Date());
            for (int i = 0; i < groupKey.length; i++) {
                params.add(groupKey[i]);
            }
            params.add(balLog.getDebitFor());
            params.add(balLog.getCreditFor());
            params.add(balLog.getDebitLocal());
            params.add(balLog.getCreditLocal());
            params.add(balLog.getDebitQty());
            params.add(balLog.getCreditQty());

            params.add(balLog.getCount());
            params.add(operate);
            params.add(false);
            result.add(params.toArray());
        }
        return result;
    }

    private static List<Object[]> getInsertCashflowParams(LogList logList, String operate) {
        Map<? extends Key, kd.fi.gl.balcal.Log> balMap = logList.getData();
        // Records the org and book type pairs for the cash-flow calculator, separately from the
        // balance book set.
        Set<BookKey> bookSet = (Set) ThreadCache.get(VCH_CASH_LOG_BOOK);
        if (bookSet == null) {
            bookSet = new HashSet<>(1);
            ThreadCache.put(VCH_CASH_LOG_BOOK, bookSet);
        }

        List<Object[]> result = new ArrayList<>(balMap.size());

        long[] balLogIds = DB.genLongIds("t_gl_cashflow_log", balMap.size());
        int balLogIdIndex = 0;

        for (Map.Entry<? extends Key, kd.fi.gl.balcal.Log> entry : balMap.entrySet()) {
            CashflowLog cashLog = (CashflowLog)entry.getValue();
            if (cashLog.isZero()) {
                continue;
            }
            bookSet.add(new BookKey((CashflowLogKey)entry.getKey()));
            Long[] groupKey = entry.getKey().getKeyValues();

            int size = 11 + groupKey.length;
            List<Object> params = new ArrayList<>(size);

            long id = balLogIds[balLogIdIndex++];
            // Row layout: id, creation time, key values, amount, count, action, and false for
            // FCALCULATED, matching the cash-flow statement.
            params.add(id);
            params.add(new Date());
            for (int i = 0; i < groupKey.length; i++) {
                params.add(groupKey[i]);
            }
            params.add(cashLog.getAmount());
            params.add(cashLog.getCount());
            params.add(operate);
            params.add(false);
            result.add(params.toArray());
        }

        return result;
    }

}
