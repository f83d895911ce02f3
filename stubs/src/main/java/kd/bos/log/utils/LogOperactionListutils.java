// Stand-in for the host platform: LogOperactionListutils, written from its callers.
package kd.bos.log.utils;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/** RowMeta helpers of the operation log list. */
public class LogOperactionListutils {
    /** The row meta with one more field at the end. */
    public static RowMeta rowMetaAddField(RowMeta rowMeta, String name, DataType type) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(name, type);
        return new RowMeta(fields);
    }
}
