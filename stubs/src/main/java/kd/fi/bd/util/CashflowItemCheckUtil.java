// Stand-in for the host platform (its other module, fi.bd): CashflowItemCheckUtil, written from its callers.
package kd.fi.bd.util;

public class CashflowItemCheckUtil {
}
