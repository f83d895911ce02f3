/*
 * Shared helpers for the notice matching form, which has a sent list and a received list. Matching
 * counts only data rows and treats a missing amount as zero. Manual and automatic matching both go
 * through check, which saves one log on the entity plus _relation, with sent entries on one side
 * and received entries on the other, then marks those notices checked. Cancelling finds the logs
 * behind the selected checked rows, deletes them and resets every notice in those groups to
 * unchecked.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.common.NoticeData;
import kd.fi.gl.util.VoucherUtil;

/**
 * 通知单核销界面（发出、收到两个列表）的公共处理：默认值、合计、联查凭证，以及手工、自动核销和取消核销。
 * 一次核销写一条核销日志（通知单实体加 _relation）：本方（发出）分录在 logentry，对方（收到）分录在 oplogentry，
 * 参与核销的通知单核销状态置为已核销。
 */
class NoticeRptFormHelper {

    private NoticeRptFormHelper() {
    }

    /** 组织的本位币 */
    static Long getLocalCurrencyId(long orgId) {
        Map<String, Long> info = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        // Null when the organization has no base accounting info.
        return info == null ? null : info.get("baseCurrencyID");
    }

    /**
     * Midnight on day 1 of the date's month, in the default time zone.
     */
    static Date getMonthStartDate(Date date) {
        Calendar c = dayStart(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    static Date getMonthEndDate(Date date) {
        Calendar c = dayStart(date);
        // Example: for a 30-day month this gives midnight at the start of day 30, so later times
        // on that day fall after it.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** 列表全部数据行的金额合计 */
    static BigDecimal getSumResult(ReportList list) {
        IReportListModel model = list.getReportModel();
        // Every row index is passed in, but getDataRows keeps only data rows, so total rows are
        // not added again.
        return getTotalAmount(list, IntStream.range(0, model.getRowCount()).boxed().collect(Collectors.toList()));
    }

    /** 指定行中数据行的金额合计 */
    static BigDecimal getTotalAmount(ReportList list, List<Integer> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : getDataRows(list, rows)) {
            total = total.add(amountOf(row));
        }
        return total;
    }

    /** 点凭证号联查凭证 */
    static void hyperToVoucher(ReportList list, HyperLinkClickEvent evt) {
        DynamicObject row = list.getReportModel().getRowData(evt.getRowIndex());
        // Only the voucher-number column links, and only when the row carries a nonzero voucher
        // id.
        if (NoticeRptConstant.VOUCHERNO.equals(evt.getFieldName()) && row.getLong(NoticeRptConstant.VOUCHERID) != 0L) {
            VoucherUtil.hyperVoucher(row.getLong(NoticeRptConstant.VOUCHERID), list.getView());
        }
    }

    /**
     * 手工核销：两边选中的未核销通知单金额合计相等时核销为一组
     */
    static boolean manualCheckNoticeOnRptForm(ReportList sendList, ReportList receiveList, String entity, long orgId) {
        List<DynamicObject> sends = getSelectedRows(sendList);
        List<DynamicObject> receives = getSelectedRows(receiveList);
        // All tips are shown on the sent list's view.
        if (sends.isEmpty() || receives.isEmpty()) {
            sendList.getView().showTipNotification(ResManager.loadKDString("请在发出和收到的通知单中分别选择要核销的数据。", "NoticeRptFormHelper_0", "fi-gl-formplugin"));
            return false;
        }
        // One already-checked row in either selection blocks the whole match.
        if (sends.stream().anyMatch(NoticeRptFormHelper::isChecked) || receives.stream().anyMatch(NoticeRptFormHelper::isChecked)) {
            sendList.getView().showTipNotification(ResManager.loadKDString("所选通知单中有已核销的数据。", "NoticeRptFormHelper_1", "fi-gl-formplugin"));
            return false;
        }
        // compareTo ignores scale, so 100.0 equals 100.00; sends of 30 and 70 against one receive
        // of 100 form a single group.
        if (sum(sends).compareTo(sum(receives)) != 0) {
            sendList.getView().showTipNotification(ResManager.loadKDString("发出和收到的通知单金额合计不相等，不能核销。", "NoticeRptFormHelper_2", "fi-gl-formplugin"));
            return false;
        }
        check(entity, sends, receives);
        return true;
    }

    /**
     * 自动核销：未核销的发出、收到通知单按币别和金额一一配对核销
     */
    static boolean autoCheckNoticeOnRptForm(ReportList sendList, ReportList receiveList, String entity, long orgId) {
        // Greedy pairing: each unchecked send takes the first unchecked receive with equal amount
        // and currency, in list order. Example: sends 50 and 50 against one receive of 50 give one
        // pair, and the second send finds nothing.
        List<DynamicObject> receives = getAllRows(receiveList).stream().filter(r -> !isChecked(r)).collect(Collectors.toList());
        boolean checked = false;
        for (DynamicObject send : getAllRows(sendList)) {
            if (isChecked(send)) {
                continue;
            }
            for (DynamicObject receive : receives) {
                // Currency may be a base-data object or an id; idOf reduces both to the key, and
                // String.valueOf compares them as text.
                if (amountOf(send).compareTo(amountOf(receive)) == 0
                        && String.valueOf(idOf(send.get(NoticeData.CURRENCY))).equals(String.valueOf(idOf(receive.get(NoticeData.CURRENCY))))) {
                    check(entity, java.util.Collections.singletonList(send), java.util.Collections.singletonList(receive));
                    // Removing the receive stops it from pairing twice, and the break right after
                    // ends this inner loop once the list has changed.
                    receives.remove(receive);
                    checked = true;
                    break;
                }
            }
        }
        if (!checked) {
            sendList.getView().showTipNotification(ResManager.loadKDString("没有可以自动核销的通知单。", "NoticeRptFormHelper_3", "fi-gl-formplugin"));
        }
        return checked;
    }

    /**
     * 取消核销：选中的已核销通知单所在的核销组整组取消
     */
    static boolean cancelCheckNoticeOnRptForm(ReportList sendList, ReportList receiveList, String entity) {
        Set<Long> entryIds = new HashSet<>();
        for (ReportList list : new ReportList[] {sendList, receiveList}) {
            // Only checked rows count; unchecked rows in the selection are ignored.
            getSelectedRows(list).stream().filter(NoticeRptFormHelper::isChecked).forEach(r -> entryIds.add(r.getLong(NoticeData.VCH_ENTRY)));
        }
        if (entryIds.isEmpty()) {
            sendList.getView().showTipNotification(ResManager.loadKDString("请选择已核销的通知单。", "NoticeRptFormHelper_4", "fi-gl-formplugin"));
            return false;
        }
        String logEntity = entity + "_relation";
        // A log may hold the entry on either side, so both sides are searched.
        QFilter filter = new QFilter(NoticeData.ENTRY_ID_FIELD, "in", entryIds).or(new QFilter(NoticeData.OP_ENTRY_ID_FIELD, "in", entryIds));
        Set<Object> logIds = QueryServiceHelper.query(logEntity, "id", filter.toArray()).stream().map(r -> r.get("id")).collect(Collectors.toSet());
        Set<Long> groupEntryIds = new HashSet<>(entryIds);
        // Every entry of those logs joins the set, so cancelling one notice reopens all of its
        // partners in the group.
        for (DynamicObject r : QueryServiceHelper.query(logEntity, NoticeData.ENTRY_ID_FIELD + " e," + NoticeData.OP_ENTRY_ID_FIELD + " o",
                new QFilter("id", "in", logIds).toArray())) {
            groupEntryIds.add(r.getLong("e"));
            groupEntryIds.add(r.getLong("o"));
        }
        DeleteServiceHelper.delete(logEntity, new QFilter("id", "in", logIds).toArray());
        // Status is reset here by voucher entry id, whereas check sets it by notice id.
        setCheckStatus(entity, new QFilter(NoticeData.VCH_ENTRY, "in", groupEntryIds), NoticeData.CHECK_STATUS_UN_CHECKED);
        return true;
    }

    private static void check(String entity, List<DynamicObject> sends, List<DynamicObject> receives) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity + "_relation");
        log.set(NoticeData.CHECKLOG_LOC_CHECK, Boolean.TRUE);
        DynamicObjectCollection entries = log.getDynamicObjectCollection(NoticeData.CHECKLOG_ENTRY);
        for (DynamicObject send : sends) {
            DynamicObject entry = entries.addNew();
            entry.set(NoticeData.CHECKLOG_ENTRYID, send.getLong(NoticeData.VCH_ENTRY));
            entry.set(NoticeData.CHECKLOG_VOUCHERID, send.getLong(NoticeRptConstant.VOUCHERID));
        }
        DynamicObjectCollection opEntries = log.getDynamicObjectCollection(NoticeData.CHECKLOG_OP_ENTRY);
        for (DynamicObject receive : receives) {
            DynamicObject entry = opEntries.addNew();
            entry.set(NoticeData.CHECKLOG_OP_ENTRYID, receive.getLong(NoticeData.VCH_ENTRY));
            entry.set(NoticeData.CHECKLOG_OP_VOUCHERID, receive.getLong(NoticeRptConstant.VOUCHERID));
        }
        // The log is saved before any status changes.
        SaveServiceHelper.save(new DynamicObject[] {log});
        List<Object> noticeIds = new ArrayList<>();
        sends.forEach(r -> noticeIds.add(r.get(NoticeData.ID)));
        receives.forEach(r -> noticeIds.add(r.get(NoticeData.ID)));
        setCheckStatus(entity, new QFilter(NoticeData.ID, "in", noticeIds), NoticeData.CHECK_STATUS_CHECKED);
    }

    private static void setCheckStatus(String entity, QFilter filter, String status) {
        // Only the status field is loaded, and all matched notices are saved in one batch.
        DynamicObject[] notices = BusinessDataServiceHelper.load(entity, NoticeData.CHECK_STATUS, filter.toArray());
        for (DynamicObject notice : notices) {
            notice.set(NoticeData.CHECK_STATUS, status);
        }
        SaveServiceHelper.save(notices);
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean isChecked(DynamicObject row) {
        return NoticeData.CHECK_STATUS_CHECKED.equals(row.getString(NoticeData.CHECK_STATUS));
    }

    private static BigDecimal amountOf(DynamicObject row) {
        BigDecimal amount = row.getBigDecimal(NoticeRptConstant.AMOUNT);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static BigDecimal sum(List<DynamicObject> rows) {
        return rows.stream().map(NoticeRptFormHelper::amountOf).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static List<DynamicObject> getSelectedRows(ReportList list) {
        int[] selected = list.getEntryState().getSelectedRows();
        // No selection yields an empty list.
        return getDataRows(list, selected == null ? new ArrayList<>() : IntStream.of(selected).boxed().collect(Collectors.toList()));
    }

    private static List<DynamicObject> getAllRows(ReportList list) {
        return getDataRows(list, IntStream.range(0, list.getReportModel().getRowCount()).boxed().collect(Collectors.toList()));
    }

    /** 数据行（rowtype 1）；合计等其它行不算 */
    private static List<DynamicObject> getDataRows(ReportList list, List<Integer> rows) {
        IReportListModel model = list.getReportModel();
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (Integer row : rows) {
            // Null or out-of-range indexes are skipped instead of failing.
            DynamicObject data = row == null || row < 0 || row >= model.getRowCount() ? null : model.getRowData(row);
            if (data != null && NoticeRptConstant.ROWTYPE_DATA.equals(data.getString(NoticeRptConstant.ROWTYPE))) {
                result.add(data);
            }
        }
        return result;
    }
}
