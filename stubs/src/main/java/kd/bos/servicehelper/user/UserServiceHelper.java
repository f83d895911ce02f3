// Stand-in for the host platform: UserServiceHelper, written from its callers.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

/** Users' own settings: the default theme. */
public class UserServiceHelper {
    public static Map<String, Object> getUserThemeNumAndVer(long userId) {
        return new HashMap<>();
    }
}
