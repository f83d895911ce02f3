/*
 * Shows counts of the account book's unposted current-period vouchers in four labels, split by
 * bill status and check status, and opens a matching filtered voucher list when a label is
 * clicked. checkPermission asks the permission service about one permission item per label for the
 * book's org. registerListener makes only labels with a result of 1 clickable, and setValue fills
 * only those labels. getVoucherCount groups the rows read by getVocher and sorts the counts into
 * the labels, while showVoucherList rebuilds the same splits as list filters. Without an account
 * book no label is filled and no list opens.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.voucher.count.VoucherCountHelper;

/**
 * 凭证
 *
 */
public class CardVoucherPlugin extends CardHomePlugin {
    /**
     * Label keys; each one is also the click key and the map key for both the counts and the
     * permission results.
     */
    private static final String TEMP_CNT = "tempcnt";
    private static final String SUBMIT_CNT = "subcnt";
    private static final String AUDIT_CNT = "audcnt";
    private static final String POST_CNT = "postcnt";

    /**
     * Permission item ids, each paired with one label in checkPermission; ALL_PERM fixes the order
     * in which they are checked.
     */
    private static final String SUBMIT = "804f6478000000ac";
    private static final String AUDIT = "47162f66000000ac";
    private static final String CHECK = "/KT3DYXQC54Y";
    private static final String POST = "/KT1KPHCT41P";

    private static final String[] ALL_CNT = {TEMP_CNT, SUBMIT_CNT, AUDIT_CNT, POST_CNT};
    private static final String[] ALL_PERM = {SUBMIT, AUDIT, CHECK, POST};

    @Override
    public void afterCreateNewData(EventObject e) {
        if (this.getAccountBook() == null){
            return;
        }
        this.setValue();
    }

    /**
     * Maps each label key to the permission service result for its item, checked for the current
     * user on the book's org. An empty map comes back when there is no account book.
     */
    private Map<String, Integer> checkPermission(){
        Map<String, Integer> perMap = new HashMap<>(ALL_PERM.length);
        AccountBookInfo accountBook = super.getAccountBook();
        if (accountBook == null){
            return perMap;
        }
        long orgId = accountBook.getOrgId();
        Map<String, String> map = new HashMap<>(ALL_PERM.length);
        map.put(SUBMIT, TEMP_CNT);
        map.put(AUDIT, SUBMIT_CNT);
        map.put(CHECK, AUDIT_CNT);
        map.put(POST, POST_CNT);
        for (String perm : ALL_PERM){
            // The callers treat only a result of 1 as granted.
            int permission = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId,
                    "83bfebc8000017ac", "gl_voucher", perm);
            perMap.put(map.get(perm), permission);
        }
        return perMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any clicked key goes to showVoucherList; this class adds listeners only to the labels
        // the user has permission for.
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        this.showVoucherList(key);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Map<String, Integer> perMap = this.checkPermission();
        for (Map.Entry<String, Integer> entry : perMap.entrySet()){
            // Labels whose result is not 1 get no listener, and setValue also leaves them without
            // a count.
            if (entry.getValue() == 1){
                this.addClickListeners(new String[]{entry.getKey()});
            }
        }
    }

    /**
     * 设置值，仅对有权限的项显示数量
     *
     */
    private void setValue(){
        // Every label key has an entry here, because getVoucherCount first fills all four with
        // zero; the number is written only into permitted labels.
        Map<String, Integer> map = this.getVoucherCount();
        Map<String, Integer> perMap = this.checkPermission();
        for (Map.Entry<String, Integer> entry : map.entrySet()){
            Label label = (Label)this.getView().getControl(entry.getKey());
            if (perMap.get(entry.getKey()) == 1) {
                label.setText(String.valueOf(entry.getValue()));
            }
        }
    }

    /**
     * Reads bill status and check status of unposted vouchers in the book's org, book type and
     * current period, narrowed by the caller's filter. The view's entity id is passed as the first
     * argument.
     */
    private DataSet getVocher(QFilter customFilter){
        AccountBookInfo accountBook = super.getAccountBook();
        long bookTypeId = accountBook.getBookTypeId();
        long periodId = accountBook.getCurPeriodId();
        long orgId = accountBook.getOrgId();
        QFilter postFilter = new QFilter("ispost", "=", false);
        String selectField = "billstatus,ischeck";
        DataSet dataSet = Voucher.getDataSet(this.getView().getEntityId(),
                selectField,
                new long[]{orgId},
                bookTypeId,
                periodId,
                new QFilter[]{postFilter, customFilter}, null);
        return dataSet;
    }

    /**
     *
     * 获取凭证数量，结果是所有的
     *
     * @return
     */
    private Map<String,Integer> getVoucherCount() {
        Map<String,Integer> result = new HashMap<>(ALL_CNT.length);
        for (String cnt : ALL_CNT){
            result.put(cnt, 0);
        }
        // Only statuses A, B and C are read, and getVocher already excludes posted vouchers.
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"A", "B", "C"});
        DataSet dataSet = this.getVocher(statusFilter)
                .groupBy(new String[] { "billstatus", "ischeck" }).count().finish();
        int submitCount = 0, auditCount = 0, checkCount = 0, postCount = 0;
        Iterator<Row> it = dataSet.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            Integer count = row.getInteger("count");
            String status = row.getString("billstatus");
            String checkStatus = row.getString("ischeck");
            // Status A goes to TEMP_CNT and B goes to SUBMIT_CNT. Check status "b" also adds B and
            // C vouchers to AUDIT_CNT, and C vouchers without it go to POST_CNT, so one B voucher
            // can appear in two labels. For example, rows (B, b, 2), (C, b, 1) and (C, a, 4) give
            // SUBMIT_CNT 2, AUDIT_CNT 3 and POST_CNT 4.
            switch (status) {
                case "A":
                    submitCount += count;
                    break;
                case "B":
                    auditCount += count;
                    if ("b".equals(checkStatus)){
                        checkCount += count;
                    }
                    break;
                case "C":
                    if ("b".equals(checkStatus)){
                        checkCount += count;
                    }else {
                        postCount += count;
                    }
                    break;
            }
        }
        result.put(TEMP_CNT, submitCount);
        result.put(SUBMIT_CNT, auditCount);
        result.put(AUDIT_CNT, checkCount);
        result.put(POST_CNT, postCount);
        return result;
    }

    /**
     * List filter behind AUDIT_CNT: status B or C with check status "b", following the check
     * status rule used for AUDIT_CNT in counting.
     */
    private QFilter checkCashFilter(){
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
        QFilter checkFilter = new QFilter("ischeck", "=", "b");
        QFilter acctFilter = statusFilter.and(checkFilter);
        return acctFilter;
    }

    /**
     * List filter behind POST_CNT: status C, not posted, and a check status other than "b", which
     * are the rows counted into POST_CNT.
     */
    private QFilter checkPostFilter(){
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter postFilter = new QFilter("ispost", "=", false);
        QFilter checkFilter = new QFilter("ischeck", "!=", "b");
        QFilter acctFilter = statusFilter.and(postFilter).and(checkFilter);
        return acctFilter;
    }

    /**
     * 显示凭证列表
     *
     * @param key
     */
    private void showVoucherList(String key) {
        // Opens the gl_voucher list in a new main tab for the clicked label, with the book's org,
        // period and book type joined to that label's status filter.
        AccountBookInfo accountBook = super.getAccountBook();
        if (accountBook == null){
            return;
        }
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
        QFilter statusFilter = null;
        String[] mulStatus = null;
        String[] mulCheck = null;
        // Besides the filter, each case sets the status values passed as a custom parameter, and
        // the last two cases also set the check values. An unknown key leaves all three null, so
        // no filter parameter is sent.
        switch (key) {
            case TEMP_CNT:
                statusFilter = new QFilter("billstatus", "=", "A");
                statusFilter = statusFilter.and(orgFilter).and(periodFilter).and(bookTypeFilter);
                mulStatus = new String[]{"A"};
                break;
            case SUBMIT_CNT:
                statusFilter = new QFilter("billstatus", "=", "B");
                statusFilter = statusFilter.and(orgFilter).and(periodFilter).and(bookTypeFilter);
                mulStatus = new String[]{"B"};
                break;
            case AUDIT_CNT:
                QFilter acctFilter = this.checkCashFilter();
                statusFilter = acctFilter.and(orgFilter).and(periodFilter).and(bookTypeFilter);
                mulStatus = new String[]{"B", "C"};
                mulCheck = new String[]{"b"};
                break;
            case POST_CNT:
                QFilter postFilter = this.checkPostFilter();
                statusFilter = postFilter.and(orgFilter).and(periodFilter).and(bookTypeFilter);
                mulStatus = new String[]{"C"};
                mulCheck = new String[]{"a", "c"};
                // 添加过账列
                para.setCustomParam("addPostColumn", "0");
                break;
        }
        // 传递参数
        para.setCustomParam("source", "GLIndexMulOrgPlugin");
        para.setCustomParam("org", String.valueOf(orgId));
        para.setCustomParam("booktype", bookTypeId + "");
        para.setCustomParam("status", mulStatus);
        para.setCustomParam("addCheckColumn", mulCheck);
        // The booked date range is passed only when the period record loads.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(curPeriod, "bd_period");
        if (loadSingle != null) {
            Object[] dates = new Object[]{loadSingle.getDate("begindate"), loadSingle.getDate("enddate")};;
            para.setCustomParam("bookeddate", dates);
        }
        if (statusFilter != null){
            para.setCustomParam("filter", statusFilter.toSerializedString());
        }
        this.getView().showForm(para);
    }

    /**
     * 根据不同状态查询凭证数量
     * @param billStatus
     * @param isCheck
     * @return
     */
    private int getVoucherCount(List<String> billStatus, List<String> isCheck){
        // Counts, through VoucherCountHelper, the unposted vouchers in the book's org, book type
        // and current period that have the given statuses. The check status filter is added only
        // when isCheck holds values.
        AccountBookInfo accountBook = super.getAccountBook();
        long bookTypeId = accountBook.getBookTypeId();
        long periodId = accountBook.getCurPeriodId();
        long orgId = accountBook.getOrgId();
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("period", "=", periodId));
        qFilters.add(new QFilter("billstatus", "in", billStatus));
        if (!CollectionUtils.isEmpty(isCheck)){
            qFilters.add(new QFilter("ischeck", "in", isCheck));
        }
        qFilters.add(new QFilter("ispost", "=", false));
        return VoucherCountHelper.queryVoucherCount(qFilters);
    }
}
