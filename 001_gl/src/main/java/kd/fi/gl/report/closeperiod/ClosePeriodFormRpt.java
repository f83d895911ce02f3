/*
 * Runs a self-service period-close report form: it finds the organizations the user may close and
 * the account books they hold, fills in defaults for organization, book type, period type and the
 * close-to period, and handles toolbar buttons and hyperlinks on a tree report whose parent rows
 * are books and whose child rows are check items. The close registration for the current business
 * area is read once and kept as JSON in the page cache. The loaded books are held per organization
 * in an OrgBookInfo instance, which orgManage, bookTypeEditInit and periodManage then read in that
 * order. Closing runs as a real-time background job whose outcome returns through closedCallBack.
 * Close-check and close results go into a distributed cache under checkperiod and closeresult, and
 * verifyQuery clears both keys before each query.
 */
package kd.fi.gl.report.closeperiod;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.closing.ClosingErrorCode;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLClosePeriodUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 自助结账（账簿）
 *
 */
public class ClosePeriodFormRpt extends AbstractReportFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ClosePeriodFormRpt.class);

    /**
     * Custom-parameter key under which the business area from getCloseInfo is passed to the
     * reverse-close popup.
     */
    private final static String PARAM_APPID = "appid";

    private final static String ORG_ID = "org.id";

    private final static String BTN_SELECTALL = "selectall";

    private final static String BTN_CANCELSELECT = "cancelselect";

    private final static String BTN_CLOSE = "periodclose";

    private final static String BTN_ANTI_CLOSE = "reperiodclose";

    private final static String BTN_CLOSE_CHECK = "closecheck";

    /**
     * 凭证断号检查
     */
    private final static String BTN_CHECK_BREAK_NUMBER = "isconsistent";

    /**
     * 凭证断号日志
     */
    private final static String BTN_BROKEN_NUM_LOG = "brokennumberlogbtn";

    private final static String BTN_EXPORT = "exportexcel";

    private final static String APP_GL = "gl";

    private final static String APP_FIBD = "fibd";

    private final static String APP_FA = "fa";

    private final static String APP_AR = "ar";

    private final static String APP_AP = "ap";

    /**
     * Permission item id. getAllCLoseableOrgs checks it against the registered book form and, for
     * the general ledger, also against gl_autocloseperiod.
     */
    private final static String PERM_CLOSE = "4730fc9f000001ae";

    private final static String LAB_FORMNAME = "formnamelabe";

    /**
     * Field of bd_closedperiodorgs that holds the user id of a remembered organization selection.
     */
    private final static String HISTORY_USER = "user";

    /**
     * Field of bd_closedperiodorgs that holds the value returned by getAppId(), so each user keeps
     * a separate remembered selection per business area.
     */
    private final static String HISTORY_APP = "orgtype";

    /**
     * Entity that stores the organizations a user last selected on this form. getHistoryCloseOrgs
     * reads it and putHistoryCloseOrgs replaces its rows.
     */
    private final static String BD_CLOSEDPERIODORGS = "bd_closedperiodorgs";

    /**
     * Page-cache key under which putBookTypeName stores the localized display name of the
     * registered book-type field.
     */
    private final static String CACHE_BOOK_TYPE_NAME = "bookTypeName";

    /**
     * Property read from each row of the periodcloseorg multi-select collection to obtain the
     * selected organization id.
     */
    public static final String FBASEDATAID_ID = "fbasedataid_id";

    public static final String GL_CLOSEDPERIOD = "gl_closedperiod";

    /**
     * Entity used in the close check only to create a new object whose entryentity collection
     * ClosePeriodUtils.closeCheck fills with check details.
     */
    private static final String closeStatus = "bd_closecheckitem";

    /**
     * Custom-parameter key that carries a row's formquery text to the reconciliation reports
     * opened from a hyperlink.
     */
    private static final String CUSTOM_PARAMS_KEY_MODEL = "model";

    /**
     * Page-cache flag that beforeItemClick sets when export starts and afterDoOperation removes.
     * While the flag is present, processRowData rewrites rows for export.
     */
    public static final String EXPORTEXCEL = "exportexcel";

    /**
     * Page-cache key for a Base64-serialized map from book row id to book status. It is built up
     * across processRowData calls during one export.
     */
    public static final String EXPORTEXCEL_DATA = "exportexceldata";

    //联查对账结果和财务差异分析时用到的唯一报表名称
    private static final String AI_RECONCILIATION_RST_FST = "ai_reconciliation_rst_fst";

    private static final String FMR_RECONCILIATION_RST_FST = "frm_reconciliation_rst_fst";

    /**
     * Distributed cache for the period-close module. This form writes closeresult after a close
     * job and checkperiod after a close check, and removes both in verifyQuery.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);

    /**
     * Books loaded for the permitted or selected organizations. getAndCacheBookInfo must fill this
     * before orgManage, bookTypeEditInit or mulOrgEditBeforeF7Select reads it. It is a plain
     * field, not page cache, so it lives with this plugin instance.
     */
    private OrgBookInfo bookCache;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the toolbarap toolbar to beforeItemClick and itemClick.
        addItemClickListeners("toolbarap");
        MulBasedataEdit mulOrgEdit = this.getControl("periodcloseorg");
        if (mulOrgEdit != null) {
            // The organization picker filters its F7 list through beforeF7Select, which narrows it
            // to closeable organizations.
            mulOrgEdit.addBeforeF7SelectListener(this);
        }
        // 自助结账期间只能选择非调整期
        if (!APP_GL.equals(getAppId())) {
            // Only non-general-ledger business areas get this listener. Each time the close-to
            // period F7 opens, it adds a filter on isadjustperiod = false to the list filters.
            BasedataEdit periodEdit = this.getControl("periodedit");
            periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("isadjustperiod", QCP.equals, false));
            });
        }
        // 表体行点击监听
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        // Handles hyperlinks in the tree report. The clicked row is a check-item row that carries
        // formnumber, formquery, dealfail and message. getParentValue returns its parent book row,
        // which supplies curperiod, booktype and org.
        reportList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                int rowIndex = evt.getRowIndex();
                DynamicObject parentRowData = new GLClosePeriodUtil().getParentValue(reportList, rowIndex);
                DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
                Long periodId = parentRowData.getDynamicObject("curperiod").getLong("id");
                String formNumber = rowData.getString("formnumber");
                String queryContitions = rowData.getString("formquery");
                String key = rowData.getString("dealfail");
                // The dealfail cell text is compared with the localized label, so this branch
                // works only when the report filled that cell from the same resource key.
                if (key.equals(ResManager.loadKDString("处理", "ClosePeriodFormRpt_0", "fi-gl-formplugin", new Object[0]))) {
                    // The voucher break-point check opens with the book type, organization and
                    // current period taken from the parent book row.
                    if ("gl_voucherbreakpoint".equals(formNumber)) {
                        // 凭证断号
                        Long booksType = parentRowData.getDynamicObject("booktype").getLong("id");
                        Long org = parentRowData.getDynamicObject("org").getLong("id");
                        ClosePeriodUtils.createVoucherBreakPoingOnCloseDetail(booksType, org, periodId, getView());
                    } else if (AI_RECONCILIATION_RST_FST.equals(formNumber)|| FMR_RECONCILIATION_RST_FST.equals(formNumber)) {
                        // 联查对账结果和财务差异分析报表
                        Map<String, Object> customParams = new HashMap<>(1);
                        // Passes the row's formquery text unchanged as the model parameter. The
                        // reconciliation reports read their query conditions from it.
                        customParams.put(CUSTOM_PARAMS_KEY_MODEL, queryContitions);
                        ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, getView());
                    } else if ("gl_voucher".equals(formNumber)) {
                        // 凭证列表
                        QFilter filter = null;
                        // For the voucher list, formquery must hold a serialized QFilter. If
                        // deserializing it throws, the error is replaced by a GLException with a
                        // user-facing message.
                        try{
                            filter = QFilter.fromSerializedString(queryContitions);
                        }catch (Exception e){
                            throw new GLException(GLErrorCode.common, ResManager.loadKDString("跳转凭证列表的过滤条件不存在。","ClosePeriodFormRpt_5", "fi-gl-formplugin", new Object[0]));
                        }
                        ClosePeriodUtils.createVoucherListOnCloseDetail(filter, periodId, getView());
                    } else {
                        // Any other target form gets the raw formquery string and the generic jump
                        // helper opens it.
                        ClosePeriodUtils.createJumpInterfaceOnCloseDetail(formNumber, queryContitions, getView());
                    }
                } else if (key.equals(ResManager.loadKDString("查看详情", "ClosePeriodFormRpt_1", "fi-gl-formplugin", new Object[0]))) {
                    // A view-details link opens the reconciliation reports exactly as the deal
                    // link does. For other forms it shows the row's message text instead.
                    if (AI_RECONCILIATION_RST_FST.equals(formNumber) || FMR_RECONCILIATION_RST_FST.equals(formNumber)) {
                        Map<String, Object> customParams = new HashMap<>(1);
                        customParams.put(CUSTOM_PARAMS_KEY_MODEL, queryContitions);
                        ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, getView());
                    } else {
                        getView().showMessage(rowData.getString("message"));
                    }
                }
            }
        });
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Blocks the query when either the period type or the close-to period is unset, which the
        // filter reports as id 0.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getLong("periodtype") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "ClosePeriodFormRpt_6", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getLong("periodedit") == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择结账至。", "ClosePeriodFormRpt_7", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 查询时清理缓存中的检查结果
        cache.remove("closeresult");
        // Removing the previous close and check results here keeps the new query from showing
        // statuses left over from an earlier run.
        cache.remove("checkperiod");
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // getAllCLoseableOrgs has to run before orgManage, because it builds the page-cached
        // closeInfo and bookCache that orgManage reads.
        super.afterCreateNewData(e);
        //  根据用户权限获取要结账的组织
        getAllCLoseableOrgs();
        // 创建新数据
        orgManage(Boolean.TRUE);
    }

    private void orgManage(boolean createNewData) {
        // Sets organization defaults. With createNewData true it picks the remembered
        // organizations, else the login organization, else the first cached one. With false it
        // takes every cached organization, which after propertyChanged is the user's current
        // selection. It then rewrites the history, rebuilds the book-type combo and recomputes the
        // period.
        ClosePeriodInfo closeInfo = getCloseInfo();
        List<Long> allOrgIds = bookCache.getAllOrgIds();
        // 去掉空组织
        allOrgIds.remove(0L);
        if (allOrgIds.isEmpty()) {
            // 用户没有当前方案所关联账簿的全部结账权限或者均未启用，则组织下拉框置灰，并提示用户
            getView().setEnable(Boolean.FALSE, "periodcloseorg", "periodedit", "bookscombo");
            getView().showTipNotification(String.format(ResManager.loadKDString("没有启用的%s", "ClosePeriodFormRpt_8", "fi-gl-formplugin", new Object[0]), closeInfo.getOrgFieldName()));
            return;
        }
        Set<Long> closeOrgIds = new HashSet<>();
        if (createNewData) {
            // 选中查询人员上次查询的公司、没有公司历史则选中当前公司、当前公司不存在当前方案则择一进行选中
            Set<Long> historyCloseOrgs = getHistoryCloseOrgs();
            // Keeps only remembered organizations that still have loaded books. For example,
            // history {100, 200} with cached books for {100, 300} leaves {100}.
            historyCloseOrgs.retainAll(allOrgIds);
            if (!historyCloseOrgs.isEmpty()) {
                closeOrgIds.addAll(historyCloseOrgs);
            } else {
                // With no usable history, the login organization is chosen if it has books.
                // Otherwise the first id in the cached list is chosen, and that order comes from
                // HashMap key order.
                Long currentOrgId = RequestContext.get().getOrgId();
                if (allOrgIds.contains(currentOrgId)) {
                    closeOrgIds.add(currentOrgId);
                } else {
                    // 需要在未经用户的介入下自动选择一个有权限的公司
                    closeOrgIds.add(allOrgIds.get(0));
                }
            }
            // Only the new-data path writes the picker. On the property-change path the picker
            // already holds the organizations the user chose.
            getModel().setValue("periodcloseorg", closeOrgIds.toArray());
        } else {
            closeOrgIds.addAll(allOrgIds);
        }
        // History is rewritten on both paths, so the next form opening starts from the
        // organizations used now.
        putHistoryCloseOrgs(closeOrgIds);
        bookTypeEditInit();
        periodManage(false);
    }

    private Set<Long> getHistoryCloseOrgs() {
        // Returns the organization ids remembered for the current user and business area as a set,
        // so duplicate history rows collapse.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(HISTORY_USER, QCP.equals, ContextUtil.getUserId());
        qfBuilder.add(HISTORY_APP, QCP.equals, getAppId());
        return QueryServiceHelper.query(BD_CLOSEDPERIODORGS,
            "org", qfBuilder.toArray()).stream().map(x -> x.getLong("org")).collect(Collectors.toSet());
    }

    private void putHistoryCloseOrgs(Set<Long> orgIds) {
        // Replaces the history: it deletes the user's rows for this business area, then saves one
        // bd_closedperiodorgs row per organization id.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(HISTORY_USER, QCP.equals, ContextUtil.getUserId());
        qfBuilder.add(HISTORY_APP, QCP.equals, getAppId());
        DeleteServiceHelper.delete(BD_CLOSEDPERIODORGS, qfBuilder.toArray());
        SaveServiceHelper.save(orgIds.stream().map(x -> {
            DynamicObject historyDO = BusinessDataServiceHelper.newDynamicObject(BD_CLOSEDPERIODORGS);
            historyDO.set(HISTORY_USER, ContextUtil.getUserId());
            historyDO.set("org", x);
            historyDO.set(HISTORY_APP, getAppId());
            return historyDO;
        }).toArray(DynamicObject[]::new));
    }


    /**
     * 初始化账簿类型字段
     */
    private void bookTypeEditInit() {
        // Fills the bookscombo drop-down with the distinct book types of the selected
        // organizations' cached books. When the registry names no type field, or no types are
        // found, the combo and its label are hidden.
        ClosePeriodInfo closeInfo = getCloseInfo();
        String typeFieldName = closeInfo.getTypeFieldName();
        if (StringUtils.isNotBlank(typeFieldName)) {
            DynamicObjectCollection orgDOs = (DynamicObjectCollection) getModel().getValue("periodcloseorg");
            // The selected organizations are read back from the model, so on the new-data path
            // this depends on orgManage having set periodcloseorg first.
            List<Long> orgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
            // Gathers the cached books of every selected organization. getBooks returns the
            // per-organization list built by getAndCacheBookInfo.
            List<DynamicObject> allBooks = orgIds.stream().flatMap(x -> bookCache.getBooks(x).stream())
                .collect(Collectors.toList());
            // 匹配账簿类型下拉
            Map<Object, String> allBookTypes = allBooks.stream()
                .collect(Collectors.toMap(x -> x.getDynamicObject(typeFieldName).getPkValue(),
                    x -> x.getDynamicObject(typeFieldName).getString("name"), (oldVal, newVal) -> newVal));
            // The map is keyed by book-type primary key, and the later name wins on duplicates.
            // Three books of two types therefore give two combo items.
            if (allBookTypes.isEmpty()) {
                // 隐藏账簿类型字段
                getView().setVisible(Boolean.FALSE, "bookscombo");
                getView().setVisible(Boolean.FALSE, LAB_FORMNAME);
            } else {
                // 缓存账簿类型字段的显示名称
                putBookTypeName(EntityMetadataCache.getDataEntityType(closeInfo.getFormId())
                    .getProperty(typeFieldName).getDisplayName().getLocaleValue());
                // 创建下拉项
                List<ComboItem> comboItems = allBookTypes.entrySet().stream().map(x -> {
                    // Each combo item shows the type's name and uses its primary key, as a string,
                    // as the value.
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(x.getValue()));
                    comboItem.setValue(x.getKey().toString());
                    return comboItem;
                }).collect(Collectors.toList());
                ComboEdit comboEdit = this.getControl("bookscombo");
                comboEdit.setComboItems(comboItems);
                // 默认值设置
                Long bookTypeId = Long.valueOf(comboItems.get(0).getValue());
                // Only the general ledger refines the default. For one organization it takes the
                // type of the most recently closed book. For several organizations it uses the
                // bd_accountbookstype record with accounttype "1" when such a record exists.
                if (closeInfo.getBizapp().equals(APP_GL)) {
                    if (orgIds.size() == 1) {
                        // 取最近一次结账的账簿
                        QFilter orgQF = new QFilter("company", QCP.in, orgIds);
                        // Limits gl_closestate to closings of the selected organization for the
                        // registered book form. The query returns at most one row, sorted by
                        // closedate descending.
                        QFilter subsysFormNumQF = new QFilter("subsysformnum", QCP.equals, closeInfo.getFormId());
                        DynamicObjectCollection allState = QueryServiceHelper.query("gl_closestate", "closedate, accountbooks",
                            new QFilter[]{orgQF, subsysFormNumQF}, "closedate desc", 1);
                        if (allState.size() > 0) {
                            // Searches the cached books for the latest closed book. If none
                            // matches, the first combo item stays the default.
                            Long accountBookId = allState.get(0).getLong("accountbooks");
                            for (DynamicObject accountBook : allBooks) {
                                if (accountBookId.equals(accountBook.getPkValue())) {
                                    bookTypeId = (Long) accountBook.getDynamicObject(closeInfo.getTypeFieldName()).getPkValue();
                                }
                            }
                        }
                    } else if (orgIds.size() > 1) {
                        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                            new QFilter[]{new QFilter("accounttype", QCP.equals, "1")});
                        if (bookType != null) {
                            bookTypeId = bookType.getLong("id");
                        }
                    }
                }
                getModel().setValue("bookscombo", bookTypeId);
                // A single book type gives the user no choice, so the combo and its label are
                // hidden even though the value has been set.
                if (comboItems.size() == 1) {
                    getView().setVisible(Boolean.FALSE, "bookscombo");
                    getView().setVisible(Boolean.FALSE, LAB_FORMNAME);
                } else {
                    getView().setVisible(Boolean.TRUE, "bookscombo");
                    getView().setVisible(Boolean.TRUE, LAB_FORMNAME);
                }
            }
        } else {
            getView().setVisible(Boolean.FALSE, "bookscombo");
            getView().setVisible(Boolean.FALSE, LAB_FORMNAME);
        }
    }

    private void periodManage(boolean isNull) {
        // Derives the default close-to period. It loads the registered books for the selected
        // organizations and book type, takes each book's period number, picks the highest, sets
        // periodedit to the period after it, and limits the period editors to that period type. It
        // then limits the periodtype editor to the period types of books of the chosen book type.
        QFBuilder qfBuilder = new QFBuilder();
        DynamicObjectCollection orgDOs = (DynamicObjectCollection) getModel().getValue("periodcloseorg");
        if (!orgDOs.isEmpty()) {
            List<Long> orgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
            qfBuilder.add("org", QCP.in, orgIds);
        }
        String bookTypeStr = (String) getModel().getValue("bookscombo");
        ClosePeriodInfo closeInfo = getCloseInfo();
        if (StringUtils.isNotBlank(closeInfo.getTypeFieldName()) && StringUtils.isNotBlank(bookTypeStr)) {
            // The book-type condition is added only when a type field is registered and the combo
            // holds a value, so an empty combo loads books of every type.
            qfBuilder.add(closeInfo.getTypeFieldName(), QCP.equals, Long.parseLong(bookTypeStr));
        }

        // 组织筛选
        DynamicObject[] allBooks = BusinessDataServiceHelper.load(closeInfo.getFormId(),
            String.join(",", "curperiod", "periodtype", "org", "bookstype"), qfBuilder.toArray());
        // The general ledger takes the first open period from GLUtil rather than the book's
        // curperiod.
        boolean gl = APP_GL.equals(getAppId());
        Map<String, Long> periodNumbers = new HashMap<>(allBooks.length);
        Long periodType;
        for (DynamicObject bookDO : allBooks) {
            // 账簿类型被清空时，只取当前期间类型的账簿
            if (isNull && !((periodType = ((DynamicObject)getModel().getValue("periodtype")).getLong("id")).equals(bookDO.getLong(AccountBook.id_("periodtype"))))) {
                // isNull means the combo was just cleared. Books whose period type differs from
                // the form's current periodtype are then skipped, and the comparison also stores
                // that period type in periodType.
                continue;
            }
            String periodNumber = "";
            DynamicObject curPeriodDO = bookDO.getDynamicObject("curperiod");
            if (!Objects.isNull(curPeriodDO)) {
                periodNumber = curPeriodDO.getString("number");
            }
            // 总账取账簿的首个打开期间
            if (gl) {
                // Looks up the open periods for the book's organization and book type. If none
                // exist, or the period record is not found, the curperiod number stays in use.
                List<Long> openPeriods = GLUtil.getOpenPeriod(bookDO.getLong(ORG_ID), bookDO.getLong(AccountBook.id_("bookstype")));
                if (!openPeriods.isEmpty()) {
                    DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        "number", new QFBuilder("id", QCP.equals, openPeriods.get(0)).toArray());
                    if (periodDO != null) {
                        periodNumber = periodDO.getString("number");
                    }
                }
            }
            if (StringUtils.isNotBlank(periodNumber)) {
                // Keyed by period number, so books sharing a number collapse to one entry, and the
                // last book's period type is kept.
                periodNumbers.put(periodNumber, bookDO.getLong(AccountBook.id_("periodtype")));
            }
        }

        if (!periodNumbers.isEmpty()) {
            List<String> nums = new ArrayList<>(periodNumbers.keySet());
            // The numbers are sorted as strings, so the highest is found only when numbers have
            // equal width. For example, "202311" and "202402" sort with "202402" last.
            Collections.sort(nums);
            String maxPeriodNumber = nums.get(nums.size() - 1);
            long periodTypeId = periodNumbers.get(maxPeriodNumber);
            qfBuilder.clear();
            qfBuilder.add("periodtype", QCP.equals, periodTypeId);
            qfBuilder.add("number", QCP.equals, maxPeriodNumber);
            // A number may match several periods of the same type. Sorting by year and then period
            // number descending makes the first row the latest match.
            DynamicObjectCollection periodDOs = QueryServiceHelper.query("bd_period",
                "id", qfBuilder.toArray(), String.join(",", "periodyear desc", "periodnumber desc"));
            if (periodDOs.isEmpty()) {
                return;
            }
            DynamicObject maxPeriodDO = periodDOs.get(0);
            // The flag tells GLUtil.getNextPeriod whether the business area is the general ledger,
            // matched here without regard to case.
            DynamicObject nextPeriodDO = GLUtil.getNextPeriod(maxPeriodDO.getLong("id"), "gl".equalsIgnoreCase(getAppId()));
            // 默认结账期间为最大期间的下一期间
            if (nextPeriodDO == null) {
                // Without a next period, the close-to field falls back to the highest current
                // period and the close button is disabled.
                getView().showTipNotification(ResManager.loadKDString("下一期间不存在，请维护下一期间。", "ClosePeriodFormRpt_9", "fi-gl-formplugin", new Object[0]));
                getModel().setValue("periodedit", maxPeriodDO.getLong("id"));
                // 禁用期末结账
                getView().setEnable(Boolean.FALSE, "periodclose");
            } else {
                // The close-to field defaults to the period after the highest current period. Both
                // close buttons are re-enabled, and periodtype follows that next period's type.
                getModel().setValue("periodedit", nextPeriodDO.get("id"));
                // 启用期末结账和反结账
                getView().setEnable(Boolean.TRUE, "periodclose", "reperiodclose");
                // 期间类型跟随下一期间的期间类型
                getModel().setValue("periodtype", nextPeriodDO.get(AccountBook.id_("periodtype")));
            }
            // 按最大期间的期间类型过滤期间
            BasedataEdit periodEdit = (BasedataEdit)getView().getControl("periodedit");
            // Limits both period pickers to the period type of the highest current period, so
            // later picks stay in the same calendar.
            periodEdit.setQFilter(new QFilter("periodtype", "=", periodTypeId));
            BasedataEdit period = (BasedataEdit)getView().getControl("period");
            period.setQFilter(new QFilter("periodtype", "=", periodTypeId));
        }
        // 增加期间类型过滤
        Set<DynamicObject> allBookDyns = Arrays.stream(allBooks).collect(Collectors.toSet());
        // Keeps the loaded books whose bookstype id, read as a string, equals the combo value. An
        // empty combo keeps them all.
        String bookValue = (String) getModel().getValue("bookscombo");
        if (StringUtils.isNotEmpty(bookValue)) {
            allBookDyns =
                allBookDyns.stream().filter(e -> bookValue.equals(e.getString(AccountBook.id_("bookstype")))).collect(Collectors.toSet());
        }
        Set<Long> periodTypeIds = allBookDyns.stream().map(e -> e.getLong(AccountBook.id_("periodtype"))).collect(Collectors.toSet());
        BasedataEdit periodEdit = (BasedataEdit)getView().getControl("periodtype");
        periodEdit.setQFilter(new QFilter("id", QCP.in, periodTypeIds));
        // Narrows the periodtype picker to the collected types and sets the field to the first of
        // them in set iteration order.
        getModel().setValue("periodtype", periodTypeIds.iterator().next());
    }

    private void putBookTypeName(String bookTypeName) {
        // Stores the display name in the page cache under bookTypeName.
        getPageCache().put(CACHE_BOOK_TYPE_NAME, bookTypeName);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the periodcloseorg picker registers this object as an F7 listener, so every call
        // here is for the organization picker.
        mulOrgEditBeforeF7Select(e);
    }

    private void mulOrgEditBeforeF7Select(BeforeF7SelectEvent e) {
        FormShowParameter param = (FormShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilterParameter = ((ListShowParameter) param).getListFilterParameter();
        // Recomputing the closeable organizations also rebuilds bookCache with every permitted
        // organization, replacing any cache built from the current selection.
        List<Long> allOrgs = getAllCLoseableOrgs();
        listFilterParameter.getQFilters().add(new QFilter("id", QCP.in, allOrgs));
    }

    /**
     * 获取具有结账权限且有账簿的组织
     *
     * @return
     */
    private List<Long> getAllCLoseableOrgs() {
        ClosePeriodInfo closeInfo = getCloseInfo();
        // Returns organizations the user may close and that hold qualifying books. The general
        // ledger checks permission under the fibd application; other business areas check under
        // their own application.
        String appId = AppMetadataCache
            .getAppInfo(closeInfo.getBizapp().equals(APP_GL) ? APP_FIBD : closeInfo.getBizapp()).getId();
        List<Long> hasPermOrgs = null;
        // When the user has the close permission on every organization, hasPermOrgs stays null,
        // which later means no organization filter on the book query.
        HasPermOrgResult permResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId,
            closeInfo.getFormId().toLowerCase(), PERM_CLOSE);
        if (!permResult.hasAllOrgPerm()) {
            hasPermOrgs = permResult.getHasPermOrgs();
            // For the general ledger, close permission on gl_autocloseperiod also counts. Full
            // permission there lifts the filter. Otherwise its organizations are added to the
            // list, for example {1, 2} plus {2, 3} gives {1, 2, 2, 3}.
            if (APP_GL.equals(closeInfo.getBizapp())) {
                // 总账同时取自动结账的结账权限
                HasPermOrgResult glPermResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                    AppMetadataCache.getAppInfo(APP_GL).getId(), "gl_autocloseperiod", PERM_CLOSE);
                if (glPermResult.hasAllOrgPerm()) {
                    hasPermOrgs = null;
                } else {
                    // 两处权限的组织取并集
                    hasPermOrgs.addAll(glPermResult.getHasPermOrgs());
                }
            }
        }
        // A non-null empty list means the user may close no organization. The pickers are disabled
        // and the tip names the form whose permission is lacking.
        if(null != hasPermOrgs && hasPermOrgs.isEmpty()){
            getView().setEnable(Boolean.FALSE, "periodcloseorg", "periodedit", "bookscombo");
            // 提示中显示无权限的表单名称
            String fromId = closeInfo.getBizapp().equals(APP_GL) ? "gl_autocloseperiod" : closeInfo.getFormId();
            // The tip uses the display name of gl_autocloseperiod for the general ledger and of
            // the registered book form otherwise.
            String message =
                MessageFormat.format(ResManager.loadKDString("当前用户不存在{0}结账权限。", "ClosePeriodFormRpt_10", "fi-gl-formplugin", new Object[0]),
                    MetadataServiceHelper.getDataEntityType(fromId).getDisplayName());
            getView().showTipNotification(message);
        }
        // The return value is the list of organizations that actually have loaded books, not the
        // permission list.
        getAndCacheBookInfo(hasPermOrgs);
        return bookCache.getAllOrgIds();
    }

    private ClosePeriodInfo getCloseInfo() {
        // Reads the close registration from the page cache when it is already there. Each call
        // deserializes a fresh object, so setters on the returned object do not change the cached
        // JSON.
        String cacheVal = getPageCache().get("closeInfo");
        if (StringUtils.isNotBlank(cacheVal)) {
            return SerializationUtils.fromJsonString(cacheVal, ClosePeriodInfo.class);
        }
        ClosePeriodInfo closeInfo = new ClosePeriodInfo();
        // 从表单参数获取领域
        closeInfo.setBizapp(getAppId());
        // 按领域查询注册的结账账簿信息（账簿formid、账簿类型字段）
        DynamicObject registerInfo = QueryServiceHelper.queryOne("bd_accountbookregister",
            String.join(",", "formid", "booktypefieldid"),
            new QFilter("bizapp", QCP.equals, closeInfo.getBizapp()).toArray());
        // A business area with no bd_accountbookregister record cannot be closed here. The pickers
        // are disabled and a GLException stops the current event.
        if (registerInfo == null) {
            getView().setEnable(Boolean.FALSE, "periodcloseorg", "periodedit", "bookscombo");
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("该领域未注册结账信息，请联系技术支持协助注册后再使用。", "ClosePeriodFormRpt_11", "fi-gl-formplugin", new Object[0]));
        }
        closeInfo.setTypeFieldName(registerInfo.getString("booktypefieldid"));
        closeInfo.setFormId(registerInfo.getString("formid"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(closeInfo.getFormId());
        // The display name of the book form's org property is kept for messages such as the tip in
        // orgManage when no organization is enabled.
        LocaleString orgDisplayName = dataEntityType.getProperty("org").getDisplayName();
        closeInfo.setOrgFieldName(orgDisplayName.getLocaleValue());
        getPageCache().put("closeInfo", SerializationUtils.toJsonString(closeInfo));
        return closeInfo;
    }

    private void getAndCacheBookInfo(List<Long> orgIds) {
        // Reads closeInfo straight from the page cache, so getCloseInfo must have run earlier in
        // the request, as it does through getAllCLoseableOrgs. A null orgIds argument loads books
        // of every organization.
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        QFBuilder qfBuilder = new QFBuilder();
        if (!Objects.isNull(orgIds)) {
            qfBuilder.add("org", QCP.in, orgIds);
        }
        // 按领域设置账簿的筛选规则
        switch (closeInfo.getBizapp()) {
            // General-ledger books must belong to a business unit and have finished
            // initialization. They are further limited to the book types the user may access
            // whenever AccSysUtil returns a non-null list.
            case APP_GL:
                // 业务单元
                qfBuilder.add("isbizunit", QCP.equals, Boolean.TRUE);
                qfBuilder.add("isendinit", QCP.equals, Boolean.TRUE);
                List<Long> bootTypeIds = AccSysUtil.getBookTypeDataPermission(orgIds);
                if (bootTypeIds != null) {
                    qfBuilder.add("bookstype", QCP.in, bootTypeIds);
                }
                break;
            // Fixed-asset books are limited to the status value "C".
            case APP_FA:
                String faBookStatusKey = "status";
                String faBookStatusValue = "C";
                qfBuilder.add(faBookStatusKey, QCP.in, faBookStatusValue);
                break;
            // Receivable and payable books must have isfinishinit equal to "1".
            case APP_AR: // 应收
            case APP_AP: // 应付
                String arBookInitKey = "isfinishinit";
                String arBookInitValue = "1";
                qfBuilder.add(arBookInitKey, QCP.equals, arBookInitValue);
                break;
            default:
                break;
        }
        // Loads only the fields the form needs: current and start period, organization, the
        // registered type field and period type.
        DynamicObject[] bookDOs = BusinessDataServiceHelper.load(closeInfo.getFormId(),
            String.join(",", "curperiod", "startperiod", "org", closeInfo.getTypeFieldName(), "periodtype"),
            qfBuilder.toArray());
        // Every call replaces the whole cache, so organizations from an earlier load do not
        // persist.
        bookCache = new OrgBookInfo();
        if (bookDOs != null && bookDOs.length > 0) {
            for (DynamicObject bookDO : bookDOs) {
                bookCache.putOrgBook(bookDO.getLong(ORG_ID), bookDO);
            }
        }
        // When no book qualifies, the pickers are disabled and the user is told there is no
        // organization with books they may close.
        if (bookCache.getAllOrgIds().isEmpty()) {
            getView().setEnable(Boolean.FALSE, "periodcloseorg", "periodedit",
                "bookscombo");
            getView().showTipNotification(ResManager.loadKDString("不存在有账簿的结账权限的公司。", "ClosePeriodFormRpt_12", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * 按组织缓存账簿
     */
    private static class OrgBookInfo {

        /**
         * Books grouped by organization id, each list kept in load order.
         */
        private transient Map<Long, List<DynamicObject>> orgBookDOs = new HashMap<>(16);

        /**
         * Creates the organization's list on its first book. The null check also rebuilds the map
         * if it has been cleared.
         */
        public void putOrgBook(long org, DynamicObject book) {
            if (orgBookDOs == null) {
                orgBookDOs = new HashMap<>();
            }
            if (orgBookDOs.get(org) == null) {
                orgBookDOs.put(org, new ArrayList<>(Collections.singletonList(book)));
            } else {
                orgBookDOs.get(org).add(book);
            }
        }

        /**
         * Returns null for an organization with no cached books.
         */
        public List<DynamicObject> getBooks(long org) {
            return orgBookDOs.get(org);
        }

        /**
         * 获取缓存中的全部账簿
         *
         * @return
         */
        public List<DynamicObject> getAllBooks() {
            // Flattens every organization's books into one new list.
            return orgBookDOs.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        }

        /**
         * 获取组织
         *
         * @return
         */
        public List<Long> getAllOrgIds() {
            // Returns a copy of the keys, so callers may modify the list without touching the
            // cache.
            return new ArrayList<>(orgBookDOs.keySet());
        }

    }

    /**
     * A change in the organization picker reloads books for the chosen organizations and reruns
     * orgManage without defaults. A change in the book-type combo reruns periodManage.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel m = this.getModel();
        if ("periodcloseorg".equals(propertyName)) {
            DynamicObjectCollection coll =
                (DynamicObjectCollection)m.getValue("periodcloseorg");
            // When the picker is cleared, the cache is not rebuilt, so orgManage(false) works with
            // the organizations loaded before.
            int size = coll.size();
            if (size > 0) {
                List<Long> ids = new ArrayList<>(size);
                for (DynamicObject dynamicObject : coll) {
                    ids.add(dynamicObject.getLong(2));
                }
                // Reads the organization id from ordinal 2 of each picker row and reloads books
                // for exactly these organizations.
                getAndCacheBookInfo(ids);
            }
            orgManage(Boolean.FALSE);
        } else if ("bookscombo".equals(propertyName)) {
            // isNull is true when the first change's new value is empty, meaning the user cleared
            // the book type.
            boolean isNull = ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue());
            periodManage(isNull);
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before export runs, this sets the page-cache flag that makes processRowData rewrite
        // rows. afterDoOperation clears it.
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case EXPORTEXCEL:
                getPageCache().put("exportexcel", "true");
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 刷新和关闭操作特殊处理
        if ("refresh".equals(key) || "close".equals(key)) {
            // Refresh and close are handled by the base class. Returning here skips the
            // selected-row check below.
            return;
        }
        ReportList control = (ReportList)this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // Every button except select all, cancel selection and export needs at least one selected
        // report row.
        if (!BTN_SELECTALL.equals(key) && !BTN_CANCELSELECT.equals(key) && !BTN_EXPORT.equals(key) && rowIdxs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "ClosePeriodFormRpt_3", "fi-gl-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            // 期末结账
            case BTN_CLOSE:
                // Period close requires a close-to period, whose name is shown in the confirmation
                // text.
                DynamicObject periodDO = (DynamicObject)getModel().getValue("periodedit");
                if (periodDO == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要结账的期间。", "ClosePeriodFormRpt_13", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // Collects "organization name_book-type name" for each selected book row. A book
                // row is a group node or a row with pid at most 0. Check-item rows alone give
                // nothing, and then the tip below appears.
                List<String> orgAndBookType = new ArrayList<>(rowIdxs.length);
                for (int i = 0; i < rowIdxs.length; i++) {
                    DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
                    long pid = rowData.getLong("pid");
                    if (rowData.getInt("isgroupnode") != 0 || pid <= 0L) {
                        orgAndBookType.add(rowData.getLocaleString("org.name").getLocaleValue() + "_"
                            + rowData.getLocaleString("bookstype.name").getLocaleValue());
                    }
                }
                if (CollectionUtils.isEmpty(orgAndBookType)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择正确的组织账簿。", "ClosePeriodFormRpt_3", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                String headMsg = ResManager.loadKDString("下列账簿将进行结账，请确认是否继续？", "ClosePeriodFormRpt_14", "fi-gl-formplugin", new Object[0]);
                String msgTemplate = ResManager.loadKDString("%1$s%2$s将结账到%3$s；", "ClosePeriodFormRpt_15", "fi-gl-formplugin", new Object[0]);
                // Splits each entry at "_" into organization and book-type names for the template.
                // For example, "Org A_Ledger" becomes "Org A", "Ledger" and the period name, one
                // line per book.
                String confirmMsg = orgAndBookType.stream()
                    .map(e -> String.format(msgTemplate, e.split("_")[0], e.split("_")[1], periodDO.getString("name")))
                    .collect(Collectors.joining("\r\n"));
                // Confirming calls confirmCallBack with id periodclose, which starts executeClose.
                getView().showConfirm(headMsg, confirmMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("periodclose"));
                break;
            // 反结账
            case BTN_ANTI_CLOSE:
                // Reverse closing opens the gl_reperiodclosepopup modal. Its result comes back to
                // closedCallBack under the reperiodclose action id.
                FormShowParameter parame = new FormShowParameter();
                parame.setFormId("gl_reperiodclosepopup");
                parame.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                parame.setCloseCallBack(closeCallBack);

                DynamicObject coll = (DynamicObject)this.getModel().getValue("periodedit");
                if (coll == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择结账至。", "ClosePeriodFormRpt_7", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // Collects the organization ids of the selected book rows. Every book row must
                // share one book type: for example, types 10, 10, 20 stop at the third row with a
                // tip.
                List<Long> orgList = new ArrayList<>(rowIdxs.length);
                Long booksType = 0L;
                for (int i = 0; i < rowIdxs.length; i++) {
                    DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
                    long pid = rowData.getLong("pid");
                    if (rowData.getInt("isgroupnode") != 0 || pid <= 0L) {
                        orgList.add(rowData.getLong("org_id"));
                        if (booksType != 0L && !booksType.equals(rowData.getLong("bookstype_id"))) {
                            getView().showTipNotification(ResManager.loadKDString("不同账簿类型不能同时反结账。", "ClosePeriodFormRpt_2", "fi-gl-formplugin", new Object[0]));
                            return;
                        }
                        booksType = rowData.getLong("bookstype_id");
                    }
                }
                if (CollectionUtils.isEmpty(orgList)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择正确的组织账簿。", "ClosePeriodFormRpt_3", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // 传递领域, 模型以及期间
                ClosePeriodInfo closeInfo = getCloseInfo();
                // The popup receives the organization list as JSON, the book form id, the close-to
                // period's period type, the business area, the shared book type, the type field
                // name and the selected row indexes.
                parame.setCustomParam("orglist", SerializationUtils.toJsonString(orgList));
                parame.setCustomParam("entityname", closeInfo.getFormId());
                parame.setCustomParam("periodtype",
                    ((DynamicObject)coll.getDynamicObject("periodtype")).getPkValue());
                parame.setCustomParam(PARAM_APPID, closeInfo.getBizapp());
                parame.setCustomParam("booktype", booksType);
                parame.setCustomParam("booktypefield", closeInfo.getTypeFieldName());
                // The row indexes are passed so that closedCallBack can find them again in the
                // popup's returned map under rowIndxs.
                parame.setCustomParam("rowIndxs", SerializationUtils.toJsonString(CollectionUtils.arrayToList(rowIdxs)));
                parame.setCloseCallBack(new CloseCallBack(this, "reperiodclose"));
                this.getView().showForm(parame);
                break;
            // 全选
            case BTN_SELECTALL:
            // 取消全选
            case BTN_CANCELSELECT:
                // Select all passes indexes 1 to rowCount to selectRows. Cancel passes an empty
                // array, which clears the selection.
                int rowCount = control.getReportModel().getRowCount();

                List<Integer> list = new ArrayList<>(rowCount);
                for (int i = 1; i <= rowCount; i++) {
                    list.add(i);
                }
                // The second argument to selectRows is 0.
                control.selectRows(BTN_SELECTALL.equals(key) ? list.stream().mapToInt(i -> i).toArray() :  new int[0],0);
                break;
            // 结账检查
            case BTN_CLOSE_CHECK:
                // Asks for confirmation that only the current period is checked. A Yes arrives in
                // confirmCallBack under closecheck.
                getView().showConfirm(ResManager.loadKDString("结账检查", "ClosePeriodFormRpt_21", "fi-gl-formplugin", new Object[0]),
                    ResManager.loadKDString("结账检查只检查当前期间,是否继续？", "ClosePeriodFormRpt_20", "fi-gl-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_CLOSE_CHECK));
                break;
            // 凭证断号检查
            case BTN_CHECK_BREAK_NUMBER:
                // 查询权限
                boolean hasPermission = checkQueryPermission();
                // Both break-number buttons first need the query permission on
                // gl_voucherbreakpoint. checkQueryPermission shows the error itself.
                if (!hasPermission) {
                    return;
                }
                // confirmCallBack opens the voucher break-point form when a confirm with callback
                // id submit is answered Yes.
                new GLClosePeriodUtil().beforeCheckBreakPoint(this);
                break;
            // 断号日志
            case BTN_BROKEN_NUM_LOG:
                // 查询权限
                hasPermission = checkQueryPermission();
                if (!hasPermission) {
                    return;
                }
                // The log form opens only when GLClosePeriodUtil approves the current selection.
                boolean flag = new GLClosePeriodUtil().brokenNumberLogBtnCheck(this);
                if (flag) {
                    showVoucherBPLogForm();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives the results of the close job and the reverse-close popup. Either way the report
     * list refreshes only after success.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // The close job returns a map whose taskinfo entry holds a TaskInfo as JSON. Nothing
        // happens until the task reports that it has ended.
        if (BTN_CLOSE.equals(e.getActionId())) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            // 结账完成，更新缓存，并刷新列表。
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        try {
                            Map<String, Object> map = JSONUtils.cast(data, HashMap.class);
                            // The task data is JSON with a closeresult entry. It is stored in the
                            // distributed cache before the report refreshes. A parse failure is
                            // only logged, and the list is then not refreshed.
                            cache.put("closeresult", map.get("closeresult").toString());
                            // 刷新
                            ReportList reportlistap = this.getView().getControl("reportlistap");
                            reportlistap.refresh();
                        } catch (IOException exception) {
                            log.error(exception);
                        }
                    }
                }
            }
        } else if (BTN_ANTI_CLOSE.equalsIgnoreCase(e.getActionId())) {
            // 勾选的期间被反结账
            List<Long> mulSelectPeriodIds = null;
            // The popup returns a map with periodIds and rowIndxs. Any other return value, such as
            // closing the popup without confirming, leaves both null and ends handling.
            List<Integer> rowIndexs = null;
            if (returnData instanceof Map) {
                Map map = (Map)returnData;
                mulSelectPeriodIds = (List<Long>)map.get("periodIds");
                rowIndexs = (List<Integer>)map.get("rowIndxs");
            }
            if (Objects.isNull(mulSelectPeriodIds) || Objects.isNull(rowIndexs)) {
                return;
            }
            // An empty period list means the user confirmed without choosing a period, so the user
            // is told to pick one.
            if (mulSelectPeriodIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择反结账的期间。", "ClosePeriodFormRpt_16", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // Runs the reverse close for the chosen periods with the first flag false. When
            // ClosePeriodUtils reports success, the report reloads.
            boolean result = ClosePeriodUtils.doReverseClosing(this, getView(), mulSelectPeriodIds, false, true);
            if (result) {
                ReportList reportlistap = this.getView().getControl("reportlistap");
                reportlistap.refresh();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        /*
         * 凭证断号检查
         */
        if ("submit".equals(callBackId)) {
            // The submit id is answered with a Yes result, while the other ids compare against the
            // confirm box's own result.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                showVoucherBPForm();
            }
        } else if ("periodclose".equals(callBackId)) {
            // 期末结账确认弹框回调
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                executeClose();
            }
        } else if (ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode().equals(callBackId)){
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // The reverse close is repeated with the first flag set to true, using period ids
                // read as a JSON list from the page cache key doReverseClosing.selectedPeriodIds.
                String selectedPeriodIdsJson = getPageCache().get("doReverseClosing.selectedPeriodIds");
                List<Long> selectedPeriodIds = SerializationUtils.fromJsonStringToList(selectedPeriodIdsJson, Long.class);
                boolean result = ClosePeriodUtils.doReverseClosing(this, getView(), selectedPeriodIds, true, true);
                if(result){
                    ReportList reportlistap = this.getView().getControl("reportlistap");
                    reportlistap.refresh();
                }
            }
        } else if (BTN_CLOSE_CHECK.equals(callBackId)) {
            // Runs the close check for each selected book row and stores the outcomes by
            // organization and book type. A selected check-item row is accepted only if its parent
            // book row was selected and processed earlier in selection order.
            ReportList control = (ReportList)this.getControl("reportlistap");
            int[] rowIdxs = control.getEntryState().getSelectedRows();
            Map<String, Tuple<Boolean, String>> checkperiod = new HashMap<>(rowIdxs.length);
            // 已经检查的账簿，避免重复检查
            List<Long> selPids = new ArrayList<>(rowIdxs.length);
            // For example, selecting book row 5 and then its check item with pid 5 passes.
            // Selecting the check item alone shows a tip and stops without writing results.
            for (int index : rowIdxs) {
                DynamicObject rowData = control.getReportModel().getRowData(index);
                long pid = rowData.getLong("pid");
                if (rowData.getInt("isgroupnode") == 0 && rowData.getLong("pid") > 0L) {
                    // 检查项行所属的账簿行必须已选中
                    if (!selPids.contains(pid)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择正确的组织账簿。", "ClosePeriodFormRpt_3", "fi-gl-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    DynamicObject book = rowData.getDynamicObject("booktype");
                    DynamicObject period = (DynamicObject)getModel().getValue("periodedit");
                    long org = book.getDynamicObject("org").getLong("id");
                    long booktype = book.getDynamicObject("bookstype").getLong("id");
                    // The previous period is derived from the chosen close-to period for this
                    // book's type and organization, and is passed to closeCheck with the book's
                    // current period.
                    long previousPeriod = ClosePeriodUtils.getSelfPreviousPeriodIdByPeriodId(period.getLong("id"), booktype, org);
                    DynamicObjectCollection entryentity =
                        BusinessDataServiceHelper.newDynamicObject(closeStatus).getDynamicObjectCollection("entryentity");
                    // closeCheck fills entryentity with the check details and returns whether the
                    // book passed.
                    boolean result = ClosePeriodUtils.closeCheck(book, entryentity, org,
                        book.getLong(AccountBook.id_("curperiod")), previousPeriod, booktype);

                    // Records the book row's rowid so that its check-item rows, which carry it as
                    // pid, pass the test above.
                    selPids.add(rowData.getLong("rowid"));
                    // Keyed "orgId_bookTypeId", for example "100_7". A passing book stores an
                    // empty detail string; a failing one stores its entries serialized to Base64.
                    checkperiod.put(org + "_" + booktype,
                        new Tuple<>(result, result ? "" : SerializationUtils.serializeToBase64(entryentity)));
                }
            }
            // The whole result map is Base64-serialized into the distributed cache under
            // checkperiod before the report refreshes.
            cache.put("checkperiod", SerializationUtils.serializeToBase64(checkperiod));
            ReportList reportlistap = this.getView().getControl("reportlistap");
            reportlistap.refresh();
        }
    }

    /**
     * 执行结账
     */
    private void executeClose() {
        // Builds the close request from the selected book rows and the close-to period, then
        // dispatches it as a real-time job that runs kd.fi.gl.report.closeperiod.ClosePeriodTask.
        // No rows selected means only a tip.
        ReportList control = (ReportList)this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        if (rowIdxs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ClosePeriodFormRpt_3", "fi-gl-formplugin", new Object[0]));
            return;
        }
        DynamicObject periodDO = (DynamicObject)getModel().getValue("periodedit");
        List<String> orgAndBookType = new ArrayList<>(rowIdxs.length);
        for (int i = 0; i < rowIdxs.length; i++) {
            DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
            // Book rows are group nodes flagged 1 or rows with pid 0. Each contributes
            // "orgId_bookTypeId", for example "100_7".
            if (rowData.getInt("isgroupnode") == 1L || rowData.getLong("pid") == 0) {
                // 组织id_账簿类型id
                orgAndBookType.add(rowData.getLong("org_id") + "_" + rowData.getLong("bookstype_id"));
            }
        }
        // 组装结账信息
        ClosePeriodInfo closeInfo = getCloseInfo();
        // The close-to period's primary key becomes the period the job closes to. The page id and
        // form id tie the job back to this view.
        closeInfo.setAwaitPeriodId(periodDO.getPkValue());
        closeInfo.setPageId(getView().getPageId());
        closeInfo.setPageFormId(getView().getEntityId());
        closeInfo.setOrgAndBookType(orgAndBookType);
        closeInfo.setPageId(getView().getPageId());
        // 上下文
        closeInfo.setRequestId(RequestContext.get().getRequestId());
        // The current RequestContext is serialized to Base64, along with the request id, so the
        // job carries the caller's context.
        closeInfo.setRequestContextStr(SerializationUtils.serializeToBase64(RequestContext.get()));
        // A new random UUID gives each dispatch its own job id, and the job runs as the current
        // user.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(APP_GL);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("期末结账", "ClosePeriodFormRpt_3", "fi-gl-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname("kd.fi.gl.report.closeperiod.ClosePeriodTask");// 设置任务执行类
        Map<String, Object> params = new HashMap<>();
        // closeInfo is serialized to JSON with user, client type and login IP. A serialization
        // error is only logged, and the job is still dispatched with whatever params were added.
        try {
            params.put("closeInfo", JSONUtils.toString(closeInfo));
            params.put("user", RequestContext.get().getCurrUserId());
            params.put("clientType", RequestContext.get().getClient());
            params.put("clientIP", RequestContext.get().getLoginIP());
        } catch (IOException e) {
            log.error(e);
        }
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "periodclose");
        // JobForm shows the job's progress. When it closes, closedCallBack receives the task info
        // under the periodclose action id.
        JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Turns on column filtering for every column the report exposes.
        super.setSortAndFilter(allColumns);
        // 所有列启用过滤
        for (SortAndFilterEvent event : allColumns) {
            event.setFilter(true);
        }
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Shows the report as a tree, expanding on the checkitem column.
        event.setTreeReportList(true);
        event.setTreeExpandColId("checkitem");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Removing both export keys after export means later processRowData calls leave rows
        // unchanged.
        if (args.getOperateKey().equals(EXPORTEXCEL)) {
            getPageCache().remove(EXPORTEXCEL);
            getPageCache().remove(EXPORTEXCEL_DATA);
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // 判断是否导出
        if (getPageCache().get(EXPORTEXCEL) != null){
            // During export, copies each book's status onto its check-item rows. The book statuses
            // are kept in the page cache so that rows handled in a later call still find their
            // parent's status. For example, book rowid "3" stores its status and an item with pid
            // "3" receives it.
            Map<String, String> pidAndStatus = new HashMap<>(16);
            //获取已存放的账簿状态
            String data = getPageCache().get(EXPORTEXCEL_DATA);
            // Resumes the map saved by an earlier call in the same export. Otherwise it starts
            // empty.
            if (StringUtils.isNotEmpty(data)) {
                pidAndStatus = (Map<String, String>) SerializationUtils.deSerializeFromBase64(data);
            }
            for (DynamicObject row : rowData) {
                //如果是账簿,将该账簿的状态放入pidAndStatus中
                if (row.getLong("isgroupnode") == 1L) {
                    // Book rows must come before their check items, because an item whose pid is
                    // not yet in the map keeps its own status.
                    pidAndStatus.put(row.getString("rowid"), row.getString("status"));
                } else if (pidAndStatus.containsKey(row.getString("pid"))) {    //如果是指标,则将此指标所属账簿状态放该指标中
                    row.set("status", pidAndStatus.get(row.getString("pid")));
                }
                //给每一行设置账簿信息
                DynamicObject booktype = row.getDynamicObject("booktype");
                if (Objects.nonNull(booktype)) {
                    row.set("org", booktype.getDynamicObject("org"));
                    row.set("bookstype", booktype.getDynamicObject("bookstype"));
                    row.set("curperiod", booktype.getDynamicObject("curperiod"));
                }
            }
            // Saves the updated map for the next call in the same export.
            getPageCache().put(EXPORTEXCEL_DATA, SerializationUtils.serializeToBase64(pidAndStatus));
        }
    }

    /**
     * 凭证断号检查 弹窗
     */
    private void showVoucherBPForm() {
        // Opens the voucher-number adjustment list in a new main tab. It receives the selected
        // organizations, a book type, the period before the close-to period and two relation lists
        // read from the page cache.
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_vouchernoadjust_layout");
        parame.setFormId("gl_vouchernolist");
        parame.setCloseCallBack(new CloseCallBack(this, "adjustBreakPoint"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Uses the period before the close-to period, taken from periodedit_id.
        long lastPeriod = GLUtil.getPreviousPeriod(getModel().getValue("periodedit_id")).getLong("id");

        ReportList control = (ReportList)this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // The book type comes from the first selected row itself, so that row is expected to be a
        // book row carrying bookstype_id.
        Long booksType = control.getReportModel().getRowData(rowIdxs[0]).getLong("bookstype_id");

        // Organization ids are passed as a JSON array of strings.
        List<String> orgIds = getOrgIds();
        Map<String, Object> map = new HashMap<>();
        // 组织
        map.put("orgIds", JSON.toJSONString(orgIds));
        // 账簿
        map.put("booktypeCombo", booksType.toString());
        // 上一个期间
        map.put("lastPeriod", String.valueOf(lastPeriod));
        // 组织账簿与上一期间关系
        map.put("orgBookTypePeriodList", getPageCache().get("orgBookTypePeriodList"));
        // 组织账簿、断点关系
        map.put("orgAndBooksForPointList", getPageCache().get("orgAndBooksForPointList"));

        parame.setCustomParams(map);

        this.getView().showForm(parame);
    }

    /**
     * 凭证断号日志 弹窗
     */
    private void showVoucherBPLogForm() {
        // Opens the voucher break-point log list in a new main tab, with the selected
        // organizations, a book type and the period before the close-to period.
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_voucherbreakpoint");
        parame.setFormId("gl_vouchernolist");
        parame.setCloseCallBack(new CloseCallBack(this, "breakPointLog"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        long lastPeriod = GLUtil.getPreviousPeriod(getModel().getValue("periodedit_id")).getLong("id");

        ReportList control = (ReportList)this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // Unlike the adjustment form, the book type comes from the parent of the first selected
        // row, so a check-item row also works here.
        Long booksType = new GLClosePeriodUtil().getParentValue(control, rowIdxs[0]).getLong("bookstype_id");

        Map<String, Object> map = new HashMap<>();
        List<String> orgIds = getOrgIds();
        map.put("orgIds", JSON.toJSONString(orgIds));
        map.put("booktypeCombo", booksType.toString());
        map.put("lastPeriod", String.valueOf(lastPeriod));
        map.put("orgAndBooksForPointList", getPageCache().get("orgAndBooksForPointList"));
        parame.setCustomParams(map);

        this.getView().showForm(parame);
    }

    /**
     * 获得选中的组织
     */
    private List<String> getOrgIds() {
        // Returns the org_id of each selected row's parent book row, one entry per selected row.
        // Selecting a book and two of its items therefore repeats that organization three times.
        ReportList control = (ReportList)this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();

        List<String> orgIds = new ArrayList<>(rowIdxs.length);
        DynamicObject rowData;
        for (int i = 0; i < rowIdxs.length; i++) {
            rowData = new GLClosePeriodUtil().getParentValue(control, rowIdxs[i]);
            orgIds.add(rowData.getString("org_id"));
        }

        return orgIds;
    }

    private String getAppId() {
        FormShowParameter parameter = getView().getFormShowParameter();
        // 优先取自定义参数指定的领域
        String appId = (String)parameter.getCustomParam("closePeriodApp");
        // A closePeriodApp custom parameter takes precedence over the form's own app id.
        appId = StringUtils.isBlank(appId) ? parameter.getAppId() : appId;
        // Returns an empty string instead of null, so callers can compare and store the value
        // directly.
        return appId == null ? "" : appId;
    }

    private boolean checkQueryPermission() {
        // Checks one permission item on gl_voucherbreakpoint in the general-ledger app for the
        // current user, with organization id 0 passed to the check.
        int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            Long.parseLong("0"), APP_GL, "gl_voucherbreakpoint", "47150e89000000ac");
        // A result of 0 means the permission is not held. The error is shown here, and false tells
        // itemClick to stop.
        if (permission == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“凭证断号”的“查询”权限，请联系管理员。",
                "ClosePeriodFormRpt_19", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
