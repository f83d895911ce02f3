/*
 * Computes current-account balance and aging amounts for batches of formulas and returns one
 * result per formula key. Callers add formulas with addFormula and set the default year and
 * period, then call complie. complie resolves currency ids once and runs one task per org, book
 * type and booked date group on the GL thread pool. Each task finds the account book, picks the
 * period end date, and loads balance rows through a simulated write-off over reciprocal schemes.
 * It then matches every row to formulas by account, assist values, currency and aging window, and
 * adds the amounts into the shared resultMap.
 */
package kd.fi.gl.acccurrent.constant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.formater.AccountNumIDParam;
import kd.fi.gl.acccurrent.formater.AccountNumberIDFormater;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.ReClassUtils;

public class BCMAcccurrentContext {
    /**
     * Milliseconds in one day (1000*60*60*24 = 86,400,000). isMatch divides a time difference by
     * this to get whole days, truncating toward zero.
     */
    private static final int TIME = 1000 * 60 * 60 * 24;
    /**
     * Type code stored under RESULT_TYPE when RESULT_VAL holds a BigDecimal sum; RESULT_TYPE_ERROR
     * marks a String message instead.
     */
    private final static int RESULT_TYPE_DECIMAL = 1;
    private final static int RESULT_TYPE_ERROR = -1;

    private static final String RESULT_TYPE = "type";
    private static final String RESULT_VAL = "v";

    private final static int INIT_ORG_CAPACITY = 8;
    private final static int INIT_CAPACITY = 1024;

    /**
     * When the account/assist key map built in dealFormulaMap grows past this many keys, the rows
     * are matched against it and the map is cleared, so the map never holds far more than this
     * between flushes.
     */
    private final static int MAPSIZE_MAX = 100000;
    /**
     * Currency number meaning local currency: formulas using it, or an empty number, skip the
     * currency filter and sum amountbal instead of amountbalfor.
     */
    private static final String BASECURRENCY = "basecurrency";

    /**
     * Formulas grouped by batch key; each entry becomes one task in complie. It is a plain
     * HashMap, so every addFormula call must finish before complie runs.
     */
    private Map<AcccurrentBatchKey, List<AcccurrentFormula>> orgAndFormulaMap = new HashMap<>(INIT_CAPACITY);
    /**
     * Currency numbers gathered from all formulas so complie can resolve them to ids in one
     * lookup.
     */
    private Set<String> currencyNumbers = new HashSet<>(INIT_ORG_CAPACITY);
    /**
     * Filled in complie before any task is submitted, and then only read by isMatch inside the
     * tasks.
     */
    private Map<String, Long> currencyNumberToIdsMap;

    private static final Log log = LogFactory.getLog(BCMAcccurrentContext.class);

    private String defaultOrgNumber;
    private String defaultBookTypeNumber;
    private String defaultCurNumber;
    /**
     * Together with defaultPeriod, picks the period whose end date is used for batches added with
     * a null booked date.
     */
    private int defaultFy;
    private int defaultPeriod;

    /**
     * Synchronized because every batch task writes here concurrently. Each value map holds
     * RESULT_VAL and RESULT_TYPE.
     */
    private Map<String,  Map<String, Object>> resultMap = Collections.synchronizedMap(new HashMap<>(INIT_CAPACITY)); //《公式key,<结果，类型>》,key公式内按组织币别查询分开存放。

    /**
     * 添加公式
     * @param orgNum
     * @param bookTypeNum
     * @param bookedDate
     * @param formula
     */
    public void addFormula(String orgNum, String bookTypeNum, Date bookedDate, AcccurrentFormula formula) {
        // Formulas whose org, book type and booked date give equal keys share one list and are
        // computed in one task. A null booked date means the default year and period.
        AcccurrentBatchKey batchKey = new AcccurrentBatchKey(orgNum, bookTypeNum, bookedDate);
        List<AcccurrentFormula> formulas = orgAndFormulaMap.computeIfAbsent(batchKey, p -> new ArrayList<>(INIT_CAPACITY));
        formulas.add(formula);
        this.currencyNumbers.add(formula.getCurrencyNumber());
    }

    /**
     * Resolves currency ids, submits one task per batch and waits on each future in list order. If
     * a task fails, the exception from Future.get is rethrown and later futures are not waited on.
     * On success the returned map is the shared resultMap itself.
     */
    public Map<String,  Map<String, Object>> complie() throws Exception {
        // Must run before the tasks start, because isMatch reads currencyNumberToIdsMap from the
        // worker threads.
        currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null);
        List<Future<Boolean>> futures = new ArrayList<>(orgAndFormulaMap.size());

        for (Map.Entry<AcccurrentBatchKey, List<AcccurrentFormula>> entry : orgAndFormulaMap.entrySet()) {
            futures.add(GLThreadService.computeAcct(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    singleOrgComplie(entry.getKey(), entry.getValue());
                    return true;
                }
            }));
        }
        // Waiting on every future ensures all writes to resultMap are done before the map is
        // returned.
        for(Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                throw e;
            }
        }
        logInfoTest("resultMap Count:" + resultMap.size());
        return resultMap;
    }

    /**
     * Runs one batch: find the book, fix the date, record formula-format errors, load balance
     * rows, then match rows to formulas.
     */
    private void singleOrgComplie(AcccurrentBatchKey batchKey, List<AcccurrentFormula> formulas) throws ParseException {

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(batchKey.getOrgNum(), batchKey.getBookTypeNum());
        // No book for this org and book type: every formula in the batch gets the same error entry
        // and no query is run.
        if (bookInfo == null) {
            String msg = String.format(ResManager.loadKDString("组织%1$s账簿类型%2$s找不到对应的账簿；",
                    "BCMAcccurrentContext_0", "fi-gl-mservice", new Object[0]),
                    batchKey.getOrgNum(), batchKey.getBookTypeNum());
            for(AcccurrentFormula formula : formulas) {
                addErrorRst(formula.getKey(),msg);
            }
            logInfo(msg);
        } else {
            Long orgId = bookInfo.getOrgId();
            Long bookTypeId = bookInfo.getBookTypeId();
            Date periodEndDate =null;
            // A batch without a booked date uses the end date of the default year and period. If
            // that period is not found, every formula gets an error and the batch stops.
            if(batchKey.getBookedDate() == null){
                //默认年月
                periodEndDate = getDefaultDate(bookInfo.getPeriodTypeId());
                if(periodEndDate == null){
                    String msg = String.format(
                            ResManager.loadKDString("报表默认年%1$s 月%2$s 找不到对应的期间；",
                                    "BCMAcccurrentContext_2", "fi-gl-mservice", new Object[0]),
                            defaultFy,defaultPeriod
                    );
                    for(AcccurrentFormula formula : formulas) {
                        addErrorRst(formula.getKey(),msg);
                    }
                    return;
                }
            }else {
                periodEndDate = batchKey.getBookedDate() ;
            }
            // Resolves to the same value as periodEndDate in both branches: the given booked date,
            // or the default period end date when none was given.
            Date bookedDate = batchKey.getBookedDate() == null ? periodEndDate : batchKey.getBookedDate();
            List<Long> acctTableIds = ReportUtils.getVerAcctTable(orgId, bookInfo.getBookTypeId(), bookInfo.getPeriodTypeId(), bookedDate);
            // Only the first account table id returned is used for the whole batch.
            Long accountTableId = acctTableIds.get(0);
            logInfo(String.format("org:%s, booktype:%s, accounttable:%s, bookdate:%s",orgId, bookTypeId, accountTableId, bookedDate));

            // Holds the account resolution for all formulas in the batch; its error map is copied
            // into resultMap right away.
            AccountNumIDParam numIDParam = new AccountNumIDParam(orgId, bookTypeId, accountTableId, formulas, bookedDate);
            //错误数据处理
            addFormatError(numIDParam);
            //查询重分类
            Set<Long> allLeafMasterIds = numIDParam.getAllLeafMasterIds();
            long pTime = System.currentTimeMillis();
            DataSet records = queryAcccurrentBal(bookInfo, accountTableId, bookedDate, allLeafMasterIds);
            long aTime = System.currentTimeMillis();
            logInfoTest("queryAcccurrentBal Reciprocal Simulate Time"+(aTime-pTime));
            if (DebugTrace.enable()) {
                // Printing iterates a copy, so records itself can still be read in dealFormulaMap.
                printLogRecord(records.copy());
            }
            //构建map
            long pTime1 = System.currentTimeMillis();
            // periodEndDate is passed as the default expiry date that isMatch measures aging
            // against.
            dealFormulaMap(records, formulas, numIDParam, bookInfo, accountTableId, bookedDate, periodEndDate);
            long aTime1 = System.currentTimeMillis();
            logInfoTest("dealFormulaMap Formula Map Time：" + (aTime1 - pTime1));
        }
    }

    /**
     * Looks up the period end date and cuts off the time by formatting to yyyy-MM-dd and parsing
     * back, so 2024-03-31 18:20 becomes 2024-03-31 00:00. If no period row exists, format throws
     * on the null date; the catch returns null, which the caller treats as "period not found".
     */
    private Date getDefaultDate(long peirodType) {
        Date periodEndDate = queryPeriodEndDate(defaultFy, defaultPeriod,peirodType);
        //去掉时分秒
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            periodEndDate = simpleDateFormat.parse(simpleDateFormat.format(periodEndDate));
        }catch (Exception e){
            logInfoTest(String.format("%s periodEndDate parse error: %s", periodEndDate, e.getStackTrace()));
            periodEndDate = null;
        }
        return periodEndDate;
    }

    /**
     * Debug-only dump of row ids and foreign-currency balances, plus the row count.
     */
    private void printLogRecord(DataSet records) {
        final StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Row record : records) {
            count++;
            sb.append("id:");
            sb.append(record.getLong("id"));
            sb.append("amountbal:");
            sb.append(record.getBigDecimal("amountbalfor"));
            sb.append(',');
        }
        sb.append(String.format("return record size: %s, ", count));
        logInfo(sb.toString());
    }

    /**
     * For each balance row and each set of assist field names, builds a key from the account id
     * and the row's assist values. It looks up formulas for that key and adds the row's balance to
     * each formula that passes isMatch. Both input collections are cleared at the end so
     * dealFormulaMap can refill them for the next chunk.
     */
    private void updateFormulaAmount(Map<AcctAssistKey, Set<AcccurrentFormula>> accountAndFormulaKeyMap, DataSet records,
                                     Date defaultExpireDate, Set<Set<String>> valFlexsSet) {
        if (DebugTrace.enable()) {
            if (null != accountAndFormulaKeyMap && !accountAndFormulaKeyMap.isEmpty()) {
                for (Map.Entry<AcctAssistKey, Set<AcccurrentFormula>> entry : accountAndFormulaKeyMap.entrySet()) {
                    log.info("=====BCMAcccurrentContext_updateFormulaAmount_key:{}=====", entry.getKey() == null ? "null" : JSON.toJSONString(entry.getKey()));
                    if (entry.getValue() != null) {
                        for (AcccurrentFormula acccurrentFormula : entry.getValue()) {
                            log.info("=====BCMAcccurrentContext_updateFormulaAmount_acccurrentFormula:{}=====", acccurrentFormula == null ? "null" : JSON.toJSONString(acccurrentFormula));
                        }
                    }
                    logInfo(String.format("updateFormulaAmount param(accountAndFormulaKeyMap) entry: %s - %s",
                            entry.getKey() == null ? "null" : entry.getKey().toString(),
                            entry.getValue() == null || entry.getValue().isEmpty() ? "nullOrEmpty" : SerializationUtils.toJsonString(entry.getValue())));
                }
            }
            logInfo("updateFormulaAmount param(defaultExpireDate):"+defaultExpireDate);
            logInfo("updateFormulaAmount param(valFlexsSet):" + SerializationUtils.toJsonString(valFlexsSet));
        }
        for (Row record : records) {
            if (DebugTrace.enable()) {
                StringBuilder sb = new StringBuilder();
                sb.append("id:").append(record.getLong("id"));
                sb.append(",assgrp:").append(record.getLong("assgrp"));
                sb.append(",assval:").append(record.getString("assval"));
                sb.append(",amountbal:").append(record.getBigDecimal("amountbal"));
                sb.append(",amountbalfor:").append(record.getBigDecimal("amountbalfor"));
                sb.append(",bizDate:").append(record.getDate("bizDate"));
                sb.append(",expiredate:").append(record.getDate("expiredate"));
                sb.append(",currencyfor:").append(record.getLong("currencyfor"));
                sb.append(",currencylocal:").append(record.getLong("currencylocal"));
                log.info("ACCTAGE:updateFormulaAmount on ReciprocalRecord :{}", sb.toString());
            }
            Long accountId = record.getLong("accountid");
            // assval holds the row's assist values as a JSON object keyed by assist field name.
            JSONObject object = JSONObject.parseObject(record.getString("assval"));
            // A row is tried against every collected field-name set, so one row can add to
            // formulas under several different keys.
            for (Set<String> valFlexs : valFlexsSet) {
                Map<String, Object> valFlexMap = new HashMap<>(8);
                boolean isMatchFlex = true;
                for (String flex : valFlexs) {

                    // If the row lacks any field of this set, the key cannot be formed and the set
                    // is skipped.
                    if (object.get(flex) == null) {
                        isMatchFlex = false;
                        break;
                    }
                    valFlexMap.put(flex, object.get(flex));

                }
                if (!isMatchFlex) {
                    if (DebugTrace.enable()) {
                        logInfo("updateFormulaAmount isMatchFlex:false on " + SerializationUtils.toJsonString(valFlexs));
                    }
                    continue;
                }
                AcctAssistKey key = new AcctAssistKey(accountId,valFlexMap);
                Set<AcccurrentFormula> acctFormulas = accountAndFormulaKeyMap.get(key);
                if (acctFormulas == null) {
                    if (DebugTrace.enable()) {
                        logInfo("updateFormulaAmount acctFormulas is null on AcctAssistKey:"+key.toString());
                    }

                    continue;
                }
                for (AcccurrentFormula acctFormula : acctFormulas) {
                   if(!isMatch(record, acctFormula, accountId,defaultExpireDate)){
                       if (DebugTrace.enable()) {
                           logInfo(String.format("updateFormulaAmount acctFormula isMatch: false, record: %s, acctFormula: %s, accountId: %s, defaultExpireDate: %s",
                                  key.toString(),  SerializationUtils.toJsonString(acctFormula), accountId, defaultExpireDate));
                       }

                        continue;
                    }
                    if (DebugTrace.enable()) {
                        logInfo(String.format("updateFormulaAmount acctFormula isMatch: true, record: %s, acctFormula: %s, accountId: %s, defaultExpireDate: %s",
                              key.toString(),   SerializationUtils.toJsonString(acctFormula), accountId, defaultExpireDate));
                    }
                   // Read before deciding between creating and adding, so the first matching row
                   // starts the sum and later rows add to it.
                   Map<String, Object> result = resultMap.get(acctFormula.getKey());
                   //如果是本币，本币余额相加
                    boolean islocalCurrency = acctFormula.isLocalCurrency() || BCMAcccurrentContext.BASECURRENCY.equalsIgnoreCase(acctFormula.getCurrencyNumber()) ||
                            "".equalsIgnoreCase(acctFormula.getCurrencyNumber());
                   // Example: two matching rows with amountbalfor 100 and 50 for a
                   // foreign-currency formula produce v = 150 and type 1.
                   if (result == null) {
                       result = new HashMap<>(INIT_ORG_CAPACITY);
                       result.put(RESULT_VAL, islocalCurrency ? record.getBigDecimal("amountbal") : record.getBigDecimal("amountbalfor"));
                       result.put(RESULT_TYPE, RESULT_TYPE_DECIMAL);
                       resultMap.put(acctFormula.getKey(), result);
                   } else {
                       int resultType =  (Integer)result.get(RESULT_TYPE);
                       // An error entry, for example from a format error, is never overwritten by
                       // amounts.
                       if (resultType == RESULT_TYPE_ERROR) {
                           continue;
                       }
                       BigDecimal amt = (BigDecimal) result.get(RESULT_VAL);
                       result.put(RESULT_VAL, amt.add(islocalCurrency ? record.getBigDecimal("amountbal") : record.getBigDecimal("amountbalfor")));
                   }
                }
            }
        }
        // Clearing lets the next chunk in dealFormulaMap start from an empty key map and flex set.
        if (accountAndFormulaKeyMap != null) {
            accountAndFormulaKeyMap.clear();
        }
        valFlexsSet.clear();
    }

    /**
     * A row matches a formula only if it passes both the currency check and the aging-day window.
     */
    private boolean isMatch(Row record, AcccurrentFormula acctFormula, Long accountId, Date defaultExpireDate) {
        //校验币别
        String currencyNum = acctFormula.getCurrencyNumber();
        // Only a specific currency number filters rows; basecurrency or an empty or null number
        // accepts every currency.
        if(!BCMAcccurrentContext.BASECURRENCY.equals(currencyNum) && !StringUtils.isEmpty(currencyNum)){
            Long currencyId = currencyNumberToIdsMap.get(currencyNum);
            // A number with no resolved id matches no row.
            if(currencyId==null ||( currencyId !=null && !record.getLong("currencyfor").equals(currencyId))){
                return false;
            }
        }
        //账龄天数校验
        int ageDayFrom = acctFormula.getAgingDayFrom();
        int ageDayTo = acctFormula.getAgingDayTo();
        // Aging is counted from the expiry date or the business date, as the formula chooses.
        Date recordDate = acctFormula.isCaculatebyExpireDate()? record.getDate("expiredate") : record.getDate("bizDate");
        Date expireDate = acctFormula.getExpireDate() == null ? defaultExpireDate : acctFormula.getExpireDate();
        // Whole days from the record date to the expiry date, truncated; 45.5 days gives 45. A
        // formula without its own expiry date uses the period end date.
        int diff = (int)((expireDate.getTime() - recordDate.getTime()) / TIME);
        // Not-yet-due windows are mirrored: from 0 to 30 accepts diff between -30 and 0. Otherwise
        // from 31 to 60 accepts diff between 31 and 60, inclusive.
        if(acctFormula.isUnDue()) {
            if (diff > ageDayFrom * -1 || diff < ageDayTo * -1) {
                return false;
            }
        }else {
            if (diff < ageDayFrom || diff > ageDayTo) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties the given map when it is not null and always returns 0.
     */
    public int clear(Map<Long, Set<AcccurrentFormula>> accountAndFormulaKeyMap) {
        if (null != accountAndFormulaKeyMap) {
            accountAndFormulaKeyMap.clear();
        }
        return 0;
    }
    /**
     * Reads enddate from bd_period for the period type, year and period number. With several rows
     * the last one read wins; with none the result is null.
     */
    private Date queryPeriodEndDate(int defaultFy, int defaultPeriod, long periodTypeId){
        List<QFilter> filters = new ArrayList<>(8);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "=", defaultFy);
        QFilter fperiod = new QFilter("periodnumber", "=", defaultPeriod);
        filters.add(fperiod);
        filters.add(fperiodTypeId);
        filters.add(ffy);
        DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "enddate", filters.toArray(new QFilter[0]), null);
        Date endDate = null;
        for (Row row : periodSet) {
            endDate = row.getDate("enddate");
        }
        return endDate;
    }

    /**
     * Copies each formula-key error found while resolving accounts into resultMap as an error
     * entry.
     */
    private void addFormatError(AccountNumIDParam numIDParam) {
        Map<String, String> errMap = numIDParam.getErrorInfoMap();
        for(Map.Entry<String, String> entry : errMap.entrySet()) {
            addErrorRst(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 核算项解析，公式遍历
     * @param records
     * @param formulas
     * @param numIDParam
     * @param bookInfo
     * @param accountTableId
     * @param bookedDate
     * @param periodEndDate
     */
    private void dealFormulaMap(DataSet records, List<AcccurrentFormula> formulas, AccountNumIDParam numIDParam, AccountBookInfo bookInfo, long accountTableId, Date bookedDate,
                                Date periodEndDate) {
        //单组织
        Map<AcctAssistKey, Set<AcccurrentFormula>> acctAssistFormulaKeyMap= new HashMap<>(INIT_CAPACITY);
        // Field-name sets collected across all formulas of the batch. updateFormulaAmount uses
        // them to build lookup keys from each row's assist values.
        Set<Set<String>> valFlexs = new HashSet<>(INIT_ORG_CAPACITY);
        long pTime = System.currentTimeMillis();
        for (AcccurrentFormula formula : formulas) {

            //核算项包含解析
            Map<Long,Map<String,Set<Object>>> acctToAssistMap = AccountNumberIDFormater.parseAcctAssistList(formula.getAcctAssistListStr(), numIDParam, formula.getKey());
            formula.setAcctToAssistMap(acctToAssistMap);

            //构建map
            if(DebugTrace.enable()) {
                logInfo("buildMap on acctToAssistMap:" + SerializationUtils.toJsonString(acctToAssistMap));
            }
            AccFormulaBuildMap buildMap = new AccFormulaBuildMap(numIDParam,acctToAssistMap);
            // Adds this formula under every account/assist key it covers, and records the
            // field-name sets it needs.
            buildMap.buildMap(formula, acctAssistFormulaKeyMap, valFlexs);
            //增量匹配
            if (acctAssistFormulaKeyMap.size() > MAPSIZE_MAX) {
                long aTime = System.currentTimeMillis();
                logInfoTest("buildMap 10W Formula Map Time：" + (aTime - pTime));
                //余额更新并重置map
                updateFormulaAmount(acctAssistFormulaKeyMap, records.copy(), periodEndDate, valFlexs);
                long aTime1 = System.currentTimeMillis();
                logInfoTest("updateFormulaAmount 10W Formula Map Time：" + (aTime1 - aTime));
            }
        }
        //更新map中不足10W的数据
        if (!acctAssistFormulaKeyMap.isEmpty()) {
            long aTime = System.currentTimeMillis();
            int count = acctAssistFormulaKeyMap.size();
            logInfoTest("buildMap "+count+" Formula Map Time：" + (aTime - pTime));
            //余额更新并重置map
            updateFormulaAmount(acctAssistFormulaKeyMap, records.copy(), periodEndDate, valFlexs);
            long aTime1 = System.currentTimeMillis();
            logInfoTest("updateFormulaAmount "+count+" Formula Map Time：" + (aTime1 - aTime));
        }
    }
    /**
     * Builds the reciprocal schemes, logs their number, org and accounts, then runs the simulated
     * write-off to get balance rows.
     */
    private DataSet queryAcccurrentBal(AccountBookInfo bookInfo, Long accountTableId,
                                       Date bookedDate, Set<Long> detailAcctMasterIds) {
        List<ReciprocalScheme> schemes = buildDefaultReciprocalScheme(bookInfo, accountTableId, bookedDate, detailAcctMasterIds);
        final StringBuilder sb = new StringBuilder();
        for(ReciprocalScheme scheme : schemes) {
            sb.append("scheme:");
            sb.append(scheme.getNumber());
            sb.append(",org:");
            sb.append(scheme.getOrg());
            sb.append(",account:");
            sb.append(scheme.getAccountList());
            sb.append(',');
        }
        logInfo(sb.toString());
        return doSimulateWriteOff(schemes);
    }

    
    /**
     * Loads the org's existing schemes for the given accounts, and puts accounts no scheme covers
     * into one extra default scheme. Every scheme is then limited to this org and book, and given
     * the booked date, period type and account table.
     */
    private List<ReciprocalScheme> buildDefaultReciprocalScheme(AccountBookInfo bookInfo, Long accountTableId,
                                                                Date bookedDate, Set<Long> detailAcctMasterIds) {
        Long orgId = bookInfo.getOrgId();
        List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(orgId, accountTableId, detailAcctMasterIds, 0L);
        Set<Long> existSchemeAcctIds = new HashSet<>(detailAcctMasterIds.size());
        for (ReciprocalScheme scheme : schemes) {
            existSchemeAcctIds.addAll(scheme.getAccountList());
        }
        // After this, detailAcctMasterIds holds only the accounts no loaded scheme lists.
        detailAcctMasterIds.removeAll(existSchemeAcctIds);
        //无方案的科目放入一个默认方案
        if (!detailAcctMasterIds.isEmpty()) {
            ReciprocalScheme scheme = new ReciprocalScheme();
            scheme.setOrg(orgId);
            scheme.setAccountList(new ArrayList<>(detailAcctMasterIds));
            schemes.add(scheme);
        }
        //截止到记账日期当天23:59:59
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bookedDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        bookedDate = calendar.getTime();
        
        for(ReciprocalScheme scheme : schemes) {
            scheme.setChildOrgs(Collections.singleton(orgId));
            scheme.setBookType(bookInfo.getBookTypeId());
            scheme.setBookedDate(bookedDate);
            scheme.setPeriodType(bookInfo.getPeriodTypeId());
            scheme.setAccountTableId(accountTableId);
            // Gives schemes without a currency list an empty list.
            if (scheme.getCurrencyList() == null) {
                scheme.setCurrencyList(new ArrayList<>(INIT_ORG_CAPACITY));
            }

            //目标余额按原币展示
            scheme.setShowByamount(true);
        }
        return schemes;
    }
    //模拟核销获取余额
    private DataSet doSimulateWriteOff(List<ReciprocalScheme> schemes) {
        long pTime = System.currentTimeMillis();
        // Returns the simulated balance rows that updateFormulaAmount reads as id, accountid,
        // assval, amounts, dates and currencies.
        DataSet recordsDt = WriteOff.getWriteOffInstance().schemeSimulateWriteOff(schemes);
        long aTime = System.currentTimeMillis();
        logInfoTest("engine.run() Reciprocal Simulate Time" + (aTime - pTime));
        return recordsDt;
    }


    /**
     * Stores a message as an error entry, replacing any earlier entry for the key. Later matches
     * then leave it unchanged.
     */
    public void addErrorRst(String formulaKey, String msg){
        Map<String, Object> result = new HashMap<>(INIT_ORG_CAPACITY);
        result.put(RESULT_VAL, msg);
        result.put(RESULT_TYPE, RESULT_TYPE_ERROR);
        resultMap.put(formulaKey, result);
    }

    /**
     * Prefix shared by all diagnostic messages of this class.
     */
    private void logInfo(String msg) {
        log.info("ACCTAGE:"+ msg);
    }
    /**
     * Prefix for timing messages.
     */
    private void logInfoTest(String msg) {
        log.info("ACCTAGE Take Up Time:"+ msg);
    }
    public String getDefaultOrgNumber() {
        return defaultOrgNumber;
    }

    public void setDefaultOrgNumber(String defaultOrgNumber) {
        this.defaultOrgNumber = defaultOrgNumber;
    }

    public String getDefaultBookTypeNumber() {
        return defaultBookTypeNumber;
    }

    public void setDefaultBookTypeNumber(String defaultBookTypeNumber) {
        this.defaultBookTypeNumber = defaultBookTypeNumber;
    }

    public String getDefaultCurNumber() {
        return defaultCurNumber;
    }

    public void setDefaultCurNumber(String defaultCurNumber) {
        this.defaultCurNumber = defaultCurNumber;
    }

    public int getDefaultFy() {
        return defaultFy;
    }

    public void setDefaultFy(int defaultFy) {
        this.defaultFy = defaultFy;
    }

    public int getDefaultPeriod() {
        return defaultPeriod;
    }

    /**
     * Used with defaultFy by getDefaultDate only for batches added without a booked date.
     */
    public void setDefaultPeriod(int defaultPeriod) {
        this.defaultPeriod = defaultPeriod;
    }

}
