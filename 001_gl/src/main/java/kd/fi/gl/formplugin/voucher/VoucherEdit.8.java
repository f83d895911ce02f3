package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.QuantityAmountCalculator;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
		EntryGridBindDataListener {

    /**
     * Returns zero after a tip when the voucher has no book. A missing rate table, currency or
     * local currency is passed as id 0. The rate date is bizdate when rateBizdate() is true,
     * otherwise bookeddate.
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
        super.beforeDoOperation(args);
        IDataModel dataModel = this.getModel();
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            // Every FormOperate on this form is marked as an edit action, both in the operation
            // option and in VoucherOpOption, before the operation key is examined.
            formOp.getOption().setVariableValue("edit_action", Boolean.TRUE.toString());
            VoucherOpOption.setEditAction(Boolean.TRUE);
            String operateKey = formOp.getOperateKey();
            switch (operateKey) {
                case "save": {
                    // 保存前校验
                    if (dataModel.getValue("book") == null) {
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
                        // account change, not only the account field itself.
                        bizChangedProperties.forEach(x -> {
                            if (x.getName().startsWith("account")) {
                                isAccountChanged.set(true);
                            }
                        });
                        int seq = entry.getInt("seq");
                        if (isAccountChanged.get()) {
                            // The account id is recorded before the manual-entry check. A row
                            // rejected below is still checked for availability in the current
                            // organization.
                            seqAccountMap.put(seq, accountDynObj.getLong("id"));
                            // 校验科目是否受控
                            if (!accountDynObj.getBoolean("ismanual") && !"b".equals(this.getValueGetter().getSourceType())) {
                                entryErrorMsgList.add(String.format(
                                        ResManager.loadKDString("第%d行分录的科目%s不支持手工录入，请重新选择。",
                                                "VoucherEdit_59", "fi-gl-formplugin", new Object[0]),
                                        seq, accountDynObj.getString("number")));
                                continue;
                            }
                        }
                        // This throws instead of collecting a message, so one row with an assist
                        // group on a non-assist account aborts the save at once. Messages gathered
                        // for earlier rows are not shown.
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
                        // Only accounts changed in this edit are checked against the organization,
                        // account table and period. Unchanged rows are never re-queried.
                        Collection<Long> accountIds = seqAccountMap.values();
                        QFilter idFilter = new QFilter("id", "in", accountIds);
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
                    Optional<List<String>> checkResult = VoucherEditFlexValueChecker.check(this.getVoucherEditView());
                    checkResult.ifPresent(entryErrorMsgList::addAll);
                    if (!entryErrorMsgList.isEmpty()) {
                        // Save joins messages with ";" while submit joins them with no separator.
                        this.getView().showErrorNotification(String.join(";", entryErrorMsgList.toArray(new String[0])));
                        args.setCancel(true);
                    }
                    break;
                }
                case "submit": {
                    // The code-rule flag is set on every submit, including submits that are
                    // cancelled later.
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
                    // When the page cache flag is "yes", or the workflow assignment or ignorewarn
                    // variable is true, every later submit check is skipped. The flag is reset to
                    // "no" first, so the next submit validates again.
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
                    // The local currency precision rounds recomputed local amounts, and each row's
                    // own currency precision rounds recomputed original amounts.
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
                            long entryId = entry.getLong("id");
                            if (entryId > 0) {
                                changedEntryIdList.add(entryId);
                                if (account.getBoolean("accheck")) {
                                    changedAcEntryIdList.add(entryId);
                                }
                            }
                        }
                        // The original amount is debit plus credit, so a row carrying both sides
                        // is checked against their sum.
                        BigDecimal oriAmount = entry.getBigDecimal("creditori").add(entry.getBigDecimal("debitori"));
                        DynamicObject currency = entry.getDynamicObject("currency");
                        if (currency == null) {
                            this.getView().showTipNotification(String.format(
                                    ResManager.loadKDString("第%d行分录币别为空，请录入币别。",
                                            "VoucherEdit_35", "fi-gl-formplugin", new Object[0]),
                                    seq));
                            args.setCancel(true);
                            // This returns instead of breaking, so the first row without a
                            // currency ends the whole handler. Later rows, notice checks and
                            // collected warnings are not reached.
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
                                // The rate's scale is taken from its text after trailing zeros are
                                // stripped. For example, 6.8500 becomes "6.85", which gives 2
                                // decimal places, and 7 has no point, which gives 4. This scale is
                                // only used for the recomputed rates compared below.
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
                                BigDecimal calDeRate = rateCalculator.calRate(oriAmount, debitLoc, ratePer);

                                // 公式： 原币*汇率=本位币
                                if (oriAmount.signum() == 0 || localRate.signum() == 0
                                        || locAmount.compareTo(debitLoc) != 0 && locAmount.compareTo(creditLoc) != 0
                                        && calCreOri.compareTo(oriAmount) != 0 && calDeOri.compareTo(oriAmount) != 0
                                        && calCreRate.compareTo(localRate) != 0 && calDeRate.compareTo(localRate) != 0) {
                                    // The wording of the warning depends on the rate type's value.
                                    // The check itself is the same for both.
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
                        // The quantity times price check only runs when the ignoreqpaconsistent
                        // parameter is true and the row has a measure unit.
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
                        // The same filter, changed entry ids with checkstatus "1", is used for
                        // both the contact notice and the cash flow notice queries.
                        QFBuilder qfBuilder = new QFBuilder();
                        qfBuilder.add("voucherentry", "in", changedEntryIdList);
                        qfBuilder.add("checkstatus", "=", "1");
                        boolean existsAcCheckedNotice = QueryServiceHelper.exists("gl_acnotice", qfBuilder.toArray());
                        // A matching notice cancels the submit before the account availability and
                        // flex value checks run.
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
                    // Errors stop the submit before any warning confirm is shown, so warnings
                    // appear only when there are no errors.
                    if (!entryErrorMsgList.isEmpty()) {
                        this.getView().showErrorNotification(String.join("", entryErrorMsgList.toArray(new String[0])));
                        args.setCancel(true);
                        break;
                    }
                    // 汇率、数量*单价 警告
                    if (warningMsg.length() > 0) {
                        // Warnings do not block the submit outright. The current submit is
                        // cancelled, and the Yes/No reply comes back to this plugin under the key
                        // "submit".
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
                        this.getView().showTipNotification(ResManager.loadKDString("当前凭证数据已修改，请先提交。", "VoucherEdit_39", "fi-gl-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    break;
                case "copy":
                    // 如果是余额结转复制，则不允许复制
                    if (BalanceCarryOverUtils.isCarryOverVoucher(dataModel.getDataEntity())) {
                        this.getView().showTipNotification(ResManager.loadKDString("复制失败，余额结转的凭证不能进行复制操作。", "fi-gl-formplugin", "", new Object[0]));
                        args.setCancel(true);
                        break;
                    }
                    default:
                    break;
            }
        }
    }

	}
