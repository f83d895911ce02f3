/*
 * Build action that stores the single value of the context's dc set as the formula dc, only when
 * that set holds exactly one value.
 */
package kd.fi.gl.acct.buildparam;

/**
 * description : 计算公式数据类型
 */
public class FormulaDc extends AbstractBuildParamMapAction{

    @Override
    protected void action() {
        if (ctx.getDcSet().size() == 1) {
            ctx.setFormulaDc((String) ctx.getDcSet().iterator().next());
        }
    }

    public FormulaDc(BuildParamMapContext ctx) {
        super(ctx);
    }
}
