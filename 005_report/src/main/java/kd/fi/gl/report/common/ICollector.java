package kd.fi.gl.report.common;

import kd.bos.algo.DataSet;

/**
 * Takes the output rows of its selectors (through their output functions) and builds the report
 * data set from them.
 */
public interface ICollector {

	void collect(Object[] data);

	void addSelector(ISelector selector);

	DataSet finish();
}
