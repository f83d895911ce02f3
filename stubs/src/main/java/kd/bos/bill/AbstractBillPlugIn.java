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
}
