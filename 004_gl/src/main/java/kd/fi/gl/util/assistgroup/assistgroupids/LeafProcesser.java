/*
 * Collects every ID in a DataSet plus all descendants of its non-leaf rows. It does this by
 * querying the entity for children of the current non-leaf set, one tree level per recursive call,
 * until a level has no non-leaf rows.
 */
package kd.fi.gl.util.assistgroup.assistgroupids;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LeafProcesser extends AbstractAssistGroupIdsStrategy {

    /**
     * 非末级数据ID集合
     */
    private Set<Long> noLeafIds = new HashSet<>();

    /**
     * 获取所有级次末级数据ID，和非末级数据ID集合
     * 再根据非末级数据ID集合查询末级数据ID
     */
    @Override
    public void process() {
        //1.获取所有末级数据ID和非末级数据ID集合
        getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        //2.再获取末级数据ID
        getAllLeaf(noLeafIds, entityId, allIds);
    }

    /**
     * 获取末级IDS
     *
     * @param noLeafIds
     * @param entityId
     * @param leafIds
     */
    protected void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        // Ends the recursion when the previous level produced no non-leaf rows.
        if (noLeafIds.isEmpty()) {
            return;
        }
        QFilter fid = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId, sel, new QFilter[] {fid}, null);
        // Clearing after the query is built leaves the set holding only this level's non-leaf IDs,
        // so the next call asks for just the next level down. Example: row 1 is non-leaf, its
        // child 2 is non-leaf, and 2's child 3 is a leaf; the calls query parent in {1}, then in
        // {2}, then stop, and allIds ends as {1,2,3}.
        noLeafIds.clear();
        //3。根据非末级数据ID集合查询其末级数据ID
        getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
        getAllLeaf(noLeafIds, entityId, leafIds);
    }

    /**
     * 遍历dataSet，所有ID加入allIds，isleaf=false的ID同时加入noLeafIds
     *
     * @param dataSet
     * @param noLeafIds
     * @param allIds
     */
    protected void getLeafAndNoLeaf(DataSet dataSet, Set<Long> noLeafIds, Set<Long> allIds) {
        // A null DataSet adds nothing and queues nothing.
        if (dataSet == null) {
            return;
        }
        // Each row's ID goes into allIds whether or not it is a leaf. Non-leaf rows are also
        // queued for the next level.
        for (Row row : dataSet) {
            long id = row.getLong("id");
            if (row.getBoolean("isleaf")) {
                allIds.add(id);
            } else {
                allIds.add(id);
                noLeafIds.add(id);
            }
        }
    }

}
