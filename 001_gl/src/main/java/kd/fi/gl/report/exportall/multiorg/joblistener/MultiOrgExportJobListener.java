/*
 * Adds file delivery to multi-organization exports. On each progress report it takes any ready
 * download URL for this task and starts the download in the parent report view. When the job moves
 * to the background, it starts the parent's multi-organization export bar so progress stays
 * visible there.
 */
package kd.fi.gl.report.exportall.multiorg.joblistener;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;

public class MultiOrgExportJobListener extends BaseJobExecuteListener {
    @Override
    public void onExecuteProgress(ExecuteProgressEvent e) {
        super.onExecuteProgress(e);
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        // A blank URL from consume means no file is ready for this task id. Only a non-blank one
        // triggers a download and a form action on the parent.
        String url = MultipleOrgReportExportTask.UrlManager.consume(edit.getTaskId());
        if (!StringUtils.isBlank(url)) {
            edit.getView().getParentView().download(url);
            edit.getView().sendFormAction(edit.getView().getParentView());
        }
    }

    @Override
    public void afterBackgrounded(JobExecuteEvent e) {
        super.afterBackgrounded(e);
        JobExecuteEdit edit = (JobExecuteEdit) e.getSource();
        // The parent's bar is started and then pushed with sendFormAction, because this form is no
        // longer in front.
        IFormView parentView = edit.getView().getParentView();
        ((ProgressBar) parentView.getControl(SubLedgerSchema.INSTANCE.multiOrgsExportBar.toString())).start();
        edit.getView().sendFormAction(parentView);
    }
}
