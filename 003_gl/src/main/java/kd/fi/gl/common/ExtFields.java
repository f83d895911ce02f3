/*
 * Finds the extension fields of an entity once, at construction. The fields kept are those whose
 * key starts with a prefix and an underscore. The prefix is the system property
 * fi.gl.extfield.prefix, or the current ISV id when that property is unset. For example, with
 * prefix "abc" the key "abc_amount" is kept and "abcamount" is not. The selected keys are logged,
 * and an entity with no metadata gives an empty map.
 */
package kd.fi.gl.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.fi.bd.service.balance.AppHelper;

public class ExtFields {

    private static final Log LOG = LogFactory.getLog(ExtFields.class);

    private Map<String, IDataEntityProperty> extFields;

    public ExtFields(final String entityId) {

        init(entityId);

    }

    /**
     * 初始化扩展字段：取以“前缀_”开头的字段，前缀取系统参数fi.gl.extfield.prefix，默认为当前ISV标识
     */
    private void init(final String entityId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (dataEntityType == null) {
            // Collections.emptyMap is immutable, and callers receive it unchanged through
            // getExtFields.
            extFields = Collections.emptyMap();
            return;
        }
        String id = getExtFieldPrefix();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // The LinkedHashMap keeps the iteration order of getAllFields. The merge function never
        // runs here because the keys come from a single map and are already unique.
        extFields = allFields.entrySet().stream()
            .filter(x -> x.getKey().startsWith(id + "_"))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (o, n) -> n, LinkedHashMap::new));
        LOG.info("fi.gl.extfields_{}:{}", entityId, String.join(",", extFields.keySet()));

    }

    private String getExtFieldPrefix() {
        String prefix = AppHelper.getSystemProperty("fi.gl.extfield.prefix", ISVServiceHelper.getISVInfo().getId());
        LOG.info("fi.gl.extfield.prefix:{}", prefix);
        return prefix;
    }

    /**
     * Returns the stored map itself, not a copy, so callers share it with this object.
     */
    public Map<String, IDataEntityProperty> getExtFields() {
        return extFields;
    }
}
