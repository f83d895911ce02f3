/*
 * Base for multi-organization report exports. Subclasses supply only the report schema, and each
 * jobMetaData call wraps it in a new ExportJobMetaData. The task class defaults to
 * MultipleOrgReportExportTask.
 */
package kd.fi.gl.report.exportall.multiorg.info;

import kd.bos.schedule.executor.AbstractTask;
import kd.fi.gl.model.schema.report.ReportFormSchema;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;

public abstract class MultiOrgExportReportJobInfo extends JobExecuteInfo {
    @Override
    public JobFormMetaData jobMetaData() {
        return new ExportJobMetaData(schema());
    }

    public abstract ReportFormSchema schema();

    @Override
    public Class<? extends AbstractTask> taskClazz() {
        return MultipleOrgReportExportTask.class;
    }

    @Override
    public boolean haveSubTask() {
        return true;
    }
}
