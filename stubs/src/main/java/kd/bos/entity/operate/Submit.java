// Stand-in for the host platform: Submit, written from its callers.
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
