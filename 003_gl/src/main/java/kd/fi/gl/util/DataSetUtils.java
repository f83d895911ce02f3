/*
 * Sums the amount columns of a data set by its other columns, and lists column names through
 * DataSetHelper.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;

/**
 * 数据集合计、取字段
 */
public class DataSetUtils {

    /**
     * Sums the decimal columns per combination of all other columns (the dimensions); the column
     * order stays as it was.
     */
    public static DataSet gainSumDataSet(DataSet ds) {
        List<String> dims = new ArrayList<>();
        List<String> sums = new ArrayList<>();
        // Only BigDecimal columns are summed; every other type, dates included, becomes a grouping
        // dimension.
        for (Field field : ds.getRowMeta().getFields()) {
            (DataType.BigDecimalType.equals(field.getDataType()) ? sums : dims).add(field.getName());
        }
        if (sums.isEmpty()) {
            // With no amount column there is nothing to add up, so grouping reduces to dropping
            // duplicate rows.
            return ds.distinct();
        }
        GroupbyDataSet group = ds.groupBy(dims.toArray(new String[0]));
        for (String sum : sums) {
            group = group.sum(sum);
        }
        // Selecting by the original field list puts the columns back in input order, whatever
        // order the grouped set uses.
        return group.finish().select(getFields(ds).toArray(new String[0]));
    }

    public static List<String> getFields(DataSet ds) {
        return DataSetHelper.getDataSetCols(ds);
    }
}
