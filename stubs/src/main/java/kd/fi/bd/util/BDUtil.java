// Stand-in for the host platform (its other module, fi.bd): BDUtil, written from its callers.
package kd.fi.bd.util;

public class BDUtil {
}
