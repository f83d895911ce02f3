package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {
    private boolean isDataChanged = true;

    private boolean checkCurrency(DynamicObject accountview, Long currencyId, Long baseCurrency){
        if (null != accountview){
            Set<Long> currencySet = new HashSet<>();
            String acctCurrency = accountview.getString("acctcurrency");
            // A null account allows any currency. "descurrency" allows only the listed currencies,
            // and "nocurrency" only the base currency. Any other setting leaves the set empty and
            // rejects every currency.
            if ("allcurrency".equals(acctCurrency)){
                return true;
            } else if ("descurrency".equals(acctCurrency)){
                DynamicObjectCollection currencyentry_coll = accountview.getDynamicObjectCollection("currencyentry");
                for (DynamicObject currencyRow : currencyentry_coll) {
                    DynamicObject currency = (DynamicObject) currencyRow.get("currency");
                    if(null!=currency){
                        long cuId = currency.getLong("id");
                        currencySet.add(cuId);
                    }
                }
            } else if ("nocurrency".equals(acctCurrency)){
                currencySet.add(baseCurrency);
            }
            if (!currencySet.contains(currencyId)){
                return false;
            }
        }
        return true;
    }

    private void setAllZeroToDestRow(int rowIndex){
        // The flag is false only while these three zeros are written, so code that reads
        // isDataChanged can tell them apart from user edits.
        isDataChanged = false;
        IDataModel model = this.getModel();
        model.setValue("destratio", BigDecimal.ZERO, rowIndex);
        model.setValue("destamount", BigDecimal.ZERO, rowIndex);
        model.setValue("destlocal", BigDecimal.ZERO, rowIndex);
        isDataChanged = true;
    }

    private void setRate(int rowIndex){
        IDataModel model = this.getModel();
        Long currencyId = (Long) model.getValue("targetcurrency_id",rowIndex);
        AccountBookInfo bookInfo = this.getBookByOrg();
        // Without an account book for the org, the rate is left unchanged.
        if (bookInfo == null) {
            return;
        }
        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        BigDecimal rate = BigDecimal.ONE;
        Date newDate = new Date();
        // An empty target currency takes the book's base currency, and the rate stays 1. A foreign
        // currency shows the rate field and looks up today's rate.
        if (currencyId == 0L && baseCurrencyId != 0L) {
            model.setValue("targetcurrency", baseCurrencyId);
        } else if (currencyId != baseCurrencyId) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"rate"});
            rate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, newDate);
            // A missing rate is still written as null. The tip is shown only for fixed plans.
            if (rate == null) {
                this.checkRateNullAndShowTipsWhenPlanTypeFixed(rowIndex);
            }
        }

        model.setValue("rate", rate,rowIndex);
    }

    private void checkRateNullAndShowTipsWhenPlanTypeFixed(int rowIndex) {
        PlanType value = this.getPlanType(rowIndex);
        if (PlanType.FIXED == value) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到对应汇率，请录入。", "VoucherAmortSchemeEdit_74", "fi-gl-formplugin", new Object[0]));
        }
    }

    private boolean isNumberMatches(String str){
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Accepts an optional minus sign, digits and an optional fraction. "-12.5" matches, while
        // "1.", ".5", "+3" and "1e3" do not.
        Pattern pattern = Pattern.compile("^(-?\\d+)(\\.\\d+)?$");
        return pattern.matcher(str).matches();
    }

    private void amendCustomAmort() {
        DynamicObjectCollection custompolicies = this.getModel().getEntryEntity("custompolicies");
        // Sort by period id first so the earliest periods go to the rows with the lowest period
        // ids. With planperiod 3 and five rows, the first three rows are reassigned and the last
        // two keep their periods.
        custompolicies.sort(Comparator.comparingLong(row -> row.getLong("cperiod_id")));
        List<Long> toReplace = VoucherAmortSchemeUtils.getPeriods((Long) this.getModel().getValue("startperiod_id"),
                        ((BigDecimal) this.getModel().getValue("planperiod")).intValue())
                .stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        // Every period in the plan needs a row, so with too few rows nothing is reassigned.
        if (custompolicies.size() < toReplace.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义摊销分录行少于摊销期间数，请点击“新增”补充分录行。", "VoucherAmortSchemeEdit_73", "fi-gl-formplugin", new Object[0]));
            return;
        }

        for (int i = 0; i < toReplace.size(); i ++) {
            custompolicies.get(i).set("cperiod", BusinessDataServiceHelper.loadSingleFromCache(toReplace.get(i), "bd_period"));
        }
        this.getView().updateView("custompolicies");
    }

    private void createDetailEntry(int index, Long accountId, Long assgrpid, BigDecimal ori, BigDecimal local, Map<Integer, Long> comAssistMap) {
        IDataModel model = this.getModel();
        String targetRowid = (String)model.getValue("targetrowid", index);
        // New detail rows always go in at index 0, so the newest row is on top. detailrowid ties
        // the row back to its target row.
        model.insertEntryRow("detailentry", 0);
        model.setValue("detailrowid", targetRowid, 0);
        model.setValue("detailaccount", accountId, 0);
        model.setValue("detailassgrp", assgrpid, 0);
        model.setValue("detailoritotal", ori, 0);
        model.setValue("detailloctotal", local, 0);
        for (Map.Entry<Integer, Long> comAssistEntry : comAssistMap.entrySet()) {
            // Map key 2 writes the field "detailcomassist2".
            model.setValue("detailcomassist" + comAssistEntry.getKey(), comAssistEntry.getValue(), 0);
        }
        model.updateCache();
    }

    private void removeDetailEntry(int index) {
        IDataModel model = this.getModel();
        String targetRowid = (String)model.getValue("targetrowid", index);
        // Removes every detail row linked to this target row. The entry's seq is 1-based, so
        // subtracting one gives the row index that deleteEntryRows takes.
        int[] remove = this.getModel().getEntryEntity("detailentry").stream()
                .filter(row -> row.getString("detailrowid").equals(targetRowid))
                .map(x -> x.getInt("seq") - 1).mapToInt(Integer::valueOf).toArray();
        model.deleteEntryRows("detailentry", remove);
    }

    private void updateWithoutPropertyChanged(Runnable runnable) {
        // The runnable's writes are made between beginInit and endInit on the model.
        this.getModel().beginInit();
        runnable.run();
        this.getModel().endInit();
    }

    private boolean isDirectionConsistent() {
        IDataModel model = this.getModel();
        Object planDirection = model.getValue("plandirection");
        return Objects.nonNull(planDirection) && planDirection.equals(model.getValue("destdirection"));
    }

    private BigDecimal getCof() {
        // Gives -1 when the plan and destination directions match. A null plan direction always
        // gives 1.
        return isDirectionConsistent() ? new BigDecimal("-1") : new BigDecimal("1");
    }

    private List<String> getComAssistFieldKeys() {
        return this.getModel().getDataEntityType().getAllFields().keySet()
                .stream().filter(key -> key.startsWith("comassist"))
                .collect(Collectors.toList());
    }

    private String getComAssistKeyByFieldKey(String comAssistFieldKey) {
        // Keeps "comassist" plus exactly one character, so "comassist3xyz" gives "comassist3". A
        // two-digit index would be cut to its first digit.
        return comAssistFieldKey.substring(0, "comassist".length() + 1);
    }

    private List<QFilter> getComAssistFilters(Map<String, String> fieldKeyToFilterPropertyMap, int index) {
        List<QFilter> comAssistFilters = new ArrayList<>(8);
        for (Map.Entry<String, String> fieldKeyToFilterPropertyEntry : fieldKeyToFilterPropertyMap.entrySet()) {
            Object comAssistValues = this.getModel().getValue(fieldKeyToFilterPropertyEntry.getKey(), index);

            // A multi-select value filters with "in" over its fbasedataid_id values, and a single
            // value filters with "=" on its primary key. An empty or null value adds no filter.
            if (comAssistValues instanceof Collection && CollectionUtils.isNotEmpty((Collection<?>) comAssistValues)) {
                comAssistFilters.add(new QFilter(fieldKeyToFilterPropertyEntry.getValue(), "in",
                        ((Collection<DynamicObject>) comAssistValues).stream()
                                .map(comAssist -> comAssist.getLong("fbasedataid_id")).collect(Collectors.toSet())));
                continue;
            }
            if (comAssistValues instanceof DynamicObject) {
                comAssistFilters.add(new QFilter(fieldKeyToFilterPropertyEntry.getValue(), "=",
                        ((DynamicObject) comAssistValues).getPkValue()));
            }
        }
        return comAssistFilters;
    }

    private static class Currency {
        /**
         * 币别Id
         */
        private Long id;
        /**
         * 币别精度
         */
        private int amtprecision;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public int getAmtprecision() {
            return amtprecision;
        }

        public void setAmtprecision(int amtprecision) {
            this.amtprecision = amtprecision;
        }
    }

    private PlanType getPlanType(int rowIndex) {
        return PlanType.getType(this.getModel().getValue("plantype", rowIndex).toString());
    }
}
