// Stand-in for the host platform: AbstractOperate, written from its callers.
package kd.bos.form.operate;

public class AbstractOperate {
}
