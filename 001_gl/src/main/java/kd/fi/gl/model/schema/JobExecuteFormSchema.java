/*
 * Names the fields and controls of the form "gl_jobexecutor" as Prop objects built on the
 * inherited entity, so code can refer to them through the shared INSTANCE instead of raw keys.
 * Besides the display fields, it holds keys for the parameters, a stop flag, two buttons and a
 * callback.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.AbstractFormSchema;
import kd.fi.bd.model.schema.property.Prop;

public class JobExecuteFormSchema extends AbstractFormSchema {

    public final static JobExecuteFormSchema INSTANCE = new JobExecuteFormSchema();

    public final Prop title = new Prop(entity, "title");

    /**
     * The ongoing unit maps to the key "unit2" and the total unit to "unit1", the reverse of their
     * numbering.
     */
    public final Prop onGoingUnit = new Prop(entity, "unit2");

    public final Prop totalUnit = new Prop(entity, "unit1");

    public final Prop onGoingNum = new Prop(entity, "ongoingnum");

    public final Prop totalNum = new Prop(entity, "totalnum");

    public final Prop progressBar = new Prop(entity, "progressbarap");

    public final Prop subTaskPanel = new Prop(entity, "subtaskpanel");

    public final Prop taskStatus = new Prop(entity, "taskstatus");

    public final Prop Param_ParentPageID = new Prop(entity, "parentpageid");

    public final Prop Param_TaskID = new Prop(entity, "export_taskid");

    public final Prop Param_SubTaskName = new Prop(entity, "sub_task");

    public final Prop Param_JobExecuteInfo = new Prop(entity, "job_execute_info");

    public final Prop Param_JobExecuteListener = new Prop(entity, "job_execute_listener");

    public final Prop Param_ContextForTaskExecute = new Prop(entity, "context_for_task_execute");

    public final Prop Flag_JobStatus = new Prop(entity, "job_stopping");

    public final Prop Button_ToBackGround = new Prop(entity, "btnok");

    public final Prop Button_Cancel = new Prop(entity, "btncancel");

    public final Prop CallBack_Background = new Prop(entity, "background");

    public JobExecuteFormSchema(){
        super("gl_jobexecutor");
    }
}
