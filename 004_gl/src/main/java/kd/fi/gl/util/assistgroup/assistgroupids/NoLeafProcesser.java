/*
 * Collects only the id column of each row in the stored DataSet, with no lookup of child records.
 * A null DataSet leaves the set empty.
 */
package kd.fi.gl.util.assistgroup.assistgroupids;

import kd.bos.algo.Row;

public class NoLeafProcesser extends AbstractAssistGroupIdsStrategy {

    @Override
    public void process() {
        getAllIdsNoLeaf();
    }

    /**
     * 不带末级，getAllIds=dataSet作用域中所有数据ID
     */
    private void getAllIdsNoLeaf() {
        if (dataSet == null) {
            return;
        }
        for (Row dr : dataSet) {
            allIds.add(dr.getLong("id"));
        }
    }
}
