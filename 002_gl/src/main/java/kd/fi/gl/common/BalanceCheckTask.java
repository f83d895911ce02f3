/*
 * A schedulable task whose execute method has an empty body, so a scheduled run does nothing.
 */
package kd.fi.gl.common;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class BalanceCheckTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
	}
}
