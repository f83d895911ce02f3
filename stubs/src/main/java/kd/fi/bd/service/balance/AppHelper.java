// Stand-in for the host platform (its other module, fi.bd): AppHelper, written from its callers.
package kd.fi.bd.service.balance;

public class AppHelper {
    /** A setting of the running system (a JVM system property), or the default. */
    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /** The application a form belongs to: the prefix of its number (gl_voucher: gl). */
    public static String getAppIdByFormId(String formId) {
        int i = formId.indexOf('_');
        return i < 0 ? formId : formId.substring(0, i);
    }
}
