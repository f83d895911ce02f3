/*
 * Drives the edit form for a template voucher: a voucher header plus an entry grid of accounts and
 * amounts, with a cash flow panel for the current row. On create, copy and load it sets column
 * visibility, the apply type, the books type, org, book, local currency and voucher type, the
 * creator labels and the like count. It adds list filters to the group, account, currency, unit
 * and cash flow item pickers. propertyChanged sends each field edit to a handler that links
 * amounts (quantity times price, original amount times rate), keeps cash and profit-and-loss
 * totals, or copies the panel's header fields into the row fields maincfitem, maincfamount,
 * suppcfitem and suppcfamount. The handlers share state through page cache keys: cashAcctCount,
 * plAcctCount, showCashFlow, isShowMain, isShowSupp, adjustment, presetmap and the creator id.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;

/**
 * 模板凭证编辑界面
 *
 * @description 模板凭证编辑界面
 */
public class TemplateVoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
        EntryGridBindDataListener {

    /**
     * 凭证编辑代理
     */
    private VoucherEditView voucherEditView;

    /**
     * Toolbar item key; beforeItemClick compares the clicked item against it and, on a match,
     * makes the current user the creator before submit.
     */
    private static final String BAR_SUBMIT = "bar_submit";
    /**
     * 模板凭证组字段标识
     */
    private static final String GROUP = "group_id";
    /**
     * 点赞图片标识
     */
    private static final String HEARTPHOTO = "heartphoto";
    /**
     * 点赞数量标签
     */
    private static final String HEARTCOUNT = "heartcount";
    /**
     * Number and name are the fields checked for duplicates within an org on submit; the number
     * also identifies the template in the like lookups.
     */
    public final static String NUMBER = "number";
    public final static String NAME = "name";
    public final static String CREATOR = "creator";
    public static final String CREATIME = "createtime";
    /**
     * 凭证分录标识
     */
    private static final String E_K = "voucherentity";
    /**
     * 按钮标识
     */
    private static final String KEY_DEAL_ATTACH_FLEX = "dealattachflex";
    /**
     * String True
     */
    private static final String STR_TRUE = "true";

    /**
     * Header field filled by initBook from the gl_accountbook query; the account picker reads its
     * account table and getRateTable reads its exchange rate table.
     */
    private static final String KEY_BOOK = "book";
    private static final String KEY_ACCOUNT = "account";
    /**
     * 借方金额组合
     */
    private static final String KEY_DR_LOC_COMB = "debitlocalcomb";
    /**
     * 贷方金额组合
     */
    private static final String KEY_CR_LOC_COMB = "creditlocalcomb";
    /**
     * Entry field keys; amountfor is the original-currency amount that dealLink multiplies by
     * localrate to get debitlocal or creditlocal.
     */
    private static final String KEY_AMOUNTFOR = "amountfor";
    private static final String KEY_ASSGRP = "assgrp";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_UNIT = "measureunit";
    private static final String KEY_QUANTITY = "quantity";
    private static final String KEY_PRICE = "price";
    private static final String KEY_DRLOC = "debitlocal";
    private static final String KEY_CRLOC = "creditlocal";
    /**
     * Header field whose value picks the amount columns: the manual type shows the plain debit and
     * credit amounts, and any other value shows the combination fields.
     */
    private static final String APPLYTYPE = "applytype";

    /**
     * 凭证参数获取代理
     */
    private TemplateVoucherEditValueGetter valueGetter;

    /**
     * Created on first use and bound to the model that exists at that moment; autoSetAssgrp uses
     * it to read the org id for the system parameter lookup.
     */
    private TemplateVoucherEditValueGetter getValueGetter() {
        if (null == valueGetter) {
            valueGetter = new TemplateVoucherEditValueGetter(this.getModel());
        }
        return valueGetter;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭界面时不要提示是否保存
        getModel().setDataChanged(false);
    }

    /**
     * Toolbar items are routed to beforeItemClick, clicks on the group, heart image and apply type
     * controls to click, and entry grid binding to entryGridBindData.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 添加按钮点击事件
        addItemClickListeners("toolbarap");
        addClickListeners(GROUP, HEARTPHOTO, APPLYTYPE);
        // 注册分录绑定记录事件监听
        EntryGrid entryGrid = this.getControl(E_K);
        entryGrid.addDataBindListener(this);

        // 为模板凭证组和科目字段F7添加过滤
        try{
        groupAddBeforeF7SelectListener();
        accountAddBeforeF7SelectListener();
        } catch (KDBizException exception){
            // A KDBizException from adding the picker filters is shown in an OK-only confirm
            // tagged closeCurrentPage, and confirmCallBack closes the form only if that box
            // returns Cancel.
            ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("closeCurrentPage", this);
            this.getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks1);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 分录行头点击事件
        EntryGrid entryGrid = getView().getControl(E_K);
        // Row clicks on the entry grid reach entryRowClick, which rebuilds the cash flow panel for
        // the clicked row.
        entryGrid.addRowClickListener(this);

        BasedataEdit currency = (BasedataEdit) this.getControl(KEY_CURRENCY);
        // The currency picker depends on the row's account: no account or an account marked
        // nocurrency blocks the picker with a message, descurrency limits the list to the
        // account's currency entries plus the local currency, and any other value leaves the list
        // unfiltered. Example: account currencies 2 and 3 with local currency 1 give the filter id
        // in [2, 3, 1].
        currency.addBeforeF7SelectListener(evt -> {
            // 获取当前行科目
            DynamicObject account = (DynamicObject) getModel().getValue(KEY_ACCOUNT, evt.getRow());

            if (account != null) {
                if ("nocurrency".equals(account.get("acctcurrency"))) {
                    // 本科目不参与核算
                    throw new KDBizException(ResManager.loadKDString("本科目不参与币别核算！", "TemplateVoucherEdit_0",
                            "fi-gl-formplugin", new Object[0]));
                } else if ("descurrency".equals(account.get("acctcurrency"))) {
                    // 允许科目控制币别
                    List<Long> lstCurId = new ArrayList<>();
                    // 获取可用币别
                    DynamicObjectCollection curEntry = account.getDynamicObjectCollection("currencyentry");
                    // Each row of the account's currencyentry adds one id; a repeated id does not
                    // change the IN filter.
                    for (DynamicObject cur : curEntry) {
                        Long curId = cur.getLong("currency_id");
                        lstCurId.add(curId);
                    }

                    // 本位币
                    DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
                    // localcur must already be filled, as initBook does; its id is read with no
                    // null check.
                    long curLocId = curLoc.getLong("id");
                    lstCurId.add(curLocId);
                    QFilter filter = new QFilter("id", QCP.in, lstCurId);
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            } else {
                // 科目为空提示;
                throw new KDBizException(ResManager.loadKDString("请选择科目！", "TemplateVoucherEdit_1",
                        "fi-gl-formplugin", new Object[0]));
            }
        });
        // 分录表体F7过滤计量单位
        BasedataEdit unit = (BasedataEdit) this.getView().getControl(KEY_UNIT);
        // The unit list is limited to the row account's measure unit group. A group id of 0 or an
        // empty account leaves the list unfiltered.
        unit.addBeforeF7SelectListener(evt -> {
            DynamicObject accout = (DynamicObject) getModel().getValue(KEY_ACCOUNT, evt.getRow());
            if (accout != null) {
                Long groupId = accout.getLong("measureunitgroup_id");
                if (groupId != 0) {
                    QFilter filter = new QFilter("group.id", QCP.equals, groupId);
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            }
        });

        BasedataEdit maincf = (BasedataEdit) this.getView().getControl("maincf");
        // Main cash flow items are limited to leaf items not marked isprefit and with a direction
        // other than "b"; the filter is appended to the list's existing filters, not set in place
        // of them.
        maincf.addBeforeF7SelectListener(evt -> {
            // 主表项目过滤
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("isleaf", QCP.equals, "1")
                    .and(new QFilter("isprefit", QCP.equals, Boolean.FALSE))
                    .and(new QFilter("direction", QCP.not_equals, "b"));
            filters.add(filter);
        });
        BasedataEdit suppcf = (BasedataEdit) this.getView().getControl("suppcf");
        // Supplementary items use the same leaf and isprefit conditions as main items, but with no
        // direction condition.
        suppcf.addBeforeF7SelectListener(evt -> {
            // 附表项目过滤
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("isleaf", QCP.equals, "1")
                    .and(new QFilter("isprefit", QCP.equals, Boolean.FALSE)
                    );
            filters.add(filter);
        });
    }

    /**
     * init applytype and dispose visible
     */
    private void initApplytype() {
        // The manual branch does not touch the currency column, while the other branch hides it
        // along with the plain amounts.
        String applytype = (String) getModel().getValue(APPLYTYPE);
        if (ApplyType.MANUAL.getType().equals(applytype)) {
            this.getView().setVisible(false, KEY_DR_LOC_COMB);
            this.getView().setVisible(false, KEY_CR_LOC_COMB);
            this.getView().setVisible(true, KEY_DRLOC);
            this.getView().setVisible(true, KEY_CRLOC);
        } else {
            this.getView().setVisible(true, KEY_DR_LOC_COMB);
            this.getView().setVisible(true, KEY_CR_LOC_COMB);

            this.getView().setVisible(false, KEY_DRLOC);
            this.getView().setVisible(false, KEY_CRLOC);
            this.getView().setVisible(false, KEY_CURRENCY);
        }
    }

    /**
     * 初始化账簿类型
     */
    private void initBooksType() {
        // 父页面或其页面缓存中可能没有账簿类型，此时取主账簿类型
        String bookstype = getPageCacheBookstype();
        // The parent page caches the books type as a string id. A missing or blank value falls
        // back to the books type whose accounttype equals the main book value.
        if (null != bookstype && bookstype.trim().length() != 0) {
            this.getModel().setValue("bookstype", Long.valueOf(bookstype));
        } else {
            DynamicObject accounttype = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype",
                    new QFilter[]{new QFilter("accounttype", QCP.equals, AccountBooksType.MAIN_BOOK.getValue())});
            this.getModel().setValue("bookstype", Long.valueOf(accounttype.getLong("id")));
        }
    }

    /**
     * Returns null when the form has no parent view; otherwise it returns whatever the parent
     * cached under bookstype, which may also be null.
     */
    private String getPageCacheBookstype() {
        // 获取树形页面
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return null;
        }
        IPageCache pageCache = parentView.getService(IPageCache.class);
        // 从父页面缓存读取账簿类型
        return pageCache.get("bookstype");
    }

    /**
     * Order matters: the books type must be set before initOrgAndBooks, because initBook throws
     * when bookstype_id is empty, and the creator id must be cached before initUserInfo reads it
     * back.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try{
            this.getView().setVisible(false, KEY_CURRENCY);
            this.getView().setVisible(false, KEY_PRICE, "localrate", KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP);
            // 清空现金科目／损益科目的计数
            this.getPageCache().remove("cashAcctCount");
            this.getPageCache().remove("plAcctCount");

            // 获取应用类型，初始化界面
            Object applyType = this.getView().getFormShowParameter().getCustomParam(APPLYTYPE);
            // Any custom parameter other than the manual type, including none at all, gives the
            // electronic type. Example: a null parameter stores ELECTRONIC.
            String applyTypeValue = ApplyType.MANUAL.getType().equals(applyType) ? ApplyType.MANUAL.getType() :
                    ApplyType.ELECTRONIC.getType();
            this.getModel().setValue(APPLYTYPE, applyTypeValue);
            initApplytype();

            // initBooksType fills bookstype first, so the initBook call made from initOrgAndBooks
            // finds a books type id.
            initBooksType();
            initOrgAndBooks();

            /*制单人*/
            DynamicObject creator = (DynamicObject) getModel().getValue(CREATOR);
            // The key is stored as a string because initUserInfo reads it back from the page cache
            // and parses it to a long.
            getPageCache().put(CREATOR, creator.getPkValue().toString());
            initUserInfo();
        } catch (KDBizException exception){
            ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("closeCurrentPage", this);
            this.getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks1);
        }
    }

    /**
     * A copy keeps the apply type, org and amounts of the source, so only the book is looked up
     * again, and initAmountFor refills the original amount from debitori or creditori.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        try{
            this.getView().setVisible(false, KEY_CURRENCY);
            this.getView().setVisible(false, KEY_PRICE, "localrate", KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP);
            // 清空现金科目／损益科目的计数
            this.getPageCache().remove("cashAcctCount");
            this.getPageCache().remove("plAcctCount");

            initApplytype();
            initBook();

            /*制单人*/
            DynamicObject creator = (DynamicObject) getModel().getValue(CREATOR);
            getPageCache().put(CREATOR, creator.getPkValue().toString());
            initUserInfo();
            initAmountFor();
        } catch (KDBizException exception){
            ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("closeCurrentPage", this);
            this.getView().showConfirm(exception.getMessage(), MessageBoxOptions.OK, confirmCallBacks1);
        }
    }

    /**
     * Unlike create and copy, no try block wraps this code, so a KDBizException thrown by initBook
     * leaves this method. The quantity and assist columns are shown only if some row's account
     * needs them.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        this.getView().setVisible(false, KEY_CURRENCY);
        this.getView().setVisible(false, KEY_PRICE, KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP);
        /*制单人*/
        DynamicObject creator = (DynamicObject) getModel().getValue(CREATOR);
        getPageCache().put(CREATOR, creator.getPkValue().toString());
        initUserInfo();
        initHeartCount();
        initApplytype();

        initBook();
        initAmountFor();
        setVisiblePQMA("isqty");
        setVisiblePQMA("isassist");
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Accounting types are written onto the rows first, so the bound values built below
        // already carry them.
        setAccountingType(e.getRows());

        EntryGrid entryGrid = this.getControl(E_K);
        // Each row's values are built with a BindingContext of that row's entity and index, then
        // sent to the client under the key rows.
        List<List<Object>> rows = e.getRows().stream().map(x -> {
            // 创建行绑定上下文并取行绑定值
            BindingContext bindCtx = new BindingContext(x.getDataEntity().getDataEntityType(),
                    x.getDataEntity(), x.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        e.getData().put("rows", rows);
        // The entry cache is refreshed after binding so that it holds the row values changed by
        // setAccountingType.
        getModel().updateEntryCache(getModel().getEntryEntity(E_K));
    }

    /**
     * 设置预算类型
     *
     * @param rowDataEntities 表格行
     */
    private void setAccountingType(List<RowDataEntity> rowDataEntities) {
        // 非预算型凭证模板，类型设置为只读
        if (!getVoucherEditView().getValueGetter().isBudget()) {
            // For a non-budget template the whole accountingtype column is disabled and the rows
            // keep their values. For a budget template each row gets the type parsed from its
            // account, written on the row entity and not through the model.
            this.getView().setEnable(Boolean.FALSE, "accountingtype");
            return;
        }
        // 预算型凭证模板，根据科目设置预算类型
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            DynamicObject rowDyn = rowDataEntity.getDataEntity();
            rowDyn.set("accountingtype", AccountUtils.parseAccountingType(rowDyn.getDynamicObject(KEY_ACCOUNT)));
        }
    }

    /**
     * 增加模板凭证组字段Ｆ７的载入方法
     */
    private void groupAddBeforeF7SelectListener() {
        // The group list is limited to groups of the current org; with no org the listener returns
        // and the list stays unfiltered.
        BasedataEdit acctorgF7 = this.getView().getControl("group");
        acctorgF7.addBeforeF7SelectListener(e -> {
            // 组织
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            List<QFilter> qFilters = new ArrayList<>();
            if (null == orgObj) {
                return;
            }
            qFilters.add(new QFilter("org", QCP.equals, orgObj.getPkValue()));

            // 弹出列表
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
    }

    /**
     * 增加科目字段Ｆ７的载入方法
     */
    private void accountAddBeforeF7SelectListener() {
        // An empty book stops the picker with a message. Otherwise the account list is limited to
        // the book's account table and to accounts marked ismanual.
        BasedataEdit acctorgF7 = this.getView().getControl(KEY_ACCOUNT);
        acctorgF7.addBeforeF7SelectListener(e -> {
            // 组织
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            // 账簿
            DynamicObject book = (DynamicObject) this.getModel().getValue(KEY_BOOK);

            if (null == book) {
                throw new KDBizException(ResManager.loadKDString("找不到对应的账簿", "TemplateVoucherEdit_2",
                        "fi-gl-formplugin", new Object[0]));
            }

            List<QFilter> qFilters = new ArrayList<>();

            // 科目表与账簿一致
            qFilters.add(new QFilter("accounttable", QCP.equals, book.get("accounttable.id")));
            // 凭证模板中的科目只能是手动录入
            qFilters.add(new QFilter("ismanual", QCP.equals, true));
            // When org is empty the listener returns before these filters are attached, so the
            // list opens with its default filters only.
            if (null == orgObj) {
                return;
            }

            // 非预算型凭证模板，过滤预算科目
            if (!getVoucherEditView().getValueGetter().isBudget()) {
                // Non-budget templates get the filter from AccountType.buildNonBudgetFilter added
                // to the list.
                qFilters.add(AccountType.buildNonBudgetFilter());
            }

            // 弹出列表
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
    }

    /**
     * 属性变更处理
     *
     * @param e 属性变更事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Blank keys are ignored. The check on the current entry row comes before the switch, so
        // header edits such as group or applytype are also ignored while the grid has no current
        // row.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key == null || key.trim().length() == 0) {
            return;
        }
        // 获取分录当前行索引
        int index = getModel().getEntryCurrentRowIndex(E_K);
        // 没有当前分录行时不处理
        if (index == -1) {
            return;
        }
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        ChangeData[] data = e.getChangeSet();
        switch (key) {
            // initOrg must run first because initBook reads the org it sets and throws when the
            // org or books type is missing.
            case "group":
                initOrg();
                initBook();
                break;
            // collectTotalAmt runs first so the counters and totals see the old and the new
            // account before the currency, units and cash flow defaults are reset for the row.
            case "account":
                // 记录总金额
                collectTotalAmt(data);
                this.initCurrency(data);
                this.changedAcct(data);
                // 设置数量，金额，辅助的显示隐藏
                this.setVisiblePQMA("isqty");
                this.setVisiblePQMA("isassist");
                accountChangSetDefaultLocalcomb(data);

                // 根据科目获取预算类型
                model.setValue("accountingtype", AccountUtils.parseAccountingType((DynamicObject) data[0].getNewValue()), index);
                break;
            case APPLYTYPE:
                initApplytype();
                break;
            // A ChangeData is built whose new value is the row's current original amount, so
            // changedAmountfor reruns dealLink under the new direction. Example: amountfor 100 and
            // rate 6.5 switched to credit give creditori 100, debitori null and creditlocal 650.
            case "entrydc":
                // 更改金额原币
                this.changedAmountfor(new ChangeData[]{
                        new ChangeData(data[0].getRowIndex(), data[0].getDataEntity(), BigDecimal.ZERO,
                                model.getValue(KEY_AMOUNTFOR, data[0].getRowIndex()))});
                changeEntryDCSetDefaultLocalcomb(data);
                break;
            case KEY_CURRENCY:
                this.changedCurrency(data);
                break;
            /*-----------------现金流量项目相关取值赋值----------------------*/
            case "maincf":
                // 正在显示现金流面板，跳过处理
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // 更新主表项目相关的金额和显隐
                this.updateMainCFRef(data, index);
                // 同步至cache数据
                model.setValue("maincfitem", data[0].getNewValue(), index);
                saveCashFlow("maincfitem", data[0].getNewValue());
                autoSetAssgrp(data[0], index);
                // After the local handling the event is passed to
                // TemplateVoucherEditPropertyChangeManager with the view, model, page cache and
                // entry key.
                TemplateVoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(), this.getPageCache(), E_K);
                break;
            // The header amount is mirrored into the row's maincfamount, which leads to the
            // maincfamount case below updating cashunused.
            case "maincfamt":
                // 正在显示现金流面板，跳过处理
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // 同步至cache数据
                model.setValue("maincfamount", data[0].getNewValue(), index);
                // 已选附表项目时，同步附表金额
                if (model.getValue("suppcf") != null) {
                    // The supplementary amount follows the main amount only when a supplementary
                    // item is already chosen, with the sign rules in updateSuppFromMain.
                    updateSuppFromMain((BigDecimal) data[0].getNewValue(), index);
                }
                this.getView().updateView("suppcfamt");
                break;
            case "maincfamount":
                // 正在显示现金流面板，跳过处理
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // A change in the row's main cash flow amount moves the difference into
                // cashunused, signed by the item direction.
                this.changeCFUnused(data, "cashunused", index);
                break;
            case "suppcf":
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // 调整状态时，跳过后面处理
                if (cache.get("adjustment") != null) {
                    return;
                }
                // 更新附表项目相关的金额
                this.updateSuppCFRef(data, index);
                // 同步至cache数据
                model.setValue("suppcfitem", data[0].getNewValue(), index);
                break;
            case "suppcfamt":
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // 调整状态时，跳过后面处理
                if (cache.get("adjustment") != null) {
                    return;
                }
                // 同步至cache数据
                model.setValue("suppcfamount", data[0].getNewValue(), index);
                break;
            case "suppcfamount":
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                this.changeCFUnused(data, "plunused", index);
                break;
            /*---------------------凭证金额取等相关---------------------*/
            case KEY_QUANTITY:
                BigDecimal price = (BigDecimal) model.getValue(KEY_PRICE, index);
                if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {

                    BigDecimal qty = (BigDecimal) model.getValue(KEY_QUANTITY, index);
                    model.setValue(KEY_AMOUNTFOR, qty.multiply(price));
                }

                break;
            // The price case mirrors the quantity case and needs a non-zero quantity before it
            // recomputes amountfor.
            case KEY_PRICE:
                BigDecimal qty = (BigDecimal) model.getValue(KEY_QUANTITY, index);
                if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                    price = (BigDecimal) model.getValue(KEY_PRICE, index);
                    model.setValue(KEY_AMOUNTFOR, qty.multiply(price));
                }
                break;
            // A debit change adds (new minus old) times +1 to the cash or profit-and-loss totals,
            // then links the original amounts, and presets cash flow items when the new debit is
            // non-zero.
            case KEY_DRLOC:
                collectTotalAmt(data, BigDecimal.ONE);
                this.changedDr(data);
                BigDecimal drValue = (BigDecimal) data[0].getNewValue();
                if (drValue.signum() != 0) {
                    presetCashFlowItem(index, KEY_DRLOC);
                }
                break;
            // Credits use a factor of -1. Example: on a cash account a credit going from 0 to 200
            // adds -200 to cashtotal and cashunused.
            case KEY_CRLOC:
                collectTotalAmt(data, BigDecimal.ONE.negate());
                this.changedCr(data);
                BigDecimal crValue = (BigDecimal) data[0].getNewValue();
                if (crValue.signum() != 0) {
                    presetCashFlowItem(index, KEY_CRLOC);
                }
                break;
            case KEY_AMOUNTFOR:
                // 联动系统币汇率折算
                this.changedAmountfor(data);
                break;
            // A rate change keeps the original amount and recomputes the local amount through
            // dealLink.
            case "localrate":
                // 联动系统币汇率折算
                this.changedRate(data);
                break;
            case "mcfassgrp":
                // Assist values of the main item are not saved while isIgnore reports the form as
                // loading or the panel being filled.
                if (this.isIgnore()) {
                    return;
                }
                saveCashFlow("maincfassgrp", data[0].getNewValue());
                break;
            default:
                // 辅助页签F7分录 字段动态赋值默认值
                if (key.startsWith("$$")) {
                    VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(), e.getChangeSet()[0].getNewValue(), key, this.getModel());
                }
        }
    }

    private void autoSetAssgrp(ChangeData data, int index) {
        // The feature is controlled by the autosetcfassgrp system parameter for the template's
        // org, with true as the default when the parameter is not set.
        if (!SystemParamHelper.getBooleanParam("autosetcfassgrp", this.getValueGetter().getOrgId(), true)) {
            return;
        }
        if (data.getNewValue() != null) {
            DynamicObject maincf = (DynamicObject) data.getNewValue();
            // Only main items that need assist values, and rows that already have an assist group,
            // are handled; otherwise mcfassgrp is left as it is.
            if (maincf.getBoolean("isassist")) {
                DynamicObject assgrp = (DynamicObject) getModel().getValue("assgrp", index);
                if (assgrp != null) {
                    Map<String, Object> newValue = new LinkedHashMap<>();
                    String value = assgrp.getString("value");
                    // The row's assist group stores its values as a JSON object keyed by flex
                    // field name, and each value is checked against the main item's assist
                    // entries.
                    JSONObject valueJson = JSONObject.parseObject(value);
                    DynamicObjectCollection col = maincf.getDynamicObjectCollection("assistentry");
                    for (DynamicObject obj : col) {

                        // Each assist entry's type is loaded from bd_asstacttype to get its flex
                        // field, its value type and its value source.
                        DynamicObject asstType = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("asstypeid").getLong("id"), "bd_asstacttype");
                        String flexField = asstType.getString("flexfield");
                        if (null != valueJson.get(flexField)) {
                            // Values whose type has valuetype "3", and entries not marked
                            // isdetail, are copied with no leaf check.
                            if (asstType.getString("valuetype").equals("3")
                                    || !obj.getBoolean("isdetail")) {
                                // JSON parsing gives an Integer for ids that fit in an int, so
                                // these are turned into Long to match the id type of the other
                                // values.
                                if (valueJson.get(flexField) instanceof Integer) {
                                    newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                } else {
                                    newValue.put(flexField, valueJson.get(flexField));
                                }

                                continue;
                            }
                            // 获取辅助资料类别路径
                            DynamicObject ass = asstType.getDynamicObject("valuesource");
                            if (ass != null) {
                                String num = ass.getString("number");
                                MainEntityType mainType = EntityMetadataCache.getDataEntityType(num);
                                // Org-type values are copied only if the id is a leaf in
                                // bos_org_structure under the view tree type: the orgfunc id, or
                                // "15" without one, for bos_org, and "01" for bos_adminorg.
                                if (num.equals("bos_org") || num.equals("bos_adminorg")) {
                                    QFilter fid = new QFilter("org", QCP.equals, valueJson.get(flexField).toString());
                                    QFilter fisleaf = new QFilter("isleaf", QCP.equals, "1");

                                    if (num.equals("bos_org")) {
                                        // 范围
                                        DynamicObject orgfunc = asstType.getDynamicObject("orgfunc");
                                        String vt = "15";
                                        if (orgfunc != null) {
                                            vt = orgfunc.getString("id");
                                        }
                                        fid = fid.and(new QFilter("view.treetype", QCP.equals, vt));
                                    } else {
                                        fid = fid.and(new QFilter("view.treetype", QCP.equals, "01"));
                                    }
                                    if (QueryServiceHelper.exists("bos_org_structure",
                                            new QFilter[]{fid, fisleaf})) {
                                        newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                    }
                                } else if (num.equals("bd_admindivision")
                                        || !mainType.getFields().containsKey("parent")
                                        || !mainType.getFields().containsKey("isleaf")
                                        || StringUtils.isEmpty(mainType.getFields().get("isleaf").getAlias())) {
                                    // 辅助资料类型为系统级地区类型时,赋值给值属性
                                    // 辅助资料用户扩展/预置该类型辅助属性时,无法判断是否明细校验,所以直接赋值
                                    if (valueJson.get(flexField) instanceof Integer) {
                                        newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                    } else {
                                        newValue.put(flexField, valueJson.get(flexField));
                                    }
                                } else {
                                    // For any other value source the value is copied only if a
                                    // record with that id and isleaf equal to "1" exists.
                                    QFilter fid = new QFilter("id", QCP.equals, valueJson.getLong(flexField));
                                    QFilter fisleaf = new QFilter("isleaf", QCP.equals, "1");
                                    if (QueryServiceHelper.exists(num, new QFilter[]{fid, fisleaf})) {
                                        newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                    }
                                }
                            }
                        }
                    }
                    // The collected values become one assist group id through
                    // ReciprocalUtils.rebuildAssgrpId, which is written to mcfassgrp and pushed
                    // into the flex control.
                    if (!newValue.isEmpty()) {
                        long assgrpId = ReciprocalUtils.rebuildAssgrpId(newValue);
                        getModel().setValue("mcfassgrp", Long.valueOf(assgrpId));
                        FlexEdit flexEdit = this.getView().getControl("mcfassgrp");
                        flexEdit.setFlexModelValue(assgrpId, 0);
                    }
                }
            }
        }
    }

    /**
     * 界面刚打开，数据加载时跳过
     */
    private boolean isIgnore() {
        // True while either the firstLoad or the showCashFlow page cache key is present.
        return getPageCache().get("firstLoad") != null || getPageCache().get("showCashFlow") != null;
    }

    /**
     * 写入当前分录行的字段值
     *
     * @param id   字段标识
     * @param from 字段值
     */
    private void saveCashFlow(String id, Object from) {
        // Writes to the grid's current row as reported by the model, which may differ from the row
        // carried in a ChangeData.
        int index = getModel().getEntryCurrentRowIndex(E_K);
        getModel().setValue(id, from, index);
    }

    /**
     * 当修改科目时，默认借贷组合值为0
     */
    private void accountChangSetDefaultLocalcomb(ChangeData[] data) {
        // Nothing is reset when the account is cleared; for a new account the amount defaults,
        // unit defaults and cash flow preset all run on the changed row.
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", rowInt);
        if (account != null) {
            setDefaultLocalcomb(entrydc, rowInt);
            this.setDefaultPQM(account, rowInt);
            presetAcoountChanged(account, rowInt);
        }

    }

    /**
     * 当修改分录金额借贷
     */
    private void changeEntryDCSetDefaultLocalcomb(ChangeData[] data) {
        String entrydc = (String) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();
        setDefaultLocalcomb(entrydc, rowInt);
    }

    /**
     * 设置分录中借贷金额可否输入以及默认值
     */
    private void setDefaultLocalcomb(String entrydc, int rowInt) {
        // Electronic templates keep only the combination field of the chosen side and set it to
        // "0" if it was empty. Manual templates move the amount to the chosen side. Example:
        // credit 100 switched to direction "1" gives debitlocal 100 and creditlocal null. A null
        // direction changes nothing.
        String applytype = (String) this.getModel().getValue(APPLYTYPE);
        if (entrydc != null) {
            if (ApplyType.ELECTRONIC.getType().equals(applytype)) {
                if ("1".equals(entrydc)) {
                    String debitlocalcomb = (String) getModel().getValue(KEY_DR_LOC_COMB, rowInt);
                    getModel().setValue(KEY_CR_LOC_COMB, null, rowInt);
                    if (null == debitlocalcomb) {
                        // 没有选择过才为默认值
                        getModel().setValue(KEY_DR_LOC_COMB, "0", rowInt);
                    }
                } else {
                    String creditlocalcomb = (String) getModel().getValue(KEY_CR_LOC_COMB, rowInt);
                    getModel().setValue(KEY_DR_LOC_COMB, null, rowInt);
                    if (null == creditlocalcomb) {
                        // 没有选择过才为默认值
                        getModel().setValue(KEY_CR_LOC_COMB, "0", rowInt);
                    }
                }
            } else {
                if ("1".equals(entrydc)) {
                    // The amount is moved by string concatenation of the model value, so the other
                    // side's value is read before it is cleared.
                    String debitlocal = getModel().getValue(KEY_CRLOC, rowInt) + "";
                    getModel().setValue(KEY_CRLOC, null, rowInt);
                    getModel().setValue(KEY_DRLOC, debitlocal, rowInt);
                } else {
                    String creditlocal = getModel().getValue(KEY_DRLOC, rowInt) + "";
                    getModel().setValue(KEY_DRLOC, null, rowInt);
                    getModel().setValue(KEY_CRLOC, creditlocal, rowInt);

                }
            }
        }
    }

    /**
     * 更改选择科目之后的需要隐藏和显示的控件
     */
    private void changedAcct(ChangeData[] data) {
        // Unit, quantity and price are cleared only when an old account existed, so the first
        // choice of an account on a row keeps them.
        DynamicObject account = (DynamicObject) data[0].getNewValue();

        int rowInt = data[0].getRowIndex();
        // 清空计量单位和单价、数量
        if (data[0].getOldValue() != null) {
            IDataModel m = this.getModel();
            m.setValue(KEY_UNIT, null, rowInt);
            m.setValue(KEY_QUANTITY, 0, rowInt);
            m.setValue(KEY_PRICE, 0, rowInt);
        }

        // Accounts with currency accounting enable the row's currency. The rate stays editable
        // only when the row currency is set and differs from the local currency.
        if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
            this.getView().setEnable(true, rowInt, KEY_CURRENCY);
            if (isEqLocalCur(rowInt)) {
                this.getView().setEnable(false, rowInt, "localrate");
            }
            // Width set 1 is applied before the original amount, rate and currency columns are
            // shown, so the grid keeps its layout.
            visibleAndWidth(true, ratioOriRateCurr(1), "oriamount", "localrate", KEY_CURRENCY);
        } else {
            // 本科目不参与核算
            this.getView().setEnable(false, rowInt, KEY_CURRENCY, "localrate");
        }
    }

    /**
     * 打开界面初始化界面控件和币别
     */
    private void initAmountFor() {
        // For each row the original amount is taken from creditori when debitori is zero,
        // otherwise from debitori. Example: debitori 0 and creditori 50 give amountfor 50.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(E_K);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dyn = (DynamicObject) entity.get(i);
            // 先设置借贷金额原币,再改表格宽度
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue(KEY_AMOUNTFOR, dyn.getBigDecimal("creditori"), i);
            } else {
                this.getModel().setValue(KEY_AMOUNTFOR, dyn.getBigDecimal("debitori"), i);
            }

            DynamicObject account = (DynamicObject) dyn.get(KEY_ACCOUNT);
            DynamicObject assgrp = (DynamicObject) dyn.get(KEY_ASSGRP);
            // The assist column is shown when any row has an assist group; no branch hides it.
            if (assgrp != null) {
                this.getView().setVisible(true, "assgrp");
            }
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                this.getView().setVisible(true, KEY_CURRENCY);
                this.getView().setVisible(true, "localrate");

                // The original amount column is hidden only when every row's currency is empty or
                // equals the local currency.
                if (isAllCurrOriEqeLoc()) {
                    this.getView().setVisible(false, KEY_AMOUNTFOR);
                } else {
                    this.getView().setVisible(true, KEY_AMOUNTFOR);
                }
                this.getView().setEnable(true, i, KEY_CURRENCY);
            } else {
                // 本科目不参与核算
                this.getView().setEnable(false, i, KEY_CURRENCY, "localrate");
                // 如果每一个分录的科目行都不可用先设置控件宽度再设置不可见
                if (isAllNoCurrency()) {
                    visibleAndWidth(false, ratioOriRateCurr(2), KEY_AMOUNTFOR, "localrate", KEY_CURRENCY);
                }
            }
        }
    }

    /**
     * 控件可见性和宽度统一调整设置，防止不一致
     *
     * @param value     可见true、隐藏false
     * @param mapFields 控件宽度
     * @param keys      控件key
     */
    private void visibleAndWidth(boolean value, Map<String, LocaleString> mapFields, String... keys) {
        // Widths are applied before visibility; the same call keeps the two consistent.
        EntryGrid entryGrid = (EntryGrid) this.getControl(E_K);
        for (Map.Entry<String, LocaleString> entry : mapFields.entrySet()) {
            entryGrid.setColumnProperty(entry.getKey(), "w", entry.getValue());
        }
        this.getView().setVisible(value, keys);
    }

    /**
     * 是否等于本位币
     *
     * @param rowInt 行索引
     */
    private boolean isCur_LEquCur(int rowInt) {
        // An empty row currency counts as local; otherwise the row currency id is compared with
        // the localcur id.
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) this.getModel().getValue(KEY_CURRENCY, rowInt);
        if(null == curreny){
            return true;
        }
        if (curLoc != null && curreny != null && curLoc.getLong("id") == curreny.getLong("id")) {
            return true;
        }
        return false;
    }

    /**
     * 表体分录科目全为本科目不参与核算
     *
     * @return true 全是本科目不参与核算
     */
    private boolean isAllNoCurrency() {
        // Rows with no account do not count as taking part in currency accounting, so an empty
        // grid returns true.
        DynamicObjectCollection entyDyns = this.getModel().getEntryEntity(E_K);
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            DynamicObject account = (DynamicObject) dyn.get(KEY_ACCOUNT);
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 币别全部相同和本位币相同
     *
     * @return true 所有币别相同都和本位币相同
     */
    private boolean isAllCurrOriEqeLoc() {
        // Rows with no currency, or a form with no local currency, are skipped; the method returns
        // false on the first row whose currency id differs from the local one.
        DynamicObjectCollection entyDyns = this.getModel().getEntryEntity(E_K);
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            DynamicObject curr = (DynamicObject) dyn.get(KEY_CURRENCY);
            DynamicObject currLoc = (DynamicObject) this.getModel().getValue("localcur");
            // 只要有一个分录和本位币不同返回false;
            if (curr != null && currLoc != null && currLoc.getLong("id") != curr.getLong("id")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置金额原币,币别汇率宽度比
     *
     * @param select 1 设置科目变化 2设置本科目不参与核算
     */
    private Map<String, LocaleString> ratioOriRateCurr(int select) {
        // Set 1 and set 2 differ only in the assist group width, 18% against 24%, giving totals of
        // 92% and 98%. Any other selector returns an empty map and changes no widths.
        Map<String, LocaleString> map = new HashMap<>();
        if (1 == select) {
            map.put("edescription", new LocaleString("24%"));
            map.put(KEY_ACCOUNT, new LocaleString("20%"));
            map.put(KEY_ASSGRP, new LocaleString("18%"));
            map.put(KEY_DRLOC, new LocaleString("15%"));
            map.put(KEY_CRLOC, new LocaleString("15%"));
        } else if (2 == select) {
            map.put("edescription", new LocaleString("24%"));
            map.put(KEY_ACCOUNT, new LocaleString("20%"));
            map.put(KEY_ASSGRP, new LocaleString("24%"));
            map.put(KEY_DRLOC, new LocaleString("15%"));
            map.put(KEY_CRLOC, new LocaleString("15%"));
        }
        return map;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the closeCurrentPage confirm closes the form, and only when its result is Cancel.
        if (event.getCallBackId().equals("closeCurrentPage") && MessageBoxResult.Cancel.equals(event.getResult())) {
            this.getView().close();
        }
    }

    /**
     * 设置账簿
     */
    private void initBook() {
        // A book must exist for the org, the books type and isbizunit true; otherwise a
        // KDBizException names the org. An empty org throws a message naming the group.
        IDataModel m = this.getModel();
        DynamicObject org = (DynamicObject) m.getValue("org");
        Long orgId = 0L;

        DynamicObject group = (DynamicObject) m.getValue("group");
        if (null != org) {
            orgId = org.getLong("id");

            Long bookStypeId = (Long) m.getValue("bookstype_id");
            if (null == bookStypeId || 0 == bookStypeId) {
                throw new KDBizException(ResManager.loadKDString("当前账簿类型为空，请先选择账簿类型", "TemplateVoucherEdit_6",
                        "fi-gl-formplugin", new Object[0]));
            }
            QFilter f1 = new QFilter("bookstype", QCP.equals, bookStypeId);
            QFilter f2 = new QFilter("org", QCP.equals, orgId);
            QFilter f3 = new QFilter("isbizunit", QCP.equals, Boolean.TRUE);
            DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook",
                    "id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype", new QFilter[]{f1, f2, f3});
            if (books.length == 0) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("当前核算组织:%1$s,编码：%2$s,在核算体系中没有设置账簿信息", "TemplateVoucherEdit_7",
                                "fi-gl-formplugin", new Object[0]),
                        org.getString("name"), org.getString("number")));
            }

            // When several books match, the first one returned is used. It is then read back from
            // the model to get the referenced book's fields.
            m.setValue(KEY_BOOK, books[0].getLong("id"));
            DynamicObject book = (DynamicObject) m.getValue(KEY_BOOK);
            // 本位币根据账簿设置
            Long locCurId = book.getLong("basecurrency.id");
            // Only the id of the loaded currency is used; it becomes the form's local currency
            // that currency filters and rate lookups compare against.
            DynamicObject locCur = BusinessDataServiceHelper.loadSingleFromCache(locCurId, "bd_currency",
                    "id,isshowsign,sign,priceprecision,amtprecision");
            m.setValue("localcur", locCur.getLong("id"));

            // 账簿有默认凭证字时赋值
            DynamicObject vt = (DynamicObject) book.get("defaultvouchertype");
            // The voucher type is set only when the book has a default; otherwise the field keeps
            // its earlier value.
            if (vt != null) {
                m.setValue("vouchertype", vt.getLong("id"));
            }
        } else {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("当前模式凭证类别:%1$s,编码：%2$s不存在核算组织", "TemplateVoucherEdit_3",
                            "fi-gl-formplugin", new Object[0]),
                    group.getString("name"), group.getString("number")));
        }
    }

    /**
     * 设置组织
     */
    private void initOrg() {
        // With no group, the org falls back to the org of the current request context.
        IDataModel model = this.getModel();
        DynamicObject group = (DynamicObject) model.getValue("group");
        Long orgId = 0L;
        if (null != group) {
            orgId = group.getLong("org_id");
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        this.getModel().setValue("org", orgId);
    }

    /**
     * 初始化用户信息
     */
    protected void initUserInfo() {
        // Callers must put the creator id in the page cache first; the user is then loaded to fill
        // the name, department and phone labels, and the like count is refreshed.
        String userId = (String) getPageCache().get(CREATOR);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(userId),
                "bos_user");
        ((Label) getControl("creatorstrv")).setText(user.getLocaleString("name").getLocaleValue());
        ((Label) getControl("orgv")).setText(getDptNameByUserid(Long.parseLong(userId)));
        ((Label) getControl("telv")).setText(user.getString("phone"));
        initHeartCount();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String btnKey = btn.getKey();
        // Only a click on the heart image starts a like; other registered clicks only reach the
        // base class.
        if (!KEY_DEAL_ATTACH_FLEX.equals(btnKey) && HEARTPHOTO.equals(btnKey)) {
            doFabulous();
        }
    }

    /**
     * 提交时将制单人设为当前登录人
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // The current login user becomes the creator. If that user cannot be loaded, an error is
        // shown and a KDBizException ends the item click.
        if (BAR_SUBMIT.equals(key)) {
            // 得到当前登录人id和name
            String userId = RequestContext.get().getUserId();
            DynamicObject userInfoById = getUserInfoById(userId);
            if (null == userInfoById) {
                this.getView().showErrMessage(
                        ResManager.loadKDString("错误", "TemplateVoucherEdit_9", "fi-gl-formplugin", new Object[0]),
                        ResManager.loadKDString("无法加载制单人, getUserInfoById(userId) is null !",
                                "TemplateVoucherEdit_10", "fi-gl-formplugin", new Object[0]));
                throw new KDBizException(GLErrorCode.common, ResManager.loadKDString(
                        "无法加载制单人, getUserInfoById(userId) is null !", "TemplateVoucherEdit_10",
                        "fi-gl-formplugin", new Object[0]));
            }
            String creatorStr = userInfoById.getString("name");
            getModel().setValue(CREATOR, userId);
            ((Label) getControl("creatorstrv")).setText(creatorStr);
        }
    }

    /**
     * 校验同一组织下编码、名称不能重复
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作名称
        Object source = args.getSource();
        // 提交时执行校验方法
        if (source instanceof Submit) {
            IDataModel model = this.getModel();
            // The template's own id is excluded in both checks, so saving an existing template
            // does not match its own record.
            long id = (long) model.getValue("id");
            String number = (String) model.getValue(NUMBER);
            DynamicObject org = (DynamicObject) model.getValue("org");
            String name = ((OrmLocaleValue) model.getValue("name")).getLocaleValue();
            int numberResult = checkOrgAndNumber(org.getLong("id"), number, id);
            int nameResult = checkOrgAndName(org.getLong("id"), name, id);
            // 编码、 名称
            int checkResult = nameResult + numberResult;
            if (checkResult == 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该组织下“编码”已存在，请修改", "TemplateVoucherEdit_11", "fi-gl-formplugin", new Object[0]));
            }else if (checkResult == 3) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该组织下“名称”已存在，请修改", "TemplateVoucherEdit_12", "fi-gl-formplugin", new Object[0]));
            }else if (checkResult == 4) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("该组织下“编码”、“名称”均已存在，请修改", "TemplateVoucherEdit_13", "fi-gl-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验编码
     *
     * @param org    组织id
     * @param number 编码
     * @param id     当前模板凭证id
     * @return 编码重复返回1，否则返回0
     */
    private int checkOrgAndNumber(long org, String number, long id) {
        QFilter orgFilter = new QFilter("org", QCP.equals, org);
        QFilter numberFilter = new QFilter(NUMBER, QCP.equals, number);
        QFilter idFilter = new QFilter("id", QCP.not_equals, id);
        // Any other template of the same org with the same number counts as a duplicate.
        if (QueryServiceHelper.exists("gl_templatevoucher", new QFilter[]{orgFilter, numberFilter, idFilter})) {
            return 1;
        }
        return 0;
    }

    /**
     * 校验名称
     *
     * @param org  组织id
     * @param name 名称
     * @param id   当前模板凭证id
     * @return 名称重复返回3，否则返回0
     */
    private int checkOrgAndName(long org, String name, long id) {
        QFilter orgFilter = new QFilter("org", QCP.equals, org);
        QFilter nameFilter = new QFilter(NAME, QCP.equals, name);
        QFilter idFilter = new QFilter("id", QCP.not_equals, id);
        // The name check compares the name value in the current locale against other templates of
        // the same org.
        if (QueryServiceHelper.exists("gl_templatevoucher", new QFilter[]{orgFilter, nameFilter, idFilter})) {
            return 3;
        }
        return 0;
    }

    /**
     * 获取当前登录人信息
     *
     * @param userId 当前用户id
     * @return 当前登录人信息
     */
    private DynamicObject getUserInfoById(String userId) {
        // Long.parseLong throws NumberFormatException when the user id string is not numeric.
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        DynamicObject user;
        user = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(userId), dataEntityType);
        return user;
    }

    private String getDptNameByUserid(Long userId) {
        // The department name is taken from the dptName entry of the map returned by
        // GlFormUtil.getDptNameByUserId.
        Map<String, Object> result = GlFormUtil.getDptNameByUserId(userId);
        return (String) result.get("dptName");
    }

    /**
     * 初始化凭证模板点赞数量
     */
    private void initHeartCount() {
        // Nothing is shown when the template has no creator. The count is the creator's total
        // likes, and the icon changes to the praised image when isThumbUp returns false for the
        // creator and number.
        DynamicObject user = (DynamicObject) this.getModel().getValue(CREATOR);
        if (user == null) {
            return;
        }
        long userid = user.getLong("id");
        String number = (String) this.getModel().getValue(NUMBER);
        // 获取点赞总数
        int count = GLFabulousOperation.getFabulousOne(userid, null, false, true);
        ((Label) this.getControl("heartcount")).setText(String.format("%d", count));
        if (!GLFabulousOperation.isThumbUp(userid, number)) {
            ((Image) this.getControl("heartphoto")).setUrl("/icons/pc/state/praised.png");
        }
    }

    /**
     * 点赞
     */
    private void doFabulous() {
        // A like is recorded only when isCanThumbUp allows it for the creator and template number;
        // the count and icon are then refreshed.
        DynamicObject user = (DynamicObject) this.getModel().getValue(CREATOR);
        if (user == null) {
            return;
        }
        long userid = user.getLong("id");
        String number = (String) this.getModel().getValue(NUMBER);
        // 判断是否可以点赞
        if (GLFabulousOperation.isCanThumbUp(userid, number)) {
            GLFabulousOperation.createFabulous(userid, number);
            int count = GLFabulousOperation.getFabulousOne(userid, null, false, true);
            ((Label) this.getControl("heartcount")).setText(String.format("%d", count));
            ((Image) this.getControl("heartphoto")).setUrl("/icons/pc/state/praised.png");
        }
    }

    /**
     * 分录行头点击事件
     *
     * @param evt 行单机事件参数
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = (Control) evt.getSource();
        String entryname = ce.getKey();
        // The grid key is matched by suffix. The totals are computed before the panel is laid out
        // because dealCashFlowPanel reads the counters that dealCFTotal writes.
        if (E_K.endsWith(entryname)) {
            boolean old = getModel().getDataChanged();
            this.dealCFTotal();
            this.dealCashFlowPanel(evt);

            // The changed flag is restored after the panel writes so that laying out the panel
            // does not mark the form as edited; the description copy comes after and can mark it.
            getModel().setDataChanged(old);
            copyDesc(evt);
        }
    }

    /**
     * An empty description on any row but the first is copied from the row above when that row's
     * text is not blank. Example: row 2 empty and row 1 "Pay rent" gives row 2 "Pay rent".
     */
    private void copyDesc(RowClickEvent evt) {
        IDataModel m = this.getModel();
        int curIndex = evt.getRow();
        if (curIndex == 0) {
            // 首行
            return;
        }
        String desc = (String) m.getValue("edescription", curIndex);
        if (!StringUtils.isBlank(desc)) {
            // 非空
            return;
        }
        // 取前一行摘要
        String preDesc = (String) m.getValue("edescription", curIndex - 1);
        if (StringUtils.isBlank(preDesc)) {
            return;
        }

        m.setValue("edescription", preDesc, curIndex);
    }

    /**
     * 显示或隐藏数量，计量单位，单价，辅助
     *
     * @param flag 数量：isqty 辅助：isassist
     */
    private void setVisiblePQMA(String flag) {
        // One row whose account has the flag set is enough to show the columns. Flags other than
        // isqty and isassist only scan the rows.
        boolean isShow = false;
        DynamicObjectCollection collection = this.getModel().getEntryEntity(E_K);
        for (DynamicObject item : collection) {
            if (item.getDynamicObject(KEY_ACCOUNT) != null) {
                if (item.getDynamicObject(KEY_ACCOUNT).getBoolean(flag)) {
                    isShow = true;
                    break;
                }
            }
        }
        if (flag.equals("isqty")) {
            this.getView().setVisible(isShow, "price", "quantity", "measureunit");
        } else if (flag.equals("isassist")) {
            this.getView().setVisible(isShow, "assgrp");
        }

    }

    /**
     * 如果科目是数量核算，默认带出计量单位
     *
     * @param account 科目
     * @param rowInt  行索引
     */
    private void setDefaultPQM(DynamicObject account, int rowInt) {
        // Quantity accounts get the account's default unit and cleared price and quantity; other
        // accounts leave the row as it is.
        if (account.getBoolean("isqty")) {
            this.getModel().setValue(KEY_UNIT, account.get("measureunit.id"), rowInt);
            this.getModel().setValue(KEY_PRICE, null, rowInt);
            this.getModel().setValue(KEY_QUANTITY, null, rowInt);
        }
    }


    /**
     * 当币别修改后设置本位币和汇率默认值
     *
     * @param data 修改值
     */
    private void changedCurrency(ChangeData[] data) {
        int index = data[0].getRowIndex();
        // A foreign currency gets the rate from the book's exchange table and shows the original
        // amount. A local or empty currency gets rate 1, and the original amount column is hidden
        // only if every row is local.
        if (!isCur_LEquCur(index)) {
            BigDecimal rateBig = getRateTable(index);
            this.getModel().setValue("localrate", rateBig, index);
            this.getView().setVisible(true, KEY_AMOUNTFOR);
        } else {
            this.getModel().setValue("localrate", new BigDecimal("1"), index);
            if (isAllCurrOriEqeLoc()) {
                this.getView().setVisible(false, KEY_AMOUNTFOR);
            } else {
                this.getView().setVisible(true, KEY_AMOUNTFOR);
            }
        }

    }

    /**
     * 根据账簿汇率表获取原币对本位币的汇率
     */
    private BigDecimal getRateTable(int index) {
        // With no book, a message is shown and the rate is 0, which dealLink treats as a reason
        // not to link. Missing table or currency ids are passed as 0, and the date comes from
        // bizdate.
        DynamicObject book = (DynamicObject) this.getModel().getValue(KEY_BOOK);
        if (book == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("核算组织所在核算体系中的账簿不能为空！", "TemplateVoucherEdit_14",
                            "fi-gl-formplugin", new Object[0]));
            // 核算组织所在核算体系中的账簿不能为空
            return new BigDecimal("0");
        }
        // 汇率表
        DynamicObject exrateTable = book.getDynamicObject("exratetable");
        // 原币
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue(KEY_CURRENCY, index);
        // 本位币
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exrateTable == null ? 0L : exrateTable.getLong("id"),
                oriCur == null ? 0L : oriCur.getLong("id"), curLoc == null ? 0L : curLoc.getLong("id"),
                (Date) this.getModel().getValue("bizdate"));

        return rate;
    }

    /**
     * 首次点击分录时汇总现金类、损益类科目的金额及已分配金额
     */
    private void dealCFTotal() {
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        // The totals are built once per counter reset: the cashAcctCount key is absent after
        // create, copy or a first load.
        String cashAcctCount = cache.get("cashAcctCount");

        if (cashAcctCount == null) {
            // The counters are written as "0" before the loop and replaced with the real counts
            // after it.
            cache.put("cashAcctCount", "0");
            cache.put("plAcctCount", "0");
            BigDecimal cashtotalamt = BigDecimal.ZERO;
            BigDecimal pltotalamt = BigDecimal.ZERO;
            BigDecimal cashtotalused = BigDecimal.ZERO;
            BigDecimal pltotalused = BigDecimal.ZERO;
            DynamicObjectCollection entry = model.getEntryEntity(E_K);
            int cashCount = 0;
            int plCount = 0;
            Map<Long, Boolean> plAcctMap = new HashMap<>();
            for (DynamicObject item : entry) {
                DynamicObject account = item.getDynamicObject(KEY_ACCOUNT);
                if (account == null) {
                    continue;
                }
                // Cash rows add debit minus credit to the cash total and skip the other checks, so
                // their cash flow amounts do not count as used.
                if (GLUtil.isCashAcct(account)) {
                    cashCount++;
                    BigDecimal drLoc = item.getBigDecimal(KEY_DRLOC);
                    BigDecimal crLoc = item.getBigDecimal(KEY_CRLOC);
                    cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
                    continue;
                }

                DynamicObject maincf = item.getDynamicObject("maincfitem");
                if (maincf != null) {
                    BigDecimal maincfamt = item.getBigDecimal("maincfamount");
                    // Used cash sums each non-cash row's main amount, subtracted when the item
                    // direction is "o". Every non-cash row's supplementary amount is added to the
                    // used profit-and-loss amount.
                    if ("o".equals(maincf.getString("direction"))) {
                        cashtotalused = cashtotalused.subtract(maincfamt);
                    } else {
                        cashtotalused = cashtotalused.add(maincfamt);
                    }
                }
                BigDecimal suppcfamt = item.getBigDecimal("suppcfamount");
                pltotalused = pltotalused.add(suppcfamt);

                // 按科目缓存是否损益类科目
                boolean isPLAcct = false;
                long id = account.getLong("id");
                if (plAcctMap.get(id) == null) {
                    isPLAcct = GLUtil.isPLAcct(account);
                    plAcctMap.put(id, isPLAcct);
                } else {
                    isPLAcct = plAcctMap.get(id);
                }

                if (isPLAcct) {
                    plCount++;
                    // 如果为损益类科目
                    BigDecimal drLoc = item.getBigDecimal(KEY_DRLOC);
                    BigDecimal crLoc = item.getBigDecimal(KEY_CRLOC);
                    pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
                }
            }
            cache.put("cashAcctCount", String.valueOf(cashCount));
            cache.put("plAcctCount", String.valueOf(plCount));
            // Example: a cash row with debit 100 and a non-cash row with main amount 100 in a
            // direction other than "o" give cashtotal 100 and cashunused 0. Zero totals store 0 in
            // both fields.
            if (cashtotalamt.compareTo(BigDecimal.ZERO) != 0) {
                model.setValue("cashtotal", cashtotalamt);
                model.setValue("cashunused", cashtotalamt.subtract(cashtotalused));
            } else {
                model.setValue("cashtotal", 0);
                model.setValue("cashunused", 0);
            }
            if (pltotalamt.compareTo(BigDecimal.ZERO) != 0) {
                model.setValue("pltotal", pltotalamt);
                model.setValue("plunused", pltotalamt.subtract(pltotalused));
            } else {
                model.setValue("pltotal", 0);
                model.setValue("plunused", 0);
            }
            // When both totals are zero and some row has a supplementary item, the adjustment key
            // is set; dealCashFlowPanel then shows that item read-only and the suppcf cases in
            // propertyChanged return early.
            if (cashtotalamt.compareTo(BigDecimal.ZERO) == 0 && pltotalamt.compareTo(BigDecimal.ZERO) == 0) {
                for (DynamicObject item : entry) {
                    DynamicObject suppcf = item.getDynamicObject("suppcfitem");
                    if (suppcf != null) {
                        cache.put("adjustment", STR_TRUE);
                        break;
                    }
                }
            }
        }
    }

    // 根据当前行科目显示或隐藏现金流量面板
    private void dealCashFlowPanel(RowClickEvent e) {
        int index = e.getRow();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();

        // A row index of -1 means no entry row was clicked, so every panel field is hidden without
        // being cleared.
        if (index == -1) {// 当前不在分录区域 ，隐藏全部
            view.setVisible(false, "maincf", "mcfassgrp", "maincfamt", "cashtotal", "cashunused", "suppcf",
                    "suppcfamt", "pltotal", "plunused");
            return;
        }

        DynamicObject account = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
        // Rows without an account, or with a budget-type account, get no cash flow panel; both
        // parts are hidden and cleared.
        if (account == null || AccountType.isBudgetType(account.getLong("accounttype_id"))) {
            hideCashFlow(true, true);
            return;
        }
        String cashAcctCount = cache.get("cashAcctCount");
        // When the grid has cash accounts, cash rows get no panel and the supplementary amount is
        // shown read-only.
        if (cashAcctCount != null && !cashAcctCount.equals("0")) {
            // 当前表体存在现金科目
            if (GLUtil.isCashAcct(account)) {
                hideCashFlow(true, true);
            } else {
                view.setEnable(false, "suppcfamt");
                DynamicObject maincf = (DynamicObject) model.getValue("maincfitem", index);
                // A profit-and-loss row whose main item is an operating activity shows only the
                // main part; otherwise both parts show, and suppcf is editable only once a main
                // item exists.
                if (GLUtil.isPLAcct(account)) {
                    // 损益科目，主表项目为经营活动时只显示主表项目，否则都显示
                    if (maincf != null && maincf.getBoolean("isdealactivity")) {
                        showCashFlow(true, false);
                        hideCashFlow(false, true);
                    } else {
                        showCashFlow(true, true);
                        if (maincf != null) {
                            view.setEnable(true, "suppcf");
                        } else {
                            view.setEnable(false, "suppcf");
                        }
                    }
                    return;
                }
                // 非损益科目，主表项目不是经营活动时只显示主表项目，否则都显示
                if (maincf != null && !maincf.getBoolean("isdealactivity")) {
                    showCashFlow(true, false);
                    hideCashFlow(false, true);
                } else {
                    showCashFlow(true, true);
                    if (maincf != null) {
                        view.setEnable(true, "suppcf");
                    } else {
                        view.setEnable(false, "suppcf");
                    }
                }
            }
            return;
        }
        // 当前表体不存在现金科目
        String plAcctCount = cache.get("plAcctCount");
        // Without cash accounts but with profit-and-loss accounts, profit-and-loss rows get no
        // panel, and other rows fill only the supplementary item.
        if (plAcctCount != null && !plAcctCount.equals("0")) {
            // 当前表体存在损益科目，损益科目不填写，其他科目只填写附表项目
            if (GLUtil.isPLAcct(account)) {
                hideCashFlow(true, true);
            } else {
                view.setEnable(true, "suppcf");
                showCashFlow(false, true);
                hideCashFlow(true, false);
            }
            return;
        }
        // 当前表体既无现金科目也无损益科目
        if (cache.get("adjustment") != null) {
            // 调整状态：只显示附表项目且不可编辑
            hideCashFlow(true, true);
            showCashFlow(false, true);
            view.setEnable(false, "suppcf", "suppcfamt");
        } else {
            // 全部隐藏
            hideCashFlow(true, true);
        }
    }

    /**
     * 多个面板隐藏，统一提取
     */
    private void hideCashFlow(boolean hideMain, boolean hideSupp) {
        // Hiding a part also removes its isShow key, so presetCashFlowItem stops filling it, and
        // clears the header item and amount fields for that part.
        if (hideMain) {
            getPageCache().remove("isShowMain");
            this.getView().setVisible(false, "maincf", "maincfamt", "cashtotal", "cashunused", "mcfassgrp");
            this.getModel().setValue("maincf", null);
            this.getModel().setValue("maincfamt", 0);
        }
        if (hideSupp) {
            getPageCache().remove("isShowSupp");
            this.getView().setVisible(false, "suppcf", "suppcfamt", "pltotal", "plunused");
            this.getModel().setValue("suppcf", null);
            this.getModel().setValue("suppcfamt", 0);
        }
    }

    private void showCashFlow(boolean showMain, boolean showSupp) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        // 无论怎么显隐，这一步都要

        cache.put("showCashFlow", STR_TRUE);
        if (showMain) {
            cache.put("isShowMain", STR_TRUE);
        } else {
            cache.remove("isShowMain");
        }
        if (showSupp) {
            cache.put("isShowSupp", STR_TRUE);
        } else {
            cache.remove("isShowSupp");
        }
        int index = model.getEntryCurrentRowIndex(E_K);

        if (showMain) {
            view.setVisible(true, "maincf", "maincfamt", "cashtotal", "cashunused", "mcfassgrp");
            // 填写了就能修改
            Object mainCfItem = getModel().getValue("maincfitem", index);
            // The main amount is editable only once the row has a main item.
            if (null == mainCfItem) {
                this.getView().setEnable(Boolean.FALSE, "maincfamt");
            } else {
                this.getView().setEnable(Boolean.TRUE, "maincfamt");
            }
            model.setValue("maincf", model.getValue("maincfitem", index));
            // The assist group value is read without a row index, while the other fields read the
            // current row.
            model.setValue("mcfassgrp", model.getValue("maincfassgrp"), index);
            model.setValue("maincfamt", model.getValue("maincfamount", index));

        } else {
            this.getView().setEnable(Boolean.FALSE, "maincfamt");
        }
        if (showSupp) {
            // Totals for profit and loss appear only in the state where no cash accounts and some
            // profit-and-loss accounts exist.
            if (this.isOnlySupp()) {
                view.setVisible(true, "suppcf", "suppcfamt", "pltotal", "plunused");
            } else {
                view.setVisible(true, "suppcf", "suppcfamt");
                view.setVisible(false, "pltotal", "plunused");
            }
            // 只显示附表项目时，显示附表金额
            if (!showMain) {
                view.setVisible(true, "suppcfamt");
            }
            model.setValue("suppcf", model.getValue("suppcfitem", index));
            model.setValue("suppcfamt", model.getValue("suppcfamount", index));
        }
        cache.remove("showCashFlow");

    }

    /**
     * 表体无现金科目且存在损益科目
     *
     * @return true 无现金科目且存在损益科目
     */
    private boolean isOnlySupp() {
        // True only when the cash count is missing or "0" and the profit-and-loss count is present
        // and not "0". Example: "0" and "2" give true.
        String cashAcctCount = this.getPageCache().get("cashAcctCount");
        String plAcctCount = this.getPageCache().get("plAcctCount");
        if ((cashAcctCount == null || "0".equals(cashAcctCount))
                && (plAcctCount != null && !"0".equals(plAcctCount))) {
            return true;
        }
        return false;
    }

    // 主表项目变化
    private void updateMainCFRef(ChangeData[] data, int index) {
        IDataModel model = getModel();
        DynamicObject newValue = (DynamicObject) data[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) data[0].getOldValue();
        // Clearing the main item zeroes its amount, switches the panel to the supplementary part
        // alone, and clears and disables the supplementary item.
        if (newValue == null) {
            model.setValue("maincfamt", 0, index);
            // 清空主表项目时只显示附表项目
            showCashFlow(false, true);
            model.setValue("suppcf", null, index);
            this.getView().setEnable(false, "suppcf");
        } else {
            this.getView().setEnable(true, "suppcf", "maincfamt");
            DynamicObject suppcf = (DynamicObject) model.getValue("suppcf");
            BigDecimal suppcfamt = BigDecimal.ZERO;
            if (oldValue == null) {
                BigDecimal maincfamt = BigDecimal.ZERO;
                BigDecimal cof = BigDecimal.ONE;
                // On a first choice the main amount is (credit minus debit) times -1 for direction
                // "o", else times 1. Example: credit 300, debit 0 and direction "o" give -300.
                if ("o".equals(newValue.getString("direction"))) {
                    cof = cof.negate();
                }
                BigDecimal crLoc = (BigDecimal) model.getValue(KEY_CRLOC, index);
                BigDecimal drLoc = (BigDecimal) model.getValue(KEY_DRLOC, index);
                maincfamt = crLoc.subtract(drLoc).multiply(cof);
                DynamicObject account = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
                // Profit-and-loss rows hide the supplementary part for operating-activity items
                // and otherwise take debit minus credit; other non-cash rows hide it for items
                // that are not operating activities and otherwise take credit plus debit.
                if (GLUtil.isPLAcct(account)) {
                    if (newValue.getBoolean("isdealactivity")) {
                        hideCashFlow(false, true);
                    } else {
                        if (suppcf != null) {
                            suppcfamt = drLoc.subtract(crLoc);
                        }
                    }
                } else if (!GLUtil.isCashAcct(account)) {
                    // 其它
                    if (!newValue.getBoolean("isdealactivity")) {
                        hideCashFlow(false, true);
                    } else {
                        if (suppcf != null) {
                            suppcfamt = crLoc.add(drLoc);
                        }
                    }
                }
                model.setValue("maincfamt", maincfamt);
                if (suppcfamt.signum() != 0) {
                    model.setValue("suppcfamt", suppcfamt);
                }
            } else {
                // When the direction changes, cashunused gains twice the main amount, negated
                // first if the new direction is "i", and the main amount flips sign. Example:
                // amount 50, old "i" and new "o" add 100 and give -50.
                if (!oldValue.getString("direction").equals(newValue.getString("direction"))) {
                    BigDecimal oldMainCFAmt = (BigDecimal) model.getValue("maincfamt");
                    if ("i".equals(newValue.getString("direction"))) {
                        oldMainCFAmt = oldMainCFAmt.negate();
                    }
                    BigDecimal oldUsed = (BigDecimal) model.getValue("cashunused");
                    oldUsed = oldUsed.add(BigDecimal.valueOf(2).multiply(oldMainCFAmt));
                    model.setValue("cashunused", oldUsed);
                    model.setValue("maincfamt", ((BigDecimal) model.getValue("maincfamt")).negate());
                }
                // After a replacement, the supplementary part follows the same activity rules as a
                // first choice but is shown or hidden without a new amount.
                DynamicObject account = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
                if (GLUtil.isPLAcct(account)) {
                    // 损益科目
                    if (newValue.getBoolean("isdealactivity")) {
                        hideCashFlow(false, true);
                    } else {
                        showCashFlow(false, true);
                    }
                } else if (!GLUtil.isCashAcct(account)) {
                    // 其它科目
                    if (!newValue.getBoolean("isdealactivity")) {
                        hideCashFlow(false, true);
                    } else {
                        showCashFlow(false, true);
                    }
                }
            }
        }
    }

    // 主表金额变化
    private void updateSuppFromMain(BigDecimal newValue, int index) {
        // 取反
        DynamicObject account = (DynamicObject) this.getModel().getValue(KEY_ACCOUNT, index);
        // Profit-and-loss rows get the negated main amount. Other rows copy it, negated when the
        // main item's direction is "o"; with no main item nothing changes.
        if (GLUtil.isPLAcct(account)) {
            getModel().setValue("suppcfamt", newValue.negate());
        } else {
            // 非损益科目，按主表项目方向同步
            DynamicObject maincf = (DynamicObject) this.getModel().getValue("maincf");
            if (maincf != null) {
                if ("o".equals(maincf.getString("direction"))) {
                    getModel().setValue("suppcfamt", newValue.negate());
                } else {
                    getModel().setValue("suppcfamt", newValue);
                }
            }
        }
    }

    // 现金流量金额变化时更新未分配金额
    private void changeCFUnused(ChangeData[] data, String key, int index) {
        // Only the difference between the new and the old amount is applied, with a null old value
        // counted as zero and a zero difference ignored.
        BigDecimal newValue = (BigDecimal) data[0].getNewValue();
        BigDecimal oldValue = (BigDecimal) data[0].getOldValue();
        if (oldValue == null) {
            oldValue = BigDecimal.ZERO;
        }
        BigDecimal balance = newValue.subtract(oldValue);
        if (balance.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal value = (BigDecimal) model.getValue(key);
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        switch (key) {
            case "cashunused":
                DynamicObject maincf = (DynamicObject) model.getValue("maincf");
                if (maincf == null) {
                    maincf = (DynamicObject) model.getValue("maincfitem", index);
                }
                if (maincf != null) {
                    // For cashunused, a direction "o" item adds the difference and any other item,
                    // or no item, subtracts it. Example: 0 to 80 with direction "i" turns
                    // cashunused 100 into 20.
                    if ("o".equals(maincf.getString("direction"))) {
                        value = value.subtract(balance.negate());
                    } else {
                        value = value.subtract(balance);
                    }
                } else {
                    value = value.subtract(balance);
                }
                break;
            case "plunused":
                // For plunused the difference is always subtracted; other keys leave the value
                // unchanged before it is written back.
                value = value.subtract(balance);
                break;
            default:
                break;
        }
        model.setValue(key, value);

    }

    /**
     * 附表项目变化时，更新附表金额
     */
    private void updateSuppCFRef(ChangeData[] data, int index) {
        IDataModel model = getModel();
        DynamicObject newValue = (DynamicObject) data[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) data[0].getOldValue();
        if (newValue == null) {
            model.setValue("suppcfamt", 0, index);
        } else {
            BigDecimal result = BigDecimal.ZERO;
            if (oldValue == null) {
                // A first choice in the supplementary-only state takes the row credit, or the
                // negated debit when the credit is zero. Example: debit 120 and credit 0 give
                // -120.
                if (isOnlySupp()) {
                    result = (BigDecimal) model.getValue(KEY_CRLOC, index);
                    if (result.abs().compareTo(BigDecimal.ZERO) == 0) {
                        result = ((BigDecimal) model.getValue(KEY_DRLOC, index)).negate();
                    }
                    model.setValue("suppcfamt", result, index);
                } else {
                    // In the other states the supplementary amount is derived from the main
                    // amount, and only when a main item is chosen.
                    if (model.getValue("maincf") != null) {
                        result = (BigDecimal) model.getValue("maincfamt", index);
                        updateSuppFromMain(result, index);
                    }
                }
            } else {
                if (model.getValue("maincf") != null) {
                    result = (BigDecimal) model.getValue("maincfamt", index);
                    updateSuppFromMain(result, index);
                }
            }
        }
    }

    // 科目变化时，更新科目计数、合计和待分配
    private void collectTotalAmt(ChangeData[] data) {
        
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        int index = data[0].getRowIndex();
        
        DynamicObject oldValue = (DynamicObject) data[0].getOldValue();
        DynamicObject newValue = (DynamicObject) data[0].getNewValue();
        
        boolean signChange = false;
        // Absent counters mean the totals were never built, so all rows' cash flow data is cleared
        // at the end.
        if (cache.get("cashAcctCount") == null && cache.get("plAcctCount") == null) {
            signChange = true;
        }
        if (GLUtil.isCashAcct(oldValue)) {
            // Leaving a cash account removes the row's amounts from the cash totals and lowers the
            // count. A count of zero shows an error and returns before any row is cleared.
            if (!GLUtil.isCashAcct(newValue) && cache.get("cashAcctCount") != null) {
                Integer count = Integer.valueOf(cache.get("cashAcctCount"));
                if (count == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("现金科目数合计异常！", "TemplateVoucherEdit_15", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                count--;
                if (count == 0) {
                    signChange = true;
                }
                accountChanged(false, true, false, index);
                cache.put("cashAcctCount", count.toString());
            }
        } else {
            // Entering a cash account adds the row's amounts, hides the panel for the row and
            // raises the count; a count that was zero triggers a clear of every row's cash flow
            // data.
            if (GLUtil.isCashAcct(newValue) && cache.get("cashAcctCount") != null) {
                Integer count = Integer.valueOf(cache.get("cashAcctCount"));
                if (count == 0) {
                    // 在无现金流科目行新增时 需要初始化
                    signChange = true;
                }
                accountChanged(true, true, false, index);
                hideCashFlow(true, true);
                count++;
                cache.put("cashAcctCount", count.toString());
            }
        }

        // Profit-and-loss changes follow the same pattern; a full clear is needed only when the
        // last such account leaves in the supplementary-only state.
        if (GLUtil.isPLAcct(oldValue)) {
            if (!GLUtil.isPLAcct(newValue) && cache.get("cashAcctCount") != null) {
                Integer count = Integer.valueOf(cache.get("plAcctCount"));
                if (count == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("损益科目数合计异常！", "TemplateVoucherEdit_16", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                count--;
                if (isOnlySupp() && count == 0) {
                    signChange = true;
                }

                accountChanged(false, false, true, index);

                cache.put("plAcctCount", count.toString());
            }
        } else {
            if (GLUtil.isPLAcct(newValue) && cache.get("cashAcctCount") != null) {
                Integer count = Integer.valueOf(cache.get("plAcctCount"));
                count++;
                cache.put("plAcctCount", count.toString());
                if (this.isOnlySupp()) {
                    hideCashFlow(true, true);
                }
                accountChanged(true, false, true, index);
            }
        }
        // 清空现金流数据：需要重新初始化时清空全部行，否则只清空当前变动行
        if (signChange) {
            for (int i = 0; i < model.getEntryRowCount(E_K); i++) {
                changeAcctReferInfo(model, i);
            }
        } else {
            changeAcctReferInfo(model, index);
        }
        
    }

    /**
     * Clears both item fields and zeroes both amount fields of one row.
     */
    private void changeAcctReferInfo(IDataModel model, int index) {
        model.setValue("maincfitem", null, index);
        model.setValue("maincfamount", 0, index);
        model.setValue("suppcfitem", null, index);
        model.setValue("suppcfamount", 0, index);
    }

    private void collectTotalAmt(ChangeData[] data, BigDecimal col) {
        IDataModel model = getModel();
        
        int index = data[0].getRowIndex();
        
        DynamicObject account = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
        if (account == null) {
            return;
        }
        
        BigDecimal oldValue = (BigDecimal) data[0].getOldValue();
        if (oldValue == null) {
            oldValue = BigDecimal.ZERO;
        }
        BigDecimal newValue = (BigDecimal) data[0].getNewValue();
        if (newValue == null) {
            newValue = BigDecimal.ZERO;
        }
        
        // The factor turns a debit or credit change into a signed change of debit minus credit.
        // Example: credit 0 to 200 with factor -1 gives -200.
        BigDecimal diff = newValue.subtract(oldValue).multiply(col);
        if (diff.signum() == 0) {
            return;
        }
        
        // The two checks are separate, so an account that is both cash and profit-and-loss updates
        // both totals; the totals must already hold values.
        if (GLUtil.isCashAcct(account)) {
            BigDecimal cashTotal = ((BigDecimal) model.getValue("cashtotal")).add(diff);
            BigDecimal cashunused = ((BigDecimal) model.getValue("cashunused")).add(diff);

            model.setValue("cashtotal", cashTotal);
            model.setValue("cashunused", cashunused);
        }

        if (GLUtil.isPLAcct(account)) {
            BigDecimal pltotal = ((BigDecimal) model.getValue("pltotal")).add(diff);
            BigDecimal plunused = ((BigDecimal) model.getValue("plunused")).add(diff);

            model.setValue("pltotal", pltotal);
            model.setValue("plunused", plunused);
        }
    }

    private void accountChanged(boolean isAdd, boolean isCash, boolean isPl, int index) {
        IDataModel model = getModel();
        BigDecimal cashtotal = (BigDecimal) model.getValue("cashtotal");
        BigDecimal cashunused = (BigDecimal) model.getValue("cashunused");
        BigDecimal pltotal = (BigDecimal) model.getValue("pltotal");
        BigDecimal plunused = (BigDecimal) model.getValue("plunused");

        BigDecimal dr = (BigDecimal) model.getValue(KEY_DRLOC, index);
        BigDecimal cr = (BigDecimal) model.getValue(KEY_CRLOC, index);

        if (isCash) {
            // Adding puts debit minus credit into the total and the unused amount; removing puts
            // credit minus debit. Example: removing a row with debit 40 from cashtotal 100 leaves
            // 60.
            if (isAdd) {
                cashtotal = cashtotal.add(dr).subtract(cr);
                cashunused = cashunused.add(dr).subtract(cr);

            } else {
                cashtotal = cashtotal.add(cr).subtract(dr);
                cashunused = cashunused.add(cr).subtract(dr);

            }
            model.setValue("cashtotal", cashtotal);
            model.setValue("cashunused", cashunused);

        }

        if (isPl) {
            if (isAdd) {
                pltotal = pltotal.add(dr).subtract(cr);
                plunused = plunused.add(dr).subtract(cr);

            } else {
                pltotal = pltotal.add(cr).subtract(dr);
                plunused = plunused.add(cr).subtract(dr);

            }
            model.setValue("pltotal", pltotal);
            model.setValue("plunused", plunused);
        }
    }

    /**
     * 当前行币别为空或等于本位币
     */
    private boolean isEqLocalCur(int rowInt) {
        // Same test as isCur_LEquCur: an empty currency or one equal to the local currency returns
        // true.
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) this.getModel().getValue(KEY_CURRENCY, rowInt);
        if (null == curreny) {
            return true;
        }
        if (curLoc != null && null != curreny && curLoc.getLong("id") == curreny.getLong("id")) {
            return true;
        }
        return false;
    }

    /**
     * 启用分录科目，币别默认为本位币
     */
    private void initCurrency(ChangeData[] data) {
        // A new account sets the row currency to the local currency; clearing the account leaves
        // the currency as it is.
        if (null != data && data.length > 0) {
            DynamicObject account = (DynamicObject) data[0].getNewValue();
            if (null == account) {
                return;
            }
            // 本位币
            DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
            long curLocId = curLoc.getLong("id");
            this.getModel().setValue(KEY_CURRENCY, curLocId, data[0].getRowIndex());
        }

    }

    /**
     * 根据树形界面传入的分组初始化核算组织和账簿
     */
    private void initOrgAndBooks() {
        // 树形界面传入的分组
        Object groupObj = this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
        // The tree passes the group either as a map or as JSON; its value entry holds the group
        // id. A group that cannot be loaded falls back to the request context org.
        Map<String, String> groupMap;
        if (groupObj instanceof Map) {
            groupMap = (Map<String, String>) groupObj;
        } else {
            groupMap = (Map<String, String>) SerializationUtils.fromJsonString(String.valueOf(groupObj), Map.class);
        }
        if (groupMap != null) {
            long groupId = Long.parseLong(groupMap.get("value"));
            DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "gl_templatevouchergroup");
            // 获取组织
            long orgId = 0L;
            if (null != group) {
                orgId = group.getLong("org_id");
            } else {
                orgId = RequestContext.get().getOrgId();
            }
            this.getModel().setValue("org", orgId);
            initBook();
        }
    }

    /**
     * 删除行时，去掉该行的预置数据
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

        // Only the first of the deleted rows is handled. If it has an account, the header main
        // item is cleared.
        int index = e.getRowIndexs()[0];
        IDataModel model = this.getModel();
        if (model.getValue(KEY_ACCOUNT, index) != null) {
            if (model.getValue("maincf") != null) {
                model.setValue("maincf", null);
            }
        }

        String presetMap = (String) this.getPageCache().get("presetmap");
        if (presetMap == null) {
            return;
        }
        // The preset record for that row index is removed so that the row is not treated as
        // already preset.
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(presetMap, Map.class);
        map.remove(String.valueOf(index));
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));

    }

    /**
     * 界面预置现金流量项目
     *
     * @param index    行索引
     * @param amtfield 借方或贷方金额字段
     */
    private void presetCashFlowItem(int index, String amtfield) {
        IPageCache cache = this.getPageCache();
        // Presets run only while some panel part is open.
        if (cache.get("isShowMain") == null && cache.get("isShowSupp") == null) {
            // 现金流面板都没打开
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject account = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
        if (account == null) {
            return;
        }
        // No preset is made when this row was already preset for the same account and amount side.
        if (!firstPreset(String.valueOf(index), account.getString("id"), amtfield)) {
            // 科目和借贷金额都没变
            return;
        }
        long orgId = ((DynamicObject) model.getValue("org")).getLong("id");

        DynamicObject assgrp = (DynamicObject) model.getValue(KEY_ASSGRP, index);
        long assgrpId = assgrp == null ? 0 : assgrp.getLong("id");
        Map<String, Long> presetCash = PresetCashItemUtil.getCashFlowItemIds(account, assgrpId, amtfield, orgId);
        // Both mainitem and suppitem keys must exist in the returned map, since they are unboxed
        // directly.
        long mainItemId = presetCash.get("mainitem");
        long suppItem = presetCash.get("suppitem");
        if (cache.get("isShowMain") != null) {
            // Each open part gets its preset item and then its isShow key is removed, so later
            // amount edits do not preset again until the panel opens anew.
            model.setValue("maincf", mainItemId);
            cache.remove("isShowMain");
        }
        if (cache.get("isShowSupp") != null) {
            model.setValue("suppcf", suppItem);
            cache.remove("isShowSupp");
        }
        // The record stores "accountId:amountField" under the row index for firstPreset to compare
        // later.
        cachePresetInfo(String.valueOf(index), account.getString("id"), amtfield);
    }

    private Boolean firstPreset(String index, String accountId, String amtField) {
        String presetMap = (String) this.getPageCache().get("presetmap");
        if (presetMap == null) {
            // 尚无预置记录
            return true;
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(presetMap, Map.class);

        if (map.get(index) == null) {
            // 说明该行新增的
            return true;
        }

        // Example: a record {"2":"1001:debitlocal"} gives false for row 2 with account 1001 and
        // field debitlocal, and true for creditlocal or any other account.
        String[] str = map.get(index).split(":");

        if (str[0].equals(accountId)) {
            // 还是原来的科目
            if (amtField.equals(str[1])) {
                // 借贷也没变
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Reads the JSON map from the page cache, or starts a new one, adds or replaces the row's
     * entry and writes the map back.
     */
    private void cachePresetInfo(String index, String accountId, String amtField) {
        String presetMap = (String) this.getPageCache().get("presetmap");
        Map<String, String> map = null;
        if (presetMap != null) {
            map = (Map<String, String>) SerializationUtils.fromJsonString(presetMap, Map.class);
            map.put(index, accountId + ":" + amtField);
        } else {
            map = new HashMap<>();
            map.put(index, accountId + ":" + amtField);
        }
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
    }

    /**
     * 科目变化 ，判断借贷金额有没有，有则预置现金流项目
     */
    private void presetAcoountChanged(DynamicObject account, int index) {
        BigDecimal dr = (BigDecimal) getModel().getValue(KEY_DRLOC, index);
        BigDecimal cr = (BigDecimal) getModel().getValue(KEY_CRLOC, index);

        // A non-zero debit picks debitlocal, otherwise creditlocal. Example: debit 0 and credit 80
        // give creditlocal. No amounts means no preset.
        if (dr.signum() == 0 && (cr == null || cr.signum() == 0)) {
            // 借贷金额都没有填写
            return;
        }
        String amtField = dr.signum() != 0 ? KEY_DRLOC : KEY_CRLOC;
        presetCashFlowItem(index, amtField);
    }

    /**
     * 借方本位币金额变化时联动原币金额
     *
     * @param data 修改值
     */
    private void changedDr(ChangeData[] data) {
        BigDecimal drLoc = (BigDecimal) data[0].getNewValue();
        int index = data[0].getRowIndex();
        // A non-zero debit copies the original amount into debitori and zeroes creditori.
        if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal drOri = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);
            this.getModel().setValue("debitori", drOri, index);
            this.getModel().setValue("creditori", BigDecimal.ZERO, index);
        }
        // 原币和系统本位币相等，汇率等于1
        if (isCur_LEquCur(index)) {
            BigDecimal crLoc = (BigDecimal) getModel().getValue(KEY_CRLOC, index);
            if ((drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) || crLoc == null
                    || crLoc.compareTo(BigDecimal.ZERO) == 0) {
                if (drLoc == null) {
                    return;
                }
                this.getModel().setValue("debitori", drLoc, index);
                this.getModel().setValue(KEY_AMOUNTFOR, drLoc, index);
            }
        }
    }

    /**
     * 贷方本位币金额变化时联动原币金额
     *
     * @param data 修改值
     */
    private void changedCr(ChangeData[] data) {
        BigDecimal crLoc = (BigDecimal) data[0].getNewValue();
        int index = data[0].getRowIndex();
        // A non-zero credit copies the original amount into creditori and zeroes debitori.
        if (crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal crOri = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);
            this.getModel().setValue("creditori", crOri, index);
            this.getModel().setValue("debitori", BigDecimal.ZERO, index);
        }
        // 原币和系统本位币相等，汇率等于1
        if (isCur_LEquCur(index)) {
            BigDecimal drLoc = (BigDecimal) getModel().getValue(KEY_DRLOC, index);
            if ((crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0) || (drLoc == null)
                    || drLoc.compareTo(BigDecimal.ZERO) == 0) {
                if (crLoc == null) {
                    return;
                }
                this.getModel().setValue("creditori", crLoc, index);
                this.getModel().setValue(KEY_AMOUNTFOR, crLoc, index);
            }
        }
    }

    /**
     * 原币金额变化时按汇率联动本位币金额
     *
     * @param data 修改值
     */
    private void changedAmountfor(ChangeData[] data) {
        // The new original amount is linked using the row's stored direction and rate.
        int index = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", index);
        BigDecimal amountfor = (BigDecimal) data[0].getNewValue();
        BigDecimal rate = (BigDecimal) this.getModel().getValue("localrate", index);
        dealLink(index, entrydc, amountfor, rate);
    }

    /**
     * 汇率变化时联动本位币金额
     *
     * @param data 修改值
     */
    private void changedRate(ChangeData[] data) {
        int index = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", index);
        BigDecimal amountfor = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);
        BigDecimal rate = (BigDecimal) data[0].getNewValue();
        dealLink(index, entrydc, amountfor, rate);
    }

    /**
     * 处理联动逻辑
     *
     * @param index    行索引
     * @param entrydc  借贷标志
     * @param amountfor 原币金额
     * @param rate    汇率
     *
     */
    private void dealLink(int index, String entrydc, BigDecimal amountfor, BigDecimal rate) {
        // The rate is compared with BigDecimal.equals, which also compares scale. Direction "1"
        // writes the debit side and clears the other; any other value writes the credit side.
        // Example: amount 100 and rate 6.5 on credit give creditlocal 650.
        if (rate.equals(BigDecimal.ZERO)) {
            // 汇率等于0时不进行联动
            return;
        }
        if ("1".equals(entrydc)) {
            // 借
            this.getModel().setValue("debitori", amountfor, index);
            this.getModel().setValue("creditori", null, index);
            this.getModel().setValue("debitlocal", amountfor.multiply(rate), index);
        } else {
            // 贷
            this.getModel().setValue("creditori", amountfor, index);
            this.getModel().setValue("debitori", null, index);
            this.getModel().setValue("creditlocal", amountfor.multiply(rate), index);
        }
    }

    /**
     * 获取凭证编辑视图代理
     *
     * @return 凭证编辑视图代理
     */
    private VoucherEditView getVoucherEditView() {
        // Created once per plugin from the view, model and page cache present at first use; it is
        // used to ask whether the template is a budget type.
        if (null == voucherEditView) {
            this.voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
        }
        return this.voucherEditView;
    }
}
