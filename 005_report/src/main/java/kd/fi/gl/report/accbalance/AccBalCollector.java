/*
 * Collector for account balance rows; all behaviour comes from AbstractCollector.
 */
package kd.fi.gl.report.accbalance;

import kd.fi.gl.report.common.AbstractCollector;
import kd.fi.gl.report.common.IReportQuery;

public class AccBalCollector extends AbstractCollector {

	public AccBalCollector(IReportQuery reportQuery) {
		super(reportQuery);
	}
}
