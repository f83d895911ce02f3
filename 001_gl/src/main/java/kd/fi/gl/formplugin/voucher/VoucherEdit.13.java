package kd.fi.gl.formplugin.voucher;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.TemplateVoucherExtFieldMapper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AccountingType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.notice.NoticeTimeEnum;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.voucher.operate.VoucherImageView;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener {

    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

    /**
     * 调用凭证模板后设置相应的字段
     */
    private void addTemplate(long templatevchId)
    {
        // Boolean.parseBoolean returns false when the entry is missing, so an absent "localSet"
        // means false. It is read before the cache manager is released.
        boolean localSet = Boolean.parseBoolean((String) getPageCache().get("localSet"));
        getCacheManager().releaseCache();

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject v = BusinessDataServiceHelper.loadSingle(Long.valueOf(templatevchId), "gl_templatevoucher");

        // Existing entries are dropped, so the template rows start at index 0.
        model.deleteEntryData("entries");
        DynamicObjectCollection entries = v.getDynamicObjectCollection("voucherentity");
        // The template must have an org; its id is read directly.
        model.setValue("org", Long.valueOf(v.getDynamicObject("org").getLong("id")));
        model.setValue("attachment", v.get("attachment"));
        if (v.getDynamicObject("vouchertype") != null) {
            model.setValue("vouchertype", Long.valueOf(v.getDynamicObject("vouchertype").getLong("id")));
        }
        model.setValue("description", v.get("description"));

        TemplateVoucherExtFieldMapper extFieldMapper = new TemplateVoucherExtFieldMapper();
        // Reference fields are copied as their id; plain values are copied unchanged.
        extFieldMapper.getSameHeadFields().forEach(
                k -> model.setValue(k, v.get(k) instanceof DynamicObject ? v.getLong(k + ".id") : v.get(k)));

        // Rows are created between beginInit and endInit. The view refresh and rate type update
        // run only after endInit.
        model.beginInit();
        // Each addField declares one column. The row values built in the loop are positional, so
        // adding, removing or reordering a field here needs the same change there.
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
        
        // Throws when no account book exists for the current org and book type.
        List<String> commonAssistKeys = ComAssistTable.get(getOrgId(), getBookTypeId())
                .orElseThrow(() -> new KDBizException("account book doesn't exist"))
                .getAllCommonAssistKeys();
        commonAssistKeys.forEach(vs::addField);

        extFieldMapper.getSameEntryFields().forEach(vs::addField);

        // nocurrency stays true only if every account is "nocurrency", and isAc becomes true if
        // any account has accheck. An empty template leaves both columns groups hidden.
        boolean nocurrency = true;
        boolean isAc = false;
        // i is the index the row will receive in "entries" once it is created.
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
            // When cash flow design is not permitted, every row gets id 0 and zero amounts for
            // both cash flow items.
            if (CashFlowItemHelper.permitDesignCashflow(model)) {
                // With no main item, or a budget-type account, only a supplementary item can be
                // carried. Budget-type accounts never carry either item.
                if (mainCfItem == null || isBudgetType) {
                    if (null != suppCfItem && !isBudgetType) {
                        // With localSet, a lone supplementary item is kept only for P&L accounts.
                        // Without it, it is kept only for accounts that are neither cash nor P&L.
                        if ((localSet && isPLAccount) || (!localSet && !isCashAccount && !isPLAccount)) {
                            suppCfId = suppCfItem.getLong("id");
                            suppCfAmount = entry.getBigDecimal("suppcfamount");
                        }
                    }
                } else {
                    // With localSet, the main item is kept only for cash accounts. Without it, it
                    // is kept only for non-cash accounts. Otherwise both items stay at id 0 and
                    // amount zero.
                    if((localSet && isCashAccount) || (!localSet && !isCashAccount)) {
                        mainCfId = mainCfItem.getLong("id");
                        mainCfAmount = entry.getBigDecimal("maincfamount");
                        mainCfAssgrpId = entry.getLong("maincfassgrp.id");

                        boolean isDealactivity = mainCfItem.getBoolean("isdealactivity");

                        // With localSet, the supplementary item is kept only when the main item is
                        // a deal activity. Without it, the item is kept when exactly one of "P&L
                        // account" and "deal activity" holds. For example, a P&L account with a
                        // deal-activity main item drops it.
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
            // Values must follow the exact order of the addField calls above. The row needs the 20
            // fixed columns first, then the common assist keys, then the template entry fields.
            // The template's "amountfor" fills the "oriamount" column.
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
            // Business number and expire date are editable only for accounts with accheck.
            if (!entry.getBoolean("account.accheck")) {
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
        // These counts describe the replaced entries, so they are dropped before dealCFTotal runs.
        getPageCache().remove("cashAcctCount");
        getPageCache().remove("plAcctCount");
        getPageCache().remove("notCashNotPLCount");
        dealCFTotal();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        IDataModel model = getModel();
        // ispost must be non-null. The view button is enabled only while the voucher is posted.
        boolean ispost = ((Boolean) model.getValue("ispost")).booleanValue();
        getView().setEnable(Boolean.valueOf(ispost), new String[]{"bar_view1"});

        String name = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();

        // 设置预算相关控件的可见性
        getVoucherEditView().setBudgetVisiable();

        // A successful submit also runs the submit block further down.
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
            // Set once after the first save and never overwritten here.
            if (getPageCache().get("autosave") == null) {
                getPageCache().put("autosave", "true");
            }
            updateCheckBars((String) model.getValue("ischeck"), "C".equals(model.getValue("billstatus")));
            updateUserInfo("submitter", false);
            dapDeal();
        }
        if ((operationResult != null) && (operationResult.isSuccess())) {
            Long orgId = (Long) model.getValue(GLField.id_("org"));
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
                hideCashFlow(true, true, 0);
                getCacheManager().set("submitHideCashFlow", "true");
                // Clears the dirty flag raised by the refresh after submit.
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
                // The uncheck button returns after unposting only when ischeck is "c".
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
                // If any entry already has budget accounting type, the user confirms first. The
                // "generatebudget" callback id routes the answer back to this plugin.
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
        // A failed submit of a status-"A" voucher with ischeck "c" resets ischeck to "b".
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
            String[] urls = new VoucherImageView().showImage(getView(), getModel().getDataEntity().getPkValue());
            // A null or empty result shows a message; otherwise each URL opens separately.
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
                // Opens only the vouchers whose operation succeeded.
                List<Object> successPkIds = result.getSuccessPkIds();
                VoucherAgainst.openVoucher(getView(), successPkIds);
            }
        } else if ("comparevch".equals(name)) {
            showIsomerismVch();
        }
        // Reapplies the current tab's state after every operation except close.
        if (!name.equals("close")) {
            selectCurrenTab();
        }
    }

    /**
     * 设置凭证编号是否允许修改
     */
    private void setBillnoEnable() {
        DynamicObject voucherDO = this.getModel().getDataEntity();
        long orgId = voucherDO.getLong("org_id");
        CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
        // billno is disabled only when a code rule exists and forbids modification. It is never
        // re-enabled here.
        if (null != coderule && !coderule.getIsModifiable()) {
            this.getView().setEnable(false, "billno");
        }
    }

    /**
     * 显示当前页签
     *
     */
    private void selectCurrenTab() {
        Tab tab = this.getControl("itemtabap");
        String currentTab = tab.getCurrentTab();
        // Re-fires tabSelected for the tab already shown.
        TabSelectEvent tabSel = new TabSelectEvent(tab, currentTab);
        tabSelected(tabSel);
    }

    /**
     * 当前凭证的自动填充设置
     */
    private DynamicObject getAutoFillSetting() {
        return VoucherEditArgHelper.getAutoFillSetting(getModel());
    }

    /**
     * 当前凭证的参数设置
     */
    private DynamicObject getVoucherArgsSetting() {
        return VoucherEditArgHelper.getArgSettingDyn(getModel().getDataEntity());
    }

    /**
     * 自动填充
     */
    private void fieldAutoFill(int rowIndex) {
        // Every fill reads row curIndex - 1, so row 0 has nothing to copy from.
        if (rowIndex == 0) {
            return;
        }

        DynamicObject autoFillSetting = getAutoFillSetting();
        List<String> configFields = FieldAutoFill.getConfigFields();
        for (String field : configFields) {
            // Only fields switched on in the setting are filled. Fields without a case in the
            // switch are ignored.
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
        String voucherField = FieldAutoFill.getFieldMapping(field);

        // A business number is filled only when the row's account has accheck; a row without an
        // account is skipped.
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
        // Only a blank current value is filled, and only from a non-blank previous value.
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
            // For accounts limited to designated currencies, the previous row's currency is copied
            // only if it appears in the account's currency list. Other account currency settings
            // accept it as is. accountDyn is non-null here because non-account fields returned
            // earlier when it was null.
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
            // No rate is filled when the currency equals the local currency. Both values are read
            // without a row index.
            if (currency.getPkValue().equals(localCur.getPkValue())) {
                return;
            }
        }

        // 当前行已经填值了则不需要自动填充
        BigDecimal value = (BigDecimal) getModel().getValue(voucherField, curIndex);
        // A zero of any scale counts as empty, because compareTo ignores scale. So 0.00 is
        // overwritten, while 2.50 is kept.
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }

        // 上一条分录为空(或0)无法自动填充
        BigDecimal preValue = (BigDecimal) getModel().getValue(voucherField, curIndex - 1);
        // A null or zero previous value is not copied. A previous value of 2.5 over a current 0
        // becomes 2.5.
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
        String voucherField = FieldAutoFill.getFieldMapping(field);

        // An expire date is filled only when the row's account has accheck.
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

}
