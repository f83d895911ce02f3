/*
 * Static helpers for the voucher edit view that deal with notices tied to voucher entries. When an
 * entry row is clicked, they show that entry's accounting notices (gl_acnotice) and cash-flow
 * notices (gl_cfnotice) in side panels. They also lock entry rows that appear in check records,
 * that is, rows in the *_notice_relation tables. lockEntryByNoticeCheckStatus queries those
 * tables, locks matching rows on the current page, and caches two JSON id lists under lock_notice
 * and cash_notice. afterEntryGridBindData and befroeDeleteRowValidatorByNotice only read that
 * cache back, so they act only after the lock method has filled it for a submitted ("B") voucher.
 * showNoticeOnVoucherEdit finds the entry's own notice; if that notice is checked, it widens the
 * list to every notice linked through one check record, then opens gl_voucher_notice inside the
 * panel.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.NoticeData;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
*
* 凭证查看的通知单侧边栏显示
*/
public class VoucherEditNoticeUtils {
    // 现金流量通知单标识
    private static final String CASH_NOTICE = "cash_notice";

    // 锁定分录的通知单
    private static final String LOCK_NOTICE = "lock_notice";

    // 凭证录入页面上的两个flexpanelap的唯一标识
    private static final String ACPANEL = "acpanel";

    private static final String CFPANEL = "cfpanel";

    // 财务会计上的通知单标识
    private static final String ACP = "acp";

    // 现金流量上的通知单标识
    private static final String CFP = "cfp";

    /**
     * 构造函数私有化
     */
    private VoucherEditNoticeUtils() {

    }


    /**
     * 分录行点击时显示财务会计、现金流量通知单
     *
     * @param evt             行点击事件
     * @param voucherEditView 凭证录入界面
     * @param voucherStatus   凭证当前状态
     */
    protected static void handleNoticeOnVoucherEditView(RowClickEvent evt, IFormView voucherEditView, Long orgId, String voucherStatus) {
        //凭证状态: 保存, 提交
        // 保存状态的凭证没有通知
        if ("A".equals(voucherStatus)){
            // Only status "A" returns early here; any other status goes on to the row checks.
            return;
        }

        //非凭证分录单据体的行点击事件无需处理
        if (null == evt || !(evt.getSource() instanceof EntryGrid) || evt.getRow() < 0 || null == voucherEditView) {
            // Ignores a null event, a click from anything other than an EntryGrid, a negative row
            // index and a missing view.
            return;
        }

        EntryGrid voucherEntryGrid = (EntryGrid) evt.getSource();
        String entryKey = voucherEntryGrid.getKey();
        // Only the voucher's "entries" grid carries notices; clicks on other grids do nothing.
        if ("entries".equals(entryKey)) {
            int row = evt.getRow();
            long voucherEntryId = voucherEditView.getModel().getEntryRowEntity("entries", row).getLong("id");

            // 展示财务会计通知单信息
            int acNoticeCounts = showACNoticeOnVoucherEdit(voucherEditView, voucherEntryId);
            // The "acp" control is shown only when the count is positive, so a row with no
            // accounting notice hides it.
            setNoticePanelVisiable(acNoticeCounts, "acp", voucherEditView);

            //展示现金流量通知单信息
            int cfNoticeCounts = showCFNoticeOnVoucherEdit(voucherEditView, voucherEntryId);
            setNoticePanelVisiable(cfNoticeCounts, "cfp", voucherEditView);

            // With more than one cash-flow notice (for example, a count of 2) and ischeck not
            // equal to "c", maincf, maincfamt and mcfassgrp are disabled. Nothing in this method
            // enables them again.
            if (cfNoticeCounts > 1 && !"c".equals(voucherEditView.getModel().getValue("ischeck"))) {
                voucherEditView.setEnable(Boolean.FALSE, "maincf", "maincfamt", "mcfassgrp");
            }
        }
    }

    /**
     * 凭证为提交状态时, 根据通知单勾稽记录自动锁定分录
     *
     * @param voucherEditView 凭证录入界面
     */
    protected static void lockEntryByNoticeCheckStatus(IFormView voucherEditView, String voucherStatus, VoucherEditCacheManager cacheManager) {
        // Locking applies only to submitted vouchers; for any other status the cache is not
        // written, and the later readers find nothing.
        if (!"B".equals(voucherStatus) || null == voucherEditView) {
            return;
        }
        IDataModel voucherModel = voucherEditView.getModel();
        long voucherId = voucherModel.getDataEntity().getLong("id");

        // The voucher can appear in a check record either as the own side or as the offset (op)
        // side, so both columns are queried.
        QFilter voucherIdFilter = new QFilter(NoticeData.VOUCHER_ID_FIELD, "=", voucherId);
        QFilter opVoucherIdFilter = new QFilter(NoticeData.OP_VOUCHER_ID_FIELD, "=", voucherId);
        // A set keeps each entry id once, even when several check records name the same entry.
        Set<Long> checkedEntries = new HashSet<>(10);

        // 财务会计勾稽过的录入单分录
        try(DataSet logAcEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_acnotice_relation", NoticeData.ENTRY_ID_FIELD, voucherIdFilter.toArray(), null)){
            for (Row row : logAcEntrySet) {
                checkedEntries.add(row.getLong(NoticeData.ENTRY_ID_FIELD));
            }
        }
        // 作为反冲分录被财务会计勾稽过的录入单分录
        try(DataSet logAcOpEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_acnotice_relation", NoticeData.OP_ENTRY_ID_FIELD, opVoucherIdFilter.toArray(), null)){
            for (Row row : logAcOpEntrySet) {
                checkedEntries.add(row.getLong(NoticeData.OP_ENTRY_ID_FIELD));
            }
        }

        // 现金流量勾稽过的单据体
        Set<Long> checkedCfEntryIds = new HashSet<>(10);
        try(DataSet logCfEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_cfnotice_relation", NoticeData.ENTRY_ID_FIELD, voucherIdFilter.toArray(), null)) {
            for (Row row : logCfEntrySet) {
                checkedCfEntryIds.add(row.getLong(NoticeData.ENTRY_ID_FIELD));
            }
        }
        // 作为反冲分录被现金流量勾稽过的录入单分录
        try(DataSet logCfOpEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_cfnotice_relation", NoticeData.OP_ENTRY_ID_FIELD, opVoucherIdFilter.toArray(), null)) {
            for (Row row : logCfOpEntrySet) {
                checkedCfEntryIds.add(row.getLong(NoticeData.OP_ENTRY_ID_FIELD));
            }
        }

        boolean hasCheckedCF = false;
        if (!checkedCfEntryIds.isEmpty()) {
            hasCheckedCF = true;
            // Entries with a cash-flow check are merged into the same lock set as the accounting
            // ones; hasCheckedCF remembers that at least one cash-flow check exists.
            checkedEntries.addAll(checkedCfEntryIds);
        }
        // 没有任何通知
        if (checkedEntries.isEmpty()) {
            return;
        }

        // 锁定已经有通知的分录
        DynamicObjectCollection entries = voucherModel.getEntryEntity("entries");
        // 历史通知
        List<Long> checkedNoticeEntries = new ArrayList<>(entries.size());
        List<Long> checkedNoticeCashEntries = new ArrayList<>(entries.size());

        EntryGrid grid = (EntryGrid) voucherEditView.getControl("entries");
        // The page size limits which rows are locked now. Rows past the page are locked later,
        // when afterEntryGridBindData binds them from the cached ids.
        int size = getSplitSize(entries, grid);

        int i = 0;
        for (DynamicObject entry : entries) {
            long pkValue = entry.getLong("id");
            if (checkedEntries.contains(pkValue)) {
                if (i <= size){
                    // seq is 1-based while the view's row index is 0-based, so seq 3 locks row 2.
                    lockEntry(entry.getInt("seq") - 1, voucherEditView);
                }
                // The id is recorded even when the row is beyond the page, so later binding and
                // the delete check still see it.
                checkedNoticeEntries.add(pkValue);

            } else if (hasCheckedCF) {
                // 有现金流量记录, 检查是否为现金科目
                DynamicObject acct = entry.getDynamicObject("account");
                // Once any cash-flow check exists, every cash-account entry is locked, even one
                // with no record of its own. These ids go into a separate list so deletion can
                // show its own message.
                if (GLUtil.isCashAcct(acct)) {
                    if (i <= size) {
                        lockEntry(entry.getInt("seq") - 1, voucherEditView);
                    }
                    checkedNoticeCashEntries.add(pkValue);
                }
            }
            i++;
        }

        // Both lists are cached as JSON, and an empty list is still written, so later events read
        // the state without querying again.
        cacheManager.set(LOCK_NOTICE, SerializationUtils.toJsonString(checkedNoticeEntries));
        cacheManager.set(CASH_NOTICE, SerializationUtils.toJsonString(checkedNoticeCashEntries));
    }

    private static int getSplitSize(DynamicObjectCollection col, EntryGrid grid) {
        String split = System.getProperty("billmodel.splitpage");
        int size;
        // With no grid paging and no billmodel.splitpage property set to true, every row counts.
        // Otherwise the page row count is used, capped at the number of entries; for example, a
        // page of 50 with 12 entries gives 12.
        if (!grid.isSplitPage() && (split == null || !Boolean.parseBoolean(split))) {
            size = col.size();
        } else {
            size = grid.getPageRow();
            if (size > col.size()) {
                size = col.size();
            }
        }
        return size;
    }

    /**
     * 分录表格绑定数据后，按缓存的勾稽记录控制分录的可编辑状态
     *
     * @param voucherEditView 凭证录入界面
     * @param voucherStatus   凭证当前状态
     * @param rowDatas        绑定的分录行列表
     */
    protected static void afterEntryGridBindData(IFormView voucherEditView, String voucherStatus, List<RowDataEntity> rowDatas, VoucherEditCacheManager cacheManager) {
        if (!"B".equals(voucherStatus) || null == voucherEditView) {
            return;
        }

        String lockNotices = cacheManager.get(LOCK_NOTICE);
        String cashNotices = cacheManager.get(CASH_NOTICE);
        // A blank or absent cache entry becomes an empty list, so lists never cached lock nothing
        // here.
        List<Long> checkedNoticeEntries = StringUtils.isNotBlank(lockNotices) ? SerializationUtils.fromJsonString(lockNotices, List.class) : Collections.emptyList();
        List<Long> checkedNoticeCashEntries = StringUtils.isNotBlank(cashNotices) ? SerializationUtils.fromJsonString(cashNotices, List.class) : Collections.emptyList();

        if (checkedNoticeEntries.isEmpty() && checkedNoticeCashEntries.isEmpty()) {
            return;
        }

        for (RowDataEntity rowData : rowDatas) {
            long entryId = rowData.getDataEntity().getLong("id");
            if (checkedNoticeEntries.contains(entryId) || checkedNoticeCashEntries.contains(entryId)) {
                // Uses the bound row's own index, so rows on later pages are locked as they are
                // bound.
                lockEntry(rowData.getRowIndex(), voucherEditView);
            }
        }
    }

    /**
     * 删除分录前执行的校验函数
     *
     * @param voucherEditView   凭证录入页面实例
     * @param e                 事件
     * @param row               被删除的行索引
     * @param cacheManager      缓存管理器
     */
    protected static void befroeDeleteRowValidatorByNotice(IFormView voucherEditView, BeforeDeleteRowEventArgs e, int row, VoucherEditCacheManager cacheManager) {

        // Null inputs or a negative row index skip the check and leave the deletion allowed.
        if (null == voucherEditView || null == e || row < 0) {
            return;
        }
        IDataModel voucherEditModel = voucherEditView.getModel();
        Object status = voucherEditModel.getValue("billstatus");
        //只校验提交状态的凭证
        if (!"B".equals(status)) {
            return;
        }

        DynamicObject entryRowEntity = voucherEditModel.getEntryRowEntity("entries", row);
        // A row without a primary key has never been saved, so it cannot be in any check record.
        if (null == entryRowEntity || null == entryRowEntity.getPkValue()) {
            return;
        }

        String lockNotices = cacheManager.get(LOCK_NOTICE);
        if (StringUtils.isNotBlank(lockNotices)) {
            List<Long> checkedNoticeEntries = SerializationUtils.fromJsonString(lockNotices, List.class);
            if (checkedNoticeEntries.contains(entryRowEntity.getLong("id"))) {
                // Checked entries are refused with their own message; the return skips the
                // cash-account check, so only one notification appears.
                voucherEditView.showErrorNotification(ResManager.loadKDString("该分录的通知单已经勾稽，不能删除", "VoucherEditNoticeUtils_0", "fi-gl-formplugin"));
                e.setCancel(true);
                return;
            }
        }

        String cashNotices = cacheManager.get(CASH_NOTICE);
        if (StringUtils.isNotBlank(cashNotices)) {
            List<Long> checkedNoticeCashEntries = SerializationUtils.fromJsonString(cashNotices, List.class);
            if (checkedNoticeCashEntries.contains(entryRowEntity.getLong("id"))) {
                voucherEditView.showErrorNotification(ResManager.loadKDString("该凭证存在已经勾稽的现金流量通知单，不能删除包含现金科目的分录", "VoucherEditNoticeUtils_1", "fi-gl-formplugin"));
                // Cash-account entries are refused only because the voucher has some cash-flow
                // check, not because of a record of their own.
                e.setCancel(true);
            }
        }
    }

    ///////////////////////////////// 私有工具方法 start  ////////////////////////////////////////////

    /**
     * 锁定分录
     *
     * @param row                       分录行索引
     * @param voucherEditView     分录所在的界面
     */
    private static void lockEntry(int row, IFormView voucherEditView) {
        // Only these amount, account and dimension fields are disabled for the one row; the row's
        // other fields stay editable.
        voucherEditView.setEnable(Boolean.FALSE, row, "account", "oriamount", "assgrp",
                "currency", "price", "quantity", "creditlocal", "debitlocal");
    }

    /**
     * 设置侧边栏的显示状态
     *
     * @param noticeCounts            通知单个数
     * @param panelKey                flexpanelap对应的唯一标识
     * @param voucherEditView   凭证录入页签
     */
    private static void setNoticePanelVisiable(int noticeCounts,  String panelKey, IFormView voucherEditView) {
        voucherEditView.setVisible(noticeCounts > 0, panelKey);
    }

    /**
     * 凭证录入 显示打开的凭证分录在现金流量上的通知单
     *
     * @param voucherEditView 凭证录入页面
     * @param voucherEntryId    凭证分录id
     */
    private static int showCFNoticeOnVoucherEdit(IFormView voucherEditView, Long voucherEntryId) {
        return showNoticeOnVoucherEdit( voucherEditView, voucherEntryId, CFPANEL, "gl_cfnotice", "gl_cfnotice_relation");
    }

    /**
     * 显示通知单信息
     *
     * @param voucherEditView       凭证录入名页面
     * @param voucherEntryId        凭证分录ID
     * @param flexKey               显示通知单信息的FlexPanelAp的唯一标识
     * @param noticeEntity          通知单主表名称
     * @param noticeCheckLogEntity  通知单勾稽记录表名称
     * @return                      通知单信息显示的行数
     */
    private static int showNoticeOnVoucherEdit(IFormView voucherEditView, Long voucherEntryId,
                                               String flexKey, String noticeEntity, String noticeCheckLogEntity) {
        if (null == voucherEditView) {
            return 0;
        }

        if (null == voucherEditView.getControl(flexKey)) {
            return 0;
        }

        // A null or non-positive id, such as an unsaved row's, yields no notices, and 0 is
        // returned.
        if (null == voucherEntryId || voucherEntryId <= 0 ) {
            return 0;
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("voucherentry", "=", voucherEntryId);

        // Only one notice per voucher entry is looked up, reading just its id and checkstatus.
        DynamicObject ownNotice = QueryServiceHelper.queryOne(noticeEntity, String.join(",", "id", "checkstatus"), qfBuilder.toArray());
        if (null == ownNotice) {
            return 0;
        }

        // By default only the entry's own notice is shown; the list is replaced only when a check
        // record is found.
        List<Object> noticeIds = Collections.singletonList(ownNotice.get("id"));
        // checkstatus "1" marks the notice as checked, so the notices of the entry it was checked
        // against are gathered as well.
        if ("1".equals(ownNotice.getString("checkstatus"))) {
            //如果通知单已勾稽, 查找与哪张凭证分录勾稽
            qfBuilder.clear();
            qfBuilder.add(NoticeData.ENTRY_ID_FIELD, "=", voucherEntryId);
            // Looks for at most one record with this entry on the own side, and falls back to the
            // offset side when none is found.
            List<Object> checkLogPkValues = QueryServiceHelper.queryPrimaryKeys(noticeCheckLogEntity, qfBuilder.toArray(), null, 1);
            if (checkLogPkValues.isEmpty()) {
                qfBuilder.clear();
                qfBuilder.add(NoticeData.OP_ENTRY_ID_FIELD, "=", voucherEntryId);
                checkLogPkValues = QueryServiceHelper.queryPrimaryKeys(noticeCheckLogEntity, qfBuilder.toArray(), null, 1);
            }

            if (!checkLogPkValues.isEmpty()) {
                qfBuilder.clear();
                qfBuilder.add("id", "=", checkLogPkValues.get(0));
                Set<Long> checkedEntryIds = new HashSet<>(10);
                // Both the own and the offset entry ids of that one record are collected, so the
                // notices for both entries are listed.
                try(DataSet checkLogSet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), noticeCheckLogEntity, String.join(",", NoticeData.ENTRY_ID_FIELD, NoticeData.OP_ENTRY_ID_FIELD), qfBuilder.toArray(), null)){
                        for (Row row : checkLogSet) {
                        checkedEntryIds.add(row.getLong(NoticeData.ENTRY_ID_FIELD));
                        checkedEntryIds.add(row.getLong(NoticeData.OP_ENTRY_ID_FIELD));
                    }
                }

                qfBuilder.clear();
                qfBuilder.add("voucherentry", "in", checkedEntryIds);
                // A limit of -1 places no cap on the result. The result replaces the own-notice
                // list entirely, so an empty query leaves nothing to show.
                noticeIds = QueryServiceHelper.queryPrimaryKeys(noticeEntity, qfBuilder.toArray(), null, -1);
            }
        }

        // The panel is shown and gl_voucher_notice is opened inside it, receiving the notice ids
        // and the notice entity name.
        if (noticeIds.size() > 0) {
            voucherEditView.setVisible(Boolean.TRUE, flexKey);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("gl_voucher_notice");
            form.getOpenStyle().setShowType(ShowType.InContainer);
            form.getOpenStyle().setTargetKey(flexKey);
            form.setCustomParam("noticeids", noticeIds);
            form.setCustomParam("notice_entity", noticeEntity);
            voucherEditView.showForm(form);
        }
        // The caller uses this count to set panel visibility and, for cash flow, to decide whether
        // to lock the main cash-flow fields.
        return noticeIds.size();
    }

    /**
     * 凭证录入 显示打开的凭证分录在财务会计上的通知单
     *
     * @param voucherEditView 凭证录入页面
     * @param voucherEntryId 凭证分录id
     */
    private static int showACNoticeOnVoucherEdit(IFormView voucherEditView, Long voucherEntryId) {
        return showNoticeOnVoucherEdit(voucherEditView, voucherEntryId, ACPANEL, "gl_acnotice", "gl_acnotice_relation");
    }

    ///////////////////////////////// 私有工具方法 end  ////////////////////////////////////////////
}
