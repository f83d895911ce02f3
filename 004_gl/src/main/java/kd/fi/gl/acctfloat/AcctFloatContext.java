/*
 * Loads, in a fixed order, everything the float formulas look up, so each lookup is a map read
 * afterwards. The constructor first gathers org, book type, assist and currency numbers across all
 * formulas and loads them in one query each. It then walks the formulas: book, then periods, then
 * the account table in force at the last period. Each distinct table's account tree is loaded
 * once, and each formula's accounts and assist values are resolved against it. The assist groups
 * and common assists are loaded last, because they need the assist types and account table ids
 * found earlier. The getters hand out the live maps and tables.
 */
package kd.fi.gl.acctfloat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 浮动取数上下文: the data every formula of one float fetch request needs, loaded once: orgs, books types
 * and books by number, each formula's periods and account table, its accounts (explicit numbers and
 * [from,to] ranges), the account trees of the tables used, the assist types, currencies, the ids of the
 * assist values named (single, [from,to] / "a#b" ranges, float values), the assist groups per flex field
 * and the values of the common assists.
 */
public class AcctFloatContext {
    /**
     * Algo key passed to the DataSet queries of this class.
     */
    private static final String ALGO = AcctFloatContext.class.getName();
    /**
     * Entity holding the values of assist types whose value type is "2". It is also the prefix of
     * common assist sources of type "2".
     */
    private static final String ASSISTANT_DETAIL = "bos_assistantdata_detail";

    /**
     * Assigned once in the constructor. It is an empty map when no formula names an org, so no org
     * query is made.
     */
    private final Map<String, Long> orgNumberToIdMap;
    /**
     * Book type number to id. Together with the org map, it must be filled before loadBooks runs.
     */
    private final Map<String, Long> bookTypeNumberToIdMap = new HashMap<>(8);
    /** orgNumber*bookTypeNumber -> book (id, org, bookstype.id, periodtype_id, accounttable_id) */
    private final Map<String, DynamicObject> accountBookMap = new HashMap<>(8);
    /** formula key -> its periods in order */
    private final Map<String, List<DynamicObject>> periodMap = new HashMap<>(8);
    /**
     * Formula key to the account table id of its book at the formula's last period. There is no
     * entry when the formula has no book or its last period is unresolved.
     */
    private final Map<String, Long> accountTableIdMap = new HashMap<>(8);
    /**
     * Account id to the ids of its direct children. A leaf maps to a set holding only itself.
     */
    private final Map<Long, Set<Long>> directChildAccountMap = new HashMap<>(64);
    /**
     * Account id to every leaf below it. A leaf maps to itself.
     */
    private final Map<Long, Set<Long>> allDetailedAccountMap = new HashMap<>(64);
    /**
     * Every loaded account gets an entry, empty when it has no assist items, so lookups by account
     * id find a set.
     */
    private final Map<Long, Set<String>> accountIdToFlexFieldMap = new HashMap<>(64);
    /**
     * Shared across all account tables loaded, keyed by id.
     */
    private final Map<Long, String> accountIdToNumberMap = new HashMap<>(64);
    /** assist type number -> bd_asstacttype (number, flexfield, valuetype, valuesource, assistanttype) */
    private final Map<String, DynamicObject> assistMap = new HashMap<>(8);
    /**
     * Only non-blank currency numbers are queried.
     */
    private final Map<String, Long> currencyNumberToIdMap = new HashMap<>(8);
    /** (org number, assist number) -> value number -> ids */
    private final Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable = HashBasedTable.create();
    /** (org number, assist number) -> range -> ids */
    private final Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable = HashBasedTable.create();
    /** (org number, assist number) -> value id -> value numbers (float assists) */
    private final Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable = HashBasedTable.create();
    /** flex field -> assist groups (hg) with the flex field's value */
    private final Map<String, DataSet> flexFieldToHgMap = new HashMap<>(8);
    /** (formula key, common assist key) -> value source */
    private final Table<String, String, String> comAssistToValSourceTable = HashBasedTable.create();
    /**
     * Not final: loadComAssists replaces it with the table AcctUtil builds.
     */
    private Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();
    /**
     * Replaced in loadComAssists, like the dispersed table above.
     */
    private Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();

    /**
     * Later steps depend on earlier ones. Books need the org and book type ids, periods need the
     * book, the account table needs the last period, and accounts and common assists need the
     * table.
     */
    public AcctFloatContext(AcctFloatQueryParam param, List<AcctFloatQueryFormula> formulas) {
        Set<String> orgNumbers = new HashSet<>(8);
        Set<String> bookTypeNumbers = new HashSet<>(8);
        Set<String> assistNumbers = new HashSet<>(8);
        Set<String> currencyNumbers = new HashSet<>(8);
        for (AcctFloatQueryFormula formula : formulas) {
            orgNumbers.add(formula.getOrgNumber());
            bookTypeNumbers.add(formula.getBookTypeNumber());
            // Assist numbers come from single values, ranges and all-value assists, so one
            // bd_asstacttype query covers every assist any formula uses.
            assistNumbers.addAll(formula.getAssistToValueNumberMap().keySet());
            assistNumbers.addAll(formula.getAssistToRangeValueMap().keySet());
            assistNumbers.addAll(formula.getAllValueAssistNumberSet());
            // Null or blank currencies are left out, so no blank number reaches the currency
            // query.
            if (formula.getCurrency() != null && !formula.getCurrency().trim().isEmpty()) {
                currencyNumbers.add(formula.getCurrency());
            }
        }
        // Skips the AcctUtil lookup when no formula names an org.
        orgNumberToIdMap = orgNumbers.isEmpty() ? new HashMap<>(1) : AcctUtil.getOrgNumIdMap(orgNumbers);
        for (DynamicObject row : query("bd_accountbookstype", "id,number", new QFilter("number", "in", bookTypeNumbers))) {
            bookTypeNumberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
        // Needs both id maps built above. It does nothing if either is empty.
        loadBooks();
        for (DynamicObject row : query("bd_currency", "id,number", new QFilter("number", "in", currencyNumbers))) {
            currencyNumberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
        for (DynamicObject row : query("bd_asstacttype", "id,number,name,flexfield,valuetype,valuesource,assistanttype",
                new QFilter("number", "in", assistNumbers))) {
            assistMap.put(row.getString("number"), row);
        }
        // A set, so an account table shared by several formulas is loaded only once.
        Set<Long> tables = new HashSet<>(4);
        for (AcctFloatQueryFormula formula : formulas) {
            // The same orgNumber*bookTypeNumber key that loadBooks builds from the id maps.
            DynamicObject book = accountBookMap.get(formula.getOrgNumber() + "*" + formula.getBookTypeNumber());
            // Without a book, a formula gets no periods and no account table. Its account lookups
            // later fall back to an empty map.
            if (book == null) {
                continue;
            }
            List<DynamicObject> periods = loadPeriods(param, formula, book.getLong("periodtype_id"));
            periodMap.put(formula.getFormulaKey(), periods);
            // A list holding only null marks periods that were not found, so the table is taken
            // only from a real last period.
            if (!periods.isEmpty() && periods.get(periods.size() - 1) != null) {
                // The table in force at the last period of the range, so accounts are resolved as
                // of the end of the range.
                long tableId = AccSysUtil.getCurPeriodAccountTableId(book.getLong("org"), book.getLong("bookstype.id"),
                        periods.get(periods.size() - 1).getLong("id"));
                accountTableIdMap.put(formula.getFormulaKey(), tableId);
                tables.add(tableId);
            }
        }
        Map<Long, Map<String, DynamicObject>> accountsByTable = loadAccountTrees(tables);
        for (AcctFloatQueryFormula formula : formulas) {
            // A formula without a table id looks up a null key, which is absent, so it gets the
            // empty map.
            Map<String, DynamicObject> accounts = accountsByTable.getOrDefault(accountTableIdMap.get(formula.getFormulaKey()), Collections.emptyMap());
            // Each explicit number now maps to its account object, or to null when the table has
            // no such number. The key is kept either way.
            formula.getAccountNumberToDynMap().replaceAll((number, old) -> accounts.get(number));
            for (String range : formula.getAccountContinueNumberSet()) {
                String[] bounds = splitRange(range);
                if (bounds != null) {
                    accounts.forEach((number, account) -> {
                        // Bounds compare as strings, inclusive. For the range [1001,1002], "10011"
                        // passes, since it sorts after "1001" and before "1002", so the
                        // sub-accounts of 1001 fall inside.
                        if (number.compareTo(bounds[0]) >= 0 && number.compareTo(bounds[1]) <= 0) {
                            formula.getAccountNumberToDynMap().put(number, account);
                        }
                    });
                }
            }
            // Runs per formula because the value ids depend on the formula's org.
            loadAssistValues(formula);
        }
        // Needs assistMap, which is filled above from all formulas.
        loadAssistGroups();
        // Needs accountTableIdMap, so it runs after the period loop.
        loadComAssists(formulas);
    }

    private static DynamicObjectCollection query(String entity, String fields, QFilter... filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    private void loadBooks() {
        if (orgNumberToIdMap.isEmpty() || bookTypeNumberToIdMap.isEmpty()) {
            return;
        }
        Map<Long, String> orgNumbers = new HashMap<>(8);
        // Reversed maps turn the book's org and book type ids back into numbers, which gives the
        // key used by accountBookMap.
        orgNumberToIdMap.forEach((number, id) -> orgNumbers.put(id, number));
        Map<Long, String> bookTypeNumbers = new HashMap<>(8);
        bookTypeNumberToIdMap.forEach((number, id) -> bookTypeNumbers.put(id, number));
        for (DynamicObject book : query("gl_accountbook", "id,org,bookstype.id,periodtype.id periodtype_id,accounttable.id accounttable_id,curperiod",
                new QFilter("org", "in", orgNumbers.keySet()), new QFilter("bookstype", "in", bookTypeNumbers.keySet()))) {
            accountBookMap.put(orgNumbers.get(book.getLong("org")) + "*" + bookTypeNumbers.get(book.getLong("bookstype.id")), book);
        }
    }

    /** The formula's period, or the request's scope periods (from, to) for a period of 0; empty when unknown. */
    private List<DynamicObject> loadPeriods(AcctFloatQueryParam param, AcctFloatQueryFormula formula, long periodTypeId) {
        // A year of 0 passes an empty year string, and the request's common year is used to query
        // the periods.
        String yearStr = formula.getYear() == 0 ? "" : String.valueOf(formula.getYear());
        Map<Long, Set<Integer>> years = new HashMap<>(1);
        int year = formula.getYear() == 0 ? param.getComYear() : formula.getYear();
        // Both the formula year and the common year are queried, so the year that
        // dealYearAndPeriod returns can be found in periodNumbers.
        years.put(periodTypeId, new HashSet<>(Arrays.asList(year, param.getComYear())));
        Map<String, List<String>> periodNumbers = AcctUtil.queryPeriodFromYear(years).row(periodTypeId);
        List<String> scope = param.getScopePeriods();
        // The result is expected as "year-period". Any other shape gives an empty list.
        String[] yearAndPeriod = AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(formula.getPeriod()), param.getComPeriod(),
                param.getComAdjustPeriod(), yearStr, param.getComYear(), periodNumbers).split("-");
        List<DynamicObject> periods = new ArrayList<>(4);
        if (yearAndPeriod.length != 2) {
            return periods;
        }
        String from = yearAndPeriod[1];
        String to = yearAndPeriod[1];
        // A period parameter of "0" with exactly two scope entries takes the request's scope as
        // the range instead of a single period.
        if ("0".equals(AcctUtil.getPeriodParam(formula.getPeriod())) && scope != null && scope.size() == 2) {
            from = String.valueOf(scope.get(0));
            to = String.valueOf(scope.get(1));
        }
        List<String> yearPeriods = periodNumbers.getOrDefault(yearAndPeriod[0], Collections.emptyList());
        int start = yearPeriods.indexOf(from);
        int end = yearPeriods.indexOf(to);
        // An unknown bound or a reversed range gives a one-element list holding null, not an empty
        // list. The constructor checks for that null.
        if (start < 0 || end < start) {
            periods.add(null);
            return periods;
        }
        // subList's end is exclusive, hence end + 1. With periods ["1","2","3"], from "2" and to
        // "3", the indexes are 1..2, so two periods are queried.
        for (String number : yearPeriods.subList(start, end + 1)) {
            // A "T" suffix marks an adjustment period: "12T" queries period number 12 with
            // isadjustperiod true.
            boolean adjust = number.endsWith("T");
            periods.add(QueryServiceHelper.queryOne("bd_period", "id,number,periodyear,periodnumber,begindate,enddate", new QFilter[] {
                    new QFilter("periodtype", "=", periodTypeId), new QFilter("periodyear", "=", Integer.parseInt(yearAndPeriod[0])),
                    new QFilter("periodnumber", "=", Integer.parseInt(adjust ? number.substring(0, number.length() - 1) : number)),
                    new QFilter("isadjustperiod", "=", adjust) }));
        }
        return periods;
    }

    /** Loads the account tables: accounts by number, direct children, leaf accounts below, flex fields. */
    private Map<Long, Map<String, DynamicObject>> loadAccountTrees(Set<Long> tables) {
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(4);
        for (Long tableId : tables) {
            Map<String, DynamicObject> byNumber = new HashMap<>(64);
            Map<Long, List<Long>> children = new HashMap<>(64);
            for (DynamicObject account : query("bd_accountview", "id,number,name,dc,level,isleaf,parent,masterid",
                    new QFilter("accounttable", "=", tableId))) {
                long id = account.getLong("id");
                byNumber.put(account.getString("number"), account);
                accountIdToNumberMap.put(id, account.getString("number"));
                // Children are keyed by the parent id as stored, which builds the tree used below.
                children.computeIfAbsent(account.getLong("parent"), k -> new ArrayList<>()).add(id);
                // Every account starts with an empty flex set, so accounts without assist items
                // still have an entry.
                accountIdToFlexFieldMap.put(id, new HashSet<>(4));
            }
            // One row per check item entry of each account. Try-with-resources closes the DataSet
            // after reading.
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_accountview", "id,checkitementry.asstactitem.flexfield flex",
                    new QFilter[] { new QFilter("accounttable", "=", tableId) }, null)) {
                for (Row row : ds) {
                    String flex = row.getString("flex");
                    // Rows of accounts without items carry no flex and are skipped.
                    if (flex != null && !flex.isEmpty()) {
                        accountIdToFlexFieldMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4)).add(flex);
                    }
                }
            }
            for (DynamicObject account : byNumber.values()) {
                long id = account.getLong("id");
                List<Long> direct = children.get(id);
                // Copied into a new set, so the returned map does not share the list built here.
                directChildAccountMap.put(id, direct == null ? new HashSet<>(Collections.singleton(id)) : new HashSet<>(direct));
                Set<Long> leaves = new HashSet<>();
                // Walks down the tree with a stack and keeps the nodes that have no children. For
                // A with children B and C, and B with child D, A's leaves are {C, D}.
                List<Long> todo = new ArrayList<>(Collections.singleton(id));
                while (!todo.isEmpty()) {
                    Long next = todo.remove(todo.size() - 1);
                    List<Long> subs = children.get(next);
                    if (subs == null) {
                        leaves.add(next);
                    } else {
                        todo.addAll(subs);
                    }
                }
                allDetailedAccountMap.put(id, leaves);
            }
            result.put(tableId, byNumber);
        }
        return result;
    }

    /** "[from,to]" / "[from|to]" / "from#to" -> {from, to}; null when not a pair. */
    private static String[] splitRange(String range) {
        // Brackets are stripped only when present at both ends.
        String inner = range.startsWith("[") && range.endsWith("]") ? range.substring(1, range.length() - 1) : range;
        // Any of ',', '|' or '#' splits the range. "[1001,1002]" gives {"1001","1002"}. "1001"
        // gives one part and so null, as does "a," because split drops the trailing empty string.
        String[] bounds = inner.split("[,|#]");
        return bounds.length == 2 ? new String[] { bounds[0].trim(), bounds[1].trim() } : null;
    }

    private void loadAssistValues(AcctFloatQueryFormula formula) {
        String orgNumber = formula.getOrgNumber();
        // May be null for an unknown org number. queryValues then adds no org base data filter.
        Long orgId = orgNumberToIdMap.get(orgNumber);
        for (Map.Entry<String, List<String>> entry : formula.getAssistToValueNumberMap().entrySet()) {
            DynamicObject assist = assistMap.get(entry.getKey());
            // Assist types missing from bd_asstacttype, and null value lists, are skipped.
            if (assist == null || entry.getValue() == null) {
                continue;
            }
            Map<String, Set<Object>> numberToIds = cell(assistValueNumberToIdTable, orgNumber, entry.getKey());
            // An existing id-to-number map is reused, so formulas of the same org and assist add
            // to one map.
            Map<Object, Set<String>> idToNumbers = assistValIdToNumTable.contains(orgNumber, entry.getKey())
                    ? assistValIdToNumTable.get(orgNumber, entry.getKey()) : new HashMap<>(8);
            assistValIdToNumTable.put(orgNumber, entry.getKey(), idToNumbers);
            for (Object[] idAndNumber : queryValues(assist, orgId, new QFilter("number", "in", entry.getValue()), entry.getValue())) {
                // A number may match several ids and an id several numbers, so both directions
                // keep sets.
                numberToIds.computeIfAbsent((String) idAndNumber[1], k -> new HashSet<>(2)).add(idAndNumber[0]);
                idToNumbers.computeIfAbsent(idAndNumber[0], k -> new HashSet<>(2)).add((String) idAndNumber[1]);
            }
        }
        // Range values of text assists get an empty id set, since queryValues gets no text values
        // for them.
        for (Map.Entry<String, List<String>> entry : formula.getAssistToRangeValueMap().entrySet()) {
            DynamicObject assist = assistMap.get(entry.getKey());
            if (assist == null) {
                continue;
            }
            Map<String, Set<Object>> rangeToIds = cell(assistRangeValToIdTable, orgNumber, entry.getKey());
            for (String range : entry.getValue()) {
                String[] bounds = splitRange(range);
                if (bounds == null) {
                    continue;
                }
                // Keyed by the raw range string as written in the formula.
                Set<Object> ids = rangeToIds.computeIfAbsent(range, k -> new HashSet<>(8));
                for (Object[] idAndNumber : queryValues(assist, orgId,
                        new QFilter("number", ">=", bounds[0]).and(new QFilter("number", "<=", bounds[1])), null)) {
                    ids.add(idAndNumber[0]);
                }
            }
        }
    }

    /**
     * Returns the table's cell map, creating and storing an empty one first when absent, so
     * callers can fill it in place.
     */
    private static Map<String, Set<Object>> cell(Table<String, String, Map<String, Set<Object>>> table, String row, String column) {
        Map<String, Set<Object>> map = table.get(row, column);
        if (map == null) {
            map = new HashMap<>(8);
            table.put(row, column, map);
        }
        return map;
    }

    /** {id, number} of the assist values matched; text assists take the numbers themselves. */
    private static List<Object[]> queryValues(DynamicObject assist, Long orgId, QFilter filter, List<String> textValues) {
        List<Object[]> values = new ArrayList<>(8);
        String valueType = assist.getString("valuetype");
        // Text assists have no value entity: each number is returned as its own id.
        if ("3".equals(valueType)) {
            if (textValues != null) {
                textValues.forEach(v -> values.add(new Object[] { v, v }));
            }
            return values;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(filter);
        String entity;
        // Type "2" values live in the assistant detail entity, filtered by the assist's group.
        if ("2".equals(valueType)) {
            entity = ASSISTANT_DETAIL;
            filters.add(new QFilter("group", "=", assist.getLong("assistanttype")));
        } else {
            entity = assist.getString("valuesource");
            // Other types query their value source entity. The base data filter narrows it to
            // values visible to the org when an org id is known.
            if (orgId != null && orgId != 0L) {
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
                if (baseDataFilter != null) {
                    filters.add(baseDataFilter);
                }
            }
        }
        // With no value source entity, nothing can be queried and no ids are returned.
        if (entity == null || entity.isEmpty()) {
            return values;
        }
        for (DynamicObject row : query(entity, "id,number", filters.toArray(new QFilter[0]))) {
            values.add(new Object[] { row.getLong("id"), row.getString("number") });
        }
        return values;
    }

    /** The assist groups per flex field of the assists used, with the field's value (base data and text values). */
    private void loadAssistGroups() {
        for (DynamicObject assist : assistMap.values()) {
            String flex = assist.getString("flexfield");
            // Text assists keep their groups in gl_assist_txt, others in gl_assist_bd.
            String entity = "3".equals(assist.getString("valuetype")) ? "gl_assist_txt" : "gl_assist_bd";
            // The value column is aliased as the flex field name. An assist sharing a flex field
            // with another replaces the earlier DataSet. The DataSets are left open for the
            // callers to read.
            flexFieldToHgMap.put(flex, QueryServiceHelper.queryDataSet(ALGO, entity, "hg,assval " + flex,
                    new QFilter[] { new QFilter("asstype", "=", flex) }, null));
        }
    }

    /** Value sources of each formula's common assists (by its account table) and the ids of the values named. */
    private void loadComAssists(List<AcctFloatQueryFormula> formulas) {
        // Keyed by org number and value source, and split so that single numbers and range numbers
        // go to separate AcctUtil calls.
        Table<String, String, Set<String>> dispersed = HashBasedTable.create();
        Table<String, String, Set<String>> ranges = HashBasedTable.create();
        for (AcctFloatQueryFormula formula : formulas) {
            Long tableId = accountTableIdMap.get(formula.getFormulaKey());
            // Formulas without an account table, or without common assists, need no lookup.
            if (tableId == null || formula.getComAssistToValNumMap().isEmpty()) {
                continue;
            }
            for (DynamicObject row : query("bd_accounttable", "id,comassistentry.seq seq,comassistentry.valuesourcetype valuesourcetype,"
                    + "comassistentry.valuesource valuesource,comassistentry.assistantvaluesource.id assistantsource",
                    new QFilter("id", "=", tableId))) {
                // Each common assist entry of the account table maps, through its seq, to the
                // field key the formula uses.
                String key = CommonAssistUtil.getComassistField(row.getInt("seq"));
                Set<String> numbers = formula.getComAssistToValNumMap().get(key);
                String sourceType = row.getString("valuesourcetype");
                // Source type "1" names a base data entity. Type "2" appends the assistant source
                // id to the detail entity name, e.g. bos_assistantdata_detail_123 for id 123.
                // Other types give null and are skipped.
                String source = "1".equals(sourceType) ? row.getString("valuesource")
                        : "2".equals(sourceType) ? ASSISTANT_DETAIL + "_" + row.getLong("assistantsource") : null;
                if (numbers == null || source == null || source.isEmpty()) {
                    continue;
                }
                // Stored per formula so the value source of each common assist key can be looked
                // up later.
                comAssistToValSourceTable.put(formula.getFormulaKey(), key, source);
                for (String number : numbers) {
                    // AcctUtil.isRangeValueNumber decides whether a number is a range or a single
                    // value.
                    Table<String, String, Set<String>> target = AcctUtil.isRangeValueNumber(number) ? ranges : dispersed;
                    Set<String> set = target.get(formula.getOrgNumber(), source);
                    if (set == null) {
                        set = new HashSet<>(8);
                        target.put(formula.getOrgNumber(), source, set);
                    }
                    set.add(number);
                }
            }
        }
        // The ids of all formulas are resolved in one call per kind, grouped by org and value
        // source.
        comAssistDispersedValIdTable = AcctUtil.queryComAssistDispersedValueId(dispersed, orgNumberToIdMap);
        comAssistRangeValIdTable = AcctUtil.queryComAssistRangeValueId(ranges, orgNumberToIdMap, new HashMap<>(8), new HashMap<>(8));
    }

    /**
     * The getters return the live maps and tables, not copies.
     */
    public Map<String, Long> getOrgNumberToIdMap() { return orgNumberToIdMap; }
    public Map<String, Long> getBookTypeNumberToIdMap() { return bookTypeNumberToIdMap; }
    public Map<String, DynamicObject> getAccountBookMap() { return accountBookMap; }
    public Map<String, List<DynamicObject>> getPeriodMap() { return periodMap; }
    public Map<String, Long> getAccountTableIdMap() { return accountTableIdMap; }
    public Map<Long, Set<Long>> getDirectChildAccountMap() { return directChildAccountMap; }
    public Map<Long, Set<Long>> getAllDetailedAccountMap() { return allDetailedAccountMap; }
    public Map<Long, Set<String>> getAccountIdToFlexFieldMap() { return accountIdToFlexFieldMap; }
    public Map<Long, String> getAccountIdToNumberMap() { return accountIdToNumberMap; }
    public Map<String, DynamicObject> getAssistMap() { return assistMap; }
    public Map<String, Long> getCurrencyNumberToIdMap() { return currencyNumberToIdMap; }
    public Table<String, String, Map<String, Set<Object>>> getAssistValueNumberToIdTable() { return assistValueNumberToIdTable; }
    public Table<String, String, Map<String, Set<Object>>> getAssistRangeValToIdTable() { return assistRangeValToIdTable; }
    public Table<String, String, Map<Object, Set<String>>> getAssistValIdToNumTable() { return assistValIdToNumTable; }
    public Map<String, DataSet> getFlexFieldToHgMap() { return flexFieldToHgMap; }
    public Table<String, String, String> getComAssistToValSourceTable() { return comAssistToValSourceTable; }
    public Table<String, String, Map<String, Set<Long>>> getComAssistDispersedValIdTable() { return comAssistDispersedValIdTable; }
    public Table<String, String, Map<String, Set<Long>>> getComAssistRangeValIdTable() { return comAssistRangeValIdTable; }
}
