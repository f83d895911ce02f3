// Stand-in for the host platform: OperateOption, written from its callers.
package kd.bos.dataentity;

public class OperateOption {
}
