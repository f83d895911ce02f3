/*
 * Copies one QFilter into a flat property/compare/value triple when the filter is that simple. The
 * conversion returns an empty Optional for anything it cannot represent, so callers get either a
 * complete triple or nothing.
 */
package kd.fi.gl.vo;

import java.util.Optional;

import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * QFilter 简化为仅一个{@code property cp value }的情况
 */
public class SimpleFilter {
    private final String property;
    private final String qcp;
    private final Object value;

    /* 私有ctor，简化对象构建 */
    private SimpleFilter(String property, String qcp, Object value) {
        this.property = property;
        this.qcp = qcp;
        this.value = value;
    }

    /**
     * 尝试从一个复杂的QFilter降级为SimpleFilter
     *
     * @param oriFilter 原复杂的QFilter，QFilter只能是  property cp value的简单情况
     * @return 转化后的SimpleFilter
     */
    public static Optional<SimpleFilter> tryMapToSimplerFilter(QFilter oriFilter) {
        // A null filter, a filter with nested filters, or a join filter is refused, because only
        // the top-level property, compare operator and value are copied and the rest of the
        // condition would be lost.
        if (oriFilter == null
                || !CollectionUtils.isEmpty(oriFilter.getNests(false))
                || oriFilter.isJoinFilter())
            return Optional.empty();

        return Optional.of(new SimpleFilter(oriFilter.getProperty(), oriFilter.getCP(), oriFilter.getValue()));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return qcp;
    }

    public Object getValue() {
        return value;
    }
}
