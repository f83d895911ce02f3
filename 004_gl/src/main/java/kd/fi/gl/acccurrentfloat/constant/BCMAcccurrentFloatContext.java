/*
 * Collects acctage formulas through addFormula, grouped by org number, book type number and booked
 * date, and then evaluates every group in complie. complie first resolves all collected currency
 * numbers to ids. It then submits one task per group to GLThreadService and waits for all of them.
 * Each task finds the account book and derives the period end date from defaultFy and
 * defaultPeriod. It then runs a simulated write-off over the group's leaf accounts, using the
 * loaded reciprocal schemes plus a default scheme for uncovered accounts. Finally it turns the
 * returned rows into per-formula results. Successes and failures all land in the synchronized
 * resultMap keyed by formula key, so the setters must be called before complie.
 */
package kd.fi.gl.acccurrentfloat.constant;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrentfloat.formater.AccountNumIDParam;
import kd.fi.gl.acccurrentfloat.matchdata.AgeFormulaBuildMap;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.ReClassUtils;

public class BCMAcccurrentFloatContext {


    /**
     * Key under which a result entry holds the computed value. It is null for failures.
     */
    private static final String RESULT_VAL = "v";
    private static final int INIT_ORG_CAPACITY = 8;
    private final static int INIT_CAPACITY = 64;
    /**
     * Filled only by addFormula before complie. Each task then reads just its own entry.
     */
    private Map<AcccurrentBatchKey, List<AcccurrentFormula>> orgAndFormulaMap = new HashMap<>(INIT_CAPACITY);
    /**
     * Currency numbers are gathered across all formulas so that complie can resolve them in a
     * single lookup.
     */
    private Set<String> currencyNumbers = new HashSet<>(INIT_ORG_CAPACITY);
    /**
     * Assigned in complie before any task starts, and only read by the tasks.
     */
    private Map<String, Long> currencyNumberToIdsMap;

    private static final Log log = LogFactory.getLog(BCMAcccurrentFloatContext.class);

    /**
     * 默认组织
     */
    private String defaultOrgNumber;
    /**
     * 默认账簿类型
     */
    private String defaultBookTypeNumber;
    /**
     * 货币
     */
    private String defaultCurNumber;
    /**
     * 会计年度
     */
    private int defaultFy;
    /**
     * 会计期间
     */
    private int defaultPeriod;
    /**
     * 参数
     */
    private Map<String, Object> refParamMap;

    /**
     * 使用组织，账簿类型，日期 ，作为key
     */
    public void addFormula(String orgNum, String bookTypeNum, Date bookedDate, AcccurrentFormula formula) {
        // Formulas that share org, book type and date share one write-off simulation. A null
        // bookedDate is allowed; singleOrgComplie then falls back to the period end date.
        AcccurrentBatchKey batchKey = new AcccurrentBatchKey(orgNum, bookTypeNum, bookedDate);
        List<AcccurrentFormula> formulas = orgAndFormulaMap.computeIfAbsent(batchKey, key -> new ArrayList<>(INIT_CAPACITY));
        formulas.add(formula);
        currencyNumbers.add(formula.getCurrencyNumber());
    }

    /**
     * 公式批量计算核心方法
     */
    public Map<String, Map<String, Object>> complie() throws Exception {
        // This must run before the tasks are submitted, because every group's AgeFormulaBuildMap
        // reads this map.
        this.currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null);
        List<Future<Boolean>> futures = new ArrayList<>(orgAndFormulaMap.size());
        for (Map.Entry<AcccurrentBatchKey, List<AcccurrentFormula>> entry : orgAndFormulaMap.entrySet()) {
            // All tasks are submitted before any is awaited, so the groups run concurrently and
            // write into resultMap at the same time.
            futures.add(GLThreadService.computeAcct(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    BCMAcccurrentFloatContext.this.singleOrgComplie(entry.getKey(), entry.getValue());
                    return true;
                }
            }));
        }
        // get blocks until each task ends. The first failure is rethrown and the futures after it
        // are not awaited. Results already stored remain in resultMap.
        for (Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                throw e;
            }
        }

        // The count includes both computed results and failure entries.
        logInfoTest("resultMap Count:" + resultMap.size());
        return resultMap;
    }


    /**
     * 单组织计算
     */
    private void singleOrgComplie(AcccurrentBatchKey batchKey, List<AcccurrentFormula> formulas)
            throws ParseException {
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(batchKey.getOrgNum(), batchKey.getBookTypeNum());
        // With no book found, every formula in the group gets a failure entry and nothing is
        // queried.
        if(bookInfo == null)
        {
            String msg = String.format(ResManager.loadKDString("组织%1$s账簿类型%2$s找不到对应的账簿；",
                    "BCMAcccurrentContext_0","fi-gl-mservice"),batchKey.getOrgNum(),batchKey.getBookTypeNum());
            for (AcccurrentFormula formula : formulas) {
                addErrorRst(formula.getKey(), msg);
            }
            logInfo(msg);
        } else{
            Long orgId = bookInfo.getOrgId();
            Long bookTypeId = bookInfo.getBookTypeId();
            // The end date comes from the shared fiscal year and period, looked up with this
            // book's period type. It does not come from the batch date.
            Date periodEndDate = queryPeriodEndDate(this.defaultFy, this.defaultPeriod, bookInfo.getPeriodTypeId());
            try {
                if(periodEndDate!=null){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    //转化为yyyy-MM-dd格式的date类型
                    periodEndDate = simpleDateFormat.parse(simpleDateFormat.format(periodEndDate));
                }}
            catch (Exception e){
                logInfoTest(periodEndDate+" periodEndDate parse error");
                throw e;
            }
            // Every formula in the group receives this end date as its default expire date, even
            // when it is null.
            setFormulaDefaultExpireDate(formulas, periodEndDate);

            // An explicit batch date takes priority over the period end date. A failure is
            // recorded only when both are missing.
            Date bookedDate = batchKey.getBookedDate() == null ? periodEndDate : batchKey.getBookedDate();
            if(bookedDate == null)
            {
                String msg = String.format(ResManager.loadKDString("组织%1$s账簿类型%2$s找不到对应期间的日期",
                        "BCMAcccurrentContext_1","fi-gl-mservice"),batchKey.getOrgNum(),batchKey.getBookTypeNum());
                for (AcccurrentFormula formula : formulas) {
                    addErrorRst(formula.getKey(), msg);
                }
                logInfo(msg);
                return;
            }
            List<Long> acctTableIds = ReportUtils.getVerAcctTable(orgId, bookInfo.getBookTypeId(), bookInfo.getPeriodTypeId(), bookedDate);
            // Only the first account table returned for the book and date is used.
            Long accountTableId = acctTableIds.get(0);
            logInfo(String.format("org:%s, booktype:%s, accounttable:%s, bookdate:%s",
                    orgId, bookTypeId, accountTableId, bookedDate));

            AccountNumIDParam numIDParam = new AccountNumIDParam(orgId, bookTypeId, accountTableId, formulas, bookedDate, this.refParamMap);
            // Formulas that failed to parse are recorded as failures before the result map is
            // built.
            addFormatError(numIDParam);
            long pTimeAgeMap = System.currentTimeMillis();
            //根据不同父公式会计科目key 分组映射多个科目
            AgeFormulaBuildMap ageFormulaMap = new AgeFormulaBuildMap(this.currencyNumberToIdsMap, formulas, numIDParam);
            long aTimeAgeMap = System.currentTimeMillis();
            logInfoTest("AgeFormulaBuildMap build Time"+(aTimeAgeMap - pTimeAgeMap));
            // 仿真冲销返回字段列表
            Set<String> flexSet = new HashSet<>(INIT_ORG_CAPACITY);
            // The union covers every formula's float flex fields and non-float assgrp keys, so a
            // single simulation returns every dimension any formula in the group needs.
            for(AcccurrentFormula formula : formulas)
            {
                flexSet.addAll(formula.getFloatFlexList());
                flexSet.addAll(formula.getNonFloatAssgrpMap().keySet());
            }
            Set<Long> allLeafMasterIds = numIDParam.getAllLeafMasterIds();
            // 仿真查询账龄余额
            long pTime = System.currentTimeMillis();
            // The leaf id set passed here is changed by removeAll in buildDefaultReciprocalScheme.
            DataSet records = queryAcccurrentBal(bookInfo, accountTableId, bookedDate, allLeafMasterIds, flexSet);
            long aTime = System.currentTimeMillis();
            logInfoTest("queryAcccurrentBal Reciprocal Simulate Time" + (aTime - pTime));
            if(DebugTrace.enable())
            {
                // A copy is logged so that the rows in records stay unread for getResultMap.
                printLogRecord(records.copy(), flexSet);
            }
            // 构造返回计算结果
            long pTime1 = System.currentTimeMillis();
            // resultMap is synchronized, so concurrent tasks can putAll into it. A key present in
            // several groups keeps whichever value was written last.
            resultMap.putAll(ageFormulaMap.getResultMap(records));
            long aTime1 = System.currentTimeMillis();
            logInfoTest("AgeFormulaBuildMap Formula Map Time："+ (aTime1 - pTime1));

        }
    }

    private void setFormulaDefaultExpireDate(List<AcccurrentFormula> formulas,  Date periodEndDate) {
        formulas.forEach(x -> x.setDefaultExpireDate(periodEndDate));
    }


    /**
     * Builds one log line in which each row shows amountbalfor followed by every flex field, and
     * the row count comes last.
     */
    private void printLogRecord(DataSet records, Set<String> flexSet) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for(Row record : records)
        {
            count++;
            sb.append("amountbal:");
            sb.append(record.getBigDecimal("amountbalfor"));
            sb.append(',');
            for(String flex : flexSet)
            {
                sb.append(flex);
                sb.append(":");
                sb.append(record.get(flex));
                sb.append(',');
            }
            sb.append("]");
        }
        sb.append(String.format("return record size: %s, ", count));
        logInfo(sb.toString());
    }


    /**
     * Empties the given map when it is not null, and always returns 0.
     */
    public int clear(Map<Long, Set<AcccurrentFormula>> accountAndFormulaKeyMap) {
        if (null != accountAndFormulaKeyMap) {
            accountAndFormulaKeyMap.clear();
        }
        return 0;
    }

    /**
     * 根据会计年度、会计期间，获取截止日期
     */
    private Date queryPeriodEndDate(int defaultFy, int defaultPeriod, long periodTypeId) {
        // Filters on period type, fiscal year and period number together.
        List<QFilter> filters = new ArrayList<>(INIT_ORG_CAPACITY);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "=", defaultFy);
        QFilter fperiod = new QFilter("periodnumber", "=", defaultPeriod);
        filters.add(fperiod);
        filters.add(fperiodTypeId);
        filters.add(ffy);
        DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_period",
                "enddate",
                filters.toArray(new QFilter[0]), null);
        Date endDate = null;
        // If several rows match, the last row's enddate wins. If none match, the result is null,
        // and singleOrgComplie may then fail the group.
        for (Row row : periodSet) {
            endDate = row.getDate("enddate");
        }
        return endDate;
    }


    /**
     * 收集并添加计算公式在解析过程中的异常
     * @param numIDParam 含有解析异常公式的参数
     */
    private void addFormatError(AccountNumIDParam numIDParam) {
        // Each parse error becomes a failure entry under its formula key.
        Map<String, String> errMap = numIDParam.getErrorInfoMap();
        for(Map.Entry<String, String> entry : errMap.entrySet())
        {
            addErrorRst(entry.getKey(), entry.getValue());
        }
    }


    private DataSet queryAcccurrentBal(AccountBookInfo bookInfo, Long accountTableId, Date bookedDate, Set<Long> detailAcctMasterIds, Set<String> flexSet) {
        // 加载冲销规则，为整个账簿查询加载所有规则仿真计算；所有相关科目会计科目分别查询，需要生成各自虚拟方案计算
        List<ReciprocalScheme> schemes = buildDefaultReciprocalScheme(bookInfo, accountTableId, bookedDate, detailAcctMasterIds);
        // Logs number, org and account list for every scheme before running the simulation.
        StringBuilder sb = new StringBuilder();
        for(ReciprocalScheme scheme : schemes)
        {
            sb.append("scheme:");
            sb.append(scheme.getNumber());
            sb.append(",org:");
            sb.append(scheme.getOrg());
            sb.append(",account:");
            sb.append(scheme.getAccountList());
            sb.append(',');
        }
        logInfo(sb.toString());
        return doSimulateWriteOff(schemes, flexSet);
    }

    /**
     * <h1>构造虚拟冲销方案</h1>
     * 科目未加载冲销方案以缺省虚拟方案处理
     */
    private List<ReciprocalScheme> buildDefaultReciprocalScheme(AccountBookInfo bookInfo, Long accountTableId, Date bookedDate, Set<Long> detailAcctMasterIds) {
        Long orgId = bookInfo.getOrgId();
        // Loads the existing reciprocal schemes for the book's org and account table that involve
        // these accounts.
        List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(orgId, accountTableId, detailAcctMasterIds, 0L);
        Set<Long> existSchemeAcctIds = new HashSet<>(detailAcctMasterIds.size());
        for (ReciprocalScheme scheme : schemes) {
            existSchemeAcctIds.addAll(scheme.getAccountList());
        }
        // The accounts left over have no loaded scheme. For example, with ids {1,2,3} and loaded
        // schemes covering {2}, one default scheme is created for {1,3}.
        detailAcctMasterIds.removeAll(existSchemeAcctIds);
        if(!detailAcctMasterIds.isEmpty())
        {
            ReciprocalScheme scheme = new ReciprocalScheme();
            scheme.setOrg(orgId);
            scheme.setAccountList(new ArrayList<>(detailAcctMasterIds));
            schemes.add(scheme);
        }
        // Moving the cutoff to 23:59:59 of the booked date makes it cover that whole day rather
        // than stopping at midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bookedDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        bookedDate = calendar.getTime();
        // 根据现有查询条件确定冲销方案属性
        for(ReciprocalScheme scheme : schemes)
        {
            // Every scheme, loaded or default, is pinned to this book's org, book type, period
            // type, account table and cutoff.
            scheme.setChildOrgs(Collections.singleton(orgId));
            scheme.setBookType(bookInfo.getBookTypeId());
            scheme.setBookedDate(bookedDate);
            scheme.setPeriodType(bookInfo.getPeriodTypeId());
            scheme.setAccountTableId(accountTableId);
            // A null currency list is replaced with an empty list; the default scheme never sets
            // one.
            if(scheme.getCurrencyList() == null) {
                // 注意：在构造虚拟方案后要注意复核冲销方案业务代码变更
                scheme.setCurrencyList(new ArrayList<>(INIT_ORG_CAPACITY));
            }
            // 通过按本位币冲销
            scheme.setShowByamount(true);
        }
        return schemes;
    }

    private DataSet doSimulateWriteOff(List<ReciprocalScheme> schemes, Set<String> flexSelector) {
        // The simulation sums amountbal and amountbalfor per account, currencyfor, expiredate and
        // bizdate. The flex fields are returned alongside.
        List<WriteOffField> sumFields = new ArrayList<>(INIT_ORG_CAPACITY);
        sumFields.add(WriteOffField.AMOUNTBAL);
        sumFields.add(WriteOffField.AMOUNTBALFOR);
        List<WriteOffField> groupFields = new ArrayList<>(INIT_ORG_CAPACITY);
        groupFields.add(WriteOffField.ACCOUNT);
        groupFields.add(WriteOffField.CURRENCYFOR);
        groupFields.add(WriteOffField.EXPIREDATE);
        groupFields.add(WriteOffField.BIZDATE);

        long pTime = System.currentTimeMillis();
        // 仿真冲销计算
        DataSet recordsDt = WriteOff.getWriteOffInstance().schemeSimulateWriteOff(schemes, groupFields, sumFields,  new ArrayList<>(flexSelector));
        long aTime = System.currentTimeMillis();
        logInfoTest("engine.run() Reciprocal Simulate Time" + (aTime - pTime));
        return recordsDt;
    }

    /**
     * 添加批量计算异常的公式结果
     */
    public void addErrorRst(String formulaKey, String msg)
    {
        // Map.put replaces any earlier entry for the same formula key, so the latest failure
        // message is the one kept.
        Map<String, Object> result = new HashMap<>(INIT_ORG_CAPACITY);
        result.put(RESULT_VAL, null);
        result.put("success", false);
        result.put("failmsg", msg);
        resultMap.put(formulaKey, result);
    }

    /**
     * 存储计算结果，其中v：计算结果值,  success: 是否计算成功,  failmsg: 计算失败原因
     */
    private Map<String, Map<String, Object>> resultMap = Collections.synchronizedMap(new HashMap<>(INIT_CAPACITY));


    private void logInfo(String msg) {
        log.info("ACCTAGE:" + msg);
    }

    private void logInfoTest(String msg) {
        log.info("ACCTAGE Take Up Time:" + msg);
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

    public void setDefaultPeriod(int defaultPeriod) {
        this.defaultPeriod = defaultPeriod;
    }

    public Map<String, Object> getRefParamMap() {
        return refParamMap;
    }

    public void setRefParamMap(Map<String, Object> refParamMap) {
        this.refParamMap = refParamMap;
    }

}
