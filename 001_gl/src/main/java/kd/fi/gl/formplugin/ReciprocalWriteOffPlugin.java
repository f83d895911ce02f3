/*
 * Drives reciprocal write-off and its reversal from two report forms. Choosing rows for write-off
 * opens a list of candidate records. The close callback of that list, like the write-off-all
 * confirmation, ends in writeOffAllByCondition. That method counts the matching records and seeds
 * a distributed cache entry keyed by organization plus book type. It then runs the
 * reciprocal_writeoff operation on a background thread and opens a progress-bar form that reads
 * that cache. Reversal gathers log ids, checks account versions and special data permission, keeps
 * the ids in the page cache across a confirm dialog and then calls ReciprocalUtils.doUnWriteOff.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Task;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.reciprocal.ReciprocalLog;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

/**
 * 分录日志核销操作插件
 */
public class ReciprocalWriteOffPlugin extends AbstractReportFormPlugin {
    private static final Log logger = LogFactory.getLog(ReciprocalWriteOffPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call, so each localized
     * message is looked up in the same resource bundle.
     */
    private static final String BOS_FI_GL_FORMPLUGIN = "fi-gl-formplugin";

    /**
     * 核销回调
     */
    private static final String WRITEOFF_CALLBACK = "WriteOffCallBack";
    /**
     * 反核销回调
     */
    private static final String UNWRITEOFF_CALLBACK = "UnWriteOffCallBack";
    private static final String WRITEOFF_CURRECORD_ID = "WriteOffCurRecord";
    /**
     * Page cache key for the JSON set of selected entry ids that had candidate opposite records.
     * showWriteOffForm writes it before opening the list form, and the WRITEOFF_CALLBACK branch of
     * closedCallBack reads it back.
     */
    private static final String WRITEOFF_CURRECORD_ID_LIST = "WriteOffCurRecordList";
    /**
     * Page cache key for the JSON set of account ids of the selected rows. writeOffAllByCondition
     * reads it only when the account table is versioned, to map those accounts into the newest
     * table.
     */
    private static final String SELECT_ACCOUNT_IDS = "selectAccountIds";
    /**
     * Page cache key for the JSON set of account master ids of the selected rows. closedCallBack
     * passes them to writeOffAllByCondition as accountListFromPage.
     */
    private static final String ACCOUNT_MASTER_IDS = "accountMasterIds";
    /**
     * Page cache key holding, as a decimal string, the entry id being reversed through the
     * opposite-record list. queryUnWriteOffRecordIds sets it and closedCallBack parses it with
     * Long.parseLong.
     */
    private static final String UNWRITEOFF_CURRECORD_ID = "UnWriteOffCurRecord";
    /**
     * Page cache key carrying the serialized log id list from batchUnWriteOff to confirmCallBack,
     * because the user's answer to the confirm dialog arrives in a later event.
     */
    private static final String UNWRITEOFF_LOG_ID = "UnWriteOffLogId";
    /**
     * Close-callback id of the progress-bar form. When that form closes, closedCallBack refreshes
     * the report so the finished write-off shows.
     */
    private static final String RECIPROCAL_WRITEOFF_PROGRESSBAR = "reciprocalWriteoffProgressbar";
    /**
     * Scheme fields read by queryDefaultScheme and querySchemes. The callers only test whether any
     * scheme exists, so the field list matters only for what is loaded.
     */
    private static final String select_fileds = "number,name,useorg,account,currency,verifiorder,reverordersamedire,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher";
    /**
     * Distributed cache shared with the background write-off task and the progress-bar form. Every
     * key is the task id alone or the task id followed by isFinish, isSuccess, haswriteoffcount or
     * allcount.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);
    private static final String ID = "id";
    private static final String WRITEOFFALL = "writeoffall";

    public ReciprocalWriteOffPlugin() {
    }

    /**
     * Registers the toolbar so that itemClick receives the writeoffall and unwriteoffall item
     * keys.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Runs after a form operation. For writeoff it opens the candidate list of the selected rows.
     * For unwriteoff on the account report it reverses one row through the opposite-record list.
     * On any other form it treats the selected rows as log rows and reverses them in a batch.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The form id tells which report hosts this plugin. The account report and the log report
        // keep their ids in different columns.
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (operateKey) {
            case "writeoff":
                showWriteOffForm();
                break;
            case "unwriteoff":
                if ("gl_reciprocal_acct_report".equals(formId)) {
                    showUnWriteOffForm();
                    break;
                }
                ReportList control = this.getControl("reportlistap");
                int[] selectRows = control.getEntryState().getSelectedRows();
                // An empty selection stops the operation with a tip before any query runs.
                if (selectRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择至少一行日志记录进行反核销。", "ReciprocalWriteOffPlugin_0", BOS_FI_GL_FORMPLUGIN, new Object[0]));
                    return;
                }
                //目标分录数据id--主键id则为日志id  entryid则为分录id
                List<Long> logIds = new ArrayList<Long>(selectRows.length);
                // Maps each write-off entry id to the writer recorded on the log row. A write-off
                // entry that appears on several selected rows keeps the writer of the last such
                // row.
                Map<Long, Long> entryAndWriterMap = new HashMap<Long, Long>(selectRows.length);
                List<Long> writeOffEntryIdList = new ArrayList<Long>(selectRows.length);
                for (int rowIndex : selectRows) {
                    DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
                    Long writeOffEntryId = rowData.getLong(ID);
                    Long reciLogEntryId = rowData.getLong("entryid");
                    Long writerId = rowData.getLong("writerid_id");
                    logIds.add(reciLogEntryId);
                    entryAndWriterMap.put(writeOffEntryId, writerId);
                    writeOffEntryIdList.add(writeOffEntryId);
                }
                // A non-empty rule id means the special data permission applies. In that case
                // every selected write-off entry must pass checkSpecialPerm before reversal, and
                // one failing entry cancels the whole batch.
                String ruleId = ReciprocalUtils.checkSpecialPerm(false);
                if (StringUtils.isNotEmpty(ruleId)) {
                    if (!this.checkSpecialPerm(entryAndWriterMap, writeOffEntryIdList, ruleId)) {
                        return;
                    }
                } else {
                    for (int rowIndex : selectRows) {
                        DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
                        logIds.add(rowData.getLong("entryid"));
                    }
                }
                // Passing false makes batchUnWriteOff ask about the selected rows rather than all
                // records under the query conditions.
                batchUnWriteOff(logIds, false);
                break;
        }
    }


    /**
     * Handles the two toolbar buttons. Write-off-all only asks for confirmation, and the Yes
     * answer is handled in confirmCallBack under the WRITEOFFALL callback id. Reverse-all collects
     * log ids from every report row, in a way that depends on which report hosts the plugin.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        ConfirmCallBackListener confirmCallBacks;
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (evt.getItemKey()) {
            case WRITEOFFALL:
                confirmCallBacks = new ConfirmCallBackListener(WRITEOFFALL, this);
                this.getView().showConfirm(ResManager.loadKDString("确定核销查询条件下的所有记录？", "ReciprocalWriteOffPlugin_26", BOS_FI_GL_FORMPLUGIN, new Object[0]),
                        MessageBoxOptions.YesNo, confirmCallBacks);
                break;
            case "unwriteoffall":
                if ("gl_reciprocal_acct_report".equals(formId)) {
                    List<Long> reciLogIds = new ArrayList<Long>(32);
                    List<Long> acccurrentIds = new ArrayList<Long>(32);
                    List<ReciprocalLog> reciprocalLogList = new ArrayList<ReciprocalLog>(32);
                    ReportList reportControl = this.getControl("reportlistap");
                    // Reads the whole report result from row 0 up to the model's row count, so
                    // hidden pages are included and not just the visible or selected rows.
                    int rowCount = reportControl.getReportModel().getRowCount();
                    ReportListModel reportModel = (ReportListModel) reportControl.getReportModel();
                    ReportRowSet data = reportModel.getReportTaskResult().getData(0, rowCount);
                    while (data.next()) {
                        // Keeps only rows with a non-zero reciprocal amount. For example, a row
                        // with reciprocalamount 0 has nothing to reverse and adds no entry id.
                        if (BigDecimal.ZERO.compareTo((BigDecimal) data.getObject("reciprocalamount")) != 0) {
                            acccurrentIds.add((Long) data.getObject("entryid"));
                        }
                    }
                    // A log is found when the entry appears on either side, as the buyer entry or
                    // as the write-off entry. Reversing a row therefore picks up logs where it
                    // played either role.
                    QFilter[] logFilters = new QFilter[]{new QFilter("buyerentry", "in", acccurrentIds).or(new QFilter("writeoffentry", "in", acccurrentIds))};
                    try (DataSet logDataSet = QueryServiceHelper.queryDataSet("gl_reciprocalWriteOffPlugin_querylog", "gl_reciprocal_log", "id,writeoffentry,writer", logFilters, null)) {
                        for (Row row : logDataSet) {
                            ReciprocalLog reciprocalLog = new ReciprocalLog();
                            reciprocalLog.setId(row.getLong(ID));
                            reciprocalLog.setWriteOffEntryId(row.getLong("writeoffentry"));
                            reciprocalLog.setWriter(row.getLong("writer"));
                            reciprocalLogList.add(reciprocalLog);
                            reciLogIds.add(row.getLong(ID));
                        }
                    }
                    // Stops with a tip when no log points at any kept entry, which includes the
                    // case where every row had a zero reciprocal amount.
                    if (reciLogIds.isEmpty()) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("没有找到可以反核销的记录。", "ReciprocalWriteOffPlugin_19",
                                BOS_FI_GL_FORMPLUGIN, new Object[0])));
                        return;
                    }
                    // Builds the same writer map and entry list that afterDoOperation builds, but
                    // from the queried logs instead of from report columns.
                    String ruleId = ReciprocalUtils.checkSpecialPerm(false);
                    if (StringUtils.isNotEmpty(ruleId)) {
                        Map<Long, Long> entryAndWriterMap = new HashMap<Long, Long>(reciprocalLogList.size());
                        List<Long> writeOffEntryIdList = new ArrayList<Long>(reciprocalLogList.size());
                        for (ReciprocalLog reciprocalLog : reciprocalLogList) {
                            entryAndWriterMap.put(reciprocalLog.getWriteOffEntryId(), reciprocalLog.getWriter());
                            writeOffEntryIdList.add(reciprocalLog.getWriteOffEntryId());
                        }
                        if (StringUtils.isNotEmpty(ruleId)) {
                            if (!this.checkSpecialPerm(entryAndWriterMap, writeOffEntryIdList, ruleId)) {
                                return;
                            }
                        }
                    }
                    // Passing true selects the "all records under the query conditions"
                    // confirmation text.
                    batchUnWriteOff(reciLogIds, true);
                } else if ("gl_rpt_reciprocal_log".equals(formId)) {
                    ReportList reportControl1 = this.getControl("reportlistap");
                    int rowCount = reportControl1.getReportModel().getRowCount();
                    List<Long> logIds = new ArrayList<Long>(rowCount);
                    Map<Long, Long> entryAndWriterMap = new HashMap<Long, Long>(rowCount);
                    List<Long> writeOffEntryIdList = new ArrayList<Long>(rowCount);
                    ReportListModel reportModel = (ReportListModel) reportControl1.getReportModel();
                    ReportRowSet data = reportModel.getReportTaskResult().getData(0, rowCount);
                    while (data.next()) {
                        Long writeOffEntryId = (Long) data.getObject(ID);
                        Long reciLogEntryId = (Long) data.getObject("entryid");
                        Long writerId = (Long) data.getObject("writerid");
                        logIds.add(reciLogEntryId);
                        entryAndWriterMap.put(writeOffEntryId, writerId);
                        writeOffEntryIdList.add(writeOffEntryId);
                    }
                    String ruleId = ReciprocalUtils.checkSpecialPerm(false);
                    if (StringUtils.isNotEmpty(ruleId)) {
                        if (!this.checkSpecialPerm(entryAndWriterMap, writeOffEntryIdList, ruleId)) {
                            return;
                        }
                    }
                    batchUnWriteOff(logIds, true);
                }
                break;
        }
    }

    /**
     * Checks the special data permission for reversal. First it collects update parameters for
     * each write-off entry and its log writer, and applies them through ReciprocalUtils in one
     * batch call. Then, for each write-off entry, it loads that gl_acccurrent id under the
     * permission filter. The first entry that yields no row shows a tip and returns false. If the
     * entry list is empty, the method returns true.
     */
    private boolean checkSpecialPerm(Map<Long, Long> entryAndWriterMap, List<Long> writeOffEntryIdList, String ruleId) {
        boolean resultCheck = true;
        ITimeService timeService = (ITimeService) this.getView().getService(ITimeService.class);
        IUserService userService = (IUserService) this.getView().getService(IUserService.class);
        List<Object[]> params = new ArrayList<>(entryAndWriterMap.size());
        for (Map.Entry<Long, Long> entry : entryAndWriterMap.entrySet()) {
            Long recordId = entry.getKey();
            Long writerId = entry.getValue();
            ReciprocalUtils.getUpdateWriterByLog(recordId, writerId, params);
        }
        ReciprocalUtils.updateWriteoffPersonByLog(params);
        for (Long writeOffEntryId : writeOffEntryIdList) {
            // The permission filter is rebuilt on each iteration from the rule id and the view's
            // time and user services. It is combined with an id filter, so each entry is tested on
            // its own.
            QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
            QFilter qFilter1 = new QFilter(ID, "=", writeOffEntryId);
            DynamicObject[] result = BusinessDataServiceHelper.load("gl_acccurrent", ID, new QFilter[]{qFilter, qFilter1});
            if (result.length == 0) {
                resultCheck = false;
            }
            if (!resultCheck) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不满足特殊数据权限项：反核销人和核销人不为同一人。", "ReciprocalRecordUnWOF7Plugin_3", "fi-gl-formplugin", new Object[0])));
                return false;
            }
        }
        return true;
    }

    /**
     * 批量反核销
     *
     * @param logIds   业务日志记录的id集合
     * @param isUnwriteoffall true-全部反核销,false-对选中反核销
     */
    private void batchUnWriteOff(List<Long> logIds, boolean isUnwriteoffall) {
        // 校验科目是否都是最新版本
        DynamicObjectCollection logs = QueryServiceHelper.query("gl_reciprocal_log", "buyerentry,writeoffentry", new QFilter[]{new QFilter("id", "in", logIds)});
        // Gathers both sides of every selected log, buyer entry and write-off entry, so the
        // version and account checks below also cover the opposite records.
        Set<Long> recordIds = new HashSet<>(16);
        for (DynamicObject log : logs) {
            recordIds.add(log.getLong("buyerentry"));
            recordIds.add(log.getLong("writeoffentry"));
        }
        // Organization and book type come from the report's filter model and not from the rows.
        Long orgId = (Long) this.getModel().getValue("org_id");
        Long bookTypeId = (Long) this.getModel().getValue("booktype_id");
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // When no book is found, the version check is skipped and only the account check below
        // runs.
        if (bookInfo != null) {
            // A record whose account table differs from the book's current account table sits on a
            // superseded account version. Every such account number is listed in a single tip, and
            // reversal stops.
            DynamicObjectCollection records = QueryServiceHelper.query("gl_acccurrent", "account.number number", new QFilter[]{new QFilter("id", "in", recordIds), new QFilter("accounttable", "!=", bookInfo.getAccountTableId())});
            if (!records.isEmpty()) {
                Set<String> acctNums = new HashSet<>(records.size());
                for (DynamicObject record : records) {
                    acctNums.add(record.getString("number"));
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("科目%s存在版本化，不允许反核销。", "ReciprocalWriteOffPlugin_1", BOS_FI_GL_FORMPLUGIN, new Object[0]), String.join(",", acctNums)));
                return;
            }
        }
        // Loads the records of both sides and collects their accounts for the check that the
        // newest account version is still reciprocal.
        Map<Long, ReciprocalRecord> buyRecords = ReciprocalUtils.queryRecords(Collections.singleton(new QFilter("id", "in", recordIds)));
        if (!buyRecords.isEmpty()) {
            Set<Long> accountIds = new HashSet<>(buyRecords.size());
            for (ReciprocalRecord buyRecord : buyRecords.values()) {
                accountIds.add(buyRecord.getAccount());
            }
            // checkAccountAccheck returns false when any of these accounts has a newest version
            // that is no longer reciprocal, and that blocks the whole batch.
            if (!checkAccountAccheck((Long) this.getModel().getValue("org_id"), accountIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("版本化的最新科目为非往来科目，不允许反核销。", "ReciprocalWriteOffPlugin_16", BOS_FI_GL_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        // This test comes after the queries, so an empty id list only shows a tip once the checks
        // above have passed.
        if (logIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无日志记录进行反核销。", "ReciprocalWriteOffPlugin_30", BOS_FI_GL_FORMPLUGIN, new Object[0]));
            return;
        }
        // The ids must survive until confirmCallBack handles the Yes or No answer, so they are
        // stored in the page cache under UNWRITEOFF_LOG_ID.
        this.getPageCache().put(UNWRITEOFF_LOG_ID, GLUtil.toSerializedString(logIds));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UNWRITEOFF_CALLBACK, this);
        if (isUnwriteoffall) {
            this.getView().showConfirm(ResManager.loadKDString("确定反核销查询条件下的所有记录？", "ReciprocalWriteOffPlugin_27", BOS_FI_GL_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确认对选中行进行反核销？", "ReciprocalWriteOffPlugin_2", BOS_FI_GL_FORMPLUGIN,
                    new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * 异步全部核销处理
     */
    private void writeOffAllByCondition(Set<Long> accountListFromPage, Collection<Long> reciIds, final boolean multiWriteoff) {
        // Builds lookups from the account filter field. Account ids drive the scheme lookup, while
        // master ids drive the record query and the operation.
        Map<Long, String> accountNameMap = new HashMap<>(16);//科目id,科目名称
        Map<Long, Long> acountIdAndMasterIdMap = new HashMap<>(16);//科目id,科目Masterid
        List<Long> accountMasterIdList = new ArrayList<>(16);//科目masterId
        List<Long> accountIdList = new ArrayList<>(16);//科目id

        // Multi-select account field of the report filter. Each element wraps the chosen account
        // in fbasedataid.
        DynamicObjectCollection accountDyns = (DynamicObjectCollection) this.getModel().getValue("account");
        // The method needs either preselected entry ids or at least one filter account. Otherwise
        // it stops with a tip.
        if ((reciIds == null || reciIds.isEmpty()) && (accountDyns == null || accountDyns.size() < 1)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要核销的科目", "ReciprocalWriteOffPlugin_21", BOS_FI_GL_FORMPLUGIN, new Object[0]));
            return;
        }

        for (DynamicObject accountDyn : accountDyns) {
            DynamicObject accObj = accountDyn.getDynamicObject("fbasedataid");
            Long accountId = accObj.getLong(ID);
            String accName = accObj.getString("name");
            Long masterid = accObj.getLong("masterid");
            accountIdList.add(accountId);
            accountNameMap.put(accountId, accName);
            accountMasterIdList.add(masterid);
            acountIdAndMasterIdMap.put(accountId, masterid);
        }


        //点击行时保存的科目masterId
        if (accountListFromPage != null && !accountListFromPage.isEmpty()) {
            // Master ids of the accounts on the selected rows are appended without removing
            // duplicates. Duplicates are removed later, just before serialization.
            accountMasterIdList.addAll(accountListFromPage);
        }

        //处理科目辅助核算
        ReportQueryParam queryParam = getQueryParam();
        // The filter info supplies both the dimension filter items here and the voucher common
        // filter further down.
        FilterInfo filterInfo = queryParam.getFilter();
        List<FilterItemInfo> iteminfos = filterInfo.getFlexFilterItems();
        //辅助核算类别的组id
        Set<Long> assgrpIds = new HashSet<>(8);
        // Flex filter items are dimension filters. Each propName is a flex field, and each value
        // is the set of chosen values.
        if (!iteminfos.isEmpty()) {
            boolean hasValues = false;
            List<String> flexfields = new ArrayList<>(6);
            for (FilterItemInfo filterItemInfo : iteminfos) {
                String flexfield = filterItemInfo.getPropName();
                flexfields.add(flexfield);
                Set<Object> values = (Set<Object>) filterItemInfo.getValue();
                if (!values.isEmpty()) {
                    hasValues = true;
                }
            }
            // When any dimension has values, the assist group ids are narrowed to groups matching
            // all dimensions. Otherwise only the accounts are narrowed, to those that enable every
            // chosen dimension.
            if (hasValues) {
                assgrpIds = getRealItemIds(iteminfos);
            } else {
                List<QFilter> accountFilters = new ArrayList<>(8);
                accountFilters.add(new QFilter("id", QCP.in, accountIdList));
                accountFilters.add(new QFilter("checkitementry.enaccheck", "=", "1"));
                accountFilters.add(new QFilter("checkitementry.asstactitem.flexfield", QCP.in, flexfields));

                // Counts, per account, how many of the chosen flex fields it enables for
                // reciprocal checking. Each query row is one enabled field of one account.
                Map<Long, Integer> accountCountMap = new HashMap<>(8);
                List<Long> resultAccountIds = new ArrayList<>(16);

                List<Long> resultMasterIds = new ArrayList<>(16);
                try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,masterid,number,checkitementry.asstactitem.flexfield assist", accountFilters.toArray(new QFilter[0]), null)) {
                    Integer accountCount;
                    while (dSet.hasNext()) {
                        Row row = dSet.next();
                        Long accountId = row.getLong("id");
                        accountCount = accountCountMap.get(accountId);
                        if (accountCount == null) {
                            accountCount = 1;
                        } else {
                            accountCount = accountCount + 1;
                        }
                        accountCountMap.put(accountId, accountCount);
                    }
                    for (Map.Entry<Long, Integer> entry : accountCountMap.entrySet()) {
                        // An account is kept only when its count reaches the number of chosen
                        // fields. For example, with two chosen fields, an account that enables
                        // both has count 2 and is kept, while one enabling only a single field has
                        // count 1 and is dropped.
                        if (entry.getValue() >= flexfields.size()) {
                            Long accId = entry.getKey();
                            resultAccountIds.add(accId);
                            resultMasterIds.add(acountIdAndMasterIdMap.get(accId));
                        }
                    }
                    // The narrowed lists replace the originals. Master ids from the selected rows
                    // are added back because those rows were chosen explicitly and must still be
                    // matched.
                    accountIdList = resultAccountIds;
                    accountMasterIdList = resultMasterIds;
                    if (accountListFromPage != null && !accountListFromPage.isEmpty()) {
                        for (Long acct : accountListFromPage) {
                            if (!accountMasterIdList.contains(acct)) {
                                accountMasterIdList.add(acct);
                            }
                        }
                    }
                }
            }
        }

        //查询
        String orgIdStr = ((DynamicObject) this.getModel().getValue("org")).getString(ID);
        // A null id string becomes 0, which is then used as the organization id.
        Long orgId = Long.parseLong(orgIdStr == null ? "0" : orgIdStr);
        Long accountTable = ((DynamicObject) this.getModel().getValue("accounttable")).getLong(ID);
        String bookTypeIdStr = ((DynamicObject) this.getModel().getValue("booktype")).getString(ID);
        Long bookTypeId = Long.parseLong(bookTypeIdStr == null ? "0" : bookTypeIdStr);

        List<Long> currencyIdList= new ArrayList<Long>(8);
        String currencyStr = (String) this.getModel().getValue("currency");
        // The values allcurrency and basecurrency leave the list empty, which means no currency
        // restriction. Any other value is parsed as a single currency id.
        if (!"allcurrency".equalsIgnoreCase(currencyStr) && !"basecurrency".equalsIgnoreCase(currencyStr)) {
            currencyIdList.add(Long.valueOf(currencyStr));
        }

        Long startPeriod = ((DynamicObject) this.getModel().getValue("startperiod")).getLong(ID);
        Long endPeriod = ((DynamicObject) this.getModel().getValue("endperiod")).getLong(ID);
        // The voucher part of the common filter is forwarded to the operation in serialized form.
        QFilter vchQFilter = filterInfo.getCommFilter("gl_voucher");
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);

        // Write-off needs a book from the accounting system whose enable flag is "1". Otherwise
        // only a message is shown.
        if (null != bookInfo && "1".equals(bookInfo.getEnable())) {
            // 使用缓存标记报表点击按钮分录是否在执行核销任务
            String taskId = ((DynamicObject) this.getModel().getValue("org")).getString(ID) + ((DynamicObject) this.getModel().getValue("booktype")).getString(ID);
            // Clears keys left in the distributed cache by an earlier run of the same task id.
            cache.remove(taskId);
            cache.remove(taskId + "isSuccess");
            cache.remove(taskId + "isFinish");
            cache.remove(taskId + "haswriteoffcount");
            cache.remove(taskId + "allcount");


            if (cache.get(taskId) != null && cache.get(taskId).equals(taskId)) {
                this.getView().showTipNotification(ResManager.loadKDString("该组织和账簿组合已经在核销，请稍后再核销",
                        "ReciprocalWriteOffPlugin_1", BOS_FI_GL_FORMPLUGIN, new Object[0]));
                return;
            }

            // 查询核销方案
            DynamicObject[] schemeDys = querySchemes(accountIdList, currencyIdList);
            if (schemeDys == null || schemeDys.length < 1) {
                DynamicObject defaultScheDyns = queryDefaultScheme();
                if (defaultScheDyns == null) {
                    StringBuffer buffer = new StringBuffer();
                    for (Map.Entry<Long, String> accEntry : accountNameMap.entrySet()) {
                        buffer.append(accEntry.getValue()).append(",");
                    }
                    // Drops the trailing comma added after the last account name.
                    if (buffer.length() > 0) {
                        buffer.setLength(buffer.length() - 1);
                    }
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s科目，在当前核算组织不存在核销方案",
                            "ReciprocalWriteOffPlugin_3", BOS_FI_GL_FORMPLUGIN, new Object[0]), buffer));
                    return;
                }
            }

            // When the filter's account table is not the book's current one and the table is
            // versioned, each account id is mapped to its master id in the newest table. The run
            // then uses the newest table.
            Long lastAccountTable = bookInfo.getAccountTableId();
            if (!lastAccountTable.equals(accountTable)) {
                boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(orgId, bookTypeId);
                if (isTableVersion) {
                    // 获取报表上选中行的所有明细的科目id
                    String selAcctIdsFromPageStr = this.getPageCache().get(SELECT_ACCOUNT_IDS);
                    if (StringUtils.isNotEmpty(selAcctIdsFromPageStr)) {
                        Set<Long> selAcctIdsFromPage = (Set<Long>) SerializationUtils.fromJsonString(selAcctIdsFromPageStr, Set.class);
                        accountIdList.addAll(selAcctIdsFromPage);
                    }

                    List<Long> newAccountMasterIds = new ArrayList<>(8);
                    for (Long accountId : accountIdList) {
                        long newAccountMasterId = AccountRefUtils.getNewAccountMasterId(orgId, accountTable, lastAccountTable, accountId);
                        newAccountMasterIds.add(newAccountMasterId);
                    }

                    accountMasterIdList = newAccountMasterIds;
                    accountTable = lastAccountTable;

                }
            }
            // 科目去重
            accountMasterIdList = accountMasterIdList.stream().distinct().collect(Collectors.toList());

            // Operation variables hold only strings, so each collection and the voucher filter are
            // Base64-serialized here. queryAllRecord and the operation deserialize them.
            String accountMasterIdListStr = SerializationUtils.serializeToBase64(accountMasterIdList);
            String accountIdListStr = SerializationUtils.serializeToBase64(accountIdList);
            String assgrpIdsStr = SerializationUtils.serializeToBase64(assgrpIds);
            String currencyIdListStr = SerializationUtils.serializeToBase64(currencyIdList);
            String vchQFilterStr = SerializationUtils.serializeToBase64(vchQFilter);
            String reciIdsStr = SerializationUtils.serializeToBase64(reciIds);

            OperateOption option = OperateOption.create();
            option.setVariableValue("org", orgId.toString());
            option.setVariableValue("booktype", bookTypeId.toString());
            option.setVariableValue("accounttable", accountTable.toString());
            // A write-off started from selected rows passes no period bounds. The chosen records
            // are then matched whatever their period, and queryAllRecord builds no period filter.
            if (!multiWriteoff) {
                option.setVariableValue("startperiod", startPeriod.toString());
                option.setVariableValue("endperiod", endPeriod.toString());
            }
            option.setVariableValue("autoByPage", "1");

            option.setVariableValue("accountmater", accountMasterIdListStr);
            option.setVariableValue("account", accountIdListStr);
            option.setVariableValue("assgrp", assgrpIdsStr);
            option.setVariableValue("currency", currencyIdListStr);
            option.setVariableValue("vchQFilter", vchQFilterStr);
            option.setVariableValue("reciIds", reciIdsStr);
            option.setVariableValue("manualWriteoff", "true");

            // Empty gl_reci_autowriteoff object that serves as the single data entity the
            // operation runs on. The real input travels in the option variables.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff");
            //先查询出符合条件的核销的数据量
            int allRecordSize = queryAllRecord(option);
            // A count below 1 shows a tip, and no cache state is written and no task is started.
            if (allRecordSize < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前所选条件没有符合条件的核销", "ReciprocalWriteOffPlugin_3", BOS_FI_GL_FORMPLUGIN, new Object[0]));
                return;
            }

            // The task id is also kept in the page cache of this view.
            this.getPageCache().put("taskId", taskId);
            // 删掉还未清理的该组织核销结果标识项
            cache.remove(taskId + "isSuccess");
            // Seeds the cache state the progress-bar form reads: a running marker equal to the
            // task id, isFinish false, a processed count of "0" and the total in allcount.
            cache.put(taskId, taskId);
            cache.put(taskId + "isFinish", String.valueOf(false));
            cache.put(taskId + "haswriteoffcount", "0");
            // 存入要核销的总的分录数据
            cache.put(taskId + "allcount", String.valueOf(allRecordSize) + "");

            // 异步提交
            ITimeService timeService = (ITimeService) this.getView().getService(ITimeService.class);
            IUserService userService = (IUserService) this.getView().getService(IUserService.class);
            option.setVariableValue("ITimeService", timeService.getClass().getName());
            option.setVariableValue("IUserService", userService.getClass().getName());
            // The background task runs the operation and then sets isFinish to true and isSuccess
            // to the result's success flag. If executeOperate throws, neither flag is written by
            // this task.
            Runnable writeOffTask = new Task(new Runnable() {
                @Override
                public void run() {
                    OperationResult res = OperationServiceHelper.executeOperate("reciprocal_writeoff", "gl_reci_autowriteoff",
                            new DynamicObject[]{dynamicObject}, option);
                    cache.put(taskId + "isFinish", String.valueOf(true));
                    cache.put(taskId + "isSuccess", String.valueOf(res.isSuccess()));
                }
            });

            // The task is submitted asynchronously and the modal progress bar opens at once with
            // the task id and total. Closing it triggers a report refresh through
            // RECIPROCAL_WRITEOFF_PROGRESSBAR.
            GLThreadService.ayncPageLoadingTask(this.getClass().getName(), writeOffTask);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gl_reciprocal_progressbar");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, RECIPROCAL_WRITEOFF_PROGRESSBAR));
            showParameter.setCustomParam("taskId", taskId);
            showParameter.setCustomParam("allCount", allRecordSize);
            this.getView().showForm(showParameter);

        } else {
            this.getView().showMessage(
                    ResManager.loadKDString("当前所选条件没有可用账簿", "ReciprocalWriteOffPlugin_0", BOS_FI_GL_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Counts the gl_acccurrent records the operation will work on by rebuilding its filter from
     * the same option variables. The count of distinct ids decides whether a task starts and
     * becomes the progress total.
     */
    private int queryAllRecord(OperateOption option) {
        List<QFilter> accListFilter = new ArrayList<>();
        // 组织
        QFilter orgQFilter = new QFilter("org", "=", Long.valueOf(option.getVariableValue("org")));
        // 账簿
        QFilter bookTypeQFilter = new QFilter("booktype", "=", Long.valueOf(option.getVariableValue("booktype")));
        // Period bounds combine into one filter. For example, start 5 and end 8 give period >= 5
        // and period <= 8. Without either bound, the filter stays null.
        QFilter periodQFilter = null;
        if (option.containsVariable("startperiod")) {
            QFilter startPeriodQFilter = new QFilter("period", QCP.large_equals, (Long.valueOf(option.getVariableValue("startperiod"))));
            periodQFilter = startPeriodQFilter;
        }
        if (option.containsVariable("endperiod")) {
            QFilter endPeriodQFilter = new QFilter("period", QCP.less_equals, (Long.valueOf(option.getVariableValue("endperiod"))));
            periodQFilter = periodQFilter != null ? periodQFilter.and(endPeriodQFilter) : endPeriodQFilter;
        }
        // 科目
        String accountmaterStr = option.getVariableValue("accountmater");
        List<Long> accountMasterIdList = (List<Long>) SerializationUtils.deSerializeFromBase64(accountmaterStr);
        // 辅助核算项
        String assgrpStr = option.getVariableValue("assgrp");
        Set<Long> assgrpIdList = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrpStr);
        // 所选分录id
        String reciIdsStr = option.getVariableValue("reciIds");
        Set<Long> reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);

        // Preselected entry ids restrict the count to exactly those records, on top of the filters
        // below.
        if (null != reciIds && !reciIds.isEmpty()) {
            QFilter reciIdsFilter = new QFilter("id", QCP.in, reciIds);
            accListFilter.add(reciIdsFilter);
        }

        // 启用标识
        List<String> lstStatus = new ArrayList<String>(2);
        lstStatus.add("0");
        lstStatus.add("1");
        QFilter statusQFilter = new QFilter("status", QCP.in, lstStatus);
        accListFilter.add(statusQFilter);
        accListFilter.add(orgQFilter);
        accListFilter.add(bookTypeQFilter);

        // An empty or missing master id list adds no account restriction. The same holds for
        // assist groups.
        if (accountMasterIdList != null && !accountMasterIdList.isEmpty()) {
            QFilter accountQFilter = new QFilter("account", QCP.in, accountMasterIdList);
            accListFilter.add(accountQFilter);
        }
        if (assgrpIdList != null && !assgrpIdList.isEmpty()) {
            QFilter assgrpQFilter = new QFilter("assgrp", QCP.in, assgrpIdList);
            accListFilter.add(assgrpQFilter);
        }

        // Finds the smallest end-of-initialization period among the initialization states flagged
        // '1' for this organization and book type. The ids are inserted as text taken from
        // Long.toString values.
        String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state "
                        + "where forgid = %s and fbooktypeid = %s and fisendinit = '1'",
                option.getVariableValue("org"),
                option.getVariableValue("booktype"));

        // When period bounds exist and the start period is at or before that initialization
        // period, period 0 records are also counted. For example, with mpid 10 and start 8, period
        // 0 is included; with start 12 it is not. An mpid of 0 adds nothing.
        if (periodQFilter != null) {
            try (DataSet initState = DB.queryDataSet("ReciprocalWriteOffPlugin.queryAllRecord", DBRoute.of("gl"), sql)) {
                while (initState.hasNext()) {
                    Row row = initState.next();
                    Long mpid = row.getLong("mpid");
                    Long startperiod = Long.valueOf(option.getVariableValue("startperiod"));
                    if (mpid.longValue() != 0L && startperiod <= mpid) {
                        periodQFilter = periodQFilter.or(new QFilter("period", "=", Long.valueOf(0L)));
                        break;
                    }
                }
            }
        }

        accListFilter.add(periodQFilter);

        DataSet accurentDt = QueryServiceHelper.queryDataSet("ReciprocalWriteOffPlugin_queryrecord", "gl_acccurrent", "id,voucherid", accListFilter.toArray(new QFilter[0]), null);
        // Counts distinct ids, so a record that the query returns more than once is counted once.
        return accurentDt.count(ID, true);
    }

    /**
     * 查询组织+科目表下的默认核销方案
     */
    private DynamicObject queryDefaultScheme() {
        // Returns the first enabled scheme visible to the filter organization under the filter
        // account table. queryOne gives null when none exists, which writeOffAllByCondition treats
        // as having no scheme at all.
        Long orgid = ((DynamicObject) this.getModel().getValue("org")).getLong(ID);
        DynamicObject defaultScheme = QueryServiceHelper.queryOne("gl_reciprocal_scheme",
                select_fileds, new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid),
                        new QFilter("enable", "=", "1"),
                        new QFilter("accounttable", "=", ((DynamicObject) this.getModel().getValue("accounttable")).getLong(ID))
                });
        return defaultScheme;
    }

    /**
     * 查询科目与币别列表下的方案，包括在科目、科目+币别上的方案
     *
     * @param accountList    核销方案科目的列表，fbasedataid值
     * @param currencyIdList 核销方案币别的列表
     */
    private DynamicObject[] querySchemes(List<Long> accountList, List<Long> currencyIdList) {
        // The first query matches schemes on organization visibility, account table, enabled state
        // and, when the lists are not empty, the accounts and currencies.
        List<QFilter> qFilterList = new ArrayList<QFilter>(16);
        //组织的权限过滤
        Long orgid = ((DynamicObject) this.getModel().getValue("org")).getLong(ID);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
        qFilterList.add(orgFilter);
        QFilter accountTableFilter = new QFilter("accounttable", "=", ((DynamicObject) this.getModel().getValue("accounttable")).getLong(ID));
        qFilterList.add(accountTableFilter);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        qFilterList.add(enableFilter);
        if (accountList != null && !accountList.isEmpty()) {
            qFilterList.add(new QFilter("account.fbasedataid", QCP.in, accountList));
        }
        if (currencyIdList != null && !currencyIdList.isEmpty()) {
            qFilterList.add(new QFilter("currency.fbasedataid", QCP.in, currencyIdList));
        }
        DynamicObject[] scheDyns = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, qFilterList.toArray(new QFilter[0]));
        if (scheDyns != null && scheDyns.length > 0) {
            return scheDyns;
        }
        // 按科目与币别查询不到时，查询未指定科目的方案
        QFilter accFilter = new QFilter("account.fbasedataid", QCP.is_null, null);
        // The fallback query selects schemes with no account and leaves out the currency filter. A
        // scheme without an account is therefore found whatever currency was chosen.
        QFilter[] qFilters = new QFilter[]{orgFilter, accFilter, enableFilter, accountTableFilter};
        scheDyns = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, qFilters);
        return scheDyns;
    }

    /**
     * Handles the confirm dialogs. A Yes to reversal reads the cached log ids, reverses them,
     * refreshes the report and clears the selection. The cached ids are removed after either
     * answer. A Yes to write-off-all starts a filter-driven write-off with period bounds and no
     * preselected records.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals(UNWRITEOFF_CALLBACK)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                String strlogIds = this.getPageCache().get(UNWRITEOFF_LOG_ID);
                if (!StringUtils.isEmpty(strlogIds)) {
                    List<Long> logIds = (List<Long>) GLUtil.fromSerializedString(strlogIds);
                    ReciprocalUtils.doUnWriteOff(logIds);
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("反核销完成。", "ReciprocalWriteOffPlugin_3",
                            BOS_FI_GL_FORMPLUGIN, new Object[0]));
                    ReportList control = this.getControl("reportlistap");
                    control.clearEntryState();
                }
            }
            this.getPageCache().remove(UNWRITEOFF_LOG_ID);
        } else if (evt.getCallBackId().equals(WRITEOFFALL)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                writeOffAllByCondition(null, null, false);
            }
        }
    }


    /**
     * Handles the closing of child forms. The write-off list returns the chosen opposite record
     * ids, which are merged with the cached selected ids and written off as a multi write-off. The
     * reversal list returns opposite record ids, which are reversed against the cached source
     * entry. The progress bar only triggers a refresh.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IFormView view = this.getView();
        if (WRITEOFF_CALLBACK.equals(actionId)) {
            if (e.getReturnData() != null) {
                List<Long> oppRecordIds = (List<Long>) e.getReturnData();
                // WRITEOFF_CURRECORD_ID_LIST must already be in the page cache. showWriteOffForm
                // stores it before opening the list form whose close lands here.
                Set<Long> reciIds = (Set<Long>) SerializationUtils.fromJsonString(this.getPageCache().get(WRITEOFF_CURRECORD_ID_LIST), Set.class);
                Set<Long> accountListFromPage = (Set<Long>) SerializationUtils.fromJsonString(this.getPageCache
                        ().get(ACCOUNT_MASTER_IDS), Set.class);
                Set<Long> oppRecordIdsSet = oppRecordIds.stream().collect(Collectors.toSet());
                Set<Long> allReciIds = new HashSet<>(32);
                allReciIds.addAll(reciIds);
                allReciIds.addAll(oppRecordIdsSet);

                // Passing true leaves out the period bounds, so the merged set of selected and
                // opposite records is written off whatever their period.
                writeOffAllByCondition(accountListFromPage, allReciIds, true);
                this.getPageCache().remove(WRITEOFF_CURRECORD_ID);
                this.getPageCache().remove(WRITEOFF_CURRECORD_ID_LIST);
            }
        } else if (UNWRITEOFF_CALLBACK.equals(actionId)) {
            if (e.getReturnData() != null) {
                List<Long> oppRecordIds = (List<Long>) e.getReturnData();
                List<QFilter> lstFilters = new ArrayList<QFilter>(8);
                lstFilters.add(new QFilter(ID, "in", oppRecordIds));
                Map<Long, ReciprocalRecord> oppRecords = ReciprocalUtils.queryRecords(lstFilters);
                // The source entry id was cached by queryUnWriteOffRecordIds before the list
                // opened. Both it and the opposite records must be found for reversal to run.
                Long id = Long.parseLong(this.getPageCache().get(UNWRITEOFF_CURRECORD_ID));
                ReciprocalRecord record = ReciprocalUtils.queryOneRecordById(id);
                if (oppRecords != null && record != null) {
                    ReciprocalUtils.doUnWriteOff(record, oppRecords);
                    view.invokeOperation("refresh");
                    view.showSuccessNotification(ResManager.loadKDString("反核销完成。", "ReciprocalWriteOffPlugin_3", BOS_FI_GL_FORMPLUGIN, new Object[0]));
                }
            }
            this.getPageCache().remove(UNWRITEOFF_CURRECORD_ID);
        } else if (RECIPROCAL_WRITEOFF_PROGRESSBAR.equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 操作为校验前的数据，进行核销
     */
    private void showWriteOffForm() {
        // Checks the selection and then collects candidate opposite records for the selected rows.
        // It caches the selected ids and accounts for the close callback and opens the list form
        // with the candidates.
        IFormView view = this.getView();
        ReportList control = this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        if (rowIdxs != null && rowIdxs.length > 0) {
            Set<Long> recordIds = new HashSet<Long>(16);
            for (int i = 0; i < rowIdxs.length; i++) {
                DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
                recordIds.add(rowData.getLong("entryid"));
            }
            List<QFilter> lstFilters = new ArrayList<QFilter>(16);
            lstFilters.add(new QFilter(ID, "in", recordIds));
            Map<Long, ReciprocalRecord> recordMap = ReciprocalUtils.queryRecords(lstFilters);
            boolean buyer = false;
            boolean writeroff = false;
            String groupKey = "";
            // The checks run after each record is read, so the first record that breaks a rule
            // stops the loop with a tip.
            for (ReciprocalRecord record : recordMap.values()) {
                String entryType = record.entryType();
                // Entry type "1" marks a write-off record and "0" a buyer record. Selecting both
                // kinds together is refused.
                if (entryType.equals("1")) {
                    writeroff = true;//勾选核销记录
                } else if (entryType.equals("0")) {
                    buyer = true;    //勾选挂账记录
                }
                // The group key joins account, assist group and currency. For example, account
                // 101, group 7 and currency 1 give "101_7_1", and every selected record must
                // produce the same key.
                if ("".equals(groupKey)) {
                    groupKey = record.getAccount() + "_" + record.getAssgrp() + "_" + record.getCurrency();
                } else if (!groupKey.equals(record.getAccount() + "_" + record.getAssgrp() + "_" + record.getCurrency())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选相同科目、维度、币别记录进行核销", "ReciprocalWriteOffPlugin_22", BOS_FI_GL_FORMPLUGIN, new Object[0]));
                    return;
                }
                if (buyer && writeroff) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可以同时选择挂账记录和核销记录进行核销。", "ReciprocalWriteOffPlugin_22", BOS_FI_GL_FORMPLUGIN, new Object[0]));
                    return;
                }
            }
            FormShowParameter showParameter = new FormShowParameter();
            Set<Long> reciIds = new HashSet<Long>(32);
            Set<Long> opReciIds = new HashSet<Long>(32);
            Map<Long, Long> acctIdRefMasterIdMap = new HashMap<>(16);

            // processReciprocal returns true after showing its own tip, so this method just stops.
            if (processReciprocal(control, rowIdxs, recordMap, reciIds, opReciIds, acctIdRefMasterIdMap)) {
                return;
            }

            // No candidates for any selected row means nothing can be written off.
            if (opReciIds.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有找到可以核销的记录。", "ReciprocalWriteOffPlugin_28", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // The ids of the selected-row accounts and their master ids are cached separately.
            // writeOffAllByCondition uses the ids only when the account table is versioned, and
            // the master ids in every case.
            Set<Long> accountIdsFromPage = acctIdRefMasterIdMap.keySet();
            Set<Long> accountListFromPage = new HashSet<>(acctIdRefMasterIdMap.values());
            this.getPageCache().put(WRITEOFF_CURRECORD_ID_LIST, SerializationUtils.toJsonString(reciIds));
            this.getPageCache().put(SELECT_ACCOUNT_IDS, SerializationUtils.toJsonString(accountIdsFromPage));
            this.getPageCache().put(ACCOUNT_MASTER_IDS, SerializationUtils.toJsonString(accountListFromPage));

            showParameter.setCustomParam("recordIds", opReciIds);
            showParameter.setCustomParam("orderFields", "bizdate,biznum");
            showParameter.setCustomParam("reciprocalType", "writeOff");
            showParameter.setFormId("gl_unworecordf7list");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, WRITEOFF_CALLBACK));
            showParameter.setCustomParam("type", "0");
            showParameter.setCaption(ResManager.loadKDString("核销凭证列表", "ReciprocalWriteOffPlugin_6", BOS_FI_GL_FORMPLUGIN, new Object[0]));
            this.getView().showForm(showParameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("请选择需要进行核销的分录行。", "ReciprocalWriteOffPlugin_5", BOS_FI_GL_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * For each selected row whose record exists and does not have status "2", it runs checks and
     * queries opposite candidates. The checks are the newest account version still being
     * reciprocal, the record's account table being current, and a scheme existing. Candidates must
     * share the record's organization, book, account, assist group and currency. Rows with
     * candidates add their entry id, account mapping and candidate ids to the caller's
     * collections. The first failed check returns true with a tip naming the row index.
     */
    private boolean processReciprocal(ReportList control, int[] rowIdxs, Map<Long, ReciprocalRecord> recordMap, Set<Long> reciIds, Set<Long> opReciIds, Map<Long, Long> accountListFromPage) {
        //判断科目版本化
        for (int i = 0; i < rowIdxs.length; i++) {
            int rowIndex = rowIdxs[i];
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            Long id = rowData.getLong("entryid");
            ReciprocalRecord record = recordMap.get(id);
            if (record != null && !"2".equals(record.getStatus())) {
                if (!checkAccountAccheck(record.getOrg(), Collections.singleton(record.getAccount()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("第%s行分录版本化的最新科目为非往来科目，不允许核销。", "ReciprocalWriteOffPlugin_23", BOS_FI_GL_FORMPLUGIN, new Object[]{rowIndex}));
                    return true;
                }
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(record.getOrg(), record.getBookType());
                // A record on an older account table cannot be written off until it is carried
                // over to the newest account.
                if (bookInfo != null && !record.getAccountTable().equals(bookInfo.getAccountTableId())) {
                    DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(record.getAccount(), "bd_accountview");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录,科目%2$s存在版本化，最新科目非往来，或请结转为最新科目后核销，然后刷新页面。",
                            "ReciprocalWriteOffPlugin_24", BOS_FI_GL_FORMPLUGIN, new Object[0]),
                            rowIndex, acct != null ? acct.getString("number") : ""));
                    return true;
                }
                List<QFilter> customeFilters = new ArrayList<>(16);
                customeFilters.add(new QFilter("org", "=", record.getOrg()));
                customeFilters.add(new QFilter("booktype", "=", record.getBookType()));
                customeFilters.add(new QFilter("account", "=", record.getAccount()));
                customeFilters.add(new QFilter("assgrp", "=", record.getAssgrp()));
                customeFilters.add(new QFilter("currency", "=", record.getCurrency()));

                List<String> status = new ArrayList<String>(2);
                status.add("0");
                status.add("1");
                customeFilters.add(new QFilter("status", QCP.in, status));
                //没有核销完的且为贷方金额取则贷方金额不为0记录；为借方金额取借方金额小于0的记录
                customeFilters.add(new QFilter("amountfor", record.entryType().equals("1") ? ">" : "<", BigDecimal.ZERO));
                //读取核销方案
                ReciprocalScheme scheme = addSchemeFilter(customeFilters, record);
                if (scheme == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("第%s行分录的科目币别未配置对应的核销方案，不允许核销。"
                            , "ReciprocalWriteOffPlugin_25", BOS_FI_GL_FORMPLUGIN, new Object[]{rowIndex}));
                    return true;
                }
                // Scheme order "0" sorts candidates by business date and then business number. Any
                // other value sorts by business number first.
                String orderByString = "0".equals(scheme.getVerifiOrder()) ? "bizdate,biznum" : "biznum,bizdate";
                // At most 10000 candidates are read per row.
                Map<Long, ReciprocalRecord> map = ReciprocalUtils.queryRecords(customeFilters, orderByString, 10000);
                List<Long> ids = new ArrayList<Long>(map.keySet());
                // A row without candidates is skipped silently and contributes nothing to the
                // caller's collections.
                if (ids.size() == 0) {
                    continue;
                }
                // The account id and master id come from the report row columns and not from the
                // record.
                Long accountId = rowData.getLong("accountno.id");
                Long accountMasterId = rowData.getLong("accountno.masterid");
                accountListFromPage.put(accountId, accountMasterId);
                reciIds.add(id);
                opReciIds.addAll(ids);
            }
        }
        return false;
    }

    /**
     * 打开反核销对方记录列表
     */
    private void showUnWriteOffForm() {
        //控件获取当前行数据
        DynamicObject rowData = getCurSelectedRow();
        // Only the first selected row is reversed through the opposite-record list.
        IFormView view = this.getView();
        if (rowData == null) {
            view.showTipNotification(ResManager.loadKDString("请选择需要进行反核销的分录行。", "ReciprocalWriteOffPlugin_7", BOS_FI_GL_FORMPLUGIN, new Object[0]));
            return;
        }
        Long id = rowData.getLong("entryid");
        ReciprocalRecord record = ReciprocalUtils.queryOneRecordById(id);
        // A null result means a tip was already shown. An empty map means no opposite log exists,
        // and the method returns without a message.
        Map<String, String> ids = queryUnWriteOffRecordIds(record, id);
        if (ids == null || ids.size() <= 0) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_unworecordf7list");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list receives a map from each opposite record id to its writer id, both as strings.
        showParameter.setCustomParam("recordIds", ids);
        showParameter.setCustomParam("type", "1");
        showParameter.setCustomParam("entryType", record.entryType());
        showParameter.setCustomParam("sourcerecord", rowData.getLong("entryid"));
        showParameter.setCloseCallBack(new CloseCallBack(this, UNWRITEOFF_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Validates the record in this order: found (a total row yields none), current account table,
     * status other than "0", and newest account version still reciprocal. Only then does it cache
     * the id and turn each opposite log into an id-to-writer string pair.
     */
    private Map<String, String> queryUnWriteOffRecordIds(ReciprocalRecord record, Long id) {
        if (record == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分录为合计行，或未找到对应的核销记录，不允许反核销。"
                    , "ReciprocalWriteOffPlugin_13", BOS_FI_GL_FORMPLUGIN, new Object[0]));
            return null;
        }
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(record.getOrg(), record.getBookType());
        if (bookInfo != null && !record.getAccountTable().equals(bookInfo.getAccountTableId())) {
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(record.getAccount(), "bd_accountview");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("科目%s存在版本化，不允许反核销。", "ReciprocalWriteOffPlugin_1",
                    BOS_FI_GL_FORMPLUGIN, new Object[0]), acct != null ? acct.getString("number") : ""));
            return null;
        }
        if ("0".equals(record.getStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分录未核销。", "ReciprocalWriteOffPlugin_14", BOS_FI_GL_FORMPLUGIN, new Object[0]));
            return null;
        }
        if (!checkAccountAccheck(record.getOrg(), Collections.singleton(record.getAccount()))) {
            this.getView().showTipNotification(ResManager.loadKDString("版本化的最新科目为非往来科目，不允许反核销。", "ReciprocalWriteOffPlugin_16", BOS_FI_GL_FORMPLUGIN, new Object[0]));
            return null;
        }
        //缓存当前反核销的分录id
        this.getPageCache().put(UNWRITEOFF_CURRECORD_ID, id.toString());
        // The map is keyed by the opposite record id, which becomes the string key of the result.
        Map<Long, ReciprocalLog> map = ReciprocalUtils.queryOppReciprocalLog(record);
        Map<String, String> result = new HashMap<>(map.size());
        for (Map.Entry<Long, ReciprocalLog> entry : map.entrySet()) {
            result.put(entry.getKey().toString(), entry.getValue().getWriter().toString());
        }
        return result;
    }

    /**
     * 获取当前选中的行
     */
    private DynamicObject getCurSelectedRow() {
        // Returns the row at the first selected index, or null when nothing is selected.
        ReportList control = this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        if (rowIdxs != null && rowIdxs.length > 0) {
            DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[0]);
            return rowData;
        }
        return null;
    }

    /**
     * Loads the scheme for the record's organization, account table, account and currency. Only a
     * scheme in ORDER mode adds candidate filters. Other schemes are returned without changing the
     * filter list. A null scheme makes processReciprocal refuse the row.
     */
    private ReciprocalScheme addSchemeFilter(List<QFilter> customeFilters, ReciprocalRecord record) {
        ReciprocalScheme scheme
                = ReciprocalUtils.loadRcpScheme(record.getOrg(), record.getAccountTable(),
                record.getAccount(), record.getCurrency());
        if (scheme != null && scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            if (scheme.isNoVerifiBusiNoEmpty()) {
                // Excludes candidates whose business number is a single space.
                customeFilters.add(new QFilter("biznum", "!=", " "));
            }
            if (!scheme.isVerifiDiffBusiNo()) {
                // When different business numbers may not be matched, candidates must carry the
                // record's own business number.
                customeFilters.add(new QFilter("biznum", "=", record.getBizNum()));
            }
            // 金额相等允许核销
            if (scheme.isEquaCanVerfi()) {
                // Requires the candidate's open balance to be the exact opposite of the record's.
                // For example, a record balance of 300 matches only candidates with a balance of
                // -300.
                customeFilters.add(new QFilter("amountbalfor", "=", record.getAmountBalFor().multiply(new BigDecimal(-1))));
            }
            String voucherFilterJson = scheme.getVoucherFilterJson();
            FilterCondition filterCondition = null;
            if (StringUtils.isNotEmpty(voucherFilterJson))
                filterCondition = (FilterCondition)
                        SerializationUtils.fromJsonString(voucherFilterJson, FilterCondition.class);
            // Voucher restrictions apply when the scheme excludes unposted vouchers or has saved
            // voucher filter rows. Candidates are then limited to records whose voucher id is in
            // the voucher set queried below.
            if (scheme.isExculdeUnPostVoucher() || (filterCondition != null && filterCondition.getFilterRow().size() > 0)) {
                List<Long> includeVchIds = new ArrayList<>(64);
                List<QFilter> lstVchFilters = new ArrayList<>(64);
                lstVchFilters.add(new QFilter("org", "=", record.getOrg()));
                lstVchFilters.add(new QFilter("booktype", "=", record.getBookType()));
                lstVchFilters.add(new QFilter("entries.account.masterid", QCP.equals, record.getAccount()));
                addAssgrpFilter(record, lstVchFilters);
                lstVchFilters.add(new QFilter("entries.currency", QCP.equals, record.getCurrency()));
                //只取已过账凭证
                if (scheme.isExculdeUnPostVoucher()) {
                    lstVchFilters.add(new QFilter("ispost", QCP.equals, "1"));
                }

                // 按核销方案的凭证过滤条件过滤凭证
                if (StringUtils.isNotEmpty(voucherFilterJson) && filterCondition != null
                        && filterCondition.getFilterRow().size() > 0) {
                    MainEntityType dataEntityType
                            = MetadataServiceHelper.getDataEntityType("gl_voucher");
                    // FilterBuilder turns the saved condition into a QFilter against gl_voucher
                    // metadata. buildFilter must run before getQFilter.
                    FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
                    filterBuilder.buildFilter();
                    QFilter qFilter = filterBuilder.getQFilter();
                    lstVchFilters.add(qFilter);
                }
                try (DataSet vchIncludeSet = VoucherQueryUtils.queryDataSet(ID,
                        lstVchFilters.toArray(new QFilter[0]), null, -1)) {
                    while (vchIncludeSet.hasNext()) {
                        includeVchIds.add(vchIncludeSet.next().getLong(ID));
                    }
                }
                includeVchIds.add(0L);//防止空列表
                customeFilters.add(new QFilter("voucherid", "in", includeVchIds));
            }
        }
        return scheme;
    }

    /**
     * 添加辅助核算项Filter
     * 1、如果业务分录关联了凭证分录，则根据凭证分录的辅助核算项过滤
     * 2、否则根据业务分录辅助核算组的维度值匹配的辅助核算项过滤
     *
     * @param record       未核销分录
     * @param lstVchFilter 过滤条件
     */
    private void addAssgrpFilter(ReciprocalRecord record, List<QFilter> lstVchFilter) {
        Set<Object> assgrpIds = new HashSet<>(8);
        // 业务分录关联了凭证分录
        if (0 != (record.getVchEntryId())) {
            try (DataSet vchDataSet = VoucherQueryUtils.queryDataSet("entries.assgrp assgrp",
                    new QFilter[]{new QFilter("entries.id", "=", record.getVchEntryId())}, null, -1)) {
                while (vchDataSet.hasNext()) {
                    assgrpIds.add(vchDataSet.next().getLong("assgrp"));
                }
            }
        } else {
            //根据业务分录辅助核算组的维度值过滤
            Long assgrp = record.getAssgrp();
            // Otherwise the group's assvals JSON maps each dimension to its value. Each dimension
            // is looked up in gl_assist_bd, and the results are inner-joined on id, so only groups
            // matching every dimension remain. For example, {5,6} joined with {6,7} leaves {6}.
            String flexValue = getAssitFlexValue(assgrp);
            Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(flexValue, Map.class);
            DataSet result = null;
            for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
                String propName = entry.getKey();
                Object value = entry.getValue();
                QFilter typeFilter = new QFilter("asstype", QCP.equals, propName);
                typeFilter.and(new QFilter("assval", QCP.in, value));
                DataSet assSet = QueryServiceHelper.queryDataSet("ReciprocalUtils_getAccheckAssgrpIds", "gl_assist_bd", "hg id", typeFilter.toArray(), null);
                result = null == result ? assSet
                        : result.join(assSet, JoinType.INNER).on("id", "id")
                        .select(new String[]{"id"}, null).finish();
            }
            if (null != result) {
                result.forEach(r -> {
                    assgrpIds.add(r.getLong("id"));
                });
            }
        }

        lstVchFilter.add(new QFilter("entries.assgrp", "in", assgrpIds));
    }

    /**
     * Reads the assvals text of an assist group. It returns the empty string when no group has
     * that id.
     */
    private static String getAssitFlexValue(Long grpId) {
        DynamicObject assist = QueryServiceHelper.queryOne("gl_assist",
                "assvals", new QFilter("id", "=", grpId).toArray());
        String value = "";
        if (assist != null) {
            value = assist.getString("assvals");
        }
        return value;
    }

    /**
     * 判断科目版本化后的最新科目是否仍为往来科目
     */
    private boolean checkAccountAccheck(Long orgId, Set<Long> acctMasterId) {
        // Searches for account versions with the given master ids that are visible to the
        // organization, end on BalanceTransferUtils.getEndDate() and are not reciprocal. Finding
        // any returns false, and finding none returns true.
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("masterid", QCP.in, acctMasterId));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        filters.add(new QFilter("enddate", QCP.equals, BalanceTransferUtils.getEndDate()));
        filters.add(new QFilter("accheck", QCP.equals, false));
        Map<Object, DynamicObject> latestAcct = BusinessDataServiceHelper.loadFromCache("bd_accountview", "accheck", filters.toArray(new QFilter[0]));
        if (latestAcct != null && !latestAcct.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * For each dimension item, it reads the t_gl_assist_bd ids for that flex field, limited to the
     * chosen values when some are given. The sets are intersected across items. For example,
     * {1,2,3} and {2,3,4} give {2,3}. An empty item list returns null.
     */
    private Set<Long> getRealItemIds(List<FilterItemInfo> iteminfos) {
        Set<Long> itemIds = null;
        for (FilterItemInfo filterItemInfo : iteminfos) {
            Set<Object> values = (Set<Object>) filterItemInfo.getValue();
            String propName = filterItemInfo.getPropName();
            String sql;
            // Values are bound as parameters after the flex field, one placeholder per value, each
            // converted with String.valueOf.
            List<Object> params = new ArrayList<>(values.size() + 1);
            params.add(propName);
            if (!values.isEmpty()) {
                StringJoiner joiner = new StringJoiner(",");
                for (Object v : values) {
                    joiner.add("?");
                    params.add(String.valueOf(v));
                }
                String value = joiner.toString();
                sql = String.format("select fid from t_gl_assist_bd where fflexfield=? and fvalue in (%s) ", value);
            } else {
                sql = "select fid from t_gl_assist_bd where fflexfield=?";
            }
            // The handler collects every fid into a new set and wraps an SQLException in a
            // KDBizException with the system error code.
            Set<Long> ids = query(DBRoute.of("gl"), sql, params.toArray(), new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> set = new HashSet<>(15);
                    try {
                        while (rs.next()) {
                            set.add(rs.getLong("fid"));
                        }
                        return set;
                    } catch (SQLException e) {
                        throw new KDBizException(e, BosErrorCode.systemError);
                    }
                }
            });
            if (itemIds == null) {
                itemIds = ids;
            } else {
                // retainAll changes the set from the first item in place, so the result is the set
                // from the first query, narrowed.
                itemIds.retainAll(ids);
            }
        }
        return itemIds;
    }

    /**
     * Runs the query on the given route and returns whatever the handler builds.
     */
    private Set<Long> query(DBRoute gl, String sql, Object[] params, ResultSetHandler<Set<Long>> fid) {
        return DB.query(gl, sql, params, fid);
    }

    /**
     * Removes the marker and the four suffixed keys of one task id, the same keys
     * writeOffAllByCondition writes.
     */
    private void removeCache(String taskId) {
        cache.remove(taskId);
        cache.remove(taskId + "isFinish");
        cache.remove(taskId + "isSuccess");
        cache.remove(taskId + "haswriteoffcount");
        cache.remove(taskId + "allcount");
    }


}
