// Stand-in for the host platform: AssGrpDefaultVal, written from its callers.
package kd.bos.ext.fi.accountref;

import java.util.HashMap;
import java.util.Map;

/** Default assist values (by flex field) that a new account takes where the old account had none. */
public class AssGrpDefaultVal {
    private final Map<String, Object> assgrpRef = new HashMap<>();

    public Map<String, Object> getAssgrpRef() {
        return assgrpRef;
    }

    public Object getDefaultAssgrpId(String flexField) {
        return assgrpRef.get(flexField);
    }
}
