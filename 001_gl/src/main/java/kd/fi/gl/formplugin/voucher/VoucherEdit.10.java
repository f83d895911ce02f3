package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.GLUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener,RowClickEventListener,HyperLinkClickListener,TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener {

    /**
     * 汇总现金流量项目金额(未分配)
     * @param key 需要更新的未分配金额字段
     */
    private void changeCFUnused(ChangeData[] data,String key,int index){
        BigDecimal oldV=data[0].getOldValue()==null ?BigDecimal.ZERO : (BigDecimal) data[0].getOldValue() ;
        BigDecimal newV=(BigDecimal)data[0].getNewValue();
        BigDecimal dif=newV.subtract(oldV);
        // Without a change nothing is written, so no further property change is raised.
        if(dif.compareTo(BigDecimal.ZERO)==0) return ;
        IDataModel m=getModel();
        BigDecimal total=(BigDecimal)m.getValue(key);
        if(total==null) total=BigDecimal.ZERO;

        // For cashunused, a direction of "o" negates the difference, so the unallocated amount
        // grows instead of shrinking. Example: total 300, old 0, new 100 gives 200 normally and
        // 400 with "o".
        if("cashunused".equals(key)){
            DynamicObject mainCF=(DynamicObject)m.getValue("maincf");
            // The header maincf is preferred. The row's maincfitem is used only when the header is
            // empty.
            if(mainCF==null) mainCF=(DynamicObject)m.getValue("maincfitem",index);
            if(mainCF !=null && "o".equals(mainCF.getString("direction"))) dif=dif.negate();
        }
        // The unallocated amount falls by what was allocated. Example: 300 unused, allocation
        // raised from 0 to 100, result 200.
        total=total.subtract(dif);
        m.setValue(key,total);
    }

    /**
     * 汇总合计金额
     * @param cof 系数 正数为借方,负数为贷方
     */
    private void collectTotalAmt(ChangeData[] data,BigDecimal cof){
        collectTotalAmt((BigDecimal)data[0].getOldValue(),(BigDecimal)data[0].getNewValue(),cof,
                        data[0].getRowIndex());
    }

    /**
     * 汇总合计金额
     * @param cof 系数 正数为借方,负数为贷方
     */
    private void collectTotalAmt(BigDecimal oldAmount,BigDecimal newAmount,BigDecimal cof,int rowIndex){
        // While the page cache holds "firstLoad", loaded totals are left untouched.
        if(getPageCache().get("firstLoad")!=null)
            return;
        IDataModel m=getModel();
        DynamicObject acct=(DynamicObject)m.getValue("account",rowIndex);
        // Rows without an account add nothing to any total.
        if(acct==null) return ;
        oldAmount=oldAmount==null ? BigDecimal.ZERO : oldAmount;
        newAmount=newAmount==null ? BigDecimal.ZERO : newAmount;
        // cof carries the side. Example: a credit changed from 0 to 50 with cof -1 gives -50, so
        // the total and the unused amount both drop by 50.
        BigDecimal dif=newAmount.subtract(oldAmount).multiply(cof);
        if(dif.signum() == 0) return;
        // The checks are else-if, so a row counted as cash never also changes the P&L totals.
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
     * Runs when a row's account changes. It keeps three counters in the page cache as strings:
     * cashAcctCount, plAcctCount and notCashNotPLCount. Totals move through acctChange, and cash
     * flow data is cleared on one row or on all rows.
     */
    private void collectTotalAmt(ChangeData[] data){
        // A missing "localSet" entry parses as false, which means single currency mode.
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
        // voucherSignChange starts true only when neither the cash nor the P&L counter is in the
        // page cache. In that state every account change clears the cash flow data of all rows,
        // not just the changed row.
        boolean voucherSignChange=getPageCache().get("cashAcctCount")==null
                && getPageCache().get("plAcctCount")==null;

        if(oldIsCash && !newIsCash && getPageCache().get("cashAcctCount")!=null){
            //原来为现金科目，现在改为非现金科目，需要做汇总的取消删除科目动作
            int count=Integer.parseInt((String)getPageCache().get("cashAcctCount"));
            // A zero counter while the old account was cash means the cached counts are out of
            // step. The method returns before the P&L and non-cash-non-P&L counters are adjusted,
            // and before any row is cleared.
            if(count==0){
                //出现异常，现金科目个数不可能为0
                getView().showErrorNotification(ResManager.loadKDString("现金科目数合计异常。",
                        "VoucherEdit_41", "fi-gl-formplugin", new Object[] {}));
                return;
            } else count--;


            // With count already decremented, these conditions mean no cash account is left. In
            // single currency mode that alone is enough. With localSet, the other group must also
            // be empty: no non-cash-non-P&L rows when the new account is P&L, and no P&L rows when
            // it is non-cash-non-P&L.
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
            acctChange(false,true,false,index);
            if(localSet)
                hideCashFlow(true,true,index);
            // The decremented count is stored only after the totals and cash flow display are
            // updated.
            getPageCache().put("cashAcctCount",Integer.toString(count));
        }else if(!oldIsCash && newIsCash && getPageCache().get("cashAcctCount")!=null){
            //原来为非现金科目，现在改为现金科目，需要做汇总的增加加科目动作
            int count=Integer.parseInt((String)getPageCache().get("cashAcctCount"));
            if(!localSet && count==0) voucherSignChange=true; //单币别状态下，首次出现现金科目
            acctChange(true,true,false,index);
            if(!localSet)
                hideCashFlow(true,true,index);
            count++;
            getPageCache().put("cashAcctCount",Integer.toString(count));
        }

        // The P&L counter is read without a null check, unlike the cash counter above.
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

            // A zero counter here means the counts are out of step, so the method stops before
            // clearing any row.
            if(nnCount==0){
                getView().showErrorNotification(ResManager.loadKDString("非现非损科目数合计异常",
                        "VoucherEdit_45", "fi-gl-formplugin", new Object[] {}));
                return;
            } else
                nnCount--;

            //分录币别下 非现非损科目减为0，且现金或损益科目数为0
            if(localSet && nnCount == 0 && (cashCount==0 || plCount==0) )
                voucherSignChange = true;

            getPageCache().put("notCashNotPLCount",Integer.toString(nnCount));
        }else if(!oldIsNCashNPl && newIsNCashNPl){
            //原来不是非现非损科目，现在是非现非损科目
            int nnCount=Integer.parseInt((String)getPageCache().get("notCashNotPLCount"));
            nnCount=nnCount+1;
            getPageCache().put("notCashNotPLCount",Integer.toString(nnCount));
        }

        // When "isAgainst" is cached, only the changed row is cleared, even if voucherSignChange
        // is true.
        if(voucherSignChange && getPageCache().get("isAgainst")==null) {
            int count = getModel().getEntryRowCount("entries");
            for(int i=0;i<count;i++)
                clearAcctReferInfo(m,i);
            // clearAcctReferInfo clears the header maincf and suppcf only for the current row, so
            // the changed row is made current again after the loop.
            getModel().setEntryCurrentRowIndex("entries",index);
        }else{
            clearAcctReferInfo(m,index);
        }
    }

    private void clearAcctReferInfo(IDataModel m,int index){

        // A row index with no entry is ignored.
        if(m.getEntryRowEntity("entries",index)==null) return;
        int entryCurrentRowIndex = m.getEntryCurrentRowIndex("entries");
        // The header cash flow fields mirror the current row, so they are cleared only for that
        // row.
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
    private void initCurrency(PropertyChangedArgs e) {
        IDataModel m = getModel();
        String billStatus = (String) m.getValue("billstatus");

        // Currency is only filled in while billstatus is "A" or "B".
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
            // Accounts without foreign currency always get the local currency.
            if("nocurrency".equals(currencyType)){
                m.setValue("currency", curId,index);
                return;
            }

            long currencyId = getValueGetter().getCurrencyId(index);
            DynamicObject autoFillSetting = this.getAutoFillSetting();
            //是否从上一笔分录自动带入币别
            boolean isAutoFill = autoFillSetting.getBoolean("currency");
            // Carry-over from the previous row happens only when this row has no currency, the
            // auto-fill setting is on, and the row is not the first one.
            if(currencyId <= 0 && isAutoFill && index != 0){
                DynamicObject preCurrency = (DynamicObject) m.getValue("currency", index - 1);
                if(preCurrency != null && preCurrency.getPkValue() != null){
                    long preCurrencyId = Long.parseLong(preCurrency.getPkValue().toString());
                    // For a limited account the previous currency is taken only if it is listed.
                    // Otherwise the general rule below decides.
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
            // Preference order is the row's current currency if the account allows it, then the
            // local currency, then the first listed currency. Example: allowed ids {7, 9}, row
            // currency 0, local 3 gives 7.
            if("descurrency".equals(currencyType)){
                //对科目有限定币别的时候，判断之前的币别是否对本科目可用
                DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                // An account limited to currencies but listing none falls back to the local
                // currency.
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
     * Adds or removes a row's net local amount, debitlocal minus creditlocal, from the totals and
     * unused amounts. Example: debit 100, credit 0 adds 100, and removing it subtracts 100. isCash
     * and isPL are independent, so both groups can move in one call.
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

    public void loadData(LoadDataEventArgs e) {
        // 设置分录分页加载的上下文标记
        getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", Boolean.TRUE);
    }

    private void initOriAMO() {

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
        boolean flag = false;
        boolean isAc = false;
        EntryGrid grid = view.getControl("entries");
        // Only the rows on the first grid page are processed.
        int size = getPageSize(entyDyns, grid);
        for (int i = 0; i < size; i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            // oriamount takes debitori unless it is zero, then creditori.
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
            } else {
                model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
            }
            DynamicObject account = dyn.getDynamicObject("account");
            // Rows whose account uses no currency lock both localrate and currency. Rows already
            // in the local currency lock only localrate.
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
        if (flag) {
            // For sourcetype "2", oriamount is left out of the columns made visible.
            if (model.getValue("sourcetype").equals("2")) {
                visibleAndWidth(true, 4, new String[]{"localrate", "currency", "ratetype"});
            } else {
                visibleAndWidth(true, 1, new String[]{"oriamount", "localrate", "currency", "ratetype"});
            }
        } else {
            visibleAndWidth(false, 2, new String[]{"oriamount", "localrate", "currency", "ratetype"});
        }
        // The business number and expiry date columns are shown if any row's account has accheck
        // set.
        if (isAc) {
            visibleAndWidth(true, 5, new String[]{"businessnum", "expiredate"});
        }

    }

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
                // flag is true only after at least one row was seen, so get(0) is reached only
                // with a non-empty list.
                IDataEntityProperty oriAmtProp = rowdata.get(0).getDataEntity().getDataEntityType().getProperties().get("oriamount");
                for (RowDataEntity row : rowdata) {
                    DynamicObject entryDyn = row.getDataEntity();
                    // The sum equals the one filled side only while debitori or creditori is zero.
                    // Example: 0 + 80 gives 80.
                    oriAmtProp.setValue(entryDyn, entryDyn.getBigDecimal("debitori").add(entryDyn.getBigDecimal("creditori")));
                    // oriamount is written through the property, and its biz-changed flag is
                    // reset. Filling this display value therefore does not mark the row as
                    // modified.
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

        IDataModel model = this.getModel();
        DynamicObjectCollection entyDyns = model.getEntryEntity("entries");
        // Unlike initOriAMO, this covers every row, not just the first page.
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
            } else {
                model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
            }
        }
    }


    private void dealPeriod(PropertyChangedArgs e) {
        if (e.getChangeSet().length == 0) return;

        Object newValue = e.getChangeSet()[0].getNewValue();
        // A cleared date only raises a tip. The period field is left as it was.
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
            // Without a cached current period, no period is set at all.
            if (curPeriod != null) {
                List<Long> openedPeriodIdList = GLUtil.getOpenPeriod(getValueGetter().getOrgId(), getValueGetter().getBookTypeId());
                long curPeriodId = curPeriod.getLong("id");
                // The last period returned for the date is the one set on the voucher.
                long periodId = ((DynamicObject) periodsByBookedDate.get(periodsByBookedDate.size() - 1)).getLong("id");

                // A date is legal if any matching period is open or has an id not below the
                // current period's id. Ids are treated as ordered by time.
                for(int i=(periodsByBookedDate.size()-1);i>=0;i--){
                    DynamicObject periodDyn= periodsByBookedDate.get(i);
                    long periodIdByDate = periodDyn.getLong("id");
                    //凭证日期所在期间为开放期间或不早于当前期间
                    if (openedPeriodIdList.contains(periodIdByDate) || periodIdByDate >= curPeriodId) {
                        isLegalPeriod = true;
                        break;
                    }
                }

                // An illegal period only shows an error. The period is still cached and set below.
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

}
