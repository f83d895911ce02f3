package kd.fi.gl.report.export.convert;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * Converts one dataset row to a report row type; callers pick the overload that matches how
 * parameters are passed.
 */
public interface IDatasetRowTypeConverter<T> {
    /**
     * 通过Context传参数
     * @param context 上下文
     * @param row 数据行
     * @return 转换结果
     */
    public T convertTo(Context context, Row row);

    /**
     * 通过ReportQueryParam传参数
     * @param param 报表查询参数
     * @param row 数据行
     * @return 转换结果
     */
    default T convertTo(ReportQueryParam param, Row row){
        // Converters that take parameters only through Context inherit this and yield null.
        return null;
    }
}
