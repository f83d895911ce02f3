/*
 * Adds a settable set of filtered child orgs to the cash flow query parameters, returned by the
 * overridden getFilteredChildOrg.
 */
package kd.fi.gl.report;

import java.util.Set;

/**
 * 现金流量表初始化查询参数
 *
 */
public class InitCashFlowQueryParam extends CashFlowQueryParam {

    /**过滤后的下级会计主体*/
    private Set<Long> filteredChildOrg;

    @Override
    public Set<Long> getFilteredChildOrg() {
        return filteredChildOrg;
    }

    public void setFilteredChildOrg(Set<Long> filteredChildOrg) {
        this.filteredChildOrg = filteredChildOrg;
    }
}
