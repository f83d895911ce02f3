// Stand-in for the host platform: QingLinkageInfo, written from its callers.
package kd.bos.entity.qing;

public class QingLinkageInfo {
}
