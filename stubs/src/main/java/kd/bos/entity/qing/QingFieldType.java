// Stand-in for the host platform: QingFieldType, written from its callers.
package kd.bos.entity.qing;

public class QingFieldType {
}
