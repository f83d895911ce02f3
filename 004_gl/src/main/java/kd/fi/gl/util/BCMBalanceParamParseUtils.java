/*
 * Turns a batch of reclassification fetch formulas into one value or one error message per formula
 * key, reading general ledger balances for each organization and book type that the formulas name.
 * parseParam first groups the formulas by their org/book pair. For each pair it resolves ids
 * through ReClassNumberIDParam, runs one balance query per distinct key of flag and period id
 * (dealBalQueryCondition, then getBalByReClass), and reads the resulting datasets through an
 * AccountQuickSearchDs. Each formula of that book is then parsed into accounts and assist values,
 * acctReClass maps its accounts to leaf accounts and an aggregation style by reclassification
 * mode, and dealBalByReClass filters, joins, groups and unions the balances before the fetch-type
 * column is summed. The current org, book type and account table ids live in instance fields that
 * are overwritten per book and read by checkBook and getBalByReClass, so they must be assigned
 * before those calls.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.exception.BOSException;

public class BCMBalanceParamParseUtils {

    // 损益类总账收入、支出类
    private static final List<String> SUBPLFETCHTYPE = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            // Fetch types listed here give a balance key starting with "true,", which
            // getBalByReClass turns into a query with substractPL set; every other code gives
            // "false,". Both the L-prefixed and plain forms are listed, so the check matches
            // whether or not the prefix has been stripped.
            add("SY");
            add("SL");
            add("LSY");
            add("LSL");
        }
    };
    // 取总账的
    private static final List<String> BALFETCHTYPE = new ArrayList<String>() {
        private static final long serialVersionUID = 2L;

        {
            // Fetch types in this list send a formula's accounts through acctReClass, where the
            // reclassification mode picks leaf accounts and an aggregation style; for a code
            // outside the list, each formula account maps to a set holding only itself, with style
            // 2.
            add("JFCY");
            add("DFCY");
            add("JC");
            add("DC");
            add("JY");
            add("DY");
            add("LJFCY");
            add("LDFCY");
            add("LJC");
            add("LDC");
            add("LJY");
            add("LDY");
        }
    };
    private static final Log log = LogFactory.getLog(BCMBalanceParamParseUtils.class);

    /**
     * Ids of the org, book type and account table of the book being processed; parseParam
     * overwrites them at the start of each book, checkBook treats 0 as not found, and
     * getBalByReClass passes them to the balance query.
     */
    private long acctOrgId;
    private long bookTypeId;
    private long acctTableId;

    /**
     * Logs the report parameters, then the formula map in chunks. Entries are appended to a
     * builder and a numbered chunk is flushed once the counter passes 100: the counter starts at
     * 1, so the first chunk holds 101 entries, and it restarts at 0, so later chunks hold 102.
     * What is left is logged after the loop.
     */
    private void printLog(ReClassParam reClassParam) {
        log.info("ACCT重分类取数，报表参数：" + reClassParam.getAcctReClass() + ",组织编码：" + reClassParam.getOrgNumber()
                + ",期间：" + reClassParam.getPeriod());
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();

        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // 超过1000条不输出公式明细
        if (paramMap.size() > 1000) {
            // The builder is still empty here, so with more than 1000 formulas only the label is
            // written.
            log.info("ACCT重分类公式：" + logBuilder);
            return;
        }

        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (logCount > 100) {
                logBuilder.append(entry);
                log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
                logBuilder = new StringBuilder();
                logIndex++;
                logCount = 0;
                continue;
            }
            logBuilder.append(entry);
            logCount++;
        }
        // logIndex still 1 means no chunk was flushed, so the whole map goes out as one unnumbered
        // line; an empty map logs the label alone.
        if (logIndex == 1) {
            log.info("ACCT重分类公式：" + logBuilder);
        } else {
            log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
        }
    }

    /**
     * Returns a map keyed by formula key whose values hold "v" (a BigDecimal sum, 0L when no
     * balance dataset was built, or an error text) and "type" (1 for a value, -1 for an error).
     * Any exception that escapes the per-formula handler, including the two parameter checks
     * below, is logged and rethrown wrapped in BOSException.
     */
    public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {
        try {
            Map<String, Object> commMap = reClassParam.getCommParamMap();
            // An absent or empty common parameter map stops the whole fetch before any logging or
            // query.
            if (commMap == null || commMap.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("取数参数为空", "BCMBalanceParamParseUtils_0",
                        "fi-gl-mservice", new Object[0]));
            }
            this.printLog(reClassParam);
            String comOrgNumber = reClassParam.getOrgNumber();
            // Every book type whose accounttype is 1 is loaded into a HashMap, so when several
            // exist, the one taken below depends on hash iteration order, not on query order.
            Map<String, Long> mainBookTypeMap = this.getMainBookType();
            String mainBookTypeNumber = "";
            if (mainBookTypeMap.size() > 0) {
                mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();// 取第一个
            }
            // Formulas with a blank book type default to this number, so nothing can run without a
            // main book type.
            if (StringUtils.isBlank(mainBookTypeNumber)) {
                throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型", "BCMBalanceParamParseUtils_1",
                        "fi-gl-mservice", new Object[0]));
            }
            int comFy = reClassParam.getFy();
            int comPeriod = reClassParam.getPeriod();
            int acctReClass = reClassParam.getAcctReClass();
            Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
            // Distinct "org,booktype" strings; the loop below makes one pass per book, and each
            // pass issues its own balance queries.
            Set<String> bookStrSet = this.getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber);
            Map<String, Map<String, Object>> resultMap = new HashMap<>(paramMap.size());

            for (String bookStr : bookStrSet) {
                // Holds the ids and lookup maps for this book (org, book type, account table,
                // periods, currencies, accounts, assist values) and an error map that is copied
                // into resultMap after the formula loop.
                ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(mainBookTypeNumber, reClassParam, bookStr);

                // 取出当前账簿的组织、账簿等信息
                this.acctOrgId = numberIDParam.getOrgId();
                this.bookTypeId = numberIDParam.getBookTypeId();
                this.acctTableId = numberIDParam.getAcctTableId();
                // checkBook and getBalByReClass read the three fields just assigned, so this order
                // matters; a non-empty message means the book could not be resolved, and every
                // formula of the book receives that message.
                String bookErrorMessage = this.checkBook(bookStr);
                // One DataSet per balance key; when any of the three ids is 0,
                // dealBalQueryCondition builds no conditions and the map is empty.
                Map<String, DataSet> keyBalSetMap = this.getBalByReClass(paramMap, comFy, comPeriod, numberIDParam,
                        comOrgNumber, mainBookTypeNumber);
                // 用于获取定制余额集合的对象
                try (AccountQuickSearchDs accountQuickSearchInstance = new AccountQuickSearchDs(keyBalSetMap);) {
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        try {
                            String acctKeyId = entry.getKey();
                            // Each formula value is a list read by position: 0 org number, 1 book
                            // type number, 2 account and assist text, 3 fetch type, 4 year, 5
                            // period, 6 currency number.
                            List<String> paramFields = (List<String>) entry.getValue();
                            String tmpOrgNumber = paramFields.get(0);
                            if (StringUtils.isBlank(tmpOrgNumber)) {
                                tmpOrgNumber = comOrgNumber;
                            }
                            String tmpBookTypeNumber = paramFields.get(1);
                            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                                tmpBookTypeNumber = mainBookTypeNumber;
                            }
                            // 跳过非当前账簿公式
                            if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber)) {
                                // Formulas of other books are handled in their own pass; org and
                                // book type are defaulted exactly as in getBookStrSet, so each
                                // formula matches exactly one book.
                                continue;
                            }
                            if (!StringUtils.isEmpty(bookErrorMessage)) {
                                // A book-level error is written for each formula of the book and
                                // replaces any earlier entry for that key.
                                this.setErrorMessage(resultMap, bookErrorMessage, entry.getKey());
                                continue;
                            }
                            // 科目及核算维度
                            String acctToAssistList = paramFields.get(2);
                            // t1 is the direction of the formula's accounts and t2 maps each
                            // resolved account id to the formula's assist values; parse problems
                            // go to the error map rather than stopping here.
                            Tuple2<String, Map<Long, Map<String, Set<Object>>>> tuple = this.parseAcctAssistList(
                                    acctToAssistList, numberIDParam, acctKeyId);
                            String fetchType = paramFields.get(3);
                            if (StringUtils.isBlank(fetchType)) {
                                this.setErrorMessage(resultMap,
                                        ResManager.loadKDString("取数类型不能为空", "BCMBalanceParamParseUtils_2",
                                                "fi-gl-mservice", new Object[0]),
                                        entry.getKey());
                                continue;
                            }
                            boolean isLocal = false;
                            // Upper-cased with a fixed locale so the code compares the same
                            // whatever the default locale.
                            fetchType = fetchType.toUpperCase(Locale.ENGLISH);
                            // Looked up first in the balance mapping, then in the acct mapping of
                            // BCMAcctFiled; the first non-blank value is the field expression to
                            // sum.
                            String fetchTypeField = (String) BCMAcctFiled.getFetchTypeBalance().get(fetchType);
                            if (StringUtils.isBlank(fetchTypeField)) {
                                fetchTypeField = (String) BCMAcctFiled.getFetchTypeAcct().get(fetchType);
                            }
                            // For a code that is in neither map but whose tail after L is,
                            // fetchType becomes that tail and isLocal becomes true, which later
                            // blocks the local-to-for rewrite.
                            if (StringUtils.isBlank(fetchTypeField) && fetchType.startsWith("L")) {
                                fetchType = fetchType.substring(1, fetchType.length());
                                fetchTypeField = (String) BCMAcctFiled.getFetchTypeBalance().get(fetchType);
                                if (StringUtils.isBlank(fetchTypeField)) {
                                    fetchTypeField = (String) BCMAcctFiled.getFetchTypeAcct().get(fetchType);
                                }
                                isLocal = !StringUtils.isBlank(fetchTypeField);
                            }
                            if (StringUtils.isBlank(fetchTypeField)) {
                                // Unsupported codes store a message built from the code and the
                                // formula key.
                                this.setErrorMessage(resultMap,
                                        String.format(
                                                "%1$s%2$s%3$s%4$s",
                                                ResManager.loadKDString("目前不支持： ", "BCMBalanceParamParseUtils_3",
                                                        "fi-gl-mservice", new Object[0]),
                                                fetchType,
                                                ResManager.loadKDString(" 取数类型", "BCMBalanceParamParseUtils_4",
                                                        "fi-gl-mservice", new Object[0]),
                                                entry.getKey()), entry.getKey());
                                continue;
                            }
                            // 期间
                            int periodNumber = numberIDParam.dealPeriod(paramFields.get(5), comPeriod);
                            // The year is resolved after the period because dealYear takes the
                            // resolved period number as an input.
                            int fy = numberIDParam.dealYear(paramFields.get(4), comFy, periodNumber);
                            Long periodId = null;
                            // Period numbers of -12 and below skip this branch and get the range
                            // message in the else below; a missing "fy,period" entry in
                            // getPeriodIdsMap gets its own message.
                            if (periodNumber > -12) {
                                periodId = (Long) numberIDParam.getPeriodIdsMap().get(fy + "," + periodNumber);
                                if (periodId == null) {
                                    this.setErrorMessage(
                                            resultMap,
                                            ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确",
                                                    "BCMBalanceParamParseUtils_6", "fi-gl-mservice", new Object[0]),
                                            entry.getKey());
                                    continue;
                                }
                                // 币别
                                String currencyNumber = paramFields.get(6);
                                // 0 means no currency filter; a blank number and a number absent
                                // from the currency map both leave it at 0.
                                long currencyId = 0L;
                                if (!StringUtils.isBlank(currencyNumber)) {
                                    currencyId =
                                            numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0L
                                                    : (Long) numberIDParam.getCurrencyNumberToIdsMap().get(
                                                    currencyNumber);
                                }
                                // Built the same way as in dealBalQueryCondition, so it selects
                                // the dataset that was queried for this formula's flag and period
                                // id.
                                final String key = (SUBPLFETCHTYPE.contains(fetchType) ? "true," : "false,") + periodId;
                                // 区别原币和本位币
                                if (currencyId != 0L && isLocal == false) {
                                    // With a currency given and no L-prefix resolution, the
                                    // expression switches from the local columns to the for
                                    // columns by text replacement; for example, a field naming
                                    // endlocal would read endfor.
                                    fetchTypeField = fetchTypeField.replace("local", "for");
                                }
                                // 核算维度聚合方式1:按科目汇总，2：直接使用，3：按科目[核算维度]汇总
                                Map<Long, Integer> acctToAssistStyleMap = new HashMap<>();
                                // Account id to aggregation style (see the comment above) and to
                                // the leaf account ids whose balances stand for it; both are
                                // filled below and read by dealBalByReClass.
                                Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>();// 重分类科目
                                Set<Long> thirdStyleAcctIds = new HashSet<>();
                                Map<Long, Map<String, Set<Object>>> thirdAcctToAssistMap = new HashMap<>();
                                String isAccountSum = "1";// 科目处理1：手工汇总科目；0：移除科目，其他重分类时替换成#dc
                                // 分录的不需要科目-借贷方向的group by
                                if (!BALFETCHTYPE.contains(fetchType)) {
                                    // Accounts of non-BALFETCHTYPE codes are used as given: each
                                    // maps to itself with style 2, so any assist values from the
                                    // formula are joined directly.
                                    Set<Long> acctIds = ((Map<Long, Map<String, Set<Object>>>) tuple.t2).keySet();
                                    for (Long acctId : acctIds) {
                                        acctToAssistStyleMap.put(acctId, 2);
                                        Set<Long> leafAcctIds = new HashSet<>();
                                        leafAcctIds.add(acctId);
                                        acctToRCAcctIdsMap.put(acctId, leafAcctIds);
                                    }
                                } else {
                                    // Fills both maps according to the reclassification mode and
                                    // returns "0" only for mode 1, which makes the later steps
                                    // drop account and dc from the grouping and add a literal dc
                                    // column.
                                    isAccountSum =
                                            this.acctReClass(acctReClass, (Map<Long, Map<String, Set<Object>>>) tuple.t2,
                                                    acctToAssistStyleMap, acctToRCAcctIdsMap, thirdAcctToAssistMap, isAccountSum,
                                                    numberIDParam);
                                }
                                // 找不到科目
                                if (acctToAssistStyleMap.isEmpty()) {
                                    // No mapped account means no account id survived parsing; the
                                    // message goes to the book's error map, which is written to
                                    // resultMap after the loop.
                                    Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                                    errorInfoMap
                                            .put(entry.getKey(), ResManager.loadKDString("公式的科目可能没分配权限",
                                                    "BCMBalanceParamParseUtils_7", "fi-gl-mservice", new Object[0]));
                                    numberIDParam.setErrorInfoMap(errorInfoMap);
                                    continue;
                                }
                                // 按重分类规则汇总余额
                                DataSet bcmBalSet =
                                        this.dealBalByReClass((Map<Long, Map<String, Set<Object>>>) tuple.t2, acctToAssistStyleMap,
                                                acctToRCAcctIdsMap, thirdStyleAcctIds, thirdAcctToAssistMap,
                                                accountQuickSearchInstance, isAccountSum, numberIDParam, acctReClass, key,
                                                currencyId);
                                // Created on first use, so the key always has a map even if no row
                                // carries a value.
                                Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e -> new HashMap<>());
                                if (Objects.nonNull(bcmBalSet)) {
                                    if ("0".equals(isAccountSum)) {
                                        // tuple.t1 is quoted as a string literal, so a null
                                        // direction becomes the text null.
                                        bcmBalSet = bcmBalSet.addField("'" + (String) tuple.t1 + "'", "dc");// dc要赋直，对应key科目的借贷方向
                                    }
                                    // 汇总取数字段
                                    bcmBalSet = bcmBalSet.select(fetchTypeField).groupBy().sum(fetchType).finish();
                                    // The loop reads the summed column named by the fetch type
                                    // code; a null sum leaves the map untouched, and further
                                    // non-null rows are added to the first value.
                                    for (Row row : bcmBalSet) {
                                        BigDecimal value = row.getBigDecimal(fetchType);
                                        if (value != null) {
                                            if (acctValMap.isEmpty()) {
                                                acctValMap.put("v", value);
                                                acctValMap.put("type", 1);
                                            } else {
                                                BigDecimal cur = (BigDecimal) acctValMap.get("v");
                                                if (cur != null) {
                                                    acctValMap.put("v", cur.add(value));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // When no dataset was built, because every account was
                                    // skipped, the result still counts as a value: 0 as a Long,
                                    // not a BigDecimal.
                                    acctValMap.put("v", 0L);
                                    acctValMap.put("type", 1);
                                }
                            } else {
                                // Reached for period numbers of -12 and below.
                                this.setErrorMessage(resultMap,
                                        ResManager.loadKDString("期间负数不能小于-12", "BCMBalanceParamParseUtils_5",
                                                "fi-gl-mservice", new Object[0]),
                                        entry.getKey());
                            }

                        } catch (Exception e) {
                            // A failure inside one formula is logged and stored only for that key,
                            // so the remaining formulas of the book still run.
                            log.error(String.format("重分类取数公式异常信息：, 当前参数: %s, ErrMsg: %s", entry, e.getMessage()), e);
                            Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                            errorInfoMap.put(entry.getKey(), GLUtil.printError(e));
                        }
                    }
                }

                // Book-level errors collected while building queries, parsing and looping are
                // copied last, overwriting v and type for their keys with the message and -1.
                Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                for (Map.Entry<String, String> entry : errorInfoMap.entrySet()) {
                    String acctKeyId = entry.getKey();
                    Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e -> new HashMap<>());
                    acctValMap.put("v", entry.getValue());
                    acctValMap.put("type", -1);// -1错误
                }
            }

            return resultMap;
        } catch (Exception e1) {
            // Failures outside the per-formula handler, such as the two parameter checks or a
            // balance query error, abort the whole call.
            log.info("重分类取数异常信息：" + GLUtil.printError(e1));
            throw new BOSException(e1);
        }
    }

    /**
     * Replaces the whole entry for the key with an error map: the message is passed as the default
     * text of a resource lookup, and type -1 marks it as an error, the same shape parseParam uses
     * for book-level errors.
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, String errorMessage, String key) {
        Map<String, Object> map = new HashMap<>();
        map.put("v",
                ResManager.loadKDString(errorMessage, "BCMBalanceParamParseUtils",
                        "BCMBalanceParamParseUtils_8", new Object[0]));
        map.put("type", -1);
        resultMap.put(key, map);
    }

    /**
     * Returns the first missing-id message for the book, checking org, then book type, then
     * account table, or an empty string when all three fields are non-zero. bookStr must contain a
     * comma, as getBookStrSet builds it; otherwise index 1 does not exist.
     */
    private String checkBook(String bookStr) {
        String bookErrorMessage = "";
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        String bookTypeNumber = orgBookTypes[1];
        if (this.acctOrgId == 0L) {
            bookErrorMessage = String.format("%1$s%2$s%3$s", ResManager.loadKDString("组织编码:", "BCMBalanceParamParseUtils_9",
                    "fi-gl-mservice", new Object[0]), orgNumber, ResManager.loadKDString("，找不到对应组织信息;",
                    "BCMBalanceParamParseUtils_10",
                    "fi-gl-mservice", new Object[0]));
        } else if (this.bookTypeId == 0L) {
            bookErrorMessage = String.format("%1$s%2$s%3$s",
                    ResManager.loadKDString("账簿类型编码:", "BCMBalanceParamParseUtils_11", "fi-gl-mservice", new Object[0]),
                    bookTypeNumber, ResManager.loadKDString("，找不到对应组织信息;", "BCMBalanceParamParseUtils_10",
                            "fi-gl-mservice", new Object[0]));
        } else if (this.acctTableId == 0L) {
            bookErrorMessage = String.format("%1$s%2$s%3$s%4$s%5$s",
                    ResManager.loadKDString("组织", "BCMBalanceParamParseUtils_12", "fi-gl-mservice", new Object[0]),
                    orgNumber,
                    ResManager.loadKDString("和账簿类型", "BCMBalanceParamParseUtils_13",
                            "fi-gl-mservice", new Object[0]),
                    bookTypeNumber,
                    ResManager.loadKDString("未建立账簿;", "BCMBalanceParamParseUtils_14",
                            "fi-gl-mservice", new Object[0]));
        }

        return bookErrorMessage;
    }

    /**
     * Collects the distinct books the formulas address. For example, formulas with org "" and org
     * "X", both with a blank book type, under report org "R" and main type "M" give {"R,M",
     * "X,M"}; duplicates collapse in the set.
     */
    private Set<String> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber,
                                      String comOrgNumber) {
        Set<String> bookStrSet = new HashSet<>(paramMap.size());

        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            List<String> paramFields = (List<String>) entry.getValue();

            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                tmpOrgNumber = comOrgNumber;
            }

            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                tmpBookTypeNumber = comBookTypeNumber;
            }

            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber;
            bookStrSet.add(bookStr);
        }

        return bookStrSet;
    }

    /**
     * Maps number to id for book types with accounttype 1; a repeated number keeps the id of the
     * last row read.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>();
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);

        // 查主账簿类型
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }

        return numberToIdMap;
    }

    /**
     * 遍历每个单元格公式，将各种ID维度分别放到各自map中
     */
    private Map<String, Map<String, Set<Long>>> dealBalQueryCondition(Map<String, Object> paramMap, int comFy,
                                                                     int comPeriod, ReClassNumberIDParam numberIDParam, String comOrgNumber, String comBookTypeNumber) {
        // 按取数key分组的查询条件
        Map<String, Map<String, Set<Long>>> balMap = new HashMap<>(paramMap.size());

        // Builds the balance query conditions for the current book, keyed by "true," or "false,"
        // plus period id; each value holds "acctIds", the union of the accounts of every formula
        // sharing that key, and "currencyIds". When the org, book type or account table id is 0,
        // nothing is built and checkBook's message is reported instead.
        Map<String, Long> periodIdMap = numberIDParam.getPeriodIdsMap();
        Map<String, Long> currencyNumberToIdsMap = numberIDParam.getCurrencyNumberToIdsMap();
        if (numberIDParam.getOrgId() != 0 && numberIDParam.getBookTypeId() != 0 && numberIDParam.getAcctTableId() != 0) {
            for (Entry<String, Object> entry : paramMap.entrySet()) {
                List<String> paramFields = (List<String>) entry.getValue();
                String tmpOrgNumber = paramFields.get(0);
                // 组织为空时默认报表组织
                if (StringUtils.isBlank(tmpOrgNumber)) {
                    tmpOrgNumber = comOrgNumber;
                }

                String tmpBookTypeNumber = paramFields.get(1);
                // 账簿
                if (StringUtils.isBlank(tmpBookTypeNumber)) {
                    tmpBookTypeNumber = comBookTypeNumber;
                }

                // Only formulas whose defaulted org and book type equal this book's numbers
                // contribute, matching the filter in parseParam.
                String curOrgBook = numberIDParam.getOrgNumber() + "," + numberIDParam.getBookTypeNumber();
                String tmpOrgBook = tmpOrgNumber + "," + tmpBookTypeNumber;
                if (!(curOrgBook.equals(tmpOrgBook))) {
                    // 只处理当前账簿的公式
                    continue;
                }

                // 科目
                String acctToAssistList = paramFields.get(2);
                // Parsed again later in parseParam; parsing here can already add errors, such as
                // an empty account list, to the error map.
                Tuple2<String, Map<Long, Map<String, Set<Object>>>> tuple2 = this.parseAcctAssistList(
                        acctToAssistList, numberIDParam, entry.getKey());

                Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = (Map<Long, Map<String, Set<Object>>>) tuple2.t2;

                // 期间
                int periodNumber = numberIDParam.dealPeriod(paramFields.get(5), comPeriod);
                int fy = numberIDParam.dealYear(paramFields.get(4), comFy, periodNumber);
                Long periodId = null;
                // Period numbers of -12 and below are never looked up: -13 gets the below -12
                // message, while -12 itself is not below -12 and gets the period-does-not-exist
                // message.
                if (periodNumber > -12) {
                    periodId = (Long) periodIdMap.get(fy + "," + periodNumber);
                }

                // periodId为空表示期间或年度不存在
                if (periodId == null) {
                    Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                    if (periodNumber < -12) {
                        errorInfoMap.put(entry.getKey(),
                                ResManager.loadKDString("期间负数不能小于-12", "BCMBalanceParamParseUtils_5",
                                        "fi-gl-mservice", new Object[0]));
                    } else {
                        errorInfoMap.put(
                                entry.getKey(),
                                ResManager.loadKDString("公式的期间不存在", "BCMBalanceParamParseUtils_15",
                                        "fi-gl-mservice", new Object[0]));
                    }

                    numberIDParam.setErrorInfoMap(errorInfoMap);
                    // Formulas without a period id add nothing to balMap, so a key exists only
                    // when at least one formula resolved its period.
                    continue;
                }
                // 币别
                String currencyNumber = paramFields.get(6);
                // The currency number is looked up even when blank; a missing entry gives 0.
                long currencyId = currencyNumberToIdsMap.get(currencyNumber) == null ? 0
                        : (Long) currencyNumberToIdsMap.get(currencyNumber);
                String fetchType = paramFields.get(3);
                // For example, an SY formula in period id 100 gives "true,100" and a JC formula in
                // the same period gives "false,100"; getBalByReClass splits the key back at the
                // comma.
                String key = "false,";
                // 损益类总账收入、支出类
                if (SUBPLFETCHTYPE.contains(fetchType)) {
                    key = "true,";
                }
                key += periodId;

                // Formulas sharing a key share one condition map, so their account ids merge and a
                // single query serves them all.
                Map<String, Set<Long>> currencyAcctMap = balMap.get(key) == null ? new HashMap<>() : balMap
                        .get(key);

                Set<Long> currencyIds = null;
                if (balMap.get(key) != null && currencyAcctMap.get("currencyIds") != null) {
                    currencyIds = currencyAcctMap.get("currencyIds") == null ? new HashSet<>() : currencyAcctMap
                            .get("currencyIds");
                    currencyIds.add(currencyId);
                }
                currencyAcctMap.put("currencyIds", currencyIds);
                Set<Long> paramAcctIds = acctIdToAssistMap.keySet();
                Set<Long> acctIds = currencyAcctMap.get("acctIds") == null ? new HashSet<>() : currencyAcctMap
                        .get("acctIds");
                acctIds.addAll(paramAcctIds);
                currencyAcctMap.put("acctIds", acctIds);
                // Reported only when no formula under this key has resolved any account so far.
                if (acctIds.isEmpty()) {
                    Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                    errorInfoMap.put(
                            entry.getKey(),
                            String.format(
                                    ResManager.loadKDString("组织%1$sBCMBalanceParamParseUtils_16%2$s的余额取数找不到科目", "BCMBalanceParamParseUtils_8",
                                            "fi-gl-mservice", new Object[0]), tmpOrgNumber, tmpBookTypeNumber));
                    numberIDParam.setErrorInfoMap(errorInfoMap);
                }

                balMap.put(key, currencyAcctMap);
            }

            return balMap;
        } else {
            return balMap;
        }
    }

    /**
     * 通过重分类规则汇总科目余额
     */
    private DataSet dealBalByReClass(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
                                     Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap, Set<Long> thirdStyleAcctIds,
                                     Map<Long, Map<String, Set<Object>>> thirdAcctToFlexsMap, AccountQuickSearchDs accountQuickSearchInstance,
                                     String isAccountSum, ReClassNumberIDParam numberIDParam, int acctReclass, String dataKey, long currencyFilterId) {
        // Builds one dataset for a formula: for each formula account, the balances of its leaf
        // accounts are read, shaped by the account's aggregation style and unioned; returns null
        // when every account is skipped. Columns missing on one side are filled with 0, or '0' for
        // dc, and each new piece is reordered to the accumulated column order before the union.
        DataSet bcmBalSet = null;
        // 科目重分类，一个公式拼装的sql，就是科目余额一，科目余额二，union all,科目余额n有完全一样的字段
        for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
            // 循环当前科目
            long acctId = entry.getKey();
            Set<Long> leafAcctIds = acctToRCAcctIdsMap.get(acctId);
            // 重分类后的科目
            if (leafAcctIds == null || leafAcctIds.isEmpty()) {
                // An account mapped to no leaf accounts contributes nothing.
                continue;
            }
            // 当前科目所对应的末级科目masterid
            Set<Long> masterSet = this.acctIdsToMasterIds(leafAcctIds, numberIDParam);
            // Balances are filtered from the dataset cached under dataKey by the leaf master ids
            // and the currency; an empty Optional skips the account.
            Optional<DataSet> acctBalSetOpt = accountQuickSearchInstance.rebuildDatasetByFilter(dataKey, masterSet, currencyFilterId);
            if (!acctBalSetOpt.isPresent()) {
                continue;
            }

            DataSet acctBalSet = acctBalSetOpt.get();
            // 当前范围 的核算项组合id
            Set<Long> availableHgIds = accountQuickSearchInstance.getAvailableHgIds(dataKey, masterSet, currencyFilterId);
            // Amount fields are summed and the others are kept for the join's select list; the
            // split is by column-name suffix, see getSetAmountFields.
            List<String> amountFields = new ArrayList<>();
            List<String> noAmountFields = new ArrayList<>();

            List<String> balAllFields = new ArrayList<>();
            // 获取余额字段 非金额和数量的单独放置
            this.getSetAmountFields(acctBalSet, amountFields, noAmountFields);
            balAllFields.addAll(amountFields);
            balAllFields.addAll(noAmountFields);
            // Unboxing needs a style for every account in acctIdToAssistMap; acctReClass and the
            // non-BALFETCHTYPE branch set one for each account they visit.
            int assistStyle = acctToAssistStyleMap.get(acctId);

            // A fresh set per account, because styles 2 and 3 add fields to it or remove fields
            // from it.
            Set<String> groupByFields = this.getGroupByFields();
            // Style 1 groups only by org, booktype, account, dc and measureunit, so balances of
            // different assist groups and currencies under one account fall into one row.
            if (1 == assistStyle) {
                // 1：按科目汇总
                acctBalSet = this.balSum(acctBalSet, amountFields, groupByFields);

            } else if (2 == assistStyle) {
                // 2：直接使用，要处理和用户选择的核算维度数据的join
                Map<String, Set<Object>> flexToIdsMap = entry.getValue();
                // An empty assist map leaves the balances ungrouped, row for row as read.
                if (flexToIdsMap != null && !flexToIdsMap.isEmpty()) {
                    // Null means at least one assist field has no usable value or no assist group
                    // id is available, so the account is dropped.
                    DataSet assistSet = this.dealAssistSet(flexToIdsMap, numberIDParam, availableHgIds);
                    if (assistSet == null) {
                        // 确认核算项不存在
                        acctBalSet.close();
                        continue;
                    }
                    List<String> assistFields = this.getFieldsBySet(assistSet);
                    // hg is removed because it is the join key and is already among the balance
                    // columns.
                    assistFields.removeIf(x -> x.equals("hg"));
                    acctBalSet = acctBalSet.join(assistSet, JoinType.INNER).on("hg", "hg")
                            .select(balAllFields.toArray(new String[0]), assistFields.toArray(new String[0])).finish();
                    // An empty join result drops the account.
                    if (!acctBalSet.hasNext()) {
                        assistSet.close();
                        continue;
                    }
                    // In modes 4 and 5 the assist columns only filter the rows and do not split
                    // the sums.
                    if (!(acctReclass == 4 || acctReclass == 5)) {
                        groupByFields.addAll(assistFields);
                    }
                    // 移除科目以及dc
                    if ("0".equals(isAccountSum)) {
                        // With isAccountSum "0" (mode 1), rows of different accounts and
                        // directions merge; parseParam adds a single dc column afterwards.
                        groupByFields.removeIf(x -> x.equals("account"));
                        groupByFields.removeIf(x -> x.equals("dc"));
                    }
                    acctBalSet = this.balSum(acctBalSet, amountFields, groupByFields);
                }

            } else if (3 == assistStyle) {
                // 3：按科目[核算维度]汇总
                groupByFields.add("hg");
                // Style 3 keeps one row per account, direction, unit and assist group id.
                acctBalSet = this.balSum(acctBalSet, amountFields, groupByFields);
            }
            if (bcmBalSet != null && acctBalSet != null) {
                // For example, if the union so far has a flex column that the new piece lacks, the
                // piece gets it as 0, and a column only the piece has is added to the union as 0.
                List<String> acctMoreFields = this.getFieldsBySet(acctBalSet);
                acctMoreFields.removeAll(this.getFieldsBySet(bcmBalSet));
                List<String> bcmMoreFields = this.getFieldsBySet(bcmBalSet);
                bcmMoreFields.removeAll(this.getFieldsBySet(acctBalSet));
                for (String field : acctMoreFields) {
                    // select一个字段时要注意类型，字符串要加''
                    if (field.equals("dc")) {
                        bcmBalSet = bcmBalSet.addField("'0'", field);
                    } else {
                        bcmBalSet = bcmBalSet.addField("0", field);
                    }
                }
                for (String field : bcmMoreFields) {
                    if (field.equals("dc")) {
                        acctBalSet = acctBalSet.addField("'0'", field);
                    } else {
                        acctBalSet = acctBalSet.addField("0", field);
                    }
                }
                // 统一列头
                List<String> selectField = this.getFieldsBySet(bcmBalSet);
                // Reorders the new piece to the accumulated column order before the union.
                acctBalSet = acctBalSet.select(selectField.toArray(new String[0]));
            }
            if (acctBalSet != null) {
                bcmBalSet = bcmBalSet == null ? acctBalSet : bcmBalSet.union(acctBalSet);
            }
        }

        return bcmBalSet;
    }

    /**
     * Maps leaf account ids to master ids; every id needs an entry because the value is unboxed to
     * long, and leaves sharing a master id collapse into one.
     */
    private Set<Long> acctIdsToMasterIds(Set<Long> acctIds, ReClassNumberIDParam numberIDParam) {
        // 将科目id转换为master id
        Map<Long, Long> acctToMasterMap = numberIDParam.getAcctIdToMasterIdMap();
        Set<Long> masterSet = new HashSet<>(acctToMasterMap.size());
        for (Long acctId : acctIds) {
            long masterId = acctToMasterMap.get(acctId);
            masterSet.add(masterId);
        }
        return masterSet;
    }

    /**
     * 取核算维度的数据
     */
    private DataSet dealAssistSet(Map<String, Set<Object>> flexToIdsMap, ReClassNumberIDParam numberIDParam,
                                  Set<Long> availableHgIds) {
        // Builds one dataset of assist group ids (hg) that carry the formula's assist values, with
        // one column per assist field, by fetching the matches of each field and joining them on
        // hg. Returns null as soon as any field cannot be satisfied, which makes the caller drop
        // the account.
        DataSet resultSet = null;
        Map<String, String> flexToEntityMap = numberIDParam.getFlexToAssistEntityMap();
        List<String> resultList = new ArrayList<>(flexToIdsMap.size());
        for (Entry<String, Set<Object>> assistEntry : flexToIdsMap.entrySet()) {
            String flex = assistEntry.getKey();// 核算字段名
            // 该范围内存在的核算项组合id
            if (CollectionUtils.isEmpty(availableHgIds) || availableHgIds.stream().allMatch(x -> Objects.equals(0L, x))) {
                // No assist group id in range, or only 0 ids, means nothing can match.
                return null;
            }
            List<String> fileds = new ArrayList<>(2);
            // 核算值数据
            Set<Object> valObjs = assistEntry.getValue();
            if (Objects.isNull(valObjs)) {
                // A null value set is treated like an empty value list.
                valObjs = Collections.emptySet();
            }
            // 存在核算值未取到
            if (!CollectionUtils.isEmpty(valObjs) && valObjs.stream().allMatch(x -> Objects.isNull(x))) {
                // Every value code failed to resolve (parseAssistStr stores null for unknown
                // codes), so this field cannot match.
                return null;
            }
            // Nulls left by partly unresolved lists are removed from the set itself, which is the
            // same set held in the formula's assist map.
            valObjs.removeIf(x -> Objects.isNull(x));

            Optional<DataSet> assistSetOpt = numberIDParam.getAssistQuickSearchInstance().rebuildDatasetByFlex(flexToEntityMap.get(flex),
                    flex, valObjs, availableHgIds);
            if (!assistSetOpt.isPresent()) {
                return null;
            }
            DataSet assistSet = assistSetOpt.get();

            fileds.add("hg");
            fileds.add(flex);
            // For example, with fields f1 then f2: after f1 the result is f1's dataset and
            // resultList is [f1]; for f2 the join keeps f1 from the left and hg and f2 from the
            // right.
            resultSet =
                    resultSet == null
                            ? assistSet
                            : resultSet.join(assistSet).on("hg", "hg")
                            .select(resultList.toArray(new String[0]), fileds.toArray(new String[0])).finish();
            resultList.add(flex);
        }

        return resultSet;
    }

    /**
     * 获取Group by 字段集合
     */
    private Set<String> getGroupByFields() {
        // Returns a new mutable set on each call, because callers add and remove fields; dc comes
        // from account.dc in getBalFields.
        Set<String> groupByFields = new HashSet<>();
        groupByFields.add("org");
        groupByFields.add("booktype");
        groupByFields.add("account");
        groupByFields.add("dc");// 取报表上显示数据的借贷方向
        groupByFields.add("measureunit");

        return groupByFields;
    }

    /**
     * 按取数key查询科目余额
     */
    private Map<String, DataSet> getBalByReClass(Map<String, Object> paramMap, int comFy, int comPeriod,
                                                 ReClassNumberIDParam numberIDParam, String comOrgNumber, String comBookType) {
        // Runs one balance query per key for the current book, using the three instance fields,
        // and returns the datasets by key. substractPL comes from the key's first part; the
        // currency filter applies only when the set is non-empty and holds no 0; the account
        // filter limits the query to the merged account ids.
        Map<String, Map<String, Set<Long>>> balMap = this.dealBalQueryCondition(paramMap, comFy, comPeriod,
                numberIDParam, comOrgNumber, comBookType);
        Map<String, DataSet> keyBalSetMap = new HashMap<>(balMap.size());

        DataSet ds = null;
        // The same column list is used for every key, so all cached datasets share its columns and
        // aliases.
        String selFields = this.getBalFields();
        for (Entry<String, Map<String, Set<Long>>> balEntry : balMap.entrySet()) {
            String key = balEntry.getKey();
            String[] balKeys = key.split(",");
            // balKeys第一段为是否扣减损益，第二段为期间id
            QueryParam queryParam = new QueryParam();
            queryParam.setSpecialAccount(false);
            queryParam.setSubstractPL(Boolean.parseBoolean(balKeys[0]));
            Map<String, Set<Long>> currencyAcctMap = balEntry.getValue();
            Set<Long> currencyIds = currencyAcctMap.get("currencyIds");
            if (!(currencyIds == null || currencyIds.isEmpty()) && !currencyIds.contains(0L)) {
                queryParam.setCurrencyIds(currencyIds.toArray(new Long[currencyIds.size()]));
            }
            Set<Long> acctIds = currencyAcctMap.get("acctIds");
            if (!(acctIds == null || acctIds.isEmpty())) {
                queryParam.setAccountFilter(new QFilter("id", "in", acctIds));
            }

            // Start and end period are the same id, so each dataset covers a single period.
            ds =
                    BalanceQueryExecutor.getInstance().getBalance(selFields, new Long[] {this.acctOrgId},
                            this.bookTypeId, this.acctTableId, Long.parseLong(balKeys[1]), Long.parseLong(balKeys[1]),
                            queryParam);
            keyBalSetMap.put(key, ds);
        }

        return keyBalSetMap;
    }

    /**
     * @param acctBalSet：科目余额集合
     * @param amountFields:金额相关的字段，要求和
     * @param groupByFields: group by 字段
     * @return 科目余额集合
     */
    private DataSet balSum(DataSet acctBalSet, List<String> amountFields, Set<String> groupByFields) {
        // Groups by the given fields and sums each amount field within each group.
        GroupbyDataSet groupAcctBalSet = acctBalSet.groupBy(groupByFields.toArray(new String[groupByFields.size()]));
        for (String amount : amountFields) {
            groupAcctBalSet = groupAcctBalSet.sum(amount);
        }
        acctBalSet = groupAcctBalSet.finish();
        return acctBalSet;
    }

    /**
     * @param balanceSet：科目余额集合
     * @param amountFields:金额等值类字段
     * @param noAmountFields:非金额非数量等值类字段
     */
    private void getSetAmountFields(DataSet balanceSet, List<String> amountFields, List<String> noAmountFields) {
        // Sorts each column name by suffix: names ending in local, for or qty, such as endlocal or
        // yeardebitqty, are amounts, and all others, such as org, dc, currency and hg, are not.
        // Both lists are appended to and never cleared.
        List<String> fieldList = this.getFieldsBySet(balanceSet);
        for (String name : fieldList) {
            // 简单的用数量和本位币等字段的后缀判断是否是数量或等值字段
            if (name.endsWith("local") || name.endsWith("for") || name.endsWith("qty")) {
                amountFields.add(name);
            } else {
                noAmountFields.add(name);
            }
        }
    }

    private List<String> getFieldsBySet(DataSet balanceSet) {
        // Uses the column aliases, so assgrp appears as hg and account.dc as dc.
        Field[] fields = balanceSet.getRowMeta().getFields();
        List<String> fieldList = new ArrayList<>(fields.length);
        for (Field field : fields) {
            fieldList.add(field.getAlias());
        }
        return fieldList;
    }

    /**
     * 重分类整合
     */
    private String acctReClass(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
                               Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
                               Map<Long, Map<String, Set<Object>>> thirdAcctToAssistMap, String isAccountSum,
                               ReClassNumberIDParam numberIDParam) {

        // For each formula account, picks the leaf accounts that represent it and an aggregation
        // style by reclassification mode: 1 sums by account, 2 joins with the formula's assist
        // values, 3 sums by account and assist group. Each choice rests on two tests: whether the
        // formula gave assist values, and whether the account has assist fields in the org. A mode
        // outside 1 to 6 fills nothing, which parseParam reports as a missing account.
        Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();

        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor =
                new HashMap<Long, Map<String, Set<Object>>>();
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);

        // 1：叶子科目汇总
        if (1 == acctReClass) {
            // 重分类后科目，核算维度
            Set<Long> acctIds;
            // Mode 1: with formula assist values, all leaves and style 2; with no assist fields in
            // the org, direct leaves and style 1; otherwise all leaves and style 3, with an empty
            // entry per leaf in thirdAcctToAssistMap.
            for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                long acctId = entry.getKey();
                // 组织里，该科目的核算维度
                boolean isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                if (isSelectAssist) {
                    // 公式里分配了核算维度的

                    // 所有相关的叶子科目
                    acctIds = allLeafMap.get(acctId);

                    // 同key，更新
                    acctToRCAcctIdsMap.put(acctId, acctIds);

                    // 2：直接使用，已分配核算维度值
                    acctToAssistStyleMap.put(acctId, 2);
                } else {
                    // 公式里没分配核算维度的
                    if (isContainAssist == false) {
                        // 组织里没维护辅助核算，直接用里面包含它自己
                        acctIds = directLeafMap.get(acctId);

                        acctToRCAcctIdsMap.put(acctId, acctIds);

                        // 1：按科目汇总
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        // 重分类所有相关的叶子科目
                        acctIds = allLeafMap.get(acctId);

                        acctToRCAcctIdsMap.put(acctId, acctIds);

                        // 3：按科目汇总及组织里维护的核算维度汇总
                        acctToAssistStyleMap.put(acctId, 3);
                        for (Long id : acctIds) {
                            thirdAcctToAssistMap.put(id, new HashMap<>());
                        }
                    }
                }
            }

            // Tells the later steps to drop account and dc from the grouping and to add one dc
            // column taken from the formula.
            isAccountSum = "0";

        } else if (2 == acctReClass) {
            // 2科目全明细
            Set<Long> acctIds;
            // Mode 2 always uses all leaves: style 2 when the formula gives assist values,
            // otherwise style 3 with empty entries in thirdAcctToAssistMap, whether or not the org
            // defines assist fields.
            for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                // 循环当前科目
                long acctId = entry.getKey();

                // 科目下，分配核算项的分录属性
                boolean isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);

                // 科目下，包含核算项的分录属性
                boolean isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);

                if (isSelectAssist) {
                    // 里面有分配，进来后用分配的flex
                    acctIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    // 2：直接使用，要处理和用户选择的核算维度数据的join
                    acctToAssistStyleMap.put(acctId, 2);
                } else {
                    // 没分配
                    if (isContainAssist == false) {
                        // 组织里没维护辅助核算
                        acctIds = allLeafMap.get(acctId);

                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        // 3：按科目[核算维度]汇总
                        acctToAssistStyleMap.put(acctId, 3);
                        for (Long id : acctIds) {
                            thirdAcctToAssistMap.put(id, new HashMap<>());
                        }
                    } else {
                        // 科目下分录有存在核算属性的
                        acctIds = allLeafMap.get(acctId);

                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        // 3：按科目[核算维度]汇总
                        acctToAssistStyleMap.put(acctId, 3);
                        for (Long id : acctIds) {
                            thirdAcctToAssistMap.put(id, new HashMap<>());
                        }
                    }
                }
            }
        } else if (3 == acctReClass) {
            // 重分类后科目，核算维度
            Set<Long> acctIds;
            // Mode 3 always uses direct leaves: style 2 with formula values, style 1 when the
            // account has no assist fields, style 3 otherwise.
            for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                // 循环当前科目
                long acctId = entry.getKey();

                // 公式分配的属性
                boolean isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);

                // 组织维护的属性
                boolean isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                acctIds = directLeafMap.get(acctId);
                if (isSelectAssist) {
                    // 里面有分配，进来后用分配的flex
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    // 2：直接使用，要处理和用户选择的核算维度数据的join
                    acctToAssistStyleMap.put(acctId, 2);
                } else if (isContainAssist == false) {
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    // 3：按科目[核算维度]汇总
                    acctToAssistStyleMap.put(acctId, 3);
                }
            }
        } else if (4 == acctReClass) {
            // 通过表头关联批量取数
            Set<Long> acctIds;
            // Mode 4 always uses all leaves; with formula values it uses style 2 and each leaf
            // receives the formula's assist map in thirdAcctToAssistMap, otherwise style 1 whether
            // or not assist fields exist.
            for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                // 当前科目
                long acctId = entry.getKey();
                // 公式分配
                boolean isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                // 组织维护
                boolean isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);

                acctIds = allLeafMap.get(acctId);
                acctToRCAcctIdsMap.put(acctId, acctIds);

                if (isSelectAssist) {
                    // 公式分配
                    Map<String, Set<Object>> flexToIdsMap = acctIdToAssistMap.get(acctId);

                    // 有配置的，将其配置付给所有关联的叶子科目
                    for (Long id : acctIds) {
                        thirdAcctToAssistMap.put(id, flexToIdsMap);
                    }

                    // 2：直接使用，要处理和用户选择的核算维度数据的join
                    acctToAssistStyleMap.put(acctId, 2);

                } else if (isContainAssist == false) {

                    // 没有维护过核算属性
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    // 里面包含分类
                    acctToAssistStyleMap.put(acctId, 1);
                }
            }
        } else if (5 == acctReClass) {
            // 通过表头关联批量取数
            Set<Long> acctIds;
            // Mode 5 always uses direct leaves, with style 2 when the formula gives values and
            // style 1 otherwise.
            for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                // 当前科目
                long acctId = entry.getKey();
                // 组织维护
                boolean isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                // 公式分配
                boolean isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);
                // 叶子直接明细科目
                acctIds = directLeafMap.get(acctId);
                if (isSelectAssist) {
                    // 公式分配
                    acctToRCAcctIdsMap.put(acctId, acctIds);

                    // 2：直接使用，要处理和用户选择的核算维度数据的join
                    acctToAssistStyleMap.put(acctId, 2);

                } else if (isContainAssist == false) {

                    // 没有维护过核算属性
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    // 包含分录
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 1);

                }// 科目中已经分配过属性的
            }// 顺着表头取数
        } else if (6 == acctReClass) {
            // 通过表头关联批量取数
            Set<Long> acctIds;
            // Mode 6 uses all leaves only when the formula gives values (style 2); otherwise the
            // account stands for itself alone, with style 1.
            for (Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                // 当前科目
                long acctId = entry.getKey();
                // 组织维护
                boolean isContainAssist = this.acctIsContainAssistMap(acctToFlexMap, acctId);
                // 公式分配
                boolean isSelectAssist = this.isSelectAssist(acctIdToAssistMap, acctId);

                if (isSelectAssist) {
                    // 公式分配
                    acctIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, acctIds);

                    // 2：直接使用，要处理和用户选择的核算维度数据的join
                    acctToAssistStyleMap.put(acctId, 2);

                } else if (isContainAssist == false) {

                    // 没有维护过核算属性
                    acctIds = new HashSet<>();
                    acctIds.add(acctId);

                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    acctIds = new HashSet<>();
                    acctIds.add(acctId);
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 1);
                }// 科目中已经分配过属性的
            }// 仅取公式中科目的余额数据
        }

        // Every mode other than 1 returns the value passed in unchanged.
        return isAccountSum;
    }

    /**
     * True when the account has at least one assist field in getAcctToFlexsMap; a missing or empty
     * set gives false.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        // 有核算属性
        boolean isContainAssist = true;

        // 判断科目是否有末级核算项
        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0) {
            // 末级没有核算项
            isContainAssist = false;

        }

        return isContainAssist;
    }

    /**
     * True when the formula gave a non-empty assist map for the account; parseAcctAssistList puts
     * one shared map under every account of a formula, so all of its accounts answer alike.
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        // 对应科目是否有选择核算的数据
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        boolean isSelectAssist = assistMap != null && !assistMap.isEmpty();
        return isSelectAssist;
    }

    /**
     * Column list for every balance query: assgrp is aliased hg and account.dc is aliased dc, the
     * names the join and grouping steps use, and every amount column ends in for, local or qty, so
     * getSetAmountFields can recognise it.
     */
    private String getBalFields() {
        String selFields =
                "org,booktype,account,account.dc dc, currency,assgrp hg,measureunit,"
                        + "beginfor,beginlocal,beginqty,endfor,endlocal,endqty,yeardebitfor,yeardebitlocal,yeardebitqty,"
                        + "yearcreditfor,yearcreditlocal,yearcreditqty,debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty";
        return selFields;
    }

    /**
     * Reads the account part before the first | and the assist pairs after it, and returns the
     * account direction with a map from each resolved account id to the formula's assist values.
     * An empty account text records an error for the key, but parsing still continues.
     */
    private Tuple2<String, Map<Long, Map<String, Set<Object>>>> parseAcctAssistList(String accountListStr,
                                                                                    ReClassNumberIDParam numberIDParam, String acctKeyId) {
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
        if (StringUtils.isEmpty(accountListStr)) {
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId,
                    ResManager.loadKDString("公式科目数参数为空", "BCMBalanceParamParseUtils_17", "fi-gl-mservice", new Object[0]));
        }

        String[] accountValues = accountListStr.split("\\|");
        String acctsStr = accountValues[0];
        // Decided on the account part alone, before the assist pairs are parsed.
        boolean isContinueAcct = this.isContinueNumber(acctsStr);
        if (StringUtils.isEmpty(acctsStr)) {
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId,
                    ResManager.loadKDString("公式科目数参数为空", "BCMBalanceParamParseUtils_17", "fi-gl-mservice", new Object[0]));
        }

        // 科目组id
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>();
        // 核算属性组
        Map<String, Set<Object>> asstMap = new HashMap<>();
        // 科目组,不连续为多个
        Set<Long> acctIds = new HashSet<>();
        // 解析核算项
        String accountNumber = this.parseAssistStr(accountListStr, asstMap, numberIDParam);
        String dc = null;
        // 连续的
        if (isContinueAcct) {
            // 连续的科目已经筛好了Id
            acctIds = rangeNumberToIdsMap.get(accountNumber);
            // For a range, the ids and the direction are both looked up by the range text as
            // returned by parseAssistStr.
            dc = (String) (numberIDParam.getAcctRangeKeyToDcMap().get(accountNumber));
            for (long acctId : acctIds) {
                // All accounts share the same asstMap instance.
                acctIdToAssistMap.put(acctId, asstMap);
            }
        } else {
            // 非连续的，按科目编码得到科目id
            String[] accountList = acctsStr.split(",");
            for (String acctNumberStr : accountList) {
                // The direction comes from the first listed number that has one in
                // getAcctNumberToDcMap; later numbers do not change it.
                if (dc == null) {
                    dc = (String) (numberIDParam.getAcctNumberToDcMap().get(acctNumberStr));
                }
                // Only numbers found in getAcctNumberToIdsMap become accounts; a list of only
                // unknown numbers leaves the map empty, which parseParam reports as a missing
                // account.
                Long acctId = (Long) numberToIdMap.get(acctNumberStr);
                if (acctId != null) {
                    acctIds.add(acctId);
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            }
        }
        return new Tuple2<>(dc, acctIdToAssistMap);
    }

    /**
     * True for a range form, meaning both [ and ] are present or any # is. For example,
     * "[1002~1009]" and "a#b" are ranges, while "1002,1003" is not.
     */
    private boolean isContinueNumber(String acctAssistListStr) {
        return (acctAssistListStr.contains("[") && acctAssistListStr.contains("]")) || acctAssistListStr.contains("#") ? true
                : false;
    }

    // 公式=科目#全体员工#A-博士,硕士|[1002~1009,6111]|BizOrg#001,用普通分隔符|以及#范围科目分隔符|会结巴
    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam) {

        // Fills asstMap with each assist field's resolved values and returns the account part. A
        // space after every | makes split keep an empty trailing value, so "1002|dept|" gives
        // three pieces rather than two; trim removes the space again. Example: "1002|dept|D01,D02"
        // becomes "1002| dept| D01,D02", with account "1002" and values looked up as "dept*D01"
        // and "dept*D02".
        accountStr = accountStr.replaceAll("\\|", "\\| ");
        String[] accountValues = accountStr.split("\\|");
        String accountNumber = "";
        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else {
            // 核算项和值对的总数不能拆分
            if ((accountValues.length - 1) % 2 != 0) {
                // An odd number of pieces after the account cannot form pairs, so an empty account
                // number is returned and asstMap stays empty.
                return accountNumber;
            }
            accountNumber = accountValues[0];
        }

        // A blank account leaves asstMap empty.
        if (StringUtils.isEmpty(accountNumber)) {
            return accountNumber;
        }

        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        // 核算项编码*核算值编码 -> 核算值
        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        // 核算项编码*核算值范围 -> 核算值集合
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
        // 第一个是科目，去掉
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            // An assist code absent from getAssistToFlexMap gives a null key in asstMap.
            String flex = assistNumberToFlexMap.get(assistNumber);// 核算字段名

            // 核算值集合
            Set<Object> valIds = new HashSet<>();
            // A blank value leaves an empty set for the field.
            if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                String valStr = accountValues[i + 1].trim();
                boolean isContinue = this.isContinueNumber(valStr);
                if (isContinue) {
                    // A range value is looked up whole as code*range; a missing range gives a null
                    // set, which dealAssistSet treats as empty.
                    valIds = (Set<Object>) valRangeNumberToIdsMap.get((assistNumber + "*" + valStr));
                } else {
                    String[] valList = valStr.split(",");
                    for (String valNumber : valList) {
                        // Each unknown value code adds null; dealAssistSet rejects lists made only
                        // of nulls and strips nulls from partly resolved ones.
                        valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                    }
                }
            }
            asstMap.put(flex, valIds);
        }

        return accountNumber;
    }
}
