/*
 * Factory that returns a new AcccurrentQueryServiceImpl on each call.
 */
package kd.fi.gl.acccurrent;

public interface AcccurrentQueryExecutor {

	static AcccurrentQueryExecutor getInstance() {
		return new AcccurrentQueryServiceImpl();
	}

	String getBalance(String param);
}
