// Stand-in for the host platform: JobForm, written from its callers.
package kd.bos.schedule.form;

public class JobForm {
}
