// Stand-in for the host platform: BeforeDoOperationEventArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    public boolean cancel;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    public BeforeDoOperationEventArgs(Object source) { super(source); }
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) { super(source); this.listSelectedData = listSelectedData; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCancel() { return cancel; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
}
