package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * Queries the detail rows of a report for the object selected in the left tree; it may leave
 * values in the context for the total query.
 */
public interface DetailQuery<T> {

    DataSet query(ReportQueryParam queryParam, T selectedObj, Context context);
}
