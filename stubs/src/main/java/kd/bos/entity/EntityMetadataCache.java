// Stand-in for the host platform: EntityMetadataCache, written from its callers.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.Operations;

/**
 * The entity types by number, one per name, made on first request: base data ("bd_", "bos_") as a
 * BasedataEntityType, any other entity as a BillEntityType. Properties come from registration or first use.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();
    private static final EntityMetadataCache PROVIDER = new EntityMetadataCache();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, n -> n.startsWith("bd_") || n.startsWith("bos_")
            ? new BasedataEntityType(n) : new BillEntityType(n));
    }

    /** Forgets every type, so the next use of an entity starts a fresh one. */
    public static void clear() {
        TYPES.clear();
    }

    public static AppInfo getAppInfo(String appId) {
        return APPS.computeIfAbsent(appId, AppInfo::new);
    }

    /** The operations the entity defines; the stand-in's metadata names none by type. */
    public static Operations getDataEntityOperations(String entityName) {
        return new Operations();
    }

    /** An operation's metadata: its key, and its type, which in the stand-in is the key itself. */
    public static Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        Map<String, Object> op = new HashMap<>();
        op.put("key", operationKey);
        op.put("type", operationKey);
        op.put("entity", entityName);
        return op;
    }

    public static EntityMetadataCache getProvider() {
        return PROVIDER;
    }
}
