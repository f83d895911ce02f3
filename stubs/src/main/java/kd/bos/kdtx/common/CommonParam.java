// Stand-in for the host platform: CommonParam, written from its callers.
package kd.bos.kdtx.common;

import java.util.HashMap;

/** Named parameters of a registered distributed-transaction call. */
public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
