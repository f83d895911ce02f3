/*
 * Lets a user set the cash-flow fields on the rows of a voucher's entries grid: the main cash-flow
 * item with its assist group and amount, and the supplementary cash-flow item with its amount.
 * After data binding, it classifies every row's account as cash, profit/loss or other, and sums
 * that up in an EntryContext. It stores that summary as JSON in the page cache, next to a
 * "localSet" flag, and uses them to hide fields and enable or disable them row by row. When
 * maincfitem or suppcfitem changes, it reads the cached context back, recomputes the dependent
 * amounts and assist group, and re-applies the row's editability. So afterBindData must have
 * filled the cache before any edit. Closing the form releases the voucher "modify" mutex, and a
 * successful save returns true to the parent view.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

public class CashFlowItemEditPlugin extends AbstractComAssistBillPlugin {

    private static final Log logger = LogFactory.getLog(CashFlowItemEditPlugin.class);

    /**
     * 分录行数告警阈值
     */
    private static final int COLLECTION_THRESHOLD = 800;

    /**
     * Page-cache key for the JSON form of EntryContext. afterBindData writes it and
     * propertyChanged reads it.
     */
    private static final String CACHE_KEY = "entryContext";

    /**
     * Page-cache key holding the text "true" or "false". Every reader uses Boolean.parseBoolean,
     * so an absent value counts as false.
     */
    private static final String LOCAL_SET = "localSet";

    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryCollection = getModel().getEntryEntity("entries");
        // 没有分录时直接返回
        if (CollectionUtils.isEmpty(entryCollection)) {
            return;
        }
        // 行数超限
        if (entryCollection.size() > COLLECTION_THRESHOLD) {
            logger.warn(String.format("设置现金流量分录行数超过限制行数!actualSize=%s,collectionThreshold=%s", entryCollection.size(), COLLECTION_THRESHOLD));
        }
        // 读取现金流本地设置参数
        DynamicObject voucher = getModel().getDataEntity();
        // The local-setting flag depends on the voucher's org_id and bookeddate. It decides the
        // sign of computed amounts and which editability rules apply.
        if (CashflowLocalSetUtil.isLocalSet(voucher.getLong("org_id"), voucher.getDate("bookeddate"))) {
            getPageCache().put(LOCAL_SET, "true");
        } else {
            getPageCache().put(LOCAL_SET, "false");
        }
        // 先遍历找出一些初始的变量
        EntryContext entryContext = buildEntryContext(voucher, entryCollection);
        getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(entryContext));
        // 设置字段初始化可见性
        setFieldsVisible(entryContext);
        // 设置字段初始化可编辑性
        setFieldsEditable(entryContext);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Adds a filter to the main item's selection list so that only leaf items are offered,
        // with isprefit false and direction other than "b". The filter is appended to the list's
        // existing filters, so they all apply together.
        BasedataEdit maincf = this.getView().getControl("maincfitem");
        if (maincf != null) {
            maincf.addBeforeF7SelectListener(evt -> {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                QFilter filter = new QFilter("isleaf", "=", "1")
                        .and(new QFilter("isprefit", "=", false))
                        .and(new QFilter("direction", "!=", "b"));
                filters.add(filter);
            });
        }

        // F7字段-非主要现金流项目过滤条件
        BasedataEdit suppcf = this.getView().getControl("suppcfitem");
        if (suppcf != null) {
            suppcf.addBeforeF7SelectListener(evt -> {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                QFilter filter = new QFilter("isleaf", "=", "1")
                        .and(new QFilter("isprefit", "=", false));
                filters.add(filter);
            });
        }
    }

    /**
     * Only changes to these two fields trigger the recalculation in propertyChanged; every other
     * property returns early.
     */
    private static final Set<String> PROPERTY_CHANGED_LISTENER = Sets.newHashSet("maincfitem", "suppcfitem");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!PROPERTY_CHANGED_LISTENER.contains(e.getProperty().getName())) {
            return;
        }
        // 从页面缓存解析分录上下文
        String cacheContext = getPageCache().get(CACHE_KEY);
        if (StringUtils.isBlank(cacheContext)) {
            this.getView().showTipNotification(ResManager.loadKDString("页面参数有误，请刷新后重试或联系管理员查看日志!", "CashFlowItemEditPlugin_0", "fi-gl-formplugin", new Object[0]));
            logger.warn("load entryContext from page cache return null！");
            return;
        }
        EntryContext entryContext = SerializationUtils.fromJsonString(cacheContext, EntryContext.class);
        // This is the only place propertyEdit is set true. It makes doSetFieldsEditable leave
        // maincfitem's enablement untouched, and makes isProfitLossAccount query the database
        // instead of reading the id list.
        entryContext.setPropertyEdit(true);
        boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));
        // 依次处理
        String changePropertyName = e.getProperty().getName();
        // A single change can cover several rows, and each row is handled on its own with its own
        // rowIndex.
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            // 新值为空时清空相关字段
            if (newValue == null) {
                invokeClearAction(changePropertyName, changeData);
            } else {
                invokeEditAction(changePropertyName, changeData, entryContext);
            }

            // 修改完了设置行是否可编辑
            DynamicObject rowData = getModel().getEntryRowEntity("entries", rowIndex);
            DynamicObject account = rowData.getDynamicObject("account");
            DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
            this.doSetFieldsEditable(rowIndex, account, mainCF, entryContext, localSet);
        }
    }

    /**
     * Picks the recompute routine by field name. The caller has already limited the name to the
     * two listened fields.
     */
    private void invokeEditAction(String changePropertyName, ChangeData changeData, EntryContext entryContext) {
        if ("maincfitem".equals(changePropertyName)) {
            doEditMainCF(changeData);
        } else if ("suppcfitem".equals(changePropertyName)) {
            doEditSuppCF(changeData, entryContext);
        }
    }

    /**
     * Picks the reset routine by field name, for a change whose new value is null.
     */
    private void invokeClearAction(String changePropertyName, ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        if ("maincfitem".equals(changePropertyName)) {
            doClearMainCF(rowIndex);
        } else if ("suppcfitem".equals(changePropertyName)) {
            doClearSuppCF(rowIndex);
        }
    }

    /**
     * Recomputes the row after a new main item is chosen. It resets the supplementary item and
     * amount, sets or clears the assist group, and derives maincfamount from the row's local
     * credit and debit. Example: credit 100, debit 30 gives 70. Direction "o" turns that into -70,
     * and local setting flips it back to 70.
     */
    private void doEditMainCF(ChangeData changeData) {
        boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));
        int rowIndex = changeData.getRowIndex();
        DynamicObject mainCF = (DynamicObject) changeData.getNewValue();
        // 修改主要现金流时将非主要现金流项目、非主要现金流金额字段置空
        this.getModel().setValue("suppcfitem", null, rowIndex);
        this.getModel().setValue("suppcfamount", 0, rowIndex);

        // 修改主要现金流字段，如果变更后的主要现金流关联了核算项目，则自动根据凭证分录中录入的辅助核算维度的录入值来关联辅助核算
        if (!mainCF.getBoolean("isassist")) {
            this.getModel().setValue("maincfassgrp", null, rowIndex);
        } else {
            this.autoSetAssgrp(changeData, rowIndex);
        }
        // 主要现金流金额取贷方减借方的净值，流出方向取反，本地设置时再取反
        DynamicObject rowData = this.getModel().getEntryRowEntity("entries", rowIndex);
        BigDecimal value = rowData.getBigDecimal("creditlocal")
                .subtract(rowData.getBigDecimal("debitlocal"));
        value = "o".equals(mainCF.getString("direction")) ? value.negate() : value;
        if (localSet) {
            value = value.negate();
        }
        this.getModel().setValue("maincfamount", value, rowIndex);
    }

    /**
     * Sets suppcfamount according to the row's account and its main item. If the combination
     * matches none of the three cases, it logs a warning and leaves suppcfamount unchanged.
     */
    private void doEditSuppCF(ChangeData changeData, EntryContext entryContext) {
        boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));
        int rowIndex = changeData.getRowIndex();

        // 取当前分录行的科目与主要现金流项目
        DynamicObject entryRow = this.getModel().getEntryRowEntity("entries", rowIndex);
        DynamicObject account = entryRow.getDynamicObject("account");
        DynamicObject mainCF = entryRow.getDynamicObject("maincfitem");
        boolean isProfitLossAccount = isProfitLossAccount(entryContext, account);
        boolean isDealActivity = isDealActivity(mainCF);
        boolean isNonDealActivity = isNonDealActivity(mainCF);
        // 主要现金流项目为空：非主要现金流项目金额=分录贷方减借方的净值（本地设置时取反）
        // 损益类科目且主要现金流项目为非经营活动：非主要现金流项目金额=分录借方减贷方的净值
        // 非损益类科目且主要现金流项目为经营活动：非主要现金流项目金额=主要现金流项目金额（流出方向取反）
        BigDecimal value;
        // Without a main item the amount is credit minus debit, negated under local setting.
        // Example: credit 40, debit 10 gives 30, or -30 when local setting applies.
        if (mainCF == null) {
            value = entryRow.getBigDecimal("creditlocal")
                    .subtract(entryRow.getBigDecimal("debitlocal"));
            if (localSet) {
                value = value.negate();
            }
        } else if (isProfitLossAccount && isNonDealActivity) {
            // Profit/loss account with a non-operating main item: debit minus credit, with no
            // local-setting flip. Example: debit 50, credit 20 gives 30.
            value = entryRow.getBigDecimal("debitlocal")
                    .subtract(entryRow.getBigDecimal("creditlocal"));
        } else if (!isProfitLossAccount && isDealActivity) {
            // Reads the maincfamount already stored on the row, so it follows whatever
            // doEditMainCF or the user last set. Example: 70 with direction "o" gives -70.
            BigDecimal mainCFAmount = entryRow.getBigDecimal("maincfamount");
            value = "o".equals(mainCF.getString("direction")) ? mainCFAmount.negate() : mainCFAmount;
        } else {
            logger.warn(String.format("科目与主表项目处于未知状态:isProfitLossAccount=%s,isDealActivity=%s,isNonDealActivity=%s", isProfitLossAccount, isDealActivity, isNonDealActivity));
            return;
        }
        // 判断完了，设置非主要现金流的金额就行
        this.getModel().setValue("suppcfamount", value, rowIndex);
    }

    /**
     * 主要现金流项目清空时，同时清空辅助核算、非主要现金流项目，并将主要、非主要现金流金额置为0
     *
     * @param rowIndex 分录行号
     */
    private void doClearMainCF(int rowIndex) {
        // Resets everything that depends on the main item: the assist group and supplementary item
        // become null and both amounts become 0.
        this.getModel().setValue("maincfassgrp", null, rowIndex);
        this.getModel().setValue("suppcfitem", null, rowIndex);
        this.getModel().setValue("maincfamount", 0, rowIndex);
        this.getModel().setValue("suppcfamount", 0, rowIndex);
    }

    /**
     * 非主要现金流项目清空时将非主要现金流金额置为0
     *
     * @param rowIndex 分录行号
     */
    private void doClearSuppCF(int rowIndex) {
        this.getModel().setValue("suppcfamount", 0, rowIndex);
    }

    /**
     * Scans every row once and records whether any account, or all accounts, fall into each
     * category. Rows with no account or a budget-type account are skipped. If every row is
     * skipped, allCashAccount and allNonCashAccount both stay true, so setFieldsVisible hides the
     * main-item fields.
     */
    private EntryContext buildEntryContext(DynamicObject voucher, DynamicObjectCollection entryCollection) {
        EntryContext context = new EntryContext();
        boolean isAllCashAccount = true;
        boolean isAllNonCashAccount = true;
        boolean isExistCashAccount = false;
        boolean isExistProfitLossAccount = false;
        // 普通的
        boolean isExistNotCashNotPLAccount = false;
        // The set drops duplicate account ids across rows, and it is copied into a list for the
        // context.
        Set<Long> plAccounts = new HashSet<>(8);

        for (DynamicObject rowData : entryCollection) {
            DynamicObject account = rowData.getDynamicObject("account");
            if (account == null || AccountType.isBudgetType(account.getLong("accounttype_id"))) {
                continue;
            }
            // 现金科目 损益类科目 普通科目
            boolean isCashAccount = isCashAccount(account);
            boolean isPLAccount = GLUtil.isPLAcct(account);
            boolean isNotCashNotPLAccount = !isCashAccount && !isPLAccount;
            // 计算结果
            isAllCashAccount &= isCashAccount;
            isAllNonCashAccount &= !isCashAccount;
            isExistCashAccount |= isCashAccount;
            isExistProfitLossAccount |= isPLAccount;
            isExistNotCashNotPLAccount |= isNotCashNotPLAccount;

            // 损益类科目集合
            if (isPLAccount) {
                plAccounts.add(account.getLong("id"));
            }
        }
        // 设置结果
        context.setExistCashAccount(isExistCashAccount);
        context.setAllCashAccount(isAllCashAccount);
        context.setAllNonCashAccount(isAllNonCashAccount);
        context.setExistProfitLossAccount(isExistProfitLossAccount);
        context.setExistNotCashNotPLAccount(isExistNotCashNotPLAccount);
        context.setProfitLossAccountList(new ArrayList<>(plAccounts));
        return context;
    }

    /**
     * Only hides fields and never makes them visible again. When a voucher has no mix of cash and
     * non-cash accounts, the main item cannot be used.
     */
    private void setFieldsVisible(EntryContext entryContext) {
        // 全部为现金科目或全部为非现金科目时，隐藏主要现金流相关字段
        if (entryContext.isAllCashAccount() || entryContext.isAllNonCashAccount()) {
            this.getView().setVisible(Boolean.FALSE, "maincfitem");
            this.getView().setVisible(Boolean.FALSE, "maincfassgrp");
            this.getView().setVisible(Boolean.FALSE, "maincfamount");
        }
    }

    /**
     * Applies the row editability rules to every entry row, using the local-setting flag read from
     * the page cache.
     */
    private void setFieldsEditable(EntryContext entryContext) {
        DynamicObjectCollection entryCollection = getModel().getEntryEntity("entries");
        // 判断系统参数类型
        boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));
        int size = entryCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject rowData = (DynamicObject) entryCollection.get(i);
            DynamicObject account = rowData.getDynamicObject("account");
            DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
            doSetFieldsEditable(i, account, mainCF, entryContext, localSet);
        }
    }

    /**
     * Enables or disables the five cash-flow fields of one row. Without local setting, the main
     * item is editable on a non-cash row when the voucher has a cash account. With local setting,
     * it is editable on a cash row when the voucher also has an ordinary or profit/loss account.
     * Example: a voucher with one bank row and one expense row, not local set, gets an editable
     * main item only on the expense row.
     */
    private void doSetFieldsEditable(int rowIndex, DynamicObject account, DynamicObject mainCF, EntryContext entryContext, boolean localSet) {
        Objects.requireNonNull(entryContext, "entryContext is null!");

        // 预算类科目的现金流字段全部不可编辑
        if (AccountType.isBudgetType(account.getLong("accounttype_id"))) {
            this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{
                    "maincfitem", "maincfassgrp", "maincfamount",
                    "suppcfitem", "suppcfamount"
            });
            return;
        }

        boolean isCashAccount = isCashAccount(account);
        boolean isProfitLossAccount = isProfitLossAccount(entryContext, account);
        boolean isDealActivity = isDealActivity(mainCF);
        boolean isNonDealActivity = isNonDealActivity(mainCF);
        // 主要现金流项目可编辑性
        boolean mainCFEditable =!localSet && !isCashAccount && entryContext.isExistCashAccount()
                || localSet && isCashAccount && (entryContext.isExistNotCashNotPLAccount() || entryContext.isExistProfitLossAccount());
        // 主要现金流辅助核算
        boolean mainAssgrpEditable = mainCF != null && mainCF.getBoolean("isassist");
        // 非主要现金流项目可编辑性
        boolean suppCFEditable =
                !localSet ?
                        // 非现金科目行：非损益类科目配经营活动或损益类科目配非经营活动，且存在现金科目
                        (!isCashAccount && (!isProfitLossAccount && isDealActivity || isProfitLossAccount && isNonDealActivity)) && entryContext.isExistCashAccount()
                                // 没有现金科目且存在损益类科目时的非损益类科目行
                                || !isProfitLossAccount && !entryContext.isExistCashAccount() && entryContext.isExistProfitLossAccount()
                        :
                        // 存在普通或损益类科目时的经营活动现金科目行，或存在现金或普通科目时的损益类科目行
                        ((entryContext.isExistNotCashNotPLAccount() || entryContext.isExistProfitLossAccount()) && isCashAccount && isDealActivity)
                                || ((entryContext.isExistCashAccount() || entryContext.isExistNotCashNotPLAccount()) && isProfitLossAccount);

        // During a property edit, maincfitem keeps the enablement set at bind time, so changing
        // the item does not lock the field being edited.
        if (! entryContext.isPropertyEdit()) {
            this.getView().setEnable(Boolean.valueOf(mainCFEditable), rowIndex, new String[]{"maincfitem"});
        }
        // The main amount stays disabled until a main item is chosen, even on rows where the main
        // item itself is editable.
        this.getView().setEnable(Boolean.valueOf(mainCFEditable && mainCF != null), rowIndex, new String[]{"maincfamount"});
        this.getView().setEnable(Boolean.valueOf(mainAssgrpEditable), rowIndex, new String[]{"maincfassgrp"});
        this.getView().setEnable(Boolean.valueOf(suppCFEditable), rowIndex, new String[]{"suppcfitem"});
        // The supplementary amount can be edited only on vouchers that have profit/loss accounts
        // but no cash account. Otherwise it stays disabled and is filled by doEditSuppCF.
        if (! entryContext.isExistCashAccount() && entryContext.isExistProfitLossAccount()) {
            this.getView().setEnable(Boolean.valueOf(suppCFEditable), rowIndex, new String[]{"suppcfamount"});
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"suppcfamount"});
        }
    }

    /**
     * A null account counts as non-cash, and any one of the three flags makes an account a cash
     * account.
     */
    private boolean isCashAccount(DynamicObject account) {
        // 现金、银行存款或现金等价物科目
        return account != null && (account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent"));
    }

    /**
     * Both this and isNonDealActivity return false for a null item, so a row without a main item
     * counts as neither kind of activity.
     */
    private boolean isDealActivity(DynamicObject mainCF) {
        return mainCF != null && mainCF.getBoolean("isdealactivity") ;
    }

    private boolean isNonDealActivity(DynamicObject mainCF) {
        return mainCF != null && ! mainCF.getBoolean("isdealactivity");
    }

    /**
     * Answers from the id list collected at bind time, or, during edits, by a bd_accountview
     * existence query with account type "4" on the account's primary key. If the voucher had no
     * profit/loss account at bind time, both paths return false without a query.
     */
    private boolean isProfitLossAccount(EntryContext entryContext, DynamicObject account) {
        // 当传入为空的时候默认false
        if (account == null) {
            return false;
        }
        // 属性变更后缓存中不含损益类科目集合，改为查询科目类型
        if (entryContext.isPropertyEdit() && entryContext.isExistProfitLossAccount()) {
            // Runs one database query per call, and doSetFieldsEditable and doEditSuppCF each call
            // this for a row.
            QFilter accountTypeFilter = new QFilter("accounttype.accounttype", "=", "4");
            QFilter accountIdFilter = new QFilter("id", "=", account.getPkValue());
            return QueryServiceHelper.exists("bd_accountview", new QFilter[]{accountTypeFilter, accountIdFilter});
        }
        // 存在损益类 且 容器包含该ID
        return entryContext.isExistProfitLossAccount() && entryContext.getProfitLossAccountList().contains(account.getLong("id"));
    }

    /**
     * Copies matching dimensions from the row's own assist group into a new assist group for the
     * main item. Each assist entry on the main item whose flexfield key appears in the row's
     * assgrp JSON may add one key to the map. If no key is added, maincfassgrp is left as it is.
     */
    private void autoSetAssgrp(ChangeData data, int index){
        if(data.getNewValue() != null){
            DynamicObject maincf = (DynamicObject)data.getNewValue();
            if(maincf.getBoolean("isassist")){
                DynamicObject assgrp = (DynamicObject)this.getModel().getValue("assgrp", index);
                if(assgrp != null){
                    Map<String ,Object> newValue = new LinkedHashMap<>();
                    String value = assgrp.getString("value");
                    // The row's assist group keeps its dimensions as a JSON object keyed by
                    // flexfield.
                    JSONObject valueJson = JSONObject.parseObject(value);

                    DynamicObjectCollection col = maincf.getDynamicObjectCollection("assistentry");
                    for(DynamicObject obj : col){
                        // Loads one bd_asstacttype record per assist entry on the main item.
                        DynamicObject asstType = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("asstypeid").getLong("id"), "bd_asstacttype");
                        String flexField = asstType.getString("flexfield");
                        //源单与现金流项目目标辅助核算项相同的处理
                        if(null != valueJson.get(flexField)){
                            // Values of value type "3", and entries whose isdetail is false, are
                            // copied without checking them against a value source.
                            if(asstType.getString("valuetype").equals("3") || !obj.getBoolean("isdetail")){
                                // fastjson parses small whole numbers as Integer, so they are
                                // widened to Long to match id values kept as Long elsewhere in the
                                // map.
                                if (valueJson.get(flexField) instanceof Integer) {
                                    newValue.put(flexField,
                                            Long.valueOf(valueJson.get(flexField).toString()));
                                } else {
                                    newValue.put(flexField,valueJson.get(flexField));
                                }
                                continue;
                            }
                            DynamicObject ass = asstType.getDynamicObject("valuesource");
                            if(null!=ass){
                                String num = ass.getString("number");

                                MainEntityType mainType = EntityMetadataCache.getDataEntityType(num);
                                // For organisation sources, the value is kept only if it is a leaf
                                // in bos_org_structure under the chosen tree type. For bos_org
                                // that tree type is the assist type's orgfunc id, or "15" when
                                // orgfunc is null, and for bos_adminorg it is "01".
                                if(num.equals("bos_org") || num.equals("bos_adminorg")){
                                    QFilter fid= new QFilter("org", "=", Long.parseLong(valueJson.get(flexField).toString()));
                                    QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                    if(num.equals("bos_org")){
                                        // 财务组织的业务单元对象
                                        DynamicObject orgfunc = asstType.getDynamicObject("orgfunc");
                                        String vt = "15";
                                        if(null!=orgfunc){
                                            vt =orgfunc.getString("id");
                                        }
                                        fid = fid.and(new QFilter("view.treetype","=",vt));
                                    }else{
                                        fid = fid.and(new QFilter("view.treetype","=","01"));
                                    }
                                    if(QueryServiceHelper.exists("bos_org_structure", new QFilter[]{fid,fisleaf})){
                                        newValue.put(flexField,Long.valueOf(valueJson.get(flexField).toString()));
                                    }
                                }else{
                                    // Other tree-shaped sources, meaning entities with parent and
                                    // aliased isleaf fields except bd_admindivision, keep the
                                    // value only if it is a leaf record. Sources that are not
                                    // tree-shaped keep the value as is.
                                    if(!num.equals("bd_admindivision") && mainType.getFields().containsKey("parent") && mainType.getFields().containsKey("isleaf") && StringUtils.isNotEmpty(mainType.getFields().get("isleaf").getAlias())){
                                        QFilter fid= new QFilter("id", "=", Long.valueOf(valueJson.get(flexField).toString()));
                                        QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                        if(QueryServiceHelper.exists(num, new QFilter[]{fid, fisleaf})){
                                            newValue.put(flexField,Long.valueOf(valueJson.get(flexField).toString()));
                                        }
                                        continue;
                                    }
                                    if (valueJson.get(flexField) instanceof Integer) {
                                        newValue.put(flexField,
                                                Long.valueOf(valueJson.get(flexField).toString()));
                                    } else {
                                        newValue.put(flexField, valueJson.get(flexField));
                                    }
                                }
                            }
                        }
                    }
                    if(!newValue.isEmpty()){
                        // Turns the collected flexfield-to-value map into an assist group id and
                        // writes it to maincfassgrp for this row.
                        long assgrpId = ReciprocalUtils.rebuildAssgrpId(newValue);
                        this.getModel().setValue("maincfassgrp", assgrpId, index);
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        MutexHelper.release("gl_voucher","modify",String.valueOf(getModel().getValue("id")));
    }

    /**
     * Summary of the voucher's accounts, built in afterBindData and stored as JSON in the page
     * cache. profitLossAccountList and propertyEdit are marked transient. isProfitLossAccount does
     * not read the list once propertyEdit is set, and propertyChanged sets propertyEdit itself
     * after reading the context back.
     */
    private static class EntryContext implements Serializable {
        /**
         * 是否存在损益类科目
         */
        private boolean existProfitLossAccount;
        /**
         * 是否存在现金科目
         */
        private boolean existCashAccount;
        /**
         * 是否全部为现金科目
         */
        private boolean allCashAccount;
        /**
         * 是否全部为非现金科目
         */
        private boolean allNonCashAccount;
        /**
         * 损益类科目
         */
        private transient List<Long> profitLossAccountList;
        /**
         * 属性变动
         */
        private transient boolean propertyEdit;
        /**
         * 是否存在非现金也非损益类科目
         */
        private boolean existNotCashNotPLAccount;

        public EntryContext() {
        }

        public boolean isExistProfitLossAccount() {
            return existProfitLossAccount;
        }

        public void setExistProfitLossAccount(boolean existProfitLossAccount) {
            this.existProfitLossAccount = existProfitLossAccount;
        }

        public boolean isExistCashAccount() {
            return existCashAccount;
        }

        public void setExistCashAccount(boolean existCashAccount) {
            this.existCashAccount = existCashAccount;
        }

        public boolean isAllCashAccount() {
            return allCashAccount;
        }

        public void setAllCashAccount(boolean allCashAccount) {
            this.allCashAccount = allCashAccount;
        }

        public boolean isAllNonCashAccount() {
            return allNonCashAccount;
        }

        public void setAllNonCashAccount(boolean allNonCashAccount) {
            this.allNonCashAccount = allNonCashAccount;
        }

        public List<Long> getProfitLossAccountList() {
            return profitLossAccountList;
        }

        public void setProfitLossAccountList(List<Long> profitLossAccountList) {
            this.profitLossAccountList = profitLossAccountList;
        }

        public boolean isPropertyEdit() {
            return propertyEdit;
        }

        public void setPropertyEdit(boolean propertyEdit) {
            this.propertyEdit = propertyEdit;
        }

        public boolean isExistNotCashNotPLAccount() {
            return existNotCashNotPLAccount;
        }

        public void setExistNotCashNotPLAccount(boolean existNotCashNotPLAccount) {
            this.existNotCashNotPLAccount = existNotCashNotPLAccount;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 向弹层单据返回数据
            this.getView().returnDataToParent(true);
        }
    }
}
