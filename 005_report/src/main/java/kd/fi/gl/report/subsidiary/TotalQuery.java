package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * Gives the total rows of a report: on their own (from what the detail query left in the context),
 * or from the detail rows just queried.
 */
public interface TotalQuery<T> {

    DataSet query(ReportQueryParam queryParam, T selectedObj, Context context);

    DataSet query(ReportQueryParam queryParam, T selectedObj, DataSet detailDS, Context context);
}
