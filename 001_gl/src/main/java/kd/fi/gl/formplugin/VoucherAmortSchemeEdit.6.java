package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * Form plugin for the voucher amortisation scheme bill. It fills book defaults, keeps destination
 * amounts and ratios in step, filters the account F7 lists and handles likes.
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    /**
     * Entry ratios are percentages, and this converts between percent and fraction.
     */
    private BigDecimal oneHundred = new BigDecimal(100);

    private BigDecimal getRatio(int curIndex) {
        BigDecimal rateVal = BigDecimal.ONE;
        AccountBookInfo bookInfo = getBookByOrg();
        // Without both org and book type there is no book, so the rate stays 1.
        if (bookInfo == null) {
            return rateVal;
        }
        IDataModel model = getModel();
        DynamicObjectCollection destColl = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
        DynamicObject rowDyn = destColl.get(curIndex);
        DynamicObject currencyDyn = (DynamicObject)rowDyn.getDynamicObject("destcurrency");

        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        long currencyId = currencyDyn.getLong("id");
        Date newDate = new Date();

        // The rate converts the row currency into the book's base currency for today's date. A
        // matching currency keeps 1.
        if (baseCurrencyId != currencyId) {
            rateVal = BaseDataServiceHelper
                    .getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
        }

        // When no rate exists, the row's currency is cleared so the user picks another, and 1 is
        // returned so callers can still compute.
        if (rateVal == null) {
            rateVal = BigDecimal.ONE;
            getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别",
                    "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
            model.setValue("destcurrency", 0L, curIndex);
        }

        return rateVal;
    }

    private void changeDestAmountByCurPeriodAmount() {
        IDataModel model = getModel();
        String amortTypeVal = (String)model.getValue("amortstyle");
        // Only amortisation style "3" derives destination amounts from the current period amount.
        // Other styles leave the rows untouched.
        if (!"3".equals(amortTypeVal)) {
            return;
        }

        BigDecimal periodAmount = (BigDecimal) model.getValue("curamortamount");
        DynamicObjectCollection destColl = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
        AccountBookInfo bookInfo = getBookByOrg();

        if (bookInfo == null) {
            return;
        }

        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();

        Date newDate = new Date();
        BigDecimal localCount = BigDecimal.ZERO;
        int entrySize = destColl.size();
        BigDecimal destAmountVal = BigDecimal.ZERO;
        BigDecimal destLocalVal = BigDecimal.ZERO;
        BigDecimal destRatioVal = BigDecimal.ZERO;

        for (int i = 0; i < entrySize; ++i) {
            DynamicObject rowDyn = destColl.get(i);

            DynamicObject currencyDyn = (DynamicObject)rowDyn.getDynamicObject("destcurrency");

            if (currencyDyn != null) {
                long currencyId = currencyDyn.getLong("id");
                int amtPrecision = currencyDyn.getInt("amtprecision");
                // Ratios are stored as percentages and a blank ratio counts as 0. Dividing by 100
                // always terminates in BigDecimal, so no scale is needed.
                BigDecimal ratio = rowDyn.getBigDecimal("destratio") == null ? BigDecimal.ZERO
                        : rowDyn.getBigDecimal("destratio").divide(oneHundred);//分录里的比例
                BigDecimal rateVal = BigDecimal.ONE;
                //若摊销目的币别与账簿本位币不同，则获取相应汇率
                if (baseCurrencyId != currencyId) {
                    rateVal = BaseDataServiceHelper.getExchangeRate(exrateTableId, baseCurrencyId, currencyId, newDate);
                }

                // A missing rate zeroes periodAmount for this row and for every later row in the
                // loop.
                if (rateVal == null) {
                    getView().showTipNotification(ResManager.loadKDString("没有对应汇率，请修改币别",
                            "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0]));
                    model.setValue("targetcurrency", 0L);
                    periodAmount = BigDecimal.ZERO;
                    rateVal = BigDecimal.ZERO;
                }
                destRatioVal = destRatioVal.add(ratio);//目的比例总和为100时，最后一行以账簿本位币倒轧剩下差额
                // When the destination ratios add up to exactly 100%, the last row takes the
                // remainder in base currency so the rows total the period amount. With 10.00 split
                // 33.33/33.33/33.34, the first two rows round to 3.33 each and the last gets 3.34.
                // Rounding 10.00 × 0.3334 instead would give 3.33 and a total of 9.99. Rows
                // without a currency add nothing to the ratio sum.
                if (i + 1 == entrySize && destRatioVal.compareTo(BigDecimal.ONE) == 0) {
                    destLocalVal = periodAmount.subtract(localCount);
                    destAmountVal = destLocalVal.multiply(rateVal);
                } else {
                    // Mode 4 is half-up rounding to the currency's amount precision. Only these
                    // rounded local amounts accumulate into localCount.
                    destLocalVal = periodAmount.multiply(ratio).setScale(amtPrecision, 4);
                    destAmountVal = destLocalVal.multiply(rateVal).setScale(amtPrecision, 4);
                    localCount = localCount.add(destLocalVal);
                }

                model.setValue("destamount", destAmountVal, i);
                model.setValue("destlocal", destLocalVal, i);
                changeRatioOrAmount(i, destAmountVal, destLocalVal);
            }

        }
    }

    private void changeRatioOrAmount(int rowIndex, BigDecimal destAmountVal, BigDecimal destLocalVal) {
        IDataModel model = getModel();
        BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");

        // When the row's destination type is ratio, or the page's dest type cash flag is "true",
        // the passed amounts are kept. Otherwise the ratio is recomputed from the row's local
        // amount.
        if (VoucherAmortConstant.DestType.RATIO.getValue().equals(getModel().getValue("desttype", rowIndex))
                || "true".equals(getDestTypeCash())) {
            model.setValue("destamount", destAmountVal, rowIndex);
            model.setValue("destlocal", destLocalVal, rowIndex);
        } else {
            //摊销期总额为0，则以1为基数 计算目的比例
            periodAmount = periodAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : periodAmount;

            //与摊销源方向一致时，摊销期总额传负数。
            periodAmount = isDirectionConsistent() ? periodAmount.negate() : periodAmount;
            // Substituting 1 for a zero total above avoids an ArithmeticException here. The
            // quotient is rounded to four places half-up before scaling to percent: local 25 over
            // period 200 gives 0.1250, stored as 12.5000.
            BigDecimal destRatioChangeVal = ((BigDecimal) model.getValue("destlocal", rowIndex))
                    .divide(periodAmount, 4, 4).multiply(oneHundred);
            model.setValue("destratio", destRatioChangeVal, rowIndex);
        }
    }

    private void setControlFilter() {
        final BasedataEdit acctTarget = this.getView().getControl("targetaccount");
        acctTarget.addBeforeF7SelectListener(e -> setAccountFilter(e));

        final BasedataEdit acctDest = this.getView().getControl("destaccount");
        acctDest.addBeforeF7SelectListener(e -> setAccountFilter(e));
    }

    private void setAccountFilter(final BeforeF7SelectEvent e) {
        final AccountBookInfo bookDyn = getBookByOrg();
        if (bookDyn != null) {
            final QFBuilder acctFilterInVersioning =
                    new VchAmortService(new VchAmortScheme(getModel().getDataEntity(true))).getAccountFilterInVersion(null);

            final List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter())
                    .getListFilterParameter().getQFilters();

            // Latest-version filters are dropped before the scheme's versioned account filter is
            // added, so the F7 list follows only the version the scheme resolves.
            qFilters.removeIf(GLUtil::isLastVersionFilter);

            qFilters.addAll(acctFilterInVersioning.toList());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请检查组织和账簿类型是否填写",
                    "VoucherAmortSchemeEdit_29", "fi-gl-formplugin", new Object[0]));
            // Cancelling keeps the account F7 closed until org and book type are filled.
            e.setCancel(Boolean.TRUE);
        }
    }

    private AccountBookInfo getBookByOrg() {
        IDataModel model = getModel();
        long orgId = (Long)model.getValue("org_id");
        long bookTypeId = (Long)model.getValue("accountbooks_id");
        // Zero in either id means it is not chosen. Callers treat null as no book.
        if(orgId != 0L && bookTypeId != 0L) {
            return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        } else {
            return null;
        }
    }

    private void setDefaultValue(long orgId) {
        IDataModel model = getModel();
        // exchangeBook in the page cache is a one-shot flag. While it is present, the org comes
        // from the context and books are not looked up. Removing it makes the next call look books
        // up again.
        String exchangeBook = getPageCache().get("exchangeBook");
        if (exchangeBook == null) {
            Map<String, Object> book = getAllBookByOrg(orgId);
            // Both branches write the same fields and differ only in the flag. When the org has no
            // books the map holds only the flag, so currency, voucher type and book are set to
            // null.
            if (book != null){
                if ("false".equals(book.get("ismultiplebook"))) {
                    //单账簿情况
                        model.setValue("ismultiplebook", "false");
                        model.setValue("currency", book.get("currency"));
                        model.setValue("vouchertype", book.get("vouchertype"));
                        model.setValue("accountbooks", book.get("accountbooks"));

                } else if ("true".equals(book.get("ismultiplebook"))) {
                    model.setValue("ismultiplebook", "true");
                    model.setValue("currency", book.get("currency"));
                    model.setValue("vouchertype", book.get("vouchertype"));
                    model.setValue("accountbooks", book.get("accountbooks"));
                }
            }
        } else {
            DynamicObject curOrg = (DynamicObject)this.getModel().getContextVariable("org");
            model.setValue("org", curOrg);
            this.getModel().setValue("ismultiplebook", "true");
            getPageCache().remove("exchangeBook");
        }

    }

    private Map<String, Object> getAllBookByOrg(Long orgId) {
        Map<String,Object> bookInfoMap = new HashMap<>();
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);//获取账簿
        // With no books the map carries only a multi-book flag and an error is shown. The map
        // itself is never null.
        if (bookIdList.isEmpty()) {//组织下没有账簿
            bookInfoMap.put("ismultiplebook", "true");
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该核算组织没有设置账簿", "VoucherAmortSchemeEdit_30", "fi-gl-formplugin", new Object[0]));
        } else {
            bookInfoMap.put("ismultiplebook", (bookIdList.size() > 1) ? "true" : "false");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object booktypeId = customParams.get("accountbooks");
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(), "gl_accountbook");
            DynamicObject book = null;
            // A book type passed in the show parameters selects the first book of that type. With
            // no match, or none passed, the org's first book is used.
            if (booktypeId != null) {//查找指定的账簿
                for (Long id : bookIdList) {
                    long btypeid = ((DynamicObject) books.get(id)).getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        book = (DynamicObject) books.get(id);
                        break;
                    }
                }
                if(book == null) {
                    book = books.get(bookIdList.get(0));
                }
            } else {
                book = books.get(bookIdList.get(0));
            }
            bookInfoMap.put("currency", book.getLong("basecurrency.id"));
            bookInfoMap.put("period", book.getLong("curperiod.id"));
            bookInfoMap.put("vouchertype" , book.getLong("defaultvouchertype.id"));
            bookInfoMap.put("accountbooks", book.getLong("bookstype.id"));
            bookInfoMap.put("accounttable", book.getLong("accounttable.id"));
        }
        return bookInfoMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("thumbimg".equals(key)) {
            doFabulous();//点赞
        } else if ("addpolicie".equals(key)) {
            IDataModel dataModel = getModel();
            Object value = dataModel.getValue("accountbooks_id");
            // This button only warns when no book is chosen.
            if ("0".equals(value.toString())) {//账簿为空时，提示错误信息
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请先选择账簿", "VoucherAmortSchemeEdit_31", "fi-gl-formplugin", new Object[0]));
            }
        }else if("targetassgrp".equals(key)){
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex("targetaccounts");
            showAssgrpValue(index,"targetrowid");
        } else if("destassgrp".equals(key)){
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex("destaccounts");
            showAssgrpValue(index,"destrowid");
        }
    }

    /**
     * 点赞
     */
    public void doFabulous() {
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        if (GLFabulousOperation.isCanThumbUp(creator, "gl_voucheramortacheme")) {
            GLFabulousOperation.createFabulous(creator, "gl_voucheramortacheme");
            setDefaultHeart();
        }
    }

    /**
     * 在业务功能界面设置点赞图标默认样式
     */
    public void setDefaultHeart() {
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        Label heart = (Label) getControl("heart");
        // Creator 0 shows 0 likes without a lookup.
        if (creator != 0L) {//有创建人时显示点赞数，否则显示0
            int heartQu = GLFabulousOperation.getFabulousOne(creator, "gl_voucheramortacheme", false,
                    true);
            heart.setText(String.valueOf(heartQu));
        } else {
            heart.setText(String.valueOf(0));
        }

        if (!GLFabulousOperation.isThumbUp(creator, "gl_voucheramortacheme")) {
            ((Image) getControl("thumbimg")).setUrl("/icons/pc/state/praised.png");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Set before the row defaults so changeRatioOrAmount keeps amounts rather than recomputing
        // ratios.
        putDestTypeCash("true");
        String entryName = e.getEntryProp().getName();
        // Only the first added row is defaulted.
        RowDataEntity currow = e.getRowDataEntities()[0];
        IDataModel model = getModel();
        int  curIndex = currow.getRowIndex();
        if("destaccounts".equals(entryName)){
            // A new destination row gets its own row id and a zero ratio.
            model.setValue("destrowid",genRowId(), curIndex);
            model.setValue("destratio",BigDecimal.ZERO,curIndex);
            DynamicObjectCollection coll = (DynamicObjectCollection) model.getEntryEntity("destaccounts");
            if(coll.size() > 1){
                if (curIndex == 0){//摊销方向与下行一致
                    model.setValue("destdirection", ((DynamicObject)coll.get(1)).get("destdirection"), curIndex);
                } else {//摊销方向与首行一致
                    model.setValue("destdirection", ((DynamicObject)coll.get(0)).get("destdirection"), curIndex);
                }
            }
        } else if("targetaccounts".equals(entryName)){
            DynamicObjectCollection coll = (DynamicObjectCollection)model.getEntryEntity("targetaccounts");
            int i = 0;
            // All rows are scanned, not only the new one, so any target row still lacking a row id
            // gets one.
            for (DynamicObject row : coll) {
                String rowId = row.getString("targetrowid");
                if (StringUtils.isBlank(rowId)) {
                    model.setValue("targetrowid",  this.genRowId(), i);
                }
                i++;
            }
            if(coll.size() > 1){
                if (curIndex == 0){//摊销方向与下行一致
                    model.setValue("plandirection", ((DynamicObject)coll.get(1)).get("plandirection"), curIndex);
                } else {//摊销方向与首行一致
                    model.setValue("plandirection", ((DynamicObject)coll.get(0)).get("plandirection"), curIndex);
                }
            }
        }
    }

    private void averPoliciesRatio(){//总金额算比例
        IDataModel model = getModel();
        DynamicObjectCollection coll = model.getEntryEntity("policies");
        if (coll == null || coll.size() == 0) return;
        BigDecimal totalAmountVal = (BigDecimal)model.getValue("totalamount");
        if(totalAmountVal.compareTo(BigDecimal.ZERO) == 0) return;//总金额为0时，不算政策比例
        for (int i = 0; i < coll.size(); i++ ) {
            DynamicObject row = ((DynamicObject)coll.get(i));
            BigDecimal amount = row.getBigDecimal("amount");
            // Percent of total to two places half-up, so 1 of 3 gives 33.33. The ratios are not
            // adjusted to sum to 100.
            BigDecimal ratio = amount.multiply(oneHundred).divide(totalAmountVal, 2, RoundingMode.HALF_UP);
            model.setValue("policiesratio", ratio, i);
        }
    }

    private void policiesRatioDeal(int  curIndex, BigDecimal curRatio,BigDecimal oldRatio, String fieldKey, String amountKey, String entryKey){
        IDataModel model = getModel();
        int count = model.getEntryRowCount(entryKey);
        // A single row is never checked.
        if(count == 1) return;
        DynamicObjectCollection coll = (DynamicObjectCollection)model.getEntryEntity(entryKey);
        BigDecimal upTotal = BigDecimal.ZERO;
        // Only the rows above the edited one count toward the sum, and rows below are ignored. For
        // example, rows above at 60 and 30 with a new 20 leave -10, so the old ratio is restored.
        for(int i = 0; i < curIndex; i++){
            BigDecimal ratioVal = ((DynamicObject)coll.get(i)).getBigDecimal(fieldKey);
            upTotal = upTotal.add(ratioVal);
        }
        BigDecimal overVal = oneHundred.subtract(upTotal).subtract(curRatio);
        if(overVal.compareTo(BigDecimal.ZERO) < 0){//比例和大于100，改回原值
            model.setValue(fieldKey, oldRatio, curIndex);
            getView().showTipNotification(ratioNoEqualHundred());
            return;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection policies = (DynamicObjectCollection) getModel().getValue("policies");
        DynamicObjectCollection custompolicies = (DynamicObjectCollection) getModel().getValue("custompolicies");
        custompolicies.stream().forEach(c -> {
            // A custom period row is marked "1" when any policy row has the same period, else "0".
            // The entry is refreshed so the marks show.
            c.set("isgenvoucher", policies.stream().filter(p -> p.get("period_id").equals(c.get("cperiod_id"))).count() > 0 ? "1" : "0");
        });
        this.getView().updateView("custompolicies");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDefaultHeart();
        DynamicObject book = (DynamicObject) this.getModel().getValue("accountbooks");
        if (book != null) {//记录原账簿
            String bookId = book.getString("id");
            // Keeps the book the data was loaded with, for comparison after the user changes book.
            getPageCache().put("oldBookId", bookId);
        }
        setDestAmount();
        visibleAssgrp("targetaccounts");
        visibleAssgrp("destaccounts");
        setDateRangeFilter(false);
        setCurAmortAmount();
        // The rate field shows only in edit status.
        if(getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
            getView().setVisible(Boolean.TRUE, "rate");
        } else {
            getView().setVisible(Boolean.FALSE, "rate");
        }
        customeIsGenVoucher();
        enableTargetOriAndRate();
        // Cleared last so the values written during binding are not treated as user changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * 自定义摊销时，在页面缓存中记录是否有已选择生成凭证的行
     */
    private void customeIsGenVoucher() {
        // Only the custom style records the flag. For other styles the cache entry is left as it
        // was.
        if (AmortStyle.isCustome(this.getModel().getValue("amortstyle").toString())) {
            DynamicObjectCollection custompolicies = (DynamicObjectCollection) getModel().getEntryEntity("custompolicies");
            Optional<DynamicObject> isgenvoucher = custompolicies.stream().filter(v -> v.getBoolean("isgenvoucher")).findFirst();
            if (isgenvoucher.isPresent()) {
                this.getPageCache().put("isgenvoucher", "true");
            } else {
                this.getPageCache().put("isgenvoucher", "false");
            }
        }
    }

}
