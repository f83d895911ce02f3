/*
 * Fills a home-page card with the current period's voucher counts and automation rates for the
 * account book, and opens filtered voucher lists from the count labels. After new data is created,
 * initValue loads the period's vouchers and groups them by source type and creator. It then writes
 * the manual and mechanism counts into two labels and sets two progress bars. Clicks on those
 * labels, registered in registerListener, reach click, which opens the voucher list split the same
 * way as the counts. Apart from setting the user field, every step needs the inherited account
 * book and stops when it is null.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.voucher.count.VoucherCountHelper;

/**
 * 凭证自动化率
 *
 */
public class CardPercentagePlugin extends CardHomePlugin {
    /**
     * 自动化率
     */
    private static final String PERSONAL_AUTOMATION_RATE = "personalautomationrate";
    /**
     * Keys of the two progress bars and the two count labels; the label keys also serve as click
     * keys and as the switch cases that choose the source type filter.
     */
    private static final String PERSONAL_AUTOMATION_RATE_PRO = "personalautomationratepro";
    private static final String COMPANY_AUTOMATION_RATE_PRO = "companyautomationratepro";
    private static final String MANUAL_VOUCHER_CNT = "manualvouchercnt";
    private static final String MECHANISM_VOUCHER_CNT = "mechanismvouchercnt";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The user id goes into the personal rate field before the account book check, so it is
        // set even when the card has no book and nothing else is filled.
        this.getModel().setValue(PERSONAL_AUTOMATION_RATE, Long.valueOf(ContextUtil.getUserId()));
        if (this.getAccountBook() == null){
            return;
        }
        this.initValue();
    }
    /**
     * Shared by the query's select list and by the groupBy in initValue, so each grouped row
     * stands for one distinct pair of source type and creator.
     */
    private static final String[] fields = {"sourcetype", "creator"};
    /**
     * Reads the source type and creator of vouchers in the account book's org, book type and
     * current period; no extra filter or order is passed.
     */
    public DataSet getCurPeriodVoucher(){
        AccountBookInfo accountBook = super.getAccountBook();
        long bookTypeId = accountBook.getBookTypeId();
        long periodId = accountBook.getCurPeriodId();
        long orgId = accountBook.getOrgId();
        DataSet dataSet = Voucher.getDataSet(this.getClass().getName(),
                String.join(",", fields),
                new long[]{orgId},
                bookTypeId,
                periodId,
                null, null);
        return dataSet;
    }

    private void initValue(){
        DataSet dataSet = getCurPeriodVoucher();
        // Yields one row per source type and creator pair, with a count column. For example, rows
        // (0, u1, 3), (1, u1, 2) and (1, u2, 1) give manual 3, mechanism 3 and, for current user
        // u1, 2.
        DataSet set = dataSet.groupBy(fields).count().finish();
        int manual = 0;
        int mechanism = 0;
        int curUserMechanism = 0;
        Iterator<Row> it = set.iterator();
        while (it.hasNext()){
            Row row = it.next();
            Integer count = row.getInteger("count");
            String sourceType = row.getString("sourcetype");
            String creator = row.getString("creator");
            // Only source type "0" counts as manual, and every other value goes to mechanism. The
            // creator is compared with the user id as a string, and only for mechanism rows.
            if ("0".equals(sourceType)){
                manual += count;
            }else {
                mechanism += count;
                if (String.valueOf(ContextUtil.getUserId()).equals(creator)){
                    curUserMechanism += count;
                }
            }
        }
        this.initCnt(MANUAL_VOUCHER_CNT, manual);
        this.initCnt(MECHANISM_VOUCHER_CNT, mechanism);
        // Both rates share one denominator, all vouchers of the period, so the personal rate is
        // the user's mechanism vouchers over every voucher rather than over the user's own
        // vouchers.
        int total = manual + mechanism;
        this.initPro(total, curUserMechanism, PERSONAL_AUTOMATION_RATE_PRO);
        this.initPro(total, mechanism, COMPANY_AUTOMATION_RATE_PRO);
    }

    /**
     * Rounds the ratio to two decimals before scaling, so the bar moves in whole percents: 1 of 3
     * gives 0.33 and then 33, and 2 of 3 gives 0.67 and then 67. With a total of zero the bar is
     * left untouched.
     */
    private void initPro(int total, int mechanism, String key){
        if (total != 0){
            int percent = new BigDecimal(mechanism)
                    .divide(new BigDecimal(total), 2, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal(100)).intValue();
            ProgressBar control = this.getControl(key);
            control.setPercent(Integer.parseInt(String.valueOf(percent)));
        }
    }

    /**
     * Writes the count as text into the control with the given key; the cast assumes that control
     * is a Label.
     */
    private void initCnt(String labelKey, int count){
        Label label = (Label)this.getView().getControl(labelKey);
        label.setText(String.valueOf(count));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Without an account book there is no period or org to filter by, so no list opens.
        if (this.getAccountBook() == null){
            return;
        }
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // Only the two count labels open a list; any other key reaching this switch does nothing
        // here.
        switch (key){
            case MANUAL_VOUCHER_CNT:
                this.showVoucherFormWithFilter(MANUAL_VOUCHER_CNT);
                break;
            case MECHANISM_VOUCHER_CNT:
                this.showVoucherFormWithFilter(MECHANISM_VOUCHER_CNT);
                break;
        }
    }

    /**
     * 过滤打开凭证列表
     * @param key
     */
    private void showVoucherFormWithFilter(String key){
        // Opens the gl_voucher list in a new main tab. It is limited to the book's org, book type
        // and current period, plus the same source type split on "0" that initValue uses, so the
        // list matches the clicked count.
        AccountBookInfo accountBook = super.getAccountBook();
        Long curPeriod = accountBook.getCurPeriodId();
        long orgId = accountBook.getOrgId();
        long bookTypeId = accountBook.getBookTypeId();
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("gl_voucher");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        QFilter periodFilter = new QFilter("period", "=", curPeriod);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        switch (key){
            case MANUAL_VOUCHER_CNT:
                QFilter sourceTypeFilter = new QFilter("sourcetype", "=", "0");
                // The combined filter is kept in orgFilter, and that variable is what gets
                // serialized below.
                orgFilter = orgFilter.and(periodFilter).and(bookTypeFilter).and(sourceTypeFilter);
                break;
            case MECHANISM_VOUCHER_CNT:
                sourceTypeFilter = new QFilter("sourcetype", "!=", "0");
                orgFilter = orgFilter.and(periodFilter).and(bookTypeFilter).and(sourceTypeFilter);
                break;
        }
        // 传递参数
        para.setCustomParam("source", "GLIndexMulOrgPlugin");
        para.setCustomParam("org", String.valueOf(orgId));
        para.setCustomParam("booktype", String.valueOf(bookTypeId));
        // The booked date range is passed only when the period record loads; otherwise the list
        // gets no date range parameter.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(curPeriod, "bd_period");
        if (loadSingle != null) {
            Object[] dates = new Object[]{loadSingle.getDate("begindate"), loadSingle.getDate("enddate")};;
            para.setCustomParam("bookeddate", dates);
        }
        para.setCustomParam("filter", orgFilter.toSerializedString());
        this.getView().showForm(para);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers just the two count labels; the progress bars get no click listener.
        this.addClickListeners(new String[]{MANUAL_VOUCHER_CNT, MECHANISM_VOUCHER_CNT});
    }

    /**
     * 获取机制凭证/人工凭证数量
     * @param orgId
     * @param bookTypeId
     * @param periodId
     * @param qFilter
     * @return
     */
    private int getVoucherCount(long orgId, long bookTypeId, long periodId, QFilter qFilter){
        // Joins org, book type and period filters with the caller's filter and returns the count
        // from VoucherCountHelper.
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("period", "=", periodId));
        qFilters.add(qFilter);
        return VoucherCountHelper.queryVoucherCount(qFilters);
    }
}
