/*
 * Maps values between accounting dimension (flex) fields using enabled gl_assgrprelation rows
 * visible to an organization; each row links an assgrp flex and a target flex to a property path.
 * getAssgrpValByRelation reads those paths from one record to fill target flexes, while
 * getFilterByRelationMap turns known target values into filters on the same paths. A per-thread
 * set under CARRIED_FLEX records targets already filled, so later calls in that thread skip them.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算维度之间的映射
 */
public class AssgrpRelationUtil {
    /**
     * ThreadCache key of the set of target flex fields already filled by getAssgrpValByRelation in
     * the current thread.
     */
    private static final String CARRIED_FLEX = "kd.fi.gl.carried_flex";
    private static final String BOS_ADMINORG = "bos_adminorg";
    private static final String STRUCTURE_ORG = "org";
    private static final String STRUCTURE_VIEW = "view";

    /**
     * Returns a new set of the given fields minus those already carried; the input is left
     * unchanged, and the set is empty when every field was carried.
     */
    private static Set<String> removeCarriedFlex(Collection<String> flexs) {
        Set<String> carriedFlexSet = ThreadCache.get(CARRIED_FLEX, () -> new HashSet<>(8));
        return flexs.stream().filter(x -> !carriedFlexSet.contains(x)).collect(Collectors.toSet());
    }

    private static void addCarriedFlex(Collection<String> flexs) {
        Set<String> carriedFlexSet = ThreadCache.get(CARRIED_FLEX, () -> new HashSet<>(8));
        carriedFlexSet.addAll(flexs);
        // Written back explicitly so that a set just created by the supplier is kept for the next
        // lookup.
        ThreadCache.put(CARRIED_FLEX, carriedFlexSet);
    }

    /**
     * 根据核算维度映射获取其他核算维度的值
     * @param fromflex 要赋值到的核算维度表字段
     * @param toflexs 映射的源核算维度表字段,支持批量
     * @param entity 单据编号
     * @param fromval 单据id
     * @param orgid 单据组织，用于查找获取核算维度映射配置。
     */
    public static Map<String, Object> getAssgrpValByRelation(String fromflex, Set<String> toflexs, String entity, Object fromval, Long orgid) {
        // Targets filled earlier in this thread are dropped before querying, so their values are
        // not read or replaced again.
        Set<String> toFlexSet = removeCarriedFlex(toflexs);
        boolean isUser = "bos_user".equals(entity);
        String dptFieldKey = null;
        Map<String, Object> result = new HashMap<>(16);
        // Keys are target flex fields and values are property paths on entity; an empty map skips
        // the query and returns an empty result.
        Map<String, String> bToProp = getRelationMapByFromFlex(fromflex, toFlexSet, orgid);
        if (!bToProp.isEmpty()) {
            Set<String> selectfields = new HashSet<>(bToProp.size());
            for (Map.Entry<String, String> bprop : bToProp.entrySet()) {
                String toflex = bprop.getKey();
                String prop = bprop.getValue();
                // Each path is aliased with its target flex, e.g. "entryentity.dpt " plus the
                // target field, so the row is read by the target key.
                selectfields.add(prop + " " + toflex);
                // For bos_user the target receiving the department path is remembered for the
                // organization check below.
                if (isUser && "entryentity.dpt".equals(prop)) {
                    dptFieldKey = toflex;
                }
            }
            QFilter filter = new QFilter("id","=",fromval);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.gl.util.AssgrpRelationUtil.getValueByRelationMap",entity, String.join(",",selectfields),filter.toArray(),null)){
                if(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    for (String key : bToProp.keySet()) {
                        Object val = row.get(key);
                        if (val != null) {
                            // A non-null value is kept unless it is the bos_user department value
                            // and isOrgValueLegal rejects it.
                            if (!isUser || !key.equals(dptFieldKey) || isOrgValueLegal(dptFieldKey, val)) {
                                result.put(key, val);
                            }
                        }
                    }
                }
            }
        }
        // Only targets that actually got a value are marked carried, so empty targets can still be
        // filled by a later call.
        addCarriedFlex(result.keySet());
        return result;
    }

    /**
     * 用于加载数据时获取过滤条件
     * @param fromFlex 核算项目字段编码
     * @param toFlexToVal 点击加载时根据已经设置的核算维度id，结合核算维度之间映射，获取到的过滤核算维度及对应的值
     * @param orgid 组织id，用于过滤并获取单据组织下对应的核算维度映射
     */
    public static List<QFilter> getFilterByRelationMap(String fromFlex, Map<String, Object> toFlexToVal, Long orgid) {
        // Builds one equality filter per target with a value, e.g. target value 100 mapped to path
        // entryentity.dpt gives entryentity.dpt = 100.
        Map<String, String> bToProp = getRelationMapByFromFlex(fromFlex, toFlexToVal.keySet(), orgid);
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, String> bprop : bToProp.entrySet()) {
            Object toFlexVal = toFlexToVal.get(bprop.getKey());
            // Absent values and targets without an enabled relation add no filter, so the list can
            // be empty.
            if (!isValNull(toFlexVal)) {
                QFilter filter = new QFilter(bprop.getValue(), "=", toFlexVal);
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * 根据赋值核算维度获取其对应的映射
     * @param fromFlex 赋值核算维度
     * @param flexs 映射的核算维度，支持批量
     * @param orgid 单据组织，用于查找获取核算维度映射配置。
     * @return Map<String, String> K-对应映射源核算维度，V-从属核算维度表字段
     */
    public static Map<String, String> getRelationMapByFromFlex(String fromFlex, Set<String> flexs, Long orgid) {
        String selectFields = "targetassgrp.flexfield toflex, propvalue";
        List<Object> assgrRelaPKByOrg = GLUtil.getAssgrRelaPKByOrg(orgid);
        // Rows must match fromFlex, have a target in flexs, be enabled, and be among the relation
        // ids GLUtil returns for orgid.
        QFilter[] filters = new QFilter[]{
                new QFilter("assgrp.flexfield", "=", fromFlex),
                new QFilter("targetassgrp.flexfield", "in", flexs),
                new QFilter("enable", "=", '1'),
                new QFilter("id","in",assgrRelaPKByOrg)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AssgrpRelationUtil.class.getName() + ".getRelationMap",
                "gl_assgrprelation",
                selectFields,
                filters,
                null)) {
            Map<String, String> bToProp = new HashMap<>(16);
            for (Row row : dataSet) {
                String toflex = row.getString("toflex");
                String prop = row.getString("propvalue");
                // When two relations share a target flex, the row read later replaces the earlier
                // path.
                bToProp.put(toflex, prop);
            }

            return bToProp;
        }
    }

    /**
     * A value is absent when StringUtils.isBlank accepts it or its string form is exactly "0",
     * e.g. Long 0L; "00" still counts as present.
     */
    public static boolean isValNull(Object obj) {
        return StringUtils.isBlank(obj) || "0".equals(String.valueOf(obj));
    }

    /**
     * bos_user的 人员所属组织部门 对应的是行政组织，此时需要判断取到的值是否合法
     */
    private static boolean isOrgValueLegal(String flexField, Object orgPkValue) {
        // A flex without an organization function accepts any value.
        long orgFunc = getFuncId(flexField);
        if (orgFunc > 0) {
            return existsOrgInFunc(orgFunc, orgPkValue);
        }
        return true;
    }

    /**
     * Uses the flex property's own orgFunc when positive, else a built-in id chosen by value
     * source; a missing FlexProperty or other source gives 0.
     */
    private static long getFuncId(String flexField) {
        FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexField);
        if (null == flexProperty) {
            return 0L;
        }
        long orgFunc = flexProperty.getOrgFunc();
        if (orgFunc > 0) {
            return orgFunc;
        }
        String valueSource = flexProperty.getValueSource();
        // 核算项目的值来源为【业务单元】时，内置项
        if ("bos_org".equals(valueSource)) {
            return Long.parseLong("15");
        }
        // 核算项目的值来源为【行政组织】时，内置项
        if (BOS_ADMINORG.equals(valueSource)) {
            // "01" parses to 1.
            return Long.parseLong("01");
        }
        return 0L;
    }

    private static boolean existsOrgInFunc(long orgFuncId, Object orgPkValue) {
        // The value is accepted only if bos_org_structure has a row placing this organization
        // under the given function view.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(STRUCTURE_ORG, "=", orgPkValue);
        qfBuilder.add(STRUCTURE_VIEW, "=", orgFuncId);
        return QueryServiceHelper.exists("bos_org_structure", qfBuilder.toArray());
    }
}
