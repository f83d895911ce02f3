/*
 * Checks whether a value exists for an accounting dimension in bd_asstacttype, found either by
 * name or by flex field. The dimension row gives the entity number of its value source and an
 * optional JSON value condition, which is parsed into a QFilter, narrowed by the caller's field or
 * id, and tested with an exists query on that source entity. A missing dimension raises
 * KDBizException, and a dimension without a condition accepts every value.
 */
package kd.fi.gl.util;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算维度操作工具类
 */
public class AssgrpUtil {
    private static final Log log = LogFactory.getLog(AssgrpUtil.class);

    private AssgrpUtil() {

    }

    /**
     * 根据核算维度名称查询值过滤条件，根据值过滤条件结合核算维度值对应的导入影响字段（表字段）查询数据是否存在
     */
    public static boolean checkAssgrpValueByName(String assgrpName, String importProp, Object propValue) {
        Tuple2<String, QFilter> assgrpSourceAndFilter = getAssgrpSourceAndFilterByName(assgrpName);

        if (assgrpSourceAndFilter == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在核算维度【%s】，请检查后重试",
                    "AssgrpUtil_0", "fi-gl-common", new Object[0]), assgrpName));
        } else {
            QFilter assgrpFilter = assgrpSourceAndFilter.t2;
            if (assgrpFilter == null) {
                // No value condition means the value is accepted without a query, even when
                // importProp and propValue are given.
                return true;
            }

            // The caller's field is added only when both importProp and propValue are present;
            // otherwise the check only asks whether any record meets the dimension's condition.
            if (StringUtils.isNotBlank(importProp) && propValue != null) {
                QFilter filter = new QFilter(importProp, "=", propValue);
                assgrpFilter.and(filter);
            }

            return QueryServiceHelper.exists(assgrpSourceAndFilter.t1, new QFilter[]{assgrpFilter});
        }
    }

    /**
     * 通过核算维度字段和来源单据查询其值是否存在
     */
    public static boolean checkAssgrpValueByFlexFieldAndSourceId(String flexField, Object sourceId) {
        Tuple2<String, QFilter> assgrpSourceAndFilter = getAssgrpSourceAndFilterByFlexField(flexField);

        if (assgrpSourceAndFilter == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在字段字段名为【%s】的核算维度，请检查后重试",
                    "AssgrpUtil_1", "fi-gl-common", new Object[0]), flexField));
        } else {
            QFilter assgrpFilter = assgrpSourceAndFilter.t2;
            if (assgrpFilter == null) {
                // As above, a dimension without a condition accepts the value without querying.
                return true;
            }

            // With a null sourceId the check only asks whether any source record meets the
            // condition.
            if (sourceId != null) {
                QFilter idFilter = new QFilter("id", "=", sourceId);
                assgrpFilter.and(idFilter);
            }

            return QueryServiceHelper.exists(assgrpSourceAndFilter.t1, new QFilter[]{assgrpFilter});
        }
    }

    /**
     * 根据核算维度名称获取核算维度来源单据编码和核算维度值过滤条件
     */
    private static Tuple2<String, QFilter> getAssgrpSourceAndFilterByName(String assgrpName) {
        QFilter nameFilter = new QFilter("name", "=", assgrpName);
        // The dimension is looked up by name; a null result is logged and returned as null so the
        // public caller throws.
        DynamicObject assgrp = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype", "filtercondition_tag, valuesource.number", new QFilter[]{nameFilter});

        if (assgrp == null) {
            log.error("根据核算维度名称【" + assgrpName + "】查不到对应的核算维度数据，代码位置：kd.fi.gl.util.AssgrpUtil.getAssgrpSourceAndFilterByName");
            return null;
        }

        String filterConditionJson = assgrp.getString("filtercondition_tag");
        QFilter filter = transformJsonToFilter(filterConditionJson);
        // t1 holds the value source entity number and t2 the parsed filter, or null when no
        // condition is set.
        return new Tuple2(assgrp.getString("valuesource.number"), filter);
    }

    /**
     * 根据核算维度所对应核算项目表字段获取 来源单据和值过滤条件
     */
    private static Tuple2<String, QFilter> getAssgrpSourceAndFilterByFlexField(String flexField) {
        QFilter flexFieldFilter = new QFilter("flexfield", "=", flexField);
        // Same lookup as by name, but matched on the dimension's flex field.
        DynamicObject assgrp = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype", "filtercondition_tag, valuesource.number", new QFilter[]{flexFieldFilter});

        if (assgrp == null) {
            log.error("根据核算维度字段名【" + flexField + "】查不到对应的核算维度数据，代码位置：kd.fi.gl.util.AssgrpUtil.getAssgrpSourceAndFilterByFlexField");
            return null;
        }

        String filterConditionJson = assgrp.getString("filtercondition_tag");
        QFilter filter = transformJsonToFilter(filterConditionJson);
        return new Tuple2(assgrp.getString("valuesource.number"), filter);
    }

    /**
     * 解析来源单据的值过滤条件
     */
    private static QFilter transformJsonToFilter(String filterConditionJson) {
        // A blank condition means no restriction and yields null.
        if (StringUtils.isBlank(filterConditionJson)) {
            return null;
        }

        // The JSON is read as a FlexBDValueCondition, and its filter condition is compiled against
        // bd_asstacttype metadata into a QFilter.
        FlexBDValueCondition flexBdValueCondition = SerializationUtils.fromJsonString(filterConditionJson, FlexBDValueCondition.class);
        FilterCondition filterCondition = flexBdValueCondition.getFilterCondition();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_asstacttype");
        FilterBuilder builder = new FilterBuilder(mainEntityType, filterCondition);
        builder.buildFilter();
        return builder.getQFilter();
    }
}
