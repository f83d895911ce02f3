package kd.fi.gl.init;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.accsys.AccountInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * 初始化余额编辑插件
 *
 */
public class InitBalanceEdit extends AbstractBillPlugIn implements IBillWebApiPlugin {

    /**
     * Used only in afterImportData, to log a JSON parse failure before it is rethrown as a
     * business exception.
     */
    private static final Log LOG = LogFactory.getLog(InitBalanceEdit.class);
    /**
     * name常量
     */
    private static final String NUMBER = "number";

    /**
     * Prefix of the ThreadCache key for the account number map; getAccFromCache appends org id,
     * account table id and start period id, e.g. org 100, table 5, period 7 gives
     * "initbalance-import-org100_5_7".
     */
    private static final String CACHE_KEY_ORG = "initbalance-import-org";

    /**
     * Prefix of the ThreadCache key, followed by the account table id, that holds the table's
     * number for import error messages.
     */
    private static final String CACHE_KEY_AT = "initbalance-import-accounttable";

    /**
     * ThreadCache key of the map from account id to the loaded bd_accountview object kept by
     * getAcct.
     */
    private static final String ACCTKEY = "initbalacctkey";

    /**
     * ThreadCache key of the map from flex field to value source that getFlex builds once per
     * cache lifetime.
     */
    private static final String FLEXPROPERTY = "initbalance-import-flex";

    /**
     * ThreadCache key of the map from value source to the ids of its non-leaf records, filled
     * lazily by isNotLeafData.
     */
    private static final String PARENTDATA = "initbalance-import-parent";

    @Override
    public void registerListener(EventObject e) {

        // The account table id is read once here and captured by the listener below, so the
        // account picker filters on the value the model held at registration.
        BasedataEdit accEdit = this.getControl("account");
        Object at = this.getModel().getValue(GLField.id_("accounttable"));

        // Account picker: only leaf accounts of that table are listed and, when the book is not a
        // budget book, budget account types are excluded as well; without the book parameter only
        // the table and leaf filters apply.
        accEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

            QFilter atF = new QFilter("accounttable", "=", at);
            QFilter isLeaf = new QFilter("isleaf", "=", true);
            String bookInfoStr = (String) getView().getFormShowParameter().getCustomParam("accountBookInfo");
            if (null != bookInfoStr) {
                AccountBookInfo bookInfo = (AccountBookInfo) GLUtil.fromSerializedString(bookInfoStr);
                // 选择非预算账簿，过滤掉预算科目
                if (!bookInfo.isBudget()) {
                    qFilters.add(new QFilter("accounttype.accounttype", "not in", GLUtil.getBudgetTypes()));
                }
            }
            qFilters.add(atF);
            qFilters.add(isLeaf);
        });

        BasedataEdit measureUnit = this.getControl("measureunit");
        // Measure-unit picker: when an account with a unit group is selected, only units of that
        // group are offered; with no account, or a group id of 0, the list is unfiltered.
        measureUnit.addBeforeF7SelectListener(evt -> {
            DynamicObject account = (DynamicObject) this.getModel().getValue("account");
            if (account == null) {
                return;
            }
            long measureunitgroupid = account.getLong(GLField.join("measureunitgroup", "id"));

            if (measureunitgroupid != 0) {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("group", "=", measureunitgroupid));
            }
        });

        // Only when the book's account table has a common-assist table are the extra assist fields
        // adjusted and given their own picker listeners; the view is cast to BillView for that
        // registration.
        getCommonAssistTable().ifPresent(commonAssistTable -> {
            ComAssistTableService.modifyCommonAssistFields(commonAssistTable, getView());
            ComAssistTableService.registerF7Listener(commonAssistTable, (BillView) getView());
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // Only the first entry of the change set is read. A null new value returns at once, so
        // clearing a field neither clears the opposite side nor mirrors the clear to the paired
        // amount.
        Object value = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        if (value == null) {
            return;
        }
        // 变更了科目之后,如果科目是计量的,可以输入数量信息否则不能输入
        if ("account".equals(name)) {
            // A newly chosen account is styled in non-edit mode, so an account without a default
            // unit also clears the measure unit already on the form.
            long accId = ((DynamicObject) value).getLong("id");
            styleRefAccount(accId, false);
        }
        // 借方初始值、贷方初始值,互斥
        else if (name.startsWith("begindebit")) {
            // A zero amount returns here, before the mirroring code below, so typing 0 into a
            // debit field keeps both the credit side and the paired local/foreign field as they
            // were.
            if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            // clearCreditValue sets nulls, and those changes come back with a null value and stop
            // at the null check, so clearing does not cascade into further clears.
            this.clearCreditValue();
        }
        else if (name.startsWith("begincredit")) {
            if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            this.clearDebitValue();
        } else if (name.startsWith("$$")) {
            // Fields whose names start with "$$" are assist items; VoucherUtil fills related
            // assist values from the changed one.
            VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(), e.getChangeSet()[0].getNewValue(), name, model);
        }

        // Runs after the chain above, for any field name ending in "local", e.g. begindebitlocal
        // maps to begindebitfor. Copying takes place only when the record currency is the local
        // currency, since then both amounts must be equal.
        if (name.endsWith("local")) {
            DynamicObject curlocal = (DynamicObject) model.getValue("curlocal");
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            if (curlocal == null || currency == null) {
                return;
            }
            long curlocalId = curlocal.getLong("id");
            long currencyId = currency.getLong("id");
            if (curlocalId == currencyId) {
                // beginInit/endInit wrap the copy so that it does not raise propertyChanged on the
                // target field and bounce back; updateView then refreshes the control, which the
                // init-mode assignment does not do.
                model.beginInit();
                String forStr = name.replace("local", "for");
                model.setValue(forStr, value);
                model.endInit();
                this.getView().updateView(forStr);
            }
        }
        else if (name.endsWith("for")) {
            DynamicObject curlocal = (DynamicObject) model.getValue("curlocal");
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            if (curlocal == null || currency == null) {
                return;
            }
            long curlocalId = curlocal.getLong("id");
            long currencyId = currency.getLong("id");
            if (curlocalId == currencyId) {
                // Reverse direction, e.g. yearcreditfor maps to yearcreditlocal, under the same
                // equal-currency rule and init wrapping.
                String localStr = name.replace("for", "local");
                model.beginInit();
                model.setValue(localStr, value);
                model.endInit();
                this.getView().updateView(localStr);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Field changes from the common-assist table are applied again before each data binding so
        // that the bound controls match the modified fields.
        getCommonAssistTable().ifPresent(commonAssistTable ->
                ComAssistTableService.modifyCommonAssistFields(commonAssistTable, this.getView()));
    }

    private Optional<ComAssistTable> getCommonAssistTable() {
        String bookInfoStr = (String) getView().getFormShowParameter().getCustomParam("accountBookInfo");
        // Empty when the custom parameter is absent; otherwise the book is deserialized, its
        // account table id taken and the table looked up, and a null from ComAssistTable.get also
        // yields an empty Optional.
        return Optional.ofNullable(bookInfoStr).map(GLUtil::fromSerializedString)
                .map(AccountBookInfo.class::cast).map(AccountBookInfo::getAccountTableId).map(ComAssistTable::get);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // With common assists disabled the original entity type stays. Otherwise the import
        // handler may replace it; if it returned a different object that replacement is kept, and
        // only when it returned the original unchanged is the book's common-assist table used to
        // modify it.
        if (CommonAssistUtil.isCommonAssistEnabled()) {
            e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
            if (e.getOriginalEntityType() != e.getNewEntityType()) {
                return;
            }
            getCommonAssistTable().ifPresent(commonAssistTable ->
                    e.setNewEntityType((MainEntityType) ComAssistTableService.modifyEntityType(commonAssistTable, e.getOriginalEntityType())));
        }
    }

    /**
     * Field names cleared as a group when a nonzero credit amount is entered.
     */
    private final static String[] debits = { "begindebitlocal", "begindebitqty", "begindebitfor" };

    /**
     * 清空借方值
     */
    private void clearDebitValue() {
        IDataModel model = this.getModel();
        for (String credit : debits) {
            model.setValue(credit, null);
        }
    }

    /**
     * Field names cleared as a group when a nonzero debit amount is entered.
     */
    private final static String[] credits = { "begincreditqty", "begincreditlocal", "begincreditfor" };

    /**
     * 清空贷方值
     */
    private void clearCreditValue() {
        IDataModel model = this.getModel();
        for (String credit : credits) {
            model.setValue(credit, null);
        }
    }

    /**
     * 取消修改标志
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Resetting the changed flag lets the form close without an unsaved-changes prompt, even
        // after the code above has filled values.
        this.getModel().setDataChanged(false);
    }

    /**
     * 新建时设置参照值
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // Order matters: captions first, then the quantity, currency and assist controls are
        // hidden until an account is chosen, then the book values are set, which may also hide the
        // year tabs.
        this.setFieldName();
        // 隐藏部分字段
        this.hideField();

        this.setBookInfoRefValue();

        // 公共辅助核算项, 设置默认值
        getCommonAssistTable().ifPresent(commonAssistTable -> commonAssistTable.getBalancedCommonAssistKeys().forEach(comAssistKey -> {
            // Ids filtered on the parent list for this assist key; the first id becomes the
            // default, and an empty result leaves the field blank.
            List<Long> comAssistFilterIds = GLUtil.getCustomFilterIds(this.getView().getParentView(), comAssistKey + ".id");
            if (!CollectionUtils.isEmpty(comAssistFilterIds)) {
                this.getModel().setValue(comAssistKey, comAssistFilterIds.get(0));
            }
        }));
    }

    /**
     * 隐藏部分字段
     */
    private void hideField() {
        // These remain hidden until styleRefAccount shows them from the account's assist, quantity
        // and currency settings.
        this.getView().setVisible(false, "currency", "assgrp", "measureunit", "begindebitqty", "begincreditqty", "yeardebitqty", "yearcreditqty",
                "yearprofitdebitqty", "yearprofitcreditqty");
    }

    /**
     * 组织，账簿类型，会计期间，会计科目表等参照数据赋值
     */
    private void setBookInfoRefValue() {
        String bookInfoStr = (String) getView().getFormShowParameter().getCustomParam("accountBookInfo");
        // Without the book parameter nothing is filled in and the year tabs keep their layout
        // visibility.
        if (null != bookInfoStr) {
            AccountBookInfo bookInfo = (AccountBookInfo) GLUtil.fromSerializedString(bookInfoStr);
            IDataModel model = this.getModel();
            model.setValue("org", bookInfo.getOrgId());
            model.setValue("booktype", bookInfo.getBookTypeId());
            // The account table is the one valid at the book's start period, not at its current
            // period.
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getStartPeriodId());
            model.setValue("accounttable", acctTableId);
            model.setValue("curlocal", bookInfo.getBaseCurrencyId());
            // The record currency starts equal to the base currency, so local and foreign amounts
            // are mirrored by propertyChanged until another currency is chosen.
            model.setValue("currency", bookInfo.getBaseCurrencyId());
            model.setValue("period", bookInfo.getCurPeriodId());

            // 根据当前期间隐藏年初字段
            this.styleRefCurPeriod(bookInfo.getCurPeriodId());
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the save operation is intercepted. The page-cache flag "save" runs a two-pass
        // protocol: a flag other than "yes" triggers the duplicate check, and "yes" marks the
        // confirmed resave started by confirmCallBack.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();

            if (operateKey.equals("save")) {// 如果保存操作
                if (!"yes".equalsIgnoreCase((String) this.getPageCache().get("save"))) {

                    IDataModel model = getModel();

                    // 判断 组织，账簿类型，科目，币别，核算维度，计量单位 是否已经存在数据库中，已存在，提示
                    QFilter forg = new QFilter("org", "=", ((DynamicObject) model.getValue("org")).getLong("id"));
                    QFilter fbt = new QFilter("booktype", "=", ((DynamicObject) model.getValue("booktype")).getLong("id"));
                    // A missing account, assist group or measure unit is matched as id 0, so
                    // records that also lack it count as duplicates.
                    long facctId = model.getValue("account") == null ? 0 : ((DynamicObject) model.getValue("account")).getLong("id");
                    QFilter facct = new QFilter("account", "=", facctId);
                    Object currency = model.getValue("currency");
                    if (currency == null) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("币别不能为空。", "InitBalanceEdit_100", GLApp.instance.formpluginModule()));
                        return;
                    }
                    QFilter fcur = new QFilter("currency", "=", ((DynamicObject) currency).getLong("id"));
                    long fassgrpId = model.getValue("assgrp") == null ? 0 : ((DynamicObject) model.getValue("assgrp")).getLong("id");
                    QFilter fassgrp = new QFilter("assgrp", "=", fassgrpId);
                    long funitId = model.getValue("measureunit") == null ? 0 : ((DynamicObject) model.getValue("measureunit")).getLong("id");
                    QFilter funit = new QFilter("measureunit", "=", funitId);
                    QFilter fisDel = new QFilter("isdeleted", "=", "0");

                    // Each common assist adds a condition on its current value; an empty required
                    // assist filters on -1 and an empty optional one on 0. The filters returned by
                    // forg::and are discarded, so the conditions reach the query only through forg
                    // itself.
                    getCommonAssistTable().ifPresent(commonAssistTable -> commonAssistTable.getCommonAssists().stream().map(commonAssist -> {
                        DynamicObject value = (DynamicObject) getModel().getValue(commonAssist.key);
                        return new QFilter(commonAssist.key, "=", value != null ? value.getPkValue() : (commonAssist.isRequired ? -1 : 0));
                    }).forEach(forg::and));

                    // Only rows that are not deleted count; when one exists, the flag is set to
                    // "yes" before the dialog and this save is cancelled, so the actual save only
                    // happens through confirmCallBack.
                    if (QueryServiceHelper.exists("gl_initbalance", new QFilter[] { forg, fbt, facct, fcur, fassgrp, funit, fisDel })) {
                        this.getPageCache().put("save", "yes");
                        this.getView().showConfirm(ResManager.loadKDString("组织+科目+币别+核算维度+计量单位组合值已存在，是否覆盖？", "InitBalanceEdit_7", "fi-gl-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save", this));
                        args.setCancel(true);
                    }

                } else {
                    // Second pass after confirmation: the check is skipped and the flag reset to
                    // "no", so the next save is checked again.
                    this.getPageCache().put("save", "no");
                }
            }
        }
    }

    /**
     * 确认对话框
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equalsIgnoreCase("save")) {
            // A Yes result sets the flag so the next beforeDoOperation skips the duplicate check,
            // then runs save again with the variable "cover" set to "true" to ask the operation to
            // overwrite. Any other result resets the flag so a later save checks again.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put("save", "yes");
                OperateOption option = OperateOption.create();
                option.setVariableValue("cover", "true");// 覆盖
                this.getView().invokeOperation("save", option);
            } else {
                this.getPageCache().put("save", "no");
            }
        }
    }

    /**
     * 加载数据时，編輯形態的处理
     */
    @Override
    public void afterLoadData(EventObject e) {
        // A loaded record gets the same captions, period and account-driven styling as a new one,
        // in edit mode.
        this.editStyle();
    }

    /**
     * 编辑形态的处理
     */
    private void editStyle() {
        this.setFieldName();
        IBillModel m = (IBillModel) this.getModel();
        DynamicObject account = (DynamicObject) m.getValue("account");
        // 期间
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(((Long) m.getValue(GLField.id_("org"))).longValue(),
                ((Long) m.getValue(GLField.id_("booktype"))).longValue());
        if (null == accountBook) {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息", "InitBalanceEdit_0", "fi-gl-formplugin"));
        }
        // The stored period is replaced by the book's current period each time the record is
        // loaded.
        m.setValue("period", accountBook.getCurPeriodId());
        // 根据当前期间隐藏年初字段
        this.styleRefCurPeriod(accountBook.getCurPeriodId());

        // Edit mode keeps a loaded measure unit when the account has no default unit; the account
        // itself must be set on any loaded record.
        this.styleRefAccount(account.getLong("id"), true);
    }

    /**
     * 科目决定的操作 1.设定数量字段显示状态 2.设定辅助核算组 3.设定默认币别
     * @param accountId
     *            科目
     * @param isEdit
     *            是否编辑态处理
     */
    private void styleRefAccount(long accountId, boolean isEdit) {
        IBillModel model = (IBillModel) this.getModel();
        IFormView view = this.getView();

        // The full account is loaded because its assist, quantity, unit, currency and account type
        // settings all decide what follows.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview");
        // 辅助核算
        boolean isassist = account.getBoolean("isassist");
        this.getView().setVisible(isassist, "assgrp");
        // 存在计量单位的字段
        boolean isqty = account.getBoolean("isqty");
        this.getView().setVisible(isqty, "measureunit", "begindebitqty", "begincreditqty", "yeardebitqty", "yearcreditqty", "yearprofitdebitqty",
                "yearprofitcreditqty");

        // Quantity accounts: with no default unit, a new entry has its unit cleared while an
        // edited one keeps it, and the picker is limited to the account's unit group if it has
        // one. A default unit is always written, even in edit mode. Non-quantity accounts have the
        // unit cleared.
        if (isqty) {
            // 带出默认计量单位
            long measureUnitId = account.getLong(GLField.id_("measureunit"));
            if (measureUnitId == 0) {
                if (!isEdit) {
                    model.setValue("measureunit", null);
                }
                BasedataEdit measureUnit = this.getControl("measureunit");
                long measureunitgroupid = account.getLong(GLField.join("measureunitgroup", "id"));
                if (measureunitgroupid != 0) {
                    QFilter filter = new QFilter("group", "=", measureunitgroupid);
                    GlFormUtil.setF7ClickFilter(measureUnit, filter);
                }
            } else {
                model.setValue("measureunit", measureUnitId);
            }

        } else {
            model.setValue("measureunit", null);
        }

        // 根据科目币别类型，给币性
        String acctCurrency = account.getString("acctcurrency");
        // The local currency id must already be set, by setBookInfoRefValue or by the loaded
        // record.
        long curLocalId = (Long) model.getValue(GLField.id_("curlocal"));

        BasedataEdit currencyEdit = this.getControl("currency");
        this.getView().setVisible(!"nocurrency".equals(acctCurrency), "currency");
        // Designated currencies: the local currency is kept when it is one of them, otherwise the
        // first one, otherwise none; e.g. local 1 with designated [3, 1] gives 1, and with [3, 5]
        // gives 3. The picker is then limited to that list.
        if ("descurrency".equals(acctCurrency)) {
            DynamicObjectCollection currencyentry = account.getDynamicObjectCollection("currencyentry");
            List<Long> desCurs = new ArrayList<>();
            for (DynamicObject cur : currencyentry) {
                desCurs.add(cur.getLong(GLField.id("currency")));
            }
            if (desCurs.contains(curLocalId)) {
                model.setValue("currency", curLocalId);
            } else if (desCurs.size() > 0) {
                model.setValue("currency", desCurs.get(0));
            } else {
                model.setValue("currency", null);
            }
            GlFormUtil.setF7ClickFilter(currencyEdit, new QFilter("id", "in", desCurs));
        } else if ("nocurrency".equalsIgnoreCase(acctCurrency)) {
            // Accounts without foreign currency keep the currency hidden and fixed to the local
            // currency, so local and foreign amounts stay mirrored.
            model.setValue("currency", curLocalId);
        } else {// allcurrency
            // Any other setting allows all currencies and removes an earlier filter.
            GlFormUtil.setF7ClickFilter(currencyEdit, null);
        }

        // 根据科目类型，判断本年利润是否可用
        if ("4".equals(account.getString("accounttype.accounttype"))) {
            view.setVisible(true, "tabyearprofit");
        } else {
            view.setVisible(false, "tabyearprofit");
            // 不显示也不需要保存
            model.setValue("yearprofitdebitqty", null);
            model.setValue("yearprofitdebitfor", null);
            model.setValue("yearprofitdebitlocal", null);
            model.setValue("yearprofitcreditqty", null);
            model.setValue("yearprofitcreditfor", null);
            model.setValue("yearprofitcreditlocal", null);
        }
    }

    /**
     * 会计期间决定的操作 1.设定年初字段的显示状态
     */
    private void styleRefCurPeriod(long curPeriod) {
        IFormView view = this.getView();
        // Hides the year-to-date and year-profit tabs when the period number (the period id
        // modulo GLUtil.YEAR_PERIOD_L) is 1. The same hiding runs on new data and on load, so
        // both paths agree.
        if ((curPeriod % GLUtil.YEAR_PERIOD_L) == 1) {
            // Tabs are only hidden here, never shown again, so a later period leaves their
            // visibility to the layout and to styleRefAccount.
            view.setVisible(false, "tabyear", "tabyearprofit");
        }
    }

    /**
     * 项目名称
     */
    private void setFieldName() {

        // Captions are set in code for the opening, year and year-profit groups, with one resource
        // key reused per side and kind; the controls are expected to be TextEdit instances.
        TextEdit qty = this.getControl("begindebitqty");
        qty.setCaption(new LocaleString(ResManager.loadKDString("借方数量", "InitBalanceEdit_1", "fi-gl-formplugin")));
        qty = this.getControl("begincreditqty");
        qty.setCaption(new LocaleString(ResManager.loadKDString("贷方数量", "InitBalanceEdit_2", "fi-gl-formplugin")));
        qty = this.getControl("yeardebitqty");
        qty.setCaption(new LocaleString(ResManager.loadKDString("借方数量", "InitBalanceEdit_1", "fi-gl-formplugin")));
        qty = this.getControl("yearcreditqty");
        qty.setCaption(new LocaleString(ResManager.loadKDString("贷方数量", "InitBalanceEdit_2", "fi-gl-formplugin")));

        TextEdit edit = this.getControl("begindebitfor");
        edit.setCaption(new LocaleString(ResManager.loadKDString("借方原币", "InitBalanceEdit_3", "fi-gl-formplugin")));
        edit = this.getControl("begincreditfor");
        edit.setCaption(new LocaleString(ResManager.loadKDString("贷方原币", "InitBalanceEdit_4", "fi-gl-formplugin")));
        edit = this.getControl("begindebitlocal");
        edit.setCaption(new LocaleString(ResManager.loadKDString("借方本位币", "InitBalanceEdit_5", "fi-gl-formplugin")));
        edit = this.getControl("begincreditlocal");
        edit.setCaption(new LocaleString(ResManager.loadKDString("贷方本位币", "InitBalanceEdit_6", "fi-gl-formplugin")));
        edit = this.getControl("yeardebitfor");
        edit.setCaption(new LocaleString(ResManager.loadKDString("借方原币", "InitBalanceEdit_3", "fi-gl-formplugin")));
        edit = this.getControl("yeardebitlocal");
        edit.setCaption(new LocaleString(ResManager.loadKDString("借方本位币", "InitBalanceEdit_5", "fi-gl-formplugin")));
        edit = this.getControl("yearcreditfor");
        edit.setCaption(new LocaleString(ResManager.loadKDString("贷方原币", "InitBalanceEdit_4", "fi-gl-formplugin")));
        edit = this.getControl("yearcreditlocal");
        edit.setCaption(new LocaleString(ResManager.loadKDString("贷方本位币", "InitBalanceEdit_6", "fi-gl-formplugin")));

        qty = this.getControl("yearprofitdebitqty");
        qty.setCaption(new LocaleString(ResManager.loadKDString("借方数量", "InitBalanceEdit_1", "fi-gl-formplugin")));
        edit = this.getControl("yearprofitdebitfor");
        edit.setCaption(new LocaleString(ResManager.loadKDString("借方原币", "InitBalanceEdit_3", "fi-gl-formplugin")));
        edit = this.getControl("yearprofitdebitlocal");
        edit.setCaption(new LocaleString(ResManager.loadKDString("借方本位币", "InitBalanceEdit_5", "fi-gl-formplugin")));

        qty = this.getControl("yearprofitcreditqty");
        qty.setCaption(new LocaleString(ResManager.loadKDString("贷方数量", "InitBalanceEdit_2", "fi-gl-formplugin")));
        edit = this.getControl("yearprofitcreditfor");
        edit.setCaption(new LocaleString(ResManager.loadKDString("贷方原币", "InitBalanceEdit_4", "fi-gl-formplugin")));
        edit = this.getControl("yearprofitcreditlocal");
        edit.setCaption(new LocaleString(ResManager.loadKDString("贷方本位币", "InitBalanceEdit_6", "fi-gl-formplugin")));

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Each referenced field arrives as a map of import properties; org, book type and account
        // are required, and a missing one aborts the import with a specific message.
        Map<String, Object> data = e.getSourceData();
        @SuppressWarnings("unchecked")
        Map<String, String> orgMap = (Map<String, String>) data.get("org");
        if (orgMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入核算组织", "InitBalanceEdit_8", "fi-gl-formplugin"));
        }
        @SuppressWarnings("unchecked")
        Map<String, String> bookTypeMap = (Map<String, String>) data.get("booktype");
        if (bookTypeMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入账簿类型", "InitBalanceEdit_9", "fi-gl-formplugin"));
        }

        @SuppressWarnings("unchecked")
        Map<String, String> accountMap = (Map<String, String>) data.get("account");
        if (accountMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入科目", "InitBalanceEdit_10", "fi-gl-formplugin"));
        }

        // The numbers are trimmed before lookup and written back trimmed below, so surrounding
        // spaces in the file do not break matching.
        String orgNumber = orgMap.get(NUMBER).trim();
        String btNumber = bookTypeMap.get(NUMBER).trim();
        String accNumber = accountMap.get(NUMBER).trim();

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumber, btNumber);
        if (bookInfo == null) {
            throw new KDBizException(
                    String.format("%1$s%2$s%3$s%4$s%5$s", ResManager.loadKDString("组织:", "InitBalanceEdit_11", "fi-gl-formplugin"), orgNumber,
                            ResManager.loadKDString("，账簿类型:", "InitBalanceEdit_12", "fi-gl-formplugin"), btNumber,
                            ResManager.loadKDString("没有找到对应的会计账簿", "InitBalanceEdit_13", "fi-gl-formplugin")));
        }

        //检查账簿是否是实体账簿
        if (!bookInfo.isIsbizunit()) {
            throw new KDBizException(
                    String.format("%1$s%2$s%3$s%4$s%5$s", ResManager.loadKDString("组织:", "InitBalanceEdit_11", "fi-gl-formplugin"), orgNumber,
                            ResManager.loadKDString("，账簿类型:", "InitBalanceEdit_12", "fi-gl-formplugin"), btNumber,
                            ResManager.loadKDString(" 不是实体账簿，不允许导入", "InitBalanceEdit_22", "fi-gl-formplugin")));
        }

        //检查是否已经结束初始化
        if (bookInfo.isIsendinit()) {
            throw new KDBizException(
                    String.format("%1$s%2$s%3$s%4$s%5$s", ResManager.loadKDString("组织:", "InitBalanceEdit_11", "fi-gl-formplugin"), orgNumber,
                            ResManager.loadKDString("，账簿类型:", "InitBalanceEdit_12", "fi-gl-formplugin"), btNumber,
                            ResManager.loadKDString(" 已结束初始化，不允许导入", "InitBalanceEdit_20", "fi-gl-formplugin")));
        }

        long orgId = bookInfo.getOrgId();
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(), bookInfo.getBookTypeId(),
                bookInfo.getStartPeriodId());

        // The map holds every account in the table, which is built once per thread cache and
        // shared by all rows of the same org, table and start period.
        Map<String, Tuple2<Long, Boolean>> accMap = getAccFromCache(orgId, accountTableId, bookInfo.getStartPeriodId());
        Tuple2<Long, Boolean> idIsLeaf = accMap.get(accNumber);
        // 科目是明细
        if (idIsLeaf != null && idIsLeaf.t2) {
            // Replacing the number with the id makes the platform take the account by id, which
            // skips a second lookup by number.
            accountMap.remove(NUMBER);
            Long acctId = idIsLeaf.t1;
            accountMap.put("id", String.valueOf(acctId));
            orgMap.put(NUMBER, orgNumber);
            bookTypeMap.put(NUMBER, btNumber);
            // Common assists are checked only after the account has been accepted; a failing one
            // cancels the row rather than throwing.
            checkComAssistIsLeaf(e, bookInfo);
        } else {
            //查询科目表编码
            String atNumber = (String) ThreadCache.get(CACHE_KEY_AT + accountTableId, () -> {
                DynamicObject dyn = QueryServiceHelper.queryOne("bd_accounttable", NUMBER, new QFilter[] { new QFilter("id", "=", accountTableId) });
                return dyn == null ? "" : dyn.getString(NUMBER);
            });

            // An unknown number and a non-leaf account get different messages; both stop the
            // import of this row by throwing.
            if (idIsLeaf == null) {
                throw new KDBizException(
                        String.format("%1$s%2$s%3$s%4$s%5$s%6$s", ResManager.loadKDString("组织：", "InitBalanceEdit_11", "fi-gl-formplugin"), orgNumber,
                                ResManager.loadKDString(",科目表：", "InitBalanceEdit_14", "fi-gl-formplugin"), atNumber,
                                ResManager.loadKDString("没有找到对应的科目：", "InitBalanceEdit_15", "fi-gl-formplugin"), accNumber));
            }
            throw new KDBizException(
                    String.format("%1$s%2$s%3$s%4$s%5$s%6$s%7$s", ResManager.loadKDString("组织: ", "InitBalanceEdit_11", "fi-gl-formplugin"), orgNumber,
                            ResManager.loadKDString("，科目表: ", "InitBalanceEdit_14", "fi-gl-formplugin"), atNumber,
                            ResManager.loadKDString("，科目：", "InitBalanceEdit_16", "fi-gl-formplugin"), accNumber,
                            ResManager.loadKDString("不是明细科目", "InitBalanceEdit_17", "fi-gl-formplugin")));
        }

    }

    /**
     * Resolved assist ids keyed by value source, org id and number; 0 is stored for a miss, so a
     * bad number is queried only once per plugin instance.
     */
    private final Map<String, Long> treeComAssistNum2Id = new HashMap<>();
    /**
     * Tree-restriction filter per assist value source, built once from its entity metadata.
     */
    private final Map<String, QFilter> treeFilterCache = new HashMap<>();
    /**
     * Org data-range filter per value source plus org id (joined without a separator); a null
     * range becomes "1=1".
     */
    private final Map<String, QFilter> rangeFilterCache = new HashMap<>();

    private void checkComAssistIsLeaf(BeforeImportDataEventArgs e, AccountBookInfo bookInfo) {
        Map<String, Object> data = e.getSourceData();
        // Each common assist of the book's account table is checked in turn; assists with no data
        // in the row are skipped.
        ComAssistTable comAssistTable = ComAssistTable.get(bookInfo.getAccountTableId());
        comAssistTable.getCommonAssists().forEach(commonAssist -> {
            @SuppressWarnings("unchecked")
            Map<String, String> comAssistData = (Map<String, String>) data.get(commonAssist.key);
            if (comAssistData == null || comAssistData.isEmpty()) {
                return;
            }
            String number = comAssistData.get(NUMBER);
            // A missing number is searched as an empty number, which normally finds nothing and
            // cancels the row.
            number = number == null ? "" : number;

            QFilter treeFilter = treeFilterCache.computeIfAbsent(commonAssist.valueSource, source -> {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(commonAssist.valueSource);
                return ComAssistService.generateQFilter(commonAssist, dataEntityType);
            });
            // A filter that renders as "1 = 1" means no tree restriction for this source, so the
            // value is left to the normal import lookup.
            if ("1 = 1".equals(treeFilter.toString())) {
                return;
            }
            QFilter rangeFilter = rangeFilterCache.computeIfAbsent(commonAssist.valueSource + bookInfo.getOrgId(), key -> {
                QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter(commonAssist.valueSource, bookInfo.getOrgId());
                return dataFilter == null ? QFilter.of("1=1") : dataFilter;
            });
            // The number must match a record that passes both the tree filter and the org range.
            QFilter numFilter = new QFilter(NUMBER, "=", number).and(treeFilter).and(rangeFilter);

            String cacheKey = commonAssist.valueSource + "-" + bookInfo.getOrgId() + "-" + number;
            Long id = treeComAssistNum2Id.computeIfAbsent(cacheKey, key -> Optional
                    .ofNullable(BusinessDataServiceHelper.loadSingleFromCache(commonAssist.valueSource, "id", numFilter.toArray()))
                    .map(dyo -> dyo.getLong("id")).orElse(0L));
            // A missing match cancels the row with a message naming the number and the assist; a
            // match sets "importprop" to "id" so the platform takes the resolved id.
            if (id == 0) {
                e.setCancel(true);
                String cancelMsg = String.format(ResManager.loadKDString("编码为%1$s的%2$s数据不存在或者是非明细。", "InitBalanceEdit_21",
                        GLApp.instance.formpluginModule()), number, commonAssist.getName());
                e.setCancelMessages(-1, -1, Collections.singletonList(cancelMsg));
            } else {
                comAssistData.put("importprop", "id");
                comAssistData.put("id", id.toString());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private Map<String, Tuple2<Long, Boolean>> getAccFromCache(long orgId, long accountTableId, long startPeriod) {
        // Builds, once per cache key, a map from account number to id and leaf flag.
        return (Map<String, Tuple2<Long, Boolean>>) ThreadCache.get(CACHE_KEY_ORG + orgId + "_" + accountTableId + "_" + startPeriod, () -> {
            Map<String, Tuple2<Long, Boolean>> result = new HashMap<>();
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", startPeriod).toArray());

            // Accounts must be valid on the start period's end date, available to the org, in the
            // given table and enabled.
            QFilter dateFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
            dateFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            QFilter acctTable = new QFilter("accounttable", "=", accountTableId);
            QFilter enableF = new QFilter("enable", "=", true);
            DynamicObjectCollection accDyns = QueryServiceHelper.query("bd_accountview", "id,number,isleaf",
                    new QFilter[] { dateFilter, orgFilter, acctTable, enableF });
            for (DynamicObject accDyn : accDyns) {
                // If two rows share a number, the later row replaces the earlier one in the map.
                result.put(accDyn.getString(NUMBER), new Tuple2<>(accDyn.getLong("id"), accDyn.getBoolean("isleaf")));
            }

            return result;
        });
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel m = this.getModel();
        DynamicObject acct = (DynamicObject) m.getValue("account");
        // 查询
        DynamicObject act = getAcct(acct.getLong("id"));
        // 科目表
        m.setValue("accounttable", act.getDynamicObject("accounttable"));

        AccountInfo accountInfo = new AccountInfo(act);
        DynamicObject assgrp = (DynamicObject) m.getValue("assgrp");

        // The assist check applies only to assist accounts that have an assist group.
        if (accountInfo.isAssist() && Objects.nonNull(assgrp)) {
            try {
                // 核算维度
                Map<String, Object> json = JSONUtils.cast(assgrp.getString("value"), Map.class);
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    String flexField = entry.getKey();
                    // Only flex fields the account marks as leaf-only are checked, and only those
                    // getFlex knows a value source for.
                    if (Objects.nonNull(accountInfo.getFlexToIsLeaf().get(flexField)) && (boolean)accountInfo.getFlexToIsLeaf().get(flexField)) {
                        Map<String, String> flex = getFlex();
                        String valueSource = flex.get(flexField);
                        if (Objects.nonNull(valueSource)) {
                            // The id is parsed from the value's text, so it must be a plain
                            // number; a non-leaf id aborts the row with the dimension's display
                            // name.
                            boolean isnotleaf = isNotLeafData(valueSource, Long.parseLong(entry.getValue().toString()));
                            if (isnotleaf) {
                                throw new KDBizException(String.format("%1$s%2$s%3$s",
                                        ResManager.loadKDString("核算维度", "InitBalanceEdit_18", "fi-gl-formplugin"),
                                        accountInfo.getAssFlexToNameMap().get(flexField),
                                        ResManager.loadKDString("不能为非明细数据", "InitBalanceEdit_19", "fi-gl-formplugin")));
                            }
                        }

                    }

                }
            } catch (IOException ioException) {
                LOG.error(ioException.getMessage(), ioException);
                // A parse failure is logged and rethrown as a system error wrapping the original
                // exception.
                throw new KDBizException(ioException, BosErrorCode.systemError);
            }
        }

    }

    /**
     * 判断基础资料是否是非明细
     */
    @SuppressWarnings("unchecked")
    private boolean isNotLeafData(String valuesource, Long pkId) {
        // The first call creates the map, fills it for this source and stores it in ThreadCache;
        // later calls add missing sources to the same map object without putting it back.
        Map<String, Set<Long>> nonLeaf = (Map<String, Set<Long>>) ThreadCache.get(PARENTDATA);
        if (Objects.isNull(nonLeaf)) {
            nonLeaf= new HashMap<>(20);
            Set<Long> ids = getParentData(valuesource);
            nonLeaf.put(valuesource, ids);
            ThreadCache.put(PARENTDATA, nonLeaf);
            return ids.contains(pkId);
        }
        Set<Long> ids = nonLeaf.get(valuesource);
        if (Objects.isNull(ids)) {
            ids = getParentData(valuesource);
            nonLeaf.put(valuesource, ids);
            return ids.contains(pkId);
        }
        return ids.contains(pkId);
    }

    private Set<Long> getParentData(String valueSource) {
        // The value-source string is built by getFlex and selects one of four query forms.
        Set<Long> ids = new HashSet<>(100);
        QFilter fisleaf = new QFilter("isleaf", "=", false);
        // For "bos_org+15", the form getFlex builds when orgfunc is 0, substring(8) gives "15",
        // used as the structure view id; org_id of each non-leaf structure row is collected.
        if (valueSource.startsWith("bos_org")) {
            String view = valueSource.substring(8);
            QFilter fview = new QFilter("view", "=", Long.valueOf(view));
            Map<Object, DynamicObject> objs =
                    BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", new QFilter[] { fview, fisleaf });
            objs.values().stream().forEach(x -> ids.add(x.getLong("org_id")));
        } else if (valueSource.startsWith("bos_adminorg")) {
            // Administrative orgs always use structure view 1.
            QFilter fview = new QFilter("view", "=", 1L);
            Map<Object, DynamicObject> objs =
                    BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", new QFilter[] { fview, fisleaf });
            objs.values().stream().forEach(x -> ids.add(x.getLong("org_id")));
        } else if (valueSource.startsWith("bos_assistantdata_detail")) {
            // For assistant data the source is "bos_assistantdata_detail-" plus the type id, e.g.
            // "bos_assistantdata_detail-42" queries group 42 of that entity.
            String[] vs = valueSource.split("-");
            QFilter type = new QFilter("group", "=", Long.valueOf(vs[1]));
            Map<Object, DynamicObject> objs =
                    BusinessDataServiceHelper.loadFromCache(vs[0], "isleaf", new QFilter[] { fisleaf, type });
            objs.values().stream().forEach(x -> ids.add(x.getLong("id")));
        } else {
            // Any other tree base data is queried directly for records whose isleaf is false.
            Map<Object, DynamicObject> objs =
                    BusinessDataServiceHelper.loadFromCache(valueSource, "isleaf", new QFilter[] { fisleaf });
            objs.values().stream().forEach(x -> ids.add(x.getLong("id")));
        }
        return ids;
    }

    /**
     * 获取 核算维度
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getFlex() {
        // Built once per thread cache; a flex field absent from the result is not checked by
        // afterImportData.
        Map<String, String> flex = (Map<String, String>) ThreadCache.get(FLEXPROPERTY);
        if (Objects.isNull(flex)) {
            flex = new HashMap<>(20);
            // 获取核算维度
            DynamicObjectCollection col = QueryServiceHelper.query("bd_asstacttype", "flexfield,assistanttype,valuetype,valuesource,orgfunc",
                    new QFilter[] { new QFilter("flexid", "=", 2) });
            for (DynamicObject obj : col) {
                // 判断是否是 基础资料类
                String type = obj.getString("valuetype");
                String flexfield = obj.getString("flexfield");
                String valuesource = obj.getString("valuesource");
                if (type.equalsIgnoreCase("1")) {
                    // Administrative divisions are never checked.
                    if ("bd_admindivision".equals(valuesource)) {
                        continue;
                    }
                    // bos_org 需要传入 orgfunc
                    else if ("bos_org".equals(valuesource)) {
                        // The org function is appended after "+" and defaults to "15" when orgfunc
                        // is 0; getParentData reads it back from index 8.
                        String func = "15";
                        StringBuilder baseType = new StringBuilder(valuesource);
                        long orgfunc = obj.getLong("orgfunc");
                        if (orgfunc != 0) {
                            func = String.valueOf(orgfunc);
                        }
                        baseType.append("+").append(func);
                        flex.put(flexfield, baseType.toString());
                        continue;
                    }
                    else if ("bos_adminorg".equals(valuesource)) {
                        flex.put(flexfield, valuesource);
                        continue;
                    } else {
                        // 处理树形基础资料
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(valuesource);
                        DataEntityPropertyCollection properties = dataEntityType.getProperties();
                        // 属性名
                        Set<String> propSet = new HashSet<>();
                        for (IDataEntityProperty prop : properties) {
                            // Properties without an alias are left out of the set, so a tree
                            // property without one does not count.
                            if (prop.getAlias() != null) {
                                propSet.add(prop.getName());
                            }
                        }
                        // 判断是否是树形
                        if (propSet.contains("parent") && propSet.contains("isleaf")) {
                            flex.put(flexfield, valuesource);
                        }
                    }
                }
                // 辅助资料
                else {
                    if (type.equalsIgnoreCase("2")) {
                        String entity = "bos_assistantdata_detail";
                        // Assistant data sources carry their type id after "-", which
                        // getParentData splits off as the group.
                        flex.put(flexfield, entity + "-" + obj.getString("assistanttype"));
                    }
                }
            }
            // 添加到 缓存中
            ThreadCache.put(FLEXPROPERTY, flex);
        }
        return flex;
    }

    @SuppressWarnings("unchecked")
    private DynamicObject getAcct(long acctId) {
        // Accounts are memoized per id in ThreadCache; a null result is stored too and returned
        // again through containsKey.
        Map<Long, DynamicObject> acctMap = (Map<Long, DynamicObject>) ThreadCache.get(ACCTKEY);
        // 第一次进入
        if (acctMap == null) {
            acctMap = new HashMap<>(16);
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview");
            acctMap.put(acctId, acct);
            ThreadCache.put(ACCTKEY, acctMap);
            return acct;
        }
        if (acctMap.containsKey(acctId)) {
            return acctMap.get(acctId);
        }
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview");
        acctMap.put(acctId, acct);
        // The map is put back after each addition.
        ThreadCache.put(ACCTKEY, acctMap);
        return acct;

    }

}
