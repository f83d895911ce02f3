package kd.fi.gl.validate.bigdata;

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
}
