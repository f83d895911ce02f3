/*
 * Ends and reverses reciprocal initialization of general-ledger account books, one account at a
 * time. getAcctCurrentData joins accounts, their init-state rows and period names into JSON rows.
 * When no period name is found for a row, it reports the book's current period instead.
 * initCurrentBalance and unInitCurrentBalance call it for each book, with needEndInit set to true
 * or false, and pass the rows to handleEndInit or handleAntiEndInit. Ending runs one pool task per
 * account: it validates, adds and updates reciprocal records in their own new transactions, then
 * saves the account's init state. Reversing validates periods, clears the ended flags and deletes
 * balances and states for qualifying accounts, all in one transaction.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.util.GLUtil;

public class ReciprocalInitEndInitServiceImpl implements ReciprocalInitEndInitService{

    /**
     * Column that holds the period id at which an account's reciprocal init ended; it is used both
     * as a join selection and as the join key to bd_period.
     */
    private static final String END_INIT_PERIOD = "endinitperiod";

    private static final String ERROR_MESSAGE = "errorMessage";

    private static final String SUCCESS_MESSAGE = "successMessage";

    private static final String IS_SUCCESS = "isSuccess";

    /**
     * 日志 log
     */
    private static final Log log = LogFactory.getLog(ReciprocalInitEndInitServiceImpl.class);

    /**
     * Count of CPU cores; the pool below gets twice as many threads, so 8 cores give 16 workers.
     */
    private static final int PARALLELISM = Runtime.getRuntime().availableProcessors();

    /**
     * One static pool shared by every call to handleEndInit; each selected account of a book
     * becomes one task here.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(
        "fi/gl/reciprocalInitEndInitServiceImpl", PARALLELISM * 2);

    /**
     * 获取账簿下科目的往来初始化状态
     *
     * @param jsonData 账簿、科目表等信息
     * @return 各科目的初始化期间信息
     */
    @Override
    public String getAcctCurrentData(String jsonData) {
        // Stays empty, and "[]" is returned, when the joins yield no rows or any step inside the
        // try throws.
        List<JSONObject> resultList = new ArrayList<>(8);

        // Expects bookId and accountTable as numeric strings; if either is missing, parseLong
        // throws here, before the try below.
        Map<String, String> map = SerializationUtils.fromJsonString(jsonData, Map.class);
        long bookId = Long.parseLong(map.get("bookId"));
        long accountTblId = Long.parseLong(map.get("accountTable"));
        // parseBoolean gives false for a missing value or for anything other than "true", ignoring
        // case.
        boolean needEndInit = Boolean.parseBoolean(map.get("needEndInit"));
        AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);

        // Accounts of the book's org and book type under the given account table, with the filter
        // built by ReciprocalUtils.
        DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
            "id acct,number acctNumber,name acctName, masterid", ReciprocalUtils
                .getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTblId)
                .toArray(new QFilter[0]), null);

        // Init-state rows chosen by needEndInit; they must expose id and endinitperiod, because
        // the joins below use both.
        DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit(needEndInit, accountBookInfo.getOrgId(),
            accountBookInfo.getBookTypeId(), accountTblId);

        // Every period, unfiltered; it is used only to turn the end-init period id into a display
        // name.
        DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
            "id periodid,name periodname", null, null);

        // The inner join keeps only accounts found in both sets, matching the state's id to the
        // account id.
        try (DataSet ds =
                 endInitSet.join(dSet, JoinType.INNER).on("id", "acct").select(new String[] {"id", "acctName",
                "acctNumber", "masterid", END_INIT_PERIOD}).finish()) {
            if (ds != null && !ds.isEmpty()) {

                // A left join, so an account whose end-init period has no bd_period row still
                // appears, with periodname null.
                DataSet resultDs =
                    ds.join(periodSet, JoinType.LEFT).on(END_INIT_PERIOD, "periodid").select(new String[] {"id",
                        "acctNumber", "acctName", "periodname", "masterid", END_INIT_PERIOD}).finish();

                // Loaded once per call, not once per row; it is an empty map when the book is not
                // found.
                Map<String, String> currentAccountBook = getCurPeriodByBookId(bookId);

                Iterator<Row> iterator = resultDs.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    JSONObject item = new JSONObject();
                    // The display name joins number and name with a dot, so "1122" and
                    // "Receivables" give "1122.Receivables".
                    String acct = next.getString("acctNumber") + "." + next.getString("acctName");
                    String endInitPeriod = next.getString("periodname");
                    item.put("account", next.getLong("id"));
                    item.put("accountName", acct);
                    item.put("masterId", next.getLong("masterid"));
                    // A row whose period id matched a bd_period row keeps that period; otherwise
                    // the book's current period id and name are reported in its place.
                    if (endInitPeriod != null) {
                        item.put("period", next.getLong(END_INIT_PERIOD));
                        item.put("periodName", endInitPeriod);
                    } else {
                        item.put("period", Long.parseLong(currentAccountBook.get("curperiodId")));
                        item.put("periodName", currentAccountBook.get("curperiod"));
                    }
                    // The org fields come from the book, so every row of one call carries the same
                    // values.
                    item.put("orgName", currentAccountBook.get("orgName"));
                    item.put("orgNumber", currentAccountBook.get("orgNumber"));
                    item.put("orgId", String.valueOf(accountBookInfo.getOrgId()));
                    resultList.add(item);
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return SerializationUtils.toJsonString(resultList);
    }

    /**
     * 查询账簿当前会计期间及核算组织
     */
    private static Map<String, String> getCurPeriodByBookId(long bookId) {
        // Holds curperiodId, curperiod, orgName and orgNumber, all as strings.
        Map<String, String> result = new HashMap<>();
        // Only curperiod and org are requested; org.name and org.number are read through the org
        // reference.
        DynamicObject obj =
            BusinessDataServiceHelper.loadSingle(bookId, "gl_accountbook", "curperiod.id,curperiod.name,org");
        if (obj == null) {
            return result;
        }
        result.put("curperiodId", obj.getString("curperiod.id"));
        result.put("curperiod", obj.getString("curperiod.name"));
        result.put("orgName", obj.getString("org.name"));
        result.put("orgNumber", obj.getString("org.number"));
        return result;
    }

    /**
     * 结束往来初始化
     * @param jsonData 账簿、科目表信息
     * @return 各账簿的处理结果
     */
    @Override
    public String initCurrentBalance(String jsonData) {
        // Holds one JSON object per book that produced rows; books with no rows add nothing.
        JSONArray response = new JSONArray();
        // 遍历账簿
        List<Map<String, String>> dataList = SerializationUtils.fromJsonString(jsonData, List.class);
        for (Map<String, String> map : dataList) {
            long bookId = Long.parseLong(map.get("bookId"));
            long accountTableId = Long.parseLong(map.get("accountTable"));
            // Forces the state query into end-init mode before delegating to getAcctCurrentData
            // through a JSON round trip.
            map.put("needEndInit", "true");
            String acctCurrentData = getAcctCurrentData(SerializationUtils.toJsonString(map));

            // Values come back from JSON as numbers, so handleEndInit reads each field through
            // String.valueOf before parsing it.
            List<Map<String, Object>> resultList = SerializationUtils.fromJsonString(acctCurrentData, List.class);
            if (CollectionUtils.isEmpty(resultList)) {
                continue;
            }
            AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
            JSONObject result = handleEndInit(accountBookInfo, resultList, accountTableId);
            response.add(result);
        }

        return SerializationUtils.toJsonString(response);
    }

    /**
     * 反结束往来初始化
     * @param jsonData 账簿、科目表信息
     * @return 各账簿的处理结果
     */
    @Override
    public String unInitCurrentBalance(String jsonData) {
        JSONArray response = new JSONArray();
        // 遍历账簿
        List<Map<String, String>> dataList = SerializationUtils.fromJsonString(jsonData, List.class);
        for (Map<String, String> map : dataList) {
            long bookId = Long.parseLong(map.get("bookId"));
            // Same flow as initCurrentBalance but with needEndInit false; accountTable is not
            // parsed here, yet getAcctCurrentData still parses it.
            map.put("needEndInit", "false");
            String acctCurrentData = getAcctCurrentData(SerializationUtils.toJsonString(map));

            List<Map<String, Object>> resultList = SerializationUtils.fromJsonString(acctCurrentData, List.class);
            if (CollectionUtils.isEmpty(resultList)) {
                continue;
            }
            AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
            JSONObject result = handleAntiEndInit(accountBookInfo, resultList);
            response.add(result);
        }

        return SerializationUtils.toJsonString(response);
    }

    /**
     * 往来初始化结束处理，每个科目在线程池中并行处理
     */
    private JSONObject handleEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> selectedRows,
        long acctTable) {
        // Starts as the number of selected rows and serves only as a capacity hint for the lists
        // and map below.
        int successCount = selectedRows.size();
        JSONObject response = new JSONObject();
        if (accountBookInfo == null) {
            return response;
        }
        long tick = System.currentTimeMillis();
        // Collects the rows whose task finished without a validation message; nothing here reads
        // it afterwards.
        List<Map<String, Object>> rowEntityList = new ArrayList<>(successCount);
        // 根据选定的行取科目id
        List<Long> accountIds = new ArrayList<>(successCount);
        selectedRows.forEach(rowEntity -> {
            accountIds.add(Long.parseLong(String.valueOf(rowEntity.get("account"))));
        });
        // Loads every selected account in one call, so the tasks need not query accounts one by
        // one.
        DynamicObject[] accounts =
            BusinessDataServiceHelper.load(accountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));

        // Filled before any task is submitted; from then on the tasks only read from it.
        Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(successCount);
        Arrays.stream(accounts).forEach(account -> {
            DynamicObject object = accountIdDynMap.put(account.getLong("id"), account);
        });
        log.info("endreciprocalinit query accounts cost:{}ms", System.currentTimeMillis() - tick);

        List<Future<Tuple<Map<String, Object>, String>>> futures = new ArrayList<>(selectedRows.size());
        // Captured on the calling thread and set inside each task, so log lines written by pool
        // threads carry the request's trace id.
        String traceId = RequestContext.get().getTraceId();
        selectedRows.forEach(rowEntity -> {
            // Each task returns its row paired with a message; an empty message means the account
            // went through the writes, and a non-empty one means it was rejected before any write.
            Future<Tuple<Map<String, Object>, String>> future = threadPool.submit(() -> {
                TraceIdUtil.setCurrentTraceId(traceId);
                String validateMsg = "";

                // 根据行中的科目id取科目
                DynamicObject account = accountIdDynMap.get(Long.parseLong(String.valueOf(rowEntity.get("account"))));
                // 前端传入
                long periodId = Long.parseLong(String.valueOf(rowEntity.get("period")));
                // 账簿已结束初始化时校验期间与余额
                if (accountBookInfo.isIsendinit()) {
                    // Validation runs only when the book itself has ended init; otherwise the
                    // account goes straight to the writes with the period carried in its row.
                    String number = account.getString("number");
                    String fullName = account.getString("fullname");
                    String accountShow = number + fullName;
                    // 不为0
                    if (periodId == 0L) {
                        validateMsg = String.format(
                            ResManager.loadKDString("%s科目没有设置初始化期间，不能结束初始化。\r\n",
                                "ReciprocalInitEndInitPlugin_6", "fi-gl-formplugin", new Object[] {}),
                            accountShow);
                        return new Tuple(rowEntity, validateMsg);
                    }

                    // 往来初始化期间 是否是账簿当前期间
                    if (periodId != accountBookInfo.getCurPeriodId()) {
                        validateMsg = String.format(
                            ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能结束初始化。\r\n",
                                "ReciprocalInitEndInitPlugin_7", "fi-gl-formplugin", new Object[] {}),
                            accountShow);
                        return new Tuple(rowEntity, validateMsg);
                    }

                    // 余额与往来数据是否一致
                    TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
                    // A non-empty result means the balance and the reciprocal data differ; that
                    // text becomes the rejection message.
                    validateMsg = transBalToReciUtil.compareBalanceWithReciprocal(account, periodId, accountBookInfo);

                    if (validateMsg.length() > 0) {
                        return new Tuple(rowEntity, validateMsg);
                    }
                }
                // 查询科目的往来初始化状态
                Long orgId = accountBookInfo.getOrgId();
                Long bookType = accountBookInfo.getBookTypeId();
                Long localCurrency = accountBookInfo.getBaseCurrencyId();
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
                Long accountId = account.getLong("id");
                // Matches on master id, so the state row is found whichever account version the
                // row refers to.
                QFilter accountFilter = new QFilter("account.masterid", "=", account.get("masterid"));
                DynamicObject reciprocalInitState = BusinessDataServiceHelper.loadSingle("gl_reci_init_state",
                    "id,endinitperiod, isendinit, modifier, modifydate", new QFilter[] {orgFilter, bookTypeFilter,
                        accountFilter});
                // Taken before the writes and stored as the state's modifydate; on the next run,
                // handleRecordUpdateByInit uses it as the lower bound for initial rows.
                Date modifyDate = TimeServiceHelper.now();
                // On an account's first end-init, records before the period are cleared through
                // ReciprocalUtils before any are added.
                if (reciprocalInitState == null) {
                    ReciprocalUtils.delAcccBeforePeroid(orgId, bookType, account.getLong("masterid"), periodId);
                }
                // 处理（新增）往来初始化
                long tick1 = System.currentTimeMillis();
                // On failure this writes isSuccess false into the shared response and returns; the
                // task then continues with the steps below.
                handleRecordAddNewByInit(accountBookInfo, orgFilter, bookTypeFilter, account, acctTable, response);
                log.info("endreciprocalinit handleRecordAddNewByInit cost:{}ms", System.currentTimeMillis() - tick1);
                // 处理（更新）往来初始化
                tick1 = System.currentTimeMillis();
                // Does nothing when no earlier state exists.
                handleRecordUpdateByInit(orgFilter, bookTypeFilter, account, reciprocalInitState);
                log.info("endreciprocalinit handleRecordUpdateByInit cost:{}ms", System.currentTimeMillis() - tick1);
                // 处理往来记录
                tick1 = System.currentTimeMillis();
                // Receives the state as loaded before this run, which is null the first time.
                ReciprocalUtils.batchSaveReciprocalRecordsEndInit(orgId, bookType, periodId, localCurrency, acctTable,
                    account.getLong("masterid"), reciprocalInitState);
                log.info("endreciprocalinit batchSaveReciprocalRecordsEndInit cost:{}ms",
                    System.currentTimeMillis() - tick1);

                // 新增/修改往来初始化状态
                if (reciprocalInitState == null) {
                    // A new state row for a first-time account stores the org, book type, account
                    // table and the account's own id.
                    reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
                    reciprocalInitState.set("org", orgId);
                    reciprocalInitState.set("booktype", bookType);
                    reciprocalInitState.set("accounttable", acctTable);
                    reciprocalInitState.set("account", accountId);
                }
                // 结束初始化期间
                reciprocalInitState.set("endinitperiod", periodId);
                // 是否已结束初始化设置为true
                reciprocalInitState.set("isendinit", true);
                String userId = RequestContext.get().getUserId();
                reciprocalInitState.set("modifier_id", Long.valueOf(userId));
                reciprocalInitState.set("modifydate", modifyDate);
                // Saved last, so the state reads as ended only after the add, update and record
                // steps have returned.
                SaveServiceHelper.save(new DynamicObject[] {reciprocalInitState});
                return new Tuple(rowEntity, validateMsg);
            });
            futures.add(future);
        });

        // Concatenates the validation messages of all rejected accounts, in submit order.
        StringBuilder tipMsg = new StringBuilder();
        // Waits for every task in submit order. A failed task sets the error flag.
        futures.forEach(x -> {
            try {
                // get blocks until the task ends; an exception thrown in the task surfaces here,
                // and each failure's message overwrites the previous one.
                Tuple<Map<String, Object>, String> result = x.get();
                if (StringUtils.isEmpty(result.item2)) {
                    rowEntityList.add(result.item1);
                } else {
                    tipMsg.append(result.item2);
                }
            } catch (Exception e) {
                log.error("doEndInit failed.", e);
                response.put(IS_SUCCESS, false);
                response.put(ERROR_MESSAGE, e.getMessage());
            }
        });

        // Success only when no validation text was collected and neither the add-new step nor a
        // failed future wrote an error.
        if (tipMsg.length() > 0) {
            // This text replaces any message already stored by a failed future or by the add-new
            // step.
            response.put(IS_SUCCESS, false);
            response.put(ERROR_MESSAGE, tipMsg.toString());
        } else if (!Boolean.FALSE.equals(response.get(IS_SUCCESS))) {
            response.put(IS_SUCCESS, true);
            response.put(SUCCESS_MESSAGE,
                ResManager.loadKDString("结束初始化成功。", "ReciprocalInitEndInitServiceImpl_0", "fi-gl-mservice", new Object[0]));
        }
        log.info("endreciprocalinit doEndInit totalcost:{}ms", System.currentTimeMillis() - tick);
        return response;
    }

    // 分批新增往来记录，直到没有待新增的记录
    private void handleRecordAddNewByInit(AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter,
        DynamicObject account, Long acctTblId, JSONObject response) {
        List<DynamicObject> reciprocalRecordList;
        // Each pass builds one batch from the init data and saves it in its own new transaction,
        // so earlier batches stay committed if a later one fails; the loop ends only when the
        // builder returns an empty list or an exception is caught.
        while (true) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    reciprocalRecordList = ReciprocalInitUtils.buildReciprocalRecordFromInit(account, accountBookInfo,
                        orgFilter, bookTypeFilter, acctTblId);
                    if (reciprocalRecordList.size() == 0) {
                        return;
                    }
                    SaveServiceHelper.save(reciprocalRecordList.toArray(new DynamicObject[0]));
                    reciprocalRecordList.clear();
                } catch (Exception e) {
                    // Rolls back only this batch and writes keys that match IS_SUCCESS and
                    // ERROR_MESSAGE into the shared response.
                    tx.markRollback();
                    response.put("isSuccess", false);
                    response.put("errorMessage", ResManager.loadKDString("往来初始化增量新增往来账出错，请联系开发排查。",
                        "ReciprocalInitEndInitPlugin_5", "fi-gl-formplugin", new Object[] {}));
                    log.error("往来初始化增量新增往来账出错：", e);
                    return;
                }
            }
        }
    }

    // 处理往来初始化
    private void handleRecordUpdateByInit(QFilter orgFilter, QFilter bookTypeFilter, DynamicObject account,
        DynamicObject reciprocalInitState) {
        // Picks initial rows of this account's master id that already link to a reciprocal record
        // (id not 0) whose status is "0".
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "!=", 0l);
        QFilter recordStatusFilter = new QFilter("reciprocalrecord.status", "=", "0");
        QFilter[] filters = null;
        if (reciprocalInitState != null) {
            // The previous state's modifydate is the lower bound, so only init rows changed since
            // the last end-init are picked; without a previous state the method returns.
            QFilter modifyDateFilter = new QFilter("modifydate", ">=", reciprocalInitState.getDate("modifydate"));
            filters = new QFilter[] {acctFilter, orgFilter, bookTypeFilter, recordIsNullFilter, recordStatusFilter,
                modifyDateFilter};
        } else {
            return;
        }

        List<Long> initPkIds = new ArrayList<>(10);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "handleRecordUpdateByInit",
            "gl_initacccurrent", "id", filters, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    initPkIds.add(row.getLong("id"));
                }
            }
        }

        // Ids go out in batches of 1000, and updateReciprocalRecordOnce clears the set after each
        // call; 2500 ids give calls with 1000, 1000 and then the remaining 500.
        int size = initPkIds.size();
        Set<Long> updatingIds = new HashSet<>(size);

        // 每1000条更新一次
        for (int i = 0; i < size; i++) {
            updatingIds.add(initPkIds.get(i));
            if (updatingIds.size() >= 1000) {
                updateReciprocalRecordOnce(updatingIds);
            }
        }
        updateReciprocalRecordOnce(updatingIds);
    }

    /**
     * Each batch runs in its own new transaction; a failure rolls back only that batch and throws
     * KDBizException, which ends the calling task and shows up in handleEndInit's future loop.
     */
    private void updateReciprocalRecordOnce(Set<Long> updatingIds) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                QFilter idFilter = new QFilter("id", "in", updatingIds);
                DynamicObject[] reciprocalRecordArray = ReciprocalInitUtils.updateReciprocalRecordFromInit(idFilter);
                // A null result means there is nothing to save for these ids.
                if (reciprocalRecordArray == null) {
                    return;
                }
                SaveServiceHelper.save(reciprocalRecordArray);
            } catch (Exception e) {
                tx.markRollback();
                log.error("往来初始化增量更新往来账出错：", e);
                throw new KDBizException(ResManager.loadKDString("往来初始化增量更新往来账出错，请联系开发排查。",
                    "ReciprocalInitEndInitPlugin_4", "fi-gl-formplugin", new Object[] {}));
            } finally {
                // Clears the set even on a null result or an error, so the caller's next batch
                // starts empty.
                updatingIds.clear();
            }
        }
    }

    /**
     * 反处理往来初始化
     */
    private JSONObject handleAntiEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> resultList) {
        JSONObject response = new JSONObject();
        // Writes the error keys into response when any row fails, and returns the master ids of
        // only the rows that passed.
        Set<Long> accountIdSet = validateAntiEndInit(accountBookInfo, resultList, response);

        int i = 0;
        // One required transaction covers the state changes, deletes and SQL update, so they
        // commit or roll back together.
        try (TXHandle tx = TX.required()) {
            try {
                Long orgId = accountBookInfo.getOrgId();
                Long bookType = accountBookInfo.getBookTypeId();
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
                QFilter accountFilter = new QFilter("account.masterid", "in", accountIdSet);
                DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load("gl_reci_init_state",
                    "id, account, isendinit, modifier,modifydate", new QFilter[] {orgFilter, bookTypeFilter,
                        accountFilter});
                QFilter accountSingleFilter = null;

                // Selects balance records whose status is not "0".
                QFilter stateFilter = new QFilter("status", "not in", "0");
                Set<Long> allMasterIdSet = new HashSet<>(8);
                // Clears the ended flag on each loaded state and collects its account's master id;
                // i ends equal to the number of states loaded and is checked after the
                // transaction.
                while (i < reciprocalInitStates.length) {
                    DynamicObject reciprocalInitState = reciprocalInitStates[i];
                    reciprocalInitState.set("isendinit", false);
                    // 修改操作人
                    String userId = RequestContext.get().getUserId();
                    reciprocalInitState.set("modifier", Long.valueOf(userId));
                    // 修改时间
                    reciprocalInitState.set("modifydate", TimeServiceHelper.now());
                    // 科目
                    DynamicObject acct = reciprocalInitState.getDynamicObject("account");
                    allMasterIdSet.add(acct.getLong("masterid"));
                    i++;
                }
                accountSingleFilter = new QFilter("account", "in", allMasterIdSet);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryaccurent",
                    "gl_acccurrent", "account", new QFilter[] {orgFilter, bookTypeFilter, accountSingleFilter,
                        stateFilter}, null)) {
                    // Accounts that still have balance records in another status are dropped from
                    // the set, so their balances and states are not deleted here.
                    for (Row row : ds) {
                        allMasterIdSet.remove(row.getLong("account"));
                    }
                }

                // Turns the remaining master ids into the ids of all matching bd_account view rows
                // for the raw SQL below.
                List<Object> idList = GLUtil.getIdsByMasterIds("bd_accountview", allMasterIdSet, null, -1);
                if (!idList.isEmpty()) {
                    // Parameters hold org, book type and then one entry per id, with a matching
                    // "?" for each id; 3 ids give "in (?,?,?)" and 5 parameters.
                    int size = idList.size() + 1;
                    List<String> idStr = new ArrayList<>(size);
                    List<Object> param = new ArrayList<>(size);
                    param.add(orgId);
                    param.add(bookType);
                    for (Object id : idList) {
                        idStr.add("?");
                        param.add(id);
                    }
                    QFilter deleteAccountFilter = new QFilter("account.masterid", "in", allMasterIdSet);
                    QFilter[] filterArray = {orgFilter, bookTypeFilter, deleteAccountFilter};
                    // 删除往来余额
                    DeleteServiceHelper.delete("gl_acccurrent", filterArray);
                    // 删除初始化往来状态表
                    DeleteServiceHelper.delete("gl_reci_init_state", filterArray);
                    // 清除往来id
                    String sql =
                        "update t_gl_initacccurrent set freciprocalrecordid = 0 where forgid = ? and fbooktypeid = ? and faccountid in ("
                            + String.join(",", idStr) + ")";
                    // Zeroes the record links on initial rows for these accounts, so the record
                    // filter in handleRecordUpdateByInit no longer selects them.
                    DB.execute(DBRoute.of("gl"), sql, param.toArray());
                }
                // Saved inside the same transaction, after the deletes and the SQL update.
                SaveServiceHelper.save(reciprocalInitStates);
            } catch (Exception ex) {
                tx.markRollback();
                // Wraps the cause with error code reciAntiEndInit; the rollback covers every step
                // above.
                throw new KDException(ex, new ErrorCode("reciAntiEndInit", ex.getMessage()), "");
            }
        }
        // Success is reported only when the number of states processed equals the number of rows
        // passed in; with 3 rows but 2 loaded states, no success keys are written.
        if (resultList.size() == i) {
            response.put(IS_SUCCESS, true);
            response.put(SUCCESS_MESSAGE,
                ResManager.loadKDString("反初始化成功。", "ReciprocalInitEndInitServiceImpl_1", "fi-gl-mservice", new Object[0]));
        }
        return response;
    }

    private Set<Long> validateAntiEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> resultList,
        JSONObject response) {
        // Collects the master ids of rows that pass both period checks.
        Set<Long> accountIdSet = new HashSet<>(resultList.size());
        StringBuilder tipMsg = new StringBuilder();
        for (Map<String, Object> rowEntity : resultList) {
            long periodId = Long.parseLong(String.valueOf(rowEntity.get("period")));
            String accountShow = String.valueOf(rowEntity.get("accountName"));
            // 当前期间不能为0
            if (periodId == 0L) {
                tipMsg.append(String.format(
                    ResManager.loadKDString("%s科目没有设置初始化期间，不能反结束初始化。\r\n", "ReciprocalInitEndInitPlugin_1",
                        "fi-gl-formplugin", new Object[] {}),
                    accountShow));
                continue;
            }
            // 往来初始化期间不是账簿当前期间，不能进行反结束初始化
            if (periodId != accountBookInfo.getCurPeriodId()) {
                tipMsg.append(String.format(
                    ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能反结束初始化。\r\n",
                        "ReciprocalInitEndInitPlugin_2", "fi-gl-formplugin", new Object[] {}),
                    accountShow));
                continue;
            }

            accountIdSet.add(Long.parseLong(String.valueOf(rowEntity.get("masterId"))));
        }

        // Messages for all failing rows are joined into one, and the caller still proceeds with
        // the ids that passed.
        if (tipMsg.length() > 0) {
            response.put(IS_SUCCESS, false);
            response.put(ERROR_MESSAGE, tipMsg.toString());
        }
        return accountIdSet;
    }
}
