// Stand-in for the host platform: UserConfigServiceHelper, written from its callers.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A user's saved settings by key (null when none was saved). */
public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "/" + key);
    }

    /** Saves a user's setting (null removes it), as the user's setting forms do. */
    public static void saveSetting(long userId, String key, String value) {
        if (value == null) SETTINGS.remove(userId + "/" + key); else SETTINGS.put(userId + "/" + key, value);
    }
}
