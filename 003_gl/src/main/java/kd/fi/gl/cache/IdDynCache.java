/*
 * Caches DynamicObjects of one entity by Long id, loading only selectFields. A miss in get goes
 * through the creator, which loads one object with loadSingleFromCache. batchFillCache loads many
 * objects at once with loadFromCache and merges them into the map, and the collection constructor
 * sizes the map from ids and fills it immediately.
 */
package kd.fi.gl.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IdDynCache extends MapCache<Long, DynamicObject> {

    private final String entity;
    private final String selectFields;

    public IdDynCache(int initialCapacity, String entity, String selectFields) {

        // The lambda captures the constructor parameters, because the fields are not yet assigned
        // while super runs.
        super(new HashMap<>(initialCapacity), k -> BusinessDataServiceHelper.loadSingleFromCache(k, entity, selectFields));

        this.entity = entity;
        this.selectFields = selectFields;
    }

    public IdDynCache(Collection<Long> ids, String entity, String selectFields) {

        // ids must not be null; its size becomes the initial map capacity.
        this(ids.size(), entity, selectFields);

        batchFillCache(ids);
    }

    public String getEntity() {

        return entity;
    }

    public String getSelectFields() {

        return selectFields;
    }

    /**
     * 批量获取缓存
     * @param ids 需要从缓存获取的动态对象id集合
     */
    public final void batchFillCache(Collection<Long> ids) {

        // 需要批量获取缓存的id集合，使用ArrayList内存占用较小
        List<Long> idList = new ArrayList<>(ids);

        // 本地缓存不为空时，删除待获取缓存集合中已存在本地缓存的数据
        if (!this.getCache().isEmpty()) {
            idList.removeAll(this.getCache().keySet());
        }

        // 待获取缓存的集合为空时，不再执行获取缓存操作
        if (idList.isEmpty()) {
            return;
        }

        // Keys come back as objects and are converted to Long through their text: 1001 becomes
        // "1001" and then 1001L. putAll overwrites any entry already held for the same id.
        this.getCache().putAll(BusinessDataServiceHelper.loadFromCache(this.getEntity(), this.getSelectFields(), new QFilter("id", "in", ids).toArray())
                // 将缓存结果的key转换为Long类型
                .entrySet().stream()
                // 存在id重复对象时，使用后者数据
                .collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue, (oldVal, newVal) -> newVal)));
    }
}
