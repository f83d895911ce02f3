/*
 * Drives the edit form of a profit-and-loss carry-forward scheme: on a new record it picks an
 * accounting organization the user may create under, then fills the book type, multi-book flag,
 * default voucher type and the year-profit account taken from that organization's account book.
 * Changing the organization or book type refills the year-profit account, and a book change also
 * clears the fields that depend on it. The five lookup fields are narrowed through beforeF7Select
 * to permitted organizations, the organization's book types, and accounts of the required type in
 * the book's current account table. The createvoucher operation may be held back so the user can
 * first choose an open period, after which closedCallBack starts generation asynchronously.
 * Imports depend on call order: initImportData must fill orgIds before beforeImportData checks
 * each row's organization, book type and accounts.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.constant.TransPLConstant;
import kd.fi.gl.formplugin.importexport.GLImportHelper;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

/**
 * 损益类结转方案编辑界面
 *
 */
public class TransPLProgramsEdit extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

    private static final String ORG = "org";
    private static final String VOUCHER_TYPE = "vouchertypeid";
    private static final String YEAR_PROFIT_ACCT = "yearprofitacct";
    private static final String BOOK = "book";
    private static final String TRANS_ACCT = "transacct";
    private static final String IS_DES_ACCT = "isdesacct";
    private static final String FieldKey_EDesc = "voucherdesc";
    /**
     * Per the messages in checkAcc, a year-profit account needs the value "2" on this path and a
     * carry-forward account needs "4".
     */
    private static final String KEY_ACCOUNT_TYPE = "accounttype.accounttype";

    /**
     * Filled only by initImportData with organizations the user may view; while empty, every
     * imported row fails the organization check in beforeImportData.
     */
    private Set<Long> orgIds = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit) this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit voucherType = (BasedataEdit) this.getControl(VOUCHER_TYPE);
        voucherType.addBeforeF7SelectListener(this);
        BasedataEdit yearprofitacct = (BasedataEdit) this.getControl(YEAR_PROFIT_ACCT);
        yearprofitacct.addBeforeF7SelectListener(this);
        BasedataEdit book = (BasedataEdit) this.getControl(BOOK);
        book.addBeforeF7SelectListener(this);
        BasedataEdit transacct = (BasedataEdit) this.getControl(TRANS_ACCT);
        transacct.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("createvoucher".equals(operate.getOperateKey())) {
            IFormView view = this.getView();
            String billFormId = view.getEntityId();
            Object[] pkValues = new Object[]{this.getModel().getDataEntity().getPkValue()};
            Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId, pkValues);
            if (openedPeriods.size() > 0) {
                FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods,
                        new CloseCallBack(this, "openedperiod-closecallback-asyc"));
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id must match the one given to the CloseCallBack in beforeDoOperation, or the
        // selection is ignored.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("openedperiod-closecallback-asyc".equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
                Object[] periodIds = selectedRowCollection.getPrimaryKeyValues();
                Object[] schemePkValues = new Object[]{this.getModel().getDataEntity().getPkValue()};
                // Only the first selected row is used; for example, selected ids [1001, 1002] give
                // 1001, and an empty selection passes 0.
                Long openedPeriod = periodIds.length > 0 ? Long.parseLong(periodIds[0].toString()) : 0L;
                FPFormUtil.doGenerateVoucherWithSpecifiedPeriodAsync(this, schemePkValues, openedPeriod);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.setDefaultVouchertype();
        this.setProfitAccount();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Setting the default on the property before binding lets an empty description take the
        // localized text.
        TextEdit descEdit = this.getControl(FieldKey_EDesc);
        MuliLangTextProp textProp = (MuliLangTextProp) descEdit.getProperty();
        textProp.setDefValue(ResManager.loadKDString("结转损益", "TransPLProgramsEdit_0", "fi-gl-formplugin", new Object[0]));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With exactly one book type the book field is hidden; with none or several it stays
        // visible.
        long orgId = (long) this.getModel().getValue("org_id");
        List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
        this.getView().setVisible(bookTypeIds.size() != 1, new String[]{BOOK});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case IS_DES_ACCT:
                // Toggling isdesacct empties the carry-forward accounts so they are chosen again
                // under the new setting.
                this.getModel().setValue(TRANS_ACCT, null);
                break;
            case BOOK:
                IDataModel model = this.getModel();
                // Voucher type and accounts belong to the old book type, so they are cleared
                // before the year-profit account is looked up again.
                model.setValue(VOUCHER_TYPE, null);
                model.setValue(YEAR_PROFIT_ACCT, null);
                model.setValue(TRANS_ACCT, null);
                this.setProfitAccount();
                break;
            case ORG:
                // An organization change refills only the year-profit account; the other fields
                // keep their values.
                this.setProfitAccount();
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Organization and book are read up front because most branches require them; checkOrg and
        // checkBook throw and so stop the lookup from opening.
        String key = ((BasedataEdit) e.getSource()).getKey();
        DynamicObject orgDb = (DynamicObject) this.getModel().getValue(ORG);
        DynamicObject bookDb = (DynamicObject) this.getModel().getValue("book");
        QFilter qFilter;
        if (ORG.equals(key)) {
            // This local list shadows the field of the same name and holds organizations with
            // create permission, not view permission.
            List<Long> orgIds = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.NEW);
            qFilter = new QFilter("id", "in", orgIds);
            this.setListShowFilter(e, qFilter);
        } else if (VOUCHER_TYPE.equals(key)) {
            this.checkOrg(orgDb);
            long orgId = orgDb.getLong("id");
            qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            this.setListShowFilter(e, qFilter);
        } else if (YEAR_PROFIT_ACCT.equals(key)) {
            this.checkOrg(orgDb);
            this.checkBook(bookDb);
            long orgId = (long) this.getModel().getValue("org_Id");
            long bookstype = (long) this.getModel().getValue("book_Id");
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
            // The account table is the one in force for the book's current period, so the offered
            // accounts match that period.
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());
            // Mirrors the import check in checkAcc: type "2" and not flagged for period-end
            // exchange adjustment.
            QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(),
                    Boolean.TRUE, new QFilter(KEY_ACCOUNT_TYPE, "=", "2").and("ischangecurrency", "=", "0"));
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            showParam.getCustomParams().put("acct_filter", Boolean.TRUE);
            // Replaces the list's existing filters instead of appending, unlike setListShowFilter.
            filterParam.setQFilters(accountFilter.toList());
        } else if (BOOK.equals(key)) {
            this.checkOrg(orgDb);
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            Object orgId = this.getModel().getValue("org_id");
            // Book types come from the organization's account books; if it has none, the "in"
            // filter has an empty list.
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter(ORG, "=", orgId).toArray());
            List<Object> booktypeIds = new ArrayList<>();
            for (DynamicObject b : books) {
                booktypeIds.add(b.get("bookstype"));
            }
            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
        } else if (TRANS_ACCT.equals(key)) {
            this.checkOrg(orgDb);
            this.checkBook(bookDb);
            long orgId = (long) this.getModel().getValue("org_Id");
            long bookstype = (long) this.getModel().getValue("book_Id");
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
            long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());
            QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(),
                    Boolean.FALSE, new QFilter(KEY_ACCOUNT_TYPE, "=", "4"));
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.setQFilters(accountFilter.toList());
            showParam.setCustomParam("acct_filter", Boolean.TRUE);
        }

    }

    /**
     * Throws a business exception with a localized message, which the form shows to the user and
     * which aborts the current action.
     */
    private void checkOrg(DynamicObject orgDb) {
        if (orgDb == null) {
            throw new KDBizException(ResManager.loadKDString("核算组织为空，请先选择核算组织", "TransPLProgramsEdit_1", "fi-gl-formplugin", new Object[0]));
        }
    }

    private void checkBook(DynamicObject bookDb) {
        if (bookDb == null) {
            throw new KDBizException(ResManager.loadKDString("账簿类型为空，请先选择账簿类型", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            IFormView formView = (IFormView) e.getSource();
            String bookid = (String) this.getPageCache().get("newBookId");
            this.getPageCache().put("exchangeBook", "true");
            PeriodEndingSolveUtil.exchangeBook(formView, bookid, BOOK);
        }

    }

    /**
     * Appends to the lookup's current filters, so any filters already on the list stay in force.
     */
    private void setListShowFilter(BeforeF7SelectEvent e, QFilter qFilter) {
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        List<QFilter> qFilters = filterParam.getQFilters();
        qFilters.add(qFilter);
    }

    /**
     * setOrgAndBook
     */
    private void setDefaultVouchertype() {
        // Keeps a preset organization only if it is a business unit and the user has create
        // permission on gl_transplprogram; otherwise AccSysUtil chooses one.
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        long orgId;
        if (org == null) {
            orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
        } else {
            orgId = org.getLong("id");
            if (!AccSysUtil.isBizUnit(orgId) ||
                    !GLUtil.hasPermission(PermissonType.NEW.getPermId(), orgId, "gl_transplprogram")) {
                orgId = AccSysUtil.getAccountingOrg(this.getView().getEntityId(), false, PermissonType.NEW);
            }
        }

        // An id of 0 means no organization could be chosen, so the field is cleared.
        if (orgId != 0) {
            model.setValue(ORG, orgId);
            String exchangeBook = (String) this.getPageCache().get("exchangeBook");
            // Without the flag the book values come from getAllBookByOrg; with it the flag is
            // consumed here so that later new records compute books again.
            if (exchangeBook == null) {
                HashMap<String, Object> book = getAllBookByOrg(orgId);
                model.setValue(BOOK, book.get("bookid"));
                model.setValue("ismultiplebook", book.get("ismultiplebook"));
                model.setValue(VOUCHER_TYPE, book.get("vouchertype"));
            } else {
                DynamicObject curOrg = (DynamicObject) this.getModel().getContextVariable(ORG);
                model.setValue(ORG, curOrg);
                model.setValue("ismultiplebook", "1");
                this.getPageCache().remove("exchangeBook");
            }
        } else {
            model.setValue(ORG, null);
        }

    }

    /**
     * 取组织下的账簿类型、是否多账簿及默认凭证类型，优先匹配界面参数中的账簿类型
     */
    private HashMap<String, Object> getAllBookByOrg(Long orgId) {
        // Result keys are bookid (the book type's id, not the account book's), ismultiplebook ("1"
        // when there are zero or several books, "0" for exactly one) and vouchertype.
        HashMap<String, Object> bookInfoMap = new HashMap<>();
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);
        if (bookIdList.isEmpty()) {
            bookInfoMap.put("bookid", 0);
            bookInfoMap.put("ismultiplebook", "1");
        } else {
            if (bookIdList.size() > 1) {
                bookInfoMap.put("ismultiplebook", "1");
            } else {
                bookInfoMap.put("ismultiplebook", "0");
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A "book" custom parameter on the form selects the matching book type; for example,
            // books of types 10 and 20 with parameter "20" give type 20.
            Object booktypeId = customParams.get("book");

            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(), "gl_accountbook");
            DynamicObject book = null;
            if (booktypeId != null) {
                for (Map.Entry<Object, DynamicObject> bookEntry : books.entrySet()) {
                    DynamicObject accountbook = bookEntry.getValue();
                    long btypeid = accountbook.getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        book = accountbook;
                        break;
                    }
                }
            }

            if (book == null && !books.isEmpty()) {
                // Without a match, the first entry of the loaded map is taken, so the choice
                // follows the map's iteration order.
                book = books.values().iterator().next();
            }

            if (book != null) {
                bookInfoMap.put("bookid", ((DynamicObject) book.get("bookstype")).getPkValue());
                bookInfoMap.put("vouchertype", book.get("defaultvouchertype"));
            } else {
                bookInfoMap.put("bookid", 0);
            }
        }

        return bookInfoMap;
    }

    /**
     * 随组织和账簿类型默认取出 本年利润科目
     */
    private void setProfitAccount() {
        // Does nothing if organization or book type is empty or no account book exists for the
        // pair, leaving the current year-profit account unchanged.
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        DynamicObject bookType = (DynamicObject) getModel().getValue(BOOK);
        if (org != null && bookType != null) {
            QFilter orgFilter = new QFilter(ORG, "=", org.getPkValue());
            QFilter bookTypeFilter = new QFilter("bookstype", "=", bookType.getPkValue());
            DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", YEAR_PROFIT_ACCT, new QFilter[]{orgFilter, bookTypeFilter});
            if (accountBook == null) {
                return;
            }
            Long yearProfitAcctId = accountBook.getLong(YEAR_PROFIT_ACCT);
            getModel().setValue(YEAR_PROFIT_ACCT, yearProfitAcctId);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        GLImportHelper importHelper = new GLImportHelper(this);
        importHelper.registerBuilder(TransPLConstant.AcctTransFrom, TransPLConstant.AcctTransIn);
        // The builder is registered for the transfer-from and transfer-in entries and must be
        // built before the source data is read below.
        importHelper.build(e);
        Map<String, Object> data = e.getSourceData();
        // 核算组织权限
        Long orgId = (Long) ((Map) data.get(ORG)).get("id");
        if (orgId == null) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", ((Map) data.get(ORG)).get("number"))});
            orgId = dynamicObject.getLong("id");
        }
        if (!orgIds.contains(orgId)) {
            throw new KDBizException(ResManager.loadKDString("无权限或为虚体组织。", "TransPLProgramsEdit_2", "fi-gl-formplugin", new Object[0]));
        }
        // 账簿类型
        Map<String, Object> bookType = (Map) data.get(BOOK);
        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[]{new QFilter("number", "=", bookType.get("number"))});
        this.checkBook(bookTypeDyn);
        long bookTypeId = bookTypeDyn.getLong("id");

        Map<String, Object> yearPlAcc = (Map<String, Object>) data.get(YEAR_PROFIT_ACCT);
        DynamicObjectCollection yearAccount = getAccount(orgId, bookTypeId,
                (String) yearPlAcc.get("number"));
        this.checkAcc(YEAR_PROFIT_ACCT, yearAccount.toArray(new DynamicObject[0]));
        // A missing isdesacct is treated as false, so carry-forward accounts are then not checked.
        Boolean isDesAcct = data.get(IS_DES_ACCT) == null ? Boolean.FALSE : (Boolean) data.get(IS_DES_ACCT);
        if (isDesAcct) {
            Map<String, Object> transAccMap = (Map<String, Object>) data.get(TRANS_ACCT);
            if (transAccMap != null) {
                DynamicObjectCollection accounts = getAccount(orgId, bookTypeId,
                        ((String) transAccMap.get("number")).split(","));
                this.checkAcc(TRANS_ACCT, accounts.toArray(new DynamicObject[0]));
            }
        }

    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Uses view permission, whereas the organization lookup on the form uses create
        // permission.
        orgIds.addAll(AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.VIEW));
    }

    private DynamicObjectCollection getAccount(long orgId, long bookTypeId, String... accountNumber) {
        List<QFilter> qFilters = new ArrayList<>();
        // Accounts are matched by number within the book's account table and limited by the
        // basedata control filter of the organization.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        qFilters.add(new QFilter("accounttable", "=", bookInfo.getAccountTableId()));
        qFilters.add(new QFilter("number", "in", accountNumber));
        QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        qFilters.add(ctrlFilter);
        DynamicObjectCollection accountView = QueryServiceHelper.query("bd_accountview",
                String.join(",", "id", "number", "ischangecurrency", KEY_ACCOUNT_TYPE),
                qFilters.toArray(new QFilter[0]));
        if (accountView == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("科目%1$s不可用，请先核对科目是否可用",
                    "TransPLProgramsEdit_5", "fi-gl-formplugin", new Object[0]), Arrays.toString(accountNumber)));
        }
        return accountView;
    }

    /**
     * 校验引入的科目：不能是预算会计科目，并按字段校验科目类型
     */
    private void checkAcc(String fieldKey, DynamicObject... accDyn) {
        Set<String> list = Arrays.stream(AccountType.BUDGET_ACCOUNT).collect(Collectors.toSet());
        // The first failing account throws, so later accounts are not examined.
        for (DynamicObject dyn : accDyn) {
            if (list.contains(dyn.getString(KEY_ACCOUNT_TYPE))) {
                throw new KDBizException(String.format(ResManager.loadKDString("结转科目不能为预算会计科目%1$s",
                        "TransPLProgramsEdit_6", "fi-gl-formplugin", new Object[0]), dyn.getString("number")));

            }
            switch (fieldKey) {
                case YEAR_PROFIT_ACCT:// 权益类科目，且未勾选期末调汇
                    if (!"2".equals(dyn.getString(KEY_ACCOUNT_TYPE)) || dyn.getBoolean("ischangecurrency")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("本年利润科目%1$s只能是权益类科目且未勾选期末调汇",
                                "TransPLProgramsEdit_7", "fi-gl-formplugin", new Object[0]), dyn.getString("number")));
                    }
                    break;
                case TRANS_ACCT:
                    if (!"4".equals(dyn.getString(KEY_ACCOUNT_TYPE))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("结转科目%1$s只能是损益类科目",
                                "TransPLProgramsEdit_8", "fi-gl-formplugin", new Object[0]), dyn.getString("number")));
                    }
                    break;
            }
        }

    }

}
