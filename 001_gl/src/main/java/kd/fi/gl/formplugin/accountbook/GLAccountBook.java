/*
 * Form plugin behind the account book maintenance form, which controls how a general ledger
 * account book is created, copied and edited. A new book starts with an accounting system;
 * choosing one unlocks the other fields and limits the accounting organisations to that system's
 * main view and the user's permitted organisations. The registered lookup listeners narrow each F7
 * list from the current model values. The page cache carries "mainView" from getOrgInfo or
 * afterBindData to judgeIsLeaf and propertyChanged, and "CURRENT_APP" from setValProp to
 * addF7Filter. Saving runs duplicate, related-book, number and initialisation checks in
 * beforeDoOperation, and import passes rows through a ThreadCache entry from beforeImportData to
 * afterImportData.
 */
package kd.fi.gl.formplugin.accountbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AccountBookHelper;

/**
 * 点击账簿数据维护表单，新增账簿时，控制新增账簿录入界面的多级账簿
 */
public class GLAccountBook extends AbstractFormPlugin{
    private static Log logger = LogFactory.getLog(GLAccountBook.class);
    private static final String MULTIPLECHOICEORG = "multiplechoiceorg";
    public static final String ACCOUNTING_SYS = "accountingsys";
    public static final String ACCOUNTINGSYS_FORMID = "bd_accountingsys";
    private static final String GL_VOUCHER_TYPE = "gl_vouchertype";
    /**
     * Fields that afterBindData disables when the saved book's organisation is not a business unit
     * (isbizunit false).
     */
    private static final String[] BIZSTR = {"startperiod", "cashinitperiod"};
    /**
     * Reference fields that afterBindData locks once the book has ended initialisation or already
     * holds initial balance data.
     */
    private static final String[] REFSTR = {"org", "multiplechoiceorg", "bookstype", "accounttable", "basecurrency", "exratetable", "periodtype", "startperiod", "curperiod", "accountingsys"};

    private static final String ID = "id";

    /**
     * Id column of each row in a multi-select base data collection; the rows wrap the selected
     * object under "fbasedataid".
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Suffix of the ThreadCache key built by genCacheKey, which links the rows held back in
     * beforeImportData to their rebuild in afterImportData.
     */
    private static final String OTHER_APP_BOOK = "OTHER_APP_BOOK";

    /**
     * 注册控件监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //基准核算组织监听
        IDataModel model = this.getModel();
        // Organisation lookup: offers the organisations of the chosen accounting system's main
        // view, narrowed to those the user may use. An empty permission set means the user has
        // rights on all organisations (see getPermissionOrg), so no intersection is applied.
        // getOrgInfo also stores the main view id in the page cache as a side effect.
        BasedataEdit multiSelect = (BasedataEdit) this.getControl(MULTIPLECHOICEORG);
        multiSelect.addBeforeF7SelectListener(evt -> {
            //获取基准核算体系下所有业务组织id
            Set<Object> orgInfos = getOrgInfo((DynamicObject) model.getValue(ACCOUNTING_SYS));
            //获取操作用户有权限的核算组织
            Set<Long> permissionOrgs = getPermissionOrg();
            if (!permissionOrgs.isEmpty()) {
                //取子核算体系下业务组织的交集
                orgInfos.retainAll(permissionOrgs);
            }
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgInfos));
        });

        //核算体系查询规则
        BasedataEdit sysBase = (BasedataEdit) this.getControl(ACCOUNTING_SYS);
        // Only accounting systems that have a main view scheme (ismainview "1") can be picked.
        sysBase.addBeforeF7SelectListener(evt -> {
            //过滤为完整视图的体系
            Set<Long> sys = getMainViewId();
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", sys));
        });

        //会计期间类型查询规则
        Object periodType = model.getValue("periodtype_id");
        BasedataEdit startPerBase = (BasedataEdit) this.getControl("startperiod");
        //添加会计期间类型查询规则
        startPerBase.addBeforeF7SelectListener(evt -> {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("periodtype", "=", periodType));

        });

        //当前期间查询规则
        BasedataEdit currPerBase = (BasedataEdit) this.getControl("curperiod");
        currPerBase.addBeforeF7SelectListener(evt -> {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("periodtype", "=", periodType));
        });

        // 现金流量未分配现金流量调整初始期间查询过滤
        BasedataEdit cashflowInitPerBase = (BasedataEdit) this.getControl("cashinitperiod");
        cashflowInitPerBase.addBeforeF7SelectListener(evt -> {
            // The current period id must already be set, because it is unboxed to a primitive long
            // here.
            long curPeriod = (Long) model.getValue("curperiod_id");
            List<QFilter> filters = new ArrayList(2);
            filters.add(new QFilter("periodtype", "=", periodType));
            //基本逻辑，初始期间>=当前期间
            QFilter periodFilter = new QFilter("id", ">=", curPeriod);
            filters.add(periodFilter);
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
        });

        //科目表查询规则
        BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
        // Account table lookup: collects the ids of the selected organisations, widens them to all
        // their superior organisations plus themselves, and offers tables owned by any of those.
        // When that yields no ids, no filter is added and the list is left as the framework builds
        // it.
        accountTableEdit.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getControl(MULTIPLECHOICEORG).getModel().getDataEntity().get(MULTIPLECHOICEORG);
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject org : orgs) {
                orgIds.add((Long) org.get(FBASEDATAID_ID));
            }
            List<Long> ids = getAccountTableF7Filter(orgIds);
            if (!ids.isEmpty()) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            }
        });

        // Year profit account lookup: restricted to the chosen account table, to the base data
        // visible to the common parent organisation (when getOrgFilter finds one), and to the
        // literal accounttype and ischangecurrency values below.
        AccountEdit profitAccount = (AccountEdit) this.getControl("yearprofitacct");
        profitAccount.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            DynamicObject accountTable = (DynamicObject) this.getModel().getValue("accounttable");
            if (accountTable != null) {
                qFilters.add(new QFilter("accounttable", "=", accountTable.getPkValue()));
            }
            QFilter filter = getOrgFilter("bd_accountview");
            if (filter != null) {
                qFilters.add(filter);
            }
            qFilters.add(new QFilter("accounttype.accounttype", "=", "2"));
            qFilters.add(new QFilter("ischangecurrency", "=", "0"));
        });

        // Default voucher type lookup uses the same parent-organisation base data filter as the
        // profit account; with no parent found, the list stays unfiltered.
        BasedataEdit defaultVoucherType = (BasedataEdit) this.getControl("defaultvouchertype");
        defaultVoucherType.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            QFilter filter = getOrgFilter(GL_VOUCHER_TYPE);
            if (filter != null) {
                qFilters.add(filter);
            }
        });

        // The visible related-book field never opens its own list: validateRelateBookF7 cancels
        // it, retypes the fields to the app's book entity and opens the b_relatebook list instead.
        MulBasedataEdit relateBiz = (MulBasedataEdit)this.getControl("b_relatebookshow");
        relateBiz.addBeforeF7SelectListener(evt -> {
            validateRelateBookF7(evt);
        });

        // The b_relatebook list gets its per-entity filters from addF7Filter.
        MulBasedataEdit relateBizReal = (MulBasedataEdit)this.getControl("b_relatebook");
        relateBizReal.addBeforeF7SelectListener(evt -> {
            validateRelateBookRealF7(evt);
        });

        // Related organisation lookup only sets a custom parameter that depends on the row's app.
        MulBasedataEdit relateOrg = (MulBasedataEdit)this.getControl("o_relateorg");
        relateOrg.addBeforeF7SelectListener(evt -> {
            validateRelateOrgF7(evt);
        });

        BasedataEdit bapp = (BasedataEdit)this.getControl("b_app");
        // App lookups in both entries offer registered apps, minus apps already used on other rows
        // of the same entry.
        bapp.addBeforeF7SelectListener(evt -> setBappF7Filter(evt, "b_entry", "b_app"));

        BasedataEdit oapp = (BasedataEdit)this.getControl("o_app");
        oapp.addBeforeF7SelectListener(evt -> setBappF7Filter(evt, "o_entry", "o_app"));

    }

    /**
     * Expands orgIds to the organisations above them (including themselves) and returns the ids of
     * account tables owned by any of them. Example: selected [30] with superiors [1, 10] queries
     * tables whose org is in [1, 10, 30].
     */
    private List<Long> getAccountTableF7Filter(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>(32);
        List<Long> orgs = getAllSuperiorOrgIds(orgIds, true);
        if (!orgIds.isEmpty()) {
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id",
                    new QFilter("org", "in", orgs).toArray(), null)) {
                for (Row row : dSet) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new book is entered with the multi-select organisation field; the single org field
        // stays hidden, and the disabled fields are enabled again in propertyChanged once an
        // accounting system is chosen.
        this.getView().setVisible(Boolean.valueOf(true), new String[]{MULTIPLECHOICEORG});
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"accountbookinfo", "relevancebusiness", "org", "bookstype", "textfield3", MULTIPLECHOICEORG});
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"org"});
    }

    /**
     * Prepares a copied book: switches to the multi-select organisation field and clears the
     * single organisation, both initialisation flags, the cash flow initial period and the local
     * settings, so the copy starts uninitialised and must be given new organisations and a book
     * type.
     */
    public void afterCopyData(EventObject e) {
        IDataModel model = this.getModel();
        BasedataEdit multiplechoiceorg = (BasedataEdit) this.getControl(MULTIPLECHOICEORG);
        this.getView().setVisible(Boolean.TRUE, new String[]{MULTIPLECHOICEORG});
        this.getView().setVisible(Boolean.FALSE, new String[]{"org"});
        multiplechoiceorg.setMustInput(Boolean.TRUE);
        model.setValue("org", null);
        model.setValue("isendinit", false);
        model.setValue("isendinitcashflow", false);
        model.setValue("cashinitperiod", null);
        model.setValue("localset", false);
        model.setValue("localsetdate", null);

        BasedataEdit bookstype = (BasedataEdit) this.getControl("bookstype");
        bookstype.setMustInput(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // Only the edit status swaps the organisation fields; the related-book entry below is
        // rebuilt in every status.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{MULTIPLECHOICEORG});
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"org"});
            TextEdit edit = (TextEdit) this.getView().getControl("number");
            edit.setMustInput(true);
            //已保存的数据
            Object bookId = this.getModel().getValue(ID);
            // An id of 0 means the book has never been saved, so the lock rules below apply only
            // to stored books.
            if (!Objects.equals(bookId, 0L)) {
                // The stored single organisation is mirrored into the multi-select field inside
                // beginInit/endInit, so the value is set without running the propertyChanged logic
                // that would reset currency, periods and the profit account.
                DynamicObjectCollection orgs = new DynamicObjectCollection();
                orgs.add((DynamicObject) model.getValue("org"));
                model.beginInit();
                model.setValue(MULTIPLECHOICEORG, orgs);
                model.endInit();
                // Finds the main view scheme of the book's accounting system; its id is cached as
                // "mainView" for judgeIsLeaf and for later organisation changes.
                QFilter[] qf = {new QFilter("accountingsys", "=", model.getValue("accountingsys_id")), new QFilter("ismainview", "=", "1")};
                DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", qf);
                if (mainSys != null) {
                    this.getPageCache().put("mainView", mainSys.getString("id"));
                    //查询当前组织是否是最末级
                    judgeIsLeaf(model, model.getValue("org_id"));
                }
                // The variable is true when the organisation is not a business unit, and then the
                // start and cash flow initial periods are disabled.
                boolean isBiz = !(Boolean) model.getValue("isbizunit");
                if (isBiz) {
                    this.getView().setEnable(Boolean.valueOf(false), BIZSTR);
                }

                boolean isInitBalances = checkInitBalances(model);
                // The current period is never editable on a saved book.
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"curperiod"});

                if ((Boolean) model.getValue("isendinit") || isInitBalances) {
                    this.getView().setEnable(Boolean.valueOf(false), REFSTR);
                }

                // The account table is locked as soon as initial balances, a book version record
                // or any voucher exists for this organisation and book type.
                QFilter typeQF = new QFilter("booktype", "=", model.getValue("bookstype_id"));
                QFilter orgQF = new QFilter("org", "=", model.getValue("org_id"));
                boolean isBookVersioned = QueryServiceHelper.exists("gl_book_version", new QFilter[]{typeQF, orgQF});
                if (isInitBalances || isBookVersioned || QueryServiceHelper.exists("gl_voucher", new QFilter[]{typeQF, orgQF})) {
                    this.getView().setEnable(Boolean.valueOf(false), new String[]{"accounttable"});
                }

                Object enable = model.getValue("enable");

                // A book whose enable value is not "1" has its content panel disabled.
                if (!"1".equals(model.getValue("enable"))) {
                    this.getView().setEnable(Boolean.valueOf(false), new String[]{"conentpanel"});

                }
                // Organisation, book type and accounting system identify a saved book and are
                // always read-only in edit mode.
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"bookstype", "org", MULTIPLECHOICEORG, ACCOUNTING_SYS});
            }

            // Clears the changed flag so the values set programmatically above do not count as
            // user edits when the form closes.
            model.setDataChanged(false);

        }

        setRelateBookEntry();

    }

    private long getOrgId() {
        return (Long) this.getModel().getValue("org_id");
    }

    private long getBookTypeId() {
        return (Long) this.getModel().getValue("bookstype_id");
    }

    /**
     * Returns true when initial balance data exists: either an undeleted gl_initbalance row for
     * this organisation and book type, or a reciprocal initialisation row for the book's org, type
     * and account table that has an isendinit value and matches the book type. The book is loaded
     * again from the model id to get those three ids.
     */
    private boolean checkInitBalances(IDataModel model) {
        QFilter typeQF = new QFilter("booktype", "=", model.getValue("bookstype_id"));
        QFilter orgQF = new QFilter("org", "=", model.getValue("org_id"));

        QFilter delQF = new QFilter("isdeleted", "=", Boolean.FALSE);
        boolean isInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[]{typeQF, orgQF, delQF});

        AccountBookInfo bookInfo = new AccountBookInfo(Long.parseLong(model.getValue("id") + ""));
        DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getAccountTableId());
        Map<String, Object> booktypeIdMap = new HashMap(1);
        booktypeIdMap.put("var", bookInfo.getBookTypeId());
        // The filter expression binds the book type id through the "var" parameter map.
        ds = ds.filter("isendinit != null and booktype = var", booktypeIdMap);

        return isInit || ds.hasNext();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful operation continues; failed or missing results leave the caches and
        // the form as they are.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        IDataModel model = this.getModel();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            // A saved book may be cached under both its id pair and its number pair, so both keys
            // are evicted, along with the two accounting system views that map organisations to
            // book types.
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
            DistributeCache cacheSys = CacheHelper.getDistributeCache(CacheModule.accSys);
            cache.remove(getKey(model.getValue("org_id") + "", model.getValue("bookstype_id") + ""));
            cache.remove(getKeyByNumber(model.getValue("org"), model.getValue("bookstype")));
            cacheSys.remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString());
            cacheSys.remove(CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "GLAccountBook_10", "fi-gl-formplugin", new Object[0]));
            // The success message goes to the parent view because this form closes right after.
            this.getView().close();
        }
    }

    /**
     * Cache key from raw ids, for example org 100 and book type 5 give "100-5".
     */
    private String getKey(String orgId, String bookTypeId) {
        return orgId + "-" + bookTypeId;
    }

    /**
     * Cache key from numbers; a missing object contributes an empty part, so org "ORG01" without a
     * book type gives "ORG01-".
     */
    private String getKeyByNumber(Object org, Object book) {
        String orgNumber = (org == null) ? "" : ((DynamicObject) org).getString("number");
        String bookTypeNumber = (book == null) ? "" : ((DynamicObject) book).getString("number");
        return orgNumber + "-" + bookTypeNumber;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // Only replacing one accounting system with another asks for confirmation; setting the
        // first one does not. The change itself still goes through, and confirmCallBack resets the
        // form if the user answers Yes.
        if (ACCOUNTING_SYS.equals(propertyName) && changeData[0].getOldValue() != null && changeData[0].getNewValue() != null) {
            this.getView().showConfirm(ResManager.loadKDString("切换核算体系会清空数据。", "GLAccountBook_1", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(ACCOUNTING_SYS, this));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // Choosing an accounting system unlocks the book fields and makes organisation and book
        // type required.
        if (ACCOUNTING_SYS.equals(propertyName)) {
            Object value = changeData[0].getNewValue();
            if (value != null) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"accountbookinfo", "relevancebusiness", "number", "org", "bookstype", MULTIPLECHOICEORG});
                BasedataEdit multiplechoiceorg = (BasedataEdit) this.getControl(MULTIPLECHOICEORG);
                multiplechoiceorg.setMustInput(Boolean.TRUE);

                BasedataEdit bookstype = (BasedataEdit) this.getControl("bookstype");
                bookstype.setMustInput(true);
                //获取选择核算体系下所有业务组织id
                Set<Object> orgInfo = getOrgInfo((DynamicObject) this.getModel().getValue(ACCOUNTING_SYS));
                //获取操作用户有权限的核算组织
                Set<Long> permissionOrg = getPermissionOrg();
                //取交集
                if (!permissionOrg.isEmpty()) {
                    orgInfo.retainAll(permissionOrg);
                }
                // With exactly one candidate it is filled in automatically. Example: candidates
                // {1001} set org to 1001; two or more candidates leave org untouched.
                if (orgInfo.size() == 1) {
                    long orgId = 0L;
                    for (Object org : orgInfo) {
                        orgId = Long.parseLong(String.valueOf(org));
                    }
                    this.getModel().setValue("org", orgId);
                }
            }
        }
        //多选字段值改变
        if (MULTIPLECHOICEORG.equals(propertyName)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) changeData[0].getNewValue();
            IDataModel model = getModel();
            // An emptied selection changes nothing here; the profit account is still cleared
            // further down in ADDNEW status.
            if (!orgs.isEmpty()) {
                // One organisation: currency and leaf rules come from that organisation, the
                // number is editable, and setCurrencyANdExtrate then overwrites currency and rate
                // table from the organisation's base accounting info.
                if (orgs.size() == 1) {
                    orgChange(((DynamicObject) orgs.get(0)).getDynamicObject("fbasedataid"));
                    this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
                    long selectOrgId = ((DynamicObject) orgs.get(0)).getDynamicObject("fbasedataid").getLong("id");
                    setCurrencyANdExtrate(selectOrgId);
                } else {
                    // Several organisations share one form, so currency, rate table and number are
                    // cleared and the number is locked.
                    model.setValue("basecurrency", null);
                    model.setValue("exratetable", null);
                    model.setValue("number", " ");
                    this.getView().setEnable(Boolean.TRUE, new String[]{"startperiod", "curperiod", "relevancebusiness"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
                    ((BasedataEdit) this.getControl("startperiod")).setMustInput(Optional.ofNullable(getPageCache().get("mainView")).map(viewIdStr -> orgs.stream().anyMatch(org -> OrgServiceHelper.isLeaf((Long) org.getDynamicObject(1).getPkValue(), Long.parseLong(viewIdStr)))).orElseGet(() -> false));
                }
            }
        }
        //期间类型变更，清空启用期间、当前期间、现金流量初始期间
        if ("periodtype".equals(propertyName)) {
            // Periods belong to a period type, so changing the type clears all three period
            // fields.
            getModel().setValue("startperiod", null);
            getModel().setValue("curperiod", null);
            getModel().setValue("cashinitperiod", null);
        }
        //启用期间
        if ("startperiod".equals(propertyName)) {
            Object value = changeData[0].getNewValue();
            if (value != null) {
                DynamicObject period = (DynamicObject) value;
                // Picking a start period makes it the current period as well.
                getModel().setValue("curperiod", period.getPkValue());
            }
        }
        String viewStatus = this.getView().getFormShowParameter().getStatus().name();
        if ("org".equals(propertyName) && "EDIT".equalsIgnoreCase(viewStatus)) {
            // The profit account depends on organisation and account table, so changing either
            // clears it: the single org in edit mode, the multi-select field in add mode.
            getModel().setValue("yearprofitacct", null);
        }
        if (MULTIPLECHOICEORG.equals(propertyName) && "ADDNEW".equalsIgnoreCase(viewStatus)) {
            getModel().setValue("yearprofitacct", null);
        }
        if ("accounttable".equals(propertyName)) {
            getModel().setValue("yearprofitacct", null);
        }

        if ("b_app".equals(propertyName)) {
            // The related books or organisations of a row belong to its app, so changing the app
            // clears them on that row only.
            getModel().setValue("b_relatebook", null, changeData[0].getRowIndex());
        }

        if ("o_app".equals(propertyName)) {
            getModel().setValue("o_relateorg", null, changeData[0].getRowIndex());
        }

        if ("b_relatebook".equals(propertyName)) {
            // Keeps the visible related-book field in step with the real one on the same row.
            this.getModel().setValue("b_relatebookshow", this.getModel().getValue("b_relatebook"), changeData[0].getRowIndex());
        }
    }

    /**
     * Points the two related-book columns at the book entity registered for the app of the given
     * row. The app number is stored as "CURRENT_APP" for addF7Filter. The properties belong to the
     * entry column, not to one row, so each call retypes the column for every row. Without an app
     * or a registration nothing changes.
     */
    private void setValProp(int row, MainEntityType newMainType) {
        DynamicObject bizApp = (DynamicObject) getModel().getValue("b_app", row);
        if (null == bizApp) {
            return;
        }

        getPageCache().put("CURRENT_APP", bizApp.getString("number"));

        // 查询应用注册的账簿信息
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizApp.getString("number"));
        if (null == bookRegisterInfo) {
            return;
        }

        // 账簿实体
        String bookEntityId = bookRegisterInfo.getBookEntityId();

        EntryProp entry = (EntryProp) newMainType.getProperty("b_entry");
        MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("b_relatebook");
        prop.setBaseEntityId(bookEntityId);
        BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
        baseProp.setBaseEntityId(bookEntityId);
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(bookEntityId));
        // 处理账簿列表隐藏字段
        MulBasedataProp propReal = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("b_relatebookshow");
        propReal.setBaseEntityId(bookEntityId);
        BasedataProp basePropReal = (BasedataProp) propReal.getItemType().getProperties().get("fbasedataid");
        basePropReal.setBaseEntityId(bookEntityId);
        basePropReal.setComplexType(EntityMetadataCache.getDataEntityType(bookEntityId));

    }

    /**
     * Fills base currency and exchange rate table from the organisation's base accounting info,
     * but only when an accounting system is chosen and the organisation id is not 0.
     */
    private void setCurrencyANdExtrate(long selectOrgId) {
        Object accountintSys = this.getModel().getValue(ACCOUNTING_SYS);
        if (null != accountintSys && 0L != selectOrgId) {
            Map<String, Long> baseMap = BaseDataServiceHelper.getBaseAccountingInfo(selectOrgId);
            this.getModel().setValue("basecurrency", baseMap.get("baseCurrencyID"));
            this.getModel().setValue("exratetable", baseMap.get("exchangeRateTableID"));
        }
    }

    /**
     * Returns the organisations on which the current user holds the given permission item in this
     * form. When the user has rights on all organisations the set stays empty, and callers read an
     * empty set as "no restriction".
     */
    private Set<Long> getPermissionOrg() {
        String userId = RequestContext.get().getUserId();
        String appId = AppMetadataCache.getAppInfo("fibd").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(userId)), appId, "gl_accountbook", "47156aff000000ac");
        Set<Long> permissionOrg = new HashSet<>();
        if (!rs.hasAllOrgPerm()) {
            permissionOrg.addAll(rs.getHasPermOrgs());
        }
        return permissionOrg;
    }

    /**
     * Reacts to a single selected organisation: copies currency and rate table from the accounting
     * system base data where this organisation is the base accounting org, then applies the leaf
     * rules.
     */
    private void orgChange(Object value) {
        if (value != null) {
            String select = "basecurrrency,exratetable";
            Object org = ((DynamicObject) value).getPkValue();
            DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select, new QFilter("baseacctorg", "=", org).toArray());
            IDataModel model = this.getModel();
            // Currency is copied only when the "iscopy" parameter is present and not TRUE: absent
            // skips it, true skips it, false copies it.
            if (base != null && !Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy")) && null != getView().getFormShowParameter().getCustomParam("iscopy")) {
                model.setValue("basecurrency", base.get("basecurrrency"));
                model.setValue("exratetable", base.get("exratetable"));
            }
            judgeIsLeaf(model, org);
        }
    }

    private void clearAtt(IDataModel model) {
        model.setValue("startperiod", null);
        model.setValue("curperiod", null);
    }


    /**
     * Works out whether the organisation is a leaf of the cached main view; without a cached view
     * or a structure row it counts as a leaf. The result is stored in isbizunit and drives whether
     * the period fields are enabled and the start period required.
     */
    private void judgeIsLeaf(IDataModel model, Object org) {
        String viewId = this.getPageCache().get("mainView");
        boolean isLeaf = true;
        if (!StringUtils.isEmpty(viewId)) {
            QFilter[] qf = new QFilter[]{new QFilter("view", "=", Long.parseLong(viewId)), new QFilter("org", "=", org)};
            DynamicObject leaf = QueryServiceHelper.queryOne("bos_org_structure", "isleaf", qf);
            isLeaf = (leaf == null) ? Boolean.TRUE : leaf.getBoolean("isleaf");
        }
        //业务组织
        model.setValue("isbizunit", isLeaf);
        this.getView().setEnable(isLeaf, new String[]{"startperiod", "curperiod", "relevancebusiness", "cashinitperiod"});
        BasedataEdit startperiod = (BasedataEdit) this.getControl("startperiod");
        startperiod.setMustInput(isLeaf);

        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object isCopy = customParams.get("iscopy");
        // A leaf keeps its periods only when copying or editing, and a copy also drops its default
        // voucher type. In every other case the start and current periods are cleared, for example
        // a non-leaf in edit mode or any new, non-copied book.
        if (isLeaf &&
                (isCopy != null && (Boolean) isCopy || OperationStatus.EDIT.equals(params.getStatus()))) {
            if (isCopy != null && (Boolean) isCopy) {
                model.setValue("defaultvouchertype", null);
            }
            return;
        }
        clearAtt(model);
    }

    /**
     * 获取核算组织
     *
     * @param accountingsys
     * @return
     */
    private Set<Object> getOrgInfo(DynamicObject accountingsys) {
        // Returns the organisations of the accounting system's main view; a null system or one
        // without a main view gives an empty set.
        Set<Object> org = new HashSet<>();
        if (null == accountingsys) {
            return org;
        }
        QFilter[] qf = new QFilter[]{new QFilter("accountingsys", "=", accountingsys.getPkValue()), new QFilter("ismainview", "=", "1")};
        DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", qf);
        //会计体系没有完整视图，但是可能有其他核算组织
        if (mainSys != null) {
            // Side effect: the main view id is cached as "mainView", which judgeIsLeaf and the
            // multi-organisation rule in propertyChanged read later.
            this.getPageCache().put("mainView", mainSys.getString(ID));
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org", new QFilter("view",
                    "=", mainSys.getLong(ID)).toArray());
            for (DynamicObject dyo : orgs) {
                org.add(dyo.get("org"));
            }
        }
        return org;
    }

    /**
     * 返回所有含有完整核算组织树的核算体系
     *
     * @return
     */
    private Set<Long> getMainViewId() {
        // Collects the accounting system ids that have a main view scheme; several schemes of one
        // system collapse into one id.
        DynamicObjectCollection mainSys = QueryServiceHelper.query("bd_accountingsysviewsch",
                ID + "," + ACCOUNTING_SYS,
                new QFilter("ismainview", "=", "1").toArray());
        Set<Long> sys = new HashSet<>();
        for (DynamicObject main : mainSys) {
            sys.add(main.getLong(ACCOUNTING_SYS));
        }
        return sys;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // All checks run only for the Save operation; a cancel set by any of them stops the save.
        if (args.getSource() instanceof Save) {
            IDataModel model = this.getModel();
            Object id = model.getValue("id");
            Object bookstype = model.getValue("bookstype_id");
            DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue(MULTIPLECHOICEORG);
            StringBuilder sb = new StringBuilder();
            for(DynamicObject org : orgs) {
                // For each selected organisation, looks for another book (id differs from this
                // one) with the same organisation and book type.
                QFilter[] qf = new QFilter[]{ new QFilter(ID, "!=", id), new QFilter("org", "=", ((DynamicObject)org.get("fbasedataid")).getPkValue()), new QFilter("bookstype", "=", bookstype)};
                if (QueryServiceHelper.exists("gl_accountbook", qf)) {
                    String orgName = ((DynamicObject)org.get("fbasedataid")).get("name.zh_CN").toString();
                    sb.append(orgName);
                    // Duplicate names are joined with "、", and the trailing separator is removed
                    // below: organisations A and B give "A、B、", which becomes "A、B".
                    sb.append("、");
                }
            }
            // Duplicates block only a new book (id 0); a saved book is checked by
            // initBalanceHasData instead.
            if (sb != null && sb.length() > 0 && "0".equals(model.getValue("id").toString())) {
                sb.deleteCharAt(sb.length()-1);
                sb.insert(0, ResManager.loadKDString("核算组织 ：", "GLAccountBook_2", "fi-gl-formplugin", new Object[0]));
                sb.append(ResManager.loadKDString(" 已创建过相同账簿类型的账簿，请重新选择。", "GLAccountBook_3", "fi-gl-formplugin", new Object[0]));
                this.getView().showConfirm(ResManager.loadKDString(sb.toString(), "GLAccountBook_2", "GLAccountBook_4", new Object[0]), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("gl_accountbook", this));
                args.setCancel(true);
            }
            // validate returns an empty string when the related-book entry has no conflicts.
            String str = this.validate();
            if (StringUtils.isNotBlank(str)) {
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString(str, "GLAccountBook_5", "fi-gl-formplugin", new Object[0]), str));
            }
            if (!args.cancel) {
                QFilter[] idFilter = new QFilter[]{new QFilter(ID, "=", id)};
                String number = (String) model.getValue("number");
                // The number is checked only when it differs from the stored one (or nothing is
                // stored yet), so an unchanged number on a saved book never conflicts with itself.
                if (StringUtils.isNotBlank(number)) {
                    DynamicObject record = QueryServiceHelper.queryOne("gl_accountbook", "number", idFilter);
                    if (record == null || !number.equals(record.getString("number"))) {
                        QFilter[] numberFilter = new QFilter[]{new QFilter("number", "=", number)};
                        DynamicObject accountBookRow = QueryServiceHelper.queryOne("gl_accountbook", ID, numberFilter);
                        if (accountBookRow != null) {
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("“编码”已存在。", "GLAccountBook_6", "fi-gl-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
                // A saved book gets the extra check against initialisation and references.
                if (!id.equals(0L)) {
                    this.initBalanceHasData(idFilter, model, args);
                }
            }
        }
    }


    /**
     * 如果已经初始化了余额该账簿对应的初始化余额整体不允许修改
     *
     * @param idFilter
     * @param model
     * @param args
     */
    private void initBalanceHasData(QFilter[] idFilter, IDataModel model, BeforeDoOperationEventArgs args) {
        // Compares the number and nine key references in the form with the stored row. If any
        // differs, the save is refused when the book has ended initialisation or holds initial
        // balance data, and otherwise when AccountBookHelper reports that the book is referenced.
        // Unchanged key fields pass without either check.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "isendinit, number, accountingsys, org, bookstype, accounttable, basecurrency, exratetable, periodtype, startperiod, curperiod", idFilter);
        DynamicObject obj = model.getDataEntity();
        if (!obj.get("number").equals(book.getString("number")) || !model.getValue("accountingsys_id").equals(book.getLong("accountingsys")) || !model.getValue("org_id").equals(book.getLong("org")) || !model.getValue("bookstype_id").equals(book.getLong("bookstype")) || !model.getValue("accounttable_id").equals(book.getLong("accounttable")) || !model.getValue("basecurrency_id").equals(book.getLong("basecurrency")) || !model.getValue("exratetable_id").equals(book.getLong("exratetable")) || !model.getValue("periodtype_id").equals(book.getLong("periodtype")) || !model.getValue("startperiod_id").equals(book.getLong("startperiod")) || !model.getValue("curperiod_id").equals(book.getLong("curperiod"))) {
            if (book.getBoolean("isendinit") || this.checkInitBalances(model)) {
                this.getView().showTipNotification(ResManager.loadKDString("已经结束初始化或存在余额初始化数据，不允许修改。", "GLAccountBook_11", "fi-gl-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            } else {
                if (AccountBookHelper.checkAccountBookIsRefered(model.getValue("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("该账簿已存在引用，不允许修改。", "GLAccountBook_12", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                }
            }

        }
    }


    /**
     * Checks the related-book entry for conflicts and returns the messages joined, or an empty
     * string. The seen-sets are shared across rows of the same app, so a repeat between two rows
     * is found as well as one inside a row. Example: two "fa" rows whose books both belong to
     * asset organisation 200 add the message once.
     */
    private String validate() {
        StringBuilder sb = new StringBuilder();
        //关联账簿重复校验
        DynamicObjectCollection bentry = getModel().getEntryEntity("b_entry");
        if (bentry == null || bentry.isEmpty()) {
            return sb.toString();
        }
        Set<Long> orgFa = new HashSet<>(16);
        Set<Long> orgAr = new HashSet<>(16);
        Set<Long> orgCal = new HashSet<>(16);
        for (DynamicObject row : bentry) {
            DynamicObjectCollection relateCols = row.getDynamicObjectCollection("b_relatebook");
            if (relateCols == null || relateCols.isEmpty()) {
                continue;
            }

            Set<Long> ids = relateCols.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toSet());
            String bizApp = Optional.ofNullable(row.getDynamicObject("b_app")).map(r -> r.getString("number")).orElse("");
            // Only the fa, ar and cal apps are checked; other apps are accepted as they are.
            switch (bizApp.toLowerCase()) {
                case "fa":
                    appendValidateMsgFa(sb, orgFa, ids);
                    break;
                case "ar":
                    appendValidateMsgAr(sb, orgAr, ids);
                    break;
                case "cal":
                    appendValidateMsgCal(sb, orgCal, relateCols);
                    break;
                default:
            }
        }
        return sb.toString();
    }

    /**
     * Organisations used to filter related books: for a single selected organisation, the business
     * organisations whose accounting organisation it is, plus itself. Example: org 30 that is the
     * accounting org of 31 and 32 gives {30, 31, 32}. With two or more organisations the loop is
     * skipped and the set is empty.
     */
    private Set<Object> getMultBaseOrg() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getControl(MULTIPLECHOICEORG).getModel().getDataEntity().get(MULTIPLECHOICEORG);
        Set<Object> set = new HashSet<>();
        if (orgs.size() < 2) {
            for (DynamicObject o : orgs) {
                Object orgId = o.get(FBASEDATAID_ID);
                DynamicObjectCollection bizorgs = QueryServiceHelper.query("bd_accountingsys",
                        "bizorgentry.bizorg", new QFilter("bizorgentry.bizacctorg", "=", orgId).toArray());
                for (DynamicObject bizorg : bizorgs) {
                    set.add(bizorg.get("bizorgentry.bizorg"));
                }
                set.add(orgId);
            }
        }
        return set;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        IDataModel model = this.getModel();
        // On Yes the accounting system just chosen (already in the model) is kept, the form is
        // reset to new data and redrawn, and then the system is set again, so everything derived
        // from the old system is dropped.
        if (ACCOUNTING_SYS.equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Object accSys = model.getValue(ACCOUNTING_SYS);
            this.getModel().createNewData();
            this.getView().updateView();
            model.setValue(ACCOUNTING_SYS, accSys);
        }
    }

    /**
     * Superior organisations ordered by level, then either with the given organisations appended
     * when missing or with every occurrence of them removed. Example: superiors [1, 10] and orgIds
     * [30] give [1, 10, 30] when including and [1, 10] when excluding.
     */
    public List<Long> getAllSuperiorOrgIds(List<Long> orgIds, boolean isIncludeCurOrg) {
        List<Long> ids = getAllSuperiorOrgIdsOrderByLevel(orgIds);
        for (Long o : orgIds) {
            if (isIncludeCurOrg) {
                if (!ids.contains(o)) {
                    ids.add(o);
                }
            } else {
                if (ids.contains(o)) {
                    Iterator<Long> it = ids.iterator();
                    while (it.hasNext()) {
                        long id = it.next();
                        if (id == o) {
                            it.remove();
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 获取上级系统所有的org ,并按照level排序
     *
     * @param orgIds
     * @return
     */
    private List<Long> getAllSuperiorOrgIdsOrderByLevel(List<Long> orgIds) {
        // Reads the long number of the first structure row found for the given organisations in
        // view number "10". The long number lists the path from the root, separated by "!"; the
        // last segment (the organisation itself) is dropped and the rest are looked up and sorted
        // by level. Example: "01!0101!010101" looks up "01" and "0101".
        List<Long> ids = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return ids;
        }
        QFilter f2 = new QFilter("view.number", "=", "10");
        QFilter f3 = new QFilter("org", "in", orgIds);
        String longNumber = "";
        try (DataSet ds = QueryServiceHelper.queryDataSet(GLAccountBook.class.getName(), "bos_org_structure", "longnumber", new QFilter[]{f2, f3}, null)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                longNumber = row.getString("longnumber");
            }
        }
        // A blank long number, or one that starts with "!", gives no superiors.
        if (StringUtils.isBlank(longNumber) || longNumber.indexOf("!") == 0) {
            return ids;
        }
        String[] numbers = (StringUtils.substringBeforeLast(longNumber, "!")).split("!");
        QFilter numberFilter = new QFilter("org.number", "in", numbers);
        try (DataSet ds1 = QueryServiceHelper.queryDataSet(GLAccountBook.class.getName(), "bos_org_structure", "org", new QFilter[]{f2, numberFilter}, "level")) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                ids.add(row.getLong("org"));
            }
        }
        return ids;
    }

    /**
     * Builds the base data filter of the parent organisation shared by all selected organisations
     * in view "10". Returns null when no positive parent id is found, and callers then add no
     * filter.
     */
    private QFilter getOrgFilter(String entity) {
        List<Long> orgIds = getAllAccountOrgIds();
        //获取核算体系的完整视图
        Long viewId = Long.valueOf("10");
        //查询父级核算组织
        Long parentOrgId = getParentOrgByChildren(orgIds, viewId);
        return getBaseDataFilterBySingleOrg(parentOrgId, entity);
    }

    /**
     * 所有多选核算组织以及核算组织
     *
     * @return
     */
    private List<Long> getAllAccountOrgIds() {
        // Selected organisations plus the single org field, without duplicates, with the
        // multi-select order first.
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(MULTIPLECHOICEORG);
        List<Long> orgIds = getMultiAccountOrgIds(orgs);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null != org) {
            Long id = (Long) org.getPkValue();
            if (!orgIds.contains(id)) {
                orgIds.add(id);
            }
        }
        return orgIds;
    }

    /**
     * Ids that are not Long values are skipped; a null or empty collection gives an empty list.
     */
    private List<Long> getMultiAccountOrgIds(DynamicObjectCollection orgs) {
        List<Long> orgIds;
        if (orgs != null && !orgs.isEmpty()) {
            orgIds = new ArrayList<>(orgs.size());

            for (DynamicObject dyo : orgs) {
                Object orgObj = dyo.get("fbasedataid_id");
                if (orgObj instanceof Long) {
                    orgIds.add((Long) orgObj);
                }
            }
        } else {
            orgIds = new ArrayList<>(0);
        }

        return orgIds;
    }

    /**
     * A missing or non-positive view id gives 0, which getBaseDataFilterBySingleOrg turns into no
     * filter.
     */
    private Long getParentOrgByChildren(List<Long> childrenOrgs, Long viewId) {
        if (viewId == null || viewId.compareTo(0L) <= 0) {
            return 0L;
        } else {
            return AccSysUtil.getParentOrgByChildre(childrenOrgs, viewId);
        }
    }

    private QFilter getBaseDataFilterBySingleOrg(Long orgId, String entity) {
        if (orgId == null || orgId.compareTo(0L) <= 0) {
            return null;
        } else {
            return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        }
    }

    /**
     * Entry point of the visible related-book F7. A row without an app is refused with a tip.
     * Typed fuzzy lookup is refused and clears the row, while filling by number is allowed through
     * unchanged. Otherwise the column is retyped to the app's book entity and the real
     * b_relatebook list is opened in place of this one.
     */
    private void validateRelateBookF7(BeforeF7SelectEvent evt) {
        int rowIndex = evt.getRow();

        DynamicObject bizApp = (DynamicObject)getModel().getValue("b_app", rowIndex);
        if (bizApp == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "GLAccountBook_13", "fi-gl-formplugin", new Object[0]));
            return;
        }

        // 模糊查询时提示打开列表选择，按编码回写时不处理
        String sourceMethod = evt.getSourceMethod();
        if ("getLookUpList".equals(sourceMethod)) {
            this.getView().showTipNotification(ResManager.loadKDString("请打开列表选择。", "AbstractCreditLimitEditPlugin_0", "tmc-fbp-formplugin", new Object[0]));
            getModel().setValue("b_relatebook", null, rowIndex);
            evt.setCancel(true);
            return;
        } else if ("setItemByNumber".equals(sourceMethod)) {
            return;
        }

        // 根据应用动态设置账簿主实体
        setValProp(rowIndex, getModel().getDataEntityType());
        evt.setCancel(true);

        // 二次弹出账簿列表
        BasedataEdit realF7 = (BasedataEdit)this.getControl("b_relatebook");
        realF7.click();
    }

    private void validateRelateBookRealF7(BeforeF7SelectEvent evt) {
        // 账簿查询规则
        addF7Filter(evt);
    }

    private void validateRelateOrgF7(BeforeF7SelectEvent evt) {
        int rowIndx = evt.getRow();
        // Related organisations need an app on the row; the app number selects which organisation
        // function id the list receives ("cas" gets one value, every other app the other).
        DynamicObject bizApp = (DynamicObject)getModel().getValue("o_app", rowIndx);
        if (bizApp == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择应用。", "GLAccountBook_13", "fi-gl-formplugin", new Object[0]));
            return;
        }

        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        String appNumber = (String) Optional.ofNullable(bizApp.getString("number")).orElse("");
        if ("cas".equals(appNumber)) {
            param.setCustomParam("orgFuncId", "08");
        } else {
            param.setCustomParam("orgFuncId", "10");
        }
    }

    /**
     * Adds book filters for the app stored in "CURRENT_APP" by setValProp, so the b_relatebook
     * list must be opened after validateRelateBookF7 has run for that row. Apps without a
     * registration get no extra filter.
     */
    private void addF7Filter(BeforeF7SelectEvent evt) {
        List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();

        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(getPageCache().get("CURRENT_APP"));
        if (null == bookRegisterInfo) {
            return;
        }

        switch (bookRegisterInfo.getBookEntityId()) {

            case "fa_assetbook":
                addFaAssetBookFilter(evt, qFilters);
                break;
            case "cal_bd_costaccount":
                // Cost accounts and receivable policies are limited to the organisations from
                // getMultBaseOrg, which is empty when two or more organisations are selected.
                qFilters.add(new QFilter("calorg", "in", this.getMultBaseOrg()));
                break;
            case "ar_policy":
                qFilters.add(new QFilter("org", "in", this.getMultBaseOrg()));
                break;
            // 其他应用打开应用原有账簿列表
            default:
                break;
        }
    }

    /**
     * Adjusts the asset book list: approved-only display is turned off, any existing status filter
     * is swapped in place for status in "B" or "C", any enable filter is widened with enable "0",
     * and books are limited to the organisations from getMultBaseOrg.
     */
    private void addFaAssetBookFilter(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        ((ListShowParameter)evt.getFormShowParameter()).setShowApproved(false);
        ListIterator<QFilter> iterator = qFilters.listIterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("status".equals(next.getProperty())) {
                iterator.remove();
                iterator.add(new QFilter("status", "in", new String[]{"B", "C"}));
            } else if ("enable".equals(next.getProperty())) {
                next.or(new QFilter("enable", "=", "0"));
            }
        }
        qFilters.add(new QFilter("org", "in", this.getMultBaseOrg()));
    }

    private void appendValidateMsgFa(StringBuilder sb, Set<Long> containIds, Set<Long> ids) {
        DynamicObjectCollection querys = QueryServiceHelper.query("fa_assetbook", "org", new QFilter("id", "in", ids).toArray());
        for (DynamicObject query : querys) {
            // Set.add returns false for an organisation already seen, so the second asset book of
            // one asset organisation adds the message; break keeps it to one message per call.
            if (!containIds.add(query.getLong("org"))) {
                sb.append(ResManager.loadKDString("同一会计账簿不允许同时关联同一个资产组织的两个账簿，请重新检查关联账簿设置。", "GLAccountBook_7", "fi-gl-formplugin", new Object[0]));
                break;
            }
        }
    }

    private void appendValidateMsgAr(StringBuilder sb, Set<Long> containIds, Set<Long> ids) {
        // 应收只需要判断，关联的账簿的应收政策组织有重复的说明有问题
        DynamicObjectCollection policyquerys = QueryServiceHelper.query("ar_policy", "org", new QFilter("id", "in", ids).toArray());
        for (DynamicObject policyquery : policyquerys) {
            // Same rule for receivable policies: two linked policies of one organisation add the
            // message once per call.
            if (!containIds.add(policyquery.getLong("org"))) {
                sb.append(ResManager.loadKDString("关联账簿重复【应收账簿组织重复】。", "GLAccountBook_8", "fi-gl-formplugin", new Object[0]));
                break;
            }
        }
    }

    /**
     * Cost accounts are checked by their own ids: each repeat appends the repeated account's name
     * followed by a tab and line break.
     */
    private void appendValidateMsgCal(StringBuilder sb, Set<Long> containIds, DynamicObjectCollection relateCols) {
        for (DynamicObject costaccount : relateCols) {
            if (!containIds.add(costaccount.getLong(FBASEDATAID_ID))) {
                sb.append((costaccount.getDynamicObject("fbasedataid")).get("name"));
                sb.append("\t\n");
            }
        }
    }

    /**
     * Rebuilds the related-book values after loading: for each row the selected ids are kept, the
     * columns are retyped to the row's app entity, and the ids are assigned again so they resolve
     * against that entity. Example: a row with app "fa" and books [7, 8] is retyped to the asset
     * book entity and gets [7, 8] back. The changed flag is cleared at the end so this does not
     * count as an edit.
     */
    private void setRelateBookEntry() {
        DynamicObjectCollection relateBookEntry = getModel().getEntryEntity("b_entry");
        if (null == relateBookEntry || relateBookEntry.isEmpty()) {
            return;
        }

        MainEntityType mainEntityType = getModel().getDataEntityType();
        for (int i = 0; i < relateBookEntry.size(); i++) {
            DynamicObject row = (DynamicObject) relateBookEntry.get(i);
            // 暂存关联账簿id, 切换实体类型后重新赋值
            DynamicObjectCollection relateBookCols = row.getDynamicObjectCollection("b_relatebook");
            // The ids must be read before setValProp, because retyping the column changes how the
            // existing values are resolved.
            Long[] ids = (Long[]) (relateBookCols.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList())).toArray(new Long[0]);

            // 设置新实体类型
            setValProp(i, mainEntityType);

            getModel().setValue("b_relatebook", ids, i);
            getModel().setValue("b_relatebookshow", ids, i);
        }

        getModel().setDataChanged(false);
    }

    private void setBappF7Filter(BeforeF7SelectEvent evt, String entryEntity, String field) {
        List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();

        List<BookRegisterInfo> registerInfoList = BookRegisterService.queryAll();

        // b_entry offers registered apps whose books are not kept on an organisation; o_entry
        // offers those whose books are. The general ledger app itself is always left out.
        boolean isOEntry = "o_entry".equals(entryEntity);
        // 关联账簿: 应用=已经注册的并且账簿不在组织上的; 关联组织: 应用=已经注册的并且账簿在组织上的
        Set<String> appSet = registerInfoList.stream()
                .filter(r -> !"gl".equals(r.getBizApp()))
                .filter(r -> isOEntry ? BookRegisterService.isBookOnOrg(r.getBizApp()) : !BookRegisterService.isBookOnOrg(r.getBizApp()))
                .map(r -> r.getBizApp())
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("number", "in", appSet);

        // 应用过滤
        DynamicObjectCollection entry = getModel().getEntryEntity(entryEntity);
        int rowIndex = getModel().getEntryCurrentRowIndex(entryEntity);
        // 排除其他行已选择的应用
        if (null != entry && !entry.isEmpty()) {
            List<String> appIds = new ArrayList<>(entry.size());
            for (int i = 0; i < entry.size(); i++) {
                // The current row is skipped so its own app stays selectable, while apps chosen on
                // other rows are excluded.
                if (i == rowIndex) {
                    continue;
                }
                DynamicObject appDyn = ((DynamicObject) entry.get(i)).getDynamicObject(field);
                if (null != appDyn) {
                    appIds.add(appDyn.getString("id"));
                }
            }

            qFilter.and(new QFilter("id", "not in", appIds));
        }

        qFilters.add(qFilter);
    }


    /**
     * Before import the b_entry rows are split. Each non-fa row must name a registered app, or the
     * import fails with KDBizException. Its related-book number is recorded per app, and the rows
     * are then replaced by the single fa row (the last one when several occur). The recorded
     * numbers wait in ThreadCache for afterImportData, under a key built from the book id.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        JSONArray array = (JSONArray) sourceData.get("b_entry");
        if (null == array || array.size() == 0) {
            return;
        }

        // The registered app numbers are cached per thread, so repeated imports in one request
        // query the registry once.
        List<String> allAppNumList = (List<String>) ThreadCache.get("all_app_number", () ->
                BookRegisterService.queryAll().stream().map(BookRegisterInfo::getBizApp).collect(Collectors.toList()));

        Map<String, String> appMap = new HashMap<>();
        Iterator<Object> iterator = array.iterator();
        JSONObject newJson = new JSONObject();
        while (iterator.hasNext()) {
            JSONObject json = (JSONObject) iterator.next();
            JSONObject bAppJson = (JSONObject) json.get("b_app");
            String number = (String) bAppJson.get("number");
            if ("fa".equals(number)) {
                newJson = json;
                continue;
            }
            if (!allAppNumList.contains(number)) {
                throw new KDBizException(ResManager.loadKDString("EXCEL中包含不支持的应用编码，请检查。", "GLAccountBook_14", "fi-gl-formplugin", new Object[0]));
            }

            JSONObject bookObj = (JSONObject) json.get("b_relatebook");
            if (bookObj != null && bookObj.get("number") != null) {
                // A later row of the same app replaces the earlier number, and the value may hold
                // several numbers separated by commas.
                appMap.put(number, (String) bookObj.get("number"));
            }

        }

        array.clear();
        array.add(newJson);
        ThreadCache.put(genCacheKey(getModel().getValue("id")), appMap);
    }

    /**
     * Example: id 0 gives "book_import_0_OTHER_APP_BOOK"; this only matches in afterImportData
     * when the model id is the same there.
     */
    private static String genCacheKey(Object id) {
        return String.format("book_import_%s_%s", id, OTHER_APP_BOOK);
    }

    /**
     * Restores the held-back rows: the cache entry is removed once read, then each app gets a new
     * b_entry row with its app id and one related-book sub row per book found by number in the
     * app's registered book entity. Example: "fa_x" mapped to "B01,B02" looks up both numbers and
     * adds a sub row for each id found.
     */
    public void afterImportData(ImportDataEventArgs e) {
        String cacheKey = genCacheKey(getModel().getValue("id"));
        Map<String, String> appMap = (Map<String, String>) ThreadCache.get(cacheKey);
        if (appMap == null || appMap.isEmpty()) {
            return;
        }

        ThreadCache.remove(cacheKey);

        // 应用Id系统查询
        Map<String, String> appNum2IdMap = (Map<String, String>) ThreadCache.get("book_apps_numbers",
                () -> {
                    List<String> appNums = BookRegisterService.queryAll().stream()
                            .map(BookRegisterInfo::getBizApp)
                            .collect(Collectors.toList());
                    return QueryServiceHelper.query("bos_devportal_bizapp", "number,id", new QFilter[]{
                            new QFilter("number", "in", appNums),
                            }).stream()
                            .collect(Collectors.toMap(x -> x.getString("number"), x -> x.getString("id")));
                });
        DynamicObjectCollection cols = getModel().getEntryEntity("b_entry");
        for (Map.Entry<String, String> entry : appMap.entrySet()) {
            DynamicObject newRow = cols.addNew();
            String appId = appNum2IdMap.get(entry.getKey());
            newRow.set("b_app", appId);

            BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(entry.getKey());
            List<Object> bookIds = QueryServiceHelper.queryPrimaryKeys(bookRegisterInfo.getBookEntityId(),
                    new QFilter[]{new QFilter("number", "in", entry.getValue().split(","))},
                    "",
                    -1);
            DynamicObjectCollection subCols = newRow.getDynamicObjectCollection("b_relatebook");
            for (Object bookId : bookIds) {
                DynamicObject subRow = subCols.addNew();
                subRow.set("fbasedataid_id", bookId);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 将隐藏的基础资料字段通过修改实体状态方式, 不改变更新状态,避免第二次进入表单提示数据被修改
        setHideFieldNotDataChanged();

    }

    /**
     * Resets the business-changed state of every b_relatebook sub row in all entry rows; the
     * b_relatebookshow rows keep their state.
     */
    private void setHideFieldNotDataChanged() {
        DynamicObject acctBook = getModel().getDataEntity(true);
        DynamicObjectCollection bEntry = acctBook.getDynamicObjectCollection("b_entry");
        // 将隐藏的基础资料字段通过修改实体状态方式, 不改变更新状态,避免第二次进入表单提示数据被修改
        for (DynamicObject row : bEntry) {
            DynamicObjectCollection mulCols = row.getDynamicObjectCollection("b_relatebook");
            for (DynamicObject subRow : mulCols) {
                subRow.getDataEntityState().setBizChanged(false);
            }
        }

    }
}
