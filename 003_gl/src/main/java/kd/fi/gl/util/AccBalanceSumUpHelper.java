/*
 * Builds the org tree used to sum account balances level by level in an org view. It reads every
 * org's parent and name in the view, links each selected org up through its ancestors into shared
 * nodes, then takes a parentless node as root and steps down past unselected single-child tops.
 */
package kd.fi.gl.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.vo.OrgVO;

/**
 * 科目余额表按组织视图逐级汇总的组织树
 */
public class AccBalanceSumUpHelper {

    /**
     * The tree of the given orgs and their ancestors in the org view, rooted at the lowest org
     * above all of them; each node carries the org's id and name. With no org, null.
     */
    public static BiTreeNode<Long, OrgVO> computeSumUpStepViewOrgStructByAccountView(Set<Long> orgIds, Long orgViewId) {
        Map<Long, Long> parentMap = new HashMap<>(16);
        Map<Long, String> nameMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AccBalanceSumUpHelper.class.getName(), "bos_org_structure",
                "org,parent,org.name name", new QFilter("view", "=", orgViewId).toArray(), null)) {
            for (Row row : ds) {
                parentMap.put(row.getLong("org"), row.getLong("parent"));
                nameMap.put(row.getLong("org"), row.getString("name"));
            }
        }
        Map<Long, BiTreeNode<Long, OrgVO>> nodes = new HashMap<>(16);
        Set<Long> visited = new HashSet<>(16);
        for (Long orgId : orgIds) {
            BiTreeNode<Long, OrgVO> node = nodes.computeIfAbsent(orgId, id -> new BiTreeNode<>(id, new OrgVO(id, nameMap.get(id))));
            Long parentId = parentMap.get(orgId);
            // Climbing stops at the top (parent missing or 0) or at a node already climbed from,
            // so shared ancestors are linked once and a cycle in the parent data cannot loop
            // forever.
            while (parentId != null && parentId != 0L && visited.add(node.getId())) {
                BiTreeNode<Long, OrgVO> parent = nodes.computeIfAbsent(parentId, id -> new BiTreeNode<>(id, new OrgVO(id, nameMap.get(id))));
                node.setParent(parent);
                node = parent;
                parentId = parentMap.get(parent.getId());
            }
        }
        // Example: with A and B selected, both under P, P under R, and R's parent 0, A climbs
        // through P to R and B stops at P, so R is the root. R has the single child P and is not
        // selected, so P is returned.
        BiTreeNode<Long, OrgVO> root = nodes.values().stream().filter(n -> n.getParent() == null).findFirst().orElse(null);
        // 上级只有一个下级且本身不在所选组织内时，从下级开始汇总
        while (root != null && root.getChild().size() == 1 && !orgIds.contains(root.getId())) {
            root = root.getChild().get(0);
            root.setParent(null);
        }
        return root;
    }
}
