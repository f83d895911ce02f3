// Stand-in for the host platform: UserConfigServiceHelper, written from its callers.
package kd.bos.servicehelper.user;

/** A user's saved settings: the stand-in keeps none (null). */
public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        return null;
    }
}
