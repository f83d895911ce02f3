package kd.fi.gl.report.acaccountcheck;

import java.util.Collections;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.ACAccountCheckRightQueryRptOld;
import kd.fi.gl.report.subsidiary.TotalQuery;

/**
 * The account check totals: the period (row type 3) and year (row type 4) total rows. The detail
 * already holds them, so next to it nothing is added.
 */
public class ACAccountTotalQuery implements TotalQuery<Object> {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, Context context) {
        return new ACAccountCheckRightQueryRptOld(queryParam, selectedObj, context).query().filter("rowtype = '3' or rowtype = '4'");
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, DataSet detailDS, Context context) {
        return Algo.create(getClass().getName()).createDataSet(Collections.emptyIterator(), detailDS.getRowMeta());
    }
}
