package kd.fi.gl.report.accbalance;

import kd.bos.algo.DataSet;
import kd.fi.gl.report.MulOrgQPRpt;

/**
 * Runs the account balance report: the balances, and with profit and loss subtracted also the
 * initial balances, collected in parallel chunks by AccBalCollector.
 */
public class AccBalParallelQuery {

	private final MulOrgQPRpt qpRpt;

	public AccBalParallelQuery(MulOrgQPRpt qpRpt) {
		this.qpRpt = qpRpt;
	}

	public DataSet execute() {
		AccBalReportQuery reportQuery = new AccBalReportQuery(qpRpt);
		AccBalCollector collector = new AccBalCollector(reportQuery);
		collector.addSelector(new AccBalBalSelector(reportQuery));
		if (qpRpt.isSubstractPL()) {
			collector.addSelector(new AccBalInitBalSelector(reportQuery));
		}
		return collector.finish();
	}
}
