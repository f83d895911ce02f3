/*
 * Default display texts for a job form: a generic job name, a running title that ignores the task
 * info, and an item unit. Each is loaded as a localized resource string that subclasses can
 * override.
 */
package kd.fi.gl.report.exportall.multiorg.info;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.TaskInfo;
import kd.fi.gl.util.GLApp;

public class JobFormMetaData {
    public String jobName() {
        return ResManager.loadKDString("任务", "JobExecuteInfo_0", GLApp.instance.formpluginModule());
    }

    public String title(TaskInfo taskInfo) {
        return ResManager.loadKDString("正在执行任务", "JobExecuteInfo_1", GLApp.instance.formpluginModule());
    }

    public String unit() {
        return ResManager.loadKDString("条", "JobExecuteInfo_2", GLApp.instance.formpluginModule());
    }
}
