/*
 * Acts as a find-and-replace dialog for the edescription column of the parent form's entries grid.
 * itemClick routes toolbar clicks and requires non-empty search text before running find-next,
 * replace in the current row, or replace in every row. Each action reads the search and replace
 * text from this form's model and writes into the parent's model. It then sends the parent view's
 * actions so the parent shows the change.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class VoucherSearchAndReplacePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.click(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "replaceall":
                if (verify()) replaceAll();
                break;
            case "replace":
                if (verify()) replace();
                break;
            case "searchnext":
                if (verify()) search();
                break;
            default:
                break;
        }
    }

    private void replaceAll() {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        IDataModel pm = pView.getModel();
        String oStr = (String) this.getModel().getValue("searchtext");
        String nStr = (String) this.getModel().getValue("replacetext");
        DynamicObjectCollection col = pm.getEntryEntity("entries");
        // Rows are updated between beginInit and endInit, and the grid is refreshed once after the
        // loop with updateView.
        pm.beginInit();
        // i tracks the row index, which setValue needs while the loop walks DynamicObjects.
        int i = 0;
        for (DynamicObject obj : col) {
            String desc = obj.getString("edescription");
            // String.replace changes every occurrence, e.g. "rent, rent" with rent → fee becomes
            // "fee, fee".
            if (StringUtils.isNotEmpty(desc) && desc.contains(oStr)) {
                desc = desc.replace(oStr, nStr);
                pm.setValue("edescription", desc, i);
            }
            i++;
        }
        pm.endInit();
        pView.updateView("entries");
        view.sendFormAction(pView);
    }

    private boolean verify() {
        String val = (String) this.getModel().getValue("searchtext");
        // When there is no search text, a tip is shown and the action is blocked.
        if (StringUtils.isEmpty(val)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入查找内容", "VoucherSearchAndReplacePlugin_0", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void replace() {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        // Only the parent grid's current row is changed, and only when its description is not
        // empty.
        int i = pView.getModel().getEntryCurrentRowIndex("entries");
        IDataModel pm = pView.getModel();
        String desc = (String) pm.getValue("edescription", i);
        if (StringUtils.isNotEmpty(desc)) {
            String oStr = (String) this.getModel().getValue("searchtext");
            String nStr = (String) this.getModel().getValue("replacetext");
            desc = desc.replace(oStr, nStr);
            pm.setValue("edescription", desc, i);
            this.getView().sendFormAction(pView);
        }
    }

    private void search() {
        String val = (String) this.getModel().getValue("searchtext");
        // The search text is trimmed before matching; the replace actions use it untrimmed.
        val = val.trim();
        if (StringUtils.isEmpty(val)) return;
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        int begin = pView.getModel().getEntryCurrentRowIndex("entries");
        int count = pView.getModel().getEntryRowCount("entries");
        IDataModel pm = pView.getModel();
        EntryGrid eg = (EntryGrid) pView.getControl("entries");
        int size = 0;
        // size is the smaller of the row count and the grid's page row count, so rows beyond it
        // are never scanned. Example: a page of 50, 120 rows and current row 10 check rows 11 to
        // 49, then rows 0 to 9.
        if (count >= eg.getPageRow()) {
            size = eg.getPageRow();
        } else {
            size = count;
        }
        // When the current row is at or past size, nothing is searched.
        if (begin < size) {
            for (int nextRow = begin + 1; nextRow < size; nextRow++) {
                String desc = (String) pm.getValue("edescription", nextRow);
                if (StringUtils.isNotEmpty(desc) && desc.contains(val)) {
                    // Selects the first match after the current row. The second loop wraps to the
                    // top and stops before the current row, so that row itself is never matched.
                    eg.selectRows(nextRow);
                    this.getView().sendFormAction(pView);
                    return;
                }
            }
            for (int nextRow = 0; nextRow < begin; nextRow++) {
                String desc = (String) pm.getValue("edescription", nextRow);
                if (StringUtils.isNotEmpty(desc) && desc.contains(val)) {
                    eg.selectRows(nextRow);
                    this.getView().sendFormAction(pView);
                    return;
                }
            }
        }
    }
}
