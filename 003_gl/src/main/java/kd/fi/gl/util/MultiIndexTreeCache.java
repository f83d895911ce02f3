/*
 * Caches entities in a tree of nested HashMaps, one level for each route factor, with the entity
 * stored under the last factor. addData builds the path on demand, and retrieval walks it again.
 * Both methods replace null factors with "-1" inside the caller's array, because null map keys are
 * not allowed. The first insertion into an empty cache records the factor count, and later lookups
 * are checked against it, so every route should use the same number of factors. When the size has
 * grown past maxCapacity, the whole tree is dropped before the next insertion.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.exception.GLErrorCode;

/**
 * 多级索引树缓存, 按路由因子逐级定位业务实体
 * @param <T>
 */
public class MultiIndexTreeCache<T>{
    private final static Log LOG = LogFactory.getLog(MultiIndexTreeCache.class);
    public final static String NULL_DEFAULT_VALUE = "-1";

    private final String key;
    private final int maxCapacity;

    public MultiIndexTreeCache(String key, int maxCapacity) {
        this.key = key;
        this.maxCapacity = maxCapacity;
    }

    /**
     * Stays -1 until the first insertion, and keeps its last value after clearAll until the next
     * insertion.
     */
    private int factorSize = -1;
    // 首次添加数据时的路由因子样本, 用于校验后续查询的因子个数
    private Object[] sampleFactors = null;

    // 多级嵌套的索引map, 最后一级的value为业务实体
    private Map<Object, ?> _holders = new HashMap<>(10);
    private int size = 0;

    /**
     * 清除所有缓存
     */
    public void clearAll() {
        _holders.clear();
        size = 0;
    }

    /**
     * 添加一条数据, 用来构建缓存树
     *
     * @param data         业务实体
     * @param routeFactors 指向业务实体的路由键值
     */
    public void addData(T data, Object... routeFactors) {
        // The check uses > and runs before the insertion. With maxCapacity 2, the sizes go 1, 2,
        // 3, and the fourth add then clears the tree and leaves a size of 1. The tree therefore
        // holds up to maxCapacity + 1 entries.
        if (size > maxCapacity) {
            LOG.info("===clear cache on MultiIndexTreeCache: {}", data.getClass().getName());
            clearAll();
        }
        if (null == data) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        // hashmap key must not be null
        for (int j = 0; j < routeFactors.length; j++) {
            if (null == routeFactors[j]) {
                routeFactors[j] = NULL_DEFAULT_VALUE;
            }

        }
        int i = 0;
        // 顶层root
        Map nextIndex = _holders;
        // 循环至倒数第二个路由因子
        for (; i < routeFactors.length - 1; i++) {
            if (!nextIndex.containsKey(routeFactors[i])) {
                // Intermediate levels start small because each usually has few keys.
                nextIndex.put(routeFactors[i], new HashMap<>(2));
            }
            nextIndex = (Map) nextIndex.get(routeFactors[i]);
        }
        // 以最后一个路由因子为key放入业务实体, 已存在值时报错
        Object previousValue = nextIndex.put(routeFactors[i], data);
        if (null != previousValue) {
            LOG.error("override one exists value:" + previousValue.toString() + ", route params:"
                    + Arrays.stream(routeFactors).map(String::valueOf).collect(Collectors.toList()));
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        if (size == 0) {
            // The cache keeps a reference to the caller's varargs array, with its nulls already
            // replaced, for logging and for the count check.
            sampleFactors = routeFactors;
            factorSize = sampleFactors.length;
            LOG.info("{} key: {} sample factors: {}", this, key, routeFactors);
        }
        size++;
    }

    /**
     * 根据路由键值，查找对应的业务实体
     *
     * @param routeFactors 指向业务实体的路由键值
     * @return 业务实体
     */
    public T retrieval(Object... routeFactors) {
        // Before any insertion there is no sample, so the count is not checked. A system property,
        // true by default, decides whether a mismatch throws or is only logged.
        if (null != sampleFactors && routeFactors.length != factorSize) {
            LOG.error("{} key: {} - inconsistent factor size, it should be {}, sample factors as: {}, but: {}", this,
                    key, factorSize, sampleFactors, routeFactors);
            if (Boolean.parseBoolean(AppHelper.getSystemProperty(
                    "fi.gl.report.assistbalance.multitreecache.validate.enable", "true"))) {
                // 开关控制因子个数不一致时是否报错
                throw new KDBizException(GLErrorCode.BIZ_ERR, "inconsistent factor size");
            }
        }
        // hashmap key must not be null
        for (int j = 0; j < routeFactors.length; j++) {
            if (null == routeFactors[j]) {
                routeFactors[j] = NULL_DEFAULT_VALUE;
            }

        }
        // 顶层
        Object nextIndex = _holders.get(routeFactors[0]);

        for (int i = 1; i < routeFactors.length; i++) {
            if (null == nextIndex) {
                return null;
            }
            if (i >= routeFactors.length - 1) {
                // 查询对应的业务实体
                return (T) ((Map) nextIndex).get(routeFactors[i]);
            }
            // 继续向下找
            nextIndex = ((Map) nextIndex).get(routeFactors[i]);
        }
        // Reached only with a single factor, where the loop body never runs and the root value
        // itself is the entity.
        return (T) nextIndex;
    }

    /**
     * 当前缓存的数据条数
     */
    public int getSize() {
        return size;
    }
}
