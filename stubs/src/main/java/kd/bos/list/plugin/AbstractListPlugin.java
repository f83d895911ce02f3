// Stand-in for the host platform: AbstractListPlugin, written from its callers.
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;

/** Base of list plug-ins: form events plus the list's own (filters, columns, data provider, rows). */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The rows selected in the list view. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() { return ((kd.bos.list.IListView) getView()).getSelectedRows(); }
    /** The main organisations chosen in the list (those of its bill list control, "billlistap"). */
    public java.util.List<Long> getSelectedMainOrgIds() {
        kd.bos.list.BillList list = getView().getControl("billlistap");
        return list == null ? new java.util.ArrayList<>() : list.getSelectedMainOrgIds();
    }
    /** The filters of the list's controls (those of its list view). */
    public kd.bos.entity.filter.ControlFilters getControlFilters() { return ((kd.bos.list.IListView) getView()).getControlFilters(); }
    public void setFilter(SetFilterEvent e) { }
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) { }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) { }
    public void filterContainerInit(FilterContainerInitArgs args) { }
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) { }
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) { }
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) { }
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
    public void billClosedCallBack(BillClosedCallBackEvent e) { }
    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
    public void afterQueryOfExport(AfterQueryOfExportEvent e) { }
    public void listRowClick(ListRowClickEvent evt) { }
    public void listRowDoubleClick(ListRowClickEvent evt) { }
}
