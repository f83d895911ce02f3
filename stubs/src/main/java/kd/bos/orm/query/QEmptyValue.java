// Stand-in for the host platform: QEmptyValue, written from its callers.
package kd.bos.orm.query;

public class QEmptyValue {
}
