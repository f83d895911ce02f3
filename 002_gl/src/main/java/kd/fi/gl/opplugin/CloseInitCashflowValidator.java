/*
 * Checks ledger books before their cash flow initialization is closed. Each book first passes a
 * set of state checks. For the books that pass, two figures are compared per org and per value of
 * each balanced common dimension: the net computed from the current-period leaf cash-account
 * balances, and the net of the initial cash flow entries, with outflows negated. validate hands
 * the passing books to checkCloseInitByComassist, which groups them and calls doCheck once per
 * group and dimension. doCheck writes mismatches into one shared map keyed by org id, which
 * validate turns into one error per book.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * 结束初始化-校验
 */
public class CloseInitCashflowValidator extends AbstractValidator {

    /**
     * Used only for the optional debug trace of each compared pair in doCheck.
     */
    public static final Log logger = LogFactory.getLog(CloseInitCashflowValidator.class);

    /**
     * Works in two passes over dataEntities. The first pass gives each failing book one message
     * and stops at its first failure, collecting the rest into successDatas. The second pass
     * reports balance mismatches for books not already marked as failed.
     */
    @Override
    public void validate() {
        // 校验 是否有功能权限
        // 校验 是否启用
        // 校验当前期间 是否为期初 = 现金流量初始化期间
        // 校验 是否已经初始化
        // 校验 科目余额表初始化没
        // 校验 平衡公共维度下
        // 生成每个科目下每个公共维度值的 期初 期末 借贷本位币 以差值
        // 获取内置现金科目下每个公共维度值的 现金流量初始化 借：流入金额 贷：流出金额

        List<DynamicObject> successDatas = new ArrayList<>(this.dataEntities.length);
        // The checks run in a fixed order, and each failure continues to the next book. A book is
        // therefore judged on its first problem only, and only books passing every check reach the
        // amount comparison.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();

            // The function permission check applies only to calls whose client is "api". Requests
            // from other clients skip it here.
            if ("api".equals(RequestContext.get().getClient()) && !GLUtil
                    .hasPermission("4730fc9f000005ae", book.getLong("org.id"), "gl_initcashflowitem")) {
                this.addMessage(dataEntity, ResManager.loadKDString(
                        "无[现金流量初始化]的操作[结束初始化]的功能权限，请联系管理员。", "CloseInitCashflowValidator_9",
                        "fi-gl-opplugin", new Object[0]));
                continue;
            }

            ILocaleString orgName = book.getLocaleString("org.name");

            if (!book.getBoolean("enable")) {
                this.addMessage(dataEntity,
                        String.format(ResManager
                                .loadKDString("【%s】该账簿已禁用，不能结束初始化。", "CloseInitCashflowValidator_0",
                                        "fi-gl-opplugin", new Object[0]),
                                orgName.getLocaleValue()),
                        ErrorLevel.Error);
                continue;
            }

            long cashflowPeriod = book.getLong(GLField.id_("cashinitperiod"));
            // A zero id means no cash flow initialization period was entered. Checking this first
            // keeps the period comparison below from matching a zero current period.
            if (cashflowPeriod == 0L) {
                this.addMessage(dataEntity,
                        String.format(ResManager
                                .loadKDString("【%s】账簿未录入现金流量初始化期间，不能结束初始化。",
                                        "CloseInitCashflowValidator_2", "fi-gl-opplugin", new Object[0]),
                                orgName.getLocaleValue()),
                        ErrorLevel.Error);
                continue;
            }

            // The ledger must still stand in the cash flow initialization period. For example,
            // current period 5 with init period 5 passes, while a current period of 6 is rejected.
            if (book.getLong(GLField.id_("curperiod")) != cashflowPeriod) {
                this.addMessage(dataEntity,
                        String.format(ResManager
                                        .loadKDString("【%s】该账簿当前期间不是现金流量初始化期间，不能结束初始化。",
                                                "CloseInitCashflowValidator_8", "fi-gl-opplugin", new Object[0]),
                                orgName.getLocaleValue()),
                        ErrorLevel.Error);
                continue;
            }

            if (book.getBoolean("isendinitcashflow")) {
                this.addMessage(dataEntity,
                        String.format(ResManager
                                        .loadKDString("【%s】已结束初始化，无需重复执行。", "CloseInitCashflowValidator_3",
                                                "fi-gl-opplugin", new Object[0]),
                                orgName.getLocaleValue()),
                        ErrorLevel.Error);
                continue;
            }

            // 校验 科目余额表初始化没
            if (!book.getBoolean("isendinit")) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("【%s】科目余额表未初始化，不能结束初始化。", "CloseInitCashflowValidator_4", "fi-gl-opplugin", new Object[0]),
                        orgName.getLocaleValue()), ErrorLevel.Error);
                continue;
            }

            successDatas.add(book);
        }

        // The balance queries run only when at least one book passed. With an empty list, no query
        // is made.
        if (successDatas.size() > 0) {
            //生成每个科目下每个公共维度值的 期初 期末 借贷本位币 以差值
            // 获取内置现金科目下每个公共维度值的 金额
            // 对比判断
            Map<Long, Tuple<String, Map<String, List<String>>>> checkResult = this.checkCloseInitByComassist(successDatas);

            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                // Skips entities the validator already holds as failed, such as those given an
                // error in the first pass. These books were never passed to the check.
                if (getFalseDataEntities().contains(dataEntity)) {
                    continue;
                }

                DynamicObject book = dataEntity.getDataEntity();
                /**上面校验了启用*/
                long orgId = book.getLong("org.id");
                String orgName = book.getLocaleString("org.name").getLocaleValue();
                // Results are looked up by org id alone. Books of the same org therefore share one
                // entry.
                if (checkResult.containsKey(orgId)) {
                    Map<String, List<String>> errorMap = checkResult.get(orgId).item2;

                    if (!CollectionUtils.isEmpty(errorMap)) {

                        ComAssistTable comAssistTable = ComAssistTable.get(book.getLong("accounttable.id"));

                        // With no balanced common dimension on the account table, doCheck ran with
                        // a null dimension. In that case there are no value names to list, so a
                        // generic "two rows differ" message is used instead.
                        if (CollectionUtils.isEmpty(comAssistTable.getBalancedCommonAssistKeys())) {
                            // 提示两行现金及现金等价物净增加额不等
                            OperateOption option = this.getOption();
                            String errorMsg = "";
                            if (option.containsVariable("indexs")) {
                                String indexs = option.getVariableValue("indexs");
                                // The indexs option must hold two row numbers joined by an
                                // underscore. For example, "3_7" names rows 3 and 7.
                                String[] index = indexs.split("_");
                                errorMsg = String.format(ResManager.loadKDString("【%1$s】第%2$s行与第%3$s行现金等价物净增加额不等。", "CloseInitCashflowValidator_5", "fi-gl-formplugin", new Object[0]),
                                        orgName, index[0], index[1]);
                            } else {
                                errorMsg = String.format(ResManager.loadKDString("【%1$s】两行现金及现金等价物净增加额不等，无法结束初始化。请前往该组织现金流量初始化页面点击“结束初始化”按钮查看详情。", "CloseInitCashflowValidator_6", "fi-gl-formplugin", new Object[0]),
                                        orgName);
                            }

                            this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                        } else {
                            List<String> errorComassistValus = new ArrayList<>();
                            // Flattens the value names of all mismatched dimensions into one list.
                            // This list is printed after the comma-joined dimension names.
                            errorMap.values().forEach(e -> errorComassistValus.addAll(e));

                            String errorMsg = String.format(ResManager.loadKDString("【%1$s】平衡公共维度：%2$s：%3$s，现金等价物净增加额不等。", "CloseInitCashflowValidator_7", "fi-gl-formplugin", new Object[0]),
                                    orgName, StringUtils.join(errorMap.keySet().toArray(), ","),
                                    CollectionUtils.isEmpty(errorComassistValus) ? "" : StringUtils.join(errorComassistValus.toArray(), ","));

                            this.addMessage(dataEntity, errorMsg, ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups the books so that each group shares one account table, one current period and one
     * book type. It then runs doCheck once for the group, or once per balanced common dimension of
     * its account table, and all those runs fill the same result map.
     */
    private Map<Long, Tuple<String, Map<String, List<String>>>> checkCloseInitByComassist(List<DynamicObject> successDatas) {
        Map<Long, Tuple<String, Map<String, List<String>>>> result = new HashMap<>(successDatas.size());

        // 按科目表和当前期间分组组织，金额用本位币
        Map<String, List<Long>/*Org*/> accountTableOrgs = new HashMap<>(successDatas.size());
        for (DynamicObject book : successDatas) {
            long orgId = book.getLong("org.id");
            long curPeriod = book.getLong("curperiod.id");
            long accountTable = book.getLong("accounttable.id");
            // Books are grouped by account table, current period and book type, so each group needs one
            // account query and one balance query per dimension. The key is split back on "_",
            // which works because all parts are numeric ids.
            String key = accountTable + "_" + curPeriod + "_" + book.getLong("bookstype.id");
            if (accountTableOrgs.containsKey(key)) {
                accountTableOrgs.get(key).add(orgId);
            } else {
                accountTableOrgs.put(key, Lists.newArrayList(orgId));
            }
        }

        // Each group resolves its own cash accounts and balanced dimensions from the account table
        // id parsed back out of the key.
        for (Map.Entry<String, List<Long>> accOrg : accountTableOrgs.entrySet()) {
            String[] s = accOrg.getKey().split("_");
            long accountTable = Long.valueOf(s[0]);
            long curPeriod = Long.valueOf(s[1]);
            long booksTypeId = Long.valueOf(s[2]);
            List<Long> orgIds = accOrg.getValue();
            List<CommonAssist> balanceComassistList = ComAssistTable.get(accountTable).getBalancedCommonAssists();
            // 生成现金类科目
            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgIds, false);
            DynamicObjectCollection useAccounts = QueryServiceHelper
                    .query("bd_accountview", "id,masterid,iscash,isbank,iscashequivalent", new QFilter[]{acctFilter});
            List<Long> accts = new ArrayList<>(useAccounts.size());

            for (DynamicObject account : useAccounts) {
                if (GLUtil.isCashAcct(account)) {
                    accts.add(account.getLong("id"));
                }
            }

            // A null dimension makes doCheck put every row of an org into the single bucket 0.
            if (CollectionUtils.isEmpty(balanceComassistList)) {
                doCheck(orgIds, accts, booksTypeId, accountTable, curPeriod, null, result);
            } else {
                for (CommonAssist commonAssist : balanceComassistList) {
                    doCheck(orgIds, accts, booksTypeId, accountTable, curPeriod, commonAssist, result);
                }
            }
        }

        return result;
    }

    /**
     * Builds, per org and dimension value, a pair of amounts. Slot 0 holds the balance net and
     * slot 1 holds the cash flow net. Any pair whose two values differ is recorded under the
     * dimension's name in result.
     */
    private void doCheck(List<Long> orgIds, List<Long> accts, long booksTypeId, long accountTable,
                         long curPeriod, CommonAssist commonAssist,
                         Map<Long, /*orgId*/Tuple<String, Map<String, List<String>>>> result) {
        // 准备初始化 (机构+公共维度值unique) 对应初始化差值， 现金流入 、现金流出
        // orgId, 公共维度MapId-name
        Map<Long, /*OrgId*/Map<String, List<String>>> errorMap = new HashMap<>(orgIds.size());
        // orgId, 公共维度MapId-Tuple<期初差值，现金>
        Map<Long, /*OrgId*/Map<Long, /*MapId*/BigDecimal[/*期初差值，现金*/]>> comassistBalance = new HashMap<>(orgIds
                .size());
        // 查询现金类科目的 期初 借贷 期末 本位币余额
        StringBuilder selector = new StringBuilder();
        selector.append(
                "org,org.name orgname,org.number orgnumber,beginlocal,yeardebitlocal,yearcreditlocal,endlocal");
        // The dimension field is selected only when a dimension is checked. This lets each balance
        // row carry its dimension value id.
        if (commonAssist != null) {
            selector.append(",");
            selector.append(commonAssist.getKey());
        }
        QueryParam param = new QueryParam();
        // Only leaf-account balances are read, for the current period alone; both period bounds
        // are curPeriod.
        param.setOnlyLeafAcctBal(true);
        param.setAccountFilter(new QFilter("id", "in", accts));
        DataSet balanceDs = BalanceQueryExecutor.getInstance()
                .getBalance(
                        selector.toString(),
                        orgIds.toArray(new Long[0]),
                        booksTypeId,
                        accountTable,
                        curPeriod,
                        curPeriod, param);

        // Each row adds its own net to the org's bucket, so several cash accounts with the same
        // dimension value are summed together.
        for (Row row : balanceDs) {
            long orgId = row.getLong("org");
            if (!result.containsKey(orgId)) {
                result.put(orgId, new Tuple(row.getString("orgnumber") + " " + row.getString("orgname")
                        , new HashMap<>()));
            }
            //(期初 + 借 - 贷 - 期末)
            BigDecimal balance = row.getBigDecimal("beginlocal")
                    .add(row.getBigDecimal("yeardebitlocal"))
                    .subtract(row.getBigDecimal("yearcreditlocal"))
                    .subtract(row.getBigDecimal("endlocal"));

            // Bucket 0 stands for "no dimension" and keeps all rows of an org together.
            Long comassistVal = 0L;
            if (commonAssist != null) {
                comassistVal = row.getLong(commonAssist.getKey());
            }
            // balance
            if (comassistBalance.containsKey(orgId)) {
                Map<Long, BigDecimal[]> balanceVal = comassistBalance.get(orgId);
                if (balanceVal.containsKey(comassistVal)) {
                    balanceVal.get(comassistVal)[0] = balanceVal.get(comassistVal)[0].add(balance);
                } else {
                    // A new bucket starts with a cash flow side of zero. This way a value with
                    // balances but no cash flow entries still gets compared, against 0.
                    balanceVal.put(comassistVal, new BigDecimal[]{balance, BigDecimal.ZERO});
                }
            } else {
                Map<Long, BigDecimal[]> balanceVal = new HashMap<>();
                balanceVal.put(comassistVal, new BigDecimal[]{balance, BigDecimal.ZERO});
                comassistBalance.put(orgId, balanceVal);
            }
        }

        // 现金科目下每个公共维度值的 现金流量初始化 借：流入金额 贷：流出金额
        selector = new StringBuilder();
        selector.append(
                "org,org.name orgname,org.number orgnumber,yearamount,cfitem.direction direction");
        if (commonAssist != null) {
            selector.append(",");
            selector.append(commonAssist.getKey());
        }
        // The cash flow entries are read for the group's orgs and book type. Deleted rows are
        // excluded, and only items of type "1" are kept.
        DataSet cashItem = QueryServiceHelper
                .queryDataSet("kd.fi.gl.cashflow.CashFlowInitExecutor", "gl_initcashflow"
                        , selector.toString(), new QFilter[]{
                                new QFilter("org", "in", orgIds)
                                        .and("booktype", "=", booksTypeId)
                                        .and("tabdelete", "=", false)
                                        .and("cfitem.type", "=", "1")},
                        null);
        List<String> groupBys = new ArrayList<>(Arrays.asList(new String[]{"org", "orgname", "orgnumber", "direction"}));
        //如果存在公共维度，公共维度也需要加到分组字段中
        if (commonAssist != null) {
            groupBys.add(commonAssist.getKey());
        }
        // Sums yearamount per org, direction and dimension value. This yields at most one inflow
        // row and one outflow row per bucket.
        cashItem = cashItem.groupBy(groupBys.toArray(new String[0]))
                .sum("yearamount").finish();
        for (Row row : cashItem) {
            long orgId = row.getLong("org");
            if (!result.containsKey(orgId)) {
                result.put(orgId, new Tuple(row.getString("orgnumber") + " " + row.getString("orgname")
                        , new HashMap<>()));
            }
            Long comassistVal = 0L;
            if (commonAssist != null) {
                comassistVal = row.getLong(commonAssist.getKey());
            }
            // balance
            Map<Long, BigDecimal[]> cashMap = comassistBalance.get(orgId);

            BigDecimal yearAmount = row.getBigDecimal("yearamount");
            // Outflows, marked direction "o", are negated; all other directions count as inflows.
            // For example, an inflow of 500 and an outflow of 200 add up to 300, which matches the
            // balance net of 300 traced above.
            if ("o".equals(row.getString("direction"))) {
                yearAmount = yearAmount.negate();
            }

            // An org with cash flow entries but no balance rows gets a fresh map with a balance
            // side of zero. Without this step, the pair would be missing and never compared.
            if (CollectionUtils.isEmpty(cashMap)) {
                cashMap = new HashMap<>();
                cashMap.put(comassistVal, new BigDecimal[]{BigDecimal.ZERO, yearAmount});
            } else {
                if (cashMap.containsKey(comassistVal)) {
                    cashMap.get(comassistVal)[1] = cashMap.get(comassistVal)[1].add(yearAmount);
                } else {
                    cashMap.put(comassistVal, new BigDecimal[]{BigDecimal.ZERO, yearAmount});
                }
            }
            // Writes the map back for the case where it was newly created above.
            comassistBalance.put(orgId, cashMap);
        }

        // 查询公共维度名称
        Map<Long, String> comassistVals = new HashMap<>(comassistBalance.size());
        // Collects every dimension value id seen across all orgs into one set. This allows a
        // single query for their names from the dimension's value source.
        if (commonAssist != null) {
            Set<Long> comAssistValues = new HashSet<>(comassistBalance.size());
            comassistBalance.values().forEach(e -> comAssistValues.addAll(e.keySet()));

            DynamicObjectCollection collection = QueryServiceHelper.query(commonAssist.valueSource, "id,name",
                    new QFilter[]{new QFilter("id", "in", comAssistValues)});

            if (!CollectionUtils.isEmpty(collection)) {
                collection.stream().forEach(e -> {
                    String s = comassistVals.put(e.getLong("id"), e.getString("name"));
                });
            }
        }

        // Runs only after both sums are complete, so each pair holds its final totals.
        for (Map.Entry<Long, Map<Long, BigDecimal[]>> cb : comassistBalance.entrySet()) {
            long orgId = cb.getKey();
            for (Map.Entry<Long, BigDecimal[]> entry : cb.getValue().entrySet()) {

                if (DebugTrace.enable()) {
                    logger.info(String.format("checkCloseInitByComassist comassistBalance entry: [%1$s] ; value: [%2$s , %3$s]", entry.getKey(), entry.getValue()[0].toString(), entry.getValue()[1].toString()));
                }
                // The values are compared with compareTo, so scale does not matter: 300.00 and 300
                // count as equal.
                if (entry.getValue()[0].compareTo(entry.getValue()[1]) != 0) {
                    // 期初余额与现金不相等
                    String commonAssistName = commonAssist != null ? commonAssist.name : "";
                    String errorName = comassistVals.get(entry.getKey());
                    Map<String, List<String>> errorDatas = errorMap.get(orgId);
                    if (CollectionUtils.isEmpty(errorDatas)) {
                        errorDatas = new HashMap<>();
                        errorMap.put(orgId, errorDatas);
                    }

                    // When a value has no name found in the value source, the dimension is still
                    // recorded, keeping the names of its other values.
                    if (StringUtils.isEmpty(errorName)) {
                        errorDatas.putIfAbsent(commonAssistName, new ArrayList<>(1));
                    } else {
                        if (errorDatas.containsKey(commonAssistName)) {
                            errorDatas.get(commonAssistName).add(errorName);
                        } else {
                            errorDatas.put(commonAssistName, Lists.newArrayList(errorName));
                        }
                    }
                }
            }
        }
        // 结果
        for (Map.Entry<Long, Map<String, List<String>>> entry : errorMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                // Only orgs with at least one mismatch get this dimension's errors, added to those
                // of the dimensions checked before.
                result.get(entry.getKey()).item2.putAll(entry.getValue());
            }
        }
    }
}
