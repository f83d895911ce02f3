// Stand-in for the host platform: Save, written from its callers.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
