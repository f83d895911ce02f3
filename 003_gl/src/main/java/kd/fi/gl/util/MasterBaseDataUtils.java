/*
 * Resolves master ids for base data entities from entity metadata and the business data cache. An
 * entity counts as master data when its metadata is a BasedataEntityType with a non-zero master id
 * type and a non-blank master id property. getMasterIdField returns that property name or an empty
 * string, and the other lookups build on it, giving 0 or an empty map when nothing is found.
 */
package kd.fi.gl.util;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 主数据相关操作工具类
 */
public class MasterBaseDataUtils {

    public static boolean isMasterBaseData(String entityName) {
        // Blank names return false before any metadata lookup.
        if (StringUtils.isBlank(entityName)) {
            return false;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
            int masterIdType = basedataEntityType.getMasteridType();
            return masterIdType != 0 && StringUtils.isNotBlank(basedataEntityType.getMasteridPropName());
        }

        return false;
    }

    public static String getMasterIdField(String entityName) {
        if (StringUtils.isBlank(entityName)) {
            return "";
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
            int masterIdType = basedataEntityType.getMasteridType();
            String masterIdPropName = basedataEntityType.getMasteridPropName();
            if (masterIdType != 0 && StringUtils.isNotBlank(masterIdPropName)) {
                return masterIdPropName;
            }
        }
        return "";
    }

    /**
     * Falls back to id for entities without a master id field, so for them the loaded object's own
     * id is returned. Only that one field is loaded from the cache, and a missing object gives 0.
     */
    public static long reloadMasterId(String entityId, Object originalPk) {
        String idField = getMasterIdField(entityId);
        idField = StringUtils.isBlank(idField) ? "id" : idField;

        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(originalPk, entityId, idField);
        return baseData == null ? 0L : baseData.getLong(idField);
    }

    /**
     * Single-value form of batchGetMasterIds; the result is 0 both for non-master entities and for
     * a key the cache lookup did not return.
     */
    public static long getMasterId(String entityName, Object pkValue) {
        Map<Object, Long> batchResults = batchGetMasterIds(entityName, pkValue);
        return batchResults.getOrDefault(pkValue, 0L);
    }

    /**
     * Null arguments throw at once. Non-master entities get an immutable empty map without a cache
     * read; otherwise each loaded object's key maps to its master id field read as a long.
     */
    public static Map<Object, Long> batchGetMasterIds(String entityName, Object... pkValues) {
        Objects.requireNonNull(entityName);
        Objects.requireNonNull(pkValues);

        String masterIdField = getMasterIdField(entityName);
        // 非主数据直接返回
        if (StringUtils.isBlank(masterIdField)) {
            return Collections.emptyMap();
        }

        Map<Object, DynamicObject> cacheValues =
            BusinessDataServiceHelper.loadFromCache(pkValues, entityName);

        return cacheValues.entrySet().stream().collect(Collectors.toMap(x -> x.getKey(),
            x -> x.getValue().getLong(masterIdField)));
    }

}
