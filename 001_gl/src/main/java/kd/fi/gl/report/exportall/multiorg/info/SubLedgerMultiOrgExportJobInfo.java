/*
 * Binds the multi-organization export to the subledger report. SubLedgerSchema.INSTANCE feeds the
 * export job texts, and SubLedgerMultiOrgExportTask replaces the generic export task.
 */
package kd.fi.gl.report.exportall.multiorg.info;

import kd.bos.schedule.executor.AbstractTask;
import kd.fi.gl.model.schema.report.ReportFormSchema;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.task.SubLedgerMultiOrgExportTask;

public class SubLedgerMultiOrgExportJobInfo extends MultiOrgExportReportJobInfo {
    @Override
    public ReportFormSchema schema() {
        return SubLedgerSchema.INSTANCE;
    }

    @Override
    public Class<? extends AbstractTask> taskClazz() {
        return SubLedgerMultiOrgExportTask.class;
    }
}
