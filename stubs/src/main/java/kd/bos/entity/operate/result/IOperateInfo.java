// Stand-in for the host platform: IOperateInfo, written from its callers.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
