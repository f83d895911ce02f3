// Stand-in for the host platform: AbstractBillPlugIn, written from its callers.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill plug-ins: form events plus the bill's own (loading, import, entity type). */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    public void loadData(LoadDataEventArgs e) { }
    public void initImportData(InitImportDataEventArgs e) { }
    public void beforeImportData(BeforeImportDataEventArgs e) { }
    public void afterImportData(ImportDataEventArgs e) { }
    /** Whether the panel of the key may be collapsed; kept on its control when the form has one. */
    public void setCollapsible(String key, boolean collapsible) {
        kd.bos.form.control.Control c = getControl(key);
        if (c != null) c.getProperties().put("collapsible", collapsible);
    }
}
