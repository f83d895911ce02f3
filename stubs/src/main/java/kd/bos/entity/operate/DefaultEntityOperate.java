// Stand-in for the host platform: DefaultEntityOperate, written from its callers.
package kd.bos.entity.operate;

public class DefaultEntityOperate {
}
