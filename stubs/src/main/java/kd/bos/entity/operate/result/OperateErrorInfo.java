// Stand-in for the host platform: OperateErrorInfo, written from its callers.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
}
