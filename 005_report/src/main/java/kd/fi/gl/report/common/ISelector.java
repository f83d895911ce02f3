package kd.fi.gl.report.common;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * Selects one source of a report (balances, vouchers ...): its fields, its filters, the data set
 * for a set of filters (null: its own) and the function that maps its rows to output rows.
 */
public interface ISelector {

	List<String> getQueryFields();

	QFilter[] getQFilters();

	IReportQuery getReportQuery();

	DataSet getDataSet(QFilter[] filters);

	OutPutFunction getOutPutFunction();

	/** The property on which the filters are split into parallel chunks. */
	default String getSplitField() {
		return "org";
	}
}
