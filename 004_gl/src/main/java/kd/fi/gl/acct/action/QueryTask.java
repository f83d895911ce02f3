/*
 * Gathers the organisations, currencies, accounts, fetch types and combined-assist ids that a
 * group of formulas needs, runs one balance query for them, and feeds each result row to every
 * formula whose key matches. Callers fill the task through the add methods and then call execute.
 * execute calls queryBalance, which builds the query parameters and select list, fetches balances
 * through BalanceQueryExecutor and left-joins each flex dimension's dataset on hg. For each row,
 * execute builds an AcctKeyObject for every flex set in valFlexsSet and a map for every subset of
 * the row's combined-assist values, and uses each pair to look up formulas in formulasTable. The
 * merged comAssistIdMap is only built inside queryBalance, so row matching depends on that call
 * running first.
 */
package kd.fi.gl.acct.action;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;

public class QueryTask {

    private long bookTypeId;

    private long startPeriodId;

    private long endPeriodId;

    private long accountTableId;

    /**
     * Supplies, per flex field, the dataset that maps hg values to that flex's value columns,
     * joined in balJoinAssist.
     */
    private ReClassNumberIDParam param;

    /**
     * Formulas indexed by balance key (row) and by a map of combined-assist values (column);
     * execute adds each matching row to the formulas found here.
     */
    private Table<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> formulasTable;

    // 所有核算维度
    private Set<String> allFlexs;

    /**
     * Turned off for good once addComAssistIdMap receives a null or empty map, which then
     * suppresses every combined-assist filter in queryBalance.
     */
    private boolean isFilterByComAssist = true;

    /**
     * Each inner set names the flex fields whose row values form the assist part of one lookup
     * key; execute tries every set against each row.
     */
    private Set<Set<String>> valFlexsSet = new HashSet<>(64);

    private Set<Long> orgIds = new HashSet<>(8);

    private Set<Long> currencyIds = new HashSet<>(8);

    /**
     * Account numbers for the number filter in queryBalance; dealLeafAcctNumbers may replace them
     * wholesale.
     */
    private Set<String> acctNumbers = new HashSet<>(128);

    private Set<Long> leafAcctIds = new HashSet<>(128);

    /**
     * The first element in iteration order decides PL subtraction and reclass handling; every
     * element contributes summed fields.
     */
    private Set<String> fetchTypes = new HashSet<>(64);

    /**
     * Merged by initAllComAssistValueId: each key is a balance column and its value the ids to
     * filter by, an empty set meaning no restriction on that column.
     */
    private Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);

    /**
     * Every non-empty map passed to addComAssistIdMap, kept apart until initAllComAssistValueId
     * merges them.
     */
    private Set<Map<String, Set<Long>>> allComAssistIdMapSet = new HashSet<>(8);


    private static final Log LOG = LogFactory.getLog(QueryTask.class);

    private static final String ACCTLOG = "ACCT GETBALANCE WATCH LOG -QueryTask-: ";

    public QueryTask(long bookTypeId, long startPeriodId, long endPeriodId, long accountTableId,
                     Table<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> formulasTable,
                     ReClassNumberIDParam param, Set<String> allFlexs) {
        this.bookTypeId = bookTypeId;
        this.startPeriodId = startPeriodId;
        this.endPeriodId = endPeriodId;
        this.accountTableId = accountTableId;
        this.formulasTable = formulasTable;
        this.param = param;
        this.allFlexs = allFlexs;

    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Table<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> getMap() {
        return formulasTable;
    }

    public void setMap(
            Table<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> table) {
        this.formulasTable = table;
    }

    public void addOrgIds(long orgId) {
        this.orgIds.add(orgId);
    }

    public void addCurrencyIds(long currencyId) {
        this.currencyIds.add(currencyId);
    }

    /**
     * Stores an account number, not an id; the numbers feed the account filter in queryBalance.
     */
    public void addAcctIds(String acctNumber) {
        this.acctNumbers.add(acctNumber);
    }

    public void addLeafAcctIds(Set<Long> leafAccts) {
        this.leafAcctIds.addAll(leafAccts);
    }

    public void addFetchTypes(String fetchType) {
        this.fetchTypes.add(fetchType);
    }

    public void addValFlexsSet(Set<Set<String>> valFlexsSet) {
        this.valFlexsSet.addAll(valFlexsSet);
    }

    public void addComAssistIdMap(Map<String, Set<Long>> comAssistIdMap) {
        if (Objects.isNull(comAssistIdMap) || comAssistIdMap.isEmpty()) {
            // 查整个维度，则无需动态过滤核算项目基础资料
            this.isFilterByComAssist = false;
        } else {
            this.allComAssistIdMapSet.add(comAssistIdMap);
        }
    }

    public void execute() {
        PerformanceWatch watch = new PerformanceWatch(QueryTask.class, "execute", false);
        watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " execute queryBalance ");
        // Base currency is chosen when the first id in the set's iteration order is 0; at least
        // one currency id must have been added, since next() on an empty set throws
        // NoSuchElementException.
        boolean isBaseCurrency = currencyIds == null || currencyIds.iterator().next() == 0L;

        // queryBalance also merges comAssistIdMap, which buildComAssistKey reads inside the loop
        // below, so it has to run before any row is matched; the dataset is closed by
        // try-with-resources.
        try (DataSet ds = queryBalance(isBaseCurrency);) {
            if (DebugTrace.enable()) {
                printFormulaTable(formulasTable);
            }
            watch.stop();
            watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " execute queryBalance match balance valFlexsSet size " + valFlexsSet.size());
            for (Row row : ds) {
                // One row can serve several flex sets, so each set builds its own key from the
                // same row.
                for (Set<String> assistSet : this.valFlexsSet) {
                    AcctKeyObject objKey = buildKeyByRow(row, assistSet, isBaseCurrency);

                    Map<Map<String, Object>, Set<FormulaParam>> comAssistKeyToFormulaMap = this.formulasTable.row(objKey);

                    // Every subset of the row's combined-assist values, from the empty map upward,
                    // so formulas registered for any narrower combination still match.
                    Set<Map<String, Object>> comAssistKeySet = buildComAssistKey(row);

                    // A set, so a formula reached through several subsets receives this row only
                    // once per flex set.
                    Set<FormulaParam> legalFormulaSet = new HashSet<>(8);

                    for (Map<String, Object> comAssistKey : comAssistKeySet) {

                        if (Objects.nonNull(comAssistKeyToFormulaMap)) {
                            Set<FormulaParam> ps = comAssistKeyToFormulaMap.get(comAssistKey);
                            if (CollectionUtils.isNotEmpty(ps)) {
                                legalFormulaSet.addAll(ps);
                            }
                        }
                    }

                    for (FormulaParam formula : legalFormulaSet) {
                        formula.addValue(row);
                    }
                }
            }
        }
        watch.stop();
        LOG.info(watch.show());
    }

    /**
     * 根据行中组合核算项的取值构造所有子集组合
     *
     * @param row 账簿查询结果的值
     */
    private Set<Map<String, Object>> buildComAssistKey(Row row) {
        Set<Map<String, Object>> comAssistKeySet = new HashSet<>(8);
        Map<String, Long> comAssistKeyToIdMap = new HashMap<>(8);
        for (String comAssistKey : this.comAssistIdMap.keySet()) {
            // Each merged key was also selected as a balance column in queryBalance, so the row
            // carries its id.
            long comAssistValueId = row.getLong(comAssistKey);
            comAssistKeyToIdMap.put(comAssistKey, comAssistValueId);
        }

        // Example: columns a=7 and b=9 give sizes 0, 1 and 2 and the four maps {}, {a=7}, {b=9},
        // {a=7, b=9}; with no combined-assist columns only the empty map results.
        for (int i = 0; i <= comAssistKeyToIdMap.size(); i++) {
            combinationSelect(comAssistKeyToIdMap, i, comAssistKeySet);
        }
        return comAssistKeySet;
    }

    /**
     * 根据维度构造key
     *
     * @param row 账簿查询结果的值
     * @param flexs      当前循坏的公式中 从余额表中取值维度
     */
    private AcctKeyObject buildKeyByRow(Row row, Set<String> flexs, boolean isBaseCurrency) {
        Map<String, Object> assgrpMap = new HashMap<>(flexs.size());
        for (String flex : flexs) {
            assgrpMap.put(flex, row.get(flex));
        }
        // Base-currency keys carry currency 0, matching the currency column being left out of the
        // query in that case.
        long currencyId = isBaseCurrency ? 0L : row.getLong("currency");
        AcctKeyObject key = new AcctKeyObject(row.getLong("org"), currencyId,
                row.getString("account"), assgrpMap);
        return key;
    }

    /**
     * 查询账簿 并关联核算维度
     */
    private DataSet queryBalance(boolean isBaseCurrency) {
        //取第一个取数类型
        String fetchField = fetchTypes.iterator().next();
        //判断是否需要减少PL的数据
        boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchField);

        Set<String> sumFileds = new HashSet<>();
        Map<String, List<String>> fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeField();

        // Foreign-currency queries take summed fields from a different fetch-type mapping; fetch
        // types absent from the chosen mapping add nothing.
        if (!isBaseCurrency) {

            fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeForField();
        }

        for (String fetchType : fetchTypes) {
            List<String> filedList = fetchjtypeFieldMap.get(fetchType);
            if (filedList == null) {
                continue;
            }
            sumFileds.addAll(filedList);
        }
        QueryParam queryParam = new QueryParam();
        queryParam.setSpecialAccount(false);
        queryParam.setSubstractPL(isSubPL);
        // The account filter applies only when account numbers were added; with flexes present
        // they are first replaced by the leaf accounts that carry all those flexes.
        if (acctNumbers != null && !acctNumbers.isEmpty()) {
            dealLeafAcctNumbers();
            queryParam.setOnlyLeafAcctBal(false);
            queryParam.setAccountFilter(new QFilter("number", "in", acctNumbers));
        }
        //针对币别过滤数据
        if (!isBaseCurrency) {
            queryParam.setCurrencyIds(currencyIds.toArray(new Long[0]));
        }
        // Merges the collected maps into comAssistIdMap; its keys are selected below even when
        // filtering is off.
        initAllComAssistValueId();
        if (isFilterByComAssist) {
            List<QFilter> comAssistFilterList = buildComAssistFilters();
            if (queryParam.getCustomFilter() == null) {
                queryParam.setCustomFilter(comAssistFilterList);
            } else {
                queryParam.getCustomFilter().addAll(comAssistFilterList);
            }
        }

        boolean isReclass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchField);
        Set<String> balFields = new HashSet<>();
        balFields.add("org");
        if (!isBaseCurrency) {
            balFields.add("currency");
        }
        balFields.add("account.number account");
        // hg is the join key in balJoinAssist whenever a flex exists, and reclass merging groups
        // around it.
        if (isReclass || allFlexs.size() > 0) {
            balFields.add("assgrp hg");
        }
        balFields.addAll(sumFileds);
        balFields.addAll(comAssistIdMap.keySet());
        // HashSet.toString gives "[a, b]"; stripping the brackets yields the select list "a, b",
        // in hash order.
        String selFields = balFields.toString();
        selFields = selFields.substring(1, selFields.length() - 1);

        if (DebugTrace.enable()) {
            LOG.info("QueryTask_queryBalance : selFields = " + selFields);
            LOG.info("QueryTask_queryBalance : queryParam = " + queryParam);
        }

        PerformanceWatch watch = new PerformanceWatch(QueryTask.class, "queryBalance", false);
        watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " BalanceQueryExecutor.getInstance ");
        DataSet balSet = BalanceQueryExecutor.getInstance().getBalance(selFields, orgIds.toArray(new Long[0]), bookTypeId,
                accountTableId, startPeriodId, endPeriodId, queryParam);
        watch.stop();
        watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " balJoinAssist accountTableId " + accountTableId);
        //关联核算维度 是否合并hg值
        balSet = balJoinAssist(balSet, sumFileds, isReclass);
        if (DebugTrace.enable()) {
            LOG.info("QueryTask_queryBalance : balSet = " + DataSetHelper.printDataSet(balSet));
        }
        watch.stop();
        LOG.info(watch.show());
        return balSet;
    }

    private void dealLeafAcctNumbers() {
        if (this.allFlexs.isEmpty()) {
            return;
        }
        // With flexes, the numbers are replaced by this result, which is empty when no leaf
        // account ids were added.
        final Set<String> allAcctNumbers = getAcctMumbersByFlexFields();
        this.acctNumbers.clear();
        this.acctNumbers.addAll(allAcctNumbers);
    }

    /**
     * 关联核算维度
     */
    private DataSet balJoinAssist(DataSet balSet, Set<String> sumFileds, boolean isReclass) {
        PerformanceWatch watch = new PerformanceWatch(QueryTask.class, "balJoinAssist", false);
        //所有核算维度 balfiled排除hg，筛选组的核算维度
        Set<String> flexFields = new HashSet<>();
        for (String flex : this.allFlexs) {
            // Flexes without a dataset in param are skipped and not counted in flexFields.
            if (null != param.getFlexToIDHgSet().get(flex)) {
                watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " balJoinAssist flex " + flex);
                // Joins a copy, not the dataset instance held in param.
                DataSet assistSet = param.getFlexToIDHgSet().get(flex).copy();
                List<String> balFields = GLUtil.getDataSetCols(balSet);
                flexFields.add(flex);
                List<String> assistList = GLUtil.getDataSetCols(assistSet);
                // hg is dropped from the right side so the output keeps the single hg column from
                // the balance side.
                assistList.remove("hg");
                // The LEFT join keeps balance rows with no matching hg, their flex columns staying
                // null.
                balSet = balSet
                        .join(assistSet, JoinType.LEFT)
                        .on("hg", "hg")
                        .select(balFields.toArray(new String[0]), assistList.toArray(new String[0]))
                        .finish();
                watch.stop();
            }
        }

        // For reclass, rows that differ only by hg but share flex values are merged by grouping on
        // every column except hg and the summed fields and summing those fields; skipped when no
        // flex was joined.
        if (isReclass && !flexFields.isEmpty()) {
            watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " balJoinAssist isReclass groupBy ");
            List<String> balFields = GLUtil.getDataSetCols(balSet);
            balFields.removeAll(sumFileds);
            balFields.remove("hg");
            GroupbyDataSet gDataSet = balSet.groupBy(balFields.toArray(new String[0]));
            for (String sumField : sumFileds) {
                gDataSet.sum(sumField);
            }
            balSet = gDataSet.finish();
            watch.stop();
        }
        LOG.info(watch.show());

        return balSet;
    }


    public Set<String> getAcctMumbersByFlexFields() {
        if (this.leafAcctIds.isEmpty()) {
            return new HashSet<>();
        }
        // Maps each flex field to its assist type id from bd_asstacttype.
        DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype",
                "id,flexfield", new QFilter("flexfield", "in", this.allFlexs).toArray());
        Map<String, Long> typeMap = new HashMap<>();
        for (DynamicObject acttype : acttypeColl) {
            typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select a.fnumber from T_BD_Account a ");
        StringBuffer where = new StringBuffer();
        where.append(" WHERE a.faccounttableid = ? ");
        List<Long> sp = new ArrayList<>(this.allFlexs.size());
        sp.add(accountTableId);
        where.append(" AND a.fid in (");
        for (Long acctId : leafAcctIds) {
            where.append("?,");
            sp.add(acctId);
        }
        where = where.deleteCharAt(where.length() - 1);
        where.append(')');
        Set<String> acctNumbers = new HashSet<>(32);
        int i = 1;
        // One inner join per flex requires the account to carry every flex's assist type, not just
        // one; parameters are added in the same order as their placeholders.
        for (String s : this.allFlexs) {
            sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");
            where.append(" and a").append(i).append(".fasstactitemid = ? ");
            sp.add(typeMap.get(s));
            i++;
        }

        // Example with leaf ids 11 and 12 and one flex: "select a.fnumber from T_BD_Account a
        // INNER JOIN T_BD_AccountAsstActItem a1 ON a.fid=a1.fid WHERE a.faccounttableid = ? AND
        // a.fid in (?,?) and a1.fasstactitemid = ?", bound to accountTableId, 11, 12 and the type
        // id.
        try (DataSet dataSet = DB.queryDataSet("getAcctMumbersByFlexFields", DBRoute.of("gl"), sql.append(where).toString(), sp.toArray());) {
            while (dataSet.hasNext()) {
                acctNumbers.add(dataSet.next().getString("fnumber"));
            }
        }

        return acctNumbers;
    }

    private List<QFilter> buildComAssistFilters() {
        List<QFilter> comAssistFilterList = new ArrayList<>(8);
        for (Map.Entry<String, Set<Long>> comAssistIdEntry : this.comAssistIdMap.entrySet()) {
            String comAssistKey = comAssistIdEntry.getKey();
            Set<Long> comAssistIdSet = comAssistIdEntry.getValue();
            // Columns with an empty id set get no filter, leaving that dimension unrestricted.
            if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
                comAssistFilterList.add(new QFilter(comAssistKey, "in", comAssistIdSet));
            }
        }
        return comAssistFilterList;
    }

    /**
     * Adds to resultMap every n-element combination of dataMap's keys, each paired with its value.
     */
    private void combinationSelect(Map<String, Long> dataMap, int n, Set<Map<String, Object>> resultMap) {
        String[] comAssistKeys = dataMap.keySet().toArray(new String[0]);
        combinationSelect(dataMap, comAssistKeys, n, 0, new HashMap(n), resultMap);
    }

    private void combinationSelect(Map<String, Long> dataMap, String[] keys, int resultLen, int dataIndex,
                                   Map<String, Object> tempResultMap, Set<Map<String, Object>> resultMap) {
        // Recursion ends once tempResultMap holds resultLen keys; for resultLen 0 the empty map is
        // added at once.
        int resultCount = tempResultMap.size() + 1;
        if (resultCount > resultLen) { // 递归结束条件，一轮循环结束
            resultMap.add(new HashMap<>(tempResultMap));
            return;
        } else { // 递归条件
            // The upper bound leaves enough keys after i to complete the combination: with 3 keys
            // and resultLen 2, the first pick ranges over indexes 0 and 1, the second up to index
            // 2.
            for (int i = dataIndex; i < (keys.length + resultCount - resultLen); i++) {
                tempResultMap.put(keys[i], dataMap.get(keys[i]));
                combinationSelect(dataMap, keys, resultLen, i + 1, tempResultMap, resultMap);
                // Undoes the pick so the next i starts from the same partial combination.
                tempResultMap.remove(keys[i]);
            }
        }
    }

    /**
     * Debug log of formulasTable with each formula set shown by its keys.
     */
    private void printFormulaTable(Table<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> formulasTable) {
        Table<Object, Object, Object> formulaLogTable = HashBasedTable.create();
        for (Table.Cell<AcctKeyObject, Map<String, Object>, Set<FormulaParam>> formulasCell : formulasTable.cellSet()) {
            AcctKeyObject rowKey = formulasCell.getRowKey();
            Map<String, Object> columnKey = formulasCell.getColumnKey();
            List<String> values = formulasCell.getValue().stream().map(FormulaParam::getKey).collect(Collectors.toList());
            formulaLogTable.put(rowKey, columnKey, values);
        }
        LOG.info("QueryTask_printFormulaTable formulasTable : " + formulaLogTable);
    }

    /**
     * Example: maps {a=[1,2]} and {a=[3], b=[5]} give a=[1,2,3] and b empty in either order,
     * because the first map lacks b; so only column a is filtered.
     */
    private void initAllComAssistValueId() {
        Set<String> allComAssistKeySet = new HashSet<>(8);
        for (Map<String, Set<Long>> comAssistIdMap : this.allComAssistIdMapSet) {
            allComAssistKeySet.addAll(comAssistIdMap.keySet());
        }
        for (Map<String, Set<Long>> comAssistIdMap : this.allComAssistIdMapSet) {
            for (String comAssistKey : allComAssistKeySet) {
                Set<Long> allComAssistValueIdSet = this.comAssistIdMap.get(comAssistKey);
                // A map lacking the key counts as an empty set, meaning no restriction.
                Set<Long> comAssistValueIdSet = comAssistIdMap.getOrDefault(comAssistKey, new HashSet<>(8));
                if (allComAssistValueIdSet == null) {
                    this.comAssistIdMap.put(comAssistKey, comAssistValueIdSet);
                    continue;
                }
                // Empty on either side wins: once any map leaves a column unrestricted, it stays
                // unrestricted.
                if (allComAssistValueIdSet.isEmpty() || comAssistValueIdSet.isEmpty()) {
                    this.comAssistIdMap.put(comAssistKey, Collections.emptySet());
                    continue;
                }
                allComAssistValueIdSet.addAll(comAssistValueIdSet);
            }
        }

    }
}
