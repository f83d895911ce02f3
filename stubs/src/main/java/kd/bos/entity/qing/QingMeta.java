// Stand-in for the host platform: QingMeta, written from its callers.
package kd.bos.entity.qing;

public class QingMeta {
}
