package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

/**
 * 摊销分录方案表单插件
 *
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    /**
     * This divisor turns the percentage ratios into fractions and is also the total that autofill
     * spreads.
     */
    private BigDecimal oneHundred = new BigDecimal(100);


    /**
     * 调整开始期间之后调整时间区间值，实现联动
     *
     */
    private void setDateRangeFilter(boolean isPropertyChanged){

        IDataModel model =this.getModel();
        DynamicObject dyStartPeriod = (DynamicObject) model.getValue("startperiod");

        String style = (String)model.getValue("amortstyle");
        DateRangeEdit dateRangeEdit = (DateRangeEdit)this.getView().getControl("daterange");


        //摊销方式为3时设置摊销期日期范围
        if("3".equals(style)){
            if (dyStartPeriod!=null){
                Date dateBegin =(Date)dyStartPeriod.getDate("begindate");
                Date dateEnd = (Date)dyStartPeriod.getDate("enddate");

                //最小日期为开始期间的起始日期
                dateRangeEdit.setMinDate(dateBegin);

                // The dates are copied only on a user change, so opening the form does not
                // overwrite stored begin and end dates.
                if(isPropertyChanged){
                    //将开始期间的起止日期填充到摊销期中
                    model.setValue("begindate", dateBegin);
                    model.setValue("enddate", dateEnd);
                }
            }

            //设置范围选择框为必录项
            dateRangeEdit.setMustInput(true);

        }else {
            // For any style other than "3" the range is optional, and its min date is left as it
            // was.
            dateRangeEdit.setMustInput(false);
        }

    }


    /**
     * 账号改变, 清空辅助核算录入页面的填写数据
     *
     * @param index
     *            摊销策略分录当前行
     * @param assgrpKey
     *            策略凭证辅助核算项列表标识
     */
    private void changedAcctClearAssist(int index, String assgrpKey, String rowIdKey) {
        IDataModel model = this.getModel();
        // 清空表格
        model.setValue(assgrpKey, "", index);

        String rowIdVal = (String)model.getValue(rowIdKey, index);

        QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
        // Dropping the page cache entry for this row id keeps the save writeback from writing the
        // cleared assist data back to gl_finalprocess_assgrp.
        this.getPageCache().remove(rowIdVal);
        QFilter fassgrpRow = new QFilter("assgrprow", "=", rowIdVal);


        //删除没用到的辅助核算中间表数据。
        DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
    }

    /**
     * 为分录中没有行标识的行生成行标识
     */
    private void setRowIdByChangAccount(String entryKey) {
        IDataModel model = this.getModel();
        DynamicObjectCollection coll = model.getEntryEntity(entryKey);
        String rowIdKey = "targetaccounts".equals(entryKey) ? "targetrowid" : "destrowid";
        // A manual counter supplies the row index because the for-each loop has none.
        int i = 0;
        for(DynamicObject row : coll) {
            String rowId = row.getString(rowIdKey);
            if(StringUtils.isBlank(rowId)) {
                model.setValue(rowIdKey, this.genRowId(), i);
            }
            i++;
        }
    }

    /**
     * 科目改变时按科目核算币别设置分录币别
     */
    private void initCurrency(PropertyChangedArgs e, String typeEntry) {
        IDataModel m = this.getModel();
        String currencyKey;
        if ("targetaccounts".equals(typeEntry)) {
            currencyKey = "targetcurrency";
        } else {
            currencyKey = "destcurrency";
        }
        // Only the first change item is read, and its row index decides which row gets the
        // currency.
        if (e.getChangeSet().length > 0) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject accoutDyn = (DynamicObject) changeData.getNewValue();
            // A cleared account leaves the row's currency unchanged.
            if (null == accoutDyn) {
                return;
            }
            long curId = (Long) m.getValue("currency_id");
            int index = e.getChangeSet()[0].getRowIndex();
            this.getView().setEnable(Boolean.TRUE, index, new String[] { "targetcurrency" });
            // 指定币别核算：方案币别在科目币别中则取方案币别，否则取科目第一个币别
            if ("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                // With specified-currency accounting the first currency entry is the fallback, so
                // an empty list cannot be resolved and stops the change.
                if (coll.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("该科目指定币别核算，但是币别分录为空，请检查科目数据", "VoucherAmortSchemeEdit_8", "fi-gl-formplugin", new Object[0]));
                }
                List<Long> ids = new ArrayList<>();
                for (DynamicObject dyn : coll) {
                    Long acctCur = dyn.getLong("currency_id");
                    ids.add(acctCur);
                }
                // The scheme currency is kept when the account allows it; otherwise the account's
                // first currency is used.
                if (ids.contains(curId)) {
                    m.setValue(currencyKey, curId, index);
                } else {
                    m.setValue(currencyKey, ids.get(0), index);
                }
            } else {
                m.setValue(currencyKey, curId, index);
            }
        }
    }

    private boolean isContainAcct(long acctId, int rowIndex, String entryKey, String acctKey) {
        // An id of 0 means no account is chosen, so there is nothing to compare.
        if (acctId == 0) {
            return false;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection acctColl = (DynamicObjectCollection) model.getEntryEntity(entryKey);

        // 当前分录中除当前行以外，其他分录行的所有科目id
        HashSet<Long> selectedAcctIds = new HashSet<>();
        for (int i = 0; i < acctColl.size(); i++) {
            // The row being edited is skipped so it never conflicts with its own previous value.
            if (i == rowIndex) {// 排除当前选择行
                continue;
            }
            long id = ((DynamicObject) acctColl.get(i)).getLong(acctKey + "_id");
            if (id != 0) {
                selectedAcctIds.add(id);
            }
        }

        // 当前选择的科目的所有父级是否已存在
        HashSet<Long> selectedLeafAcctIds = new HashSet<>();
        // 获取子科目
        GLUtil.getLeafIds(selectedAcctIds, selectedLeafAcctIds, false);

        // The leaf set of the other rows already holds the chosen account, so one of those rows is
        // its parent.
        if (selectedLeafAcctIds.contains(acctId)) {
            getView().showTipNotification(ResManager.loadKDString("已有该科目的父科目", "VoucherAmortSchemeEdit_9", "fi-gl-formplugin", new Object[0]));
            return true;
        }

        // 其他分录行的所有科目的子科目集合是否有当前选择
        HashSet<Long> currentAcctIds = new HashSet<>();
        currentAcctIds.add(acctId);

        HashSet<Long> currentLeafIds = new HashSet<>();
        // 获取子科目
        GLUtil.getLeafIds(currentAcctIds, currentLeafIds, false);

        // Here the check is reversed: another row's account lies under the chosen one.
        for (Long id : selectedAcctIds) {
            if (currentLeafIds.contains(id)) {
                getView().showTipNotification(ResManager.loadKDString("已有该科目的子科目", "VoucherAmortSchemeEdit_10", "fi-gl-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }


    /**
     * 转入策略摊销比例改变时同步修改与之关联的金额
     */
    private void policiesRatioChange(ChangeData changeData, String key, String entryKey) {

        //获取改变的数据
        BigDecimal newRatio = (BigDecimal) changeData.getNewValue();
        BigDecimal oldRatio = (BigDecimal) changeData.getOldValue();
        IDataModel model =this.getModel();
        int curIndex = changeData.getRowIndex();

        // The flag is cleared before the AMOUNT test below, so on the last row only the AMOUNT
        // type decides whether the ratio change is ignored.
        if (curIndex + 1 == model.getEntryRowCount("destaccounts")) {
            // 到最后一行时清除此字段
            this.putDestTypeCash(null);
        }


        // 当设置了转入策摊销分录类型为“金额”时，不响应摊销比例修改
        if (VoucherAmortConstant.DestType.AMOUNT.getValue().equals(this.getModel().getValue("desttype",curIndex))
                && !"true".equals(this.getDestTypeCash())) {
            return;
        }


        String amountKey ="";

        if (key.equals("destratio")) {
            amountKey = "destamount";
            policiesRatioDeal(curIndex, newRatio, oldRatio, key, amountKey, entryKey);

            int policiesIndex = model.getEntryCurrentRowIndex("policies");
            BigDecimal total = (BigDecimal) this.getModel().getValue("amount",policiesIndex);

            total = total != null ? total : BigDecimal.ZERO;

            // The ratio is rounded to 4 places before dividing, and the quotient keeps that scale.
            // For example, 12.345 becomes 12.3450, then 0.1235, so a total of 1000 gives 123.5000.
            model.setValue("destamount", total.multiply(newRatio.setScale(4, BigDecimal.ROUND_HALF_UP).divide(oneHundred, RoundingMode.HALF_UP)), curIndex);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不能识别的比例", "VoucherAmortSchemeEdit_13", "fi-gl-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate)args.getSource();

        if (args.getSource() != null && (args.getSource() instanceof Save || args.getSource() instanceof Submit)) {

            // 将辅助核算从缓存写回数据库
            IDataModel model = this.getModel();
            // This writeback runs before the confirmation and checkForSave below, so the
            // gl_finalprocess_assgrp rows are already rewritten even when the save is then
            // cancelled.
            List<DynamicObject> assgrpDynList = new ArrayList<>();
            List<String> cacheRowIdList = new ArrayList<>();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");

            String[] entrys = new String[] { "targetaccounts", "destaccounts" };

            for (String entry : entrys) {
                // The row id key is derived from the entry name: "targetaccounts" gives
                // "targetrowid" and "destaccounts" gives "destrowid". The page cache is keyed by
                // that row id.
                String rowIdKey = entry.replace("accounts", "rowid");
                DynamicObjectCollection destColl = (DynamicObjectCollection)model.getEntryEntity(entry);

                for (DynamicObject row : destColl) {
                    String rowIdVal = row.getString(rowIdKey);
                    String strObj = this.getPageCache().get(rowIdVal);
                    if (StringUtils.isBlank(strObj)) {
                        continue;
                    } else {
                        DynamicObject oldAssgrpDyn = GlFormUtil.fromDynamicString(strObj, entityType);
                        DynamicObject newExpDyn = this.newExpDyn(oldAssgrpDyn);
                        assgrpDynList.add(newExpDyn);
                        cacheRowIdList.add(rowIdVal);
                    }
                }
            }

            // 删除当前摊销策略下发生的辅助核算项：因数量和内容不确定
            if (!cacheRowIdList.isEmpty()) {

                // Old rows for the cached row ids are deleted before the rebuilt ones are saved.
                // Saving first would let this filter delete the rows just written.
                QFilter forg = new QFilter("org", "=", model.getValue("org_id"));
                QFilter fassgrpRow = new QFilter("assgrprow", "in", cacheRowIdList);
                //删除没用到的辅助核算中间表数据。
                DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
            }

            if (!assgrpDynList.isEmpty()) {
                SaveServiceHelper.save(entityType, assgrpDynList.toArray(new DynamicObject[0]));
            }

            //方案在当前期间已有策略时，保存前弹出确认提示
            if (!"yes".equalsIgnoreCase(this.getPageCache().get("save"))
                    && "2".equals(this.getModel().getValue("status").toString())) {
                long orgId = (Long) this.getModel().getValue("org_id");
                long bookTypeId = (Long) this.getModel().getValue("accountbooks_id");
                // If org or book is 0, neither the prompt nor checkForSave runs, and the operation
                // continues.
                if (orgId != 0L && bookTypeId != 0L) {
                    AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    long curPeriodId = bookDyn.getCurPeriodId();
                    boolean showCheck = false;
                    DynamicObjectCollection policies = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("policies");
                    for (final DynamicObject dyn : policies) {
                        long period = dyn.getLong("period.id");
                        if (curPeriodId == period) {
                            showCheck = true;
                            break;
                        }
                    }
                    if (showCheck) {
                        // Setting the flag to "yes" makes the next save take the else branch,
                        // which skips this prompt and runs checkForSave directly.
                        this.getPageCache().put("save", "yes");
                        this.getView().showConfirm(ResManager.loadKDString("该方案本期已生成凭证，确定继续保存方案？", "VoucherAmortSchemeEdit_71", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save"));
                        args.setCancel(true);
                        return;
                    } else {
                        checkForSave(args);
                        // The flag is reset to "no" so a later save shows the prompt again.
                        this.getPageCache().put("save", "no");
                    }
                }
            } else {
                checkForSave(args);
                this.getPageCache().put("save", "no");
            }
        }else if ("glcreatevoucher".equals(operate.getOperateKey())) {
            // Custom amortization needs a custompolicies row for the book's current period before
            // vouchers can be generated.
            if(AmortStyle.isCustome(getModel().getValue("amortstyle").toString())){
                AccountBookInfo bookInfo = getBookByOrg();
                Optional<DynamicObject> first = this.getModel().getEntryEntity("custompolicies").stream()
                        .filter(v -> v.getLong("cperiod_id") == bookInfo.getCurPeriodId())
                        .findFirst();
                if(!first.isPresent()){
                    getView().showTipNotification(ResManager.loadKDString("自定义摊销期间不包含会计账簿当前期间", "VoucherAmortSchemeEdit_19", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            //生成凭证之前进行未开启期间的校验
            IFormView view = this.getView();
            String billFormId = view.getEntityId();
            Object[] pkValues = new Object[]{getModel().getDataEntity().getPkValue()};
            Set<Long> openedPeriods = FPFormUtil.getGeneratePeriodByFinalProcessScheme(billFormId,pkValues);
            // Any period returned here blocks generation; the list is shown and the operation is
            // cancelled.
            if (openedPeriods.size() > 0) {
                FPFormUtil.showOpenedPeriodListOnFinalProcessView(view, openedPeriods, new CloseCallBack(this, "openedperiod-closecallback"));
                args.setCancel(Boolean.TRUE);
                return;
            }
        }else if("autofill".equals(operate.getOperateKey())) {
            IDataModel model = this.getModel();
            DynamicObjectCollection coll = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
            int count = coll.size();
            // 平均分配比例，最后一行补足差额
            BigDecimal ave = this.oneHundred.divide(new BigDecimal(count+""), 2, BigDecimal.ROUND_FLOOR);

            int i = 0;
            for(DynamicObject row : coll) {
                String rowId = row.getString("destrowid");
                if(StringUtils.isBlank(rowId)) {
                    model.setValue("destrowid", this.genRowId(), i);
                }

                if(i == count-1) {
                    BigDecimal lastAve = this.oneHundred.subtract(ave.multiply(new BigDecimal(count-1)));
                    model.setValue("destratio", lastAve, i);
                }else {
                    model.setValue("destratio", ave, i);
                }


                i++;
            }
        }
    }


    /**
     * 自定义检验部分提取
     */
    private boolean customAmortCheck(BeforeDoOperationEventArgs args){
        IDataModel model = this.getModel();
        //自定义摊销预处理
        customAmortPreHandle();
        //先做币别检查
        if(!checkCurrency(args)){
            return false;
        }
        //检查金额是否都填写了
        DynamicObjectCollection custompolicies = model.getEntryEntity("custompolicies");
        // A camount of exactly zero counts as not filled in, whatever its scale.
        if (custompolicies.stream().filter(v -> v.getBigDecimal("camount").compareTo(BigDecimal.ZERO) == 0).count() > 0) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊金额不能为空，请检查", "VoucherAmortSchemeEdit_20", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 校验自定义摊销期数与待摊销期数、已摊销期数之和是否一致
        BigDecimal periodNumberOngoing = (BigDecimal)model.getValue("planperiod");
        BigDecimal periodNumberDone = (BigDecimal)model.getValue("amortperiod");
        // The row count must equal planned plus already amortized periods. For example, 10 planned
        // and 2 done need 12 custompolicies rows.
        BigDecimal periodNumberInTotal = periodNumberOngoing.add(periodNumberDone);
        if (periodNumberInTotal.compareTo(new BigDecimal(String.valueOf(custompolicies.size()))) != 0) {
            setCancelInfo(args, ResManager.loadKDString("自定义摊销期数与待摊销期数不一致，请检查。", "VoucherAmortSchemeEdit_21", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 摊销期间不能重复
        BigDecimal totalAmort = BigDecimal.ZERO;
        BigDecimal totalPlanAmount = BigDecimal.ZERO;
        List<Long> list =new ArrayList<>();
        for(DynamicObject dyn:custompolicies){
            long periodId = dyn.getLong("cperiod_id");
            // The period id is checked against the earlier rows before it is added, so the second
            // row with a repeated period fails.
            if (list.contains(periodId)){
                setCancelInfo(args, ResManager.loadKDString("摊销期间不能重复", "VoucherAmortSchemeEdit_22", "fi-gl-formplugin", new Object[0]));
                return false;
            }else {
                list.add(periodId);
            }
            totalAmort = totalAmort.add(dyn.getBigDecimal("camount"));
        }
        //校验自定义摊销总金额=待摊销总金额
        DynamicObjectCollection targetaccounts = model.getEntryEntity("targetaccounts");
        for(DynamicObject dyn:targetaccounts){
            totalPlanAmount = totalPlanAmount.add(dyn.getBigDecimal("planamount"));
        }
        // compareTo ignores scale, so 100.00 against 100 passes.
        if(totalAmort.compareTo(totalPlanAmount)!=0){
            setCancelInfo(args, ResManager.loadKDString("自定义摊销总金额不等于待摊销总金额，请检查。", "VoucherAmortSchemeEdit_23", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 保存时校验币别
     */
    private Boolean checkCurrency(BeforeDoOperationEventArgs args){
        IDataModel model = this.getModel();
        DynamicObjectCollection targetaccounts = model.getEntryEntity("targetaccounts");
        DynamicObjectCollection destaccounts = model.getEntryEntity("destaccounts");
        //校验一：当前待摊销分录科目币别相同
        Set<Long> targetAccountIds = targetaccounts.stream().map(v -> v.getLong("targetcurrency.id")).collect(Collectors.toSet());
        // These sets hold currency ids, not account ids. Size 1 means all rows share one currency,
        // and an empty entry gives size 0, which passes.
        if(targetAccountIds.size()>1){
            setCancelInfo(args, ResManager.loadKDString("自定义摊销待摊科目币别必须相同。", "VoucherAmortSchemeEdit_24", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        //校验二：当前摊销转入科目币别必须相同
        Set<Long> destAccountIds = destaccounts.stream().map(v -> v.getLong("destcurrency.id")).collect(Collectors.toSet());
        if(destAccountIds.size()>1){
            setCancelInfo(args, ResManager.loadKDString("自定义摊销转入科目币别必须相同。", "VoucherAmortSchemeEdit_25", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        //校验三：自定义摊销待摊科目币别和转入科目币别必须相同
        if(targetAccountIds.size()==1 && destAccountIds.size() == 1){
            // Target and destination currencies are compared only when each side has exactly one;
            // an empty side skips this check.
            if(!targetAccountIds.toArray(new Long[0])[0].equals(destAccountIds.toArray(new Long[0])[0])){
                setCancelInfo(args, ResManager.loadKDString("自定义摊销待摊科目币别和转入科目币别必须相同。", "VoucherAmortSchemeEdit_26", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
