// Stand-in for the host platform: CRCondition, written from its callers.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/** A condition of a conversion rule: an expression text and/or a filter condition. */
public class CRCondition {
    private String expression;
    private FilterCondition filterCondition;
    private String description;
    private String exprTran;

    /** The expression as the user reads it. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The expression text translated for display (names instead of numbers). */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
