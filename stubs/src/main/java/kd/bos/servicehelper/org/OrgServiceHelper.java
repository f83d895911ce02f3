// Stand-in for the host platform: OrgServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The org tree, read from the bos_org entity's parent field (one tree for every view). */
public class OrgServiceHelper {
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return subordinates(orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return subordinates(orgIds, includeSelf);
    }

    public static List<Long> getOrgAllSubIds(long orgId, String viewType, boolean includeSelf) {
        return subordinates(Collections.singletonList(orgId), includeSelf);
    }

    public static boolean isLeaf(Long orgId, Long viewId) {
        return !parents().containsValue(orgId);
    }

    /** Each org's parent id (0 for a root). */
    static Map<Long, Long> parents() {
        Map<Long, Long> m = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_org", "id,parent", null)) {
            m.put(o.getLong("id"), o.getLong("parent"));
        }
        return m;
    }

    private static List<Long> subordinates(List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents();
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> todo = new ArrayList<>(orgIds);
        while (!todo.isEmpty()) {
            Long p = todo.remove(0);
            parents.forEach((id, parent) -> {
                if (p.equals(parent) && result.add(id)) {
                    todo.add(id);
                }
            });
        }
        return new ArrayList<>(result);
    }
}
