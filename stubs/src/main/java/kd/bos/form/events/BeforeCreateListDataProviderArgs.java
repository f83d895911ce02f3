// Stand-in for the host platform: BeforeCreateListDataProviderArgs, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.list.IListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private IListDataProvider listDataProvider;
    public BeforeCreateListDataProviderArgs(Object source) { super(source); }
    public IListDataProvider getListDataProvider() { return listDataProvider; }
    public void setListDataProvider(IListDataProvider listDataProvider) { this.listDataProvider = listDataProvider; }
}
