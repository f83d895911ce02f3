// Stand-in for the host platform: StatusConvert, written from its callers.
package kd.bos.entity.operate;

public class StatusConvert extends DefaultEntityOperate {
}
