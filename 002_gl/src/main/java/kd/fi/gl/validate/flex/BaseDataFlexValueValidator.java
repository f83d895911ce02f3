/*
 * Finds the non-detail and disabled values of a base-data dimension from the entity named by its
 * value source. The entity's metadata is checked first, so entities without the needed field get
 * an empty set and are never queried. The entity name serves as the cache key.
 */
package kd.fi.gl.validate.flex;

import java.util.Collections;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.QFBuilder;

/**
 * 基础资料类核算维度值校验：有启用字段的取禁用值，树形的取非明细值
 */
public class BaseDataFlexValueValidator extends AbstractFlexValueValidator {

    private static boolean hasField(String entity, String field) {
        // Looks the field up in the entity's metadata, so an entity without the field is never
        // queried for it.
        return EntityMetadataCache.getDataEntityType(entity).getAllFields().containsKey(field);
    }

    @Override
    public Set<Long> getParentDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        String entity = flexProperty.getValueSource();
        if (!hasField(entity, "isleaf")) {
            // An entity with no isleaf field has no non-detail values, so nothing is rejected as a
            // parent.
            return Collections.emptySet();
        }
        return flexValueDataGetter.getParentDataSet(entity, new QFBuilder("isleaf", "=", Boolean.FALSE), entity, "id");
    }

    @Override
    public Set<Long> getDisableDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        String entity = flexProperty.getValueSource();
        if (!hasField(entity, "enable")) {
            // An entity with no enable field cannot be disabled, so every value passes this check.
            return Collections.emptySet();
        }
        return flexValueDataGetter.getDisableDataSet(entity, new QFBuilder("enable", "=", Boolean.FALSE), entity, "id");
    }
}
