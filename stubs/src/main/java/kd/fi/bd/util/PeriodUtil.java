// Stand-in for the host platform (its other module, fi.bd): PeriodUtil, written from its callers.
package kd.fi.bd.util;

public class PeriodUtil {
}
