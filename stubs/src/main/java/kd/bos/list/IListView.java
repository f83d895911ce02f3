// Stand-in for the host platform: IListView, written from its callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
    ControlFilters getControlFilters();
    ListSelectedRowCollection getSelectedRows();
    ListSelectedRowCollection getCurrentListAllRowCollection();
    Object getFocusRowPkId();
    void refresh();
}
