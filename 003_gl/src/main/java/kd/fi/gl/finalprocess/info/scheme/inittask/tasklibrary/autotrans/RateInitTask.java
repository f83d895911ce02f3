/*
 * Returns the rate worked out earlier for the row. It looks the rate up by row id in a map that
 * the caller puts into the context under the rate key's name.
 */
package kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.IEntryRowInitTask;

/**
 * 初始化汇率信息
 */
public class RateInitTask implements IEntryRowInitTask {
    @Override
    public Object init (DynamicObject entryRowDyo, Map<String, Object> taskContext){
        // A missing map falls back to an empty one, so the result is null rather than an error.
        Map<String,BigDecimal> rowID2Rate = (Map<String, BigDecimal>) taskContext.getOrDefault(AutoTransConstant.Entry_Rate.toString(),new HashMap<String,BigDecimal>());
        // The row id must be non-null, because it is turned into a string for the lookup.
        return rowID2Rate.get(getValOfSimpleProp(entryRowDyo, AutoTransConstant.Entry_RowID).toString());
    }
}
