// Stand-in for the host platform: ListShowParameter, written from its callers.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private final LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
    private boolean lookUp, multiSelect, showApproved, showFilter = true, showQuickFilter = true;
    private long useOrgId;

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }
    public ListFilterParameter getTreeFilterParameter() { return treeFilterParameter; }
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() { return linkQueryPkIdCollection; }
    public void addLinkQueryPkId(Object pkId) { linkQueryPkIdCollection.add(new LinkQueryPkId(pkId)); }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
    public void setShowFilter(boolean showFilter) { this.showFilter = showFilter; }
    public void setShowQuickFilter(boolean showQuickFilter) { this.showQuickFilter = showQuickFilter; }
    public void setUseOrgId(long useOrgId) { this.useOrgId = useOrgId; }
    public long getUseOrgId() { return useOrgId; }
}
