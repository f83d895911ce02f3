/*
 * Serves balance-table queries: getBalance parses a JSON request into BalanceQueryParam, and
 * getBalanceData runs it and returns rows as maps that are serialized back to JSON. getBalanceData
 * resolves the account table and has getSelector turn selectors and group-bys into one select
 * string plus two alias maps. It then builds a QueryParam and fetches a DataSet through one of
 * three paths. After that it renames assist-dimension columns, projects and aggregates in sum, and
 * copies rows out in trans2List. A deriveMap shared across these steps holds the aliases of the
 * direction, assist-group and account columns, and flags whether the caller asked for them.
 * Columns added only as helpers are dropped before rows are returned.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.AcctAndAssistHelper;
import kd.fi.gl.util.GLServiceUtils;

public class BalanceServiceImpl implements BalanceService {

    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public String getBalance(String param) {
        try {
            log.info("余额表取数接收参数：" + param);
            // A null or blank request returns null, not a JSON document. Any failure below,
            // including parse errors, is rethrown wrapped in BOSException.
            if (param == null || StringUtils.isBlank(param)) return null;

            BalanceQueryParam queryParam = (BalanceQueryParam) JSONUtils.cast(param, BalanceQueryParam.class);
            List<Map<String, Object>> data = getBalanceData(queryParam);
            if (DebugTrace.enable()) {
                log.info("余额表取数返回数据：" + data);
            }

            return JSONUtils.toString(data);
        } catch (Exception e) {
            throw new BOSException(e);
        }

    }

    public List<Map<String, Object>> getBalanceData(BalanceQueryParam param) {
        // These are the default helper aliases. Each flag stays false unless getSelector finds the
        // caller selecting that column itself, in which case the caller's alias replaces the
        // default.
        Map<String, Object> deriveMap = new HashMap<>();
        deriveMap.put("aliasDc", "dc");
        deriveMap.put("aliasAssgrp", "ass_id");
        deriveMap.put("aliasAcct", "acct_id");
        deriveMap.put("flagDc", false);
        deriveMap.put("flagAss", false);
        deriveMap.put("flagAcct", false);

        // No selectors means nothing to query, so null is returned.
        if (param.getSelector() == null || param.getSelector().isEmpty()) return null;

        long accounttableId;
        // A zero table id is resolved from the account book; if it is still zero, no book matched
        // and null is returned. The resolved id is written back into param, which is passed on to
        // the assist helper.
        if (param.getAccountTableId() == 0) accounttableId = getAccountTableId(param.getOrgId(), param.getBookTypeId());
        else accounttableId = param.getAccountTableId();
        if (accounttableId == 0) return null;
        param.setAccountTableId(accounttableId);
        Map<Long, List<Map<String, Long>>> accountAssgrp = param.getAccountAssgrp();
        // 通过账户或者核算维度过滤
        Set<Long> faccountIds = getAccountFilter(accountAssgrp);

        Map<String, String> selFiledMap = new HashMap<String, String>();
        Map<String, String> selAssMap = new HashMap<String, String>();

        String sels = getSelector(param.getSelector(), param.getGroupBy(), selFiledMap, selAssMap, deriveMap);
        Long[] currencyIds = param.getCurrencyId() == 0 ? null : new Long[] {param.getCurrencyId()};

        QueryParam queryParam = new QueryParam();
        queryParam.setCurrencyIds(currencyIds);
        queryParam.setSubstractPL(param.isSubstractPL());
        queryParam.setSpecialAccount(param.isSpecialAccount());
        queryParam.setSumAssgrp(true);
        List<QFilter> customFilter = queryParam.getCustomFilter();
        // Each comassist entry is appended as an in filter to the list returned by
        // getCustomFilter.
        param.getComassit().forEach((k, v) -> {
            customFilter.add(new QFilter(k, "in", v));
        });

        // Accounts named as keys of accountAssgrp restrict the query to those account ids.
        if (!faccountIds.isEmpty()) {
            queryParam.setAccountFilter(new QFilter("id", "in", faccountIds));
        }

        DataSet ds = null;
        try {
            log.info("余额表取数参数:" + queryParam.toString() + ";查询字段：" + sels);
            // Account or assist filters take precedence over orgIds, which take precedence over
            // the single orgId. Start and end period are both periodId, so exactly one period is
            // read.
            if (!accountAssgrp.isEmpty()) {
                AcctAndAssistHelper acctAssistHelper = new AcctAndAssistHelper();
                ds = acctAssistHelper.getAssFilterAndAssDs(sels, param, queryParam, accountAssgrp, deriveMap);
            } else if (param.getOrgIds() != null && param.getOrgIds().length > 0) {
                // 批量取数
                ds = BalanceQueryExecutor.getInstance().getBalance(sels, toLongArray(param.getOrgIds()),
                        param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(),
                        queryParam);

            } else {
                ds = BalanceQueryExecutor.getInstance().getBalance(sels, new Long[] {param.getOrgId()},
                            param.getBookTypeId(), param.getAccountTableId(), param.getPeriodId(), param.getPeriodId(),
                            queryParam);
            }
            // Assist-dimension columns must carry their requested aliases before sum, which checks
            // and selects fields by alias.
            ds = dealAssgrpAlias(ds, selAssMap);
            Set<String> balGroupFields = new HashSet<>();
            Set<String> assGroupFields = new HashSet<>();
            this.splitGroupFields(param.getGroupBy(), balGroupFields, assGroupFields);
            Set<String> selAlias = getMapValue(selFiledMap);
            Set<String> assAlias = getMapValue(selAssMap);
            log.info("余额表取数sum前参数：" + balGroupFields + ";" + assGroupFields + ";" + assAlias + ";" + deriveMap);
            ds = sum(ds, balGroupFields, assGroupFields, selFiledMap, assAlias, deriveMap);
            // Helper columns the caller did not request are removed from the output keys. Assist
            // aliases are added because trans2List reads only the keys in this set.
            if (!(boolean) deriveMap.get("flagDc")) selAlias.remove(deriveMap.get("aliasDc"));
            if (!(boolean) deriveMap.get("flagAss")) selAlias.remove(deriveMap.get("aliasAssgrp"));
            if (!(boolean) deriveMap.get("flagAcct")) selAlias.remove(deriveMap.get("aliasAcct"));
            selAlias.addAll(assAlias);
            List<Map<String, Object>> rs = trans2List(selAlias, deriveMap, ds);
            if (DebugTrace.enable()) {
                log.info("余额表取数返回结果：" + rs);
            }
            return rs;
        } catch (Exception e) {
            // 记录日志
            log.error("余额表取数异常e.getMessage()：" + e.getMessage());
            log.error("余额表取数异常e.getStackTrace()：" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(e, BosErrorCode.systemError);
        } finally {
            // Closes whichever DataSet ds last refers to, on success or failure.
            if (ds != null) ds.close();
        }
    }

    /**
     * Rebuilds the column list so that each assist field found in the DataSet is selected as
     * "field alias", and the renamed entry moves to the end of the list. For example, columns
     * [acct_id, customer] with the map {customer=cust} become a select of acct_id and "customer
     * cust". Map fields missing from the DataSet are ignored.
     */
    private DataSet dealAssgrpAlias(DataSet dataSet, Map<String, String> assAliasMap) {
        List<String> allFields = GLServiceUtils.getFieldsByDs(dataSet);
        for (Map.Entry<String, String> assAliasMapEntry : assAliasMap.entrySet()) {
            String assField = assAliasMapEntry.getKey();
            if (allFields.contains(assField)) {
                allFields.remove(assField);
                allFields.add(assField + " " + assAliasMapEntry.getValue());
            }
        }
        dataSet = dataSet.select(allFields.toArray(new String[0]));
        return dataSet;
    }

    /**
     * Boxes each element in order; a null array throws NullPointerException.
     */
    public Long[] toLongArray(long[] values) {
        Long[] value = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            value[i] = values[i];
        }
        return value;
    }

    /**
     * Collects the alias values; two names that share an alias collapse into one entry.
     */
    private Set<String> getMapValue(Map<String, String> selMap) {
        Set<String> aliasList = new HashSet<String>();
        aliasList.addAll(selMap.values());
        return aliasList;
    }

    /**
     * Returns the account table of the first account book matching both org and book type, or 0
     * when none matches.
     */
    private long getAccountTableId(long orgId, long bookTypeId) {
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        long accounttableId = 0;
        try (DataSet set =
                QueryServiceHelper.queryDataSet("BalanceService", "gl_accountbook", "accounttable.id accounttableId",
                        new QFilter[] {orgFilter, bookFilter}, null)) {
            for (Row row : set) {
                accounttableId = row.getLong("accounttableId");
                break;
            }
        }
        return accounttableId;
    }

    /**
     * Copies each row into a map keyed by the selected aliases. The row cap comes from the system
     * property fi.gl.service.balance.limit, default 100000. The check runs after each add, so
     * reaching the cap throws instead of returning, and at most cap minus one rows can come back.
     * With the default, the 100000th row raises KDBizException. A non-numeric property value makes
     * parseInt throw.
     */
    private List<Map<String, Object>> trans2List(Set<String> selector, Map<String, Object> deriveMap, DataSet ds) {
        List<Map<String, Object>> rs = new ArrayList<Map<String, Object>>();
        int selSize = selector.size();
        Iterator<Row> rowIt = ds.iterator();
        String balanceLimit = AppHelper.getSystemProperty("fi.gl.service.balance.limit", "100000");
        int limit = Integer.parseInt(balanceLimit);
        while (rowIt.hasNext()) {
            Row row = rowIt.next();
            Map<String, Object> rowData = new HashMap<String, Object>(selSize);
            for (String sel : selector) {
                rowData.put(sel, row.get(sel));
            }
            rs.add(rowData);

            if (rs.size() == limit) {
                throw new KDBizException(
                        ResManager.loadKDString(String.format("查询数据超过限制数据量:%s，请缩小查询范围", limit), "BalanceServiceImpl_0",
                                "fi-gl-mservice"));
            }
        }
        return rs;
    }

    /**
     * Projects the DataSet to the selected aliases and, when there are group-by fields, groups by
     * them and sums the amount fields. Fields whose names end in for, local or qty count as
     * amounts, and begin and end amounts are projected through replaceFieldByDc. Helper columns
     * the caller did not request are dropped from the projection. The DataSet must expose every
     * remaining alias, or a GLException reports both field sets. The assist group-by aliases are
     * added into balGroupFields, so the caller's set changes. With no group-by fields, rows pass
     * through ungrouped.
     */
    private DataSet sum(DataSet ds, Set<String> balGroupFields, Set<String> assGroupFields,
            Map<String, String> selFiledMap, Set<String> assFields, Map<String, Object> deriveMap) {
        List<String> allFields = new LinkedList<String>();
        Set<String> compareFields = new HashSet<String>(8);
        List<String> amountFields = new ArrayList<String>(8);
        for (Map.Entry<String, String> entry : selFiledMap.entrySet()) {
            String name = entry.getKey();
            String alias = entry.getValue();
            // For example, debitlocal and endqty are amounts, while count and account.number are
            // not.
            if (name.endsWith("for") || name.endsWith("local") || name.endsWith("qty")) {
                allFields.add(replaceFieldByDc(alias, deriveMap));
                amountFields.add(alias);
                compareFields.add(alias);
            } else {
                allFields.add(alias);
                compareFields.add(alias);
            }
        }

        allFields.addAll(assFields);
        compareFields.addAll(assFields);
        if (!(boolean) deriveMap.get("flagDc")) {
            allFields.remove(deriveMap.get("aliasDc"));
            compareFields.remove(deriveMap.get("aliasDc"));
        }
        if (!(boolean) deriveMap.get("flagAss")) {
            allFields.remove(deriveMap.get("aliasAssgrp"));
            compareFields.remove(deriveMap.get("aliasAssgrp"));
        }
        if (!(boolean) deriveMap.get("flagAcct")) {
            allFields.remove(deriveMap.get("aliasAcct"));
            compareFields.remove(deriveMap.get("aliasAcct"));
        }

        Set<String> fieldSet = this.dataSetFields(ds);
        if (fieldSet.containsAll(compareFields)) {
            ds = ds.select(allFields.toArray(new String[0]));
            if (assGroupFields != null) {
                balGroupFields.addAll(assGroupFields);
            }

            if (balGroupFields != null && !balGroupFields.isEmpty()) {
                GroupbyDataSet gpRs = ds.groupBy(balGroupFields.toArray(new String[0]));
                for (String str : amountFields) {
                    gpRs.sum(str);
                }
                ds = gpRs.finish();
            }
        } else {
            throw new GLException(GLErrorCode.common, String.format(
                    ResManager.loadKDString("过滤字段跟查询字段不一致，请检查过滤字段：%1$s；和查询字段%2$s", "BalanceQueryParamApi_0",
                            "fi-gl-webapi"),
                    fieldSet, compareFields));
        }
        return ds;
    }

    private Set<String> dataSetFields(DataSet ds) {
        Set<String> fieldList = new HashSet<String>(8);
        Field[] fields = ds.getRowMeta().getFields();
        for (Field field : fields) {
            String alias = field.getAlias();
            fieldList.add(alias);
        }
        return fieldList;
    }

    /**
     * Begin and end balances are signed by the account direction: where the direction column
     * equals '1' the value is kept, otherwise it is negated. For endlocal with direction alias dc,
     * this yields "case when dc='1' then endlocal else -1*endlocal end as endlocal". The lookup
     * uses the alias, so the sign applies only when the alias is itself a dcFields name; other
     * fields return unchanged.
     */
    private String replaceFieldByDc(String amountField, Map<String, Object> deriveMap) {
        if (this.dcFields.contains(amountField)) {
            String exp = "case when " + deriveMap.get("aliasDc") + "='1' then " + amountField + " else -1*"
                    + amountField + " end as " + amountField;
            return exp;
        }
        return amountField;
    }

    /**
     * Splits on whitespace into name and alias: "debitlocal dl" gives [debitlocal, dl], and a
     * single token serves as both. With more than two tokens, the alias is the first token.
     */
    public String[] splitStr(String str, String name, String alias) {
        String[] strs = str.trim().split("\\s+");
        alias = (strs.length == 2) ? strs[1].trim() : strs[0].trim();
        name = strs[0].trim();
        return new String[] {name, alias};
    }

    /**
     * 从selector 参数中解析取数字段
     *
     * @param selAliasMap 所有余额表的select字段，不包含核算维度字段
     * @param selAssFields 所有核算维度的select字段
     */
    private String getSelector(List<String> selector, List<String> groupBy, Map<String, String> selAliasMap,
            Map<String, String> selAssFields, Map<String, Object> deriveMap) {
        // Group-by entries and selectors are merged in a HashSet, so duplicates collapse and their
        // order in the select string follows the set. Each entry is classified by its text before
        // the first dot. Balance fields and comassist-prefixed fields join the select string and
        // selAliasMap, while everything else is treated as an assist dimension and only recorded
        // in selAssFields. Direction, assist-group and account entries also record the caller's
        // alias and set their flag in deriveMap, and dcFields names store their alias under the
        // name plus _bal.
        StringBuilder sels = new StringBuilder();
        Set<String> fs = new HashSet<>();
        if (groupBy != null && !groupBy.isEmpty()) {
            fs.addAll(groupBy);
        }
        // 去重
        fs.addAll(selector);
        boolean flagSplit = false;
        for (String f : fs) {
            String name = "";
            String alias = "";
            String[] nameAndAlias = this.splitStr(f, name, alias);
            name = nameAndAlias[0].isEmpty() ? nameAndAlias[0] : nameAndAlias[0];
            alias = nameAndAlias[1].isEmpty() ? nameAndAlias[1] : nameAndAlias[1];

            String[] nameArray = name.split("\\.");
            String fieldName = nameArray.length == 0 ? name : name.split("\\.")[0];
            // 余额表字段及comassist辅助核算字段拼入查询字段
            if (balanceFields.contains(fieldName) || fieldName.startsWith("comassist")) {
                if ("account.dc".equalsIgnoreCase(name)) {
                    deriveMap.put("aliasDc", alias);
                    deriveMap.put("flagDc", true);
                } else if ("assgrp.id".equalsIgnoreCase(name) || "assgrp".equalsIgnoreCase(name)) {
                    deriveMap.put("aliasAssgrp", alias);
                    deriveMap.put("flagAss", true);
                } else if ("account.id".equalsIgnoreCase(name) || "account".equalsIgnoreCase(name)) {
                    deriveMap.put("aliasAcct", alias);
                    deriveMap.put("flagAcct", true);
                } else if (dcFields.contains(name)) {
                    deriveMap.put(name + "_bal", alias);
                }
                if (flagSplit) {
                    sels.append(",").append(f);
                } else {
                    sels.append(f);
                    flagSplit = true;
                }
                selAliasMap.put(name, alias);
            } else {
                selAssFields.put(name, alias);
            }
        }

        // Unless already requested, direction, assist group id and account id are appended with
        // the default aliases, since replaceFieldByDc needs the direction column. For example,
        // selector [endlocal] yields endlocal,account.dc dc,assgrp.id ass_id,account.id acct_id.
        if (fs.size() > 0) {
            if (!(boolean) deriveMap.get("flagDc")) {
                sels.append(",account.dc ").append(deriveMap.get("aliasDc"));
                selAliasMap.put("account.dc", (String) deriveMap.get("aliasDc"));
            }
            if (!(boolean) deriveMap.get("flagAss")) {
                sels.append(",assgrp.id ").append(deriveMap.get("aliasAssgrp"));
                selAliasMap.put("assgrp.id", (String) deriveMap.get("aliasAssgrp"));
            }
            if (!(boolean) deriveMap.get("flagAcct")) {
                sels.append(",account.id ").append(deriveMap.get("aliasAcct"));
                selAliasMap.put("aliasAcct.id", (String) deriveMap.get("aliasAcct"));
            }
        }

        return sels.toString();
    }

    /**
     * 区分groupBy字段
     */
    private void splitGroupFields(List<String> groupFields, Set<String> bals, Set<String> ass) {
        // Splits group-by entries by their text before the first dot into balance and assist
        // aliases. Unlike getSelector, it does not treat a comassist prefix as a balance field.
        for (String fields : groupFields) {
            String name = "";
            String alias = "";
            String[] nameAndAlias = this.splitStr(fields, name, alias);
            name = nameAndAlias[0].isEmpty() ? nameAndAlias[0] : nameAndAlias[0];
            alias = nameAndAlias[1].isEmpty() ? nameAndAlias[1] : nameAndAlias[1];

            String[] nameArray = name.split("\\.");
            String fieldName = nameArray.length == 0 ? name : name.split("\\.")[0];
            if (balanceFields.contains(fieldName)) {
                bals.add(alias);
            } else {
                ass.add(alias);
            }
        }
    }

    /**
     * 获取账户过滤属性
     */
    private HashSet<Long> getAccountFilter(Map<Long, List<Map<String, Long>>> accountAssgrp) {
        // Only the map's keys are used; a null map gives an empty set, which adds no account
        // filter.
        if (accountAssgrp == null) return new HashSet<Long>();
        HashSet<Long> accountIds = new HashSet<Long>();
        for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            Long accId = entry.getKey();
            accountIds.add(accId);
        }
        return accountIds;
    }

    /**
     * 余额表取数字段
     */
    public HashSet<String> balanceFields = new HashSet<String>() {
        {
            // These names are checked against the first dot-separated segment of each selector and
            // group-by entry.
            add("org");// 组织
            add("booktype");// 账簿
            add("period");// 会计期间
            add("endperiod");// 结束会计期间
            add("accounttable");// 科目表
            add("account");// 科目
            add("assgrp");// 核算维度
            add("currency");// 币别
            add("measureunit");// 计量单位
            add("beginfor");// 期初外币
            add("debitfor");// 借方外币
            add("creditfor"); // 贷方外币
            add("endfor"); // 期末外币
            add("beginlocal"); // 期初本位币
            add("debitlocal"); // 借方本位币
            add("creditlocal"); // 贷方本位币
            add("endlocal"); // 期末本位币
            add("yeardebitfor"); // 本年借方外币
            add("yeardebitlocal"); // 本年借方本位币
            add("yearcreditfor"); // 本年贷方外币
            add("yearcreditlocal"); // 本年贷方本位币
            add("beginqty"); // 期初数量
            add("debitqty"); // 借方数量
            add("creditqty"); // 贷方数量
            add("endqty"); // 期末数量
            add("yeardebitqty"); // 本年借方数量
            add("yearcreditqty"); // 本年贷方数量
            add("count"); // 分录数
        }
    };

    /**
     * 期初、期末滚动金额字段
     */
    public HashSet<String> dcFields = new HashSet<String>() {
        {
            // Begin and end fields whose sign replaceFieldByDc flips by account direction.
            add("beginqty");
            add("beginfor");// 期初外币
            add("beginlocal"); // 期初本位币
            add("endqty"); // 期末数量
            add("endfor"); // 期末外币
            add("endlocal"); // 期末本位币
        }
    };
}
