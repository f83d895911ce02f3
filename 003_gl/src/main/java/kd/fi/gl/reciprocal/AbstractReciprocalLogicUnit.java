/*
 * Base unit that binds the shared context and records its class as current before execute.
 */
package kd.fi.gl.reciprocal;

public abstract class AbstractReciprocalLogicUnit {

	protected ReciprocalContext context;
	
	public void doAction(ReciprocalContext ctx) {
		context=ctx;
		context.setCurUnit(getClass().getName()); // 当前执行单元（业务逻辑单元）
		execute();
	}
	
	protected abstract void execute();
}
