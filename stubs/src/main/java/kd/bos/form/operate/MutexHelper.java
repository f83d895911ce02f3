// Stand-in for the host platform: MutexHelper, written from its callers.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

/** Locks on a bill for an operation, held in memory. */
public class MutexHelper {
    private static final Set<String> HELD = new HashSet<>();
    /** Takes the lock; false (with a message) when it is already held. */
    public static synchronized boolean require(String entityKey, Object pkId, String operationKey, StringBuilder msg) {
        if (HELD.add(entityKey + "/" + pkId + "/" + operationKey)) return true;
        if (msg != null) msg.append(entityKey).append(' ').append(pkId).append(" is locked for ").append(operationKey);
        return false;
    }
    public static synchronized void release(String entityKey, String operationKey, String pkId) { HELD.remove(entityKey + "/" + pkId + "/" + operationKey); }
}
