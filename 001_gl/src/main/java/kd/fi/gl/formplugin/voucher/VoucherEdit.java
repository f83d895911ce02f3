package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportHandler;
import kd.fi.gl.formplugin.voucher.valuechange.AspectPluginProxy;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.PermissonType;

public class VoucherEdit extends AbstractComAssistBillPlugin
    implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener,
    CellClickListener, ProgresssListener, EntryGridBindDataListener {

    private VoucherEditView voucherEditView;

    private VoucherEditControlStateRecoder controlStateRecoder;

    private AspectPluginProxy aspectPluginProxy;

    /** 凭证动态属性更新类型 */
    enum AccountPropType {
        /** 不改变 */
        UNCHANGE,
        /** 普通改现金流 */
        PLTOCASH,
        /** 现金流行项目改普通 */
        CASHTOPL,
        /** 其他 */
        OTHER
    }

    private VoucherEditView getVoucherEditView() {
        // This is built lazily, once per plugin instance, from the current view, model and page
        // cache. The value getter, cache manager and formatter are all taken from this one object.
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
        }
        return voucherEditView;
    }

    private AspectPluginProxy getAspectPluginProxy() {
        if (null == aspectPluginProxy) {
            aspectPluginProxy = new AspectPluginProxy();
        }
        return aspectPluginProxy;
    }

    private VoucherEditValueGetter getValueGetter() {
        return getVoucherEditView().getValueGetter();
    }

    private VoucherEditCacheManager getCacheManager() {
        return getVoucherEditView().getCacheManager();
    }

    private final VoucherEditAccountBalanceManager accountBalanceManager = new VoucherEditAccountBalanceManager();

    private VoucherEditAccountBalanceManager getAccountBalanceManager() {
        return accountBalanceManager;
    }

    private UserFormatter getUserFormatter() {
        return getVoucherEditView().getUserFormatter();
    }

    private final VoucherEditReciprocalManager reciprocalManager = new VoucherEditReciprocalManager();

    VoucherEditRightTabManager voucherEditRightTabManager;

    private VoucherEditReciprocalManager getReciprocalManager() {
        return reciprocalManager;
    }

    private VoucherEditRightTabManager getVoucherEditRightTabManager() {
        if (voucherEditRightTabManager == null) {
            // Created on first use and reused after that, sharing the same edit view.
            voucherEditRightTabManager = new VoucherEditRightTabManager(getVoucherEditView());
        }
        return voucherEditRightTabManager;
    }

    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

    /**
     * 核算组织集合
     */
    private List<Long> orgPkList = null;

    private boolean accVerUpdateView = false;

    /** 核算组织 -> (账簿类型 -> 账簿) */
    private final Map<Long, Map<Long, DynamicObject>> bookMap = new HashMap<>();

    private static final String IS_COPY = "iscopy";
    private static final String COMPAREVCH = "comparevch";
    private static final String CHANGEFIELD = "changefield";
    private static final String BALLAB = "ballab";
    private static final String CURLAB = "curlab";
    private static final String ENDBAL = "endbal";
    private static final String CURBAL = "curbal";
    private static final String ENTRYCACHEKEY = "entry-field-key";
    private static final String AICHANGEKEY = "ai_vchchangefield";
    private static final String ISRECIPROCAL = "isReciprocal_cache";
    private static final String MODEL_INIT_LOADSPLITPAGE = "MODEL_INIT_LOADSPLITPAGE";
    private static final String LOCAL_SET = "localSet";
    private static final String N_CASH_N_PL_COUNT = "notCashNotPLCount";
    private static final String CASH_COUNT = "cashAcctCount";
    private static final String PL_COUNT = "plAcctCount";
    private static final String[] HEADFIELD = {"account", "attachment", "bizdate", "bookeddate", "description"};
    private static final String[] ENTRYFIELD = {"edescription", "account", "assgrp", "expiredate", "maincfitem",
        "maincfassgrp", "suppcfitem", "quantity", "measureunit", "price", "currency", "localrate", "oriamount",
        "debitori", "creditori", "debitlocal", "creditlocal"};
    private static final int CHANGED_QTY = 0;
    private static final int CHANGED_PRICE = 1;
    private static final int CHANGED_ORI = 2;
    private static final int CHANGED_RATE = 3;
    private static final int CHANGED_LOCAL_CUR = 4;
    private static final int CHANGED_FINISH = 5;
    private static final String SUBMIT_HIDECASHFLOW = "submitHideCashFlow";
    private static final String BALKEY = "local-bal-key";

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(Boolean.TRUE);
    }

    /**
     * 删除附件事件,修改FATTACHMENTS字段
     * 
     */
    @Override
    public void remove(UploadEvent evt) {
        IDataModel model = this.getModel();
        boolean isPost = (boolean)model.getValue("ispost");
        /** 当前期间 */
        long orgId = (long)((DynamicObject)model.getValue("org")).get("id");
        long bookTypeId = (long)((DynamicObject)model.getValue("booktype")).get("id");
        AccountBookInfo curperiod = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        long curPer = curperiod.getCurPeriodId();
        DynamicObject period = (DynamicObject)model.getValue("period");
        long per = period.getLong("id");
        // Removal is refused only when both conditions hold: the voucher is posted, and its period
        // id is lower than the book's current period id. Cancelling and refreshing the panel puts
        // the removed attachment back on screen.
        if (isPost && per < curPer) {
            evt.setCancel(true);
            this.getView().updateView("attachmentpanel");
            this.getView().showTipNotification(
                ResManager.loadKDString("该凭证已结账，不允许删除附件！", "VoucherEdit_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // 刷新附件计数
        int length = evt.getUrls().length;
        int atts = (int)model.getValue("attachment");
        // The count is reduced by the number of removed URLs. For example, 3 attachments minus 2
        // removed gives 2. No lower bound is applied here.
        int newAtts = atts - length;
        model.setValue("attachment", newAtts);
        long pkValue = (long)model.getValue("id");
        String url = (String)((Map)evt.getUrls()[0]).get("url");
        // The stored count in t_gl_voucher is only written directly for a voucher that already has
        // a key (id is not 0), and only when the first removed URL is not a temporary upload.
        // Otherwise the new count lives in the model alone until the voucher is saved.
        if (pkValue != 0 && !url.contains("tempfile")) {
            DB.execute(DBRoute.of("gl"), "update t_gl_voucher set fattachments = ? where fid = ? ", new Object[] {
                /* 附件个数 */newAtts, /* 凭证id */pkValue});
        }
    }

    /**
     * 添加附件成功事件,修改FATTACHMENTS字段
     */
    @Override
    public void afterUpload(final UploadEvent evt) {
        IDataModel model = this.getModel();
        // 刷新附件计数
        int length = evt.getUrls().length;
        int atts = (int)model.getValue("attachment");
        // Unlike remove, this only updates the model value; nothing is written to the database
        // until the voucher is saved.
        model.setValue("attachment", atts + length);
    }

    /**
     * 需要监听数据绑定事件
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entries");
        // The data bind listener is registered in initialize rather than registerListener,
        // together with the grid it listens to.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 进度条监听
        ProgressBar bar = getControl("progressbarap");
        bar.addProgressListener(this);
        this.addItemClickListeners("tbsave", "linkedquery", "entriestoolbar", "comparevch");
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entries");
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);
        entryGrid.addHyperClickListener(this);
        this.addClickListeners("creatorheart", "edescription", "auditorheart", "cashierheart", "posterheart",
            "attachmentpanel", "businessnum", "dealattach", "debitlocal", "creditlocal", "endbal", "curbal");
        AttachmentPanel panel = this.getControl("attachmentpanel");
        panel.addUploadListener(this);
        Tab tab = this.getView().getControl("itemtabap");
        tab.addTabSelectListener(this);
        IDataModel model = this.getModel();
        // 核算组织增加过滤
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The filter list is created and attached when absent, so the permission filter is
            // never dropped.
            if (filters == null) {
                filters = new ArrayList<>(1);
                param.getListFilterParameter().setQFilters(filters);
            }
            // Only organizations where the user holds NEW permission on gl_voucher are offered.
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.NEW);
            filters.add(new QFilter("id", "in", pkSet));
        });

        // 分录币别增加过滤
        BasedataEdit curEdit = this.getControl("currency");
        curEdit.addBeforeF7SelectListener(evt -> {
            IDataModel m = this.getModel();
            DynamicObject accoutDyn = (DynamicObject)m.getValue("account", evt.getRow());
            if (accoutDyn != null) {
                List<Long> ids = new ArrayList<>();
                // A filter is set only for accounts whose acctcurrency is "descurrency". The
                // choice is then the account's currency entries plus the local currency. For other
                // accounts, the list stays unfiltered.
                if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                    long locCur = ((DynamicObject)m.getValue("localcur")).getLong("id");
                    DynamicObjectCollection coll = (DynamicObjectCollection)accoutDyn.get("currencyentry");
                    for (DynamicObject dyn : coll) {
                        Long acctCur = dyn.getLong("currency_id");
                        ids.add(acctCur);
                    }
                    ids.add(locCur);
                    QFilter filter = new QFilter("id", "in", ids);
                    ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            }
            
        });

        // 分录计量单位增加过滤
        BasedataEdit unitEdit = this.getControl("measureunit");
        unitEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject accoutDyn = (DynamicObject)this.getModel().getValue("account", evt.getRow());

            if (accoutDyn != null) {
                long groupId = accoutDyn.getLong("measureunitgroup_id");
                QFilter filter = null;
                // A group id of 0 means the account has no unit group. In that case a null filter
                // is set, so every unit is offered.
                if (groupId != 0) {
                    filter = new QFilter("group.id", "=", groupId);
                }
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        });
        
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(evt -> {
            // The page cache value is a comma-separated id list, e.g. "101,102" becomes [101,
            // 102]. A non-numeric part makes Long.valueOf throw. With no cached value, periods are
            // not restricted.
            String ids = this.getPageCache().get("ids");
            if(ids != null) {
                QFilter fid = new QFilter("id", "in", Arrays.stream(ids.split(",")).map(Long::valueOf).collect(Collectors.toList()));
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
            }
        });
        
        BasedataEdit bookType = this.getControl("booktype");
        bookType.addBeforeF7SelectListener(evt->{
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // Book types are limited to enabled business-unit books of the chosen
                // organization. With no organization selected, no filter is set.
                QFilter f2 = new QFilter("org", "=", org.get("id"))
                        .and(new QFilter("enable", "=", "1")).and(new QFilter("isbizunit", "=", "1"));
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype",
                    new QFilter[] {f2});
                List<Long> list = new ArrayList<>();
                for (DynamicObject book : books) {
                    list.add(book.getLong("bookstype"));
                }
                QFilter fid = new QFilter("id", "in", list);
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
            }
        });

        // 分录科目增加过滤
        BasedataEdit acctEdit = (BasedataEdit)this.getView().getControl("account");
        acctEdit.addBeforeF7SelectListener(evt -> {
            // Accounts are limited to the account table of the org, book type and period currently
            // on the model, and to accounts flagged manual. Budget accounts are excluded unless
            // the voucher is a budget voucher.
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId((Long)model.getValue("org_id"),
                (Long)model.getValue("booktype_id"), (Long)model.getValue("period_id"));
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            filters.add(new QFilter("accounttable", "=", acctTableId));
            filters.add(new QFilter("ismanual", "=", true));
            if (!getVoucherEditView().getValueGetter().isBudget()){
                filters.add(AccountType.buildNonBudgetFilter());
            }
        });
        
        // 主项目增加过滤
        BasedataEdit maincf = (BasedataEdit)this.getView().getControl("maincf");
        maincf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Main cash flow items must be leaf, non-prefit items whose direction is not "b".
            // Supplementary items below drop only the direction rule.
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false))
                .and(new QFilter("direction", "!=", "b"));
            filters.add(filter);
        });
        
        // 从项目增加过滤
        BasedataEdit suppcf = (BasedataEdit)this.getView().getControl("suppcf");
        suppcf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false));
            filters.add(filter);
        });
    }

    private void setProgressBar() {
        ProgressBar bar = getControl("progressbarap");
        // The percent is reset to 0 before each start, so a restarted bar does not resume from its
        // last value.
        bar.setPercent(0);
        bar.start();
    }

    /**
     * 执行新增后置处理逻辑
     * 设置默认值
     * 设置可见性不可见性
     * 业务主体初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel m = this.getModel();
        // Imported vouchers skip all defaulting here; the import handlers fill them instead.
        if (((BillModel)m).isFromImport()) {
            return;
        }

        // 能否修改审核和出纳字段
        updateCheckBars((String)m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
        clearPageCache();
        this.getPageCache().put("initbook", "true");
        long orgId = (long)m.getValue("org_id");
        this.getView().setEnable(Boolean.TRUE, "booktype");
        fillDefaultValue(m);
        // 获取当前用户获权核算组织
        if (orgPkList == null) {
            // The permitted organization list is fetched once per plugin instance and reused on
            // later new-data events.
            orgPkList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.NEW);
        }
        IFormView view = this.getView();
        if (orgPkList.isEmpty()) {
            // 获取核算组织为空,禁用凭证面板
            view.setEnable(false, "vpanel");
            view.showTipNotification(ResManager.loadKDString("不存在已建立账簿的核算组织，请先建立账簿信息", "VoucherEdit_1", "fi-gl-formplugin",
                new Object[0]));
            return;
        }
        // If the default organization is not permitted, the first permitted one replaces it.
        if (!orgPkList.contains(orgId)) {
            m.setValue("org", orgPkList.get(0));
        }
        
        visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity",
            "expiredate", "businessnum","ratetype");
        DynamicObject org = (DynamicObject)m.getValue("org");
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // The organization can still be null at this point, so books are only initialized when one
        // is present.
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算组织为空！", "VoucherEdit_2", "fi-gl-formplugin",
                new Object[0]));
        } else {
            // The book type comes from the caller's custom parameters and may be absent (null).
            Long bookTypeId = (Long)map.get("booktype");
            initBook(org, bookTypeId);
        }

        // 新增时候隐藏关联关系页签
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setVisible(false, "relationtab");
        }
        getView().setVisible(false, "viewinvoice");
        
        // Both creator and submitter are set to the current user on every new voucher.
        getModel().setValue("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
        getModel().setValue("submitter", Long.valueOf(RequestContext.get().getCurrUserId()));
    }

    private Map<Long, DynamicObject> getBookType(DynamicObject org) {
        if (null == org) {
            return Collections.emptyMap();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();

        long orgId = org.getLong("id");
        // Books are cached per organization for the life of this plugin instance, so later calls
        // do not see book changes. An organization with no books caches an empty map and is not
        // queried again.
        Map<Long, DynamicObject> bookTypeMap = bookMap.get(orgId);
        if (bookTypeMap == null) {
            List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
            QFilter f2 = new QFilter("org", "=", Long.valueOf(orgId));
            QFilter bookType = new QFilter("bookstype", "in", bookTypeIds);
            // 凭证调整录入账簿过滤条件增加为主账本
            if ("gl_voucher_ajust".equals(formId)) {
                bookType.and(new QFilter("bookstype.accounttype", "=", "2"));
            }
            DynamicObject[] books =
                BusinessDataServiceHelper.load("gl_accountbook", "id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype",
                    new QFilter[] {f2, bookType}, "bookstype.accounttype");
            // The LinkedHashMap keeps the load order, which is sorted by bookstype.accounttype.
            // Each book is keyed by its book type id, so a later book with the same type would
            // replace an earlier one.
            bookTypeMap = new LinkedHashMap<>(books.length);
            for (DynamicObject dyn : books) {
                bookTypeMap.put(dyn.getLong("bookstype_id"), dyn);
            }
            bookMap.put(orgId, bookTypeMap);
        }
        return bookTypeMap;
    }

    
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
        voucherImportHandler.initImportData(e.getSourceDataList());
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Platform importability checks are turned off. Any handler message aborts the whole
        // import, with all messages joined by newlines into one exception.
        e.setCheckImportable(Boolean.FALSE);
        VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
        List<String> errorMsgList = voucherImportHandler.beforeImportData(e);
        if (!errorMsgList.isEmpty()) {
            throw new KDBizException(String.join("\n", errorMsgList.toArray(new String[0])));
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
        voucherImportHandler.afterImportData(e, this.getModel());
    }

    /**
     * 填充凭证产生方式,数据来源,数据类型等为必填字段的默认值
     */
    private void fillDefaultValue(IDataModel m) {
        // Only blank values are filled, so source values already present on copied or imported
        // data are kept.
        if (StringUtils.isBlank((Object)m.getValue("sourcetype"))) {
            m.setValue("sourcetype", "0");
        }
        if (StringUtils.isBlank((Object)m.getValue("sourcebilltype"))) {
            m.setValue("sourcebilltype", "gl_voucher");
        }
        if (StringUtils.isBlank((Object)m.getValue("sourcesys"))) {
            m.setValue("sourcesys", "83bfebc8000017ac");
        }
    }

    /**
     * 初始化期间，原币金额/金额，原币币别相关字段逻辑
     */
    private void initPeriodAndCurRef() {
        initPeriod(false);
        initOriAMO();
        initOriAmt();
    }

    /**
     * 复制后处理：清除附件数，隐藏关联页签，刷新期间、科目版本与汇率类型
     */
    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The local cash flow setting is decided by organization and booked date, and cached as
        // the text "true" or "false".
        if (CashflowLocalSetUtil.isLocalSet((Long)model.getValue("org_id"), (Date)model.getValue("bookeddate"))) {
            this.getPageCache().put(LOCAL_SET, "true");
        } else {
            this.getPageCache().put(LOCAL_SET, "false");
        }
        // 能否修改审核和出纳字段
        updateCheckBars((String)model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
        view.setEnable(Boolean.TRUE, "booktype");
        view.setVisible(false, "reqtab");

        clearPageCache();
        this.getCacheManager().set(IS_COPY, Boolean.TRUE.toString());

        FormShowParameter form = this.getView().getFormShowParameter();
        // The copy does not carry the voucheragainst custom parameter over.
        form.getCustomParams().remove("voucheragainst");

        visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity",
            "businessnum", "expiredate", "ratetype");
        fillDefaultValue(model);
        DynamicObject nowPeriod = ((DynamicObject)model.getValue("period"));
        // With no period on the copy, the method stops after the warning. The attachment count,
        // period, account versions, rates and expire dates are then left as copied.
        if (null == nowPeriod) {
            this.getView().showTipNotification(ResManager.loadKDString("凭证复制,期间数据已丢失,请检查数据是否异常！", "VoucherEdit_18", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // A copy always starts with an attachment count of 0.
        model.setValue("attachment", 0);
        initPeriod(false);

        boolean updateEK = updateAccountVersion(this.getModel());
        initOriAmt();
        // 清除分录中被禁用项的值
        updateEK |= clearDisableData();
        if (updateEK) {
            this.getView().updateView("entries");
        }

        rateManager.updateEntryRateType(getVoucherEditView());

        // The submitter of a copy becomes the current user, not the user who submitted the source
        // voucher.
        model.setValue("submitter", Long.valueOf(ContextUtil.getUserId()));
        
        suppAjusted();
        // 刷新到期日
        VoucherEditExpireDateHelper.refreshExpireDate(getVoucherEditView());
    }

    private void afterBatchUpdateEntryAccount() {
        initOriAMO();
        setAssgrpEnable();
        setVisiblePQM();
    }

}
