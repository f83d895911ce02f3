// Stand-in for the host platform (its other module, fi.bd): FlexDefaultValueUtil, written from its callers.
package kd.fi.bd.util.flex;

import java.util.HashMap;
import java.util.Map;

/** Default assist values by flex field: users set none in the stand-in, so the map is empty. */
public class FlexDefaultValueUtil {
    public static Map<String, Object> getDefaultValue(FlexDefaultValueParam param) {
        return new HashMap<>();
    }
}
