/*
 * Turns the numbers in one book's reclassification formulas into the ids and lookup maps a balance
 * calculation needs. The constructor first keeps only the formulas whose org and book type (blanks
 * filled from the request) match bookStr. It collects their currency, period, account and assist
 * numbers, then resolves org and book type, and returns early when either or the book is missing.
 * Next it resolves periods, chooses the account table of the request's period, and queries
 * accounts valid on that period's end date before loading assist values. Callers read the filled
 * maps through the getters, and they share errorInfoMap with this instance.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.param.ReClassParam;

/**
 * Resolves, for one "orgNumber,bookTypeNumber" book of a balance reclassification request, the
 * org, book type, currency, period, account and assist numbers of its formulas into ids; all work
 * happens in the constructor. Errors found later are collected per formula key in errorInfoMap.
 */
public class ReClassNumberIDParam {
    /**
     * Entity recorded per flex field in flexToAssistEntityMap. Text assists (valuetype 3) use
     * gl_assist_txt and every other value type uses gl_assist_bd. queryAssists reads the hg and
     * assval rows of that entity.
     */
    private static final String ASSISTBD = "gl_assist_bd";
    private static final String ASSISTTXT = "gl_assist_txt";

    private final String orgNumber;
    private final String bookTypeNumber;
    /**
     * These ids stay 0 when the org, book type or book is not found, because the constructor
     * returns before assigning them. orgId is still set when only the book type is missing.
     */
    private long orgId = 0L;
    private long bookTypeId = 0L;
    private long acctTableId = 0L;

    /**
     * Nothing in this class writes to this map. The setter replaces the whole instance.
     */
    private Map<String, String> errorInfoMap = new HashMap<>(8);
    /**
     * Filled before the early returns, so currencies resolve even when the org or book type does
     * not.
     */
    private Map<String, Long> currencyNumberToIdsMap = new HashMap<>(8);
    // "year,period" as the formulas write them (period may be an offset into the prior year) -> id
    private Map<String, Long> periodIdsMap = new HashMap<>(8);
    /**
     * Holds single account numbers and every number a range matched, each mapped to its id in the
     * chosen account table.
     */
    private final Map<String, Long> acctNumberToIdsMap = new HashMap<>(16);
    private final Map<String, String> acctNumberToDcMap = new HashMap<>(16);
    /**
     * Key is the range as written, e.g. "[1001,1002]". An empty set means the range matched
     * nothing or did not split into two bounds.
     */
    private final Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>(16);
    /**
     * Holds the dc of the first matched account in number order, because the range query sorts by
     * number.
     */
    private final Map<String, String> acctRangeKeyToDcMap = new HashMap<>(16);
    private final Map<Long, Long> acctIdToMasterIdMap = new HashMap<>(16);
    /**
     * Direct children by parent id. After queryAccts, each requested account without children maps
     * to a set holding only itself.
     */
    private final Map<Long, Set<Long>> acctToDirectLeafMap = new HashMap<>(16);
    /**
     * Maps each requested account to the leaves whose longnumber contains its number as a segment.
     * An account with no such leaf maps to itself.
     */
    private final Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>(16);
    /**
     * An account without any check item maps to null rather than to an empty set.
     */
    private final Map<Long, Set<String>> acctToFlexsMap = new HashMap<>(16);
    private final Map<String, String> assistToFlexMap = new HashMap<>(8);
    private final Map<String, String> flexToAssistEntityMap = new HashMap<>(8);
    // "assistNumber*valueNumber" -> value id (the number itself for text assists)
    private final Map<String, Object> assistValNumberToObjMap = new HashMap<>(8);
    // "assistNumber*[from,to]" -> value ids
    private final Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>(8);
    /**
     * Filled once per distinct flex field in queryAssists. It stays empty when there are no
     * assists or the constructor returned early.
     */
    private final AssitQuickSearchDs assistQuickSearchInstance = new AssitQuickSearchDs();

    /**
     * Formulas whose org or book type is blank belong to the report org and the main book type,
     * so only the formulas of bookStr are read.
     */
    public ReClassNumberIDParam(String mainBookTypeNumber, ReClassParam param, String bookStr) {
        // bookStr must look like "orgNumber,bookTypeNumber". Text without a comma throws
        // ArrayIndexOutOfBoundsException at orgBook[1].
        String[] orgBook = bookStr.split(",");
        this.orgNumber = orgBook[0];
        this.bookTypeNumber = orgBook[1];
        Set<String> currencyNumbers = new HashSet<>(8);
        Set<String> acctNumbers = new HashSet<>(16);
        Set<String> acctRanges = new HashSet<>(8);
        Map<String, Set<String>> assistValNumbers = new HashMap<>(8);
        Map<String, Set<String>> assistRanges = new HashMap<>(8);
        Map<String, int[]> periodKeys = new HashMap<>(8);
        // Field meanings used here: 0 org, 1 book type, 2 accounts and assists, 4 year, 5 period,
        // 6 currency. Field 6 is read without a size check, so every formula of this book needs at
        // least seven entries.
        for (Object value : param.getAcctFormulaMap().values()) {
            @SuppressWarnings("unchecked")
            List<String> fields = (List<String>) value;
            String org = StringUtils.isBlank(fields.get(0)) ? param.getOrgNumber() : fields.get(0);
            String bookType = StringUtils.isBlank(fields.get(1)) ? mainBookTypeNumber : fields.get(1);
            if (!bookStr.equals(org + "," + bookType)) {
                continue;
            }
            collectAcctAndAssist(fields.get(2), acctNumbers, acctRanges, assistValNumbers, assistRanges);
            // The period is resolved before the year because dealYear needs it. Example with
            // common fy 2024 and period 3: "-5" gives -2, and dealYear then yields 2023. "-3"
            // gives 0, also in 2023. "0" gives 3 in 2024.
            int period = dealPeriod(fields.get(5), param.getPeriod());
            int fy = dealYear(fields.get(4), param.getFy(), period);
            // A resolved period of -12 or below (e.g. "-15" with common period 3) gets no period
            // key and therefore no period id. Otherwise the key keeps the written form "2023,-2",
            // while the value holds the real year and period 2023 and 10.
            if (period > -12) {
                periodKeys.put(fy + "," + period, new int[]{fy, period <= 0 ? period + 12 : period});
            }
            if (!StringUtils.isBlank(fields.get(6))) {
                currencyNumbers.add(fields.get(6));
            }
        }
        // Both lookups go by number. A number that is not found yields null and triggers the early
        // return below.
        Long org = ReClassUtils.numbersToIds("bos_org", Collections.singleton(orgNumber), null).get(orgNumber);
        Long bookType = ReClassUtils.numbersToIds("bd_accountbookstype", Collections.singleton(bookTypeNumber), null).get(bookTypeNumber);
        this.currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null);
        if (org == null || bookType == null) {
            this.orgId = org == null ? 0L : org;
            return;
        }
        this.orgId = org;
        this.bookTypeId = bookType;
        // With no book, the period, account and assist maps all stay empty and acctTableId stays
        // 0.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            return;
        }
        // comKey is the request's own "fy,period", e.g. "2024,3". Its period picks the account
        // table in effect. When no period resolves, the book's default table is used.
        long periodId = queryPeriods(periodKeys, bookInfo.getPeriodTypeId(), param.getFy() + "," + param.getPeriod());
        if (periodId != 0L) {
            this.acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        }
        if (this.acctTableId == 0L) {
            this.acctTableId = bookInfo.getAccountTableId();
        }
        // Limits accounts to base data visible to the org within the chosen table.
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)
                .and(new QFilter("accounttable", QCP.equals, acctTableId));
        DynamicObject period = periodId == 0L ? null
                : QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", QCP.equals, periodId).toArray());
        // When the period has an end date, only account versions valid on that date remain.
        // Example: end date 2024-03-31 keeps a version running from 2000-01-01 to 2999-12-31.
        if (period != null && period.getDate("enddate") != null) {
            acctFilter = acctFilter.and(new QFilter("startdate", QCP.less_equals, period.getDate("enddate")))
                    .and(new QFilter("enddate", QCP.large_equals, period.getDate("enddate")));
        }
        queryAccts(acctNumbers, acctRanges, acctFilter);
        queryAssists(assistValNumbers, assistRanges);
    }

    /** A blank period counts as 0; zero or negative is an offset from comPeriod. */
    public int dealPeriod(String periodStr, int comPeriod) {
        // Example with comPeriod 3: "-1" gives 2, "0" and "" give 3, and "5" gives 5. Non-numeric
        // text throws NumberFormatException.
        int period = Integer.parseInt(StringUtils.isBlank(periodStr) ? "0" : periodStr.trim());
        return period <= 0 ? period + comPeriod : period;
    }

    /** Years up to 1000 are offsets from comFy; a period in (-12, 0] lies in the year before. */
    public int dealYear(String yearStr, int comFy, int period) {
        // Example with comFy 2024 and a positive resolved period: "0" gives 2024, "-1" gives 2023
        // and "2022" stays 2022. With a resolved period of 0 or -5, each of these drops one more
        // year.
        int year = Integer.parseInt(StringUtils.isBlank(yearStr) ? "0" : yearStr.trim());
        if (year <= 1000) {
            year += comFy;
        }
        return period > -12 && period <= 0 ? year - 1 : year;
    }

    /**
     * Strings matching this test go to the range sets instead of being split into single numbers.
     */
    private static boolean isContinueNumber(String str) {
        return (str.contains("[") && str.contains("]")) || str.contains("#");
    }

    /** "accounts|assist|values|assist|values..." as BCMBalanceParamParseUtils parses it. */
    private void collectAcctAndAssist(String acctAssistStr, Set<String> acctNumbers, Set<String> acctRanges,
                                      Map<String, Set<String>> assistValNumbers, Map<String, Set<String>> assistRanges) {
        if (StringUtils.isEmpty(acctAssistStr)) {
            return;
        }
        // A space is inserted after each '|' so that split, which drops only trailing empty
        // strings, keeps empty segments; trim removes the space afterwards. Example: "1001|D1|"
        // becomes "1001", " D1", " ", so D1 gets an entry with no values.
        String[] values = acctAssistStr.replaceAll("\\|", "\\| ").split("\\|");
        String accts = values[0];
        // The whole first segment is one range, e.g. "[1001,1002]", or else a comma list such as
        // "1001,1002" giving two numbers.
        if (isContinueNumber(accts)) {
            acctRanges.add(accts);
        } else {
            acctNumbers.addAll(Arrays.asList(accts.split(",")));
        }
        // Segments after the accounts pair up as assist number then values. An unpaired last
        // segment is ignored.
        for (int i = 1; i + 1 < values.length; i += 2) {
            String assistNumber = values[i].trim();
            String valStr = values[i + 1].trim();
            // The value text decides the target map. A range and a plain list for the same assist
            // therefore land in different maps.
            Set<String> vals = (isContinueNumber(valStr) ? assistRanges : assistValNumbers)
                    .computeIfAbsent(assistNumber, k -> new HashSet<>(8));
            if (isContinueNumber(valStr)) {
                vals.add(valStr);
            } else if (!valStr.isEmpty()) {
                vals.addAll(Arrays.asList(valStr.split(",")));
            }
        }
    }

    /** Fills periodIdsMap; answers the id of the request's own period, else any resolved one. */
    private long queryPeriods(Map<String, int[]> periodKeys, long periodTypeId, String comKey) {
        // Only years named by the formulas are fetched, so the request's own period is known only
        // if its year is among them.
        Set<Integer> years = new HashSet<>(4);
        for (int[] yp : periodKeys.values()) {
            years.add(yp[0]);
        }
        Map<String, Long> idByYearPeriod = new HashMap<>(16);
        DataSet periods = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
                "id, periodyear, periodnumber, isadjustperiod", new QFilter[]{new QFilter("periodtype", QCP.equals, periodTypeId),
                        new QFilter("periodyear", QCP.in, years)}, null);
        for (Row row : periods) {
            // Adjustment periods are left out, so written keys only ever resolve to normal
            // periods.
            if (!Boolean.TRUE.equals(row.getBoolean("isadjustperiod"))) {
                idByYearPeriod.put(row.getInteger("periodyear") + "," + row.getInteger("periodnumber"), row.getLong("id"));
            }
        }
        for (Map.Entry<String, int[]> entry : periodKeys.entrySet()) {
            Long id = idByYearPeriod.get(entry.getValue()[0] + "," + entry.getValue()[1]);
            if (id != null) {
                periodIdsMap.put(entry.getKey(), id);
            }
        }
        // Preference order: the request's own key, then the first resolved id in hash-map
        // iteration order, then the request's period from the fetched years. If none of these
        // exists, the result is 0.
        Long periodId = periodIdsMap.get(comKey);
        if (periodId == null) {
            periodId = periodIdsMap.isEmpty() ? idByYearPeriod.get(comKey) : periodIdsMap.values().iterator().next();
        }
        return periodId == null ? 0L : periodId;
    }

    /**
     * Resolves account numbers and "[from,to]" ranges (ranges keep numbers as long as the lower
     * bound) in the book's account table, then their direct children, all leaves, master ids and
     * check item flex fields; an account without children or leaves stands for itself.
     */
    private void queryAccts(Set<String> acctNumbers, Set<String> acctRanges, QFilter acctFilter) {
        String sel = "id, number, masterid, dc";
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", sel,
                new QFilter[]{acctFilter.copy(), new QFilter("number", QCP.in, acctNumbers)}, null)) {
            acctNumberToIdsMap.put(row.getString("number"), row.getLong("id"));
            acctNumberToDcMap.put(row.getString("number"), row.getString("dc"));
        }
        Set<Long> acctIds = new HashSet<>(acctNumberToIdsMap.values());
        for (String range : acctRanges) {
            // Example: "[1001,1002]" gives the bounds "1001" and "1002". The empty set is stored
            // under the key before the bounds check, so malformed ranges still appear in
            // acctRangeKeyToIdsMap.
            String[] bounds = range.replace("[", "").replace("]", "").split(",");
            Set<Long> ids = new HashSet<>(8);
            acctRangeKeyToIdsMap.put(range, ids);
            if (bounds.length != 2) {
                continue;
            }
            for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", sel,
                    new QFilter[]{acctFilter.copy(), new QFilter("number", QCP.large_equals, bounds[0]),
                            new QFilter("number", QCP.less_equals, bounds[1])}, "number")) {
                String number = row.getString("number");
                // The string bounds also admit longer sub-account numbers, e.g. "100101" lies
                // between "1001" and "1002". This check keeps only numbers as long as the lower
                // bound.
                if (number.length() != bounds[0].length()) {
                    continue;
                }
                ids.add(row.getLong("id"));
                acctNumberToIdsMap.put(number, row.getLong("id"));
                acctRangeKeyToDcMap.putIfAbsent(range, row.getString("dc"));
            }
            acctIds.addAll(ids);
        }
        // This snapshot of the single and range numbers is taken before the full scan below.
        Map<String, Long> numberToId = new HashMap<>(acctNumberToIdsMap);
        // The scan reads every account in the table once. A row whose parent is requested becomes
        // a direct child. A leaf is linked to each requested number among its longnumber segments,
        // e.g. leaf "1001_100101" is linked under 1001.
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id, parent, longnumber, isleaf",
                new QFilter[]{acctFilter.copy()}, null)) {
            long id = row.getLong("id");
            if (acctIds.contains(row.getLong("parent"))) {
                acctToDirectLeafMap.computeIfAbsent(row.getLong("parent"), k -> new HashSet<>(8)).add(id);
            }
            if (Boolean.TRUE.equals(row.getBoolean("isleaf")) && row.getString("longnumber") != null) {
                for (String number : row.getString("longnumber").split("_")) {
                    Long acctId = numberToId.get(number);
                    if (acctId != null) {
                        acctToAllLeafMap.computeIfAbsent(acctId, k -> new HashSet<>(8)).add(id);
                    }
                }
            }
        }
        Set<Long> allIds = new HashSet<>(acctIds);
        for (Long acctId : acctIds) {
            // computeIfAbsent stores the singleton self-set, so every requested account has an
            // entry in both maps afterwards.
            allIds.addAll(acctToDirectLeafMap.computeIfAbsent(acctId, k -> new HashSet<>(Collections.singleton(acctId))));
            allIds.addAll(acctToAllLeafMap.computeIfAbsent(acctId, k -> new HashSet<>(Collections.singleton(acctId))));
        }
        if (allIds.isEmpty()) {
            return;
        }
        // The check item join can return one row per check item. Flex fields therefore accumulate
        // into a set, and putIfAbsent keeps a null from overwriting a set that is already filled.
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview",
                "id, masterid, checkitementry.asstactitem.flexfield flexfield", new QFilter[]{new QFilter("id", QCP.in, allIds)}, null)) {
            long id = row.getLong("id");
            acctIdToMasterIdMap.put(id, row.getLong("masterid"));
            String flex = row.getString("flexfield");
            if (flex == null) {
                acctToFlexsMap.putIfAbsent(id, null);
            } else {
                Set<String> flexs = acctToFlexsMap.get(id);
                if (flexs == null) {
                    acctToFlexsMap.put(id, flexs = new HashSet<>(4));
                }
                flexs.add(flex);
            }
        }
    }

    /**
     * Maps assist type numbers to flex fields, value numbers and ranges to value ids (text assists
     * keep their numbers), and loads each flex's hg rows into the quick-search instance.
     */
    private void queryAssists(Map<String, Set<String>> assistValNumbers, Map<String, Set<String>> assistRanges) {
        Set<String> assistNumbers = new HashSet<>(assistValNumbers.keySet());
        assistNumbers.addAll(assistRanges.keySet());
        if (assistNumbers.isEmpty()) {
            return;
        }
        Map<String, String> numberToEntity = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype",
                "number, valuetype, valuesource, flexfield", new QFilter[]{new QFilter("number", QCP.in, assistNumbers)}, null)) {
            String number = row.getString("number");
            String valueType = row.getString("valuetype");
            // Value type 3 has no entity (text), value type 2 uses bos_assistantdata_detail, and
            // any other type uses the entity named in valuesource.
            String entityId = "3".equals(valueType) ? null
                    : "2".equals(valueType) ? "bos_assistantdata_detail" : row.getString("valuesource");
            assistToFlexMap.put(number, row.getString("flexfield"));
            flexToAssistEntityMap.put(row.getString("flexfield"), entityId == null ? ASSISTTXT : ASSISTBD);
            numberToEntity.put(number, entityId);
        }
        for (Map.Entry<String, Set<String>> entry : assistValNumbers.entrySet()) {
            String entityId = numberToEntity.get(entry.getKey());
            // Text assists keep each value as its own number. Assist numbers not found in
            // bd_asstacttype also have no entity and are treated the same way.
            if (entityId == null) {
                entry.getValue().forEach(v -> assistValNumberToObjMap.put(entry.getKey() + "*" + v, v));
                continue;
            }
            // Numbers that do not resolve add no entry, so a lookup with them finds nothing.
            ReClassUtils.numbersToIds(entityId, entry.getValue(), null)
                    .forEach((number, id) -> assistValNumberToObjMap.put(entry.getKey() + "*" + number, id));
        }
        for (Map.Entry<String, Set<String>> entry : assistRanges.entrySet()) {
            String entityId = numberToEntity.get(entry.getKey());
            // Ranges of text or unknown assists are skipped. Unlike account ranges, matches here
            // are not filtered by length.
            if (entityId == null) {
                continue;
            }
            for (String range : entry.getValue()) {
                String[] bounds = range.replace("[", "").replace("]", "").split(",");
                if (bounds.length != 2) {
                    continue;
                }
                Set<Object> ids = new HashSet<>(8);
                for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), entityId, "id",
                        new QFilter[]{new QFilter("number", QCP.large_equals, bounds[0]),
                                new QFilter("number", QCP.less_equals, bounds[1])}, null)) {
                    ids.add(row.getLong("id"));
                }
                assistValRangeNumberToObjsMap.put(entry.getKey() + "*" + range, ids);
            }
        }
        // Each distinct flex is loaded once, with its assval column aliased to the flex name.
        for (String flex : new HashSet<>(assistToFlexMap.values())) {
            List<QFilter> filters = new ArrayList<>(1);
            filters.add(new QFilter("asstype", QCP.equals, flex));
            assistQuickSearchInstance.initInvolve(flex,
                    ReClassUtils.queryDataSet(flexToAssistEntityMap.get(flex), "hg, assval " + flex, filters));
        }
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public Map<String, String> getErrorInfoMap() {
        return errorInfoMap;
    }

    public void setErrorInfoMap(Map<String, String> errorInfoMap) {
        this.errorInfoMap = errorInfoMap;
    }

    public Map<String, Long> getCurrencyNumberToIdsMap() {
        return currencyNumberToIdsMap;
    }

    public Map<String, Long> getPeriodIdsMap() {
        return periodIdsMap;
    }

    /**
     * The getters return these fields themselves, so callers share the maps with this instance.
     */
    public Map<String, Long> getAcctNumberToIdsMap() {
        return acctNumberToIdsMap;
    }

    public Map<String, String> getAcctNumberToDcMap() {
        return acctNumberToDcMap;
    }

    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        return acctRangeKeyToIdsMap;
    }

    public Map<String, String> getAcctRangeKeyToDcMap() {
        return acctRangeKeyToDcMap;
    }

    public Map<Long, Long> getAcctIdToMasterIdMap() {
        return acctIdToMasterIdMap;
    }

    public Map<Long, Set<Long>> getAcctToDirectLeafMap() {
        return acctToDirectLeafMap;
    }

    public Map<Long, Set<Long>> getAcctToAllLeafMap() {
        return acctToAllLeafMap;
    }

    public Map<Long, Set<String>> getAcctToFlexsMap() {
        return acctToFlexsMap;
    }

    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }

    public Map<String, String> getFlexToAssistEntityMap() {
        return flexToAssistEntityMap;
    }

    public Map<String, Object> getassistValNumberToObjMap() {
        return assistValNumberToObjMap;
    }

    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        return assistValRangeNumberToObjsMap;
    }

    public AssitQuickSearchDs getAssistQuickSearchInstance() {
        return assistQuickSearchInstance;
    }
}
