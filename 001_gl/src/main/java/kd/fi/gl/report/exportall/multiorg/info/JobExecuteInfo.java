/*
 * Describes a job: its form texts (generic by default), the task class to schedule, and whether it
 * reports sub-task progress (false by default).
 */
package kd.fi.gl.report.exportall.multiorg.info;

import kd.bos.schedule.executor.AbstractTask;

public abstract class JobExecuteInfo {
    /**
     * 任务表单中相关的一些meta信息
     */
    public JobFormMetaData jobMetaData() {
        return new JobFormMetaData();
    }

    public abstract Class<? extends AbstractTask> taskClazz();

    /**
     * @return 任务是否包含多个子任务
     */
    public boolean haveSubTask() {
        return false;
    }
}
