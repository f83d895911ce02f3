/*
 * Supplies the export job's display texts from the report entity's display name, which is looked
 * up through the metadata service on every call. The title falls back to the generic running text
 * until the task's JSON data carries a sub-task name. The unit is a localized label for
 * organizations.
 */
package kd.fi.gl.report.exportall.multiorg.info;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.model.schema.report.ReportFormSchema;
import kd.fi.gl.util.GLApp;

public class ExportJobMetaData extends JobFormMetaData {
    private final ReportFormSchema schema;

    public ExportJobMetaData(ReportFormSchema schema) {
        this.schema = schema;
    }

    private String getReportName() {
        return MetadataServiceHelper.getDataEntityType(schema.entity).getDisplayName().getLocaleValue();
    }

    @Override
    public String jobName() {
        return String.format(ResManager.loadKDString("%s引出", "ExportJobInfo_0", GLApp.instance.formpluginModule()), getReportName());
    }

    @Override
    public String title(TaskInfo taskInfo) {
        // The sub-task name is queried from the task data. A null result means no organization is
        // being exported yet, so the parent title is used.
        Object exportedOrgName = JsonObjectAdapter.fromJson(taskInfo.getData()).query(JobExecuteFormSchema.INSTANCE.Param_SubTaskName);
        if (exportedOrgName == null) {
            return super.title(taskInfo);
        }
        return String.format(ResManager.loadKDString("正在引出%1$s的%2$s，完成后将自动下载", "ExportJobInfo_1", GLApp.instance.formpluginModule()), exportedOrgName, getReportName());
    }

    @Override
    public String unit() {
        return ResManager.loadKDString("家组织", "ExportJobInfo_2", GLApp.instance.formpluginModule());
    }
}
