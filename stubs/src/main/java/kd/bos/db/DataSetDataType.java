// Stand-in for the host platform: DataSetDataType, written from its callers.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

/** The DataSet field type for a property's Java type. */
public class DataSetDataType {
    public static DataType getDataType(Class<?> type) {
        if (type == Long.class || type == long.class) {
            return DataType.LongType;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class || type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return DataType.BigDecimalType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataType.BooleanType;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
