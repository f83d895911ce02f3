/*
 * Declares a column source: its output fields, added dimension fields, filling a row from an
 * entity, and whether a filter enables it.
 */
package kd.fi.gl.report.subledger.export;

import java.util.List;

import kd.bos.algo.Field;
import kd.bos.entity.report.FilterInfo;

public interface IColumnManager<T1, T2> {

    /**
     * 该管理器对应的字段
     */
    List<Field> getFields();

    /**
     * 添加维度字段
     */
    void addDimensionFields(List<String> fieldNames);

    /**
     * 将业务对象填充到行
     */
    void fillRow(T1 entity, T2 row);

    /**
     * 根据过滤条件判断该管理器是否可用
     */
    boolean enable(FilterInfo filterInfo);
}
