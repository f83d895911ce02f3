// Stand-in for the host platform: BatchImportPlugin, written from its callers.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The import wizard's plug-in. Once bound, the wizard locks the option controls the plug-in names in
 * getDefaultLockUIs. Saving the imported bills is the host's import service, not rebuilt: the call is recorded.
 */
public class BatchImportPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        getView().setEnable(false, getDefaultLockUIs().toArray(new String[0]));
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        kd.bos.standin.CallLog.record("BatchImportPlugin.save", rowdatas.size());
        ApiResult r = new ApiResult();
        r.setData(rowdatas.size());
        return r;
    }
    public List<String> getDefaultLockUIs() { return new ArrayList<>(); }
    public String getDefaultImportType() { return "new"; }
}
