/*
 * Holds one column's field key, data type and a function that computes the column value from a
 * source object of type T. All three are set in the constructor and can be replaced with setters.
 */
package kd.fi.gl.util;

import java.util.function.Function;

import kd.bos.algo.DataType;

/**
 * 描述一列的所有元数据和值，包括 列字段名称， 字段类型， 列值查询规则。
 */
public class ColumnMeta<T> {
    /**
     * 自定义参数字段名
     */
    private String fieldKey;

    /**
     * 列数值类型
     */
    private DataType dataType;

    /**
     * 列值计算方法
     */
    private Function<T, Object> columnValueFunc;

    public ColumnMeta(String fieldKey, DataType dataType, Function<T, Object> columnValueFunc) {
        this.fieldKey = fieldKey;
        this.dataType = dataType;
        this.columnValueFunc = columnValueFunc;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * The function is stored and returned unchanged; this class never applies it.
     */
    public Function<T, Object> getColumnValueFunc() {
        return columnValueFunc;
    }

    public void setColumnValueFunc(Function<T, Object> columnValueFunc) {
        this.columnValueFunc = columnValueFunc;
    }
}
