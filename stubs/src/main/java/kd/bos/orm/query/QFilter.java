// Stand-in for the host platform: QFilter, written from its callers.
package kd.bos.orm.query;

public class QFilter {
}
