// Stand-in for the host platform: FlexFilterUtil, written from its callers.
package kd.bos.ext.fi.flex;

public class FlexFilterUtil {
}
