// Stand-in for the host platform: QingData, written from its callers.
package kd.bos.entity.qing;

public class QingData {
}
