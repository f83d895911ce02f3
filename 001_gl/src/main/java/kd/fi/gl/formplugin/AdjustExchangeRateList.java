/*
 * Hooks into export for a final-process list: after the parent's export query, the event is passed
 * to FPFormUtil.parseAssistSetupBeforeExport. beforeDoOperation only defers to the parent.
 */
package kd.fi.gl.formplugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class AdjustExchangeRateList extends AbstractFinalProcessList {

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent evt) {
        super.afterQueryOfExport(evt);
        FPFormUtil.parseAssistSetupBeforeExport(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

}
