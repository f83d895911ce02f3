/*
 * Contract for building column metadata for a data set.
 */
package kd.fi.gl.util;

import java.util.List;

/**
 * 能够为数据集构造元数据的，都可以实现该接口
 *
 */
public interface IDataSetMeta<T> {

    List<ColumnMeta<T>> build();
}
