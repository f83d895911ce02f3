package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.enums.voucher.OriRateReCalRuleEnum;
import kd.fi.gl.enums.voucher.QtyPriceReCalRuleEnum;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.GLUtil;

/**
 * The voucher edit plugin keeps per-row linkage flags in the page cache under "ori_rate_<row>" and
 * "qty_price_<row>". Preset info is kept under "presetmap".
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
        HyperLinkClickListener,TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener {

    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

    private void clearPresetCashInfo() {
        getPageCache().remove("presetmap");
    }

    private void clearPresetCashInfo(int[] index ) {

        // Nothing is cached when the entry is missing, so there is nothing to remove. Map keys are
        // the row indexes as strings.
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

    private void cachePresetInfo(String index,long acctId,String amtfield,long assgrpId){
        String presetMap = getPageCache().get("presetmap");
        Map<String,String> map;
        if(StringUtils.isNotBlank(presetMap)){
            map = SerializationUtils.fromJsonString(presetMap,Map.class);
        }else{
            map = new HashMap<>();
        }

        // The stored value is "acctId-assgrpId-amtfield". firstPreset rebuilds it in the same
        // order.
        map.put(index,acctId + "-" + assgrpId + "-" + amtfield);
        getPageCache().put("presetmap",SerializationUtils.toJsonString(map));

    }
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

                // Returns true when the row has no preset yet, or when its stored combination
                // differs, compared ignoring case.
                return !str.equalsIgnoreCase(key);

            }

        }

    }

    private void clearAcct() {
        IDataModel m = getModel();
        DynamicObjectCollection col = m.getEntryEntity("entries");
        // The grid is rebuilt with the same number of blank rows, or 8 rows when it was empty.
        int size = col.isEmpty() ? 8 : col.size();
        m.deleteEntryData("entries");
        m.batchCreateNewEntryRow("entries", size);
    }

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
        // Quantity columns are shown when any row's account has isqty. They are always hidden for
        // sourcetype "2".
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
        DynamicObject adjustRate = (sourceBillType==null) ? null : sourceBillType.getDynamicObject("bizappid");
        // Linked calculation runs only outside view status. It is also skipped when the source
        // bill type's bizappid entity is gl_adjustexchangerate. A row with no source bill type
        // always links.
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

    private void changedDr(ChangeData[] data){

        // Only the first ChangeData is handled; any further entries in the array are ignored.
        BigDecimal drLoc = (BigDecimal)data[0].getNewValue();
        IDataModel model = getModel();
        int curIndex = data[0].getRowIndex();

        // A nonzero debit moves the row to the debit side. A zero or empty debit moves it to the
        // credit side with entrydc "-1", even when the credit local amount is also zero.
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

        if(isEqLocalCur(curIndex)){
            //本币行，不需要汇率联动

            BigDecimal crLoc = (BigDecimal)getModel().getValue("creditlocal", curIndex);
            //借方有值或贷方为空时处理分录金额
            if((drLoc!=null && drLoc.compareTo(BigDecimal.ZERO) !=0) ||
                    (crLoc==null || crLoc.compareTo(BigDecimal.ZERO) ==0)){
                dealEntryAmount(data, "debitori", "1");
            }
        }else{
            // The flag is read before this method changes it. Any value other than 5 or -1 with a
            // nonzero original amount only resets the flag to 5 and skips recalculation. This way
            // an amount written by an original-amount or rate edit does not recalculate that
            // original amount again.
            int field = (int)getChangeField(getOriRateKey(curIndex));

            DynamicObject argsSetting = getVoucherArgsSetting();
            String oriRateReCalRule = argsSetting.getString("oriraterecalrule");

            String sourceType = (String)getModel().getValue("sourcetype");

            //触发字段：联动字段也“原币”“汇率”反算
            //本位币金额：A，原币金额：B，汇率：C
            BigDecimal rate =(BigDecimal)model.getValue("localrate", curIndex);
            // rate and oriAmo are compared below without null checks, so the row must already hold
            // both values.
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
                    BigDecimal newRate = rateType.getRateCalculator().calRate(oriAmo,drLoc,precison);

                    if(newRate.compareTo(rate)!=0 ){
                        // Setting 4 before writing localrate makes changedRate return early with
                        // the flag reset to 5, so the rate derived from the amount does not
                        // recompute the local amount again.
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

    private String getOriRateKey(int curIndex) {
        return "ori_rate_" + curIndex;
    }

    private String getQtyPriceKey(int curIndex) {
        return "qty_price_" + curIndex;
    }

    private void changedCr(ChangeData[] data){
        BigDecimal crLoc = (BigDecimal)data[0].getNewValue();
        IDataModel model = getModel();
        int curIndex = data[0].getRowIndex();

        // Unlike a debit edit, a zero or empty credit does not switch the row's side.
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
            // The price is recomputed only while the qty-price flag is 5 or -1, or the price is
            // zero. Otherwise the flag is only reset to 5.
            if(field == 5 || field == -1 || price.compareTo(BigDecimal.ZERO)==0){
                if(quantity != null && quantity.compareTo(BigDecimal.ZERO)!=0 && oriAmo.compareTo(BigDecimal.ZERO)!=0){
                    int scale = ((DynamicObject) m.getValue("currency", rowInt)).getInt("priceprecision");
                    // Price is the original amount divided by quantity at the currency's price
                    // precision, rounded half-up. For example, 100.00 / 3 at precision 4 gives
                    // 33.3333.
                    price = oriAmo.divide(quantity,scale, BigDecimal.ROUND_HALF_UP);
                    // The flag is set to 2 before price is written, so the handler for that change
                    // sees this state.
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
                    // The quantity is rounded to the measure unit's precision, using the mode
                    // chosen by its precisionaccount.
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
            setChangeField(getOriRateKey(rowInt), 5);
            // 如果汇率已经反算过，将原币带到借方或贷方原币中

            BigDecimal drOri = (BigDecimal)getModel().getValue("debitori",rowInt);
            // drLoc decides the side: a nonzero debit local amount puts the original amount on the
            // debit side, and anything else puts it on the credit side.
            if(drLoc.compareTo(BigDecimal.ZERO)!=0){
                getModel().setValue("debitori",oriAmo,rowInt);
                getModel().setValue("creditori",null,rowInt);
            }
            else{
                getModel().setValue("creditori",oriAmo,rowInt);
                getModel().setValue("debitori",null,rowInt);
            }
        }else{
            // Without a prior recalculation flag, the local amount is rebuilt from the new
            // original amount and the current rate.
            dealLink(rowInt, crLoc, oriAmo, rateVal);
        }

    }

    private void changedRate(ChangeData[] data){
        int rowInt = data[0].getRowIndex();

        // The previous flag is read before it is overwritten with 3, because the early return
        // depends on the old value.
        int field = (int)getChangeField(getOriRateKey(rowInt));

        //标记为汇率修改状态
        setChangeField(getOriRateKey(rowInt), 3);
        // A value of 4 read here means the rate was just written by the amount recalculation. The
        // flag is reset to 5 and the local amount is left as it is.
        if(4 == field){
            setChangeField(getOriRateKey(rowInt), 5);
            return;
        }
        BigDecimal crLoc = (BigDecimal) getModel().getValue("creditlocal", rowInt);
        BigDecimal rateVal = (BigDecimal)data[0].getNewValue();
        int precision = getPrecision(rowInt);
        // An entered rate finer than the rate precision is rounded half-up and written back to the
        // row. For example, 6.123456 at precision 4 becomes 6.1235.
        if(rateVal.compareTo(rateVal.setScale(precision, BigDecimal.ROUND_HALF_UP))!= 0){
            rateVal = rateVal.setScale(precision,BigDecimal.ROUND_HALF_UP);
            getModel().setValue("localrate",rateVal,rowInt);
        }
        //取当前原币金额重算本位币
        BigDecimal oriAmo = (BigDecimal)getModel().getValue("oriamount",rowInt);
        dealLink(rowInt, crLoc, oriAmo, rateVal);
    }

    private void changedCurrency(ChangeData[] data){
        int rowIndex = data[0].getRowIndex();
        if(!isEqLocalCur(rowIndex)){
            visibleAndWidth(true,1,"currency","oriamount","localrate","ratetype");
            getView().setEnable(true, rowIndex, "localrate");

            //若配置了自动带出汇率，则沿用上一行非零汇率，否则重新获取汇率
            DynamicObject autoFillSetting = getAutoFillSetting();
            boolean isAutoFill = autoFillSetting.getBoolean("localrate");
            BigDecimal rateBig;
            // The first row has no previous rate, so it always fetches one. A zero previous rate
            // also triggers a fresh fetch.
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
            // Rows in the local currency always use rate 1, and the rate field is locked.
            getModel().setValue("localrate",new BigDecimal("1"),rowIndex);
            getView().setEnable(false, rowIndex, "localrate");
        }
    }

    private void changedAcct(ChangeData[] data){
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();

        // Unit, quantity and price are cleared only when an existing account is replaced, not when
        // the first account is chosen.
        if(data[0].getOldValue()!=null){
            IDataModel m = getModel();
            m.setValue("measureunit",null, rowInt);
            m.setValue("quantity",0,rowInt);
            m.setValue("price",0,rowInt);
        }
        // The currency stays editable only for accounts whose acctcurrency is not "nocurrency".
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

    private int transPrecisionProcessing(String precisionAccount) {
        switch (precisionAccount){
            // "2" truncates and "3" rounds away from zero; any other value rounds half-up. For
            // example, 10 / 3 at scale 2 gives 3.33, 3.34 and 3.33 respectively.
            case "2":
                return BigDecimal.ROUND_DOWN;
            case "3":
                return BigDecimal.ROUND_UP;
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }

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

    public boolean isEqLocalCur(int rowInt){

        DynamicObject curLoc = (DynamicObject)getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject)getModel().getValue("currency",rowInt);

        // A row without a currency counts as local-currency. A row currency with no header local
        // currency counts as foreign.
        if(curreny == null){
            return true;
        }
        if(curLoc!=null && curLoc.getLong("id")==curreny.getLong("id")){
            return true;
        }
        return false;
    }

    public void dealLink(int rowInt, BigDecimal crLoc, BigDecimal oriAmo, BigDecimal rateVal) {
        BigDecimal crOri = (BigDecimal) getModel().getValue("creditori", rowInt);
        BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", rowInt);
        // With a zero rate no local amount is computed. The original amount is only placed on the
        // side given by the debit local amount.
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
            // The row is treated as credit when it has a credit local amount, or when it has a
            // credit original amount and no debit local amount.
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

    private int getPrecision(int rowIndex){
        DynamicObject bookDyn = (DynamicObject)getModel().getValue("book");
        DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
        DynamicObject oriCur  = (DynamicObject)getModel().getValue("currency",rowIndex);
        DynamicObject curLoc = (DynamicObject)getModel().getValue("localcur");

        // A missing exchange-rate table, row currency or local currency is passed as id 0. The
        // book itself must be set.
        return GLUtil.getRatePrecision(exrateTableDyn == null ? 0L : exrateTableDyn.getLong("id"),oriCur == null ? 0L : oriCur.getLong("id")
                ,curLoc == null ? 0L : curLoc.getLong("id") , (Date) getModel().getValue("bookeddate"));
    }

}
