/*
 * Build action that gathers values from the context into a new FormulaParam and stores it back on
 * the context, so every value read here must be set before it runs.
 */
package kd.fi.gl.acct.buildparam;

import kd.fi.gl.acct.param.FormulaParam;

/**
 * description : 新建计算公式结构体
 */
public class NewFormulaParam extends AbstractBuildParamMapAction{

    @Override
    protected void action() {
        // The seventh argument is true only when the context's currency id equals 0.
        FormulaParam formulaParam = new FormulaParam(this.ctx.getFormulaKey(), this.ctx.getFetchType(),
                this.ctx.getAcctReClass(), this.ctx.getFormulaDc(), this.ctx.getAllFlexs(),
                this.ctx.getLeafAcctToStyleMap(), this.ctx.getCurrencyId() == 0L,
                this.ctx.getContraAccount(), this.ctx.getComAssistIdMap());
        ctx.setFormulaParam(formulaParam);
    }

    public NewFormulaParam(BuildParamMapContext ctx) {
        super(ctx);
    }
}
