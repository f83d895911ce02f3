// Stand-in for the host platform (its other module, fi.bd): FlexDefaultValueParam, written from its callers.
package kd.fi.bd.util.flex;

public class FlexDefaultValueParam {
}
