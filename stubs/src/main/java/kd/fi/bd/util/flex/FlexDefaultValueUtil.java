// Stand-in for the host platform (its other module, fi.bd): FlexDefaultValueUtil, written from its callers.
package kd.fi.bd.util.flex;

public class FlexDefaultValueUtil {
}
