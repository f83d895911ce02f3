/*
 * Wraps a data set row and reads columns by index. getInt turns an empty integer column into 0.
 */
package kd.fi.gl.validate.bigdata;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 数据集行包装：子类在构造时从行中取出所需列
 */
public class RowWrapper {

    private final Row row;

    public RowWrapper(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }

    public Object get(int index) {
        return row.get(index);
    }

    public BigDecimal getBigDecimal(int index) {
        return row.getBigDecimal(index);
    }

    /**
     * The integer at the column; 0 when empty.
     */
    public int getInt(int index) {
        Integer value = row.getInteger(index);
        // Prevents the NullPointerException that unboxing a null Integer into an int would throw.
        return value == null ? 0 : value;
    }
}
