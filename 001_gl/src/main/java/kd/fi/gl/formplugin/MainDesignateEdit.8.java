package kd.fi.gl.formplugin;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.formplugin.accoutdesignation.AccDesignateExportHelper;

/**
 * 科目指定编辑器
 */
public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);

    private LogFacts logFacts = new LogFacts();

    // 现金流量项目缓存
    private Map<Long, DynamicObject> cfItemMapCache = null;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Any key not ending in "_d", including "exportexcel", selects the credit entry, so
        // printEntryInfos and the info lookup below run for every operation, export included.
        String entry = key.endsWith("_d") ? "debitentry" : "creditentry";
        printEntryInfos(entry, key);
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String infoKey = (String) model.getValue(prefix + "info", model.getEntryCurrentRowIndex(entry));
        // The voucher ids come from the info value of the current row of the chosen entry; the
        // designate and cancel checks below work on this set.
        final Set<Long> voucherIdList = getCacheVoucherIds(infoKey);
        switch (key) {
            case "byacct_d":
            case "byacct_c":
                showAcct(entry);
                break;
            case "bycf_d":
            case "bycf_c":
                int curIndex = this.getModel().getEntryCurrentRowIndex(entry);
                showCashFlowItem(entry, curIndex);
                break;
            case "byassgrp_d":
            case "byassgrp_c":
                showAssgrp(entry);
                break;
            case "designatecf_d":
            case "designatecf_c":
                FilterContext filterContext = getFilterContextFromPageCache();
                AccountBookInfo book = filterContext.getBook();
                // On designation the order is: disabled book, then period check, then
                // closed-period check. The first failure shows its tip and stops before anything
                // is put in the page cache.
                if ("0".equals(book.getEnable())) { // 账簿已禁用
                    this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "MainDesignateEdit_12",
                            "fi-gl-formplugin"));
                    return;
                }
                String checkMsg = checkPeriod(book, voucherIdList);
                if (checkMsg != null) {
                    this.getView().showTipNotification(checkMsg, 2000);
                    return;
                }
                if (checkModifyHisCf(voucherIdList)) {
                    // 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数
                    this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数", "MainDesignateEdit_8",
                            "fi-gl-formplugin"), 2000);
                    return;
                }
                // The side is stored before the confirm dialog opens, so the value reflects the
                // entry this operation ran on.
                this.getPageCache().put("entrykey", entry);
                // 此操作将会用选择的现金流量主表项目替换已选行的现金流量主表项目，是否继续？
                // 提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。
                showConfirmTip("designate", ResManager.loadKDString("此操作将会用选择的现金流量主表项目替换已选行的现金流量主表项目，是否继续？", "MainDesignateEdit_13",
                                "fi-gl-formplugin"),
                        ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。", "MainDesignateEdit_26",
                                "fi-gl-formplugin"));
                break;
            case "cancelcf_d":
            case "cancelcf_c":
                filterContext = getFilterContextFromPageCache();
                book = filterContext.getBook();
                if ("0".equals(book.getEnable())) { // 账簿已禁用
                    this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "MainDesignateEdit_12",
                            "fi-gl-formplugin"));
                    return;
                }
                if (checkModifyHisCf(voucherIdList)) {
                    // 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数
                    this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数",
                            "CashFlowDesignatePlugin_17", "fi-gl-formplugin"), 2000);
                    return;
                }
                this.getPageCache().put("entrykey", entry);
                // 此操作将会取消已选行的现金流量主表项目，是否继续？
                // 提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。
                showConfirmTip("cancelcf", ResManager.loadKDString("此操作将会取消已选行的现金流量主表项目，是否继续？", "MainDesignateEdit_13",
                                "fi-gl-formplugin"),
                        ResManager.loadKDString("提示：“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证现金流量主表项目不会被替换。", "MainDesignateEdit_26",
                                "fi-gl-formplugin"));
                break;
            case "fold_d":
            case "fold_c":
                fold(entry, this.getModel().getEntryCurrentRowIndex(entry));
                this.getView().updateView(entry);
                break;
            case "exportexcel":
                // 判断用户是否有引出的功能权限
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                String appId = AppMetadataCache.getAppInfo("gl").getId();
                HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), "10", appId,
                        "gl_accdesignate", "0YH1MN9OTQ4J");
                // Denied when there is no result at all, or when the user has neither all-org
                // permission nor at least one permitted org.
                if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
                    // 无[T型账户指定]的操作[引出]的功能权限，请联系管理员。
                    this.getView().showErrorNotification(ResManager.loadKDString("无[T型账户指定]的操作[引出]的功能权限，请联系管理员。", "MainDesignateEdit_19", "fi-gl-formplugin"));
                    return;
                }
                AccDesignateExportHelper accDesignateExportHelper = new AccDesignateExportHelper(this.getView());
                accDesignateExportHelper.exportEntry();
                break;
            default:
                break;
        }
    }

    /**
     * 批量查询凭证对象，并转换成Map对象返回
     *
     * @param vchIds 凭证id
     * @return Map[凭证Id,凭证数据对象]
     */
    private Map<Long, DynamicObject> batchLoadVch(Set<Long> vchIds) {
        long batchLoadVchStart = System.currentTimeMillis();
        // Ids with no loaded voucher are simply absent from the map. The counter adds the number
        // requested, not the number found.
        Map<Long, DynamicObject> vchMap = new HashMap<>(vchIds.size());
        DynamicObject[] vchArr = BusinessDataServiceHelper.load(vchIds.toArray(), EntityMetadataCache.getDataEntityType("gl_voucher"));
        for (int i = 0; i < vchArr.length; i++) {
            DynamicObject vch = vchArr[i];
            long id = vch.getLong("id");
            vchMap.put(id, vch);
        }
        long batchLoadVchEnd = System.currentTimeMillis();
        logFacts.batchLoadTotal += vchIds.size();
        logFacts.batchLoadTotalCost += (batchLoadVchEnd - batchLoadVchStart);
        return vchMap;
    }

    /**
     * 获取现金流量项目，并转换成Map对象返回
     *
     * @return Map[现金流量id,现金流量数据对象]
     */
    private Map<Long, DynamicObject> batchLoadCfItem() {
        // Loaded once per plugin instance; later calls return the same map and add nothing to the
        // counters. Every key must be a Long, or the cast fails.
        if (cfItemMapCache == null) {
            long batchLoadCFStart = System.currentTimeMillis();
            Map<Long, DynamicObject> cfItemMap = new HashMap<>(8);
            Map<Object, DynamicObject> resMap = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", null);
            for (Map.Entry<Object, DynamicObject> entry : resMap.entrySet()) {
                long id = (Long) entry.getKey();
                cfItemMap.put(id, entry.getValue());
            }
            this.cfItemMapCache = cfItemMap;
            long batchLoadCFEnd = System.currentTimeMillis();
            logFacts.batchLoadCFTotal += cfItemMap.size();
            logFacts.batchLoadCFTotalCost += (batchLoadCFEnd - batchLoadCFStart);
        }

        return this.cfItemMapCache;
    }

    /**
     * 转换成按999条凭证数据打包
     *
     * @param vchIdEntriesIdMap (凭证id,多条分录id)
     * @return List[vchIdSet凭证id,veIdSet多条分录id]
     */
    private List<Tuple<Set<Long>, Set<Long>>> transToBatchList(Multimap<Long, Long> vchIdEntriesIdMap) {
        // A batch closes once it holds 999 vouchers, and each voucher brings all its entry ids, so
        // the entry set of a batch can far exceed 999. For example, 2000 vouchers give batches of
        // 999, 999 and 2. An empty map gives an empty list.
        List<Tuple<Set<Long>, Set<Long>>> batchList = new ArrayList<>(8);
        Set<Long> vchIdSet = new HashSet<>(999);
        Set<Long> veIdSet = new HashSet<>(999);
        for (Map.Entry<Long, Collection<Long>> entry : vchIdEntriesIdMap.asMap().entrySet()) {
            vchIdSet.add(entry.getKey());
            veIdSet.addAll(entry.getValue());
            // 每满999张凭证打包一批
            if (vchIdSet.size() >= 999) {
                batchList.add(Tuple.create(vchIdSet, veIdSet));
                vchIdSet = new HashSet<>(999);
                veIdSet = new HashSet<>(999);
            }
        }
        if (vchIdSet.size() > 0) {
            batchList.add(Tuple.create(vchIdSet, veIdSet));
        }

        return batchList;
    }

    /**
     * 检索当前账簿现金科目/非现金科目
     *
     * @param isCash true为现金类科目，false为非现金类科目
     * @return 现金/非现金科目
     */
    private Set<Long> getCashAccIds(boolean isCash) {
        FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();

        // The result is the union of accounts assigned through both usage tables and shared
        // accounts with strategy '5'. The set removes ids found by more than one query.
        Set<Long> accountIdSet = new HashSet<>(8);
        getAcctAllVersion(filterContext, book, isCash, accountIdSet, "T_BD_ACCOUNT_U");
        getAcctAllVersion(filterContext, book, isCash, accountIdSet, "T_BD_ACCOUNTUSEREG");

        SqlBuilder shareAccSql = new SqlBuilder();
        // Both prefixes end in "WHERE " or "and ", so the cash condition must be appended first:
        // it has no leading AND, while the period condition starts with one.
        if (book.isBudget()) {
            // 预算账簿：排除A、B、C类科目
            shareAccSql.append(
                    "SELECT distinct(c.fid) id FROM T_BD_ACCOUNT AS c INNER JOIN T_bd_accounttype AS ct ON c.faccounttypeid = ct.fid WHERE ct.faccounttype not in ('A','B','C') and ");
        } else {
            // 共享科目
            shareAccSql.append(
                    "SELECT distinct(c.fid) id FROM T_BD_ACCOUNT AS c WHERE ");
        }
        // Same cash and period filters as the assigned-account queries, so all three sources agree
        // on the validity dates.
        appendCashCondition(shareAccSql, isCash);
        appendPeriodCondition(shareAccSql, filterContext);
        // 控制策略为5的科目
        shareAccSql.append(" AND c.fctrlstrategy = '5' ");

        // 账簿对应科目表
        shareAccSql.append(" AND c.faccounttableid = ? ", book.getAccountTableId());

        DataSet dataSet = DB.queryDataSet(MainDesignateEdit.class.getName(), DBRoute.of("gl"),
                shareAccSql);
        try {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        if (DebugTrace.enable()) {
            logger.info(
                    "[T_preset]getCashAccIds, isCash:{}, orgId:{}, PeriodId:{}, PeriodIds:{}, accountIdSet:{}",
                    isCash, book.getOrgId(), filterContext.getPeriodId(),
                    filterContext.getPeriodIds(), accountIdSet);
        }

        return accountIdSet;
    }

    // 查询分配给账簿核算组织的科目（所有版本）
    private void getAcctAllVersion(FilterContext filterContext, AccountBookInfo book,
                                   boolean isCash, Set<Long> accountIdSet, String table) {
        SqlBuilder commonAccSql = new SqlBuilder();
        // Budget books leave out account types A, B and C here as in the shared-account query; the
        // two must stay aligned.
        if (book.isBudget()) {
            // 预算账簿：排除A、B、C类科目
            commonAccSql.append("SELECT distinct(u.fdataid) id FROM ");
            commonAccSql.append(table + " AS u ");
            commonAccSql.append(
                    "INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid INNER JOIN T_bd_accounttype AS ct ON c.faccounttypeid = ct.fid WHERE ct.faccounttype not in ('A','B','C') and ");
        } else {
            commonAccSql.append("SELECT distinct(u.fdataid) id FROM ");
            commonAccSql.append(table + " AS u ");
            commonAccSql.append(
                    "INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ");
        }
        // Cash condition first for the same reason as in getCashAccIds.
        appendCashCondition(commonAccSql, isCash);
        appendPeriodCondition(commonAccSql, filterContext);
        // 已分配科目
        commonAccSql.append(" AND u.fuseorgid = ? ", book.getOrgId());
        // 账簿对应科目表
        commonAccSql.append(" AND c.faccounttableid = ? ", book.getAccountTableId());
        DataSet dataSet = DB.queryDataSet(MainDesignateEdit.class.getName(), DBRoute.of("gl"),
                commonAccSql);
        try {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    // 生效期间和失效期间判断
    private void appendPeriodCondition(SqlBuilder sqlBuilder, FilterContext filterContext) {
        // A single period takes precedence; the period list is used only when no single period is
        // set. If the single period is not found, no date condition is added.
        if (filterContext.getPeriodId() != null) {
            final DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_period", new QFilter("id", "=", filterContext.getPeriodId()).toArray());
            if (null != periodDO) {
                Date periodEndDate = periodDO.getDate("enddate");
                // 生效期间
                sqlBuilder.append(" and c.fstartdate <= ? ", periodEndDate);
                // 失效日期
                sqlBuilder.append(" and c.fenddate > ? ", periodEndDate);
            }
        } else if (filterContext.getPeriodIds() != null) {
            // 生效期间和失效期间
            int i = 0;
            // Each found period adds one "( start <= ? and end > ? )" group, joined by OR inside
            // one outer bracket. For example, two periods give " and ( (...) or (...) ) ". Periods
            // not found are skipped.
            for (Long periodId : filterContext.getPeriodIds()) {
                final DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_period", new QFilter("id", "=", periodId).toArray());
                if (null != periodDO) {
                    if (++i == 1) {
                        sqlBuilder.append("  and ( ");
                    } else {
                        sqlBuilder.append("  or ");
                    }
                    Date periodEndDate = periodDO.getDate("enddate");
                    // 生效期间
                    sqlBuilder.append(" ( c.fstartdate <= ? ", periodEndDate);
                    // 失效日期
                    sqlBuilder.append(" and c.fenddate > ? ", periodEndDate);
                    sqlBuilder.append("  ) ");
                }
            }
            // The outer bracket is closed only if one was opened. With no period found, no date
            // condition is applied at all.
            if (i > 0) {
                sqlBuilder.append("  ) ");
            }
        }
    }

    // 现金/非现金科目
    private void appendCashCondition(SqlBuilder sqlBuilder, boolean isCash) {
        // Both branches rely on the flags being stored as the string '1'.
        if (isCash) {
            // 是银行科目，是现金科目，是现金等价物
            sqlBuilder.append(" (c.fiscash = '1' or c.fisbank = '1' or c.fiscashequivalent = '1' )");
        } else {
            // !(是银行科目，是现金科目，是现金等价物)
            sqlBuilder
                    .append(" (c.fiscash != '1' and c.fisbank != '1' and c.fiscashequivalent != '1' )");
        }
    }

    private String filterToString(QFilter qfilter) {
        // Each recombined filter is cut to its first 100 characters and followed by ';', so the
        // result stays bounded per filter but not in total.
        QFilter[] qFilters = qfilter.recombine();
        StringBuilder sb = new StringBuilder(16);
        for (QFilter qf : qFilters) {
            String qfs = qf.toString();
            if (qfs.length() > 100) {
                String substring = qfs.substring(0, 100);
                sb.append(substring);
            } else {
                sb.append(qfs);
            }
            sb.append(';');
        }
        return sb.toString();
    }

    private static class DesignateV1Params {
        private int vchIdCount;
        private Map<Long, Long> entryidItemIdMap = new HashMap<>(999);
        // 凭证id -> 分录id
        private Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();

        public void add(Long cfItem, Multimap<Long, Long> vchIdEntriesIdMap) {
            // vchIdCount is the multimap size, meaning the number of voucher/entry pairs and not
            // the number of distinct vouchers. Duplicates are kept.
            this.vchIdEntriesIdMap.putAll(vchIdEntriesIdMap);
            this.vchIdCount = this.vchIdEntriesIdMap.size();
            Collection<Long> entriesIds = vchIdEntriesIdMap.values();
            // An entry id added again overwrites the earlier item, so the last call wins.
            for (Long entryid : entriesIds) {
                entryidItemIdMap.put(entryid, cfItem);
            }
        }
    }

    /**
     * Timing and volume counters for log output. They are kept per plugin instance and accumulate
     * until init is called.
     */
    private static class LogFacts {
        private Long designateEntriesRows;
        private Long designateTotalCost;
        private Long cfItem1loadSingleFromCacheTotalCost;
        private Long cfItem1loadSingleFromCacheTotalTimes;
        private Long batchLoadTotal;
        private Long batchLoadTotalCost;
        private Long batchLoadCFTotal;
        private Long batchLoadCFTotalCost;

        public LogFacts() {
            // The fields are boxed Longs, so they must be set to 0 before any += or unboxing
            // throws.
            this.init();
        }

        /**
         * final so that the call from the constructor cannot reach an override.
         */
        public final void init() {
            this.designateEntriesRows = 0L;
            this.designateTotalCost = 0L;
            this.cfItem1loadSingleFromCacheTotalCost = 0L;
            this.cfItem1loadSingleFromCacheTotalTimes = 0L;
            this.batchLoadTotal = 0L;
            this.batchLoadTotalCost = 0L;
            this.batchLoadCFTotal = 0L;
            this.batchLoadCFTotalCost = 0L;
        }

        @Override
        public String toString() {
            return "LogFacts{" +
                    "designateEntriesRows=" + designateEntriesRows +
                    ", designateTotalCost=" + designateTotalCost +
                    ", cfItem1loadSingleFromCacheTotalCost=" + cfItem1loadSingleFromCacheTotalCost +
                    ", cfItem1loadSingleFromCacheTotalTimes=" + cfItem1loadSingleFromCacheTotalTimes +
                    ", batchLoadTotal=" + batchLoadTotal +
                    ", batchLoadTotalCost=" + batchLoadTotalCost +
                    ", batchLoadCFTotal=" + batchLoadCFTotal +
                    ", batchLoadCFTotalCost=" + batchLoadCFTotalCost +
                    '}';
        }
    }
}
