// Stand-in for the host platform: DataMutex, written from its callers.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Mutual exclusion on data objects (entity, object id, operation): a lock is held until released. */
public class DataMutex {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes each lock; the answer says per object id whether it was taken. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> lockInfos) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> info : lockInfos) {
            result.put(String.valueOf(info.get("dataObjId")), HELD.add(key(info)));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> lockInfos) {
        for (Map<String, Object> info : lockInfos) {
            HELD.remove(key(info));
        }
    }

    /** Takes the lock on a data object for an operation group; false when it is held. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        return HELD.add(entityKey + "/" + dataObjId + "/" + groupId);
    }

    public void release(String dataObjId, String entityKey, String operationKey) {
        HELD.removeIf(k -> k.startsWith(entityKey + "/" + dataObjId + "/"));
    }

    private static String key(Map<String, Object> info) {
        return info.get("entityKey") + "/" + info.get("dataObjId") + "/" + info.get("groupId");
    }
}
