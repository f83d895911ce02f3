// Stand-in for the host platform: AppHelper, written from its callers.
package kd.bos.ext.fi.util;

public class AppHelper {
    /** A setting of the running system (a JVM system property), or the default. */
    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
