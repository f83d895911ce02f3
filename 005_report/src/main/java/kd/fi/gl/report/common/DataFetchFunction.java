package kd.fi.gl.report.common;

import kd.bos.algo.Row;

/**
 * Turns one input row into one output row of the collector's row meta; null drops the row.
 */
public interface DataFetchFunction {

	Object[] fetch(Row row);
}
