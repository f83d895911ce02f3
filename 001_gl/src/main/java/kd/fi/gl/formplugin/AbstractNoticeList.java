/*
 * Opens the check form or undoes checks for a notice list, and acts only after the check or
 * cancel-check operation has not failed. A successful check opens the subclass's check form in a
 * new main tab. A cancel-check passes the selected primary keys to cancelCheck and then refreshes
 * the list. cancelCheck finds the voucher entries of the selected notices that are checked. It
 * then finds every log row in the subclass's log entity that references one of those entries on
 * either side, and widens the set with both entries on those rows. Finally it deletes the rows and
 * saves every notice on the widened entries as unchecked.
 */
package kd.fi.gl.formplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.common.NoticeData;

/**
 * 通知单列表：核销（打开通知单核销界面）和取消核销（删除所选通知单所在的核销日志，整组改回未核销）
 */
public abstract class AbstractNoticeList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A null operation result counts as success; only an explicit failure stops the handling.
        if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
            return;
        }
        if (NoticeData.OP_CHECK.equals(e.getOperateKey())) {
            ReportShowParameter param = new ReportShowParameter();
            param.setFormId(getNoticeCheckFormId());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        } else if (NoticeData.OP_CANCEL_CHECK.equals(e.getOperateKey())) {
            // The list is refreshed even when cancelCheck returns early with a tip.
            cancelCheck(getSelectedRows().getPrimaryKeyValues());
            ((IListView) getView()).refresh();
        }
    }

    private void cancelCheck(Object[] noticeIds) {
        String entity = getView().getEntityId();
        // Only notices whose status equals the checked value contribute their voucher entry, so
        // unchecked notices in the selection are ignored and repeated entries collapse in the set.
        Set<Long> entryIds = QueryServiceHelper.query(entity, NoticeData.VCH_ENTRY + "," + NoticeData.CHECK_STATUS,
                new QFilter(NoticeData.ID, "in", Arrays.asList(noticeIds)).toArray()).stream()
                .filter(n -> NoticeData.CHECK_STATUS_CHECKED.equals(n.getString(NoticeData.CHECK_STATUS)))
                .map(n -> n.getLong(NoticeData.VCH_ENTRY)).collect(Collectors.toSet());
        // When no selected notice is checked, the user gets a tip and nothing is deleted or saved.
        if (entryIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择已核销的通知单。", "AbstractNoticeList_0", "fi-gl-formplugin"));
            return;
        }
        String logEntity = getCheckLogEntity();
        // A log row matches when either its ENTRY_ID_FIELD or its OP_ENTRY_ID_FIELD is one of the
        // chosen entries.
        QFilter logFilter = new QFilter(NoticeData.ENTRY_ID_FIELD, "in", entryIds).or(new QFilter(NoticeData.OP_ENTRY_ID_FIELD, "in", entryIds));
        Set<Object> logIds = QueryServiceHelper.query(logEntity, "id", logFilter.toArray()).stream().map(r -> r.get("id")).collect(Collectors.toSet());
        // Selecting a notice on entry 1 whose log row pairs it with entry 2 resets the notices on
        // both entries 1 and 2.
        Set<Long> groupEntryIds = new HashSet<>(entryIds);
        for (DynamicObject r : QueryServiceHelper.query(logEntity, NoticeData.ENTRY_ID_FIELD + " e," + NoticeData.OP_ENTRY_ID_FIELD + " o",
                new QFilter("id", "in", logIds).toArray())) {
            groupEntryIds.add(r.getLong("e"));
            groupEntryIds.add(r.getLong("o"));
        }
        // The log rows are deleted only after the loop above has read their entry ids, because
        // deleting them first would leave nothing to widen the group from.
        DeleteServiceHelper.delete(logEntity, new QFilter("id", "in", logIds).toArray());
        // Every notice on an entry in the group is loaded, whatever its status, with only the
        // status field, and all of them are saved in one batch.
        DynamicObject[] notices = BusinessDataServiceHelper.load(entity, NoticeData.CHECK_STATUS,
                new QFilter(NoticeData.VCH_ENTRY, "in", groupEntryIds).toArray());
        for (DynamicObject notice : notices) {
            notice.set(NoticeData.CHECK_STATUS, NoticeData.CHECK_STATUS_UN_CHECKED);
        }
        SaveServiceHelper.save(notices);
    }

    /**
     * 通知单核销界面
     */
    protected abstract String getNoticeCheckFormId();

    /**
     * 通知单核销日志实体
     */
    protected abstract String getCheckLogEntity();
}
