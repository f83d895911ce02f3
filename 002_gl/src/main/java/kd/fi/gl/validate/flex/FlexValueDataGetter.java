package kd.fi.gl.validate.flex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * 核算维度值数据取得器：按缓存键取被禁用的值、非明细（上级）值的 id 集合，每个键只查一次
 */
public class FlexValueDataGetter {

    private final Map<String, Set<Long>> disableCache = new HashMap<>(8);
    private final Map<String, Set<Long>> parentCache = new HashMap<>(8);

    /**
     * The idField values of the entity rows matching the filter (the disabled values).
     */
    public Set<Long> getDisableDataSet(String cacheKey, QFBuilder filter, String entity, String idField) {
        return disableCache.computeIfAbsent(cacheKey, k -> query(filter, entity, idField));
    }

    /**
     * The idField values of the entity rows matching the filter (the non-detail values).
     */
    public Set<Long> getParentDataSet(String cacheKey, QFBuilder filter, String entity, String idField) {
        return parentCache.computeIfAbsent(cacheKey, k -> query(filter, entity, idField));
    }

    private static Set<Long> query(QFBuilder filter, String entity, String idField) {
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(FlexValueDataGetter.class.getName(), entity, idField + " fid", filter.toArray(), null)) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }
}
