/*
 * Runs the general-ledger voucher edit form. On create, copy and load it picks the org's book,
 * book type, period, booked date and local currency, and each time grid rows are bound it
 * re-applies row locks, rate types and cash-flow totals. propertyChanged sends every field edit to
 * helpers that keep debit, credit, original amount, rate, quantity and price consistent, and that
 * maintain the cash-flow item panel. State is shared through page-cache keys such as localSet,
 * cashAcctCount, plAcctCount, changefield, presetmap and local-bal-key. beforeDoOperation
 * validates save and submit, and afterDoOperation refreshes toolbars, user panels and locks.
 */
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
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Image;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.VoucherUtil;
import java.math.BigDecimal;
import java.util.Iterator;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.util.AccountUtils;
import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;
import java.util.Locale;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.control.Label;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.SystemParamHelper;
import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.field.FlexEdit;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.enums.voucher.OriRateReCalRuleEnum;
import kd.fi.gl.enums.voucher.QtyPriceReCalRuleEnum;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.QuantityAmountCalculator;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.voucher.operate.VoucherElecreceiptView;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.util.CommonAssistUtil;
import com.google.common.collect.Lists;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.TemplateVoucherExtFieldMapper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.enums.AccountingType;
import kd.fi.gl.notice.NoticeTimeEnum;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.voucher.operate.VoucherImageView;
import com.google.common.collect.ImmutableList;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.stream.Stream;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;

/**
 * Form plugin bound to the voucher page. The listener interfaces it implements are wired up in
 * initialize and registerListener, so every grid, click, tab, upload and progress callback below
 * reaches this one instance and its page cache.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin
        implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener {


    /**
     * Built on first use from the current view, model and page cache. The value getter, cache
     * manager and user formatter are all reached through it, so they read and write that same
     * cache.
     */
    private VoucherEditView voucherEditView;


    /**
     * Created in setView before the view is wrapped, so it sees control enable changes from the
     * start. entryRowDoubleClick asks it whether the amount cells are enabled, and destory closes
     * it.
     */
    private VoucherEditControlStateRecoder controlStateRecoder;


    /**
     * Created on first use. It fires the row events raised by entryGridBindData (init),
     * propertyChanged (update), beforeDeleteRow (delete) and afterCopyLine (create).
     */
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


    /**
     * The first call captures getView(), getModel() and getPageCache(), so it must not run before
     * the framework has set them. Every later call returns that same wrapper.
     */
    private VoucherEditView getVoucherEditView() {
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
        }
        return voucherEditView;
    }


    /**
     * Returns the single proxy for this plugin instance and creates it on the first call.
     */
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


    /**
     * Updates the per-account debit and credit sums when a row amount changes.
     * updateAccountBalance picks the debit or credit method from its dc string.
     */
    private final VoucherEditAccountBalanceManager accountBalanceManager = new VoucherEditAccountBalanceManager();


    private VoucherEditAccountBalanceManager getAccountBalanceManager() {
        return accountBalanceManager;
    }


    private UserFormatter getUserFormatter() {
        return getVoucherEditView().getUserFormatter();
    }


    /**
     * Used only in entryGridBindData, to lock the rows of the batch that is being bound.
     */
    private final VoucherEditReciprocalManager reciprocalManager = new VoucherEditReciprocalManager();


    /**
     * Right-side tab controller. Read it through getVoucherEditRightTabManager, which creates it
     * on demand from the voucher view.
     */
    VoucherEditRightTabManager voucherEditRightTabManager;


    private VoucherEditReciprocalManager getReciprocalManager() {
        return reciprocalManager;
    }


    private VoucherEditRightTabManager getVoucherEditRightTabManager() {
        if (voucherEditRightTabManager == null) {
            voucherEditRightTabManager = new VoucherEditRightTabManager(getVoucherEditView());
        }
        return voucherEditRightTabManager;
    }


    /**
     * Holds the row rate-type and rate logic. updateEntryRateType runs after load, copy, template
     * import and date changes. fetchRowRate supplies a rate for a newly chosen currency.
     * refreshRate runs once the user confirms a rate update.
     */
    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();


    /**
     * 核算组织集合
     */
    private List<Long> orgPkList = null;


    /**
     * Set when a period change made updateAccountVersion rewrite rows. The bookeddate branch of
     * propertyChanged then refreshes the grid, re-derives the row settings, clicks row 0 and sets
     * it back to false.
     */
    private boolean accVerUpdateView = false;


    /** 核算组织 -> (账簿类型 -> 账簿) */
    private final Map<Long, Map<Long, DynamicObject>> bookMap = new HashMap<>();


    /**
     * Cache-manager key that afterCopyData sets to "true" after clearing the cache. isCopy reads
     * the same literal, which lets initPeriod keep the copied booked date.
     */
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

  /**
   * Header fields that dapDeal disables on source type "4" vouchers. A field named in the matched
   * change rule is removed from the working copy and stays editable; org, book type and voucher
   * type are added to the copy.
   */
  private static final String[] HEADFIELD = new String[] {
          "account", "attachment", "bizdate", "bookeddate", "description"};

    /**
     * Entry fields that disableViewForCarryOver locks on rows with a negative amount. Description,
     * expire date and business number are filtered out there, so they stay editable.
     */
    private static final String[] ENTRYFIELD = new String[] { "edescription", "account", "assgrp", "expiredate",
             "maincfitem", "maincfassgrp", "suppcfitem", "quantity", "measureunit",
             "price", "currency", "localrate", "oriamount", "debitori", "creditori", "debitlocal", "creditlocal" };

    /**
     * The CHANGED_ values match the per-row states the code stores as plain numbers in the
     * "changefield" cache. 0 means quantity edited, 1 price edited, 2 original amount edited, 3
     * rate edited, 4 value back-calculated and 5 free. getChangeField returns -1 when a row has no
     * state.
     */
    private static final int CHANGED_QTY = 0;

    private static final int CHANGED_PRICE = 1;

    private static final int CHANGED_ORI = 2;

    private static final int CHANGED_RATE = 3;

    private static final int CHANGED_LOCAL_CUR = 4;

    private static final int CHANGED_FINISH = 5;

    /**
     * Cache flag set to "true" after a successful submit. entryRowClick then runs again for the
     * same row instead of returning early, so the cash-flow panel that submit hid is rebuilt.
     */
    private static final String SUBMIT_HIDECASHFLOW = "submitHideCashFlow";

    /**
     * Page-cache key for the JSON map of account sums, keyed "number:debit" or "number:credit".
     * setBalance fills it, and addBalace, subtractBalace and subAcctBalance adjust it.
     */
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
        // Handles removal of attachments. It checks that removal is allowed, lowers the attachment
        // count in the model and, for a saved voucher, writes the new count straight to the
        // voucher table.
        IDataModel model = this.getModel();
        boolean isPost = (boolean)model.getValue("ispost");
        /** 当前期间 */
        long orgId = (long)((DynamicObject)model.getValue("org")).get("id");
        long bookTypeId = (long)((DynamicObject)model.getValue("booktype")).get("id");
        AccountBookInfo curperiod = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        long curPer = curperiod.getCurPeriodId();
        DynamicObject period = (DynamicObject)model.getValue("period");
        long per = period.getLong("id");
        // Removal is refused for a posted voucher whose period id is below the book's current
        // period id. The panel is refreshed so the client shows the attachment again.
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
        // The count drops by the number of removed URLs, e.g. 3 attachments with 1 removed gives
        // 2.
        int newAtts = atts - length;
        model.setValue("attachment", newAtts);
        long pkValue = (long)model.getValue("id");
        String url = (String)((Map)evt.getUrls()[0]).get("url");
        // The table is written directly only for a saved voucher (id not 0) and only when the
        // first URL is not a temp file. An unsaved voucher keeps the count only in the model until
        // it is saved.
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
        // Raises only the model count, by the number of uploaded URLs. Unlike remove, nothing is
        // written to the table here; the count is stored when the voucher is saved.
        IDataModel model = this.getModel();
        // 刷新附件计数
        int length = evt.getUrls().length;
        int atts = (int)model.getValue("attachment");
        model.setValue("attachment", atts + length);
    }


    /**
     * 需要监听数据绑定事件
     */
    @Override
    public void initialize() {
        // Registers this plugin for entry-grid data binding, so entryGridBindData sees every batch
        // of rows as it is sent to the client.
        super.initialize();
        EntryGrid entryGrid = this.getControl("entries");
        entryGrid.addDataBindListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        // Wires the toolbar, grid, label, upload, tab and progress listeners, then adds F7
        // filters. Each filter lambda reads the model when its picker opens, not when it is
        // registered, so it always uses the current org, book type and row.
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
        // Limits the org picker to accounting orgs the user may create gl_voucher for. The filter
        // list is created when the parameter has none.
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            if (filters == null) {
                filters = new ArrayList<>(1);
                param.getListFilterParameter().setQFilters(filters);
            }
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
                // Only accounts with specified currencies ("descurrency") restrict the picker: to
                // their currency entries plus the voucher's local currency. Other accounts, or an
                // empty account, leave the list unfiltered.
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
                // A unit group id of 0 leaves filter null, which replaces any earlier filter with
                // none. Otherwise units are restricted to the account's unit group.
                long groupId = accoutDyn.getLong("measureunitgroup_id");
                QFilter filter = null;
                if (groupId != 0) {
                    filter = new QFilter("group.id", "=", groupId);
                }
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        });
        
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(evt -> {
            // Reads the comma-joined period ids written by cachePeriodId. The trailing comma that
            // method appends yields no empty element, because String.split drops trailing empty
            // strings.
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
                // Offers only the book types of enabled business-unit books of the chosen org.
                // With no org the picker is left unfiltered.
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
            // Account picker: the account table of the org's current period for this book type,
            // manual-entry accounts only, and budget accounts excluded unless the voucher itself
            // is a budget voucher.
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
            // Main cash-flow item picker: leaf items that are not prefit and whose direction is
            // not "b".
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false))
                .and(new QFilter("direction", "!=", "b"));
            filters.add(filter);
        });
        
        // 从项目增加过滤
        BasedataEdit suppcf = (BasedataEdit)this.getView().getControl("suppcf");
        suppcf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The supplementary item picker uses the same leaf and prefit conditions but not the
            // direction condition.
            QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false));
            filters.add(filter);
        });
    }


    /**
     * Resets the progress bar to 0 and starts it. Its ticks call onProgress, which saves
     * automatically once autosave is set. afterBindData starts it only for status "A".
     */
    private void setProgressBar() {
        ProgressBar bar = getControl("progressbarap");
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
        // Imported vouchers get their values from VoucherImportHandler, so all create-time
        // initialization is skipped for them.
        IDataModel m = this.getModel();
        if (((BillModel)m).isFromImport()) {
            return;
        }

        // 能否修改审核和出纳字段
        updateCheckBars((String)m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
        // The cache is released before new flags are set. initbook then tells afterBindData to
        // clear the dirty flag that the programmatic writes below cause.
        clearPageCache();
        this.getPageCache().put("initbook", "true");
        long orgId = (long)m.getValue("org_id");
        this.getView().setEnable(Boolean.TRUE, "booktype");
        fillDefaultValue(m);
        // 获取当前用户获权核算组织
        if (orgPkList == null) {
            // The authorized orgs are loaded once per plugin instance and reused on later creates.
            orgPkList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.NEW);
        }
        IFormView view = this.getView();
        // With no authorized org the whole voucher panel is disabled and initialization stops
        // here.
        if (orgPkList.isEmpty()) {
            // 获取核算组织为空,禁用凭证面板
            view.setEnable(false, "vpanel");
            view.showTipNotification(ResManager.loadKDString("不存在已建立账簿的核算组织，请先建立账簿信息", "VoucherEdit_1", "fi-gl-formplugin",
                new Object[0]));
            return;
        }
        // If the default org is not among the authorized ones, the first authorized org is used
        // instead.
        if (!orgPkList.contains(orgId)) {
            m.setValue("org", orgPkList.get(0));
        }
        
        // Foreign-currency, quantity, reciprocal and rate-type columns start hidden. initOriAMO
        // and changedAcct show them again once a row needs them.
        visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity",
            "expiredate", "businessnum","ratetype");
        DynamicObject org = (DynamicObject)m.getValue("org");
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算组织为空！", "VoucherEdit_2", "fi-gl-formplugin",
                new Object[0]));
        } else {
            // A book type passed in the form's custom params is preferred. setBook falls back to
            // the first book of the org when the param is missing or the org has no book of that
            // type.
            Long bookTypeId = (Long)map.get("booktype");
            initBook(org, bookTypeId);
        }

        // 新增时候隐藏关联关系页签
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setVisible(false, "relationtab");
        }
        getView().setVisible(false, "viewinvoice");
        
        // Creator and submitter both start as the current user.
        getModel().setValue("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
        getModel().setValue("submitter", Long.valueOf(RequestContext.get().getCurrUserId()));
    }


    /**
     * Returns book type id mapped to book for the org. Each org is loaded once into bookMap,
     * ordered by the book type's accounttype, and the LinkedHashMap keeps that order, so setBook's
     * fallback (the first entry) is stable. A null org, or an org without books, gives an empty
     * map.
     */
    private Map<Long, DynamicObject> getBookType(DynamicObject org) {
        if (null == org) {
            return Collections.emptyMap();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();

        long orgId = org.getLong("id");
        Map<Long, DynamicObject> bookTypeMap = bookMap.get(orgId);
        if (bookTypeMap == null) {
            List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
            QFilter f2 = new QFilter("org", "=", Long.valueOf(orgId));
            QFilter bookType = new QFilter("bookstype", "in", bookTypeIds);
            // 凭证调整录入账簿过滤条件增加为主账本
            if ("gl_voucher_ajust".equals(formId)) {
                // For the gl_voucher_ajust form the book query also requires the book type's
                // accounttype to be "2".
                bookType.and(new QFilter("bookstype.accounttype", "=", "2"));
            }
            DynamicObject[] books =
                BusinessDataServiceHelper.load("gl_accountbook", "id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype",
                    new QFilter[] {f2, bookType}, "bookstype.accounttype");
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
        // A new handler is created for each import phase, so initImportData, beforeImportData and
        // afterImportData share no handler state.
        VoucherImportHandler voucherImportHandler = new VoucherImportHandler();
        voucherImportHandler.initImportData(e.getSourceDataList());
    }


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Turns off the framework's importable check and aborts the whole import with one
        // exception whose message joins all handler errors, one per line.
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
        // Only blank values are replaced, so values already set by copy or import survive.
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
        // Runs initPeriod(false), which resets the dates and the period, before the
        // original-amount display and column visibility are refreshed.
        initPeriod(false);
        initOriAMO();
        initOriAmt();
    }


    /**
     * 复制后处理：清除附件数，隐藏关联页签，刷新期间、科目版本与汇率类型
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Prepares a copied voucher: flags the copy, re-dates it, refreshes account versions and
        // rates, and clears data that must not carry over.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // localSet is recomputed for the copied org and booked date and cached as a string. The
        // cash-flow helpers read it with Boolean.parseBoolean, so a missing entry counts as false.
        if (CashflowLocalSetUtil.isLocalSet((Long)model.getValue("org_id"), (Date)model.getValue("bookeddate"))) {
            this.getPageCache().put(LOCAL_SET, "true");
        } else {
            this.getPageCache().put(LOCAL_SET, "false");
        }
        // 能否修改审核和出纳字段
        updateCheckBars((String)model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
        view.setEnable(Boolean.TRUE, "booktype");
        view.setVisible(false, "reqtab");

        // The cache is released before iscopy is set; doing it the other way round would drop the
        // flag that initPeriod reads.
        clearPageCache();
        this.getCacheManager().set(IS_COPY, Boolean.TRUE.toString());

        FormShowParameter form = this.getView().getFormShowParameter();
        // The reverse marker is dropped, so setBook and setBookRef treat the copy as an ordinary
        // voucher.
        form.getCustomParams().remove("voucheragainst");

        visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity",
            "businessnum", "expiredate", "ratetype");
        fillDefaultValue(model);
        DynamicObject nowPeriod = ((DynamicObject)model.getValue("period"));
        // Without a period the copy cannot be re-dated, so processing stops after a warning.
        if (null == nowPeriod) {
            this.getView().showTipNotification(ResManager.loadKDString("凭证复制,期间数据已丢失,请检查数据是否异常！", "VoucherEdit_18", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Attachments are not copied, so the count starts at zero.
        model.setValue("attachment", 0);
        // With iscopy set, initPeriod keeps the copied booked date if it is still accountable,
        // otherwise it picks a new date and period.
        initPeriod(false);

        // Both steps report whether any entry changed. The grid is refreshed once at the end
        // instead of once per row.
        boolean updateEK = updateAccountVersion(this.getModel());
        initOriAmt();
        // 清除分录中被禁用项的值
        updateEK |= clearDisableData();
        if (updateEK) {
            this.getView().updateView("entries");
        }

        // Rate types are set again for every row under the new dates.
        rateManager.updateEntryRateType(getVoucherEditView());

        // The copy is submitted by the current user, not by the original submitter.
        model.setValue("submitter", Long.valueOf(ContextUtil.getUserId()));
        
        suppAjusted();
        // 刷新到期日
        VoucherEditExpireDateHelper.refreshExpireDate(getVoucherEditView());
    }


    /**
     * Re-derives original amounts, the assgrp enable state and the quantity columns after many
     * rows' accounts were replaced at once.
     */
    private void afterBatchUpdateEntryAccount() {
        initOriAMO();
        setAssgrpEnable();
        setVisiblePQM();
    }


  /**
   * 清除分录的isdap标记及已禁用的币别、计量单位
   */
  private boolean clearDisableData() {
    // Walks every entry and returns true if any row changed. The isdap marker is cleared so copied
    // rows are no longer locked as generated rows, and currencies or measure units that are no
    // longer enabled are emptied.
    boolean result = false;
    DynamicObjectCollection voucherEntries = getValueGetter().getVoucherEntries();
    for (DynamicObject voucherEntry : voucherEntries) {
      if (voucherEntry.getBoolean("isdap")) {
        voucherEntry.set("isdap", Boolean.FALSE);
        result = true;
      }
      DynamicObject currencyDynObj = voucherEntry.getDynamicObject("currency");
      if (null != currencyDynObj && !currencyDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)) {
        voucherEntry.set("currency", null);
        result = true;
      }
      DynamicObject unitDynObj = voucherEntry.getDynamicObject("measureunit");
      if (null != unitDynObj && !unitDynObj.getBoolean(BaseDataConstant.Entity_Enable.key)) {
        voucherEntry.set("measureunit", null);
        result = true;
      }
    }
    return result;
  }


  /**
   * Runs for each batch of rows sent to the grid. It fires the init aspect event, then applies
   * rate types, original amounts, assgrp and dap locks, quantity visibility, notice locks and
   * reciprocal locks, then recomputes the row bind values so the client receives the adjusted
   * data.
   */
  public void entryGridBindData(EntryGridBindDataEvent e) {
    getAspectPluginProxy().fireOnInit(new InitRowsEventArgs(
        getVoucherEditView(), e.getRows()));
    rateManager.updateEntryRateType(getVoucherEditView(), e.getRows());
    initOriAMO(e.getRows());
    setAssgrpEnable(e.getRows());
    dapDeal(e.getRows());
    setQtyVisible(
        e.getRows().stream().map(RowDataEntity::getDataEntity).collect(Collectors.toList()));
    VoucherEditNoticeUtils.afterEntryGridBindData(
        getView(), getValueGetter().getStatus(), e.getRows(), getCacheManager());
    getReciprocalManager().lockEntry(getView(), getValueGetter(), getCacheManager(), e.getRows());
    // 期末处理来源的凭证，绑定后处理
    String sourceType = getView().getModel().getValue("sourcetype").toString();
    // For source types that VoucherSourceType treats as ending process, afterBindEndingProcessVch
    // locks the rows of this batch as they are bound.
    if (VoucherSourceType.fromEndingProcess(sourceType)) {
      afterBindEndingProcessVch(sourceType, getView(),
          e.getRows().stream()
              .map(RowDataEntity::getDataEntity)
              .iterator());
    }
    // 重新生成entries分录行绑定数据
    EntryGrid entryGrid = getControl("entries");
    // Row values are rebuilt after the steps above so the bound data includes what they changed;
    // the result replaces "rows" in the event data.
    List<List<Object>> rows = e.getRows().stream().map(x -> {
      BindingContext bindCtx = new BindingContext(x.getDataEntity().getDataEntityType(),
          x.getDataEntity(), x.getRowIndex());
      return entryGrid.getRowBindValue(bindCtx);
    }).collect(Collectors.toList());
    e.getData().put("rows", rows);
    // The model's entry cache is refreshed so it matches the values just written.
    getModel().updateEntryCache(getModel().getEntryEntity("entries"));
    IPageCache cache = getPageCache();
    // During copyline, afterCopyLine keeps the counts itself. Otherwise cashAcctCount is removed
    // so that dealCFTotal, which recounts only when that key is missing, rebuilds all counts and
    // totals.
    if (null == cache.get("copyline")) {
      // 重新计算现金、现金等价物发生额
      getPageCache().remove("cashAcctCount");
      dealCFTotal();
    }
    disableViewForCarryOver();
  }


  /**
   * Prepares an existing voucher after it is loaded: hides panels and columns, caches localSet,
   * checks book and period, sets period ids and rates, then applies reciprocal and dap locks and
   * the right-side tabs.
   */
  @Override
  public void afterLoadData(EventObject e) {
    IFormView view = getView();
    view.setVisible(false, "reqtab");
    clearPageCache();
    FormShowParameter form = getView().getFormShowParameter();
    // A reverse marker left in the custom params would make setBook and setBookRef skip their
    // normal path, so it is removed.
    form.getCustomParams().remove("voucheragainst");
    visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price",
        "quantity", "businessnum", "expiredate", "ratetype");
    IDataModel m = getModel();

    // localSet is cached for the loaded org and booked date; the cash-flow helpers read it from
    // the cache.
    if (CashflowLocalSetUtil.isLocalSet((Long) m.getValue("org_id"), (Date) m.getValue("bookeddate"))) {
      getPageCache().put("localSet", "true");
    } else {
      getPageCache().put("localSet", "false");
    }
    String billstatus = m.getDataEntity().getString("billstatus");

    // Audited vouchers cannot be submitted again, so the submit button is hidden.
    if ("C".equals(billstatus)) {
      /*
       * 已审核状态将提交按钮隐藏
       */
      view.setVisible(false, "submit");
    }

    // 标识初次加载
    IPageCache pageCache = getPageCache();
    // An empty-string firstLoad marks the initial load. isIgnore and collectTotalAmt skip their
    // work while it exists; afterBindData removes it and clears the dirty flag.
    pageCache.put("firstLoad", "");
    DynamicObject book = (DynamicObject) m.getValue("book");
    // A loaded voucher without a book or period cannot be initialized, so the rest of the setup is
    // skipped after the warning.
    if (book == null) {
      getView()
              .showTipNotification(ResManager.loadKDString("凭证加载账簿异常，账簿丢失！",
                      "VoucherEdit_19", "fi-gl-formplugin"));
      return;
    }
    DynamicObject curperiod = (DynamicObject) m.getValue("period");
    if (curperiod == null) {
      getView()
              .showTipNotification(ResManager.loadKDString("凭证加载,期间数据已丢失,请检查数据是否异常！",
                      "VoucherEdit_20", "fi-gl-formplugin"));
      return;
    }
    // isLoad true keeps the stored booked date and period; it only sets the minimum booked date,
    // the selectable period ids and the current period id in the cache.
    initPeriod(true);
    rateManager.updateEntryRateType(getVoucherEditView());
    initOriAmt();
    updateCheckBars((String) m.getValue("ischeck"), "C".equals(m.getValue("billstatus")));
    isReciprocal();
    // 按匹配规则禁用来源类型为4的凭证字段
    dapDeal();
    selectCurrenTab();
    // 基础面板折叠及右侧页签控制
    afterLoadDataManage();
    // 补充资料已调整
    suppAjusted();
  }


  /**
   * Disables the advanced container when VoucherUtil reports a supplementary adjustment, and tells
   * the user why.
   */
  private void suppAjusted() {
    if (VoucherUtil.isSuppAdjusted(getModel())) {
      getView().showTipNotification(ResManager.loadKDString("凭证已进行补充资料调整，不允许编辑凭证。",
              "VoucherEdit_72", GLApp.instance.formpluginModule()));
      getView().setEnable(Boolean.FALSE, "advconap");
    }
  }


  /**
   * Vouchers with source type "c" hide the right split panel and stop. All others show the
   * relation tab; status "A" stops there. Other statuses also show the notice tab and lock rows by
   * notice check status, and status "C" additionally shows the right panel.
   */
  private void afterLoadDataManage() {
    // 折叠凭证基础面板
    setBasicPanelCollapsible();
    if ("c".equals(
        getModel().getValue("sourcetype"))) {
      getVoucherEditRightTabManager().setRightSplitPanelVisiable(false);
      return;
    }
    getVoucherEditRightTabManager().setRelationTabVisiable();
    Object status = getModel().getValue("billstatus");
    if ("A".equals(status)) {
      return;
    }
    getVoucherEditRightTabManager().setNoticeTabVisiable();
    // 按通知单核对状态锁定分录
    VoucherEditNoticeUtils.lockEntryByNoticeCheckStatus(getView(), (String) status, getCacheManager());
    if ("C".equals(status)) {
      getVoucherEditRightTabManager().setRightSplitPanelVisiable();
    }
  }


  /**
   * Returns how many rows, counted from row 0, the page-limited loops visit. It is all rows when
   * neither the grid, the billmodel.splitpage system property nor the MODEL_INIT_LOADSPLITPAGE
   * context flag turns on paging; otherwise it is the grid's page size capped at the row count. A
   * page of 50 with 120 rows gives 50; with 30 rows it gives 30.
   */
  private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {
    String split = System.getProperty("billmodel.splitpage");
    boolean billSplit = getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE") != null && (Boolean) getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE");
    int size;
    if (!grid.isSplitPage() && !Boolean.parseBoolean(split) && !billSplit) {
      size = col.size();
    } else {
      size = grid.getPageRow();
      if (size > col.size()) {
        size = col.size();
      }
    }
    return size;
  }


  /**
   * Names of every field of the entries entity, read from the metadata. dapDeal starts from this
   * list when it decides which row fields to lock.
   */
  private List<String> getEntryField() {
    Map<String, IDataEntityProperty> fields =
            ((EntityType) getModel().getDataEntityType().getAllEntities().get("entries")).getFields();
    //提取entries单据体分录全部字段
    List<String> field = fields.values().stream().map(x -> x.getName()).collect(Collectors.toList());
    return field;
  }


  /**
   * 来源类型为4的非查看、未审核凭证，按匹配规则禁用表头字段，
   * 并禁用isdap分录中规则未放开的字段
   */
  private void dapDeal() {
    // Applies the field change rule to source type "4" vouchers that are neither opened for
    // viewing nor in status "C".
    IFormView view = getView();
    IDataModel model = getModel();
    if ("4".equals(model.getValue("sourcetype"))
            && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
            && !model.getValue("billstatus").equals("C")) {
      DynamicObject[] rules = getFitRule();
      // The most specific rule wins: app plus bill type first, then app only, then a rule that
      // names no apps.
      DynamicObject rule = rules[2];
      if (rule == null) {
        rule = rules[1] == null ? rules[0] : rules[1];
      }
      if (null != rule) {
        DynamicObjectCollection enryField = rule.getDynamicObjectCollection("entryentity");
        /** 抬头固定禁用字段  */
        List<String> head = new ArrayList<String>(Arrays.asList(HEADFIELD));
        /** 单据体所有字段 */
        List<String> entry = new ArrayList<String>(getEntryField());
        /** 增加关键字段 */
        head.add("org");
        head.add("booktype");
        head.add("vouchertype");
        // Each field named in the rule stays editable, because it is removed from both lock lists.
        if (!enryField.isEmpty()) {
          for (DynamicObject e : enryField) {
            String field = e.getString("voucherfield");
            head.remove(field);
            entry.remove(field);
          }
        }
        // The remaining entry fields are cached as JSON so that dapDeal for bound rows and
        // entryRowClick can lock fields without matching rules again.
        getPageCache().put("entry-field-key", SerializationUtils.toJsonString(entry));
        view.setEnable(false, head.toArray(new String[0]));
        if (!entry.isEmpty()) {
          EntryGrid grid = getView().getControl("entries");
          DynamicObjectCollection col =
                  model.getDataEntity(true).getDynamicObjectCollection("entries");
          // 获取当前分录实际的行数
          int size = getPageSize(col, grid);
          for (int i = 0; i < size; i++) {
            DynamicObject obj = (DynamicObject) col.get(i);
            // Only rows flagged isdap are locked, and only rows on the first page, since size
            // comes from getPageSize.
            if (obj.getBoolean("isdap")) {
              view.setEnable(false, i, entry.toArray(new String[0]));
            }
            // For a row with no account, account, assgrp, unit, price, quantity and currency are
            // enabled through the setEnable overload that takes no row index.
            if (null == obj.getDynamicObject("account")) {
              view.setEnable(true, new String[]{"account", "assgrp", "measureunit", "price", "quantity", "currency"});
            }
          }
        }
      }
    }
  }


  /**
   * Per-row version used during grid binding. It does nothing until dapDeal() has cached the field
   * list under entry-field-key.
   */
  private void dapDeal(List<RowDataEntity> rowdata) {
    IFormView view = getView();
    IDataModel model = getModel();
    if ("4".equals(model.getValue("sourcetype"))
            && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
            && !model.getValue("billstatus").equals("C")) {
      String json = getPageCache().get("entry-field-key");
      if (null != json) {
        List<String> entryField = (List) SerializationUtils.fromJsonString(json, List.class);
        if (!entryField.isEmpty()) {
          for (RowDataEntity row : rowdata) {
            DynamicObject obj = row.getDataEntity();
            int rowIndex = row.getRowIndex();
            if (obj.getBoolean("isdap")) {
              view.setEnable(false, rowIndex, entryField.toArray(new String[0]));
            }
          }
        }
      }
    }
  }


  /**
   * 获取匹配的凭证字段变更规则：[0]不限应用，[1]匹配应用，[2]匹配应用及单据类型
   */
  private DynamicObject[] getFitRule() {
    // Loads the enabled rules visible to the org and sorts them into slots. A rule without apps
    // goes to [0], and a later one overwrites an earlier one. A rule whose app numbers include the
    // source system number goes to [1] if it names no bill types, or to [2] if one of its bill
    // type numbers matches the source bill type, which returns at once. A matching app whose bill
    // types all differ changes no slot.
    IDataModel dataModel = getModel();
    //来源系统
    DynamicObject sys = (DynamicObject) dataModel.getValue("sourcesys");
    //来源单据类型
    DynamicObject sysBill = (DynamicObject) dataModel.getValue("sourcebilltype");
    DynamicObject org = (DynamicObject) dataModel.getValue("org");
    QFilter filter = BaseDataServiceHelper.getBaseDataFilter("ai_vchchangefield", org.getLong("id"));
    QFilter fenable = new QFilter("enable", "=", "1");
    DynamicObject[] rules = BusinessDataServiceHelper.load(
            "ai_vchchangefield", "id, org, applyapp, applybill, entryentity.voucherfield",
            new QFilter[]{filter, fenable});
    //返回规则
    DynamicObject[] result = new DynamicObject[3];
    for (DynamicObject o : rules) {
      //应用系统
      DynamicObjectCollection apps = o.getDynamicObjectCollection("applyapp");
      //单据类型
      DynamicObjectCollection bills = o.getDynamicObjectCollection("applybill");
      if (!apps.isEmpty()) {
        boolean appFit = false;
        for (DynamicObject app : apps) {
          String num = app.getDynamicObject("fbasedataid").getString("number");
          if (sys.getString("number").equals(num)) {
            appFit = true;
            break;
          }
        }
        if (appFit) {
          if (bills.isEmpty()) {
            result[1] = o;
            continue;
          } else {
            for (DynamicObject bill : bills) {
              String billnum = bill.getDynamicObject("fbasedataid").getString("number");
              if (billnum.equals(sysBill.getString("number"))) {
                result[2] = o;
                return result;
              }
            }
          }
        }
      } else {
        result[0] = o;
      }
    }
    return result;
  }


  /**
   * Releases everything the cache manager holds. Callers set their own flags only after this call.
   */
  private void clearPageCache() {
    getCacheManager().releaseCache();
  }


  /**
   * Only for status "B". Finds the entries whose account has accheck, asks gl_acccurrent which of
   * them have a record for this voucher with a status other than "0", and locks those rows.
   */
  private void isReciprocal() {
    IPageCache pageCache = getPageCache();
    String status = (String) getModel().getValue("billstatus");
    if ("B".equals(status)) {
      Long vchId = getModel().getDataEntity().getLong("id");
      DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection
              ("entries");
      List<Long> ids = new ArrayList<>(entries.size());
      for (DynamicObject entry : entries) {
        if (entry.getDynamicObject("account").getBoolean("accheck")) {
          ids.add(entry.getLong("id"));
        }
      }
      if (Objects.nonNull(vchId) && !ids.isEmpty()) {
        Set<Long> idset = new HashSet<>();
        QFilter fvchId = new QFilter("voucherid", "=", vchId);
        QFilter fentryId = new QFilter("voucherentry", "in", ids);
        QFilter fstatus = new QFilter("status", "!=", "0");
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal",
                "gl_acccurrent", "voucherentry", new QFilter[]{fvchId, fentryId, fstatus}, null)) {
          for (Row row :
                  ds) {
            idset.add(row.getLong("voucherentry"));
          }
        }
        if (!idset.isEmpty()) {
          String jsonIdset = SerializationUtils.toJsonString(idset);
          // The matched entry ids are cached as JSON; beforeDeleteRow reads them to refuse
          // deleting such rows.
          pageCache.put("isReciprocal_cache", jsonIdset);
          // i counts all entries in collection order, so it is the model row index, not an index
          // within the page.
          int i = 0;
          IFormView view = getView();
          for (DynamicObject entry : entries) {
            if (idset.contains(entry.getLong("id"))) {
              view.setEnable(false, i, "account", "assgrp", "oriamount", "businessnum", "currency",
                      "creditlocal", "debitlocal", "measureunit", "quantity", "price");
            }
            i++;
          }
          // Once any row matched, the booked and business dates are locked for the whole voucher.
          getView().setEnable(false, "bizdate", "bookeddate");
        }
      }
    }
  }


  /**
   * Disables the assgrp cell on first-page rows whose account has no check items. It runs only
   * while the status is "A" or "B".
   */
  private void setAssgrpEnable() {
    String status = (String) getModel().getValue("billstatus");
    if ("B".equals(status) || "A".equals(status)) {
      DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection
              ("entries");
      EntryGrid grid = getView().getControl("entries");
      int size = getPageSize(entries, grid);
      for (int i = 0; i < size; i++) {
        DynamicObject account = entries.get(i).getDynamicObject("account");
        if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
          // 科目无核算维度时禁用核算维度
          getView()
              .setEnable(false, i, "entries", "assgrp");
        }
      }
    }
  }


  /**
   * Same rule as the version without arguments, applied to the rows being bound and using each
   * row's own index.
   */
  private void setAssgrpEnable(List<RowDataEntity> rowData) {
    String status = (String) getModel().getValue("billstatus");
    if ("B".equals(status) || "A".equals(status)) {
      for (RowDataEntity row : rowData) {
        DynamicObject entry = row.getDataEntity();
        int index = row.getRowIndex();
        DynamicObject account = entry.getDynamicObject("account");
        if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
          // 科目无核算维度时禁用核算维度
          getView()
              .setEnable(false, index, "entries", "assgrp");
        }
      }
    }
  }


  /**
   * Hides the book type field only when the org has exactly one book and that book's type has
   * accounttype "1". Two books, or one book of any other accounttype, keep the field visible.
   */
  private void setBookTypeVisable(IDataModel m) {
    DynamicObject org = (DynamicObject) m.getValue("org");
    Map<Long, DynamicObject> map = getBookType(org);
    IFormView view = getView();
    view.setVisible(
        map.size() != 1 || !map.values().iterator().next().getString("bookstype.accounttype")
            .equals("1"),
        "booktype");
  }


  /**
   * Shows the assgrp column first, then hides it again for an audited voucher where no row has a
   * value.
   */
  private void hideFlex() {
    String status = (String) getModel().getValue("billstatus");
    getView().setVisible(true, "assgrp");
    if ("C".equals(status)) {
      DynamicObjectCollection entries = getModel().getDataEntity().getDynamicObjectCollection
              ("entries");
      boolean isShowFlex = false;
      for (DynamicObject entry : entries) {
        if (entry.get("assgrp") != null) {
          isShowFlex = true;
          break;
        }
      }
      if (!isShowFlex) {
        getView().setVisible(false, "assgrp");
      }
    }
  }


  /**
   * The base panel becomes collapsible for status "C" or "D", for check status "c", or for a
   * posted voucher.
   */
  private void setBasicPanelCollapsible() {
    String status = getValueGetter().getStatus();
    boolean collapsible = ("C".equals(status) || "D".equals(status) || "c".equals(
        getValueGetter().getCheckStatus())) || getValueGetter().isPost();
    setCollapsible("basicpanelap", collapsible);
  }


  @Override
  public void afterBindData(EventObject e) {
    // Runs after data reaches the client. It refreshes localSet and row settings, clears the init
    // dirty flag, selects row 0, sets the status stamp image, and enables or shows the image,
    // compare and right-panel controls.
    IDataModel model = getModel();
    if (CashflowLocalSetUtil.isLocalSet((Long) model.getValue("org_id"), (Date) model.getValue("bookeddate"))) {
      getPageCache().put("localSet", "true");
    } else {
      getPageCache().put("localSet", "false");
    }
    // Original amounts, assgrp enable state and quantity visibility are re-derived for the bound
    // data.
    initOriAMO();
    setAssgrpEnable();
    setQtyVisible();
    // The progress bar, whose ticks drive autosave, runs only for status "A".
    if (model.getValue("billstatus").equals("A")) {
      setProgressBar();
    }
    boolean ispost = (boolean) model.getValue("ispost");
    // The view button is enabled only for posted vouchers.
    getView().setEnable(ispost, new String[]{"bar_view1"});
    IPageCache pageCache = getPageCache();
    // Programmatic writes during create or load mark the model dirty. Once either init flag is
    // seen, both flags are removed and the dirty flag is cleared, so opening a voucher does not
    // ask the user to save.
    if (pageCache.get("firstLoad") != null
            || pageCache.get("initbook") != null) {
      pageCache.remove("firstLoad");
      pageCache.remove("initbook");

      model.setDataChanged(false);
    }
    setBookTypeVisable(model);

    // 单据体部分的行聚焦
    EntryGrid eg = getControl("entries");
    // A click on row 0 is simulated so the balance labels and the cash-flow panel are filled, and
    // that row is then selected.
    entryRowClick(new RowClickEvent(eg, 0));
    eg.selectRows(0);
    // 已冲销或作废时显示标识图片
    Image image = getControl("againstdisableimg");
    Boolean hasreverse = (Boolean) model.getValue("hasreverse");
    String status = (String) model.getValue("billstatus");
    Map<String, Object> props = new HashMap<>(1);
    props.put("zIndex", 1);
    // A reversed voucher shows the reversed stamp and a void ("D") voucher the void stamp, both
    // with zIndex 1. Otherwise the image is hidden and its zIndex set to 0.
    if (Boolean.TRUE.equals(hasreverse)) {
      image.setUrl("/images/pc/other/cwy_ycx_110_110.png");
      getView().updateControlMetadata("againstdisableimg", props);
    } else if ("D".equals(status)) {
      image.setUrl("/images/pc/other/cwy_zf_110_110.png");
      getView().updateControlMetadata("againstdisableimg", props);
    } else {
      props.put("zIndex", 0);
      getView().setVisible(false, "againstdisableimg");
      getView().updateControlMetadata("againstdisableimg", props);
    }
    // 冲销凭证隐藏分录操作图标
    Boolean isreveses = (Boolean) model.getValue("isreverse");
    // A reversing voucher hides the row operate icons of the grid.
    if (Boolean.TRUE.equals(isreveses)) {
      Map<String, Object> operateIconMap = new HashMap<>(1);
      operateIconMap.put("hasOperateIcon", false);
      getView().updateControlMetadata("entries", operateIconMap);
    }
    List<QFilter> qFilters = new ArrayList<>(3);
    // Trace image view is enabled only when an image record exists for this voucher with an upload
    // way other than "3".
    Long id = Long.parseLong(getModel().getValue("id") + "");
    qFilters.add(new QFilter("billid", "=", id));
    qFilters.add(new QFilter("billtype.number", "=", "gl_voucher"));
    qFilters.add(new QFilter("uploadway", "!=", "3"));
    boolean exsitImage = QueryServiceHelper.exists("aef_acelre", qFilters.toArray(new QFilter[0]));
    getView().setEnable(exsitImage,
        "traceimageview");
    getVoucherEditView().setEpmShowBalanceBtnVisiable();
    // 凭证借方金额本位币合计
    caclSumDebitLocalAmt();

    // 期末处理来源的凭证，绑定后处理
    String sourceType = getView().getModel().getValue("sourcetype").toString();
    if (VoucherSourceType.fromEndingProcess(sourceType)) {
      afterBindEndingProcessVch(sourceType, getView(), getValueGetter().getVoucherEntries().iterator());
    }
    // 是否显示比对按钮
    boolean existsImr = ImrVoucherUtil.existsRelation(getValueGetter().getId());

    // The compare button and the right panel appear only when the voucher has a relation record in
    // the other system.
    getView().setVisible(existsImr, new String[]{"comparevch"});

    // 折叠凭证基础面板
    setBasicPanelCollapsible();

    // 右侧边栏的显示
    SplitContainer splitContainer = getControl("splitcontainerap1");
    splitContainer.hidePanel(SplitDirection.right, !existsImr);
  }


    /**
     * Loads the account type ids whose accounttype is "4". For source type "1" only, every row
     * whose account type is in that set gets all entry properties disabled, using seq minus 1 as
     * the row index.
     */
    private void afterBindEndingProcessVch(String sourceType, IFormView v, Iterator<DynamicObject> entryItr) {
        // Lock entry rows whose account is of the profit and loss account type
        QFilter typeF = new QFilter("accounttype", "=", "4");
        Set<Object> profitLossSet = BusinessDataServiceHelper.loadFromCache("bd_accounttype", new QFilter[] {typeF}).keySet();
        if ("1".equals(sourceType)) {
            while (entryItr.hasNext()) {
                DynamicObject entryDyo = entryItr.next();
                if (profitLossSet.contains(entryDyo.get("account.accounttype.id"))) {
                    int seq = entryDyo.getInt("seq");
                    v.setEnable(Boolean.valueOf(false), seq - 1, Voucher.ENTRY_PROPS.toArray(new String[0]));
                }
            }
        }
    }


    /**
     * Chooses the book for the org and book type, and returns false when the org has none.
     */
    private boolean setBook(DynamicObject org, Long bookstypeId) {
        IDataModel m = getModel();
        Map<Long, DynamicObject> bookTypeMap = getBookType(org);
        IFormView view = getView();
        // The org has no books: the user is told, the panel is disabled, book type is hidden, and
        // false is returned so initBook stops.
        if (bookTypeMap.size() == 0) {
            String name = ((org == null) ? "" : org.getString("name"));
            view.showTipNotification(String.format(ResManager.loadKDString("%s没有可用的账簿数据，请先建账簿",
                                    "VoucherEdit_21", "fi-gl-formplugin", new Object[0]),
                            new Object[] {name}));
            view.setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
            view.setVisible(Boolean.valueOf(false), new String[] {"booktype"});
            return false;
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object reverse = map.get("voucheragainst");
        // A reverse voucher keeps the book it was created with.
        if (reverse != null)
            return true;
        // Fallback order: the requested book type if the org has a book of that type, otherwise
        // the first map entry, which getBookType ordered by the book type's accounttype.
        if (null == bookstypeId || bookTypeMap.get(bookstypeId) == null) {
            DynamicObject book = bookTypeMap.values().iterator().next();
            m.setValue("book", book.getPkValue());
            m.setValue("booktype", Long.valueOf(book.getLong("bookstype_id")));
        } else {
            m.setValue("book", bookTypeMap.get(bookstypeId).getPkValue());
            m.setValue("booktype", bookstypeId);
        }
        return true;
    }


    /**
     * setBookRef needs the book that setBook wrote, and initPeriodAndCurRef needs the period and
     * local currency that setBookRef wrote, so the three run in this order.
     */
    private void initBook(DynamicObject org, Long bookstypeId) {
        if (!setBook(org, bookstypeId))
            return;
        setBookRef();
        initPeriodAndCurRef();
    }


    /**
     * Copies book-derived values to the voucher: period, local currency and default voucher type.
     */
    private void setBookRef() {
        IDataModel m = getModel();
        DynamicObject book = (DynamicObject)m.getValue("book");
        DynamicObject curperiod = book.getDynamicObject("curperiod");
        // A book without a current period cannot be dated, so the panel is disabled.
        if (curperiod == null) {
            DynamicObject bt = (DynamicObject)m.getValue("booktype");
            getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置当前期间！",
                                    "VoucherEdit_22", "fi-gl-formplugin", new Object[0]),
                            new Object[] {bt.getString("name")}));
            getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
            return;
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object reverse = map.get("voucheragainst");
        // For a reverse voucher only the period moves, and only forward: if the voucher's period
        // id is below the current period id, the current period replaces it.
        if (reverse != null) {
            long voucherPeriod = ((DynamicObject)getModel().getValue("period")).getLong("id");
            if (voucherPeriod < curperiod.getLong("id"))
                m.setValue("period", Long.valueOf(curperiod.getLong("id")));
        } else {
            // Otherwise the period, local currency and the book's default voucher type come from
            // the book. The voucher type is set only while it is enabled.
            m.setValue("period", Long.valueOf(curperiod.getLong("id")));
            Long locCurId = book.getLong("basecurrency.id");
            m.setValue("localcur", locCurId);
            DynamicObject vt = book.getDynamicObject("defaultvouchertype");
            if (vt != null) {
                boolean isEnable = BusinessDataServiceHelper.loadSingleFromCache(vt.getPkValue(), vt.getDataEntityType().getName(), "enable")
                        .getBoolean("enable");
                if (isEnable)
                    m.setValue("vouchertype", Long.valueOf(vt.getLong("id")));
            }
        }
    }


    /**
     * For a new or copied voucher (isLoad false) it sets the booked date, business date and
     * period. In every case it then sets the minimum booked date, asks about rates for copies, and
     * caches the selectable period ids and the current period id.
     */
    private void initPeriod(boolean isLoad) {
        DynamicObject book = getValueGetter().getBook();
        DynamicObject curPeriodDynObj = book.getDynamicObject("curperiod");
        DataEntityPropertyCollection properties = curPeriodDynObj.getDataEntityType().getProperties();
        // The book's current period may have been loaded without dates; it is then reloaded from
        // the cache with begindate and enddate.
        if (!properties.containsKey("begindate") || !properties.containsKey("enddate"))
            curPeriodDynObj =
                    BusinessDataServiceHelper.loadSingleFromCache(curPeriodDynObj.get("id"), "bd_period",
                            String.join(",", new String[] {"begindate", "enddate"}));
        DynamicObject periodTypeDynObj = book.getDynamicObject("periodtype");
        long periodTypeId = periodTypeDynObj.getLong("id");
        Date curPeriodBegin = curPeriodDynObj.getDate("begindate");
        Date curPeriodEnd = curPeriodDynObj.getDate("enddate");
        Date bookDateFromEdit = getValueGetter().getBookDate();

        Date bookDate = null;
        if (!isLoad) {
            // Date choice: a copied date that is still accountable; otherwise the system date if
            // the isusesystime parameter is on and that date is accountable; otherwise the system
            // date if it falls in the current period; otherwise the current period's end date. So
            // when today lies after the current period and the parameter is off, the voucher is
            // dated on the period's last day.
            if (isCopy() && checkDateAccountable(bookDateFromEdit)) {
                bookDate = bookDateFromEdit;
            }
            if (bookDate == null) {
                Date systemTime = getSystemTime();
                boolean isUseSysTime = getVoucherArgsSetting().getBoolean("isusesystime");
                if (isUseSysTime && checkDateAccountable(systemTime)) {
                    bookDate = systemTime;
                } else if (isDateInRange(systemTime, curPeriodBegin, curPeriodEnd)) {
                    bookDate = systemTime;
                } else {
                    bookDate = curPeriodEnd;
                }
            }
            long periodId = 0L;
            // Period choice: keep the period on the form if it covers bookDate; otherwise the
            // book's current period if that covers it; otherwise the period of that date for the
            // book's period type.
            DynamicObject periodDynObjOnEdit = getValueGetter().getPeriodDynObj();
            if (null != periodDynObjOnEdit) {
                Date begin = periodDynObjOnEdit.getDate("begindate");
                Date end = periodDynObjOnEdit.getDate("enddate");
                if (isDateInRange(bookDate, begin, end)) {
                    periodId = periodDynObjOnEdit.getLong("id");
                }
            }
            if (periodId == 0L) {
                if (isDateInRange(bookDate, curPeriodBegin, curPeriodEnd)) {
                    periodId = curPeriodDynObj.getLong("id");
                } else {
                    DynamicObject period = GLUtil.getPeriodByDate(bookDate, periodTypeId);
                    // No period covers the date: an error is shown, the panel is disabled and the
                    // rest of initialization is skipped.
                    if (period == null) {
                        getView().showErrorNotification(String.format(
                                ResManager.loadKDString("期间类型[%s] 不存在记账日期所对应的会计期间，请先维护期间基础资料",
                                        "VoucherEdit_44", "fi-gl-formplugin", new Object[0]),
                                periodTypeDynObj.getString("name")));
                        getView().setEnable(Boolean.valueOf(false), new String[] {"vpanel"});
                        return;
                    }
                    periodId = period.getLong("id");
                }
            }
            // Dates and period are written between beginInit and endInit, the pattern this class
            // uses for writes it does not want handled as user edits; the views are refreshed
            // explicitly below.
            this.getModel().beginInit();
            this.getModel().setValue("bizdate", bookDate);
            this.getModel().setValue("bookeddate", bookDate);
            this.getModel().setValue("period", Long.valueOf(periodId));
            this.getModel().endInit();
        }
        DynamicObject startPeriod = book.getDynamicObject("startperiod");
        if (!startPeriod.getDataEntityType().getProperties().containsKey("begindate"))
            startPeriod =
                    BusinessDataServiceHelper.loadSingleFromCache(startPeriod.get("id"), "bd_period",
                            "begindate");
        // Booked dates before the book's start period cannot be picked in the date control.
        Date startDate = startPeriod.getDate("begindate");
        DateEdit dateControl = (DateEdit)getView().getControl("bookeddate");
        dateControl.setMinDate(startDate);
        getView().updateView("bizdate");
        getView().updateView("bookeddate");
        getView().updateView("period");
        // For copies, each date that differs from the copied value calls dateChangedUpdateRate,
        // which asks only when the updaterate parameter is on and does not use its argument.
        if (isCopy() && bookDate != null) {
            Date bizDateFromEdit = getValueGetter().getBizDate();
            if (bookDate.compareTo(bizDateFromEdit) != 0)
                dateChangedUpdateRate(true);
            if (bookDate.compareTo(bookDateFromEdit) != 0) {
                dateChangedUpdateRate(false);
            }
        }

        // All periods that contain the booked date are fetched. cachePeriodId leaves the period
        // field enabled only when there is more than one and the form's period is not the current
        // period marked as an adjustment period.
        DynamicObjectCollection periodCollection =
                GLUtil.getPeriodByDate(getValueGetter().getBookDate(), String.join(",", new String[] {"id", "name"}),
                        periodTypeId);
        DynamicObject periodOnEdit = getValueGetter().getPeriodDynObj();

        cachePeriodId(periodCollection,
                (curPeriodDynObj.getLong("id") == periodOnEdit.getLong("id")) && periodOnEdit.getBoolean("isadjustperiod"),
                periodOnEdit.getLong("id"));

        // The current period id is cached for dealPeriod. An empty id only shows a warning and
        // leaves the cache unchanged.
        String curPeriodIdStr = curPeriodDynObj.getString("id");
        if (curPeriodIdStr.isEmpty()) {
            getView()
                    .showTipNotification(String.format(ResManager.loadKDString("%s账簿对应当前期间异常，获取为空！",
                                    "VoucherEdit_24", "fi-gl-formplugin", new Object[0]),
                            new Object[] {book.getString("name")}));
            return;
        }
        getPageCache().put("book_curperiod", curPeriodIdStr);
    }


    /**
     * Thin wrapper over VoucherEditVisibleHelper. value is the visibility, and configIndex is
     * passed through unchanged.
     */
    private void visibleAndWidth(boolean value, int configIndex, String... keys) {
        VoucherEditVisibleHelper.setVisibleAndWidth(getView(), configIndex, value, keys);
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Fills the user panels, relabels the voucher type field, resets isShow and applies
        // hideFlex before the data reaches the client.
        super.beforeBindData(e);
        initUserInfo();
        BasedataEdit vouType = (BasedataEdit)getView().getControl("vouchertype");
        vouType.setCaption(new LocaleString(ResManager.loadKDString("凭证字号", "VoucherEdit_25",
                "fi-gl-formplugin", new Object[0])));
        getPageCache().put("isShow", "false");
        hideFlex();
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Refreshes everything tied to the selected row: cash-flow totals and panel, autofill,
        // notices, the account-sum label and the dap locks of the cash-flow fields.
        IDataModel model = getModel();
        EntryGrid grid = (EntryGrid)getControl("entries");
        grid.getSelectRows();
        String rowStr = String.valueOf(evt.getRow());
        // A repeated click on the same row does nothing, unless a submit has just hidden the
        // cash-flow panel.
        if (rowStr.equals(getCacheManager().get("entryRowClick"))
                && !"true".equals(getCacheManager().get("submitHideCashFlow")))
            return;
        getCacheManager().set("entryRowClick", rowStr);
        getCacheManager().set("submitHideCashFlow", "false");
        Control ce = (Control)evt.getSource();
        String entryname = ce.getKey();

        IFormView view = getView();
        // endsWith is called on the literal "entries", so this branch runs when the source key is
        // a suffix of "entries", which the entries grid is.
        if ("entries".endsWith(entryname)) {
            EntryInfo entryPageInfo = model.getEntryPageInfo("entries");
            // Clicks on rows outside the current page, or past the last row, are ignored.
            if (!entryPageInfo.inCurrentPage(evt.getRow()) || evt.getRow() >= getValueGetter().getEntryCount())
                return;
            // Cash-flow totals and panel updates write to the model. If the voucher was clean
            // before, its dirty flag is cleared again, so just clicking a row does not mark the
            // voucher as modified.
            boolean old = model.getDataChanged();
            dealCFTotal();
            dealCashFlowPanel(evt.getRow());
            if (!old)
                model.setDataChanged(false);
            String status = (String)model.getValue("billstatus");
            if ("A".equals(status) || "B".equals(status))
                fieldAutoFill(evt.getRow());
            VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(evt, getView(),
                    (Long)model.getValue(GLField.id_("org")), status);

            if (evt.getRow() != -1) {
                // The account-sum label uses the credit side when creditlocal is non-zero,
                // otherwise the debit side. The period-end balance labels are cleared until
                // showBal runs again.
                String baldc =
                        ((BigDecimal)model.getValue("creditlocal", evt.getRow())).compareTo(BigDecimal.ZERO) == 0 ? "debit" : "credit";
                setBalance(evt.getRow(), baldc);
            }
            setLabelText("ballab", "");
            setLabelText("endbal", "");
            // For a generated (isdap) row that has an account, cash-flow panel fields named in the
            // cached lock list are disabled, except in view mode.
            if ((evt.getRow() != -1) && ((Boolean)model.getValue("isdap", evt.getRow())).booleanValue()
                    && getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                String json = (String)getPageCache().get("entry-field-key");
                if (null != json) {
                    List<String> entryField = (List<String>)SerializationUtils.fromJsonString(json, List.class);
                    if (null != model.getValue("account", evt.getRow())) {
                        if (entryField.contains("maincfitem"))
                            view.setEnable(Boolean.valueOf(false), new String[] {"maincf", "maincfamt"});
                        if (entryField.contains("maincfassgrp"))
                            view.setEnable(Boolean.valueOf(false), new String[] {"mcfassgrp"});
                        if (entryField.contains("suppcfitem"))
                            view.setEnable(Boolean.valueOf(false), new String[] {"suppcf", "suppcfamt"});
                    }
                }
            }
        }
    }


    private String getCurTabText(String baldc) {
        return (baldc.equals("credit"))
                ? ResManager.loadKDString("当前科目贷方合计：", "VoucherEdit_26", "fi-gl-formplugin",
                new Object[0])
                : ResManager.loadKDString("当前科目借方合计：", "VoucherEdit_27", "fi-gl-formplugin",
                new Object[0]);
    }


    /**
     * Shows the voucher's sum for the row's account on one side. The sums map is built once with
     * getAccountSum, cached as JSON under local-bal-key, and read back on later calls. A missing
     * key shows 0. E.g. account number 1001 on the debit side reads key "1001:debit".
     */
    private void setBalance(int index, String baldc) {
        IPageCache pc = getPageCache();
        IDataModel model = getModel();
        String balcache = pc.get("local-bal-key");
        DynamicObject acct = (DynamicObject)model.getValue("account", index);
        if (null == acct) {
            setLabelText("curlab", "");
            setLabelText("curbal", "");
            return;
        }
        String tab = getCurTabText(baldc);
        setLabelText("curlab", tab);
        String accNum = acct.getString("number");
        DynamicObject loccur = (DynamicObject)model.getValue("localcur");
        int amtprecision = loccur.getInt("amtprecision");
        // On the first call the map comes straight from the summary. Later calls parse the cached
        // JSON, whose values are read through toString before being turned back into BigDecimal.
        if (null == balcache) {
            Map<String, String> map = getVoucherEditView().getVoucherEditSummry().getAccountSum();
            pc.put("local-bal-key", SerializationUtils.toJsonString(map));
            BigDecimal bal = (map.get(accNum + ":" + baldc) == null) ? BigDecimal.ZERO
                    : new BigDecimal(map.get(accNum + ":" + baldc));
            setLabelText("curbal", getUserFormatter().formatAmount(bal, "", amtprecision));
        } else {
            Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(balcache, Map.class);
            BigDecimal bal = (map.get(accNum + ":" + baldc) == null) ? BigDecimal.ZERO
                    : new BigDecimal(map.get(accNum + ":" + baldc).toString());
            setLabelText("curbal", getUserFormatter().formatAmount(bal, "", amtprecision));
        }
    }


    /**
     * Double-clicking a debit or credit cell in status "A" or "B" moves the amount to that side
     * through exchangeAmt. Nothing happens when either amount cell is recorded as disabled for the
     * row.
     */
    public void entryRowDoubleClick(RowClickEvent e) {
        String status = (String)getModel().getValue("billstatus");
        boolean amountFieldDisable = !controlStateRecoder.getEntryState("debitlocal", e.getRow())
                || !controlStateRecoder.getEntryState("creditlocal", e.getRow());
        if (amountFieldDisable)
            return;
        if (status.equals("A") || status.equals("B")) {
            EntryGrid entryGrid = (EntryGrid)getControl("entries");
            String nameField = entryGrid.getEntryState().getFocusField();
            switch (nameField) {
                case "debitlocal":
                    exchangeAmt("debitlocal", "creditlocal", e.getRow());
                    break;
                case "creditlocal":
                    exchangeAmt("creditlocal", "debitlocal", e.getRow());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Rows with a checked notice or a write-off record keep their side.
     */
    private void exchangeAmt(String source, String tar, int row) {
        if (getVoucherEditRightTabManager().getEntryRowNoticeCheckStatus(row))
            return;
        if (ReciprocalUtils.existsWriteOffRecord(getModel(), row))
            return;
        EntryGrid entryGrid = (EntryGrid)getControl("entries");
        BigDecimal s = (BigDecimal)entryGrid.getModel().getValue(source, row);
        BigDecimal t = (BigDecimal)entryGrid.getModel().getValue(tar, row);
        // The swap runs only when the clicked side is empty or zero and the other side is not.
        // With debit 0 and credit 100, a double-click on debit gives debit 100 and credit 0.
        if ((s == null || s.signum() == 0) && t != null && t.signum() != 0) {
            entryGrid.getModel().setValue(tar, s, row);
            entryGrid.getModel().setValue(source, t, row);
        }
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Before a new booked date is applied, dealPeriod checks it against the book's periods and
        // closed periods and moves the period field.
        super.beforePropertyChanged(e);
        String key = e.getProperty().getName();
        if (key != null && !"entrydc".equals(key)) {
            if ("bookeddate".equals(key))
                dealPeriod(e);
            return;
        }
    }


    /**
    * 更新科目版本
    */
    private boolean updateAccountVersion(final IDataModel model) {
        // 获取当前期间详情
        final long orgId = getValueGetter().getOrgId();
        // Replaces each row account that is not available in the current period's account table
        // with its current version, and returns true if any row changed.
        final long bookTypeId = getValueGetter().getBookTypeId();
        final long periodId = getValueGetter().getPeriodId();
        final DynamicObject periodDyn = getValueGetter().getPeriodDynObj();
        // 我们取当前期间的科目表版本来做刷新
        final long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);

        // 得到所有分录
        final DynamicObjectCollection vchEntryColl = (DynamicObjectCollection) model.getEntryEntity("entries");
        // 获取所有科目
        final Set<Long> accountIdSet =
                vchEntryColl.stream().map(x -> x.getLong("account.id")).collect(Collectors.toSet());
        // 获取在当前期间可用的科目
        final QFilter idFilter = new QFilter("id", "in", accountIdSet);
        // Ids of the rows' accounts that are still usable for this org, table and period. Rows
        // whose account is in this set are left alone.
        final Set<Long> accountAvailableIdSet =
                AccountUtils.getAccountIdSet(orgId, accountTableId, periodId, Boolean.TRUE, idFilter);

        // 是否更新了任何分录
        boolean isUpdateEntry = false;

        // 从本地缓存获取科目替换map,用于科目版本刷新
        Map<String, DynamicObject> accountReplaceMap =
                (Map<String, DynamicObject>) LocalCacheHelper.get(
                        CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE_VOUCHER_EDIT, new Object[0]),
                        Map.class);

        // 从本地缓存获取辅助资料替换map，用于辅助资料刷新
        final Map<String, Long> assgrpReplaceMap =
                (Map<String, Long>) LocalCacheHelper.get(
                        CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE, new Object[0]), Map.class);

        // Replacement accounts are looked up first in a local-cache map keyed by org, master id
        // and period. If absent, they are resolved through AccountRefUtils and added to that map;
        // a null result is stored as well.
        for (final DynamicObject vchEntryDyn : vchEntryColl) {
            // The row index comes from seq, so rows with a seq below 1 are skipped.
            final int rowIndex = vchEntryDyn.getInt("seq") - 1;
            if (rowIndex < 0) {
                continue;
            }

            // 获取分录行上的科目
            final DynamicObject curAccDyn = vchEntryDyn.getDynamicObject("account");
            if (curAccDyn == null) {
                continue;
            }

            // 如果当前科目在最新期间可用，则不作处理
            final boolean isAccAvailable = accountAvailableIdSet.contains(curAccDyn.getLong("id"));
            if (!isAccAvailable) {
                final long curAccTableId = curAccDyn.getLong("accounttable.id");
                final long accMasterId = curAccDyn.getLong("masterid");
                AssGrpDefaultVal tableVersonDefaultAssgrp = null;
                final AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, accMasterId,
                        curAccTableId, accountTableId, null, periodDyn, bookTypeId, curAccDyn, 0L);
                param.getCustomAccountFilterList().add(new QFilter("ismanual", "=", Boolean.TRUE));

                // 首先从内存中获取现行版本科目
                final String accountKey = AccountRefUtils.getVersonKey(orgId, accMasterId, periodDyn.getLong("id"));
                DynamicObject accountInfo = null;
                // 从内存中获取科目，内存中没有的话，从数据库中获取
                if (accountReplaceMap != null) {
                    accountInfo = accountReplaceMap.get(accountKey);
                } else {
                    accountReplaceMap = new HashMap<>(10);
                }
                if (accountInfo == null) {
                    // An account from a different account table goes through the table-aware
                    // lookup, which also yields default assist values. An account from the same
                    // table only needs its newer version.
                    final boolean isTableVersion = (curAccDyn.getLong("accounttable.id") != accountTableId);
                    if (isTableVersion) {
                        // 获取包含科目表的科目版本及默认辅助资料
                        accountInfo = AccountRefUtils.getCurAccountContainTable(param);
                        tableVersonDefaultAssgrp = param.getAssgrpDefVal();
                    } else {
                        // 获取当前新版本科目
                        accountInfo = AccountRefUtils.getCurAccount(param);
                    }
                    accountReplaceMap.put(accountKey, accountInfo);
                    // No replacement exists: the account is cleared and the row counts as changed.
                    if (accountInfo == null) {
                        getModel().setValue("account", null, rowIndex);
                        isUpdateEntry = true;
                        continue;
                    }
                }

                long assgrpId = 0L;
                long newAssgrpId = 0L;
                String oldAssgrpJsonValue = null;
                // 更新辅助资料
                if (accountInfo.getBoolean("isassist")) {
                    // Assist values carry over only when the new account uses assists. Otherwise
                    // newAssgrpId stays 0 and assgrp is cleared below.
                    final DynamicObject assgrpDynObj = vchEntryDyn.getDynamicObject("assgrp");
                    if (assgrpDynObj != null) {
                        assgrpId = assgrpDynObj.getLong("id");
                        oldAssgrpJsonValue = assgrpDynObj.getString("value");
                    }

                    newAssgrpId = AccountRefUtils.getAssgrpReplaceId(assgrpId, oldAssgrpJsonValue, accountInfo, orgId,
                            accMasterId, assgrpReplaceMap, tableVersonDefaultAssgrp, periodId);
                }
                model.setValue("account", accountInfo.getLong("id"), rowIndex);

                isUpdateEntry = true;

                if (newAssgrpId == 0L) {
                    model.setValue("assgrp", null, rowIndex);
                } else {
                    setAccountFlexValue(rowIndex, newAssgrpId);
                }
            }
        }
        // Both maps are written back to the local cache so later calls can reuse what this run
        // resolved.
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE, new Object[0]), accountReplaceMap);
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_ID_REPLACE, new Object[0]),
                assgrpReplaceMap);

        return isUpdateEntry;
    }


    /**
     * Asks whether to refresh rates, but only when the updaterate parameter is on. A Yes reaches
     * confirmCallBack as changeRateByNewDate. The isBizDate flag is not consulted.
     */
    private void dateChangedUpdateRate(final boolean isBizDate) {
        if (updateRate()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("是否根据最新日期更新汇率？", "VoucherEdit_28", "fi-gl-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("changeRateByNewDate", this));
        }
    }


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Central change handler. Header keys (period, booked date, business date, book type) are
		// handled first, then entry and panel keys are dispatched by name. Nearly every helper
		// below is reached from here.
		super.propertyChanged(e);
		IPageCache cache = this.getPageCache();
		// While copyLine inserts rows, all change handling is skipped; afterCopyLine applies the
		// totals itself.
		if (null != cache.get("copyline")) {
			return;
		}
		String key = e.getProperty().getName();
		if (key != null && !key.equals("entrydc")) {
			ChangeData[] data = e.getChangeSet();
			// Aspect plugins see every change except entrydc, built from the first change-set
			// entry.
			this.getAspectPluginProxy().fireOnUpdate(
					new UpdateRowEventArgs(this.getVoucherEditView(), key, data[0].getRowIndex(), data[0].getOldValue(),
							data[0].getNewValue()));

			IDataModel m = this.getModel();
			// Period change: a voucher with up to 100 rows refreshes account versions now, and the
			// grid refresh waits for the booked-date branch. Cash flow is cleared and hidden when
			// CashFlowItemHelper does not permit cash-flow items.
			if (key.equals("period")) {
				int rowCount = m.getEntryRowCount("entries");
				if (rowCount <= 100) {
					accVerUpdateView = this.updateAccountVersion(m);
				}
				if (!CashFlowItemHelper.permitDesignCashflow(m)) {
					this.clearCashflow();
					this.hideCashFlow(true, true, 0);
				}
			}

			if (key.equals("bookeddate")) {
				Date newValue = (Date) data[0].getNewValue();
				// A cleared booked date is restored to the old value.
				if (newValue == null) {
					m.setValue("bookeddate", data[0].getOldValue());
					return;
				}

				// Rates follow the booked date unless the parameter ties them to the business
				// date.
				if (!VoucherEditArgHelper.isBizDateCtrlRate(this.getModel())) {
					rateManager.updateEntryRateType(this.getVoucherEditView(), newValue);
				}
				VoucherEditDateChangedHelper.tryShowConfirm(this, e.getProperty(), this.getVoucherEditView());
				// Pending account-version changes from the period change are shown now: the grid
				// is refreshed, the booked date written again between beginInit and endInit, the
				// rows re-derived and row 0 clicked.
				if (accVerUpdateView) {
					this.getView().updateView("entries");
					m.beginInit();
					m.setValue("bookeddate", newValue);
					m.endInit();
					this.getView().updateView("bookeddate");
					this.afterBatchUpdateEntryAccount();
					EntryGrid eg = (EntryGrid) getControl("entries");
					this.entryRowClick(new RowClickEvent(eg, 0));
					eg.selectRows(0);
					accVerUpdateView = false;
				}
				// When the localSet state flips with the new date, all cash-flow data is cleared,
				// the cached flag updated and the panel rebuilt for the current row.
				if (CashflowLocalSetUtil.isLocalSet((Long) m.getValue("org_id"), (Date) m.getValue("bookeddate"))) {
					if ("false".equals(cache.get("localSet"))) {
						this.clearCashflow();
						cache.put("localSet", "true");
						this.dealCashFlowPanel(m.getEntryCurrentRowIndex("entries"));
					}
				} else {
					if ("true".equals(cache.get("localSet"))) {
						this.clearCashflow();
						cache.put("localSet", "false");
						this.dealCashFlowPanel(m.getEntryCurrentRowIndex("entries"));
					}
				}
			}
			/*
			 * 业务日期处理
			 */
			if (key.equals("bizdate")) {
				Object newValue = data[0].getNewValue();
				if (newValue != null && VoucherEditArgHelper.isBizDateCtrlRate(this.getModel())) {
					rateManager.updateEntryRateType(this.getVoucherEditView(), (Date) newValue);
				}
				if (newValue != null) {
					VoucherEditDateChangedHelper.tryShowConfirm(this, e.getProperty(), this.getVoucherEditView());
				}
			}

			if (key.equals("booktype")) {
				DynamicObject bookType = (DynamicObject) data[0].getNewValue();

				// The book type cannot be emptied, so the old value is restored. Otherwise the
				// org's book of that type is looked up, the book-dependent fields and period are
				// reset, and all rows are replaced by blank ones.
				if (null == bookType) {
					this.getView().showTipNotification(
							ResManager.loadKDString("账簿不允许清空。", "VoucherEdit_29", "fi-gl-formplugin", new Object[0]));
					m.setValue("booktype", data[0].getOldValue());
					return;
				}
				DynamicObject org = (DynamicObject) m.getValue("org");
				QFilter[] filter = { new QFilter("bookstype", "=", Long.valueOf(bookType.getLong("id"))),
						new QFilter("org", "=", Long.valueOf(org.getLong("id"))) };
				DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", filter);
				if (book != null) {
					m.setValue("book", Long.valueOf(book.getLong("id")));
				}

				this.setBookRef();
				initPeriodAndCurRef();
				clearAcct();
			}

			// A change on a row other than 0 makes that row current. A change on row 0, or on a
			// header field (-1), keeps the current row.
			int index = data[0].getRowIndex();
			int curIndex = m.getEntryCurrentRowIndex("entries");
			if (index != -1 && index != 0 && index != curIndex) {
				curIndex = index;
				m.setEntryCurrentRowIndex("entries", index);
			}
			// With no current row, the entry handlers below are skipped.
			if (curIndex == -1) {
				return;
			}

			switch (key) {
			case "oriamount":
				this.changedLinkDeal("oriamount", data);
				break;

			case "localrate":
				this.changedLinkDeal("localrate", data);
				break;

			case "currency":
				// Currency: rate type first, then rate and amounts, then the business-number link
				// is cleared. The field links run only when the change did not come from an
				// account change.
				this.rateManager.setRateType(index, this.getVoucherEditView());
				this.changedLinkDeal("currency", data);

				clearBizNumRecord(index);

				if (!this.getVoucherEditView().isAccountChanged()) {
					VoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(),
							this.getPageCache());
				}
				break;

			case "account":
				// The account change marks the view so that nested handlers, such as currency and
				// assgrp, know they are part of it. The mark is removed at the end of this branch.
				this.getVoucherEditView().setAccountChanged(Boolean.TRUE);
				IPageCache pc = this.getPageCache();
				String balcache = pc.get("local-bal-key");
				int rowInt = data[0].getRowIndex();
				Map<String, Object> balance;
				if (null == balcache) {
					balance = new HashMap<>();
				} else {
					// Balance sums are read from the cache. The old account's amount is removed,
					// the new one's added, and addBalace stores the map back.
					balance = SerializationUtils.fromJsonString(balcache, Map.class);
				}

				// The old assist group belongs to the old account, so it is cleared before the new
				// account's defaults are applied.
				m.setValue("assgrp", null, rowInt);
				subtractBalace(rowInt, balance, data);
				// Cash, P&L and other account counts and totals move with the account change
				// before the panel is rebuilt.
				collectTotalAmt(e.getChangeSet());
				initCurrency(e);

				getVoucherEditView().autoSetAssistValue(rowInt);
				DynamicObject account = (DynamicObject) data[0].getNewValue();
				DynamicObject oldAccount = (DynamicObject) data[0].getOldValue();
				this.setEnableAssgrpp(account, rowInt);
				this.changedAcct(data);
				this.setMeasureunit(account, rowInt);
				this.setVisiblePQM();
				this.setVisableEB(account, rowInt);
				if (account == null) {
					this.clearPresetCashInfo(new int[] { rowInt });
				}
				this.dealCashFlowPanel(rowInt);
				this.represetAccount(m, index, account, this.isChangeType(oldAccount, account));
				this.addBalace(rowInt, balance, data);
				this.autoBalanceAfterAcctChanged(account, rowInt);
				this.getVoucherEditView().setAccountChanged(null);
				clearBizNumRecord(rowInt);

				break;

			case "creditlocal":
				// Credit edits count as -1 in the cash and P&L totals.
				this.collectTotalAmt(data, BigDecimal.valueOf(-1L));
				this.changedLinkDeal("creditlocal", data);

				BigDecimal creditlocalCRLOC = data[0].getNewValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getNewValue();

				BigDecimal creditlocalCRLOCOld = data[0].getOldValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getOldValue();

				// Only a credit that goes from zero to non-zero presets cash-flow items; changing
				// an existing amount keeps the items already chosen.
				if (creditlocalCRLOC.signum() != 0 && creditlocalCRLOCOld.compareTo(BigDecimal.ZERO) == 0) {
					this.dealCashFlowPanel(index);
					this.presetCashFlowItem(m, index, "creditlocal");
				}

				// Cash-flow amounts, the adjustment amount and the account sum follow the new
				// amount.
				changeMainAmt(m, index);
				changeAdjustMentAmt(m, index);
				updateAccountBalanceAfterPropeytyChange(index, "credit", data);
				break;
			case "debitlocal":
				// Debit edits count as +1 in the totals. The debit branch also refreshes the
				// uppercase total.
				this.collectTotalAmt(data, BigDecimal.valueOf(1L));
				this.changedLinkDeal("debitlocal", data);

				BigDecimal debitlocalDRLOC = data[0].getNewValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getNewValue();

				BigDecimal debitlocalDRLOCOld = data[0].getOldValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getOldValue();

				if (debitlocalDRLOC.signum() != 0 && debitlocalDRLOCOld.compareTo(BigDecimal.ZERO) == 0) {
					this.dealCashFlowPanel(index);
					this.presetCashFlowItem(m, index, "debitlocal");
				}

				changeMainAmt(m, index);
				changeAdjustMentAmt(m, index);
				updateAccountBalanceAfterPropeytyChange(index, "debit", data);
				this.caclSumDebitLocalAmt();
				break;

			case "measureunit":
				// Clearing the unit zeroes quantity and price.
				if (null == data[0].getNewValue()) {
					m.setValue("quantity", 0, index);
					m.setValue("price", 0, index);
				}
				break;

			case "mcfassgrp":
				// Panel fields (mcfassgrp, maincfamt, suppcfamt, maincf, suppcf) are copied into
				// the current row's item fields, except while firstLoad or showCashFlow is set,
				// that is, while the code itself fills the panel.
				if (this.isIgnore()) {
					return;
				}
				this.saveCashFlow("maincfassgrp", data[0].getNewValue(), curIndex);
				break;
			case "maincfamt":
				if (this.isIgnore()) {
					return;
				}
				this.saveCashFlow("maincfamount", data[0].getNewValue(), curIndex);
				if (m.getValue("suppcf") != null) {
					this.updateSuppFromMain((BigDecimal) data[0].getNewValue(), curIndex);
				}
				break;
			case "suppcfamt":
				if (this.isIgnore()) {
					return;
				}
				// In adjustment mode the supplementary amount is not copied back into the row.
				if (this.getPageCache().get("adjustment") == null) {
					this.saveCashFlow("suppcfamount", data[0].getNewValue(), curIndex);
				}
				break;
			case "maincf":
				if (this.isIgnore()) {
					return;
				}
				this.updateMainCFRef(data, curIndex);
				this.saveCashFlow("maincfitem", data[0].getNewValue(), curIndex);
				// 自动同步辅助项
				this.autoSetAssgrp(data[0], curIndex);
				VoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(), this.getPageCache());
				// 预置附表现金流量项目。
				DynamicObject account1 = (DynamicObject) m.getValue("account", curIndex);
				// After a main item is picked, a supplementary item is preset when the row has an
				// account, has no supplementary item yet and the supplementary panel is shown. The
				// direction is "-1" when the row has a credit amount.
				if (null != account1 && this.getModel().getValue("suppcfitem", curIndex) == null
						&& this.getModel().getValue("maincf", curIndex) != null
						&& cache.get("isShowSupp") != null) {

					BigDecimal creditLocalAmount = (BigDecimal) m.getValue("creditlocal", curIndex);

					List<PresetCashFlowItemParam> list = new ArrayList<>(1);

					PresetCashFlowItemParam param = new PresetCashFlowItemParam();
					param.setAcctLongnumber(account1.getString("longnumber"));
					param.setAssgrp((Long) m.getValue("assgrp_id", curIndex));
					param.setDc(creditLocalAmount.signum() != 0 ? "-1" : "1");
					param.setItemType("3");
					param.setAcctId(account1.getLong("id"));
					list.add(param);
					Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list,
							((DynamicObject) m.getValue("org")).getLong("id"),
							account1.getLong("accounttable_id"));
					if (itemIds.size() != 0) {
						Long supItem = itemIds.get(param);
						m.setValue("suppcf", supItem);
					}

				}
				break;
			case "suppcf":
				if (this.isIgnore()) {
					return;
				}
				if (this.getPageCache().get("adjustment") == null) {
					this.updateSuppCFRef(data, curIndex);
					this.saveCashFlow("suppcfitem", data[0].getNewValue(), curIndex);
				}
				break;
			case "maincfamount":
				if (this.isIgnore()) {
					return;
				}
				// Changes of row item amounts move the unused totals by the difference.
				this.changeCFUnused(data, "cashunused", index);
				break;
			case "suppcfamount":
				if (this.isIgnore()) {
					return;
				}
				this.changeCFUnused(data, "plunused", index);
				break;
			case "quantity":
				// Quantity edit: if the last state was 2 (quantity back-calculated from the
				// original amount), the state is only reset to 5. Otherwise, with a non-zero
				// price, the original amount becomes quantity times price, e.g. 3 x 2.50 = 7.50.
				BigDecimal price = (BigDecimal) m.getValue("price", index);
				int field = getChangeField(getQtyPriceKey(index));
				setChangeField(getQtyPriceKey(index), 0);
				if (field == 2) {
					setChangeField(getQtyPriceKey(index), 5);
				} else if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal quantity = (BigDecimal) m.getValue("quantity", index);
					BigDecimal oriamount = quantity.multiply(price);
					m.setValue("oriamount", oriamount, index);

				}
				break;
			case "price":
				// Price edit mirrors the quantity case with state 1.
				BigDecimal quantity = (BigDecimal) m.getValue("quantity", index);

				field = getChangeField(getQtyPriceKey(index));
				setChangeField(getQtyPriceKey(index), 1);
				if (field == 2) {
					setChangeField(getQtyPriceKey(index), 5);
				} else if (quantity != null && quantity.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal oriamount = quantity.multiply((BigDecimal) m.getValue("price", index));
					m.setValue("oriamount", oriamount, index);
				}
				break;

			case "edescription":
				IDataModel model = this.getModel();
				// A description on a row without an account is not counted as a business change.
				// Only in ADDNEW can the first row's description offer a matching template.
				DynamicObject entryRow = model.getEntryRowEntity("entries", index);
				DynamicObject accountVal = entryRow.getDynamicObject("account");
				if (accountVal == null) {
					entryRow.getDataEntityState().setBizChanged(false);
				}
				if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
					return;
				}
				this.checkVchTem(data, index);
				break;
			case "assgrp":
				// 核算维度未变化时不处理
				if (data[0].getOldValue() != null && data[0].getNewValue() != null) {
					// Re-selecting the same assist group does nothing.
					long oldId = ((DynamicObject) data[0].getOldValue()).getLong("id");
					long newId = ((DynamicObject) data[0].getNewValue()).getLong("id");
					if (oldId == newId) {
						break;
					}
				}

				// 按需清除业务编号记录
				if (ReciprocalUtils.needClearBizNumRecord(data[0], m)) {
					clearBizNumRecord(data[0].getRowIndex());
				}

				// During an account change the account branch presets cash flow itself.
				if (getVoucherEditView().isAccountChanged()) {
					break;
				}
				BigDecimal creditlocalACC = (BigDecimal) m.getValue("creditlocal", index);
				BigDecimal debitlocalACC = (BigDecimal) m.getValue("debitlocal", index);
				if (m.getValue("account", index) != null
						&& (creditlocalACC.signum() != 0 || debitlocalACC.signum() != 0)) {
					// With updatecfitem off, a row that already has a main or supplementary item
					// keeps it.
					long orgId = (Long) m.getValue("org_id");
					boolean updateCfitem = SystemParamHelper.getBooleanParam("updatecfitem", orgId, true);
					if (!updateCfitem) {
						Object maincf = m.getValue("maincfitem", data[0].getRowIndex());
						Object suppcf = m.getValue("suppcfitem", data[0].getRowIndex());
						if (maincf != null || suppcf != null) {
							break;
						}
					}
					String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
					this.presetCashFlowItem(m, index, amtfield);
				}
				break;
			default:
				// Keys starting with "$$" go to VoucherUtil.setAssgrpByRelation unless the voucher
				// is a reversal; keys starting with "$$assgrp__" also go to the change manager.
				if (key.startsWith("$$")) {
					if (!(Boolean) m.getValue("isreverse")) {
						VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(),
								e.getChangeSet()[0].getNewValue(), key, this.getModel());
						if (key.startsWith("$$assgrp__")) {
							VoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(),
									this.getPageCache());
						}
					}
				}
			}
			return;
		}
	}


	/**
	 * 借方本位币改变，更新借方本位币合计的大写显示
	 */
	private void caclSumDebitLocalAmt() {
		// Puts the uppercase amount of the debit total into the grid's float bottom row under the
		// description column. The text stays empty unless the total is non-zero, the locale is
		// exactly English or simplified Chinese, and the local currency number is CNY.
		Map<String, String> floatButtomData = new HashMap<>(16);
		String sumDebitLocalStr = "";
		BigDecimal sumDebitLocal = getVoucherEditView().getVoucherEditSummry().getLocalDebitSum();
		if (sumDebitLocal.signum() != 0) {
			DynamicObject localcur = (DynamicObject) this.getModel().getValue("localcur");
			FormatRMB formatRMB = new FormatRMB();
			Locale locale = RequestContext.getOrCreate().getLang().getLocale();
			if ((locale == Locale.ENGLISH || locale == Locale.SIMPLIFIED_CHINESE) && null != localcur
					&& localcur.getString("number").equals("CNY") && BigDecimal.ZERO.compareTo(sumDebitLocal) != 0) {
				// 英文或简体中文环境且本位币为CNY时，格式化为大写金额
				sumDebitLocalStr = formatRMB.format(locale, new Variant(sumDebitLocal), false);
			}
		}
		floatButtomData.put("edescription", sumDebitLocalStr);
		getVoucherEditView().getVoucherEntryGrid().setFloatButtomData(floatButtomData);
	}


	// 减去指定余额
	private void subAcctBalance(IDataModel m, int index, String dc, BigDecimal subamt) {
		// Removes an amount from the cached sum of the row account's side. It does nothing if no
		// sums are cached or the key is absent. E.g. a cached 500 for "1001:debit" minus 200
		// leaves 300.
		IPageCache pc = this.getPageCache();
		String balcache = pc.get("local-bal-key");
		if (StringUtils.isBlank(balcache)) {
			return;
		}
		DynamicObject acct = (DynamicObject) m.getValue("account", index);
		String accNum = acct.getString("number");
		String key = accNum + ":" + dc;
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(balcache, Map.class);
		map.computeIfPresent(key, (k, v) -> {
			BigDecimal amt = new BigDecimal(v.toString());
			amt = amt.subtract(subamt);
			return amt;
		});
		pc.put("local-bal-key", SerializationUtils.toJsonString(map));
	}


	/**
	 * Passes the old and new amounts of the first change-set entry to updateAccountBalance.
	 */
	private void updateAccountBalanceAfterPropeytyChange(int index, String dc, ChangeData[] data) {
		this.updateAccountBalance(index, dc, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue());
	}


	/**
	 * A dc value other than "debit" or "credit" is ignored.
	 */
	private void updateAccountBalance(int index, String dc, BigDecimal oldAmount, BigDecimal newAmount) {
		switch (dc) {
		case "debit":
			this.getAccountBalanceManager().updateAccountDebitBalance(this.getVoucherEditView(), index, oldAmount,
					newAmount);
			break;
		case "credit":
			this.getAccountBalanceManager().updateAccountCreditBalance(this.getVoucherEditView(), index, oldAmount,
					newAmount);
			break;
		default:
			break;
		}
	}


	/**
	 * Removes the row amount from the old account's sum. The side is credit when creditlocal is
	 * non-zero, else debit, and both amounts are subtracted because only one is non-zero: old
	 * account 1001 with debit 200 turns a cached 500 into 300. Only existing keys change, and the
	 * map is not stored here.
	 */
	private void subtractBalace(int rowInt, Map<String, Object> map, ChangeData[] data) {
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getOldValue();
		String dc = ((BigDecimal) model.getValue("creditlocal", rowInt)).compareTo(BigDecimal.ZERO) == 0
				? "debit"
				: "credit";
		if (null != accDyn) {
			String key = accDyn.getString("number") + ":" + dc;
			map.computeIfPresent(key, (k, v) -> {
				BigDecimal amt = new BigDecimal(v.toString());
				amt = amt.subtract((BigDecimal) model.getValue("debitlocal", rowInt))
						.subtract((BigDecimal) model.getValue("creditlocal", rowInt));
				return amt;
			});
		}
	}


	/**
	 * Adds the row amount to the new account's sum, starting from 0 for a new key, shows it in
	 * curbal and stores the whole map back to the cache. A null account clears the labels but
	 * still stores the map.
	 */
	private void addBalace(int rowInt, Map<String, Object> map, ChangeData[] data) {
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getNewValue();
		String dc = ((BigDecimal) model.getValue("creditlocal", rowInt)).compareTo(BigDecimal.ZERO) == 0
				? "debit"
				: "credit";
		DynamicObject loccur = (DynamicObject) model.getValue("localcur");
		int amtprecision = loccur.getInt("amtprecision");

		this.setLabelText("ballab", "");
		this.setLabelText("endbal", "");
		if (null == accDyn) {
			this.setLabelText("curlab", "");
			this.setLabelText("curbal", "");
		} else {
			String key = accDyn.getString("number") + ":" + dc;
			BigDecimal amt = BigDecimal.ZERO;
			String tab = this.getCurTabText(dc);
			this.setLabelText("curlab", tab);
			if (map.containsKey(key)) {
				amt = new BigDecimal(map.get(key).toString());
			}
			amt = amt.add((BigDecimal) model.getValue("debitlocal", rowInt))
					.add((BigDecimal) model.getValue("creditlocal", rowInt));
			this.setLabelText("curbal", this.getUserFormatter().formatAmount(amt, "", amtprecision));
			map.put(key, amt.toString());
		}
		IPageCache pc = this.getPageCache();
		pc.put("local-bal-key", SerializationUtils.toJsonString(map));
	}


	// 设置标签文本
	private void setLabelText(String key, String text) {
		Label label = (Label) getControl(key);
		label.setText(text);
	}


	/**
	 * assgrp is editable when the account is null or has check items, and disabled otherwise.
	 */
	private void setEnableAssgrpp(DynamicObject account, int rowInt) {
		this.getView().setEnable(Boolean.valueOf(
				null == account ? true : !account.getDynamicObjectCollection("checkitementry").isEmpty()), rowInt,
				new String[] { "entries", "assgrp" });
	}

;


	/**
	 * Runs once per page, only for row 0 and only until checkTemplate is set. If an enabled
	 * template of the same org and book type has an entry with this description, the user is
	 * asked, and a Yes reaches confirmCallBack as importFromTemplate.
	 */
	private void checkVchTem(ChangeData[] data, int index) {
		if (index == 0 && getPageCache().get("checkTemplate") == null) {
			String desc = (String) data[0].getNewValue();

			getPageCache().put("checkTemplate", "true");
			if (isExistTemVch(desc)) {
				getView().showConfirm(ResManager.loadKDString("检索到相同摘要的模式凭证，是否引入？", "VoucherEdit_30", "fi-gl-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("importFromTemplate"));
			}
		}
	}


	/**
	 * Called after an account change; reversal vouchers (isAgainst cached) are skipped. The edited
	 * row gets its items preset. When the new account is cash or P&L, every other row that has an
	 * account and an amount but no main item is made current and preset too, then the edited row
	 * is selected and clicked again.
	 */
	private void represetAccount(IDataModel m, int accountChangedRowIndex, DynamicObject account,
			AccountPropType accountPropType) {
		if (getCacheManager().get("isAgainst") != null)
			return;
		BigDecimal creditLocalAmount = (BigDecimal) m.getValue("creditlocal", accountChangedRowIndex);
		BigDecimal debitLocalAmount = (BigDecimal) m.getValue("debitlocal", accountChangedRowIndex);

		if (account != null && (creditLocalAmount.signum() != 0 || debitLocalAmount.signum() != 0)) {
			String amountField = creditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
			presetCashFlowItem(m, accountChangedRowIndex, amountField);
		}

		boolean isPlAccount = GLUtil.isPLAcct(account);
		boolean isCashAccount = GLUtil.isCashAcct(account);

		if ((isPlAccount) || (isCashAccount)) {
			String plAccountCount = (String) getCacheManager().get("plAcctCount");
			String cashAccountCount = (String) getCacheManager().get("cashAcctCount");
			// When the account kind changed, preset memory is dropped so rows can be preset again:
			// for a cash account with exactly one counted, or, with no cash account counted, on a
			// cash-to-P&L change or an OTHER change with exactly one P&L account.
			if (accountPropType != AccountPropType.UNCHANGE) {
				if ((isCashAccount) && (cashAccountCount != null) && (cashAccountCount.equals("1"))) {
					clearPresetCashInfo();
				} else if (((cashAccountCount == null) || (cashAccountCount.equals("0")))
						&& ((accountPropType == AccountPropType.CASHTOPL) || ((accountPropType == AccountPropType.OTHER)
								&& (plAccountCount != null) && (plAccountCount.equals("1"))))) {
					clearPresetCashInfo();
				}
			}
			DynamicObjectCollection voucherEntryCollection = getModel().getEntryEntity("entries");
			for (DynamicObject voucherEntryRow : voucherEntryCollection) {
				int i = voucherEntryRow.getInt("seq") - 1;
				if (i < 0)
					continue;
				DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
				if (mainCfItem != null)
					continue;
				long rowAccountId = voucherEntryRow.getLong("account.id");
				BigDecimal rowCreditLocalAmount = (BigDecimal) m.getValue("creditlocal", i);
				BigDecimal rowDebitLocalAmount = (BigDecimal) m.getValue("debitlocal", i);
				if ((rowAccountId == 0L) || (rowAccountId == account.getLong("id")) || ((rowCreditLocalAmount.signum() == 0)
						&& (rowDebitLocalAmount.signum() == 0)))
					continue;
				getModel().setEntryCurrentRowIndex("entries", i);
				dealCashFlowPanel(i);
				String amountField = rowCreditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
				presetCashFlowItem(m, i, amountField);
			}

		}

		// Clearing the remembered row makes the final entryRowClick run even though it is the same
		// row.
		getCacheManager().removeCache("entryRowClick");

		getModel().setEntryCurrentRowIndex("entries", accountChangedRowIndex);
		entryRowClick(new RowClickEvent(getControl("entries"), accountChangedRowIndex));
	}


	/**
	 * Only applies when an adjustment is cached. Amount is credit minus debit of the changed row,
	 * e.g. credit 100 and debit 0 give 100. It is forced to zero for a P&L account when the
	 * voucher has no cash row. It is written to the row field, and to the panel field when the row is current.
	 */
	private void changeAdjustMentAmt(IDataModel m, int index) {
		IPageCache cache = getPageCache();
		if (null != cache.get("adjustment")) {
			BigDecimal amt = ((BigDecimal) m.getValue("creditlocal", index)).subtract((BigDecimal) m.getValue("debitlocal", index));

			String cashAcctCount = getPageCache().get("cashAcctCount");
			if (((cashAcctCount == null) || (Integer.parseInt(cashAcctCount) == 0))
					&& (GLUtil.isPLAcct((DynamicObject) m.getValue("account", index)))) {
				amt = BigDecimal.ZERO;
			}
			m.setValue("suppcfamount", amt, index);
			if (index == m.getEntryCurrentRowIndex("entries"))
				m.setValue("suppcfamt", amt);
		}
	}


	/**
	 * Copies the row's assist values into the main cash-flow item's assist group when
	 * autosetcfassgrp is on and the new item uses assists. A value present in the row is kept
	 * directly when the type's valuetype is "3" or the item entry is not marked isdetail;
	 * otherwise it must pass the checks below.
	 */
	private void autoSetAssgrp(ChangeData data, int index) {
		DynamicObject maincf;

		if (!SystemParamHelper.getBooleanParam("autosetcfassgrp", getValueGetter().getOrgId(), Boolean.TRUE))
			return;
		if (data.getNewValue() != null)
			if ((maincf = (DynamicObject) data.getNewValue()).getBoolean("isassist")) {
				DynamicObject assgrp = (DynamicObject) getModel().getValue("assgrp", index);
				if (assgrp != null) {
					Map<String, Object> newValue = new LinkedHashMap();
					String value = assgrp.getString("value");
					JSONObject valueJson = JSONObject.parseObject(value);

					DynamicObjectCollection col = maincf.getDynamicObjectCollection("assistentry");
					for (DynamicObject obj : col) {
						DynamicObject asstType = BusinessDataServiceHelper.loadSingle(obj
								.getDynamicObject("asstypeid").getLong("id"), "bd_asstacttype");

						String flexField = asstType.getString("flexfield");
						if (null != valueJson.get(flexField))
							if ((!asstType.getString("valuetype").equals("3")) && (obj.getBoolean("isdetail"))) {
								DynamicObject ass = asstType.getDynamicObject("valuesource");
								if (ass != null) {
									String num = ass.getString("number");
									MainEntityType mainType = EntityMetadataCache.getDataEntityType(num);
									// Org sources are kept only if the org is a leaf in the
									// structure view. bos_org uses the type's orgfunc id as view
									// type, "15" when it has none; bos_adminorg uses "01".
									if ((num.equals("bos_org")) || (num.equals("bos_adminorg"))) {
										QFilter fid = new QFilter("org", "=",
												Long.valueOf(valueJson.get(flexField).toString()));
										QFilter fisleaf = new QFilter("isleaf", "=", "1");
										if (num.equals("bos_org")) {
											DynamicObject orgfunc = asstType.getDynamicObject("orgfunc");
											String vt = "15";
											if (orgfunc != null) {
												vt = orgfunc.getString("id");
											}
											fid = fid.and(new QFilter("view.treetype", "=", vt));
										} else {
											fid = fid.and(new QFilter("view.treetype", "=", "01"));
										}
										if (QueryServiceHelper.exists("bos_org_structure", new QFilter[] { fid, fisleaf })) {
											newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
										}
									} else if ((num.equals("bd_admindivision"))
											|| (!mainType.getFields().containsKey("parent"))
											|| (!mainType.getFields().containsKey("isleaf"))
											|| (!StringUtils.isNotEmpty(((IDataEntityProperty) mainType
													.getFields().get("isleaf")).getAlias()))) {
										// Admin divisions, and entities without parent or isleaf
										// fields, are copied without a leaf check. Integer values
										// are widened to Long.
										if (valueJson.get(flexField) instanceof Integer)
											newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
										else
											newValue.put(flexField, valueJson.get(flexField));
									} else {
										// Other tree entities keep the value only if the record is
										// a leaf.
										QFilter fid = new QFilter("id", "=",
												Long.valueOf(valueJson.get(flexField).toString()));
										QFilter fisleaf = new QFilter("isleaf", "=", "1");
										if (QueryServiceHelper.exists(num, new QFilter[] { fid, fisleaf }))
											newValue.put(flexField,
													Long.valueOf(valueJson.get(flexField).toString()));
									}
								}
							} else {
								if (valueJson.get(flexField) instanceof Integer)
									newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
								else
									newValue.put(flexField, valueJson.get(flexField));
							}
					}
					// A new assist group id is built from the kept values and written to the panel
					// field and its flex editor.
					if (!newValue.isEmpty()) {
						long assgrpId = ReciprocalUtils.rebuildAssgrpId(newValue);
						getModel().setValue("mcfassgrp", Long.valueOf(assgrpId));
						FlexEdit flexEdit = (FlexEdit) getView().getControl("mcfassgrp");
						flexEdit.setFlexModelValue(assgrpId, 0);
					}
				}
			}
	}


	/**
	 * Recomputes the row's cash-flow amount after a debit or credit edit. With a main item it is
	 * credit minus debit, negated for an outflow item ("o") and again when localSet is on: debit
	 * 100, inflow item and localSet off give 0 - 100 = -100. Without a main item the supplementary
	 * amount is credit minus debit, negated under localSet. The current row writes the panel
	 * field, other rows the row field.
	 */
	private void changeMainAmt(IDataModel m, int index) {
		boolean localSet = Boolean.parseBoolean((String) getPageCache().get("localSet"));
		BigDecimal creditlocal;
		BigDecimal debitlocal;
		int dc;
		BigDecimal cfamt;
		if (null != m.getValue("maincfitem", index)) {
			DynamicObject maincf = (DynamicObject) m.getValue("maincfitem", index);
			dc = 1;
			if ("o".equals(maincf.getString("direction")))
				dc = -1;
			creditlocal = (BigDecimal) m.getValue("creditlocal", index);
			debitlocal = (BigDecimal) m.getValue("debitlocal", index);
			cfamt = creditlocal.subtract(debitlocal);
			if (dc == -1)
				cfamt = cfamt.negate();
			if (localSet)
				cfamt = cfamt.negate();
			if (index == m.getEntryCurrentRowIndex("entries"))
				m.setValue("maincfamt", cfamt);
			else
				m.setValue("maincfamount", cfamt, index);
		} else if (null != m.getValue("suppcfitem", index)) {
			creditlocal = (BigDecimal) m.getValue("creditlocal", index);
			debitlocal = (BigDecimal) m.getValue("debitlocal", index);
			BigDecimal suppamt = creditlocal.subtract(debitlocal);
			if (localSet)
				suppamt = suppamt.negate();
			if (index == m.getEntryCurrentRowIndex("entries"))
				m.setValue("suppcfamt", suppamt);
			else
				m.setValue("suppcfamount", suppamt, index);
		}
	}


	private void setVisableEB(DynamicObject acct, int row) {
		VoucherEditExpireDateHelper.handleExpireDate(row, acct, getModel(), getView());
	}


	/**
	 * Looks for an enabled template of the same org and book type with apply type "0" that has an
	 * entry with this description. The first match's id is cached as templateId for
	 * confirmCallBack. An empty description or no book type returns false.
	 */
	private boolean isExistTemVch(String desc) {
		if (StringUtils.isEmpty(desc)) {
			return false;
		}
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		long orgId = org.getLong("id");
		DynamicObject bookType = (DynamicObject) getModel().getValue("booktype");
		if (bookType == null) {
			return false;
		}
		long bookTypeId = bookType.getLong("id");
		QFilter fdesc = new QFilter("voucherentity.edescription", "=", desc);
		QFilter forgId = new QFilter("org", "=", Long.valueOf(orgId));
		QFilter fbookTypeId = new QFilter("bookstype", "=", Long.valueOf(bookTypeId));
		QFilter fapplytype = new QFilter("applytype", "=", "0");
		QFilter enable = new QFilter("enable", "=", Boolean.valueOf(true));

		DynamicObject template = QueryServiceHelper.queryOne("gl_templatevoucher", "id",
				new QFilter[] { forgId, fbookTypeId, fdesc, fapplytype, enable });
		if (null != template) {
			getPageCache().put("templateId", template.getString("id"));
			return true;
		}

		return false;
	}



	/**
	 * Checks each row to be deleted and cancels the event when one fails. For rows that pass it
	 * updates counts, cash flow and balances before the row goes.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if (e.getEntryProp().getName().equals("entries")) {
			boolean localSet = Boolean.parseBoolean((String) getPageCache().get("localSet"));
			int[] index = e.getRowIndexs();
			IDataModel m = getModel();

			// allowdelentry, true by default, decides whether generated (isdap) rows may be
			// deleted.
			boolean isAllowDel = SystemParamHelper.getBooleanParam("allowdelentry",
					(Long) m.getValue("org_id"), true);
			IPageCache pageCache = getPageCache();
			String jsonIdset = pageCache.get("isReciprocal_cache");
			Set<Long> ierec = new HashSet();
			if (jsonIdset != null) {
				ierec = (Set) SerializationUtils.fromJsonString(jsonIdset, Set.class);
			}
			for (int i : index) {
				VoucherEditNoticeUtils.befroeDeleteRowValidatorByNotice(getView(), e, i, getCacheManager());

				String status = (String) getModel().getValue("billstatus");
				Object val = m.getValue("entries.id", i);
				// A row without an entry id value cancels the whole deletion.
				if (val == null) {
					e.setCancel(true);
					continue;
				}
				long entryId = ((Long) val).longValue();

				// In status "B", rows that isReciprocal cached as written off cannot be deleted.
				if (("B".equals(status)) && (ierec != null) && (ierec.contains(Long.valueOf(entryId)))) {
					getView().showErrorNotification(String.format(ResManager.loadKDString(
							"第%s行分录已核销，不允许删除", "VoucherEdit_36",
							"fi-gl-formplugin", new Object[0]), new Object[] { Integer.valueOf(i + 1) }));

					e.setCancel(true);
				}
				else if ((!isAllowDel) && (((Boolean) m.getValue("isdap", i)).booleanValue())) {
					getView().showErrorNotification(ResManager.loadKDString("机制凭证生成的分录行不允许删除",
							"VoucherEdit_31", "fi-gl-formplugin", new Object[0]));

					e.setCancel(true);
				}
				else {
					if (null != m.getValue("account", i)) {
						DynamicObject account = (DynamicObject) m.getValue("account", i);
						// These counts are parsed directly, so dealCFTotal must already have
						// filled them.
						int cashCount = Integer
								.parseInt((String) getPageCache().get("cashAcctCount"));
						int plCount = Integer
								.parseInt((String) getPageCache().get("plAcctCount"));
						int nCAshNPLCount = Integer
								.parseInt((String) getPageCache().get("notCashNotPLCount"));
						if (!AccountType.isBudgetType(account.getLong("accounttype_id")))
						{
							// Removing this row leaves no cash/profit-and-loss pairing, so the cash flow info is cleared
							if (((!localSet) && (GLUtil.isCashAcct(account)) && (cashCount == 1))
									|| ((nCAshNPLCount == 1) && (!GLUtil.isCashAcct(account))
											&& (!GLUtil.isPLAcct(account)) && ((plCount == 0) || (cashCount == 0)))
									|| ((cashCount == 1) && (GLUtil.isCashAcct(account))
											&& ((plCount == 0) || (nCAshNPLCount == 0)))
									|| ((plCount == 1) && (GLUtil.isPLAcct(account))
											&& ((cashCount == 0) || (nCAshNPLCount == 0))))
							{
								hideCashFlow(true, true, i);

								// Cash flow is cleared on every row with an account, each one made
								// current in turn so its panel fields are cleared too; then the
								// old current row is restored.
								int curIndex = m.getEntryCurrentRowIndex("entries");
								for (int j = 0; j < m.getEntryRowCount("entries"); j++) {
									if (null != m.getValue("account", j)) {
										m.setEntryCurrentRowIndex("entries", j);
										clearAcctReferInfo(m, j);
									}
								}
								m.setEntryCurrentRowIndex("entries", curIndex);
							}
						}
						// The row is treated as an account change to null, which updates counts
						// and totals through collectTotalAmt.
						ChangeData acct = new ChangeData(i, m.getDataEntity(), m.getValue("account", i), null);
						collectTotalAmt(new ChangeData[] { acct });
					}
					if ((m.getValue("account", i) != null) && ((((BigDecimal) m.getValue("creditlocal", i))
							.compareTo(BigDecimal.ZERO) != 0) || (((BigDecimal) m.getValue("debitlocal", i))
									.compareTo(BigDecimal.ZERO) != 0))) {
						// The row amount is removed from the cached sum on its side: debit if
						// debitlocal is non-zero, otherwise credit.
						String dc = ((BigDecimal) m.getValue("debitlocal", i)).compareTo(BigDecimal.ZERO) != 0 ? "debit"
								: "credit";
						subAcctBalance(m, i, dc,
								((BigDecimal) m.getValue("debitlocal", i))
										.add((BigDecimal) m.getValue("creditlocal", i)));
					}

					getAspectPluginProxy()
							.fireOnDelete(new DeleteRowEventArgs(getVoucherEditView(),
									getModel().getEntryRowEntity("entries", i), i));
				}
			}
			// Preset memory for the deleted row indices is dropped.
			clearPresetCashInfo(index);
		}
	}


	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Clicks the first selected row if it has an account, clears the current-account labels
		// when no row is selected, then refreshes the uppercase total.
		if (e.getEntryProp().getName().equals("entries")) {
			EntryGrid eg = (EntryGrid) getControl("entries");

			int[] rows = eg.getSelectRows();
			if (rows.length != 0) {
				if (getModel().getValue("account", rows[0]) != null) {
					eg.entryRowClick(rows[0]);
				}
			} else {
				setLabelText("curlab", "");
				setLabelText("curbal", "");
			}
			caclSumDebitLocalAmt();
		}
	}



	/**
	 * Looks up default main (type "1") and supplementary (type "3") cash-flow items for the row's
	 * account, assist group and side, and writes them. It does nothing when localSet is on, cash
	 * flow is not permitted, copyline is running, neither panel part is shown, the row has no
	 * account or a budget account, or the same account, assgrp and side were already preset for
	 * this row index.
	 */
	private void presetCashFlowItem(IDataModel m, int index, String amtfield) {
		IPageCache cache = getPageCache();
		boolean localSet = Boolean.parseBoolean((String) cache.get("localSet"));
		if ((localSet) || (!CashFlowItemHelper.permitDesignCashflow(m)))
			return;
		if (null != cache.get("copyline"))
			return;

		if ((cache.get("isShowMain") == null) && (cache.get("isShowSupp") == null)) {
			return;
		}
		DynamicObject acctObj = (DynamicObject) m.getValue("account", index);
		if (null == acctObj) {
			return;
		}
		long assgrpId = ((Long) m.getValue("assgrp_id", index)).longValue();
		if (!firstPreset(String.valueOf(index), acctObj.getLong("id"), amtfield, assgrpId)) {
			return;
		}
		DynamicObject account = (DynamicObject) m.getValue("account", index);
		if ((account == null) || (AccountType.isBudgetType(account.getLong("accounttype_id")))) {
			return;
		}
		List<PresetCashFlowItemParam> list = new ArrayList(2);
		PresetCashFlowItemParam param = new PresetCashFlowItemParam();
		param.setAcctLongnumber(account.getString("longnumber"));
		param.setAssgrp(assgrpId);
		// Side "1" is used for debit and "-1" for credit.
		String dc = amtfield.equals("debitlocal") ? "1" : "-1";
		param.setDc(dc);
		param.setItemType("1");
		param.setAcctId(account.getLong("id"));
		list.add(param);
		PresetCashFlowItemParam param2 = new PresetCashFlowItemParam();
		param2.setAcctLongnumber(account.getString("longnumber"));
		param2.setAssgrp(assgrpId);
		param2.setDc(dc);
		param2.setItemType("3");
		param2.setAcctId(account.getLong("id"));
		list.add(param2);
		Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list,
				((DynamicObject) m.getValue("org")).getLong("id"), account.getLong("accounttable_id"));
		if (itemIds.size() != 0) {
			int selIndex = m.getEntryCurrentRowIndex("entries");
			Long mainItem = (Long) itemIds.get(param);
			Long supItem = (Long) itemIds.get(param2);
			if (cache.get("isShowMain") != null) {
				if ((mainItem != null) && (mainItem.longValue() != 0L)) {
					// The current row is written through the panel fields, which propertyChanged
					// copies into the row. Other rows get the row fields directly, with the amount
					// credit minus debit times -1 for an outflow item: credit 300 on an outflow
					// item gives (300 - 0) x (-1) = -300.
					if (selIndex == index) {
						m.setValue("maincf", mainItem);
					} else {
						m.setValue("maincfitem", mainItem, index);
						DynamicObject maincf = (DynamicObject) m.getValue("maincfitem", index);
						BigDecimal cof = BigDecimal.ONE;
						if ("o".equals(maincf.getString("direction")))
							cof = cof.negate();
						BigDecimal maincfamt = ((BigDecimal) m.getValue("creditlocal", index))
								.subtract((BigDecimal) m.getValue("debitlocal", index)).multiply(cof);
						m.setValue("maincfamount", maincfamt, index);
					}
				}
				// The supplementary item is preset only when a main item is set; its row amount is
				// debit minus credit.
				if ((m.getValue("maincf", index) != null) && (cache.get("isShowSupp") != null) && (supItem != null)
						&& (supItem.longValue() != 0L)) {
					if (selIndex == index) {
						m.setValue("suppcf", supItem);
					} else {
						m.setValue("suppcfitem", supItem, index);
						BigDecimal suppamt = ((BigDecimal) m.getValue("debitlocal", index))
								.subtract((BigDecimal) m.getValue("creditlocal", index));
						m.setValue("suppcfamount", suppamt, index);
					}
				}
			} else if (cache.get("isShowSupp") != null) {
				if ((supItem != null) && (supItem.longValue() != 0L)) {
					if (selIndex == index) {
						m.setValue("suppcf", supItem);
					} else {
						m.setValue("suppcfitem", supItem, index);
						BigDecimal suppamt = ((BigDecimal) m.getValue("debitlocal", index))
								.subtract((BigDecimal) m.getValue("creditlocal", index));
						m.setValue("suppcfamount", suppamt, index);
					}
				}
			}
		}
		// The preset is remembered even when no item was found, so the same combination is not
		// looked up again.
		cachePresetInfo(String.valueOf(index), account.getLong("id"), amtfield, assgrpId);
	}


    private void clearPresetCashInfo() {
        getPageCache().remove("presetmap");
    }


    /**
     * Drops remembered presets for the given row indices. Nothing happens when presetmap is
     * absent.
     */
    private void clearPresetCashInfo(int[] index ) {

        String presetMap = getPageCache().get("presetmap");
        if(null == presetMap){
            return;
        }
        Map<String, String> map = SerializationUtils.fromJsonString(presetMap, Map.class);
        for(int i : index){
            map.remove(String.valueOf(i));
        }
        getPageCache().put("presetmap",SerializationUtils.toJsonString(map));

    }


    /**
     * Stores acctId-assgrpId-amtfield per row index, e.g. row "2" maps to "123-0-debitlocal".
     */
    private void cachePresetInfo(String index,long acctId,String amtfield,long assgrpId){
        String presetMap = getPageCache().get("presetmap");
        Map<String,String> map;
        if(StringUtils.isNotBlank(presetMap)){
            map = SerializationUtils.fromJsonString(presetMap,Map.class);
        }else{
            map = new HashMap<>();
        }

        map.put(index,acctId + "-" + assgrpId + "-" + amtfield);
        getPageCache().put("presetmap",SerializationUtils.toJsonString(map));

    }

    /**
     * Returns true when this row has no remembered preset or when the remembered key differs
     * (compared ignoring case).
     */
    private boolean firstPreset(String index , long acctId , String amtField,long assgrpId){
        String presetMap = getPageCache().get("presetmap");
        if(presetMap == null){
            return true;
        }else{
            Map<String,String> map = SerializationUtils.fromJsonString(presetMap,Map.class);

            if(map.get(index)==null){
                return true;
            }else{
                String str = map.get(index);

                String key = acctId+"-"+assgrpId+"-"+amtField;

                return !str.equalsIgnoreCase(key);

            }

        }

    }


    /**
     * Replaces all rows with blank ones, keeping the row count, or 8 rows when there were none.
     * Used after a book type change.
     */
    private void clearAcct() {
        IDataModel m = getModel();
        DynamicObjectCollection col = m.getEntryEntity("entries");
        int size = col.isEmpty() ? 8 : col.size();
        m.deleteEntryData("entries");
        m.batchCreateNewEntryRow("entries", size);
    }


    /**
     * Quantity columns are visible when any row's account uses quantity, and always hidden for
     * source type "2".
     */
    private void setVisiblePQM(){
        IDataModel m = getModel();
        boolean isShow = false;
        DynamicObjectCollection collection = m.getEntryEntity("entries");
        for (DynamicObject dyo :collection){
            if(dyo.getDynamicObject("account") != null &&dyo.getDynamicObject("account").getBoolean("isqty")){
                isShow = true;
                break;
            }
        }
        if(!m.getValue("sourcetype").equals("2"))
            getView().setVisible(isShow, new String[]{"measureunit", "price", "quantity"});
        else
            getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});

    }


    /**
     * 数量、单价、原币、汇率 联动计算，金额表头联动计算，金额行联动计算
     */
    private void changedLinkDeal(String sel, ChangeData[] data){
        //若为查看状态，则不允许联动计算
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        //判别上游单据，若为汇兑单，原币+汇率不允许联动互算
        DynamicObject sourceBillType = (DynamicObject) getModel().getValue("sourcebilltype");
        // Linking runs only outside view mode, and is skipped when the source bill type's app is
        // gl_adjustexchangerate.
        DynamicObject adjustRate = (sourceBillType==null) ? null : sourceBillType.getDynamicObject("bizappid");
        if(OperationStatus.VIEW.getValue() != operationStatus.getValue() && (adjustRate == null || !"gl_adjustexchangerate".equals(adjustRate.getDataEntityType().getName()))){
            switch(sel){
                case "debitlocal":
                    changedDr(data);
                    break;
                case "creditlocal":
                    changedCr(data);
                    break;
                case "oriamount":
                    changedOri(data);
                    break;
                case "currency":
                    changedCurrency(data);
                    break;
                case "localrate":
                    changedRate(data);
                    break;
                default:
                    break;
            }
            return;
        }
    }


    /**
     * After a debit edit: a non-zero debit clears the credit side, moves the original amount to
     * debitori and sets direction 1. A zero debit moves the original to the credit side with
     * direction -1.
     */
    private void changedDr(ChangeData[] data){

        BigDecimal drLoc = (BigDecimal)data[0].getNewValue();
        IDataModel model = getModel();
        int curIndex = data[0].getRowIndex();

        if(drLoc!=null && drLoc.compareTo(BigDecimal.ZERO) !=0){
            //本位币不为0
            model.setValue("creditlocal", BigDecimal.ZERO, curIndex);
            model.setValue("debitori",model.getValue("oriamount", curIndex),curIndex);
            model.setValue("creditori", BigDecimal.ZERO,curIndex);
            model.setValue("entrydc","1",curIndex);
        }else{
            model.setValue("creditori",model.getValue("oriamount", curIndex), curIndex);
            model.setValue("debitori", BigDecimal.ZERO,curIndex);
            model.setValue("entrydc","-1", curIndex);
        }

        // Local-currency rows need no rate link: dealEntryAmount sets rate 1 and copies the amount
        // to the original side.
        if(isEqLocalCur(curIndex)){
            //本币行，不需要汇率联动

            BigDecimal crLoc = (BigDecimal)getModel().getValue("creditlocal", curIndex);
            //借方有值或贷方为空时处理分录金额
            if((drLoc!=null && drLoc.compareTo(BigDecimal.ZERO) !=0) ||
                    (crLoc==null || crLoc.compareTo(BigDecimal.ZERO) ==0)){
                dealEntryAmount(data, "debitori", "1");
            }
        }else{
            // Foreign-currency rows consult the row's change state and the oriraterecalrule
            // parameter.
            int field = (int)getChangeField(getOriRateKey(curIndex));

            DynamicObject argsSetting = getVoucherArgsSetting();
            String oriRateReCalRule = argsSetting.getString("oriraterecalrule");

            String sourceType = (String)getModel().getValue("sourcetype");

            //触发字段：联动字段也“原币”“汇率”反算
            //本位币金额：A，原币金额：B，汇率：C
            BigDecimal rate =(BigDecimal)model.getValue("localrate", curIndex);
            BigDecimal oriAmo =(BigDecimal)model.getValue("oriamount", curIndex);

            //依据凭证处理参数-原币汇率反算规则，判断是反算原币还是反算汇率
            if(OriRateReCalRuleEnum.RE_CAL_ORI.getValue().equals(oriRateReCalRule) && (!"2".equals(sourceType))){
                //原币已被锁定且不为0时恢复自由状态，否则在汇率不为0时从金额反算原币
                if(5 != field && -1 != field && oriAmo.compareTo(BigDecimal.ZERO)!=0){
                    setChangeField(getOriRateKey(curIndex),5);
                }else if(drLoc!=null && drLoc.compareTo(BigDecimal.ZERO)!=0 && rate.compareTo(BigDecimal.ZERO)!=0){

                    DynamicObject oriCurrency = (DynamicObject) model.getValue("currency",curIndex);
                    int amtPrecision = oriCurrency.getInt("amtprecision");

                    RateType rateType = getValueGetter().getRateType(curIndex);
                    // Back-calculates the original amount from the rate and the new debit at the
                    // currency's precision; debit 700 at rate 7 gives 100. State 4 is set before
                    // the write so changedOri knows the value was derived, and set back to 5 when
                    // the result equals the current amount.
                    BigDecimal newOriAmo = rateType.getRateCalculator().calOriAmount(rate,drLoc,amtPrecision);

                    //先标记为反算状态，反算结果与原币相同时恢复自由状态
                    setChangeField(getOriRateKey(curIndex),4);
                    if(newOriAmo.compareTo(oriAmo) == 0){
                        setChangeField(getOriRateKey(curIndex),5);
                    }else{
                        model.setValue("oriamount",newOriAmo,curIndex);
                    }
                }
            }else if(OriRateReCalRuleEnum.RE_CAL_RATE.getValue().equals(oriRateReCalRule)){
                //用A+B反算C；汇率已被锁定且不为0时恢复自由状态
                if(5 != field && -1 != field && rate.compareTo(BigDecimal.ZERO)!=0 ){
                    setChangeField(getOriRateKey(curIndex),5);
                }else if(drLoc!=null && drLoc.compareTo(BigDecimal.ZERO)!=0 && oriAmo.compareTo(BigDecimal.ZERO)!=0){

                    int precison = getPrecision(curIndex);

                    RateType rateType = getValueGetter().getRateType(curIndex);
                    // The rate is computed from the two amounts at the rate table's precision,
                    // e.g. original 100 and debit 700 give 7. Only a rate that differs is written.
                    BigDecimal newRate = rateType.getRateCalculator().calRate(oriAmo,drLoc,precison);

                    if(newRate.compareTo(rate)!=0 ){
                        setChangeField(getOriRateKey(curIndex), 4);
                        model.setValue("localrate", newRate,curIndex);
                    }
                    else{
                        //防止字段锁死，恢复自由状态
                        setChangeField(getOriRateKey(curIndex),5);
                    }
                }
            }else{
                //以上两种规则都不满足，不需要进行金额联动计算
                setChangeField(getOriRateKey(curIndex),5);
            }
        }
    }


    /**
     * Per-row key for the original/rate state in the changefield cache, e.g. "ori_rate_3".
     */
    private String getOriRateKey(int curIndex) {
        return "ori_rate_" + curIndex;
    }


    /**
     * Per-row key for the quantity/price state, e.g. "qty_price_3".
     */
    private String getQtyPriceKey(int curIndex) {
        return "qty_price_" + curIndex;
    }


    /**
     * Mirror of changedDr for the credit side. Unlike changedDr, a zero credit does not move
     * anything to the debit side.
     */
    private void changedCr(ChangeData[] data){
        BigDecimal crLoc = (BigDecimal)data[0].getNewValue();
        IDataModel model = getModel();
        int curIndex = data[0].getRowIndex();

        if(crLoc!= null && crLoc.compareTo(BigDecimal.ZERO)!=0){
            model.setValue("debitlocal", BigDecimal.ZERO, curIndex);
            model.setValue("creditori", model.getValue("oriamount", curIndex), curIndex);
            model.setValue("debitori", BigDecimal.ZERO,curIndex);
            model.setValue("entrydc","-1", curIndex);
        }
        if(isEqLocalCur(curIndex)){
            BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", curIndex);
            if((crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0) ||
                    (drLoc==null || drLoc.compareTo(BigDecimal.ZERO) ==0)){
                dealEntryAmount(data, "creditori", "-1");
            }
        }else{

            int field = (int)getChangeField(getOriRateKey(curIndex));

            DynamicObject argsSetting = getVoucherArgsSetting();
            String oriRateReCalRule = argsSetting.getString("oriraterecalrule");
            String sourceType = (String)getModel().getValue("sourcetype");

            //触发字段：联动字段也“原币”“汇率”反算
            //本位币金额：A，原币金额：B，汇率：C
            BigDecimal rate =(BigDecimal)model.getValue("localrate", curIndex);
            BigDecimal oriAmo =(BigDecimal)model.getValue("oriamount", curIndex);

            if(OriRateReCalRuleEnum.RE_CAL_ORI.getValue().equals(oriRateReCalRule) && (!"2".equals(sourceType))){
                //原币已被锁定且不为0时恢复自由状态，否则在汇率不为0时从金额反算原币
                if(5 != field && -1 != field && oriAmo.compareTo(BigDecimal.ZERO)!=0){
                    setChangeField(getOriRateKey(curIndex),5);
                }else if(crLoc!=null && crLoc.compareTo(BigDecimal.ZERO) !=0 && rate.compareTo(BigDecimal.ZERO) !=0){

                    DynamicObject oriCurrency = (DynamicObject) model.getValue("currency",curIndex);
                    int amtPrecision = oriCurrency.getInt("amtprecision");

                    RateType rateType = getValueGetter().getRateType(curIndex);
                    BigDecimal newOriAmo = rateType.getRateCalculator().calOriAmount(rate,crLoc,amtPrecision);

                    //先标记为反算状态，反算结果与原币相同时恢复自由状态
                    setChangeField(getOriRateKey(curIndex),4);
                    if(newOriAmo.compareTo(oriAmo) == 0){
                        setChangeField(getOriRateKey(curIndex),5);
                    }else{
                        model.setValue("oriamount",newOriAmo,curIndex);
                    }
                }
            }else if(OriRateReCalRuleEnum.RE_CAL_RATE.getValue().equals(oriRateReCalRule)){
                //用A+B反算C；汇率已被锁定且不为0时恢复自由状态
                if(5 != field && -1 != field && rate.compareTo(BigDecimal.ZERO)!=0){
                    setChangeField(getOriRateKey(curIndex),5);
                }else if(crLoc!=null && crLoc.compareTo(BigDecimal.ZERO)!=0 && oriAmo.compareTo(BigDecimal.ZERO)!=0){

                    int precison = getPrecision(curIndex);

                    RateType rateType = getValueGetter().getRateType(curIndex);
                    BigDecimal newRate = rateType.getRateCalculator().calRate(oriAmo,crLoc,precison);

                    if(newRate.compareTo(rate)!=0 ){
                        setChangeField(getOriRateKey(curIndex),4);
                        model.setValue("localrate", newRate,curIndex);
                    }
                    else{
                        //防止字段锁死，恢复自由状态
                        setChangeField(getOriRateKey(curIndex),5);
                    }
                }
            }else{
                //以上两种规则都不满足，不需要进行金额联动计算
                setChangeField(getOriRateKey(curIndex),5);
            }
        }

    }


    /**
     * After an original-amount edit: marks state 2, back-calculates price or quantity according to
     * qtypricerecalrule, then either just moves the amount to the filled side (when the original
     * was itself derived, state 4) or recomputes local amounts through dealLink.
     */
    private void changedOri(ChangeData[] data){
        IDataModel m = getModel();
        int rowInt = data[0].getRowIndex();

        //原币-原币处理
        int oriRateChangeField = (int) getChangeField(getOriRateKey(rowInt));
        setChangeField(getOriRateKey(rowInt), 2);
        BigDecimal drLoc = (BigDecimal) m.getValue("debitlocal", rowInt);
        BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", rowInt);

        BigDecimal oriAmo = (BigDecimal)data[0].getNewValue();
        BigDecimal rateVal = (BigDecimal)m.getValue("localrate", rowInt);


        //数量-单价处理
        int field = (int)getChangeField(getQtyPriceKey(rowInt));
        //依据凭证处理参数-数量单价反算规则，判断反算单价还是反算数量
        DynamicObject argsSetting = getVoucherArgsSetting();
        String qtyPriceReCalRule = argsSetting.getString("qtypricerecalrule");
        BigDecimal price = (BigDecimal) m.getValue("price", rowInt);
        BigDecimal quantity = (BigDecimal) m.getValue("quantity", rowInt);
        /*
         * 三个字段数量-单价-原币
         * 单价 = 原币 / 数量
         * 数量 = 原币 / 单价
         */
        /* 数量单价处理规则 start */
        if(QtyPriceReCalRuleEnum.RE_CAL_PRICE.getValue().equals(qtyPriceReCalRule)){
            // Price = original / quantity at the currency's price precision, half up, e.g. 10.00 /
            // 3 = 3.33 at two places. It is done when the row is free or has no price, and state 2
            // is stored so the price edit does not recompute the original.
            if(field == 5 || field == -1 || price.compareTo(BigDecimal.ZERO)==0){
                if(quantity != null && quantity.compareTo(BigDecimal.ZERO)!=0 && oriAmo.compareTo(BigDecimal.ZERO)!=0){
                    int scale = ((DynamicObject) m.getValue("currency", rowInt)).getInt("priceprecision");
                    price = oriAmo.divide(quantity,scale, BigDecimal.ROUND_HALF_UP);
                    setChangeField(getQtyPriceKey(rowInt), 2);
                    m.setValue("price",price,rowInt);
                }
            }else{
                setChangeField(getQtyPriceKey(rowInt), 5);
            }
        }else if(QtyPriceReCalRuleEnum.RE_CAL_QTY.getValue().equals(qtyPriceReCalRule)){
            if(field == 5 || field == -1 || quantity.compareTo(BigDecimal.ZERO)==0){
                if(price != null && price.compareTo(BigDecimal.ZERO)!= 0 && oriAmo.compareTo(BigDecimal.ZERO)!=0){
                    DynamicObject unit = (DynamicObject) m.getValue("measureunit", rowInt);
                    String precisionAccount = unit.getString("precisionaccount");
                    int precision = unit.getInt("precision");
                    // Quantity = original / price at the unit's precision, rounded according to
                    // the unit's precisionaccount.
                    quantity = oriAmo.divide(price,precision, transPrecisionProcessing(precisionAccount));
                    setChangeField(getQtyPriceKey(rowInt), 2);
                    m.setValue("quantity",quantity,rowInt);
                }
            }else{
                setChangeField(getQtyPriceKey(rowInt), 5);
            }
        }else{
            //都不触发 自由状态
            setChangeField(getQtyPriceKey(rowInt), 5);
        }
        /* 数量单价处理规则 end */

        if(oriRateChangeField == 4){
            // State 4 means the original came from a debit or credit edit, so only debitori or
            // creditori follow and no local amount is recomputed.
            setChangeField(getOriRateKey(rowInt), 5);
            // 如果汇率已经反算过，将原币带到借方或贷方原币中

            BigDecimal drOri = (BigDecimal)getModel().getValue("debitori",rowInt);
            if(drLoc.compareTo(BigDecimal.ZERO)!=0){
                getModel().setValue("debitori",oriAmo,rowInt);
                getModel().setValue("creditori",null,rowInt);
            }
            else{
                getModel().setValue("creditori",oriAmo,rowInt);
                getModel().setValue("debitori",null,rowInt);
            }
        }else{
            dealLink(rowInt, crLoc, oriAmo, rateVal);
        }

    }


    /**
     * A rate that was itself back-calculated (state 4) only resets the state. Otherwise the rate
     * is rounded to the table precision if needed and the local amount is recomputed from the
     * original amount.
     */
    private void changedRate(ChangeData[] data){
        int rowInt = data[0].getRowIndex();

        int field = (int)getChangeField(getOriRateKey(rowInt));

        //标记为汇率修改状态
        setChangeField(getOriRateKey(rowInt), 3);
        if(4 == field){
            setChangeField(getOriRateKey(rowInt), 5);
            return;
        }
        BigDecimal crLoc = (BigDecimal) getModel().getValue("creditlocal", rowInt);
        BigDecimal rateVal = (BigDecimal)data[0].getNewValue();
        int precision = getPrecision(rowInt);
        // Half-up rounding to the table precision, e.g. 7.123456 at 4 places becomes 7.1235 and is
        // written back.
        if(rateVal.compareTo(rateVal.setScale(precision, BigDecimal.ROUND_HALF_UP))!= 0){
            rateVal = rateVal.setScale(precision,BigDecimal.ROUND_HALF_UP);
            getModel().setValue("localrate",rateVal,rowInt);
        }
        //取当前原币金额重算本位币
        BigDecimal oriAmo = (BigDecimal)getModel().getValue("oriamount",rowInt);
        dealLink(rowInt, crLoc, oriAmo, rateVal);
    }


    /**
     * A foreign currency shows the currency columns, enables the rate, and takes the previous
     * row's non-zero rate when rate autofill is on, otherwise fetches one. The local currency sets
     * rate 1 and locks it.
     */
    private void changedCurrency(ChangeData[] data){
        int rowIndex = data[0].getRowIndex();
        if(!isEqLocalCur(rowIndex)){
            visibleAndWidth(true,1,"currency","oriamount","localrate","ratetype");
            getView().setEnable(true, rowIndex, "localrate");

            //若配置了自动带出汇率，则沿用上一行非零汇率，否则重新获取汇率
            DynamicObject autoFillSetting = getAutoFillSetting();
            boolean isAutoFill = autoFillSetting.getBoolean("localrate");
            BigDecimal rateBig;
            if(isAutoFill && rowIndex !=0){
                BigDecimal preRate = (BigDecimal) getModel().getValue("localrate", rowIndex - 1);
                if(BigDecimal.ZERO.compareTo(preRate)!=0){
                    rateBig = preRate;
                } else {
                    rateBig = rateManager.fetchRowRate(getVoucherEditView(),rowIndex);
                }
            } else {
                rateBig = rateManager.fetchRowRate(getVoucherEditView(),rowIndex);
            }
            getModel().setValue("localrate",rateBig,rowIndex);

        }else{
            getModel().setValue("localrate",new BigDecimal("1"),rowIndex);
            getView().setEnable(false, rowIndex, "localrate");
        }
    }


    /**
     * Replacing an account clears unit, quantity and price. Accounts that use currencies enable
     * currency (the rate stays locked for local currency) and show the currency columns; other
     * accounts lock currency and rate.
     */
    private void changedAcct(ChangeData[] data){
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();

        if(data[0].getOldValue()!=null){
            IDataModel m = getModel();
            m.setValue("measureunit",null, rowInt);
            m.setValue("quantity",0,rowInt);
            m.setValue("price",0,rowInt);
        }
        if(account != null && !"nocurrency".equals(account.getString("acctcurrency"))){
            getView().setEnable(true, rowInt, "currency");
            if(isEqLocalCur(rowInt)){
                getView().setEnable(false, rowInt, "localrate");
            }
            visibleAndWidth(true,1,"oriamount", "localrate","currency","ratetype");
        }else{
            getView().setEnable(false, rowInt, "currency", "localrate");
        }
    }


    /**
     * Maps the unit's precisionaccount to a BigDecimal rounding mode: "2" rounds down, "3" rounds
     * up, anything else rounds half up.
     */
    private int transPrecisionProcessing(String precisionAccount) {
        switch (precisionAccount){
            case "2":
                return BigDecimal.ROUND_DOWN;
            case "3":
                return BigDecimal.ROUND_UP;
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }


    /**
     * Quantity accounts get their default unit, other accounts none. Price and quantity are
     * cleared in both cases.
     */
    private void setMeasureunit(DynamicObject account, int rowInt) {
        if(account!=null && account.getBoolean("isqty")){
            getModel().setValue("measureunit",account.get("measureunit.id"),rowInt);
            getModel().setValue("price",null,rowInt);
            getModel().setValue("quantity",null,rowInt);
        }else{
            getModel().setValue("measureunit",null,rowInt);
            getModel().setValue("price",null,rowInt);
            getModel().setValue("quantity",null,rowInt);
        }
    }


    /**
     * A row without a currency counts as local currency.
     */
    public boolean isEqLocalCur(int rowInt){

        DynamicObject curLoc = (DynamicObject)getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject)getModel().getValue("currency",rowInt);

        if(curreny == null){
            return true;
        }
        if(curLoc!=null && curLoc.getLong("id")==curreny.getLong("id")){
            return true;
        }
        return false;
    }


    /**
     * Derives local amounts from the original amount and the rate. With rate 0 only the original
     * is placed on the side that holds a local amount. Otherwise the credit side is used when
     * credit local is non-zero, or when only a credit original exists. An otherwise empty row with
     * an original amount gets creditori, and its calculated local amount is then written to
     * debitlocal. The calculator is asked for 8 decimal places.
     */
    public void dealLink(int rowInt, BigDecimal crLoc, BigDecimal oriAmo, BigDecimal rateVal) {
        BigDecimal crOri = (BigDecimal) getModel().getValue("creditori", rowInt);
        BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", rowInt);
        if (rateVal.signum() == 0) {
            if (drLoc.signum() != 0) {
                getModel().setValue("debitori", oriAmo, rowInt);
                getModel().setValue("creditori", BigDecimal.ZERO, rowInt);
            }else{
                getModel().setValue("creditori", oriAmo, rowInt);
                getModel().setValue("debitori", BigDecimal.ZERO, rowInt);
            }
        } else {
            RateType rateType = getValueGetter().getRateType(rowInt);
            IRateCalculator rateCalculator = rateType.getRateCalculator();
            if (crLoc.compareTo(BigDecimal.ZERO) != 0 || (crOri.compareTo(BigDecimal.ZERO) != 0 && drLoc.compareTo(BigDecimal.ZERO) == 0)) {
                // 固定原币，计算本币
                BigDecimal crLocNew = rateCalculator.calLocAmount(rateVal, oriAmo, 8);
                ChangeData crLocData = new ChangeData(rowInt, getModel().getDataEntity(), crLoc, crLocNew);
                getModel().setValue("creditori", oriAmo, rowInt);
                getModel().setValue("debitori", null, rowInt);
                valEntryAmount(new ChangeData[]{crLocData}, "creditlocal");
            } else {
                if (oriAmo.compareTo(BigDecimal.ZERO)!=0 && crLoc.compareTo(BigDecimal.ZERO) == 0 && drLoc.compareTo(BigDecimal.ZERO) == 0) {
                    getModel().setValue("creditori", oriAmo, rowInt);
                    getModel().setValue("debitori", null, rowInt);
                }else{
                    // 固定原币，计算本币
                    getModel().setValue("debitori", oriAmo, rowInt);
                    getModel().setValue("creditori", null, rowInt);
                }
                BigDecimal drLocOld = (BigDecimal) getModel().getValue("debitlocal", rowInt);
                BigDecimal drLocNew = rateCalculator.calLocAmount(rateVal, oriAmo, 8);
                ChangeData drLocData = new ChangeData(rowInt, getModel().getDataEntity(), drLocOld, drLocNew);
                valEntryAmount(new ChangeData[]{drLocData}, "debitlocal");
            }
        }
    }


    /**
     * Rate precision from the book's exchange-rate table, the row and local currencies and the
     * booked date. Missing objects pass 0.
     */
    private int getPrecision(int rowIndex){
        DynamicObject bookDyn = (DynamicObject)getModel().getValue("book");
        DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
        DynamicObject oriCur  = (DynamicObject)getModel().getValue("currency",rowIndex);
        DynamicObject curLoc = (DynamicObject)getModel().getValue("localcur");

        return GLUtil.getRatePrecision(exrateTableDyn == null ? 0L : exrateTableDyn.getLong("id"),oriCur == null ? 0L : oriCur.getLong("id")
                ,curLoc == null ? 0L : curLoc.getLong("id") , (Date) getModel().getValue("bookeddate"));
    }


    /**
     * Exchange rate for the row from the book's table, dated by the business date when
     * ratebybizdate is on, otherwise by the booked date. Without a book it warns and returns 0.
     */
    public BigDecimal getRateTable(int rowInt) {
        DynamicObject bookDyn = (DynamicObject) this.getModel().getValue("book");
        if (bookDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("核算主体所在核算体系中的账簿不能为空！", "VoucherEdit_32", "fi-gl-formplugin", new Object[0]));
            return new BigDecimal("0");
        }
        DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency", rowInt);
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        boolean rateBizdate = rateBizdate();
        return GLUtil.getExchangeRate(exrateTableDyn == null ? 0 : exrateTableDyn.getLong("id"),
                oriCur == null ? 0 : oriCur.getLong("id"),
                curLoc == null ? 0 : curLoc.getLong("id"),
                rateBizdate ? (Date) this.getModel().getValue("bizdate") : (Date) this.getModel().getValue("bookeddate"));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every form operation is marked as an edit action; then save, submit, audit/check and
        // copy get their checks. Setting cancel stops the operation.
        super.beforeDoOperation(args);
        IDataModel dataModel = this.getModel();
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            formOp.getOption().setVariableValue("edit_action", Boolean.TRUE.toString());
            VoucherOpOption.setEditAction(Boolean.TRUE);
            String operateKey = formOp.getOperateKey();
            switch (operateKey) {
                case "save": {
                    // 保存前校验
                    if (dataModel.getValue("book") == null) {
                        // Save keeps checking even without a book, so all messages are collected.
                        this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息",
                                "VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    // 校验辅助核算项，科目是否受控、非法核算项
                    // 受控逻辑只考虑脏【修改、复制、新增】
                    DynamicObjectCollection entries = dataModel.getEntryEntity("entries");
                    List<String> entryErrorMsgList = new ArrayList<>(entries.size());
                    Map<Integer, Long> seqAccountMap = new HashMap<>(entries.size());
                    for (DynamicObject entry : entries) {
                        DynamicObject accountDynObj = entry.getDynamicObject("account");
                        if (accountDynObj == null) {
                            continue;
                        }
                        // 脏度 包含 新增、删除、修改；修改、新增一定是脏度
                        Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
                        // 标志位 判断科目是否被修改
                        AtomicBoolean isAccountChanged = new AtomicBoolean(false);
                        // Any changed property whose name starts with "account" counts as an
                        // account change for the row.
                        bizChangedProperties.forEach(x -> {
                            if (x.getName().startsWith("account")) {
                                isAccountChanged.set(true);
                            }
                        });
                        int seq = entry.getInt("seq");
                        if (isAccountChanged.get()) {
                            seqAccountMap.put(seq, accountDynObj.getLong("id"));
                            // 校验科目是否受控
                            if (!accountDynObj.getBoolean("ismanual") && !"b".equals(this.getValueGetter().getSourceType())) {
                                // Non-manual accounts may only be chosen on source type "b"
                                // vouchers.
                                entryErrorMsgList.add(String.format(
                                        ResManager.loadKDString("第%d行分录的科目%s不支持手工录入，请重新选择。",
                                                "VoucherEdit_59", "fi-gl-formplugin", new Object[0]),
                                        seq, accountDynObj.getString("number")));
                                continue;
                            }
                        }
                        // An assist group on an account without assists aborts the save with an
                        // exception.
                        if (!accountDynObj.getBoolean("isassist") && null != entry.getDynamicObject("assgrp")) {
                            throw new KDBizException(String.format(
                                    // 第%s行存在核算维度错误数据，请联系系统管理员。
                                    ResManager.loadKDString("第%s行存在核算维度错误数据，请联系系统管理员。",
                                            "VoucherEdit_56", "fi-gl-formplugin", new Object[0]),
                                    entry.getString("seq")));
                        }
                        // 校验受控、非法核算项 END

                    }
                    // 校验科目在当前组织是否可用
                    if (!seqAccountMap.isEmpty()) {
                        Collection<Long> accountIds = seqAccountMap.values();
                        QFilter idFilter = new QFilter("id", "in", accountIds);
                        // Changed accounts must still be usable in the current org, account table
                        // and period.
                        Set<Long> accountIdSet = AccountUtils.getAccountIdSet(this.getValueGetter().getOrgId(),
                                this.getValueGetter().getAccountTableId(), this.getValueGetter().getPeriodId(), Boolean.TRUE, idFilter);
                        seqAccountMap.forEach((k, v) -> {
                            if (!accountIdSet.contains(v)) {
                                entryErrorMsgList.add(String.format(
                                        ResManager.loadKDString("第%d行分录的科目当前组织不可用。",
                                                "VoucherEdit_64", "fi-gl-formplugin", new Object[0]),
                                        k));
                            }
                        });
                    }
                    // Flex value errors are added, and all errors are shown as one message joined
                    // with ";".
                    Optional<List<String>> checkResult = VoucherEditFlexValueChecker.check(this.getVoucherEditView());
                    checkResult.ifPresent(entryErrorMsgList::addAll);
                    if (!entryErrorMsgList.isEmpty()) {
                        this.getView().showErrorNotification(String.join(";", entryErrorMsgList.toArray(new String[0])));
                        args.setCancel(true);
                    }
                    break;
                }
                case "submit": {
                    // Marks the submit so that code-rule handling knows it comes from this
                    // operation.
                    formOp.getOption().setVariableValue("action_code_rule_op", Boolean.TRUE.toString());
                    if (dataModel.getValue("book") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息",
                                "VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    // 来源类型为 1、2 的凭证不检查原币与汇率
                    boolean noCheckOriAmount = "2".equals(
                            dataModel.getValue("sourcetype")) || "1".equals(dataModel.getValue("sourcetype"));

                    boolean ignoreQPAConsistent = SystemParamHelper.getBooleanParam(
                            "ignoreqpaconsistent", this.getValueGetter().getOrgId(), false);
                    boolean wfFlag = Boolean.parseBoolean((String) formOp.getOption().getVariables().get("wfAssignNextAllowPerson"));
                    // A confirmed warning (yes_submit), a workflow assignment or the ignorewarn
                    // option skip all checks once. yes_submit is reset so the next submit is
                    // checked again.
                    if ("yes".equals(this.getPageCache().get("yes_submit")) || wfFlag || Boolean.parseBoolean(formOp.getOption().getVariableValue("ignorewarn", Boolean.FALSE.toString()))) {
                        this.getPageCache().put("yes_submit", "no");
                        break;
                    }
                    // 校验本位币要存在
                    DynamicObject localCur = (DynamicObject) dataModel.getValue("localcur");
                    if (null == localCur) {
                        this.getView().showTipNotification(ResManager.loadKDString("该凭证没有设置本位币信息，请检查",
                                "VoucherEdit_34", "fi-gl-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    int amtprecision = localCur.getInt("amtprecision");
                    long localCurId = localCur.getLong("id");
                    StringBuilder warningMsg = new StringBuilder();

                    DynamicObjectCollection entries = dataModel.getEntryEntity("entries");
                    // 申明初始容量，减少扩容的时间
                    List<Long> changedEntryIdList = new ArrayList<>(entries.size());
                    List<Long> changedAcEntryIdList = new ArrayList<>(entries.size());
                    List<String> entryErrorMsgList = new ArrayList<>(entries.size());
                    Map<Integer, Long> seqAccountMap = new HashMap<>(entries.size());
                    for (DynamicObject entry : entries) {
                        int seq = entry.getInt("seq");
                        DynamicObject account = entry.getDynamicObject("account");
                        if (account == null) {
                            continue;
                        }
                        // 脏度 包含 新增、删除、修改；修改、新增一定是脏度
                        Iterable<IDataEntityProperty> bizChangedProperties = entry.getDataEntityState().getBizChangedProperties();
                        // 标志位 判断科目是否被修改
                        AtomicBoolean isAccountChanged = new AtomicBoolean(false);
                        bizChangedProperties.forEach(x -> {
                            if (x.getName().startsWith("account")) {
                                isAccountChanged.set(true);
                            }
                        });
                        if (isAccountChanged.get()) {
                            seqAccountMap.put(seq, account.getLong("id"));
                            // 校验科目是否受控
                            if (!account.getBoolean("ismanual") && !"b".equals(this.getValueGetter().getSourceType())) {
                                entryErrorMsgList.add(String.format(
                                        ResManager.loadKDString("第%d行分录的科目%s不支持手工录入，请重新选择。",
                                                "VoucherEdit_59", "fi-gl-formplugin", new Object[0]),
                                        seq, account.getString("number")));
                                continue;
                            }
                        }
                        // 收集已修改且有效（id>0）的分录
                        if (entry.getDataEntityState().isBizChanged()) {
                            // Changed saved entries (id > 0) are collected for the notice checks;
                            // those with accheck accounts are also listed separately.
                            long entryId = entry.getLong("id");
                            if (entryId > 0) {
                                changedEntryIdList.add(entryId);
                                if (account.getBoolean("accheck")) {
                                    changedAcEntryIdList.add(entryId);
                                }
                            }
                        }
                        BigDecimal oriAmount = entry.getBigDecimal("creditori").add(entry.getBigDecimal("debitori"));
                        DynamicObject currency = entry.getDynamicObject("currency");
                        // A row without a currency aborts the submit at once.
                        if (currency == null) {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("第%d行分录币别为空，请录入币别。",
                                            "VoucherEdit_35", "fi-gl-formplugin", new Object[0]),
                                    seq));
                            args.setCancel(true);
                            return;
                        }
                        int curPrecision = currency.getInt("amtprecision");
                        if (!noCheckOriAmount) {
                            BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
                            BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
                            BigDecimal localRate = entry.getBigDecimal("localrate");
                            RateType rateType = RateType.getRateType(entry.getString("ratetype"));
                            long curId = currency.getLong("id");
                            // 币别不是本位币
                            if (curId != localCurId) {
                                // The precision for the rate test is the number of decimals in the
                                // rate, or 4 for a whole number, e.g. 6.85 gives 2 and 7.00 gives
                                // 4.
                                String rateStr = localRate.stripTrailingZeros().toPlainString();
                                int ratePer;
                                if (!rateStr.contains(".")) {
                                    ratePer = 4;
                                } else {
                                    String rateSub = rateStr.substring(rateStr.indexOf(".") + 1);
                                    ratePer = rateSub.length();
                                }
                                IRateCalculator rateCalculator = rateType.getRateCalculator();
                                BigDecimal locAmount = rateCalculator.calLocAmount(localRate, oriAmount, amtprecision);
                                BigDecimal calCreOri = rateCalculator.calOriAmount(localRate, creditLoc, curPrecision);
                                BigDecimal calDeOri = rateCalculator.calOriAmount(localRate, debitLoc, curPrecision);
                                BigDecimal calCreRate = rateCalculator.calRate(oriAmount, creditLoc, ratePer);
                                // The row warns only when the original amount or the rate is zero,
                                // or when none of the six recalculations matches: local from
                                // original, original from credit or debit, rate from credit or
                                // debit. Rate 7, original 100 and debit 700 pass.
                                BigDecimal calDeRate = rateCalculator.calRate(oriAmount, debitLoc, ratePer);

                                // 公式： 原币*汇率=本位币
                                if (oriAmount.signum() == 0 || localRate.signum() == 0
                                        || locAmount.compareTo(debitLoc) != 0 && locAmount.compareTo(creditLoc) != 0
                                        && calCreOri.compareTo(oriAmount) != 0 && calDeOri.compareTo(oriAmount) != 0
                                        && calCreRate.compareTo(localRate) != 0 && calDeRate.compareTo(localRate) != 0) {
                                    // The wording of the warning depends on the rate type's value.
                                    if (Boolean.TRUE.equals(rateType.getValue())) {
                                        warningMsg.append(String.format(ResManager.loadKDString(
                                                "第%d条分录借贷方发生额*汇率不等于原币。", "VoucherEdit_70",
                                                "fi-gl-formplugin", new Object[0]), seq));
                                    } else {
                                        warningMsg.append(String.format(ResManager.loadKDString(
                                                "第%d条分录原币*汇率不等于借贷方发生额。",
                                                "VoucherEdit_37", "fi-gl-formplugin", new Object[0]), seq));
                                    }
                                }

                            }
                        }
                        DynamicObject unit = entry.getDynamicObject("measureunit");
                        // Quantity times price against the original amount is checked only when
                        // ignoreqpaconsistent is true and the row has a unit; reversals and
                        // ending-process vouchers pass true as the last argument.
                        if (ignoreQPAConsistent && unit != null) {
                            boolean consistencyCheck = QuantityAmountCalculator.consistencyCheck(entry.getBigDecimal("quantity"), unit.getInt("precision"), entry.getBigDecimal("price"),
                                    currency.getInt("priceprecision"), oriAmount, curPrecision, this.getValueGetter().isReverse() || VoucherSourceType.fromEndingProcess(this.getValueGetter().getSourceType()));
                            if (!consistencyCheck) {
                                warningMsg.append(String.format(ResManager.loadKDString("第%1$d条分录数量*单价不等于借贷方发生额。",
                                        "VoucherEdit_76", "fi-gl-formplugin", new Object[0]),
                                        seq));
                            }
                        }
                    }
                    // 校验来往受控
                    if (!changedEntryIdList.isEmpty()) {
                        // Changed entries that have a checked ("1") reciprocal or cash-flow notice
                        // block the submit.
                        QFBuilder qfBuilder = new QFBuilder();
                        qfBuilder.add("voucherentry", "in", changedEntryIdList);
                        qfBuilder.add("checkstatus", "=", "1");
                        boolean existsAcCheckedNotice = QueryServiceHelper.exists("gl_acnotice", qfBuilder.toArray());
                        if (existsAcCheckedNotice) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已勾稽往来通知单，请重新打开凭证修改。",
                                    "VoucherEdit_57", "fi-gl-formplugin", new Object[0]));
                            args.setCancel(true);
                            break;
                        }
                        // 校验资金受控
                        boolean existsCfCheckedNotice = QueryServiceHelper.exists("gl_cfnotice", qfBuilder.toArray());
                        if (existsCfCheckedNotice) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前凭证往来科目分录中存在已勾稽现金流量通知单，请重新打开凭证修改。",
                                    "VoucherEdit_58", "fi-gl-formplugin", new Object[0]));
                            args.setCancel(true);
                            break;
                        }
                    }
                    // 校验科目在当前组织是否可用
                    if (!seqAccountMap.isEmpty()) {
                        Collection<Long> accountIds = seqAccountMap.values();
                        QFilter idFilter = new QFilter("id", "in", accountIds);
                        Set<Long> accountIdSet = AccountUtils.getAccountIdSet(this.getValueGetter().getOrgId(),
                                this.getValueGetter().getAccountTableId(), this.getValueGetter().getPeriodId(), Boolean.TRUE, idFilter);
                        seqAccountMap.forEach((k, v) -> {
                            if (!accountIdSet.contains(v)) {
                                entryErrorMsgList.add(String.format(
                                        ResManager.loadKDString("第%d行分录的科目当前组织不可用。", "VoucherEdit_64",
                                                "fi-gl-formplugin", new Object[0]),
                                        k));
                            }
                        });
                    }
                    Optional<List<String>> checkResult = VoucherEditFlexValueChecker.check(this.getVoucherEditView());
                    checkResult.ifPresent(entryErrorMsgList::addAll);
                    if (!entryErrorMsgList.isEmpty()) {
                        this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
                        args.setCancel(true);
                        break;
                    }
                    // 汇率、数量*单价 警告
                    if (warningMsg.length() > 0) {
                        // Warnings do not block outright: the submit is cancelled, and a Yes in
                        // confirmCallBack sets yes_submit and runs it again.
                        this.getView().showConfirm(warningMsg.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit", this));
                        args.setCancel(true);
                    }
                    break;
                }
                case "vouchercheck":
                case "audit":
                    // 清除分录中的空行
                    this.getModel().clearNoDataRow();
                    // 已提交的凭证数据有修改时须先提交
                    if (dataModel.getValue("billstatus").equals("B") && this.getModel().getDataChanged()) {
                        // A submitted voucher with unsaved changes must be submitted again before
                        // it can be checked or audited.
                        this.getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。", "VoucherEdit_39", "fi-gl-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    break;
                case "copy":
                    // 如果是余额结转复制，则不允许复制
                    if (BalanceCarryOverUtils.isCarryOverVoucher(dataModel.getDataEntity())) {
                        // Carry-over vouchers cannot be copied. Other copies fall through to
                        // default.
                        this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。", "fi-gl-formplugin", "", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    default:
                    break;
            }
        }
    }

 // 汇率管理器
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Routes confirm answers by callback id. Only Yes answers act, except for submit, where No
		// shows a failure tip.
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("submit".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				getPageCache().put("yes_submit", "yes");
                getView().invokeOperation("submit");
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("提交失败！", "VoucherEdit_40", "fi-gl-formplugin", new Object[0]));
			}
		} else if ("importFromTemplate".equals(callBackId)
				&& MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			String templateId = this.getPageCache().get("templateId");
			// Template import replaces all rows; account versions are then refreshed and row 0
			// reselected if any changed.
			addTemplate(Long.parseLong(templateId));
			caclSumDebitLocalAmt();
			boolean updateEK = this.updateAccountVersion(getModel());
			if (updateEK) {
				this.getView().updateView("entries");
				final EntryGrid eg = (EntryGrid)getControl("entries");
				entryRowClick(new RowClickEvent(eg, 0));
				eg.selectRows(0);
			}
		} else if ("changeRateByNewDate".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			rateManager.refreshRate(getVoucherEditView(), this);
		} else if ("generatebudget".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			execGenerateBudget();
		} else if ("syncFieldsByNewDate".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			VoucherEditDateChangedHelper.handleConfirmCallBack(this.getVoucherEditView(), this);
		}
	}

	

	/**
	 * Decides which cash-flow panel parts the row shows. Index -1 hides everything. A row without
	 * an account, with source type "1" or with a budget account hides both parts.
	 */
	private void dealCashFlowPanel(int index) {
		if (index == -1) {
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			this.getView().setVisible(false, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			return;
		}
		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));
		IDataModel model = this.getModel();
		DynamicObject acct = (DynamicObject)this.getModel().getValue("account", index);
		Object sourceType = model.getValue("sourcetype");
		if (acct == null || "1".equals(sourceType)) {
			hideCashFlow(true, true, index);
		} else {
			if (AccountType.isBudgetType(acct.getLong(GLField.id_("accounttype")))) {
				// 预算账户隐藏现金流量
				hideCashFlow(true, true, index);
				return;
			}
			String cashAcctCount = this.getPageCache().get("cashAcctCount");
			String nnAcctCount = this.getPageCache().get("notCashNotPLCount");
			String plAcctCount = this.getPageCache().get("plAcctCount");
			// With cash accounts on the voucher and localSet off, cash rows hide the panel. P&L
			// rows show the main item, plus the supplementary item unless the main item is a deal
			// activity. Other rows show only the main item when it is set and not a deal activity,
			// otherwise both.
			if (cashAcctCount != null && Integer.parseInt(cashAcctCount) != 0) {
				if (!localSet && GLUtil.isCashAcct(acct) || localSet && !GLUtil.isCashAcct(acct) && !GLUtil.isPLAcct(acct)) {
					hideCashFlow(true, true, index);
				} else {
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcfamt"});
					if (!localSet) {
						if (GLUtil.isPLAcct(acct)) {
							DynamicObject mainCF = (DynamicObject)this.getModel().getValue("maincfitem", index);
							if (mainCF != null && mainCF.getBoolean("isdealactivity")) {
								showCashFlow(true, false, index);
								hideCashFlow(false, true, index);
							} else {
								showCashFlow(true, true, index);
								this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[]{"suppcf"});
							}
						} else {
							DynamicObject mainCF = (DynamicObject)this.getModel().getValue("maincfitem", index);
							if (mainCF != null && !mainCF.getBoolean("isdealactivity")) {
								showCashFlow(true, false, index);
								hideCashFlow(false, true, index);
							} else {
								showCashFlow(true, true, index);
								this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[]{"suppcf"});
							}
						}
					} else if (GLUtil.isPLAcct(acct)) {
						// With localSet on, rows that are neither cash nor P&L hide the panel and
						// P&L rows show only the supplementary part; cash rows hide it when the
						// voucher has no P&L or other accounts, otherwise they follow the
						// deal-activity rule.
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf"});
						showCashFlow(false, true, index);
						hideCashFlow(true, false, index);
					} else if ((plAcctCount == null || Integer.parseInt(plAcctCount) == 0)
							&& (nnAcctCount == null || Integer.parseInt(nnAcctCount) == 0)) {
						hideCashFlow(true, true, index);
					} else {
						DynamicObject mainCF = (DynamicObject)this.getModel().getValue("maincfitem", index);
						if (mainCF != null && !mainCF.getBoolean("isdealactivity")) {
							showCashFlow(true, false, index);
							hideCashFlow(false, true, index);
						} else {
							showCashFlow(true, true, index);
							this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[]{"suppcf"});
						}
					}
				}
			} else if (plAcctCount != null && Integer.parseInt(plAcctCount) != 0) {
				// Without cash but with P&L accounts: with localSet off only non-P&L rows show the
				// supplementary part; with localSet on only P&L rows show it, and only while other
				// accounts exist.
				if (GLUtil.isPLAcct(acct) && !localSet || localSet
						&& (!GLUtil.isPLAcct(acct) || nnAcctCount == null || Integer.parseInt(nnAcctCount) == 0)) {
					hideCashFlow(true, true, index);
				} else {
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf"});
					showCashFlow(false, true, index);
					hideCashFlow(true, false, index);
				}
			} else if (this.getPageCache().get("adjustment") != null) {
				// Adjustment vouchers show only a locked supplementary part.
				hideCashFlow(true, true, index);
				showCashFlow(false, true, index);
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf", "suppcfamt"});
			} else {
				hideCashFlow(true, true, index);
			}
		}
		
		// The assist group field follows whether the panel's main item uses assists.
		DynamicObject mainCF = (DynamicObject)model.getValue("maincf", index);
		Boolean isassist = this.checkIsassist(mainCF);
		this.getView().setVisible(isassist, new String[]{"mcfassgrp"});
	}


	private Boolean checkIsassist(DynamicObject mainCF) {
		return null != mainCF && mainCF.getBoolean("isassist");
	}


	/**
	 * True while the first load runs or while showCashFlow is filling the panel, so panel writes
	 * are not copied back into rows.
	 */
	private boolean isIgnore() {
		return this.getPageCache().get("firstLoad") != null || this.getPageCache().get("showCashFlow") != null;
	}


	/**
	 * Hides the chosen parts, drops their shown flags and clears their panel fields inside an init
	 * block. Without a book or cash-flow permission all parts are simply hidden.
	 */
	private void hideCashFlow(boolean hideMain, boolean hideSupp, int index) {
		if (getModel().getValue("book") == null || !CashFlowItemHelper.permitDesignCashflow(getModel())) {
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused", "suppcf", "suppcfamt", "pltotal", "plunused"});
			return;
		}
		IDataModel model = this.getModel();
		model.beginInit();
		if (hideMain) {
			this.getPageCache().remove("isShowMain");
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			model.setValue("maincf", null);
			model.setValue("mcfassgrp", null);
			model.setValue("maincfamt", Integer.valueOf(0));
		}
		if (hideSupp) {
			this.getPageCache().remove("isShowSupp");
			this.getView().setVisible(false, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			model.setValue("suppcf", null);
			model.setValue("suppcfamt", Integer.valueOf(0));
		}
		model.endInit();
		this.getView().updateView("maincf");
		this.getView().updateView("mcfassgrp");
		this.getView().updateView("maincfamt");
		this.getView().updateView("suppcf");
		this.getView().updateView("suppcfamt");
	}


	/**
	 *
	 * @param showMain 是否显示主要业务现金流量项目
	 * @param showSupp 是否显示补充资料现金流量项目
	 * @param index 当前行
	 */
	private void showCashFlow(boolean showMain, boolean showSupp, int index) {
		// Sets the shown flags, then loads the row's items and amounts into the panel fields. The
		// showCashFlow cache entry marks the fill so propertyChanged does not write the values
		// back, and it is removed at the end.
		if (getModel().getValue("book") == null || !CashFlowItemHelper.permitDesignCashflow(getModel())) {
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused", "suppcf", "suppcfamt", "pltotal", "plunused"});
			return;
		}
		IPageCache cache = this.getPageCache();
		cache.put("showCashFlow", "true");
		if (showMain)
			cache.put("isShowMain", "true");
		if (showSupp)
			cache.put("isShowSupp", "true");
		// 获取model对象
		IDataModel m = this.getModel();
		// 显示主要业务现金流量项目
		if (showMain) {
			this.getView().setVisible(true, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			// 获取现金流量项目，设置现金流量值
			Object mainCfItem = m.getValue("maincfitem", index);
			if (null == mainCfItem) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"maincfamt"});
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[]{"maincfamt"});
			}

			m.beginInit();
			m.setValue("maincf", mainCfItem);
			m.setValue("mcfassgrp", m.getValue("maincfassgrp"), index);
			m.setValue("maincfamt", m.getValue("maincfamount", index));
			m.endInit();
			this.getView().updateView("maincf");
			this.getView().updateView("mcfassgrp");
			this.getView().updateView("maincfamt");
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[]{"maincfamt"});
		}

		// 显示补充资料现金流量项目
		if (showSupp) {
			// When the voucher has P&L but no cash accounts, the supplementary totals are shown
			// and its amount is editable.
			boolean isOnlySupp = this.isOnlySupp();
			if (isOnlySupp) {
				this.getView().setVisible(true, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			} else {
				this.getView().setVisible(true, new String[]{"suppcf", "suppcfamt"});
				this.getView().setVisible(false, new String[]{"pltotal", "plunused"});
			}
			if (isOnlySupp) {
				this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcfamt"});
			}

			// 获取现金流量项目，设置现金流量值
			m.beginInit();
			m.setValue("suppcf", m.getValue("suppcfitem", index));
			m.setValue("suppcfamt", m.getValue("suppcfamount", index));
			m.endInit();
			this.getView().updateView("suppcf");
			this.getView().updateView("suppcfamt");
		}
		cache.remove("showCashFlow");
	}


	/**
	 * Writes a panel value into the row field it mirrors.
	 */
	private void saveCashFlow(String id, Object from, int index) {
		IDataModel m = this.getModel();
		m.setValue(id, from, index);
	}


	/**
	 * For P&L rows the supplementary amount is debit minus credit. Other rows take the main
	 * amount, negated for an outflow item: a main amount of 500 on an outflow item gives -500.
	 */
	private void updateSuppFromMain(BigDecimal newValue, int index) {
		IDataModel m = this.getModel();
		DynamicObject acct = (DynamicObject)m.getValue("account", index);
		if (GLUtil.isPLAcct(acct)) {
			BigDecimal amt = ((BigDecimal)m.getValue("debitlocal", index)).subtract((BigDecimal)m.getValue("creditlocal", index));
			m.setValue("suppcfamt", amt);
		} else {
			// 判断主要业务现金流量项目的方向(i-流入，o-流出）
			DynamicObject obj = (DynamicObject)m.getValue("maincf");
			if (obj != null) {
				BigDecimal amt;
				if ("o".equals(obj.getString("direction"))) {
					amt = newValue.negate();
				} else {
					amt = newValue;
				}
				m.setValue("suppcfamt", amt);
			}
		}
	}


	/**
	 * After a main item change: clearing it empties the amount and the supplementary item and
	 * locks it. A first item sets the amount to credit minus debit, times -1 for outflow and again
	 * for localSet, so credit 200 with an inflow item and localSet off gives 200, and it may fill
	 * the supplementary amount. Switching between items of different direction flips the amount
	 * and adjusts the unused total.
	 */
	private void updateMainCFRef(ChangeData[] data, int index) {
		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));
		IDataModel m = this.getModel();
		DynamicObject newV = (DynamicObject)data[0].getNewValue();
		DynamicObject oldV = (DynamicObject)data[0].getOldValue();
		if (newV == null) {
			m.setValue("maincfamt", null, index);
			showCashFlow(false, true, index);
			m.setValue("suppcf", null, index);
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf"});
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf", "maincfamt"});
			DynamicObject suppCF = (DynamicObject)m.getValue("suppcf");
			BigDecimal suppcfAmt = BigDecimal.ZERO;
			if (oldV == null) {
				BigDecimal cof = BigDecimal.ONE;
				if ("o".equals(newV.getString("direction"))) {
					cof = cof.negate();
				}
				if (localSet) {
					cof = cof.negate();
				}
				BigDecimal crLoc = (BigDecimal)m.getValue("creditlocal", index);
				BigDecimal drLoc = (BigDecimal)m.getValue("debitlocal", index);
				BigDecimal maincfAmt = crLoc.subtract(drLoc).multiply(cof);
				DynamicObject acct = (DynamicObject)m.getValue("account", index);
				if (GLUtil.isPLAcct(acct)) {
					if (newV.getBoolean("isdealactivity")) {
						hideCashFlow(false, true, index);
					} else if (suppCF != null) {
						suppcfAmt = drLoc.subtract(crLoc);
					}
				} else if (!GLUtil.isCashAcct(acct) || localSet) {
					if (!newV.getBoolean("isdealactivity")) {
						hideCashFlow(false, true, index);
					} else if (suppCF != null) {
						suppcfAmt = crLoc.add(drLoc);
					}
				}
				m.setValue("maincfamt", maincfAmt);
				if (suppcfAmt.signum() != 0)
					m.setValue("suppcfamt", suppcfAmt);
			} else {
				if (!oldV.getString("direction").equals(newV.getString("direction"))) {
					BigDecimal oldMainCFAmt = (BigDecimal)m.getValue("maincfamt");
					if ("i".equals(newV.getString("direction"))) {
						oldMainCFAmt = oldMainCFAmt.negate();
					}
					BigDecimal oldUsed = (BigDecimal)m.getValue("cashunused");
					// Switching direction changes cash unused by twice the amount: an amount of
					// 100 moving to an outflow item adds 200 to cash unused, and the amount
					// becomes -100.
					oldUsed = oldUsed.add(BigDecimal.valueOf(2L).multiply(oldMainCFAmt));
					m.setValue("cashunused", oldUsed);
					m.setValue("maincfamt", ((BigDecimal)m.getValue("maincfamt")).negate());
				}
				DynamicObject acct = (DynamicObject)m.getValue("account", index);
				if (GLUtil.isPLAcct(acct)) {
					if (newV.getBoolean("isdealactivity")) {
						m.setValue("suppcf", null, index);
						hideCashFlow(false, true, index);
					} else {
						showCashFlow(false, true, index);
					}
				} else if (!GLUtil.isCashAcct(acct) || localSet) {
					if (!newV.getBoolean("isdealactivity")) {
						m.setValue("suppcf", null, index);
						hideCashFlow(false, true, index);
					} else {
						showCashFlow(false, true, index);
					}
				}
			}
		}

		// 更新辅助核算
		Boolean isassist = this.checkIsassist(newV);
		// The panel's assist group is cleared after every main item change.
		this.getView().setVisible(isassist, new String[]{"mcfassgrp"});
		this.getModel().setValue("mcfassgrp", null);
	}


	/**
	 * True when the voucher has no cash accounts but at least one P&L account.
	 */
	private boolean isOnlySupp() {
		String cashAcctCount = (String)this.getPageCache().get("cashAcctCount");
		String plAcctCount = (String)this.getPageCache().get("plAcctCount");
		return (cashAcctCount == null || Integer.parseInt(cashAcctCount) == 0)
				&& plAcctCount != null
				&& Integer.parseInt(plAcctCount) != 0;
	}


	/**
	 * Fills the supplementary amount after its item changes. With a main item set (and, for a
	 * first item, only if cash accounts exist) it comes from the main amount; otherwise from
	 * credit, or minus debit when credit is 0, negated under localSet. Clearing the item sets the
	 * amount to 0.
	 */
	private void updateSuppCFRef(ChangeData[] data, int index) {
		IDataModel m = this.getModel();

		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));

		if (data[0].getNewValue() == null) {
			m.setValue("suppcfamt", Integer.valueOf(0), index);
		} else if (data[0].getOldValue() == null) {
			if (!this.isOnlySupp() && m.getValue("maincf") != null) {
				BigDecimal resultAmt = (BigDecimal)m.getValue("maincfamt");
				updateSuppFromMain(resultAmt, index);
			} else {
				BigDecimal resultAmt = (BigDecimal)m.getValue("creditlocal", index);
				if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
					resultAmt = ((BigDecimal)m.getValue("debitlocal", index)).negate();
				}

				if (localSet) {
					resultAmt = resultAmt.negate();
				}

				this.getModel().setValue("suppcfamt", resultAmt);
			}
		} else {
			if (m.getValue("maincf") != null) {
				BigDecimal resultAmt = (BigDecimal)m.getValue("maincfamt");
				updateSuppFromMain(resultAmt, index);
			} else {
				BigDecimal resultAmt = (BigDecimal)m.getValue("creditlocal", index);
				if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
					resultAmt = ((BigDecimal)m.getValue("debitlocal", index)).negate();
				}

				if (localSet) {
					resultAmt = resultAmt.negate();
				}

				this.getModel().setValue("suppcfamt", resultAmt);
			}
		}
	}

	
	/**
	 * 现金流合计
	 */
	private void dealCFTotal() {
		// Recounts cash, P&L and other accounts and rebuilds the cash and P&L totals and unused
		// amounts, but only when cashAcctCount is missing from the cache; callers remove that key
		// to force a recount.
		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));
		String cashAcctCount = (String)this.getPageCache().get("cashAcctCount");
		if (cashAcctCount == null) {
			IDataModel m = this.getModel();
			this.getPageCache().put("cashAcctCount", "0");
			this.getPageCache().put("plAcctCount", "0");
			this.getPageCache().put("notCashNotPLCount", "0");
			BigDecimal cashtotalamt = BigDecimal.ZERO;
			BigDecimal pltotalamt = BigDecimal.ZERO;
			BigDecimal cashtotalused = BigDecimal.ZERO;
			BigDecimal pltotalused = BigDecimal.ZERO;
			DynamicObjectCollection entries = m.getEntryEntity("entries");
			int cashCount = 0;
			int plCount = 0;
			int nnCount = 0;
			Map<Long, Boolean> plAcctMap = new HashMap<>();
			for (DynamicObject entry : entries) {
				DynamicObject acct = entry.getDynamicObject("account");
				// Rows without an account still use cash through their main item: an inflow item
				// adds its amount, an outflow item subtracts it.
				if (acct == null) {
					DynamicObject mainCF = entry.getDynamicObject("maincfitem");
					if (mainCF != null) {
						BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
						if ("o".equals(mainCF.getString("direction"))) {
							cashtotalused = cashtotalused.subtract(mainCfamt);
						} else {
							cashtotalused = cashtotalused.add(mainCfamt);
						}
					}
				} else if (!AccountType.isBudgetType(acct.getLong("accounttype_id"))) {
					// Cash rows add debit minus credit to the cash total and, with localSet off,
					// are not examined further.
					if (GLUtil.isCashAcct(acct)) {
						++cashCount;
						BigDecimal drLoc = entry.getBigDecimal("debitlocal");
						BigDecimal crLoc = entry.getBigDecimal("creditlocal");
						cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
						if (!localSet) {
							continue;
						}
					}

					DynamicObject mainCF = entry.getDynamicObject("maincfitem");
					if (mainCF != null) {
						BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
						if ("o".equals(mainCF.getString("direction"))) {
							cashtotalused = cashtotalused.subtract(mainCfamt);
						} else {
							cashtotalused = cashtotalused.add(mainCfamt);
						}
					}

					// Supplementary amounts of every remaining non-budget row count as used P&L.
					BigDecimal suppCfamt = entry.getBigDecimal("suppcfamount");
					pltotalused = pltotalused.add(suppCfamt);
					boolean isPLAcct;
					// P&L results are remembered per account id within this run.
					if (plAcctMap.get(acct.getLong("id")) == null) {
						isPLAcct = GLUtil.isPLAcct(acct);
						plAcctMap.put(acct.getLong("id"), isPLAcct);
					} else {
						isPLAcct = plAcctMap.get(acct.getLong("id")).booleanValue();
					}

					if (isPLAcct) {
						++plCount;
						BigDecimal drLoc = entry.getBigDecimal("debitlocal");
						BigDecimal crLoc = entry.getBigDecimal("creditlocal");
						pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
					}

					if (!GLUtil.isCashAcct(acct) && !isPLAcct) {
						++nnCount;
					}
				}
			}

			this.getPageCache().put("cashAcctCount", String.valueOf(cashCount));
			this.getPageCache().put("plAcctCount", String.valueOf(plCount));
			this.getPageCache().put("notCashNotPLCount", String.valueOf(nnCount));
			// Unused equals total minus used, e.g. a cash total of 1000 with 600 assigned leaves
			// 400.
			m.setValue("cashtotal", cashtotalamt);
			m.setValue("cashunused", cashtotalamt.subtract(cashtotalused));
			m.setValue("pltotal", pltotalamt);
			m.setValue("plunused", pltotalamt.subtract(pltotalused));
			// With neither cash nor P&L rows, any supplementary item marks the voucher as an
			// adjustment.
			if (cashCount == 0 && plCount == 0) {
				Iterator iterator = entries.iterator();

				while (iterator.hasNext()) {
					DynamicObject entry = (DynamicObject)iterator.next();
					DynamicObject suppcf = entry.getDynamicObject("suppcfitem");
					if (suppcf != null) {
						this.getPageCache().put("adjustment", "true");
						break;
					}
				}
			}
		}

	}


    /**
     * 汇总现金流量项目金额(未分配)
     * @param key 需要更新的未分配金额字段
     */
    private void changeCFUnused(ChangeData[] data,String key,int index){
        // Moves the unused total by the change in a row's item amount; main-item changes on an
        // outflow item count negatively. A main amount going from 100 to 150 on an inflow item
        // lowers cash unused by 50.
        BigDecimal oldV=data[0].getOldValue()==null ?BigDecimal.ZERO : (BigDecimal) data[0].getOldValue() ;
        BigDecimal newV=(BigDecimal)data[0].getNewValue();
        BigDecimal dif=newV.subtract(oldV);
        if(dif.compareTo(BigDecimal.ZERO)==0) return ;
        IDataModel m=getModel();
        BigDecimal total=(BigDecimal)m.getValue(key);
        if(total==null) total=BigDecimal.ZERO;

        if("cashunused".equals(key)){
            DynamicObject mainCF=(DynamicObject)m.getValue("maincf");
            if(mainCF==null) mainCF=(DynamicObject)m.getValue("maincfitem",index);
            if(mainCF !=null && "o".equals(mainCF.getString("direction"))) dif=dif.negate();
        }
        total=total.subtract(dif);
        m.setValue(key,total);
    }


    /**
     * 汇总合计金额
     * @param cof 系数 正数为借方,负数为贷方
     */
    private void collectTotalAmt(ChangeData[] data,BigDecimal cof){
        // Passes the old and new amounts of the first change-set entry on, with the row index.
        collectTotalAmt((BigDecimal)data[0].getOldValue(),(BigDecimal)data[0].getNewValue(),cof,
                        data[0].getRowIndex());
    }


    /**
     * 汇总合计金额
     * @param cof 系数 正数为借方,负数为贷方
     */
    private void collectTotalAmt(BigDecimal oldAmount,BigDecimal newAmount,BigDecimal cof,int rowIndex){
        // Skipped during the first load. Only cash and P&L accounts count, by (new - old) x cof: a
        // credit going from 0 to 80 with cof -1 lowers the cash total and cash unused by 80.
        if(getPageCache().get("firstLoad")!=null)
            return;
        IDataModel m=getModel();
        DynamicObject acct=(DynamicObject)m.getValue("account",rowIndex);
        if(acct==null) return ;
        oldAmount=oldAmount==null ? BigDecimal.ZERO : oldAmount;
        newAmount=newAmount==null ? BigDecimal.ZERO : newAmount;
        BigDecimal dif=newAmount.subtract(oldAmount).multiply(cof);
        if(dif.signum() == 0) return;
        if(GLUtil.isCashAcct(acct)){
            BigDecimal cashTotal=(BigDecimal)m.getValue("cashtotal");
            cashTotal=cashTotal.add(dif);
            m.setValue("cashtotal",cashTotal);
            BigDecimal cashUn=(BigDecimal)m.getValue("cashunused");
            cashUn=cashUn.add(dif);
            m.setValue("cashunused",cashUn);
        } else if(GLUtil.isPLAcct(acct)){
            BigDecimal plTotal=(BigDecimal)m.getValue("pltotal");
            plTotal=plTotal.add(dif);
            m.setValue("pltotal",plTotal);
            BigDecimal plUn=(BigDecimal)m.getValue("plunused");
            plUn=plUn.add(dif);
            m.setValue("plunused",plUn);
        }
    }

    /**
     * Updates the account-kind counts and totals when a row's account changes from oldV to newV,
     * and decides whether cash-flow data must be cleared on every row (voucherSignChange) or only
     * on this row.
     */
    private void collectTotalAmt(ChangeData[] data){
        boolean localSet = Boolean.parseBoolean((String)getPageCache().get("localSet"));
        IDataModel m=getModel();
        int index = data[0].getRowIndex();
        DynamicObject oldV=(DynamicObject)data[0].getOldValue();
        DynamicObject newV=(DynamicObject)data[0].getNewValue();

        boolean oldIsCash=GLUtil.isCashAcct(oldV);
        boolean newIsCash=GLUtil.isCashAcct(newV);
        boolean oldIsPL=GLUtil.isPLAcct(oldV);
        boolean newIsPl=GLUtil.isPLAcct(newV);
        boolean oldIsNCashNPl=GLUtil.isNCashNPLAcct(oldV);
        boolean newIsNCashNPl=GLUtil.isNCashNPLAcct(newV);
        // With no counts cached yet, the whole voucher counts as changed.
        boolean voucherSignChange=getPageCache().get("cashAcctCount")==null
                && getPageCache().get("plAcctCount")==null;

        if(oldIsCash && !newIsCash && getPageCache().get("cashAcctCount")!=null){
            //原来为现金科目，现在改为非现金科目，需要做汇总的取消删除科目动作
            int count=Integer.parseInt((String)getPageCache().get("cashAcctCount"));
            if(count==0){
                //出现异常，现金科目个数不可能为0
                getView().showErrorNotification(ResManager.loadKDString("现金科目数合计异常。",
                        "VoucherEdit_41", "fi-gl-formplugin", new Object[] {}));
                return;
            } else count--;


            // Losing the last cash account changes the voucher's kind when localSet is off, or
            // when localSet is on and no account of the other kind is left to pair with the new
            // P&L or other account.
            if((!localSet && count==0) || //单币别，去掉所有现金
                    (localSet && count==0 && newIsPl &&
                            Integer.parseInt((String)getPageCache()
                                    .get("notCashNotPLCount")
                            )==0
                    ) || //分录币别且 改的是现金且变成了损益，去掉所有现金且没有非现金非损益
                    (localSet && count==0 && newIsNCashNPl &&
                            Integer.parseInt((String)getPageCache()
                                    .get("plAcctCount")
                            )==0
                    ) // 分录币别且 改的是现金且变成了非现金非损益，去掉所有现金且没有损益

            )
                voucherSignChange=true;
            // The row's amounts leave the cash totals before the count is stored.
            acctChange(false,true,false,index);
            if(localSet)
                hideCashFlow(true,true,index);
            getPageCache().put("cashAcctCount",Integer.toString(count));
        }else if(!oldIsCash && newIsCash && getPageCache().get("cashAcctCount")!=null){
            //原来为非现金科目，现在改为现金科目，需要做汇总的增加加科目动作
            int count=Integer.parseInt((String)getPageCache().get("cashAcctCount"));
            // With localSet off, the first cash account changes the voucher's kind.
            if(!localSet && count==0) voucherSignChange=true; //单币别状态下，首次出现现金科目
            acctChange(true,true,false,index);
            if(!localSet)
                hideCashFlow(true,true,index);
            count++;
            getPageCache().put("cashAcctCount",Integer.toString(count));
        }

        // Losing a P&L account changes the kind when, with localSet off, only P&L supplementary
        // data was possible and none is left, or, with localSet on, the new account is cash and no
        // P&L account remains.
        if(oldIsPL && !newIsPl){
            //原来为损益科目，现在不是损益科目
            int plCount=Integer.parseInt((String)getPageCache().get("plAcctCount"));
            if(plCount==0){
                getView().showErrorNotification(ResManager.loadKDString("损益科目数合计异常。",
                        "VoucherEdit_42", "fi-gl-formplugin", new Object[] {}));
                return;
            } else
                plCount--;
            if(
                    (!localSet && isOnlySupp() && plCount==0) || //单币别状态下，只有补充项，且已没有损益科目
                            (localSet && newIsCash && plCount==0 && Integer.parseInt((String)getPageCache().get("notCashNotPLCount"))==0 ) //分录币别状态，改为现金科目，且已没有损益和非现非损科目
            ) voucherSignChange=true;
            // 分录币别且 新科目是现金科目，已没有损益科目
            if( localSet && newIsCash && plCount==0)
                voucherSignChange=true;
            acctChange(false,false,true,index);
            if(localSet)
                hideCashFlow(false, true,index);
            getPageCache().put("plAcctCount",Integer.toString(plCount));
        }else if(!oldIsPL && newIsPl){
            //原来为非损益科目，现在是损益科目
            int plCount=Integer.parseInt((String)getPageCache().get("plAcctCount"));
            plCount=plCount+1;
            getPageCache().put("plAcctCount",Integer.toString(plCount));
            acctChange(true,false,true,index);
            if(isOnlySupp() && !localSet)
                hideCashFlow(true, true,index);
        }

        if(oldIsNCashNPl && !newIsNCashNPl){
            //原来为非现非损科目，现在不是非现非损科目
            int nnCount=Integer.parseInt((String)getPageCache().get("notCashNotPLCount"));
            int cashCount=Integer.parseInt((String)getPageCache().get("cashAcctCount"));
            int plCount=Integer.parseInt((String)getPageCache().get("plAcctCount"));

            if(nnCount==0){
                getView().showErrorNotification(ResManager.loadKDString("非现非损科目数合计异常",
                        "VoucherEdit_45", "fi-gl-formplugin", new Object[] {}));
                return;
            } else
                nnCount--;

            //分录币别下 非现非损科目减为0，且现金或损益科目数为0
            if(localSet && nnCount == 0 && (cashCount==0 || plCount==0) )
                voucherSignChange = true;

            // Other-account count decreases; with localSet on, dropping to zero while cash or P&L
            // is also zero changes the kind.
            getPageCache().put("notCashNotPLCount",Integer.toString(nnCount));
        }else if(!oldIsNCashNPl && newIsNCashNPl){
            //原来不是非现非损科目，现在是非现非损科目
            int nnCount=Integer.parseInt((String)getPageCache().get("notCashNotPLCount"));
            nnCount=nnCount+1;
            getPageCache().put("notCashNotPLCount",Integer.toString(nnCount));
        }

        // Reversal vouchers only clear the edited row.
        if(voucherSignChange && getPageCache().get("isAgainst")==null) {
            int count = getModel().getEntryRowCount("entries");
            for(int i=0;i<count;i++)
                clearAcctReferInfo(m,i);
            getModel().setEntryCurrentRowIndex("entries",index);
        }else{
            clearAcctReferInfo(m,index);
        }
    }


    /**
     * Clears the row's items and amounts, and also the panel fields when the row is current.
     * Missing rows are ignored.
     */
    private void clearAcctReferInfo(IDataModel m,int index){

        if(m.getEntryRowEntity("entries",index)==null) return;
        int entryCurrentRowIndex = m.getEntryCurrentRowIndex("entries");
        if(entryCurrentRowIndex == index) {
            m.setValue("maincf", null);
            m.setValue("suppcf", null);
        }

            m.setValue("maincfamount", 0,index);
            m.setValue("maincfitem", null,index);
            m.setValue("mcfassgrp", null,index); //清理掉辅助核算项目

            m.setValue("suppcfamount", 0,index);
            m.setValue("suppcfitem", null,index);



    }

    /**
     * Picks a currency for a new account in status "A" or "B". No-currency accounts get the local
     * currency. With currency autofill on and an empty row after the first, the previous row's
     * currency is reused if the account allows it. Otherwise an account with specified currencies
     * keeps an allowed current currency, or takes local if allowed, or its first listed currency;
     * other accounts keep an existing currency or take local.
     */
    private void initCurrency(PropertyChangedArgs e) {
        IDataModel m = getModel();
        String billStatus = (String) m.getValue("billstatus");

        if (!"A".equals(billStatus)
                &&  !"B".equals(billStatus))
            return;

        if (e.getChangeSet().length > 0) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
            if(null == accoutDyn)
                return;

            int index = e.getChangeSet()[0].getRowIndex();

            DynamicObject localCur=(DynamicObject)m.getValue("localcur");//本位币
            long curId = localCur.getLong("id");

            String currencyType = accoutDyn.getString("acctcurrency");
            if("nocurrency".equals(currencyType)){
                m.setValue("currency", curId,index);
                return;
            }

            long currencyId = getValueGetter().getCurrencyId(index);
            DynamicObject autoFillSetting = this.getAutoFillSetting();
            //是否从上一笔分录自动带入币别
            boolean isAutoFill = autoFillSetting.getBoolean("currency");
            if(currencyId <= 0 && isAutoFill && index != 0){
                DynamicObject preCurrency = (DynamicObject) m.getValue("currency", index - 1);
                if(preCurrency != null && preCurrency.getPkValue() != null){
                    long preCurrencyId = Long.parseLong(preCurrency.getPkValue().toString());
                    if("descurrency".equals(currencyType)){
                        DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                        Set<Long> ids = coll.stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
                        if(ids.contains(preCurrencyId)){
                            m.setValue("currency", preCurrencyId,index);
                            return;
                        }
                    }else if("allcurrency".equals(currencyType)){
                        m.setValue("currency", preCurrencyId,index);
                        return;
                    }
                }
            }
            if("descurrency".equals(currencyType)){
                //对科目有限定币别的时候，判断之前的币别是否对本科目可用
                DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                if(coll.isEmpty()){
                    m.setValue("currency", curId,index);
                    return;
                }
                Set<Long> ids = coll.stream().map(x -> x.getLong("currency_id")).collect(Collectors.toSet());
                if(ids.contains(currencyId)){
                    return;
                }else if(ids.contains(curId))
                    m.setValue("currency",curId,index);
                else
                    m.setValue("currency", coll.get(0).getLong("currency_id"),index);
            }else{
                //对科目不限定币别的时候，本行已有币别则保留，否则取本位币
                if(currencyId > 0) return;
                m.setValue("currency",curId,index);
            }
        }
    }





    /**
     * Adds or removes the row's debit minus credit in the cash and/or P&L totals and unused
     * amounts. Adding a cash row with debit 300 raises both cash values by 300; removing it lowers
     * them by 300.
     */
    private void acctChange(boolean isAdd,boolean isCash,boolean isPL,int rowIndex){
        if(isCash) {

            IDataModel m = getModel();
            BigDecimal cashTotal=(BigDecimal)m.getValue("cashtotal");
            BigDecimal drAmt = (BigDecimal) m.getValue("debitlocal", rowIndex);
            BigDecimal crAmt = (BigDecimal) m.getValue("creditlocal", rowIndex);
            if(isAdd){
                cashTotal=cashTotal.add(drAmt).subtract(crAmt);
            }else{
                cashTotal=cashTotal.add(crAmt).subtract(drAmt);
            }
            m.setValue("cashtotal",cashTotal);

            BigDecimal cashUnused=(BigDecimal)m.getValue("cashunused");
            if(isAdd){
                cashUnused=cashUnused.add(drAmt).subtract(crAmt);
            }else{
                cashUnused=cashUnused.add(crAmt).subtract(drAmt);
            }
            m.setValue("cashunused",cashUnused);
        }
        if(isPL){

            IDataModel m = getModel();
            BigDecimal plTotal=(BigDecimal)m.getValue("pltotal");
            BigDecimal drAmt = (BigDecimal) m.getValue("debitlocal", rowIndex);
            BigDecimal crAmt = (BigDecimal) m.getValue("creditlocal", rowIndex);
            if(isAdd){
                plTotal=plTotal.add(drAmt).subtract(crAmt);
            }else{
                plTotal=plTotal.add(crAmt).subtract(drAmt);
            }
            m.setValue("pltotal",plTotal);

            BigDecimal plUnused=(BigDecimal)m.getValue("plunused");
            if(isAdd){
                plUnused=plUnused.add(drAmt).subtract(crAmt);
            }else{
                plUnused=plUnused.add(crAmt).subtract(drAmt);
            }
            m.setValue("plunused",plUnused);
        }
    }


    /**
     * Flags split-page loading in the model context; getPageSize reads the flag and limits its
     * loops to one page.
     */
    public void loadData(LoadDataEventArgs e) {
        // 设置分录分页加载的上下文标记
        getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", Boolean.TRUE);
    }


    /**
     * For the first page of rows: shows the debit or credit original in oriamount, locks the rate
     * for local-currency rows and rate plus currency for no-currency accounts, locks business
     * number and expire date for accounts without accheck, and shows the currency or reciprocal
     * columns when any row needs them.
     */
    private void initOriAMO() {

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
        boolean flag = false;
        boolean isAc = false;
        EntryGrid grid = view.getControl("entries");
        int size = getPageSize(entyDyns, grid);
        for (int i = 0; i < size; i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
            } else {
                model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
            }
            DynamicObject account = dyn.getDynamicObject("account");
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                flag = true;
                if (isEqLocalCur(i)) {
                    view.setEnable(false, i, new String[]{"localrate"});
                }
            } else {
                view.setEnable(false, i, new String[]{"localrate", "currency"});
            }
            if (account != null) {
                if (account.getBoolean("accheck") == false) {
                    view.setEnable(false, i, new String[]{"businessnum", "expiredate"});
                } else {
                    isAc = true;
                }
            }
        }
        // Source type "2" shows rate, currency and rate type with config 4 but leaves out the
        // original amount column.
        if (flag) {
            if (model.getValue("sourcetype").equals("2")) {
                visibleAndWidth(true, 4, new String[]{"localrate", "currency", "ratetype"});
            } else {
                visibleAndWidth(true, 1, new String[]{"oriamount", "localrate", "currency", "ratetype"});
            }
        } else {
            visibleAndWidth(false, 2, new String[]{"oriamount", "localrate", "currency", "ratetype"});
        }
        if (isAc) {
            visibleAndWidth(true, 5, new String[]{"businessnum", "expiredate"});
        }

    }


    /**
     * Binding version with the same per-row locks. When the original column is shown it writes
     * debitori plus creditori straight into the property and clears its changed bit, so the
     * voucher is not marked modified.
     */
    private void initOriAMO(List<RowDataEntity> rowdata) {
        IDataModel model = this.getModel();
        boolean flag = false;
        boolean isAc = false;
        for (RowDataEntity row : rowdata) {
            DynamicObject dyn = row.getDataEntity();
            DynamicObject account = dyn.getDynamicObject("account");
            int rowIndex = row.getRowIndex();
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                flag = true;//科目核算外币时才是true
                if (isEqLocalCur(rowIndex)) {//币别与本位币相同
                    this.getView().setEnable(false, row.getRowIndex(), new String[]{"localrate"});
                }
            } else {
                this.getView().setEnable(false, rowIndex, new String[]{"localrate", "currency"});
            }

            if (account != null) {
                if (account.getBoolean("accheck") == false) {
                    this.getView().setEnable(false, rowIndex, new String[]{"businessnum", "expiredate"});
                } else {
                    isAc = true;
                }
            }

        }
        if (flag) {
            if (model.getValue("sourcetype").equals("2")) {
                visibleAndWidth(true, 4, new String[]{"localrate", "currency", "ratetype"});
            } else {
                visibleAndWidth(true, 1, new String[]{"oriamount", "localrate", "currency", "ratetype"});
                // The property descriptor is taken from the first bound row, so this branch needs
                // at least one row.
                IDataEntityProperty oriAmtProp = rowdata.get(0).getDataEntity().getDataEntityType().getProperties().get("oriamount");
                for (RowDataEntity row : rowdata) {
                    DynamicObject entryDyn = row.getDataEntity();
                    oriAmtProp.setValue(entryDyn, entryDyn.getBigDecimal("debitori").add(entryDyn.getBigDecimal("creditori")));
                    entryDyn.getDataEntityState().setBizChanged(oriAmtProp.getOrdinal(), false);
                }
            }
        } else {
            visibleAndWidth(false, 2, new String[]{"oriamount", "localrate", "currency", "ratetype"});
        }
        if (isAc) {
            visibleAndWidth(true, 5, new String[]{"businessnum", "expiredate"});
        }
    }




    /**
     * 单据详情页初始化原币金额
     */
    private void initOriAmt() {

        // Sets oriamount from creditori when debitori is 0, otherwise from debitori, for every
        // row, not only the first page.
        IDataModel model = this.getModel();
        DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
            } else {
                model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
            }
        }
    }



    /**
     * Checks a new booked date before it is applied. An empty date, or one without a period, only
     * shows a message. Otherwise the last period that contains the date becomes the voucher
     * period; an error appears when none of those periods is open or at or after the current
     * period, but the period is still set.
     */
    private void dealPeriod(PropertyChangedArgs e) {
        if (e.getChangeSet().length == 0) return;

        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            // 记账日期不允许清空
            getView().showTipNotification(ResManager.loadKDString("记账日期不允许清空。",
                    "VoucherEdit_43", "fi-gl-formplugin", new Object[] {}));
            return;
        }

        IDataModel model = getModel();
        DynamicObject book = getValueGetter().getBook();
        if (book != null) {
            //根据选择的日期在账簿期间类型的期间资料中获取对应的期间
            String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
            DynamicObjectCollection periodsByBookedDate = GLUtil.getPeriodByDate((Date) e.getChangeSet()[0].getNewValue(),
                    selectField, book.getLong("periodtype.id"));
            if (periodsByBookedDate == null || periodsByBookedDate.isEmpty()) {
                // 期间类型[%s] 不存在记账日期所对应的会计期间，请先维护期间基础资料
                getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "期间类型[%s] 不存在记账日期所对应的会计期间，请先维护期间基础资料",
                        "VoucherEdit_44", "fi-gl-formplugin", new Object[] {}),
                        book.getDynamicObject("periodtype").getString("name")));
                return;
            }

            //不允许新增已结账期间凭证：期间在开放期间列表中或不早于当前期间时才合法
            IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
            DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(pageCache.get("book_curperiod"), "bd_period", "id,number,name,isadjustperiod");
            boolean isLegalPeriod = false; //false表示非法期间，true表示合法期间。
            if (curPeriod != null) {
                List<Long> openedPeriodIdList = GLUtil.getOpenPeriod(getValueGetter().getOrgId(), getValueGetter().getBookTypeId());
                long curPeriodId = curPeriod.getLong("id");
                // Scanning from the last period backwards, the first one that is open, or whose id
                // is not below the current period's, makes the date legal.
                long periodId = ((DynamicObject) periodsByBookedDate.get(periodsByBookedDate.size() - 1)).getLong("id");

                for(int i=(periodsByBookedDate.size()-1);i>=0;i--){
                    DynamicObject periodDyn= periodsByBookedDate.get(i);
                    long periodIdByDate = periodDyn.getLong("id");
                    //凭证日期所在期间为开放期间或不早于当前期间
                    if (openedPeriodIdList.contains(periodIdByDate) || periodIdByDate >= curPeriodId) {
                        isLegalPeriod = true;
                        break;
                    }
                }

                if (isLegalPeriod == false) {
                    //已结账的期间不能新增凭证
                    getView().showErrorNotification(ResManager.loadKDString("不能新增已结账期间凭证。",
                            "VoucherEdit_46", "fi-gl-formplugin", new Object[] {}));
                }

                // 缓存期间
                cachePeriodId(periodsByBookedDate, curPeriodId == periodId && curPeriod.getBoolean("isadjustperiod"), periodId);
                //取期间列表中最后一个期间
                model.setValue("period", periodId);
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("该核算主体默认主账簿为空",
                    "VoucherEdit_47", "fi-gl-formplugin", new Object[] {}));
        }
    }


	/**
	 * The period field stays editable only when the date falls in more than one period and the
	 * current one is not an adjustment period. The ids cached for the picker are then all those
	 * periods, e.g. "11,12,", otherwise just the form's period id.
	 */
	private void cachePeriodId(DynamicObjectCollection curPeriod, boolean curIsAdjust, long periodIdOnEdit) {
		boolean enable = curPeriod.size() > 1 && !curIsAdjust;
		getView().setEnable(Boolean.valueOf(enable), new String[] { "period" });
		StringBuilder sb = new StringBuilder();
		if (enable) {
			for (DynamicObject dyn : curPeriod) {
				sb.append(dyn.getString("id"));
				sb.append(",");
			}
		} else {
			sb.append(periodIdOnEdit);
		}
		getPageCache().put("ids", sb.toString());
	}


	/**
	 * 更新借贷方金额
	 *
	 * @param data     变更数据
	 * @param needSave 借方或者贷方
	 */
	private void dealEntryAmount(ChangeData[] data, String needSave, String entryDC) {
		// Local-currency row: the amount becomes the original amount on the given side, with rate
		// 1 and the given direction.
		IDataModel m = this.getModel();
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}

		int rowInt = data[0].getRowIndex();
		m.setValue("entrydc", entryDC, rowInt);
		m.setValue("localrate", new BigDecimal("1"), rowInt);
		m.setValue(needSave, newV, rowInt);
		m.setValue("oriamount", newV, rowInt);
	}


	/**
	 * 刷新本位币金额
	 */
	private void valEntryAmount(ChangeData[] data, String key) {
		// Writes the new value of the first change-set entry to key on its row; a null value is
		// ignored.
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}
		this.getModel().setValue(key, newV, data[0].getRowIndex());
	}


	/**
	 * Check status "c" hides the row-editing buttons and locks header fields and grid; "b" shows
	 * the check button. Audited shows unaudit, otherwise audit; uncheck appears only when checked
	 * and not posted. Source type "c" vouchers leave period, booked date and voucher type out of
	 * the lock list.
	 */
	private void updateCheckBars(String checkStatus, boolean audited) {
		IDataModel model = this.getModel();
		boolean unCheck = "b".equals(checkStatus);
		boolean checked = "c".equals(checkStatus);
		this.getView().setVisible(!checked, new String[] { "bar_submit", "entryadd", "entrydel", "entryin", "entryup",
				"entrydown", "copyline", "fillentry" });
		this.getView().setVisible(audited, new String[] { "bar_unaudit" });
		this.getView().setVisible(!audited, new String[] { "bar_audit" });
		boolean post = getVoucherEditView().getValueGetter().isPost();
		this.getView().setVisible(checked && !post, new String[] { "bar_uncheck" });
		this.getView().setVisible(unCheck, new String[] { "bar_check" });
		if ("c".equals(model.getValue("sourcetype"))) {
			this.getView().setEnable(Boolean.valueOf(!checked),
					new String[] { "bizdate", "attachment", "org", "booktype", "maincf", "entries" });
		} else {
			this.getView().setEnable(Boolean.valueOf(!checked), new String[] { "period", "bizdate", "bookeddate",
					"attachment", "org", "booktype", "vouchertype", "maincf", "entries" });
		}
		// suppcf is editable only when the voucher is not checked, not supplement-adjusted, and a
		// main item is on the panel.
		this.getView().setEnable(Boolean.valueOf(!checked && !VoucherUtil.isSuppAdjusted(model)
				&& model.getValue("maincf") != null), new String[] { "suppcf" });
		// The remembered row is dropped so the row click runs again and the panel follows the new
		// state.
		getCacheManager().removeCache("entryRowClick");
		entryRowClick(new RowClickEvent(getControl("entries"), model.getEntryCurrentRowIndex("entries")));
		String ids = getPageCache().get("ids");
		// A single cached period id keeps the period field locked.
		if (null != ids && ids.split(",").length == 1) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "period" });
		}
		this.getView().setVisible(!audited && !checked, new String[] { "bar_del" });

	}


	private void updateUserInfo(String key, boolean hide) {
		// Hides key+"area", or fills its name label, like count and heart icon for the user in
		// field key and shows it.
		if (hide) {
			this.getView().setVisible(false, new String[] { key + "area" });
		} else {
			IDataModel model = this.getModel();
			DynamicObject user = (DynamicObject) model.getValue(key);
			if (user != null) {
				String modify = key + "name";
				String countKey = key + "count";
				String imageKey = key + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				long userId = user.getLong("id");
				int heartCount = GLFabulousOperation.getFabulousOne(userId, null, false, true);
				setDefaultHeart(user.getLong("id"), heartCount, countKey, imageKey);
				this.getView().setVisible(true, new String[] { key + "area" });
			}
		}
	}


	private void initUserInfo() {
		// 隐藏所有
		this.getView().setVisible(false, Voucher.ALL_USER.stream().map(prop -> prop + "area").toArray(String[]::new));

		// 载入用户信息
		Map<String, Long> userProp2UserId = Voucher.ALL_USER.stream()
				.filter(userProp -> this.getModel().getValue(userProp) != null)
				.collect(Collectors.toMap(userProp -> userProp,
						userProp -> this.getModel().getDataEntity().getLong(userProp + "_id")));
		// Every user area is hidden first; the users set on the voucher and their like counts are
		// then loaded in one batch each, and only users found are shown.
		Collection<Long> userIds = userProp2UserId.values();
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(userIds.toArray(), "bos_user");
		// 载入点赞数
		Map<Long, Integer> fabulousCount = GLFabulousOperation.getFabulous(userIds, null, false, true);

		userProp2UserId.forEach((userProp, userId) -> {
			DynamicObject user = users.get(userId);
			if (user != null) {
				String modify = userProp + "name";
				String countKey = userProp + "count";
				String imageKey = userProp + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				int heartCount = fabulousCount.get(userId) == null ? 0 : fabulousCount.get(userId);
				setDefaultHeart(userId, heartCount, countKey, imageKey);
				this.getView().setVisible(true, new String[] { userProp + "area" });
				this.getView().updateView(userProp + "area");
			}
		});
	}


	/**
	 * 设置点赞数及点赞图标
	 */
	private void setDefaultHeart(long id, int heartCount, String countKey, String heartKey) {
		// A user id of 0 shows count 0. When isThumbUp reports false, the heart shows the praised
		// icon.
		Label count = this.getControl(countKey);
		if (id != 0L) {
			count.setText(heartCount + "");
		} else {
			count.setText("0");
		}
		if (!GLFabulousOperation.isThumbUp(id, "gl_voucher")) {
			Image typeNumberImage = this.getControl(heartKey);
			typeNumberImage.setUrl("/icons/pc/state/praised.png");
		}
	}


	/**
	 * 点赞
	 */
	private void dealHeart(String key) {
		// The control key minus "heart" names the user field, e.g. creatorheart gives creator. A
		// like is recorded only when allowed, and the count is then reloaded.
		String userKey = key.replace("heart", "");
		DynamicObject u = (DynamicObject) this.getModel().getValue(userKey);
		if (u != null) {
			long id = u.getLong("id");
			if (GLFabulousOperation.isCanThumbUp(id, "gl_voucher")) {
				GLFabulousOperation.createFabulous(id, "gl_voucher");
				int heartCount = GLFabulousOperation.getFabulousOne(id, null, false, true);
				setDefaultHeart(id, heartCount, userKey + "count", key);
			}
		}
	}


	/**
	 * 控件点击事件
	 */
	@Override
	public void click(EventObject evt) {
		// Dispatches label and link clicks by control key; heart clicks return at once.
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.endsWith("heart")) {
			dealHeart(key);
			return;
		}
		// Toggles the attachment panel; the cached flag and the label text swap on each click.
		if ("dealattach".equals(key)) {
			Label dattach = (Label) this.getControl("dealattach");
			String isShow = this.getPageCache().get("dealattach");
			if ("false".equals(isShow)) {
				dattach.setText(
						ResManager.loadKDString("管理附件", "VoucherEdit_48", "fi-gl-formplugin", new Object[0]));
				this.getView().setVisible(false, new String[] { "attachmentpanel" });
				this.getPageCache().put("dealattach", "true");
			} else {
				dattach.setText(
						ResManager.loadKDString("隐藏附件", "VoucherEdit_49", "fi-gl-formplugin", new Object[0]));
				this.getView().setVisible(true, new String[] { "attachmentpanel" });
				this.getPageCache().put("dealattach", "false");
			}
			return;
		}
		// Opens the summary list for the org; closedCallBack with voucherabstract writes the
		// choice to the current row.
		if ("edescription".equals(key)) {
			IDataModel m = this.getModel();
			if (m.getValue("org") == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择核算主体", "VoucherEdit_50", "fi-gl-formplugin", new Object[0]));
				return;
			}

			FormShowParameter parameEdit = new FormShowParameter();
			parameEdit.setCustomParam("orgid", this.getModel().getValue("org_id"));
			VoucherUtil.showForm("gl_voucherabstract_list", ShowType.Modal, parameEdit,
					new CloseCallBack(this, "voucherabstract"), this.getView());
		}

		// Opens the business-number list filtered by org, book type, account master id and status
		// not "2", excluding this entry, plus the special permission filter when a rule id exists.
		// The pick returns through closedCallBack.
		if ("businessnum".equals(key)) {
			IDataModel m = this.getModel();
			int curIndex = m.getEntryCurrentRowIndex("entries");
			DynamicObject acct = (DynamicObject) m.getValue("account", curIndex);
			if (null == acct) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
				return;
			}
			DynamicObject assgrp = (DynamicObject) m.getValue("assgrp", curIndex);
			ListShowParameter show = ShowFormHelper.createShowListForm("gl_voucher_biznumber", false, 2, true);
			show.setShowFilter(true);
			show.setShowQuickFilter(true);
			DynamicObject org = (DynamicObject) m.getValue("org");
			show.getListFilterParameter().getQFilters().add(new QFilter("org", "=", org.getLong("id")));
			DynamicObject booktype = (DynamicObject) m.getValue("booktype");
			show.getListFilterParameter().getQFilters().add(new QFilter("booktype", "=", booktype.getLong("id")));
			show.getListFilterParameter().getQFilters().add(new QFilter("account", "=", acct.getLong("masterid")));
			if (null != assgrp) {
				Map<String, Set<Object>> propValues = ReciprocalUtils.getPropValues(assgrp, acct);
				show.setCustomParam("assgrpPropValues", SerializationUtils.toJsonString(propValues));
			}
			Long entryId = (Long) m.getValue("entries.id", curIndex);
			if (!entryId.equals(0L)) {
				show.getListFilterParameter().getQFilters().add(new QFilter("voucherentry", "!=", entryId));
			}
			show.getListFilterParameter().getQFilters().add(new QFilter("status", "!=", "2"));
			ITimeService timeService = getView().getService(ITimeService.class);
			IUserService userService = this.getView().getService(IUserService.class);
			String ruleId = ReciprocalUtils.checkSpecialPerm(true);
			if (StringUtils.isNotEmpty(ruleId)) {
				QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
				show.getListFilterParameter().getQFilters().add(qFilter);
			}
			show.setCloseCallBack(new CloseCallBack(this, "businessnum"));
			getView().showForm(show);
		}

		if ("curbal".equals(key)) {
			IDataModel model = this.getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			this.hyperSublidger(rowIndex);
		}

		if ("endbal".equals(key)) {

			IDataModel model = this.getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			hyperSubsidiaryledger(rowIndex);
		}
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		// Dispatches toolbar items by key.
		switch (evt.getItemKey()) {
		// Template list limited to enabled manual templates of the voucher's org group and book
		// type.
		case "addfromtemplate":
			final ListShowParameter param = ShowFormHelper.createShowListForm("gl_templatevoucher", false, 0);
			ListFilterParameter listFilterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(new QFilter("enable", "=", "1"));
			qFilters.add(new QFilter("applytype", "=", ApplyType.MANUAL.getType()));
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (null != org) {
				qFilters.add(new QFilter("group.org", "=", org.getPkValue()));
				param.setCustomParam("org", org.getPkValue().toString());
			}
			DynamicObject booktype = (DynamicObject) getModel().getValue("booktype");

			if (null != booktype) {
				qFilters.add(new QFilter("bookstype", "=", booktype.getPkValue()));
				param.setCustomParam("booktype", booktype.getPkValue().toString());
			}

			param.setCloseCallBack(new CloseCallBack(this, "addfromtemplate"));
			getView().showForm(param);
			break;
		case "outputtotemplate":
			if (getModel().getValue("book") == null) {
				getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息",
						"VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
				return;
			}
			dealOutTemp();
			break;
		// entrydel recomputes quantity column visibility the same way setVisiblePQM does.
		case "entrydel":
			boolean isShow = false;
			DynamicObjectCollection collection = this.getModel().getEntryEntity("entries");
			for (final DynamicObject dyo : collection) {
				if (dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")) {
					isShow = true;
					break;
				}
			}
			if (!getModel().getValue("sourcetype").equals("2")) {
				getView().setVisible(isShow, new String[] { "measureunit", "price", "quantity" });
			} else {
				getView().setVisible((boolean) false, new String[] { "measureunit", "price", "quantity" });
			}
			break;
		case "showelecreceipt":
			new VoucherElecreceiptView(this.getView()).showElecReceipt((Long) this.getModel().getDataEntity().getPkValue());
			break;
		case "viewinvoice":
			ViewInvoiceExecutor.getINSTANCE().execute(this.getView());
			break;
		case "copyline":
			EntryGrid grid = this.getControl("entries");
			int[] rows = grid.getSelectRows();
			if (rows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
				return;
			}
			// The copyline flag is held while copying so propertyChanged and the bind handler skip
			// their work.
			int curIndex = rows[0];
			if (curIndex >= 0) {
				this.getPageCache().put("copyline", "true");
				this.copyLine(rows, grid);
				this.getPageCache().remove("copyline");
			}
			caclSumDebitLocalAmt();
			break;
		case "showbal":
			showBal();
			break;
		case "querysubsidiaryledger":
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entries");
			if (rowIndex == -1) {
				return;
			}
			this.hyperSubsidiaryledger(rowIndex);
			break;
		case "printsetting":
			VoucherUtil.showPrintSetting(this.getView());
			break;
		case "vouchersetting":
			this.showVoucherOptions();
			break;
		case "assgrpdefval":
			VoucherUtil.showAssgrpDefVal(getModel(), this.getView());
			break;
		case "clearcash":
			this.clearCashflow();
			break;
		default:
			break;
		}

	}


	/**
	 * 跳转异构系统凭证页面
	 */
	private void showIsomerismVch() {

		// Opens the related voucher of the other system in the right split panel as an iframe.
		// Without a URL an error is shown.
		String url = ImrVoucherUtil.getUrl(Long.parseLong(getModel().getValue("id") + ""));

		if (StringUtils.isEmpty(url)) {
			getView().showErrorNotification(
					ResManager.loadKDString("找不到对应的异构系统凭证，请维护对应的关联关系。", "VoucherEdit_73",
							"fi-gl-formplugin", new Object[0]));
			return;
		}

		// 打开异构凭证页签,页面div
		SplitContainer splitContainer = getControl("splitcontainerap1");

		splitContainer.setCollapse("splitpanelap1", false);

		String htmlContent = "";
		// 单引号编码后再放入 src 属性，避免跳出属性值
		htmlContent = "<iframe src='" + url.replace("'", "%27") + "' ></iframe >";

		Html htmlap = getView().getControl("htmlap");

		htmlap.setConent(htmlContent);
	}


	/**
	 * 显示当前科目期末余额
	 */
	private void showBal() {
		// Queries the period-end local balance for the selected row's account number, currency and
		// assist group in the voucher's period. The last row returned is used, and it is negated
		// for accounts with dc "-1".
		IDataModel model = this.getModel();
		EntryGrid g = (EntryGrid) this.getControl("entries");
		int[] selrows = g.getSelectRows();
		if (selrows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52",
					"fi-gl-formplugin", new Object[0]));
			return;
		}
		DynamicObject acct = (DynamicObject) model.getValue("account", selrows[0]);
		if (null == acct) {
			return;
		}
		BalanceQueryExecutor bq = BalanceQueryExecutor.getInstance();
		// 参数设置
		long orgId = (Long) model.getValue("org_id");
		long bookTypeId = (Long) model.getValue("booktype_id");
		long accountTableId = ((DynamicObject) model.getValue("book")).getLong("accounttable_id");
		long periodId = (Long) model.getValue("period_id");
		QueryParam param = new QueryParam();
		param.setCurrencyIds(new Long[] { (Long) model.getValue("currency_id", selrows[0]) });
		param.setOnlyLeafAcctBal(true);
		QFilter acctFilter = new QFilter("number", "=", acct.getString("number"));
		param.setAccountFilter(acctFilter);
		// 辅助组设置
		DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", selrows[0]);
		if (null != assgrp) {
			Set<Long> set = new HashSet<>();
			set.add(assgrp.getLong("id"));
			param.setAssGrpIds(set);
		}
		BigDecimal endbal = BigDecimal.ZERO;
		try (DataSet ds = bq.getBalance("endlocal", new Long[] { orgId }, bookTypeId, accountTableId, periodId,
				periodId, param)) {
			for (Row r : (Iterable<Row>) ds) {
				endbal = r.getBigDecimal("endlocal");
			}
		}
		DynamicObject loccur = (DynamicObject) model.getValue("localcur");
		int amtprecision = loccur.getInt("amtprecision");
		this.setLabelText("ballab",
				ResManager.loadKDString("当前科目余额：", "VoucherEdit_53", "fi-gl-formplugin", new Object[0]));
		if (acct.getString("dc").equals("-1")) {
			endbal = endbal.negate();
		}
		this.setLabelText("endbal", this.getUserFormatter().formatAmount(endbal, "", amtprecision) + "\t");

	}


  /**
   * Inserts copies of the selected rows after the last selected row, one per row in selection
   * order. Each copy gets every listed field and all common assist fields inside an init block,
   * then afterCopyLine runs and the row is refreshed. Selecting rows 1 and 3 inserts their copies
   * at 4 and 5.
   */
  private void copyLine(int[] copyLines, EntryGrid grid) {
    IDataModel m = getModel();
    // 批量复制的格式，增加默认行
    int maxLine = copyLines[copyLines.length - 1];
    for (int curIndex : copyLines) {
      m.beginInit();
      maxLine++;
      maxLine = m.insertEntryRow("entries", maxLine);
      // 复制摘要
      m.setValue("edescription", m.getValue("edescription", curIndex), maxLine);
      // 复制科目
      m.setValue("account", m.getValue("account", curIndex), maxLine);
      // 复制核算维度
      m.setValue("assgrp", m.getValue("assgrp", curIndex), maxLine);
      // 复制币别
      m.setValue("currency", m.getValue("currency", curIndex), maxLine);
      // 复制汇率
      m.setValue("localrate", m.getValue("localrate", curIndex), maxLine);
      // 复制计量单位
      m.setValue("measureunit", m.getValue("measureunit", curIndex), maxLine);
      // 复制单价
      m.setValue("price", m.getValue("price", curIndex), maxLine);
      // 复制数量
      m.setValue("quantity", m.getValue("quantity", curIndex), maxLine);
      // 复制借方本位币
      m.setValue("debitlocal", m.getValue("debitlocal", curIndex), maxLine);
      // 复制贷方本位币
      m.setValue("creditlocal", m.getValue("creditlocal", curIndex), maxLine);
      // 复制原币金额
      m.setValue("oriamount", m.getValue("oriamount", curIndex), maxLine);
      m.setValue("creditori", m.getValue("creditori", curIndex), maxLine);
      m.setValue("debitori", m.getValue("debitori", curIndex), maxLine);
      // 复制主项目
      m.setValue("maincfitem", m.getValue("maincfitem", curIndex), maxLine);
      // 复制主项目金额
      m.setValue("maincfamount", m.getValue("maincfamount", curIndex), maxLine);
      // 复制主项目核算维度
      m.setValue("maincfassgrp", m.getValue("maincfassgrp", curIndex), maxLine);
      // 复制对应项目
      m.setValue("suppcfitem", m.getValue("suppcfitem", curIndex), maxLine);
      // 复制对应项目金额
      m.setValue("suppcfamount", m.getValue("suppcfamount", curIndex), maxLine);
      // 复制借贷方向
      m.setValue("entrydc", m.getValue("entrydc", curIndex), maxLine);
      // 失效日期
      m.setValue("expiredate", m.getValue("expiredate", curIndex), maxLine);
      // 复制业务核对号
      m.setValue("businessnum", m.getValue("businessnum", curIndex), maxLine);
      // 复制汇率类型
      m.setValue("ratetype", m.getValue("ratetype", curIndex), maxLine);

      int index = 0;
      // Common assist fields are numbered from 1 and copied while a control exists for the next
      // number.
      while (getControl(CommonAssistUtil.getComassistField(++index)) != null) {
        String comAssistKey = CommonAssistUtil.getComassistField(index);
        // 复制辅助资料值
        m.setValue(comAssistKey, m.getValue(comAssistKey, curIndex), maxLine);
      }
      m.endInit();
      afterCopyLine(maxLine);
      getView().updateView("entries", maxLine);
    }
    grid.selectRows(maxLine);
  }


  /**
   * Because propertyChanged skips during copyline, this applies the new row's effects by hand: the
   * create aspect event, account sums, cash or P&L totals and counts, and the unused totals for
   * its items. Budget accounts stop after the sums.
   */
  private void afterCopyLine(int newEntryRowIndex) {
    getAspectPluginProxy().fireOnCreate(new CreateRowEventArgs(getVoucherEditView(),
        getModel().getEntryRowEntity("entries", newEntryRowIndex), newEntryRowIndex));

    updateAccountBalance(newEntryRowIndex, "debit", BigDecimal.ZERO,
        getValueGetter().getDebitLocal(newEntryRowIndex));
    updateAccountBalance(newEntryRowIndex, "credit", BigDecimal.ZERO,
        getValueGetter().getCreditLocal(newEntryRowIndex));

    BigDecimal debitLocal = getValueGetter().getDebitLocal(newEntryRowIndex);
    BigDecimal creditLocal = getValueGetter().getCreditLocal(newEntryRowIndex);
    BigDecimal diffAmount = debitLocal.subtract(creditLocal);

    DynamicObject account = getValueGetter().getAccount(newEntryRowIndex);
    if (account != null && AccountType.isBudgetType(account.getLong("accounttype_id"))) {
      return;
    }

    if (GLUtil.isCashAcct(account)) {
      // 如果分录的科目为现金科目，更新本方项目余额和本方项目未授权余额
      BigDecimal cashTotal = getValueGetter().getCashTotal();
      cashTotal = cashTotal.add(diffAmount);
      getModel().setValue("cashtotal", cashTotal);

      BigDecimal cashUnused = getValueGetter().getCashUnused();
      cashUnused = cashUnused.add(diffAmount);
      getModel().setValue("cashunused", cashUnused);

      // 更新现金科目个数
      String cashAcctCount = getCacheManager().get("cashAcctCount");
      int cashCount = StringUtils.isNotBlank(cashAcctCount) ? Integer.parseInt(cashAcctCount) : 0;
      cashCount += 1;
      getCacheManager().set("cashAcctCount", String.valueOf(cashCount));
    }
    if (GLUtil.isPLAcct(account)) {
      // 如果分录的科目为损益科目，更新对方项目余额和对方项目未授权余额
      BigDecimal plTotal = getValueGetter().getPlTotal();
      plTotal = plTotal.add(diffAmount);
      getModel().setValue("pltotal", plTotal);

      BigDecimal plUnused = getValueGetter().getPlUnused();
      plUnused = plUnused.add(diffAmount);
      getModel().setValue("plunused", plUnused);

      // 更新损益科目个数
      String plAcctCount = getCacheManager().get("plAcctCount");
      int plCount = StringUtils.isNotBlank(plAcctCount) ? Integer.parseInt(plAcctCount) : 0;
      plCount += 1;
      getCacheManager().set("plAcctCount", String.valueOf(plCount));
    }
    if (GLUtil.isNCashNPLAcct(account)) {
      // 非现金非损益科目个数
      String nnAcctCount = getCacheManager().get("notCashNotPLCount");
      int nnCount = StringUtils.isNotBlank(nnAcctCount) ? Integer.parseInt(nnAcctCount) : 0;
      nnCount += 1;
      getCacheManager().set("notCashNotPLCount", String.valueOf(nnCount));
    }

    DynamicObject mainCfItem = getValueGetter().getMainCfItem(newEntryRowIndex);
    if (mainCfItem != null) {
      if ("o".equals(mainCfItem.getString("direction"))) {
        // An outflow main amount raises cash unused, an inflow one lowers it.
        getModel().setValue("cashunused", getValueGetter().getCashUnused()
            .add(getValueGetter().getMainCfAmount(newEntryRowIndex)));
      } else {
        getModel().setValue("cashunused", getValueGetter().getCashUnused()
            .subtract(getValueGetter().getMainCfAmount(newEntryRowIndex)));
      }
    }

    DynamicObject suppCfItem = getValueGetter().getSuppCfItem(newEntryRowIndex);
    if (suppCfItem != null) {
      getModel().setValue("plunused", getValueGetter().getPlUnused()
          .subtract(getValueGetter().getSuppCfAmount(newEntryRowIndex)));
    }
  }


  // 点击科目或核算维度超链接联查明细账
  @Override
  public void hyperLinkClick(HyperLinkClickEvent evt) {
    // Only audited vouchers link through: account opens the ledger by account and currency, and
    // assgrp opens the detail ledger.
    String key = evt.getFieldName();
    if ("account".equals(key)) {
      String status = (String) getModel().getValue("billstatus");
      if ("C".equals(status)) {
        int rowIndex = evt.getRowIndex();
        hyperSublidger(rowIndex);
      }
    } else if ("assgrp".equals(key)) {
      String status = (String) getModel().getValue("billstatus");
      if ("C".equals(status)) {
        int rowIndex = evt.getRowIndex();
        hyperSubsidiaryledger(rowIndex);
      }
    }
  }


  // 联查明细账，进入详情
  private void hyperSublidger(int rowIndex) {
    IDataModel model = getModel();
    DynamicObject voucher = model.getDataEntity(true);
    long acctId = (Long) model.getValue(Voucher.id_("account"), rowIndex);
    DynamicObject account = (DynamicObject) model.getValue("account", rowIndex);
    long accountTableId = 0;
    if (account != null) {
      accountTableId = account.getLong("accounttable_id");
    }
    long curId = (Long) model.getValue(Voucher.id_("currency"), rowIndex);
    VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
  }


  // 联查明细账，进入详情
  private void hyperSubsidiaryledger(int rowIndex) {
    // Uses the detail ledger with assist group and quantity when the row has an assist group,
    // otherwise the plain ledger.
    IDataModel model = getModel();
    DynamicObject voucher = model.getDataEntity(true);
    long acctId = (Long) model.getValue(Voucher.id_("account"), rowIndex);
    DynamicObject account = (DynamicObject) model.getValue("account", rowIndex);
    long accountTableId = 0;
    if (account != null) {
      accountTableId = account.getLong("accounttable_id");
    }
    long curId = (Long) model.getValue(Voucher.id_("currency"), rowIndex);
    DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", rowIndex);
    BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
    if (assgrp == null) {
      VoucherUtil.hyperSublidger(voucher, acctId, curId, this.getView(), accountTableId);
    } else {
      VoucherUtil.hyperSubsidiaryledger(voucher, acctId, curId, assgrp, quantity, this.getView(),
          accountTableId);
    }
  }


  /**
   * Builds the header map and one entry map per row for the output-to-template form; without a
   * book nothing is filled. Reference fields are stored as ids, and most null values are left out.
   */
  private void fillData(Map<String, Object> data, List<Map<String, Object>> entrys) {
    IDataModel model = getModel();
    Object book = model.getValue("book");
    if (book == null) {
      return;
    }
    data.put("book", ((DynamicObject) book).get("id"));
    data.put("booktype", model.getValue("booktype_id"));

    data.put("localcur", model.getValue("localcur_id"));
    data.put("attachment", model.getValue("attachment"));
    data.put("description", model.getValue("description"));
    data.put("org", ((DynamicObject) model.getValue("org")).getLong("id"));
    data.put("creator", RequestContext.get().getCurrUserId());
    if (model.getValue("vouchertype") != null) {
      data.put("vouchertype", ((DynamicObject) model.getValue("vouchertype")).get("id"));
    }

    int size = model.getEntryEntity("entries").size();
    for (int i = 0; i < size; i++) {
      Map<String, Object> entry = new HashMap<>(18);
      entry.put("edescription", model.getValue("edescription", i));
      if (model.getValue("entrydc", i) != null) {
        entry.put("entrydc", model.getValue("entrydc", i));
      }
      // 科目
      if (model.getValue("account", i) != null) {
        entry.put("account", ((DynamicObject) model.getValue("account", i)).get("id"));
      }
      // 核算维度
      if (model.getValue("assgrp", i) != null) {
        entry.put("assgrp", ((DynamicObject) model.getValue("assgrp", i)).get("id"));
      }
      // 主项目核算维度
      if (model.getValue("maincfassgrp", i) != null) {
        entry.put("maincfassgrp", ((DynamicObject) model.getValue("maincfassgrp", i)).get("id"));
      }
      // 币别
      if (model.getValue("currency", i) != null) {
        entry.put("currency", ((DynamicObject) model.getValue("currency", i)).get("id"));
      }
      entry.put("quantity", model.getValue("quantity", i));
      entry.put("price", model.getValue("price", i));
      if (model.getValue("measureunit", i) != null) {
        entry.put("measureunit", ((DynamicObject) model.getValue("measureunit", i)).get("id"));
      }
      if (model.getValue("debitori", i) != null) {
        entry.put("debitori", model.getValue("debitori", i));
      }
      if (model.getValue("creditori", i) != null) {
        entry.put("creditori", model.getValue("creditori", i));
      }

      if (model.getValue("debitlocal", i) != null) {
        entry.put("debitlocal", model.getValue("debitlocal", i));
      }
      if (model.getValue("creditlocal", i) != null) {
        entry.put("creditlocal", model.getValue("creditlocal", i));
      }
      if (model.getValue("oriamount", i) != null) {
        entry.put("oriamount", model.getValue("oriamount", i));
      }
      if (model.getValue("localrate", i) != null) {
        entry.put("localrate", model.getValue("localrate", i));
      }
      // 主项目
      if (model.getValue("maincfitem", i) != null) {
        entry.put("maincfitem", ((DynamicObject) model.getValue("maincfitem", i)).get("id"));
      }
      // 主项目金额
      if (model.getValue("maincfamount", i) != null) {
        entry.put("maincfamount", model.getValue("maincfamount", i));
      }
      // 对应项目
      if (model.getValue("suppcfitem", i) != null) {
        entry.put("suppcfitem", ((DynamicObject) model.getValue("suppcfitem", i)).get("id"));
      }
      // 对应项目金额
      if (model.getValue("suppcfamount", i) != null) {
        entry.put("suppcfamount", model.getValue("suppcfamount", i));
      }
      int index = 0;
      while (getControl(CommonAssistUtil.getComassistField(++index)) != null) {
        entry.put(CommonAssistUtil.getComassistField(index),
            model.getValue(GLField.id_(CommonAssistUtil.getComassistField(index)), i));
      }
      entrys.add(entry);
    }
  }


  /**
   * Opens the output-to-template form with the maps built by fillData as custom params.
   */
  private void dealOutTemp() {
    FormShowParameter outPut = new FormShowParameter();
    Map<String, Object> data = new HashMap<>();
    List<Map<String, Object>> entrys = new ArrayList<>();
    fillData(data, entrys);
    outPut.setCustomParams(data);
    outPut.setCustomParam("voucherEntry", entrys);
    VoucherUtil.showForm("gl_outputtotemplate", ShowType.Modal, outPut,
        new CloseCallBack(this, "outputtotemplate"), this.getView());
  }


  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // Closed lookups that return no data are ignored.
    Object result = closedCallBackEvent.getReturnData();
    if (result == null) {
      return;
    }
    switch (closedCallBackEvent.getActionId()) {
      case "addfromtemplate":// 模板添加分录
        ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
        // Only the first selected template is used.
        addTemplate((Long) rows.get(0).getPrimaryKeyValue());
        // 补差行数据清空，要重新计算本方对方项目余额
        caclSumDebitLocalAmt();
        // 根据分录核算维度的成员是否全存在,更新费汇科目以及版本
        boolean updateEK = updateAccountVersion(getModel());
        if (updateEK) {
          getView().updateView("entries");// 刷新分录数据
          // 显示第一行数据
          EntryGrid eg = this.getControl("entries");
          entryRowClick(new RowClickEvent(eg, 0));
          eg.selectRows(0);
        }
        break;
      case "voucherabstract":// 凭证摘要的关闭事件
        if (result instanceof Long) {
          // 设置当前选择的摘要信息到分录中
          Long id = (Long) result;
          DynamicObject vabstract = BusinessDataServiceHelper.loadSingle(id,
              "gl_voucherabstract", "abstract");
          int curIndex = getModel().getEntryCurrentRowIndex("entries");
          getModel().setValue("edescription", vabstract.getString("abstract"), curIndex);
          // 恢复原先的焦点
          getVoucherEditView().getVoucherEntryGrid().focusCell(curIndex, "edescription");
        }
        break;
      case "businessnum":// 获取业务核对号
        ListSelectedRowCollection rs = (ListSelectedRowCollection) result;
        ListSelectedRow seldata = rs.get(0);
        Object id = seldata.getPrimaryKeyValue();
        QFilter fid = new QFilter("id", "=", id);
        DynamicObject acccurrent = QueryServiceHelper.queryOne("gl_acccurrent",
            "org, period, assgrp.value assgrpvalue, amountbal, account.dc, biznum, voucherentry, voucherid",
            new QFilter[] {fid});
        // Business-number pick: loads the reciprocal record, finds the linked voucher entry if
        // there is one, then sets the assist group from the counterpart, the amounts, the business
        // number and the record id.
        IDataModel m = getModel();
        Long vchentryId = acccurrent.getLong("voucherentry");
        DynamicObject vchEntryRefAcccu = null;
        if (vchentryId != 0) {
          List<QFilter> voucherFilters = new ArrayList<>(4);
          voucherFilters.add(new QFilter("org", "=", acccurrent.getLong("org")));
          voucherFilters.add(new QFilter("period", "=", acccurrent.getLong("period")));
          voucherFilters.add(new QFilter("entries.id", "=", vchentryId));
          voucherFilters.add(new QFilter("id", "=", acccurrent.getLong("voucherid")));
          vchEntryRefAcccu = QueryServiceHelper.queryOne("gl_voucher",
              "entries.account.id accountid, entries.assgrp.value assgrpvalue",
              voucherFilters.toArray(new QFilter[0]));
        }
        // 获取当前凭证科目的核算维度
        int curIndex = getModel().getEntryCurrentRowIndex("entries");
        DynamicObject vchEntryAssgrp = (DynamicObject) m.getValue("assgrp", curIndex);
        Long vchEntryAccount = ((DynamicObject) m.getValue("account", curIndex)).getLong("id");
        // 得到对方核算维度
        long newAssgrpId =
            ReciprocalUtils.getNewAssgrpId(acccurrent, vchEntryAssgrp, vchEntryAccount,
                vchEntryRefAcccu);

        // 设置核算维度
        m.setValue("assgrp", newAssgrpId, curIndex);
        // 折算到分录上
        updateAcccurrentAmount(acccurrent, curIndex, m);
        m.setValue("businessnum", acccurrent.getString("biznum"), curIndex);// 业务核对号
        m.setValue("biznumrecord", id, curIndex);// 明细账id
        break;
      default:
        break;
    }
  }


  /**
   * Places the record's balance on the side opposite the account's direction: dc 1 with balance
   * 300 gives credit 300 and with -300 gives debit 300; other dc values do the reverse. Rows that
   * already have an amount keep it.
   */
  public void updateAcccurrentAmount(DynamicObject acccurrent, int curIndex, IDataModel m) {
    BigDecimal debitLocal = (BigDecimal) m.getValue("debitlocal", curIndex);
    BigDecimal creditLocal = (BigDecimal) m.getValue("creditlocal", curIndex);
    /**
     * 更新借方本位币
     */
    int accountDC = acccurrent.getInt("account.dc");// 科目的方向
    BigDecimal amountBal = acccurrent.getBigDecimal("amountbal");
    BigDecimal debitBal = BigDecimal.ZERO;
    BigDecimal creditBal = BigDecimal.ZERO;
    if (accountDC == 1) {// 翻转借贷方向
      // 科目为贷方
      if (amountBal.compareTo(BigDecimal.ZERO) > 0) {// 余额 >0 ，放到本位币贷方
        creditBal = amountBal;
      }
      if (amountBal.compareTo(BigDecimal.ZERO) < 0) {// 余额 <0 ，放到本位币借方
        debitBal = amountBal.negate();
      }
    } else {
      // 科目为借方
      if (amountBal.compareTo(BigDecimal.ZERO) > 0) {// 余额 >0 ，放到本位币借方
        debitBal = amountBal;
      }
      if (amountBal.compareTo(BigDecimal.ZERO) < 0) {// 余额 <0 ，放到本位币贷方
        creditBal = amountBal.negate();
      }
    }
    // 如果本位币借贷方已有值，不需要重置，否则赋值
    if (debitLocal.compareTo(BigDecimal.ZERO) == 0
        && creditLocal.compareTo(BigDecimal.ZERO) == 0) {
      m.setValue("debitlocal", debitBal, curIndex);
      m.setValue("creditlocal", creditBal, curIndex);
    }

  }


    /**
     * 调用凭证模板后设置相应的字段
     */
    private void addTemplate(long templatevchId)
    {
        // Replaces the voucher rows with the template's. Header values come first, then all rows
        // in one batch inside an init block; cash-flow items are copied only where they fit the
        // row account and localSet, and dealCFTotal rebuilds the counts at the end.
        boolean localSet = Boolean.parseBoolean((String) getPageCache().get("localSet"));
        getCacheManager().releaseCache();

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject v = BusinessDataServiceHelper.loadSingle(Long.valueOf(templatevchId), "gl_templatevoucher");

        model.deleteEntryData("entries");
        DynamicObjectCollection entries = v.getDynamicObjectCollection("voucherentity");
        model.setValue("org", Long.valueOf(v.getDynamicObject("org").getLong("id")));
        model.setValue("attachment", v.get("attachment"));
        if (v.getDynamicObject("vouchertype") != null) {
            model.setValue("vouchertype", Long.valueOf(v.getDynamicObject("vouchertype").getLong("id")));
        }
        model.setValue("description", v.get("description"));

        TemplateVoucherExtFieldMapper extFieldMapper = new TemplateVoucherExtFieldMapper();
        extFieldMapper.getSameHeadFields().forEach(
                k -> model.setValue(k, v.get(k) instanceof DynamicObject ? v.getLong(k + ".id") : v.get(k)));

        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("edescription", new Object[0]);
        vs.addField("account", new Object[0]);
        vs.addField("currency", new Object[0]);
        vs.addField("measureunit", new Object[0]);
        vs.addField("debitori", new Object[0]);
        vs.addField("creditori", new Object[0]);
        vs.addField("assgrp", new Object[0]);
        vs.addField("price", new Object[0]);
        vs.addField("quantity", new Object[0]);
        vs.addField("oriamount", new Object[0]);
        vs.addField("debitlocal", new Object[0]);
        vs.addField("creditlocal", new Object[0]);
        vs.addField("maincfitem", new Object[0]);
        vs.addField("maincfamount", new Object[0]);
        vs.addField("suppcfitem", new Object[0]);
        vs.addField("suppcfamount", new Object[0]);
        vs.addField("entrydc", new Object[0]);
        vs.addField("localrate", new Object[0]);
        vs.addField("maincfassgrp", new Object[0]);
        vs.addField("expiredate", new Object[0]);
        
        // Common assist keys come from the book's configuration and add columns after the fixed
        // ones; a missing book raises an exception.
        List<String> commonAssistKeys = ComAssistTable.get(getOrgId(), getBookTypeId())
                .orElseThrow(() -> new KDBizException("account book doesn't exist"))
                .getAllCommonAssistKeys();
        commonAssistKeys.forEach(vs::addField);

        extFieldMapper.getSameEntryFields().forEach(vs::addField);

        boolean nocurrency = true;
        boolean isAc = false;
        int i = 0;
        for (DynamicObject entry : entries) {
            DynamicObject mainCfItem = entry.getDynamicObject("maincfitem");
            DynamicObject suppCfItem = entry.getDynamicObject("suppcfitem");
            long mainCfAssgrpId = 0L;
            long mainCfId = 0L;
            long suppCfId = 0L;
            BigDecimal mainCfAmount = BigDecimal.ZERO;
            BigDecimal suppCfAmount = BigDecimal.ZERO;
            DynamicObject accDyn = entry.getDynamicObject("account");
            boolean isBudgetType = accDyn == null ? false :
                AccountType.isBudgetType(accDyn.getLong("accounttype_id"));
            boolean isCashAccount = GLUtil.isCashAcct(accDyn);
            boolean isPLAccount = GLUtil.isPLAcct(accDyn);
            // Without a main item, or for budget accounts, the supplementary item is kept for P&L
            // rows under localSet, or for rows that are neither cash nor P&L without it.
            if (CashFlowItemHelper.permitDesignCashflow(model)) {
                if (mainCfItem == null || isBudgetType) {
                    if (null != suppCfItem && !isBudgetType) {
                        if ((localSet && isPLAccount) || (!localSet && !isCashAccount && !isPLAccount)) {
                            suppCfId = suppCfItem.getLong("id");
                            suppCfAmount = entry.getBigDecimal("suppcfamount");
                        }
                    }
                } else {
                    // A main item is kept for cash rows under localSet or non-cash rows without
                    // it; its supplementary item then follows the deal-activity rule.
                    if((localSet && isCashAccount) || (!localSet && !isCashAccount)) {
                        mainCfId = mainCfItem.getLong("id");
                        mainCfAmount = entry.getBigDecimal("maincfamount");
                        mainCfAssgrpId = entry.getLong("maincfassgrp.id");

                        boolean isDealactivity = mainCfItem.getBoolean("isdealactivity");

                        if( null != suppCfItem &&
                            ((localSet && isDealactivity) ||
                                (!localSet &&
                                    (isPLAccount && !isDealactivity ||
                                     (!isPLAccount && isDealactivity))
                                 )
                            )
                        ) {
                            suppCfId = suppCfItem.getLong("id");
                            suppCfAmount = entry.getBigDecimal("suppcfamount");
                        }
                    }
                }
            }
            // 按凭证参数设置取到期日
            Optional<Date> expireDate = VoucherEditExpireDateHelper.getExpireDateByVoucherSetting(accDyn, model);
            // Value order must match the addField order above: fixed fields, then common assist
            // keys, then the extra entry fields. The template's amountfor fills oriamount.
            List<Object> rowValues = Lists.newArrayList(
                    entry.get("edescription"),
                    entry.getLong("account.id"),
                    entry.getLong("currency.id"), entry.getLong("measureunit.id"),
                    entry.get("debitori"), entry.get("creditori"),
                    entry.getLong("assgrp.id"),
                    entry.get("price"), entry.get("quantity"), entry.get("amountfor"),
                    entry.get("debitlocal"), entry.get("creditlocal"),
                    mainCfId,
                    mainCfAmount,
                    suppCfId,
                    suppCfAmount,
                    entry.get("entrydc"),
                    entry.getBigDecimal("localrate"), mainCfAssgrpId, expireDate.orElse(null));

            // 辅助核算
            commonAssistKeys.forEach(key -> rowValues.add(entry.getLong(GLField.id_(key))));

            // 其他模板系统字段
            extFieldMapper.getSameEntryFields().forEach(
                    key -> rowValues.add(entry.get(key) instanceof DynamicObject ? entry.getLong(key + ".id") : entry.get(key)));


            vs.addRow(rowValues.toArray());

            if (nocurrency && !"nocurrency".equals(entry.getString("account.acctcurrency"))) {
                nocurrency = false;
            }
            if ((!isAc) && (entry.getBoolean("account.accheck"))) {
                isAc = true;
            }
            if (!entry.getBoolean("account.accheck")) {
                // Rows are locked by index while they are added, counting template rows from 0.
                getView().setEnable(Boolean.valueOf(false), i, new String[]{"businessnum"});
                getView().setEnable(Boolean.valueOf(false), i, new String[]{"expiredate"});
            }
            if (!entry.getBoolean("account.isassist")) {
                getView().setEnable(Boolean.valueOf(false), i, new String[]{"assgrp"});
            }
            if ("nocurrency".equals(entry.getString("account.acctcurrency"))) {
                getView().setEnable(Boolean.valueOf(false), i, new String[]{"currency"});
            }
            i++;
        }
        model.batchCreateNewEntryRow("entries", vs);
        model.endInit();
        getView().updateView("entries");
        rateManager.updateEntryRateType(getVoucherEditView());
        if (!nocurrency) {
            visibleAndWidth(true, 1, new String[]{"oriamount", "localrate", "currency", "ratetype"});
        } else {
            visibleAndWidth(false, 2, new String[]{"oriamount", "localrate", "currency", "ratetype"});
        }
        if (isAc) {
            visibleAndWidth(true, 5, new String[]{"businessnum", "expiredate"});
        } else {
            visibleAndWidth(false, 1, new String[]{"businessnum", "expiredate"});
        }
        setVisiblePQM();
        // Counts are removed so dealCFTotal recounts the new rows.
        getPageCache().remove("cashAcctCount");
        getPageCache().remove("plAcctCount");
        getPageCache().remove("notCashNotPLCount");
        dealCFTotal();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Refreshes the form after each operation according to its key and result.
        IDataModel model = getModel();
        boolean ispost = ((Boolean) model.getValue("ispost")).booleanValue();
        getView().setEnable(Boolean.valueOf(ispost), new String[]{"bar_view1"});

        String name = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();

        // 设置预算相关控件的可见性
        getVoucherEditView().setBudgetVisiable();

        // After a successful submit the cash-flow and reciprocal locks are released and the row
        // locks are applied again.
        if ((name.equals("submit")) && (operationResult.isSuccess())) {
            // 提交成功后解开现金流量与辅助核算的锁
            getPageCache().put("lockCash", "false");
            getPageCache().put("lockac", "false");

            // 提交成功后去设置数量/单位/单价是否可见
            setQtyVisible();
            updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
            isReciprocal();
            dapDeal();
            setBillnoEnable();
        } else if ((name.equals("audit")) && (operationResult.isSuccess())) {
            hideFlex();
        } else if (name.equals("save")) {
            if ((operationResult != null) && (operationResult.isSuccess())) {
                getView().setVisible(Boolean.valueOf(true), new String[]{"viewinvoice"});
                getView().setVisible(Boolean.valueOf(false), new String[]{"showelecreceipt"});
            }
            // autosave is set after the first save, which lets onProgress start saving
            // automatically.
            if (getPageCache().get("autosave") == null) {
                getPageCache().put("autosave", "true");
            }
            updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
            updateUserInfo("submitter", false);
            dapDeal();
        }
        if ((operationResult != null) && (operationResult.isSuccess())) {
            Long orgId = (Long) model.getValue(GLField.id_("org"));
            // Row index for notice handling: the current row capped at the last row, but never
            // below getHeadRowIndex.
            if (NoticeTimeEnum.isTimeToSend(orgId, name)) {
                // 触发时不一定选中了某一行，因此取一个有效的行号
                int rowIndex = Math.max(this.getVoucherEditView().getHeadRowIndex(),
                        Math.min(model.getEntryRowCount("entries") - 1, model.getEntryCurrentRowIndex("entries")));
                VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(
                        new RowClickEvent(this.getControl("entries"), rowIndex), getView(), orgId,
                        (String) model.getValue("billstatus"));
            }
            if ("submit".equals(name)) {
                updateUserInfo("creator", false);
                updateUserInfo("cashier", false);
                updateUserInfo("submitter", false);
                afterLoadDataManage();
                // 重新绑定分录数据
                getView().updateView("entries");
                ProgressBar bar = getControl("progressbarap");
                // 停止进度条
                bar.stop();
                // After submit the panel is hidden and submitHideCashFlow is set, so the next row
                // click rebuilds it.
                hideCashFlow(true, true, 0);
                getCacheManager().set("submitHideCashFlow", "true");
                model.setDataChanged(false);
            }
            if ("post".equals(name)) {
                updateUserInfo("poster", false);
                getView().setVisible(Boolean.valueOf(false), new String[]{"bar_uncheck"});
                afterLoadDataManage();
            }
            if ("antipost".equals(name)) {
                afterLoadDataManage();
                updateUserInfo("poster", true);
                if ("c".equals(model.getValue("ischeck"))) {
                    getView().setVisible(Boolean.valueOf(true), new String[]{"bar_uncheck"});
                }
            }
            if ("audit".equals(name)) {
                updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
                dapDeal();
                updateUserInfo("auditor", false);
                afterLoadDataManage();
                autoMoveDown();
            }
            if ("unaudit".equals(name)) {
                updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
                updateUserInfo("auditor", true);
                getView().setVisible(Boolean.valueOf(true), new String[]{"assgrp"});
                setBillnoEnable();
                isReciprocal();
                afterLoadDataManage();
                dapDeal();
            }
            if ("vouchercheck".equals(name)) {
                updateUserInfo("cashier", false);
                updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
                dapDeal();
                afterLoadDataManage();
            }
            if ("voucheruncheck".equals(name)) {
                updateUserInfo("cashier", true);
                updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
                dapDeal();
                afterLoadDataManage();
            }

            if ("generatebudget".equals(name)) {
                if (getModel().getEntryEntity("entries").stream().anyMatch(
                    row -> AccountingType.BUDGET.getValue().equals(row.getString(
                        "accountingtype")))) {
                    getView().showConfirm(ResManager.loadKDString("凭证已有预算会计分录，是否继续生成？",
                        "VoucherEdit_74",
                        GLApp.instance.formpluginModule()), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("generatebudget", this));
                } else {
                    execGenerateBudget();
                }
            }
        }
        // A failed submit of a status "A" voucher whose check status is "c" sets the check status
        // back to "b".
        if ((operationResult != null
                && !operationResult.isSuccess())
                && "submit".equals(name)
                && model.getValue("billstatus").equals("A")
                && model.getValue("ischeck").equals("c")) {
            //提交报错
            model.setValue("ischeck", "b");
        }


        // 显示单据影像
        if ("voucherimage".equals(name)) {
            // Each returned image URL is opened; no URL shows a message.
            String[] urls = new VoucherImageView().showImage(getView(), getModel().getDataEntity().getPkValue());
            if (urls == null || urls.length == 0) {
                getView()
                        .showMessage(ResManager.loadKDString("该凭证没有对应的单据影像", "VoucherEdit_54", "fi-gl-formplugin"));
            } else {
                for (String url : urls) {
                    getView().openUrl(url);
                }
            }
        } else if ("voucheragainst".equals(name) || "bluewriteoff".equals(name)) {
            // 打开反冲单据
            OperationResult result = evt.getOperationResult();
            if (null != result && result.isSuccess()) {
                List<Object> successPkIds = result.getSuccessPkIds();
                VoucherAgainst.openVoucher(getView(), successPkIds);
            }
        } else if ("comparevch".equals(name)) {
            showIsomerismVch();
        }
        if (!name.equals("close")) {
            selectCurrenTab();
        }
    }


    /**
     * 设置凭证编号是否允许修改
     */
    private void setBillnoEnable() {
        // Locks billno when the org's code rule for "B" exists and does not allow changes.
        DynamicObject voucherDO = this.getModel().getDataEntity();
        long orgId = voucherDO.getLong("org_id");
        CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
        if (null != coderule && !coderule.getIsModifiable()) {
            this.getView().setEnable(false, "billno");
        }
    }


    /**
     * 显示当前页签
     *
     */
    private void selectCurrenTab() {
        // Runs tabSelected again for the tab already shown, so its first-show work happens.
        Tab tab = this.getControl("itemtabap");
        String currentTab = tab.getCurrentTab();
        TabSelectEvent tabSel = new TabSelectEvent(tab, currentTab);
        tabSelected(tabSel);
    }


    /**
     * 当前凭证的自动填充设置
     */
    private DynamicObject getAutoFillSetting() {
        // Autofill settings for this voucher, read through VoucherEditArgHelper.
        return VoucherEditArgHelper.getAutoFillSetting(getModel());
    }


    /**
     * 当前凭证的参数设置
     */
    private DynamicObject getVoucherArgsSetting() {
        // Voucher parameter settings, read through VoucherEditArgHelper from the data entity.
        return VoucherEditArgHelper.getArgSettingDyn(getModel().getDataEntity());
    }


    /**
     * 自动填充
     */
    private void fieldAutoFill(int rowIndex) {
        // Copies the configured fields from the previous row into this row on click; row 0 has no
        // previous row.
        if (rowIndex == 0) {
            return;
        }

        DynamicObject autoFillSetting = getAutoFillSetting();
        List<String> configFields = FieldAutoFill.getConfigFields();
        for (String field : configFields) {
            if (!autoFillSetting.getBoolean(field)) {
                continue;
            }

            switch (field) {
                case "desc":
                case "businessnum":
                    autoFillString(field, rowIndex);
                    break;
                case "account":
                case "measureunit":
                case "currency":
                case "comassist1":
                case "comassist2":
                    autoFillDynamicObject(field, rowIndex);
                    break;
                case "quantity":
                case "price":
                case "oriamount":
                case "localrate":
                    autoFillBigDecimal(field, rowIndex);
                    break;
                case "expiredate":
                    autoFillDate(field, rowIndex);
                    break;
            }
        }
    }


    /**
     * 自动填充
     *
     * @param field   字段名
     * @param curIndex 当前行号
     */
    private void autoFillString(String field, int curIndex) {
        // Text is copied only when this row's value is blank and the previous row's is not;
        // business number also needs an account with accheck.
        String voucherField = FieldAutoFill.getFieldMapping(field);

        if ("businessnum".equals(voucherField)) {
            // 业务号开启了核算才应该自动填充
            DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            if (!account.getBoolean("accheck")) {
                return;
            }
        }

        // 当前行已经填值了则不需要自动填充
        String str = (String) getModel().getValue(voucherField, curIndex);
        if (StringUtils.isNotBlank(str)) {
            return;
        }

        String preStr = (String) getModel().getValue(voucherField, curIndex - 1);
        // 上一条分录也没值，不需要自动填充
        if (StringUtils.isBlank(preStr)) {
            return;
        }

        // 开始自动填充
        getModel().setValue(voucherField, preStr, curIndex);
    }


    /**
     * 自动填充
     *
     * @param field   字段名
     * @param curIndex 当前行号
     */
    private void autoFillDynamicObject(String field, int curIndex) {
        // The account is copied whenever this row has none. Unit, currency and assists need an
        // account; the unit also needs quantity accounting, and the currency needs an account that
        // uses currencies.
        String voucherField = FieldAutoFill.getFieldMapping(field);

        // 自动填充科目、数量单位、辅助核算、币种需要排除一些不满足算的科目
        DynamicObject accountDyn = (DynamicObject) getModel().getValue("account", curIndex);
        // 直接设置科目值 不需要过滤
        if (!"account".equals(voucherField)) {
            if (accountDyn == null) {
                return;
            }

            // 科目未启用数量核算，不需要自动填充
            if ("measureunit".equals(voucherField) && !accountDyn.getBoolean("isqty")) {
                return;
            }

            // 科目不核算外币，不需要自动填充
            if ("currency".equals(voucherField)) {
                String acctCurrency = accountDyn.getString("acctcurrency");
                if ("nocurrency".equals(acctCurrency)) {
                    return;
                }
            }

        }

        // 当前行已经填值了则不需要自动填充
        DynamicObject dyn = (DynamicObject) getModel().getValue(voucherField, curIndex);
        if (dyn != null) {
            return;
        }

        // 上一条分录为空无法自动填充
        DynamicObject preDyn = (DynamicObject) getModel().getValue(voucherField, curIndex - 1);
        if (preDyn == null) {
            return;
        }

        // 需要校验自动填充的币种值包含在科目指定的币种中
        if ("currency".equals(voucherField)) {
            String acctCurrency = accountDyn.getString("acctcurrency");
            // For specified-currency accounts the previous currency must be among the account's
            // currency entries.
            if ("descurrency".equals(acctCurrency)) {
                DynamicObjectCollection currencyEntry = accountDyn.getDynamicObjectCollection("currencyentry");
                boolean include = false;
                for (DynamicObject row : currencyEntry) {
                    DynamicObject currency = row.getDynamicObject("currency");
                    if (currency.getPkValue().equals(preDyn.getPkValue())) {
                        include = true;
                    }
                }
                if (!include) {
                    return;
                }
            }
        }

        // 自动填充的数量单位只能是科目指定单位组内的
        if ("measureunit".equals(voucherField)
                && !MeasureUnit.matchGroup(preDyn.getLong("id"), accountDyn.getLong("measureunitgroup_id"))) {
            return;
        }

        // 开始自动填充
        getModel().setValue(voucherField, preDyn, curIndex);
    }


    /**
     * 自动填充
     *
     * @param field   字段名
     * @param curIndex 当前行号
     */
    private void autoFillBigDecimal(String field, int curIndex) {
        // Numbers are copied only when this row has an account, a unit for quantity or price, a
        // non-local currency for rate, and a zero value, and when the previous row's value is
        // non-zero.
        String voucherField = FieldAutoFill.getFieldMapping(field);

        DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);

        // 科目为空，不需要自动填充
        if (account == null) {
            return;
        }

        // 计量单位为空，不需要自动填充
        if ("quantity".equals(voucherField) || "price".equals(voucherField)) {
            DynamicObject measureUnit = (DynamicObject) getModel().getValue("measureunit", curIndex);
            if (measureUnit == null) {
                return;
            }
        }

        if ("localrate".equals(voucherField)) {
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            DynamicObject localCur = (DynamicObject) getModel().getValue("localcur");
            if (currency.getPkValue().equals(localCur.getPkValue())) {
                return;
            }
        }

        // 当前行已经填值了则不需要自动填充
        BigDecimal value = (BigDecimal) getModel().getValue(voucherField, curIndex);
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }

        // 上一条分录为空(或0)无法自动填充
        BigDecimal preValue = (BigDecimal) getModel().getValue(voucherField, curIndex - 1);
        if (preValue == null || preValue.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // 开始自动填充
        getModel().setValue(voucherField, preValue, curIndex);
    }


    /**
     * 自动填充
     *
     * @param field   字段名
     * @param curIndex 当前行号
     */
    private void autoFillDate(String field, int curIndex) {
        // Dates are copied only when this row has none and the previous row has one; expire date
        // also needs an account with accheck.
        String voucherField = FieldAutoFill.getFieldMapping(field);

        if ("expiredate".equals(voucherField)) {
            // 到期日期开启了核算才应该自动填充
            DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            if (!account.getBoolean("accheck")) {
                return;
            }
        }

        // 当前行已经填值了则不需要自动填充
        Date date = (Date) getModel().getValue(voucherField, curIndex);
        if (date != null) {
            return;
        }

        Date preDate = (Date) getModel().getValue(voucherField, curIndex - 1);
        // 上一条分录也没值，不需要自动填充
        if (preDate == null) {
            return;
        }

        // 开始自动填充
        getModel().setValue(voucherField, preDate, curIndex);
    }


    /**
     * With isautobalance on, sets the changed row to the amount that balances all other rows.
     * Other debits of 1000 and credits of 400 put 600 on the credit side; larger credits put the
     * difference on debit, and equal totals write credit 0.
     */
    private void autoBalanceAfterAcctChanged(DynamicObject dyn, int index) {
        if (dyn == null) {
            return;
        }
        DynamicObject argsSetting = this.getVoucherArgsSetting();
        boolean isAutoBalance = argsSetting.getBoolean("isautobalance");
        if (!isAutoBalance) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entries");
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;

        for (int i = 0; i < entryEntity.size(); i++) {
            if (i == index) {
                continue;
            }

            DynamicObject dyn1 = (DynamicObject)entryEntity.get(i);
            debitAmount = debitAmount.add(dyn1.getBigDecimal("debitlocal"));
            creditAmount = creditAmount.add(dyn1.getBigDecimal("creditlocal"));
        }

        if (debitAmount.compareTo(creditAmount) >= 0) {
            this.getModel().setValue("creditlocal", debitAmount.subtract(creditAmount), index);
        } else {
            this.getModel().setValue("debitlocal", creditAmount.subtract(debitAmount), index);
        }
    }


    /**
     * Opens the voucher options for the org and the creator; without an org only a tip is shown.
     */
    private void showVoucherOptions() {
        Object orgObj = this.getModel().getValue("org");
        if (orgObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在已建立账簿的核算组织，请先建立账簿信息",
                      "VoucherEdit_1", "fi-gl-formplugin", new Object[0]));
            return;
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("gl_voucheroptions");

        DynamicObject org = (DynamicObject)orgObj;
        DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
        param.setCustomParam("orgId", org.getPkValue());
        param.setCustomParam("userId", creator.getPkValue());
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }


    /**
     * The relation view is built the first time the relation tab is selected, which the cache
     * manager marks.
     */
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        String relationTab = "relationtab";
        if (relationTab.equals(key)) {
            String relationTabCacheKey = "first_" + "relationtab";
            if (!Boolean.TRUE.toString().equals(this.getCacheManager().get(relationTabCacheKey))) {
                this.getCacheManager().set(relationTabCacheKey, Boolean.TRUE.toString());
                this.getVoucherEditRightTabManager().showRelationView();
            }
        }
    }


    /**
     * Applies the quantity-column rule to all rows.
     */
    private void setQtyVisible() {
        this.setQtyVisible(this.getModel().getEntryEntity("entries"));
    }


    /**
     * Shows quantity columns when any row's account uses quantity. For audited vouchers they are
     * hidden unless some row has a unit, price or quantity. Source type "2" always hides them.
     */
    private void setQtyVisible(List<DynamicObject> entries) {
        IDataModel model = this.getModel();
        if (!model.getValue("sourcetype").equals("2")) {
            boolean isShowQty = false; // 数量显示
            boolean flag = true; // 数量隐藏
            String status = model.getValue("billstatus") != null ? (String)model.getValue("billstatus") : "";
            for (DynamicObject dyo : entries) {
                if (dyo.get("account") != null && isShowQty == false) {
                    isShowQty = dyo.getBoolean("account.isqty");
                }
                if (flag && status.equals("C")) {
                    if (dyo.get("measureunit") != null
                              || dyo.getBigDecimal("price").compareTo(BigDecimal.ZERO) != 0
                              || dyo.getBigDecimal("quantity").compareTo(BigDecimal.ZERO) != 0) {
                        flag = false;
                    }
                }
                if (isShowQty && !flag) {
                    break;
                }
            }
            this.getView().setVisible(isShowQty, new String[] { "measureunit", "price", "quantity" });
            if (status.equals("C") && flag) {
                this.getView().setVisible(false, new String[] { "measureunit", "price", "quantity" });
            }
        } else {
            this.getView().setVisible(false, new String[] { "measureunit", "price", "quantity" });
        }

    }


    /**
     * Reads a row state from the JSON map under changefield; -1 when nothing is stored.
     */
    private int getChangeField(String index) {
        IPageCache cache = this.getPageCache();
        String str = (String)cache.get("changefield");
        if (str == null) {
            return -1;
        } else {
            Map<String, Integer> map = (Map)SerializationUtils.fromJsonString(str, Map.class);
            if (map.get(index) == null) {
                return -1;
            } else {
                return map.get(index) == null ? -1 : map.get(index);
            }
        }
    }


    /**
     * Rewrites the whole map on every change, e.g. {"ori_rate_0":2}.
     */
    private void setChangeField(String index, int field) {
        IPageCache cache = this.getPageCache();
        String str = (String)cache.get("changefield");
        if (str == null) {
            Map<String, Integer> changefiedMap = new HashMap();
            changefiedMap.put(index, field);
            String mapStr = SerializationUtils.toJsonString(changefiedMap);
            cache.put("changefield", mapStr);
        } else {
            Map<String, Integer> changefiedMap = (Map)SerializationUtils.fromJsonString(str, Map.class);
            changefiedMap.put(index, field);
            String mapStr = (String)SerializationUtils.toJsonString(changefiedMap);
            cache.put("changefield", mapStr);
        }
    }


    /**
     * The fill button is enabled only while a description cell is clicked.
     */
    public void cellClick(CellClickEvent evt) {
        // 将摘要按钮的可操作状态联动至表格摘要单元格
        String key = evt.getFieldKey();
        getView().setEnable("edescription".equals(key), "fillentry");
    }


    public void cellDoubleClick(CellClickEvent evt) {
    }


    /**
     * A biznumrecord of 0 unlinks the business-number record.
     */
    private void clearBizNumRecord(int index) {
        this.getModel().setValue("biznumrecord", Integer.valueOf(0), index);
    }


    /**
     * Each tick saves once autosave is set and the autosave parameter is on; the parameter is read
     * once and cached.
     */
    public void onProgress(ProgressEvent event) {
        IPageCache cache = this.getPageCache();
        if (cache.get("autosave") != null) {
            if (cache.get("autosaveargs") == null) {
                DynamicObject argsSetting = this.getVoucherArgsSetting();
                boolean isAutoSave = argsSetting.getBoolean("autosave");
                cache.put("autosaveargs", String.valueOf(isAutoSave));

                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            } else {
                String args = cache.get("autosaveargs");
                boolean isAutoSave = Boolean.parseBoolean(args);
                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            }
        }
    }


    /**
     * The parameter is read once per page and cached as a string.
     */
    private boolean rateBizdate() {
        IPageCache pageCache = this.getPageCache();
        String rateSource = pageCache.get("rateBizdate");
        if (rateSource == null) {
            DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean rateBizdate = argsSetting.getBoolean("ratebybizdate");
            pageCache.put("rateBizdate", String.valueOf(rateBizdate));
            return rateBizdate;
        } else {
            return Boolean.parseBoolean(rateSource);
        }
    }


    /**
     * The parameter is read once per page and cached as a string.
     */
    private boolean updateRate() {
        IPageCache pageCache = this.getPageCache();
        String updateRate = pageCache.get("updateRate");
        if (updateRate == null) {
            DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean ifUpdateRate = argsSetting.getBoolean("updaterate");
            pageCache.put("updateRate", String.valueOf(ifUpdateRate));
            return ifUpdateRate;
        } else {
            return Boolean.parseBoolean(updateRate);
        }
    }


    /**
     * After an audit, moves on to the next voucher when isautomovedown is on.
     */
    private void autoMoveDown() {
        DynamicObject argsSetting = this.getVoucherArgsSetting();
        boolean isAutoMovedown = argsSetting.getBoolean("isautomovedown");
        if (isAutoMovedown) {
            this.getView().invokeOperation("next");
        }
    }


    /**
     * Formats now in the user's time zone and parses that text in the system time zone, so the
     * result shows the user's wall clock; a parse failure keeps now. The time is then cut to
     * midnight.
     */
    private Date getSystemTime() {
        Date now = new Date();

        // 取用户时区的当前时间，按系统时区重新解析后截取到日期
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
        try {
            String str = format.format(now);
            format.setTimeZone(TimeServiceHelper.getSysTimeZone().getTimeZone());
            now = format.parse(str);
        } catch (ParseException e) {
        }

        return formatDate(now);
    }


    /**
     * Asks AccSysUtil whether the org and book type can account on this date.
     */
    private boolean checkDateAccountable(Date bookDate) {
        IDataModel m = getModel();
        Long orgId = (Long)((DynamicObject)m.getValue("org")).getPkValue();
        DynamicObject bookType = (DynamicObject)m.getValue("booktype");
        return AccSysUtil.checkDateAccountable(orgId, (Long)bookType.getPkValue(), bookDate);
    }


    /**
     * Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; all are set to 0
     * in the default time zone.
     */
    private Date formatDate(Date bookDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(bookDate);
        c.set(11, 0);
        c.set(12, 0);
        c.set(13, 0);
        c.set(14, 0);
        return c.getTime();
    }


    /**
     * True only after afterCopyData set the iscopy flag.
     */
    private boolean isCopy() {
        return Boolean.TRUE.toString().equals(this.getCacheManager().get("iscopy"));
    }


    /**
     * Both bounds are inclusive.
     */
    private boolean isDateInRange(Date date, Date curPeriodBegin, Date curPeriodEnd) {
        return date.compareTo(curPeriodBegin) >= 0 && date.compareTo(curPeriodEnd) <= 0;
    }


    /**
     * Writes assgrp and also pushes the value into the flex editor for that row.
     */
    private void setAccountFlexValue(int rowIndex, Object pkValue) {
        this.getModel().setValue("assgrp", pkValue, rowIndex);
        FlexEdit flexEdit = (FlexEdit)this.getView().getControl("assgrp");
        flexEdit.setFlexModelValue(pkValue, rowIndex);
    }


    /**
     * Clears all items and amounts on every row and resets unused to total. It is refused for
     * audited vouchers and for paged grids.
     */
    private void clearCashflow() {
        IDataModel model = this.getModel();

        String status = (String)model.getValue("billstatus");
        // 已审核的凭证，则不允许清除现金流量
        if ("C".equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("已审核的凭证不允许清空现金流量。", "VoucherEdit_68", "fi-gl-formpulgin", new Object[0]));
            return;
        }
        EntryGrid grid = (EntryGrid)this.getView().getControl("entries");
        String split = System.getProperty("billmodel.splitpage");
        if (!grid.isSplitPage() && !Boolean.parseBoolean(split)) {

            model.beginInit();

            DynamicObjectCollection entryEntity = model.getEntryEntity("entries");
            Iterator iterator = entryEntity.iterator();

            while (iterator.hasNext()) {
                DynamicObject row = (DynamicObject)iterator.next();
                row.set("maincfitem", (Object)null);
                row.set("maincfamount", BigDecimal.ZERO);
                row.set("maincfassgrp", (Object)null);
                row.set("suppcfitem", (Object)null);
                row.set("suppcfamount", BigDecimal.ZERO);
            }

            model.setValue("maincf", (Object)null);
            model.setValue("mcfassgrp", (Object)null);
            model.setValue("maincfamt", BigDecimal.ZERO);
            model.setValue("suppcf", (Object)null);
            model.setValue("suppcfamt", BigDecimal.ZERO);
            model.setValue("cashunused", model.getValue("cashtotal"));
            model.setValue("plunused", model.getValue("pltotal"));

            model.endInit();
            this.getView().updateView("cashpanelap");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("启用分页后不支持清空现金流量。", "VoucherEdit_69", "fi-gl-formpulgin", new Object[0]));
        }
    }


    /**
     * PLTOCASH for a P&L-to-cash change, CASHTOPL for the reverse, UNCHANGE when the new account
     * gains neither the cash nor the P&L kind, OTHER otherwise, and OTHER whenever either account
     * is null.
     */
    private VoucherEdit.AccountPropType isChangeType(DynamicObject oldAccount, DynamicObject account) {
        if (oldAccount != null && account != null) {
            if (GLUtil.isPLAcct(oldAccount) && GLUtil.isCashAcct(account)) {
                return VoucherEdit.AccountPropType.PLTOCASH;
            } else if (GLUtil.isCashAcct(oldAccount) && GLUtil.isPLAcct(account)) {
                return VoucherEdit.AccountPropType.CASHTOPL;
            } else {
                return (!GLUtil.isCashAcct(account) || GLUtil.isCashAcct(oldAccount)) && (!GLUtil.isPLAcct(account) || GLUtil.isPLAcct(oldAccount)) ? VoucherEdit.AccountPropType.UNCHANGE : VoucherEdit.AccountPropType.OTHER;
            }
        } else {
            return VoucherEdit.AccountPropType.OTHER;
        }
    }


    @Override
    public void setView(IFormView formView) {
        // The recorder is created first so the view proxy can report every enable change to it.
        controlStateRecoder = new VoucherEditControlStateRecoder(formView.getPageCache());
        super.setView(VoucherFormViewEnhanceProxy.getProxy(formView, controlStateRecoder));
    }


    @Override
    public void destory() {
        // The recorder is closed on page close so its cached states are removed.
        super.destory();
        // 页面关闭时，将缓存中的数据清理
        if (controlStateRecoder != null) {
            controlStateRecoder.close();
        }
    }


    /**
     * For status "B" vouchers of source type "c", locks booked date and voucher type, and locks
     * the amount-related fields of rows with a negative debit or credit.
     */
    private void disableViewForCarryOver() {
        IDataModel model = getModel();
        if ("B".equals(model.getValue("billstatus")) && "c".equals(model.getValue("sourcetype"))) {
            getView().setEnable(Boolean.FALSE, "bookeddate", "vouchertype");
            String[] disableField = Stream.of(ENTRYFIELD)
                .filter(prop -> !ImmutableList.of("edescription", "expiredate", "businessnum").contains(prop))
                .toArray(String[]::new);
            getModel().getEntryEntity("entries").stream()
                // 结转凭证分户贷方本币出现负数时，这里存在负数，对应分录禁用，可以删除
                .filter(row -> row.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) < 0 || row.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) < 0)
                .map(row -> row.getInt("seq") - 1)
                .forEach(index -> getView().setEnable(Boolean.FALSE, index, disableField));
        }
    }


    /**
     * Appends budget entries to the in-memory voucher and refreshes the grid; nothing is saved
     * here.
     */
    private void execGenerateBudget() {
        DynamicObject voucherDyn = getModel().getDataEntity(true);
        BudgetAccountingService.get().appendBudgetEntriesFromVoucherDyn(voucherDyn);
        getView().updateView("entries");

        String loadKDString = ResManager.loadKDString("执行成功。", "VoucherEdit_75", GLApp.instance.formpluginModule());
        getView().showSuccessNotification(loadKDString);
    }
}
