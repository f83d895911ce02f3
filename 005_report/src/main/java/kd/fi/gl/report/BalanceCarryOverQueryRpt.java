/*
 * Builds a report of general-ledger balance rows whose accounting dimensions no longer match how
 * their account is set up now. The query method first reads the filter into the shared param
 * object, then loads the leaf accounts in range, then works out which filtered dimensions are
 * tree-shaped. These steps fill instance fields that the later steps read, so they must run first
 * and in that order. Depending on the selected difference types, balance rows are scanned by one
 * of two paths. The tree path also checks whether a detail dimension value has since gained
 * children; the plain path looks only for missing required dimensions and removed dimensions. Each
 * flagged row becomes a context object, and the last step flattens these into an in-memory dataset
 * sorted by account number.
 */
package kd.fi.gl.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.util.DataSetHelper;

/**
 * 余额差异查询分析-取数插件.
 */
public class BalanceCarryOverQueryRpt extends AbstractReportListDataPlugin {

    //余额表中基础取数字段
    private static final String balanceField = "id,org,booktype,accounttable,account,assgrp,assgrp.value value,currency,measureunit," +
            "period,endqty,endfor,endlocal";

    //科目取数字段
    private final static String accountField = "number,longnumber,startdate,enddate,id,masterid,dc,"
            + "checkitementry.asstactitem,checkitementry.asstactitem.flexfield,checkitementry.isdetail,"
            + "checkitementry.isrequire,checkitementry.enaccheck";

    //核算维度基础资料。
    private static final String assistType = "bd_asstacttype";

    //版本时点
    private static final long INIT_VERSION_DATE = -2209017600000L;

    //天毫秒数
    private static final long day = 86400000L;

    //过滤的核算维度、树形核算维度、核算维度对应的基础资料实体
    private List<String> allAssist = new ArrayList<>(4);
    /**
     * Flexfields among the filtered dimensions whose value entity is hierarchical. Only these get
     * the has-new-children check. A flexfield is added only after its entity id is found in
     * flexfield2entyrId, so getUnleafeValue can rely on that mapping for them.
     */
    private List<String> treeAssists = new ArrayList<>(4);
    /**
     * Maps each dimension flexfield to the entity that holds its values, as filled by
     * fillAssistTypeName. Org-sourced dimensions carry a "+function" suffix, e.g. "bos_org+15".
     */
    private Map<String, String> flexfield2entyrId = new HashMap<>(4);

    //核算维度的名称，基于flexfield
    private Map<String, String> flexfield2name = new HashMap<>(4);

    //筛选出来的明细科目
    private Set<DynamicObject> leafAccounts = new HashSet<>(16);
    /**
     * Holds the same leaf accounts keyed by masterid, because gl_balance rows store the account
     * masterid in their account field. Lookups by a balance row's account find the account here,
     * since the balance filter asks only for masterids taken from these accounts.
     */
    private Map<Long, DynamicObject> masterid2leafAccounts = new HashMap<>(16);

    // 待检查的树形维度科目
    Set<DynamicObject> pendingTreeTypeAccount = new HashSet<>(16);

    // 维度值
    private Map<Long, Map<String, Object>> assgrpId2Value = new HashMap<>(16);

    //查询参数。
    private BalanceCarryOverParam param = new BalanceCarryOverParam();

    /**
     * Returns one report row per flagged balance. If no biztype flag is set, or nothing qualifies,
     * finalContext stays empty and the result is an empty dataset with the full column layout.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object customParams) {
        // 1. 初始化 组织、核算账簿、科目、科目表、核算维度
        Map<Long, BalanceCarryOverContext> finalContext = new HashMap<>(16);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Must run before any balance query, because getBalanceFilter and createBalanceCarryOver
        // read the org, book type, period, local currency and direction setting from param.
        initParam(filterInfo);
        initAccount(filterInfo);
        // Fills allAssist and treeAssists, which the account sorting below depends on.
        initAssist(filterInfo);

        // 2. 根据业务类型执行不同的计算逻辑
        if (param.isHasTreeBaseAddLeafType()) {
            //包含树形核算维度判断的场景。
            //非树形的科目单独收集，放入单独的结果集里面
            List<Long> otherTypeHasVersionAccounts = new ArrayList<>(16);
            // Each leaf account is sorted. One carrying any tree-shaped filtered dimension goes to
            // the tree path, whatever its start date. Otherwise it goes to the plain path only if
            // add-required or delete is selected, it carries some filtered dimension, and its
            // start date passes isVersion.
            for (DynamicObject account : leafAccounts) {
                boolean hasTreeAssist = false;
                boolean containAssist = false;
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                if (assistEntries != null) {
                    // 检查是否有树形核算维度
                    for (DynamicObject assistRow : assistEntries) {
                        DynamicObject assist = assistRow.getDynamicObject("asstactitem");
                        // Stopping at the first tree dimension is enough, since one is all it
                        // takes to send the account to the tree path; containAssist is set as well
                        // so the flags stay consistent.
                        if (treeAssists.contains(assist.getString("flexfield"))) {
                            pendingTreeTypeAccount.add(account);
                            hasTreeAssist = true;
                            containAssist = true;
                            break;
                        } else if (allAssist.contains(assist.getString("flexfield"))) {
                            containAssist = true;
                        }
                    }
                }
                // [非树形核算维度]包含： 版本之后启用
                if (!hasTreeAssist
                        && (param.isHasAddMustInputAssType() || param.isHasDeleteAssType())
                        && containAssist && isVersion(account.getDate("startdate").getTime())) {
                    // Balance rows store masterids, so the plain path is keyed by masterid and not
                    // by id.
                    otherTypeHasVersionAccounts.add(account.getLong("masterid"));
                }
            }
            // 树型类型
            finalContext = handleTreeTypeAccBalance();
            // The tree-path and plain-path account sets are disjoint, and each balance row belongs
            // to one account, so putAll only adds plain-path rows and never replaces tree results.
            if (otherTypeHasVersionAccounts.size() > 0) {
                finalContext.putAll(handleAddMustInputAndDeleteAssTypeAccBalance(otherTypeHasVersionAccounts));
            }
        } else if (param.isHasAddMustInputAssType() || param.isHasDeleteAssType()) {
            // Without the tree type, every account whose start date passes isVersion is checked.
            // When a dimension filter was given, this narrows to accounts carrying at least one
            // filtered dimension.
            List<Long> versionAccountMasterids = new ArrayList<>(leafAccounts.size());
            for (DynamicObject account : leafAccounts) {
                if (isVersion(account.getDate("startdate").getTime())) {
                    // 版本时点后启用
                    if (allAssist.isEmpty()) {
                        // 没有过滤维度
                        versionAccountMasterids.add(account.getLong("masterid"));
                    } else {
                        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                        // An account with several matching dimensions is added once per match; the
                        // list only feeds an "in" condition on the balance query.
                        for (DynamicObject assistRow : assistEntries) {
                            DynamicObject assist = assistRow.getDynamicObject("asstactitem");
                            if (allAssist.contains(assist.getString("flexfield"))) {
                                versionAccountMasterids.add(account.getLong("masterid"));
                            }
                        }
                    }
                }
            }
            finalContext = handleAddMustInputAndDeleteAssTypeAccBalance(versionAccountMasterids);
        }

        // The result is built from whichever branch ran; if neither did, the map is the empty one
        // made at the start.
        return generateResult(finalContext);
    }

    /**
     * Integer division truncates toward zero, so only a start date at least one whole day before
     * or after INIT_VERSION_DATE counts. Example: time = INIT_VERSION_DATE + 3,600,000 gives
     * 3,600,000 / 86,400,000 = 0, so false; time = INIT_VERSION_DATE + 2 days gives 2, so true.
     */
    private boolean isVersion(long time) {
        return (time - INIT_VERSION_DATE) / day != 0;
    }

    /**
     * 不包含树形维度的科目余额结转查询。
     *
     * @param versionAccountMasterids 科目masterid
     * @return 余额查询结果
     */
    private Map<Long, BalanceCarryOverContext> handleAddMustInputAndDeleteAssTypeAccBalance(List<Long> versionAccountMasterids) {
        // Reads the balances of the given account masterids and keeps a row only when a selected
        // difference type fires. For each row the assgrp JSON becomes a flexfield-to-value map,
        // which is compared with the account's dimension entries. A required dimension with no
        // value is missing; a value whose flexfield the account no longer has is deleted. Example:
        // account dimensions A (required) and B, row values {B:5, C:7}, give missing {A} and
        // deleted {C}. The result is keyed by balance id.
        Map<Long, BalanceCarryOverContext> finalCotext = new HashMap<>(16);
        DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance",
                balanceField, getBalanceFilter(versionAccountMasterids), "account");
        try {
            for (Row row : balance) {
                Set<String> addMustInputAssists = new HashSet<>(4);
                Set<String> deleteAssists = new HashSet<>(4);
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                // A blank assgrp value gives null here. Then every required dimension counts as
                // missing and none as deleted.
                Map<String, Object> assgrpValueMap = getAssgrpValueMap(assgrpId, assgrpValue);
                DynamicObject account = masterid2leafAccounts.get(row.getLong("account"));
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                // Per flexfield, stores a triple of name, isrequire and isdetail; generateResult
                // renders these by position in that order.
                Map<String, Object[]> accountAssists = new HashMap<>(assistEntries.size());
                for (DynamicObject assistRow : assistEntries) {
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    accountAssists.put(flexfield, new Object[]{assistRow.getDynamicObject("asstactitem").getString("name"),
                            assistRow.getBoolean("isrequire"),
                            assistRow.getBoolean("isdetail")});
                    // 1、新增维度必录：必录且维度值取不到
                    if (assistRow.getBoolean("isrequire") && (assgrpValueMap == null || assgrpValueMap.get(flexfield) == null)) {
                        addMustInputAssists.add(flexfield);
                    }
                }
                // 2、删除核算维度：维度值取不到
                if (assgrpValueMap != null) {
                    for (Map.Entry<String, Object> entry : assgrpValueMap.entrySet()) {
                        if (!accountAssists.containsKey(entry.getKey())) {
                            deleteAssists.add(entry.getKey());
                        }
                    }
                }
                // Only differences of a selected type keep a row. For example, with only delete
                // selected, a row whose sole difference is a missing required dimension is
                // dropped. A kept row still carries both sets, and both are printed later.
                if ((param.isHasAddMustInputAssType() && addMustInputAssists.size() > 0)
                    || (param.isHasDeleteAssType() && deleteAssists.size() > 0)) {
                    finalCotext.put(row.getLong("id"), createBalanceCarryOver(row, addMustInputAssists, deleteAssists, accountAssists));
                }
            }
        } finally {
            // The finally block releases the dataset even when parsing a dimension group throws.
            if (balance != null) {
                balance.close();
            }
        }
        return finalCotext;
    }

    /**
     * 处理树形核算维度。
     *
     * @return 查询结果。
     */
    private Map<Long, BalanceCarryOverContext> handleTreeTypeAccBalance() {
        // Works in three passes. First it reads every balance of the tree-dimension accounts and
        // builds a context per row, with the same missing and deleted sets as the plain path. It
        // also records, for each detail tree dimension that has a value, which balance ids use
        // that value. Second, it asks each dimension's value entity which of those values are no
        // longer leaves, and marks every balance using them, moving its context into the result.
        // Third, if add-required or delete is also selected, it adds any remaining context that
        // has such a difference.
        Map<Long, BalanceCarryOverContext> finalCotext = new HashMap<>(16);
        List<Long> pendingAccMasterIds = new ArrayList<>(pendingTreeTypeAccount.size());
        for (DynamicObject account : pendingTreeTypeAccount) {
            pendingAccMasterIds.add(account.getLong("masterid"));
        }
        // key 为核算维度flexfield与维度值id
        Map<String, List<Long>> detailValueId2Balance = new HashMap<>(16);
        // Can repeat a value id, once for each balance row that uses it; the list only feeds an
        // "in" condition.
        Map<String, List<Long>> flexfield2ValueIds = new HashMap<>(16);
        // Holds every row's context until it is either moved into the result by the leaf check or
        // tested in the third pass.
        Map<Long, BalanceCarryOverContext> balanceCarryOverContextMap = new HashMap<>(16);
        DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance",
                balanceField, getBalanceFilter(pendingAccMasterIds), "account");
        try {
            for (Row row : balance) {
                Set<String> addMustInputAssists = new HashSet<>(4);
                Set<String> deleteAssists = new HashSet<>(4);
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                Map<String, Object> assgrpValueMap = getAssgrpValueMap(assgrpId, assgrpValue);
                DynamicObject account = masterid2leafAccounts.get(row.getLong("account"));
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                Map<String, Object[]> accountAssists = new HashMap<>(assistEntries.size());
                for (DynamicObject assistRow : assistEntries) {
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    //收集科目的核算维度。
                    accountAssists.put(flexfield, new Object[]{assistRow.getDynamicObject("asstactitem").getString("name"),
                            assistRow.getBoolean("isrequire"),
                            assistRow.getBoolean("isdetail")});
                    //1、收集存在于树形模型中的核算维度
                    if (assgrpValueMap != null && treeAssists.contains(flexfield) && assistRow.getBoolean("isdetail")) {
                        // Only values of tree dimensions marked detail on this account are
                        // tracked. The stored value must be a numeric id, since Long.parseLong
                        // throws on anything else.
                        Object value = assgrpValueMap.get(flexfield);
                        if (value != null) {
                            long valueId = Long.parseLong(value.toString());
                            // The key combines flexfield and value id, so the same id under two
                            // dimensions is kept in separate lists.
                            List<Long> balanceIds = detailValueId2Balance.get(getKey(flexfield, valueId));
                            if (balanceIds == null) {
                                balanceIds = new ArrayList<>(16);
                                detailValueId2Balance.put(getKey(flexfield, valueId), balanceIds);
                            }
                            balanceIds.add(row.getLong("id"));
                            //按flexfield收集维度值id。
                            List<Long> valueIds = flexfield2ValueIds.get(flexfield);
                            if (valueIds == null) {
                                valueIds = new ArrayList<>(16);
                                flexfield2ValueIds.put(flexfield, valueIds);
                            }
                            valueIds.add(valueId);
                        }
                    }
                    //2、新增维度必录：必录且维度值取不到
                    if (assistRow.getBoolean("isrequire") && (assgrpValueMap == null || assgrpValueMap.get(flexfield) == null)) {
                        addMustInputAssists.add(flexfield);
                    }
                }
                //3、删除核算维度：维度值取不到
                if (assgrpValueMap != null) {
                    // 遍历需要返回的核算维度
                    for (Map.Entry<String, Object> entry : assgrpValueMap.entrySet()) {
                        if (!accountAssists.containsKey(entry.getKey())) {
                            deleteAssists.add(entry.getKey());
                        }
                    }
                }
                // Unlike the plain path, every row is kept here, because the leaf check below may
                // still mark it.
                balanceCarryOverContextMap.put(row.getLong("id"),
                        createBalanceCarryOver(row, addMustInputAssists, deleteAssists, accountAssists));
            }
        } finally {
            if (balance != null) {
                balance.close();
            }
        }
        // Gets only flexfields that have at least one value which is no longer a leaf.
        Map<String, List<Long>> flexfield2UnLeafValues = new HashMap<>(flexfield2ValueIds.size());
        for (Map.Entry<String, List<Long>> flexfield2ValueIdsEntry : flexfield2ValueIds.entrySet()) {
            List<Long> unLeafValues = getUnleafeValue(flexfield2ValueIdsEntry.getKey(), flexfield2ValueIdsEntry.getValue());
            if (unLeafValues.size() > 0) {
                flexfield2UnLeafValues.put(flexfield2ValueIdsEntry.getKey(), unLeafValues);
            }
        }
        //维度值已不是叶子的余额，记为树形基础资料新增下级
        for (Map.Entry<String, List<Long>> entry : flexfield2UnLeafValues.entrySet()) {
            String Flexfield = entry.getKey();
            for (Long detailAssistId : entry.getValue()) {
                // The lookup is never null, because every value id in flexfield2ValueIds was
                // registered under this same key when it was collected.
                for (Long balanceId : detailValueId2Balance.get(getKey(Flexfield, detailAssistId))) {
                    // A balance marked under an earlier flexfield has already moved into
                    // finalCotext, so it is looked up there first. Removing it from the pending
                    // map also keeps the third pass from seeing it again.
                    BalanceCarryOverContext fianlBalanceCarrOverContext = finalCotext.get(balanceId);
                    if (fianlBalanceCarrOverContext == null) {
                        fianlBalanceCarrOverContext = balanceCarryOverContextMap.remove(balanceId);
                    }
                    // Contexts built without missing or deleted dimensions have no message object
                    // yet, so one is created.
                    AssistDifferentMsgContext assistDiff = fianlBalanceCarrOverContext.getAssistDifferentMsg();
                    if (assistDiff == null) {
                        assistDiff = new AssistDifferentMsgContext();
                    }
                    Set<String> treeBaseAddLeaf = assistDiff.getTreeBaseAddLeaf();
                    if (treeBaseAddLeaf == null) {
                        treeBaseAddLeaf = new HashSet<>(4);
                    }
                    treeBaseAddLeaf.add(Flexfield);
                    assistDiff.setTreeBaseAddLeaf(treeBaseAddLeaf);
                    fianlBalanceCarrOverContext.setAssistDifferentMsg(assistDiff);
                    finalCotext.put(balanceId, fianlBalanceCarrOverContext);
                }
            }
        }
        // 处理其他核算维度类型
        if (param.isHasAddMustInputAssType() || param.isHasDeleteAssType()) {
            // Every key moved into finalCotext was removed from this map, so these keys are new
            // there and compute inserts the context. If both the add and delete checks match, the
            // second compute keeps the entry the first one stored.
            for (Map.Entry<Long, BalanceCarryOverContext> entry : balanceCarryOverContextMap.entrySet()) {
                BalanceCarryOverContext balanceCarryOverContext = entry.getValue();
                if (param.isHasAddMustInputAssType()) {
                    AssistDifferentMsgContext assistDiff = balanceCarryOverContext.getAssistDifferentMsg();
                    if (assistDiff != null && assistDiff.getAddMustInputAssists() != null && assistDiff.getAddMustInputAssists().size() > 0) {
                        finalCotext.compute(entry.getKey(), (k, v) -> {
                            if (v == null) {
                                return balanceCarryOverContext;
                            } else {
                                return v;
                            }
                        });
                    }
                }

                if (param.isHasDeleteAssType()) {
                    AssistDifferentMsgContext assistDiff = balanceCarryOverContext.getAssistDifferentMsg();
                    if (assistDiff != null && assistDiff.getDeleteAssists() != null && assistDiff.getDeleteAssists().size() > 0) {
                        finalCotext.compute(entry.getKey(), (k, v) -> {
                            if (v == null) {
                                return balanceCarryOverContext;
                            } else {
                                return v;
                            }
                        });
                    }
                }
            }
        }
        return finalCotext;
    }

    /**
     * Copies the row's ids, quantity and ending amounts into a context and splits the ending
     * amounts into debit and credit. The difference message is attached only when at least one set
     * is non-empty, so a context without differences has none.
     */
    private BalanceCarryOverContext createBalanceCarryOver(Row row, Set<String> addMustInputAssists, Set<String> deleteAssists, Map<String, Object[]> accountAssists) {
        //构建结转成对象
        BalanceCarryOverContext balanceCarryOver = new BalanceCarryOverContext();
        balanceCarryOver.setBalanceId(row.getLong("id"));
        balanceCarryOver.setOrgId(row.getLong("org"));
        balanceCarryOver.setBookTypeId(row.getLong("booktype"));
        balanceCarryOver.setAccountTableId(row.getLong("accounttable"));
        balanceCarryOver.setAccountMasterId(row.getLong("account"));
        // The balance's account field is a masterid, so the account number comes from the masterid
        // map.
        balanceCarryOver.setAccountNumber(masterid2leafAccounts.get(row.getLong("account")).getString("number"));
        balanceCarryOver.setAssgrpId(row.getLong("assgrp"));
        balanceCarryOver.setPeriodId(row.getLong("period"));
        balanceCarryOver.setCurrencyId(row.getLong("currency"));

        //设置当前科目所挂载的核算维度
        balanceCarryOver.setCurAccountAssist(accountAssists);
        balanceCarryOver.setLocalCurrencyId(param.getCurrencyLocal());
        balanceCarryOver.setSearchPeriodId(param.getPeriod());
        //设置计量表单位与数量。
        balanceCarryOver.setMeasureunit(row.getLong("measureunit"));
        balanceCarryOver.setEndqty(row.getBigDecimal("endqty"));

        BigDecimal endfor = row.getBigDecimal("endfor");
        BigDecimal endlocal = row.getBigDecimal("endlocal");
        // When showing by account direction, the side follows the account's dc. "1" puts the
        // ending balance on the debit side; anything else puts it on credit with the amounts
        // negated. Example: a credit account with endfor -100 shows creditFor 100, and with endfor
        // 50 shows creditFor -50.
        if (param.isShowByActDC()) {
            String dc = masterid2leafAccounts.get(row.getLong("account")).getString("dc");
            if ("1".equals(dc)) {
                balanceCarryOver.setDebitFor(endfor);
                balanceCarryOver.setCreditFor(BigDecimal.ZERO);
                balanceCarryOver.setDebitLocal(endlocal);
                balanceCarryOver.setCreditLocal(BigDecimal.ZERO);
            } else {
                balanceCarryOver.setDebitFor(BigDecimal.ZERO);
                balanceCarryOver.setCreditFor(endfor.negate());
                balanceCarryOver.setDebitLocal(BigDecimal.ZERO);
                balanceCarryOver.setCreditLocal(endlocal.negate());
            }
        } else {
            // Otherwise the sign of endfor alone picks the side for both foreign and local
            // amounts: endfor 200 gives debitFor 200, endfor -30 gives creditFor 30. A row with
            // endfor 0 and endlocal 10, which the balance filter lets through, lands on the credit
            // side with creditLocal -10.
            if (endfor.compareTo(BigDecimal.ZERO) > 0) {
                balanceCarryOver.setDebitFor(endfor);
                balanceCarryOver.setCreditFor(BigDecimal.ZERO);
                balanceCarryOver.setDebitLocal(endlocal);
                balanceCarryOver.setCreditLocal(BigDecimal.ZERO);
            } else {
                balanceCarryOver.setDebitFor(BigDecimal.ZERO);
                balanceCarryOver.setCreditFor(endfor.negate());
                balanceCarryOver.setDebitLocal(BigDecimal.ZERO);
                balanceCarryOver.setCreditLocal(endlocal.negate());
            }
        }
        //放入核算维度的差异
        if (addMustInputAssists.size() > 0 || deleteAssists.size() > 0) {
            // The tree-leaf set is left unset here; handleTreeTypeAccBalance adds it later on the
            // same object.
            AssistDifferentMsgContext assistDif = new AssistDifferentMsgContext();
            assistDif.setAddMustInputAssists(addMustInputAssists);
            assistDif.setDeleteAssists(deleteAssists);
            balanceCarryOver.setAssistDifferentMsg(assistDif);
        }

        return balanceCarryOver;
    }

    private void setAmount() {

    }

    /**
     * Selects balance rows of the chosen org, book type and account table for the given masterids
     * whose span covers the selected period. That means they start at or before the period and end
     * in one of the period ids that PeriodUtil.getAvailableEndPeriodIds returns with ">" for that
     * period and org.
     */
    private QFilter[] getBalanceFilter(List<Long> pendingAccMasterIds) {
        QFilter orgF = new QFilter("org", "=", param.getOrg());
        QFilter bookTypeF = new QFilter("booktype", "=", param.getBookType());
        QFilter accountTableF = new QFilter("accounttable", "=", param.getAccountTable());
        QFilter accountF = new QFilter("account", "in", pendingAccMasterIds);
        QFilter periodF = new QFilter("period", "<=", param.getPeriod());
        QFilter endPeriodF = new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", param.getPeriod(), new Long[]{param.getOrg()}));
        // Drops rows whose ending foreign and local amounts are both zero; either one being
        // nonzero keeps the row.
        QFilter endAmtF = new QFilter("endfor", "!=", BigDecimal.ZERO).or("endlocal", "!=", BigDecimal.ZERO);
        return new QFilter[]{orgF, bookTypeF, accountTableF, accountF, periodF, endPeriodF, endAmtF};
    }

    /**
     * Returns the subset of the given value ids that now have children. For org-based entities,
     * the text after "bos_org+" (eight characters) is the org function, used as the structure view
     * id, e.g. "bos_org+15" gives view 15. Admin orgs use view 1. Any other entity, including
     * admin divisions, is queried directly for ids whose isleaf is false.
     */
    private List<Long> getUnleafeValue(String flexfield, List<Long> leafeValues) {
        List<Long> unLeafValues = new ArrayList<>(leafeValues.size());
        String entryId = flexfield2entyrId.get(flexfield);
        QFilter leavF = new QFilter("isleaf", "=", false);
        if (entryId.startsWith("bos_org+")) {
            String view = entryId.substring(8);
            unLeafValues = queryOrgParentData(Long.parseLong(view), leafeValues);
        } else if ("bos_adminorg".equals(entryId)) {
            unLeafValues = queryOrgParentData(1L, leafeValues);
        } else {
            QFilter idF = new QFilter("id", "in", leafeValues);
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entryId,
                    "id", new QFilter[]{idF, leavF}, null);
            try {
                for (Row row : ds) {
                    unLeafValues.add(row.getLong("id"));
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        return unLeafValues;
    }

    /**
     * Looks up the org structure rows of the given view for the listed orgs that are flagged as
     * non-leaf. An org that is not in that view is never returned.
     */
    private List<Long> queryOrgParentData(Long viewId, List<Long> leafValues) {
        List<Long> unLeafValues = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("isleaf", "=", false);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure",
                "org", new QFilter[]{new QFilter("view", "=", viewId), parentFilter, new QFilter("org", "in", leafValues)},
                null);
        try {
            for (Row row : ds) {
                unLeafValues.add(row.getLong("org"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return unLeafValues;
    }

    /**
     * 解析并缓存assgrp的核算维度值。
     *
     * @return 核算维度map
     */
    private Map<String, Object> getAssgrpValueMap(long assgrpId, String assgrpValue) {
        // Parsed maps are cached by assgrp id, so rows sharing a group parse it once and share the
        // same map instance; callers only read it. A null or blank value returns null and is not
        // cached. A parse failure becomes a KDBizException that carries the group id and the raw
        // text.
        Map<String, Object> assgrpValueMap = assgrpId2Value.get(assgrpId);
        if (assgrpValueMap != null) {
            return assgrpValueMap;
        } else {
            if (assgrpValue == null || assgrpValue.trim().equals("")) {
                return null;
            }
            try {
                assgrpValueMap = (Map<String, Object>) JSONUtils.cast(assgrpValue, Map.class);
            } catch (IOException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度解析异常：assgrp:%1$sassval:%2$s", "BalanceCarryOverQueryRpt_14", "fi-gl-report", new Object[0]), assgrpId, assgrpValue));
            }
            assgrpId2Value.put(assgrpId, assgrpValueMap);
            return assgrpValueMap;
        }
    }

    /**
     * The biztype filter holds comma-separated codes: "1" is add-required, "2" is delete and "3"
     * is tree-has-new-children. For example, "1,3" turns on the first and third. Flags are only
     * ever set to true here.
     */
    private void initParam(FilterInfo filterInfo) {
        //1. 从filter中获取到各个参数
        FilterItemInfo bizTypeInfo = filterInfo.getFilterItem("biztype");
        Object bizType = bizTypeInfo.getValue();
        List<String> bizTypes = getBizType(bizType.toString());
        for (String type : bizTypes) {
            if ("1".equals(type)) {
                param.setHasAddMustInputAssType(true);
            }
            if ("2".equals(type)) {
                param.setHasDeleteAssType(true);
            }
            if ("3".equals(type)) {
                param.setHasTreeBaseAddLeafType(true);
            }
        }
        // The org, booktype, startperiod and accounttable filter items must be present and hold
        // objects, since each is cast and read without a null check.
        DynamicObject org = (DynamicObject) filterInfo.getFilterItem("org").getValue();
        DynamicObject bookType = (DynamicObject) filterInfo.getFilterItem("booktype").getValue();
        DynamicObject startPeriod = (DynamicObject) filterInfo.getFilterItem("startperiod").getValue();
        DynamicObject accountTable = (DynamicObject) filterInfo.getFilterItem("accounttable").getValue();
        param.setOrg(org.getLong("id"));
        param.setBookType(bookType.getLong("id"));
        // The start period is the single period against which balances are checked and into which
        // results are stamped.
        param.setPeriod(startPeriod.getLong("id"));
        param.setAccountTable(accountTable.getLong("id"));
        // The local currency comes from the account book of this org and book type.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org.getLong("id"), bookType.getLong("id"));
        param.setCurrencyLocal(bookInfo.getBaseCurrencyId());
        // Decides whether createBalanceCarryOver places amounts by the account's direction or by
        // the sign of the ending amount.
        param.setShowByActDC(ReportUtils.getShowByActDCSysParam(org.getLong("id")));
    }

    private List<String> getBizType(String biztype) {
        // Tokens are not trimmed, so a value such as " 2" would match no code; an empty biztype
        // yields one empty token and sets no flag.
        String[] typeArray = biztype.split(",");
        List<String> bizTypes = Arrays.asList(typeArray);
        return bizTypes;
    }

    /**
     * Loads the leaf accounts of the chosen table that are visible to the org and valid at the
     * period's end date: starting on or before it and ending strictly after it. With no account
     * filter, every one is kept. Otherwise an account is kept when its longnumber starts with the
     * longnumber of any selected account, so selecting a parent brings in its leaf descendants.
     */
    private void initAccount(FilterInfo filterInfo) {
        FilterItemInfo accountInfo = filterInfo.getFilterItem("account");
        FilterItemInfo orgInfo = filterInfo.getFilterItem("org");
        FilterItemInfo periodInfo = filterInfo.getFilterItem("startperiod");
        FilterItemInfo accountTableInfo = filterInfo.getFilterItem("accounttable");
        DynamicObjectCollection accountInfos = (DynamicObjectCollection) accountInfo.getValue();
        DynamicObject org = (DynamicObject) orgInfo.getValue();
        long orgId = org.getLong("id");
        DynamicObject period = (DynamicObject) periodInfo.getValue();
        DynamicObject accountTable = (DynamicObject) accountTableInfo.getValue();
        // 准备查询过滤条件。
        QFilter accountF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter startF = new QFilter("startdate", "<=", period.getDate("enddate"));
        QFilter endF = new QFilter("enddate", ">", period.getDate("enddate"));
        QFilter leafF = new QFilter("isleaf", "=", true);
        QFilter accountTableF = new QFilter("accounttable", "=", accountTable.getLong("id"));
        //在机构及期间的对应的科目范围内查询所有的明细科目。
        Map<Object, DynamicObject> accountDyns = BusinessDataServiceHelper.loadFromCache("bd_accountview", accountField, new QFilter[]{
                accountF, accountTableF, startF, endF, leafF});
        if (CollectionUtils.isEmpty(accountInfos)) {
            for (Map.Entry<Object, DynamicObject> entry : accountDyns.entrySet()) {
                DynamicObject account = entry.getValue();
                leafAccounts.add(account);
                masterid2leafAccounts.put(account.getLong("masterid"), account);
            }
        } else {
            Set<String> accountLongNumbers = new HashSet<>(16);
            for (DynamicObject account : accountInfos) {
                accountLongNumbers.add(account.getString("longnumber"));
            }
            for (Map.Entry<Object, DynamicObject> entry : accountDyns.entrySet()) {
                DynamicObject account = entry.getValue();
                String longNumber = account.getString("longnumber");
                for (String parentLongNumber : accountLongNumbers) {
                    // An account matching several selected prefixes is added more than once, but
                    // it is the same object under the same masterid, so the set and the map are
                    // unchanged.
                    if (longNumber.startsWith(parentLongNumber)) {
                        leafAccounts.add(account);
                        masterid2leafAccounts.put(account.getLong("masterid"), account);
                    }
                }
            }
        }
    }

    //初始化维度分配信息
    private void initAssist(FilterInfo filter) {
        // Every flex filter item's property name counts as a filtered dimension. It is tree-shaped
        // when its value entity is org-based, an admin org or an admin division, or when the
        // entity's metadata has both parent and isleaf fields with a non-blank alias on isleaf.
        // Items without a known entity stay in allAssist but are never added to treeAssists.
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        // Must run before the loop, since the entity lookup below reads the map it fills.
        fillAssistTypeName();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            allAssist.add(propName);
            String entityId = flexfield2entyrId.get(propName);
            if (entityId == null) {
                continue;
            }
            if (entityId.startsWith("bos_org+") || "bos_adminorg".equals(entityId) || "bd_admindivision".equals(entityId)) {
                treeAssists.add(propName);
            } else {
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                // The cast assumes the value entity's metadata is a main entity type.
                Map<String, IDataEntityProperty> fields = ((MainEntityType) dataEntityType).getFields();
                IDataEntityProperty parent = fields.get("parent");
                IDataEntityProperty isleaf = fields.get("isleaf");
                if (parent != null && isleaf != null && StringUtils.isNotBlank(isleaf.getAlias())) {
                    treeAssists.add(propName);
                }
            }
        }
    }

    //填充核算维度和核算维度来源关系map
    private void fillAssistTypeName() {
        // Reads every dimension type without a filter. It records each type's name by flexfield
        // and maps the flexfield to its value entity: type "1" uses its value source, type "2"
        // points to assistant data detail entries, and other types get no entity, so they can
        // never be tree-shaped.
        DataSet ds = QueryServiceHelper.queryDataSet("", assistType,
                "name,valuesource,valuetype,flexfield,orgfunc", null, null);
        try {
            for (Row row : ds) {
                flexfield2name.put(row.getString("flexfield"), row.getString("name"));
                String valType = row.getString("valuetype");
                switch (valType) {
                    case "1":
                        String valueSource = row.getString("valuesource");
                        if ("bos_org".equals(valueSource)) {
                            String func = "15";//未设置组织职能时默认使用15
                            StringBuilder baseType = new StringBuilder(valueSource);
                            long orgfunc = row.getLong("orgfunc");
                            // An orgfunc of 0 means none is set, so the default "15" stays and the
                            // entry becomes "bos_org+15".
                            if (orgfunc != 0) {
                                func = String.valueOf(orgfunc);
                            }
                            baseType.append("+").append(func);
                            valueSource = baseType.toString();
                        }
                        flexfield2entyrId.put(row.getString("flexfield"), valueSource);
                        break;
                    case "2":
                        flexfield2entyrId.put(row.getString("flexfield"), "bos_assistantdata_detail");
                        break;
                    default:
                        break;
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * The 18 column names and 18 types are matched by position, and each row's values are added in
     * that same order, so all three must change together.
     */
    private DataSet generateResult(Map<Long, BalanceCarryOverContext> finalContext) {
        List<String> field = new ArrayList<>(16);
        field.add("id");
        field.add("orgid");
        field.add("booktypeid");
        field.add("accountnumber");
        field.add("curassgrp");
        field.add("flexfield");
        field.add("debitlocal");
        field.add("creditlocal");
        field.add("debitfor");
        field.add("creditfor");
        field.add("differentmsg");
        field.add("currencyid");
        field.add("currencylocalid");
        field.add("assistdifferentmsg");
        field.add("periodid");
        field.add("accountnum");
        field.add("measureunit");
        field.add("endqty");

        List<DataType> dataTypes = new ArrayList<>(16);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.BigDecimalType);

        List<List<Object>> values = new ArrayList<>(16);
        for (Map.Entry<Long, BalanceCarryOverContext> entry : finalContext.entrySet()) {
            BalanceCarryOverContext balanceCarryOverContext = entry.getValue();
            List<Object> row = new ArrayList<>(10);
            row.add(balanceCarryOverContext.getBalanceId());
            row.add(balanceCarryOverContext.getOrgId());
            row.add(balanceCarryOverContext.getBookTypeId());
            // The accountnumber column holds the account's id, looked up by masterid. The account
            // number text goes into accountnum, which is also the sort key.
            row.add(masterid2leafAccounts.get(balanceCarryOverContext.getAccountMasterId()).getLong("id"));
            // 构建curassgrp的维度值
            Map<String, Object[]> cruaccoiuntAss = balanceCarryOverContext.getCurAccountAssist();
            StringBuilder curAssStr = new StringBuilder(3);
            // Each dimension renders as its name followed by bracketed required/optional and
            // detail/non-detail markers, ending with a separator; the final character is trimmed
            // after the loop.
            for (Map.Entry<String, Object[]> assEntry : cruaccoiuntAss.entrySet()) {
                // 核算维度名称
                curAssStr.append(assEntry.getValue()[0]);
                curAssStr.append(ResManager.loadKDString("（", "BalanceCarryOverQueryRpt_6", "fi-gl-report", new Object[0]));
                // 是否必录：true 必录；可空
                curAssStr.append((Boolean) assEntry.getValue()[1]
                        ? ResManager.loadKDString("必录", "BalanceCarryOverQueryRpt_2", "fi-gl-report", new Object[0])
                        : ResManager.loadKDString("非必录", "BalanceCarryOverQueryRpt_3", "fi-gl-report", new Object[0]));
                curAssStr.append(ResManager.loadKDString("，", "BalanceCarryOverQueryRpt_7", "fi-gl-report", new Object[0]));
                curAssStr.append((Boolean) assEntry.getValue()[2]
                        ? ResManager.loadKDString("明细", "BalanceCarryOverQueryRpt_4", "fi-gl-report", new Object[0])
                        : ResManager.loadKDString("非明细", "BalanceCarryOverQueryRpt_5", "fi-gl-report", new Object[0]));
                curAssStr.append(ResManager.loadKDString("）；", "BalanceCarryOverQueryRpt_8", "fi-gl-report", new Object[0]));
            }
            // 清除最后一个“；”
            if (curAssStr.length() > 0) curAssStr.delete(curAssStr.length() - 1, curAssStr.length());
            row.add(curAssStr.toString());
            // 构建维度组与金额
            row.add(balanceCarryOverContext.getAssgrpId());
            row.add(balanceCarryOverContext.getDebitLocal());
            row.add(balanceCarryOverContext.getCreditLocal());
            row.add(balanceCarryOverContext.getDebitFor());
            row.add(balanceCarryOverContext.getCreditFor());
            // 构建差异
            AssistDifferentMsgContext assistDifferentMsgContext = balanceCarryOverContext.getAssistDifferentMsg();
            StringBuilder msg = new StringBuilder();
            // 1、新增维度必录
            Set<String> addMustInput = assistDifferentMsgContext.getAddMustInputAssists();
            if (addMustInput != null && addMustInput.size() > 0) {
                msg.append(ResManager.loadKDString("无必录核算维度：", "BalanceCarryOverQueryRpt_10", "fi-gl-report", new Object[0]));
                for (String assist : addMustInput) {
                    msg.append(flexfield2name.get(assist));
                    msg.append(ResManager.loadKDString("，", "BalanceCarryOverQueryRpt_7", "fi-gl-report", new Object[0]));
                }
                // Removes the trailing comma after the last name before the section's closing
                // separator.
                msg.delete(msg.length() - 1, msg.length());
                msg.append(ResManager.loadKDString("；", "BalanceCarryOverQueryRpt_9", "fi-gl-report", new Object[0]));
            }
            // 2、删除的核算维度
            Set<String> deleteAssist = assistDifferentMsgContext.getDeleteAssists();
            if (deleteAssist != null && deleteAssist.size() > 0) {
                msg.append(ResManager.loadKDString("核算维度被删除：", "BalanceCarryOverQueryRpt_11", "fi-gl-report", new Object[0]));
                for (String assist : deleteAssist) {
                    msg.append(flexfield2name.get(assist));
                    msg.append(ResManager.loadKDString("，", "BalanceCarryOverQueryRpt_7", "fi-gl-report", new Object[0]));
                }
                msg.delete(msg.length() - 1, msg.length());
                msg.append(ResManager.loadKDString("；", "BalanceCarryOverQueryRpt_9", "fi-gl-report", new Object[0]));
            }
            // 3、树形基础资料新增下级
            Set<String> treeBastAddLeaf = assistDifferentMsgContext.getTreeBaseAddLeaf();
            if (treeBastAddLeaf != null && treeBastAddLeaf.size() > 0) {
                msg.append(ResManager.loadKDString("树形基础资料新增下级：", "BalanceCarryOverQueryRpt_12", "fi-gl-report", new Object[0]));
                for (String assist : treeBastAddLeaf) {
                    msg.append(flexfield2name.get(assist));
                    msg.append(ResManager.loadKDString("，", "BalanceCarryOverQueryRpt_7", "fi-gl-report", new Object[0]));
                }
                msg.delete(msg.length() - 1, msg.length());
                msg.append(ResManager.loadKDString("；", "BalanceCarryOverQueryRpt_9", "fi-gl-report", new Object[0]));
            }
            // Removes the closing separator of the last non-empty section; at least one section is
            // present, for the reason noted above.
            msg.delete(msg.length() - 1, msg.length());
            row.add(msg.toString());

            row.add(balanceCarryOverContext.getCurrencyId());
            row.add(balanceCarryOverContext.getLocalCurrencyId());
            String assistDifferentMsg = "";
            try {
                // The same difference object is also serialized to JSON for the assistdifferentmsg
                // column.
                assistDifferentMsg = JSONUtils.toString(balanceCarryOverContext.getAssistDifferentMsg());
            } catch (IOException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度差异信息解析异常：%s", "BalanceCarryOverQueryRpt_13", "fi-gl-report", new Object[0]), balanceCarryOverContext.toString()));
            }
            row.add(assistDifferentMsg);
            row.add(balanceCarryOverContext.getPeriodId());
            row.add(balanceCarryOverContext.getAccountNumber());
            row.add(balanceCarryOverContext.getMeasureunit());
            row.add(balanceCarryOverContext.getEndqty());
            values.add(row);
        }
        // Rows come from a hash map in no fixed order, so they are sorted by account number text.
        return DataSetHelper.createDatSet(this.getClass(), field, dataTypes, values).orderBy(new String[]{"accountnum"});
    }

    /**
     * Concatenates flexfield and value id with no separator, e.g. "f1" and 123 give "f1123".
     */
    private String getKey(String flexfield, long value) {
        StringBuilder sb = new StringBuilder(28);
        sb.append(flexfield);
        sb.append(value);
        return sb.toString();
    }
}
