// Stand-in for the host platform: AppHelper, written from its callers.
package kd.bos.ext.fi.util;

public class AppHelper {
}
