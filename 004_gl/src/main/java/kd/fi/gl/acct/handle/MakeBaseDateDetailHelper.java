/*
 * Maps code numbers of a base data entity to the set of ids that stand for each number and its
 * whole subtree. getDetailAssists loads the matching records and every descendant level by level,
 * through numbersToMasteridsRecursion, into a map of TreeNodes keyed by id. It then pushes each
 * leaf's id and master id upward through rebuildTreeNodeDetail, so each ancestor's "detailid" set
 * collects its own ids plus those of all leaves below it. hasParent decides whether the entity has
 * a tree at all. getDetailAssisttContinueNumbers reuses the same loading to add leaf master ids to
 * a given id set.
 */
package kd.fi.gl.acct.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.ReClassUtils;

public class MakeBaseDateDetailHelper {


    public Map<String, Set<Long>> getDetailAssists(String entityId,
                                                   Set<String> numbers,
                                                   List<QFilter> filters) {
        Map<String, Set<Long>> numberToDetailIdsMap = new HashMap<>(16);
        Map<String, Long> numberToIdsMap = ReClassUtils.numbersToMasterids(entityId, numbers, filters);
        for (Map.Entry<String, Long> entry : numberToIdsMap.entrySet()) {
            numberToDetailIdsMap.computeIfAbsent(entry.getKey(), v -> new HashSet<>(16)).add(entry.getValue());
        }
        // Without parent, isleaf and level fields there is no tree to expand, so the direct
        // number-to-master-id result is returned as it is.
        if (!hasParent(entityId)) {
            return numberToDetailIdsMap;
        }
        Map<Long, TreeNode> accIdMap = new HashMap<>(16);
        numbersToMasteridsRecursion(entityId, numbers, filters, accIdMap, null);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            accIdMapEntry.getValue().setParent(accIdMap.get(accIdMapEntry.getValue().getParentId()));
        }

        Set<Long> detailIds = new HashSet<>(10);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            TreeNode node = accIdMapEntry.getValue();
            if ((Boolean) node.getPropValue("isleaf")) {
                detailIds.add(node.getId());
            }
        }
        // Example: parent P (id 1) with leaves 2 and 3, master ids equal to ids. Leaf 2 gets {2},
        // then P gets {2,1}. Leaf 3 gets {3}, then P grows to {1,2,3}. Shared ancestors are
        // visited once per leaf, but adding to a set repeats nothing.
        for (Long detailId : detailIds) {
            TreeNode node = accIdMap.get(detailId);

            Set<Long> detailIdSet = new HashSet<>(10);
            Object detailidObj = node.getPropValue("detailid");
            if (null != detailidObj) {
                detailIdSet = (Set<Long>) detailidObj;
            }
            detailIdSet.add(detailId);
            detailIdSet.add((Long) node.getMasterId());

            node.setPropValue("detailid", detailIdSet);

            rebuildTreeNodeDetail(accIdMap, node);
        }
        // A number found in the tree replaces its first-pass entry with its detailid set. A number
        // whose node has no leaf below it in the loaded map keeps the first-pass value.
        for (String number : numbers) {
            TreeNode node = getNodeByNumber(accIdMap, number);
            if (null != node) {
                if (null != node.getPropValue("detailid")) {
                    numberToDetailIdsMap.put(number, (Set<Long>) node.getPropValue("detailid"));
                }
            }
        }
        return numberToDetailIdsMap;
    }

    /**
     * Linear scan that returns the first loaded node whose "number" equals the given number, or
     * null.
     */
    private TreeNode getNodeByNumber(Map<Long, TreeNode> accIdMap, String number) {
        for (Map.Entry<Long, TreeNode> entry : accIdMap.entrySet()) {
            TreeNode node = entry.getValue();
            String nodeNumber = (String) node.getPropValue("number");
            if (nodeNumber.equals(number)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Walks up until the parent id is null or 0, or the parent was never loaded. Each parent gains
     * the child's set, its own id and its own master id.
     */
    private void rebuildTreeNodeDetail(Map<Long, TreeNode> accIdMap, TreeNode node) {
        Long parentId = node.getParentId();
        if (null == parentId || parentId == 0) {
            return;
        } else {
            TreeNode pNode = accIdMap.get(parentId);
            if (null == pNode) {
                return;
            }
            Set<Long> detailIdSet = new HashSet<>(10);
            Object detailidObj = pNode.getPropValue("detailid");
            if (null != detailidObj) {
                // An existing set on the parent is reused and grown in place rather than copied.
                detailIdSet = (Set<Long>) detailidObj;
            }
            detailIdSet.addAll((Set<Long>) node.getPropValue("detailid"));
            detailIdSet.add(parentId);
            detailIdSet.add((Long) pNode.getMasterId());
            pNode.setPropValue("detailid", detailIdSet);
            rebuildTreeNodeDetail(accIdMap, pNode);
        }
    }

    /**
     * Mutates assistValIds: the master id of every loaded leaf under the given ids is added, and
     * the same set is returned. The number set passed on is empty, so only the caller's filters
     * and the id filter narrow the first query.
     */
    public Set<Object> getDetailAssisttContinueNumbers(String entityId, Set<Object> assistValIds, List<QFilter> filters) {
        Set<String> assisttContinueNumberList = new HashSet<>(assistValIds.size());
        List<QFilter> detailFilters = new ArrayList<>();
        detailFilters.addAll(filters);
        detailFilters.add(new QFilter("id", "in", assistValIds));
        Map<Long, TreeNode> accIdMap = new HashMap<>(16);
        numbersToMasteridsRecursion(entityId, assisttContinueNumberList, detailFilters, accIdMap, null);
        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            accIdMapEntry.getValue().setParent(accIdMap.get(accIdMapEntry.getValue().getParentId()));
        }

        for (Map.Entry<Long, TreeNode> accIdMapEntry : accIdMap.entrySet()) {
            TreeNode node = accIdMapEntry.getValue();
            if ((Boolean) node.getPropValue("isleaf")) {
                assistValIds.add((Long) node.getMasterId());
            }
        }

        return assistValIds;
    }

    /**
     * True only when parent, isleaf and level all exist on the entity's metadata and each has a
     * non-blank alias.
     */
    public boolean hasParent(String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        if (parent != null && !StringUtils.isBlank(parent.getAlias())
                && isleaf != null && !StringUtils.isBlank(isleaf.getAlias())
                && level != null && !StringUtils.isBlank(level.getAlias())) {
            return true;
        }
        return false;
    }

    /**
     * Loads rows level by level into accIdMap, keyed by id; a later row with the same id
     * overwrites the earlier node. finishPId holds the ids and master ids already queued as
     * parents, so no parent is queried twice and a cycle cannot recurse forever.
     */
    private void numbersToMasteridsRecursion(String entityName,
                                             Set<String> numbers, List<QFilter> filters,
                                             Map<Long, TreeNode> accIdMap,
                                             Set<Long> finishPId) {
        if (null == finishPId) {
            finishPId = new HashSet<>(10);
        }
        Set<Long> parentIds = new HashSet<>(10);
        List<QFilter> qFilters = new ArrayList(10);
        if (filters != null && !filters.isEmpty()) {
            qFilters.addAll(filters);
        }
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Base data types may name their own number field; other types fall back to "number".
        if (mainEntityType instanceof BasedataEntityType) {
            number = ((BasedataEntityType) mainEntityType).getNumberProperty();
        }
        if (null != numbers && numbers.size() > 0) {
            QFilter filter = new QFilter(number, "in", numbers);
            qFilters.add(filter);
        }

        String masteridField = "id";
        String sel = "id,parent,isleaf";
        // Entities without a masterid field use id for both, so masterId equals id on those nodes.
        if (ReClassUtils.hasMasteridProp(entityName)) {
            masteridField = "masterid";
            sel = "id,masterid,parent,isleaf";
        }
        sel += "," + number;
        DataSet querySet = ReClassUtils.queryDataSet(entityName, sel, qFilters);
        for (Row row : querySet) {
            Long id = row.getLong("id");
            Long masterid = row.getLong(masteridField);
            TreeNode node = new TreeNode(id);
            node.setParentId(row.getLong("parent"));
            node.setMasterId(masterid);
            node.setPropValue("number", row.getString(number));
            node.setPropValue("isleaf", row.getBoolean("isleaf"));
            accIdMap.put(id, node);
            // A non-leaf row is queued unless both its master id and its id are already in
            // finishPId. Both values go in because children may point at either.
            if (!row.getBoolean("isleaf") && ((!finishPId.contains(masterid)) || (!finishPId.contains(id)))) {
                parentIds.add(masterid);
                parentIds.add(id);
                finishPId.add(masterid);
                finishPId.add(id);
            }
        }
        // Deeper levels are selected only by parent.id. The caller's filters and numbers apply
        // only to the first level. The recursion stops once a level yields no new non-leaf rows.
        if (parentIds.size() > 0) {
            List<QFilter> newQFilters = new ArrayList<>();
            newQFilters.add(new QFilter("parent.id", "in", parentIds));
            numbersToMasteridsRecursion(entityName, null, newQFilters, accIdMap, finishPId);
        }
    }
}
