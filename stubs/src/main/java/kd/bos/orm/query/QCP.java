// Stand-in for the host platform: QCP, written from its callers.
package kd.bos.orm.query;

public class QCP {
}
