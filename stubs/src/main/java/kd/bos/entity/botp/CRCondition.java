// Stand-in for the host platform: CRCondition, written from its callers.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/** A condition of a conversion rule: an expression text and/or a filter condition. */
public class CRCondition {
    private String expression;
    private FilterCondition filterCondition;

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
