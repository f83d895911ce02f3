// Stand-in for the host platform: FlexBDValueCondition, written from its callers.
package kd.bos.entity.flex;

import kd.bos.entity.filter.FilterCondition;

/** The value range of a base-data dimension, as a filter condition (read from JSON). */
public class FlexBDValueCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
