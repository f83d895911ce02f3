// Stand-in for the host platform: FormOperate, written from its callers.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
