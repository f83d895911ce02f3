/*
 * Base for each step that works on a shared BuildParamMapContext; excute just runs the subclass's
 * action.
 */
package kd.fi.gl.acct.buildparam;

public abstract class AbstractBuildParamMapAction {
	protected BuildParamMapContext ctx;
	
	public AbstractBuildParamMapAction(BuildParamMapContext ctx){
		this.ctx = ctx;
	}
	
	public void excute(){
		this.action();
	}
	
	protected abstract void action();
	
}
