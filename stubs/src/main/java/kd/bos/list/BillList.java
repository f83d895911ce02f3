// Stand-in for the host platform: BillList, written from its callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

/** The list control of a list form: the rows in it and those selected are set by the caller. */
public class BillList extends AbstractGrid {
    private String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private final List<IListColumn> showListColumns = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private final List<Long> selectedMainOrgIds = new ArrayList<>();
    private final List<ListRowClickListener> doubleClickListeners = new ArrayList<>();
    private final List<Consumer<Object>> rowFilterListeners = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;
    private boolean multi = true;
    private int refreshes;

    public String getBillFormId() { return billFormId != null ? billFormId : view == null ? null : view.getEntityId(); }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public String getEntityId() { return getBillFormId(); }
    public MainEntityType getEntityType() { return EntityMetadataCache.getDataEntityType(getBillFormId()); }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public ListSelectedRow getCurrentSelectedRowInfo() { return selectedRows.isEmpty() ? null : selectedRows.get(0); }
    public ListSelectedRowCollection getCurrentListAllRowCollection() { return allRows; }
    public Object getFocusRowPkId() { ListSelectedRow r = getCurrentSelectedRowInfo(); return r == null ? null : r.getPrimaryKeyValue(); }
    public List<Long> getSelectedMainOrgIds() { return selectedMainOrgIds; }
    public List<IListColumn> getShowListColumns() { return showListColumns; }
    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() { return new BeforeCreateListColumnsArgs(this, showListColumns); }
    public List<Control> getItems() { return items; }
    public IListModel getListModel() { return view instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) view).getListModel() : null; }
    public void clearSelection() { selectedRows.clear(); clearEntryState(); }
    public void setMulti(boolean multi) { this.multi = multi; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public void setMainOrgQFilter(QFilter mainOrgQFilter) { this.mainOrgQFilter = mainOrgQFilter; }
    public QFilter getMainOrgQFilter() { return mainOrgQFilter; }
    public void addListRowDoubleClickListener(ListRowClickListener l) { doubleClickListeners.add(l); }
    public void addListRowFilterListeners(Consumer<Object> l) { rowFilterListeners.add(l); }
    /**
     * In the platform, refresh reloads the list's rows. In this stub it only increments a counter,
     * which getRefreshCount reports, and no rows or selection change.
     */
    public void refresh() { refreshes++; }
    public int getRefreshCount() { return refreshes; }
}
