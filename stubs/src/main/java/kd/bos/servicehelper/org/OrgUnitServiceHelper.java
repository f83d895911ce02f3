// Stand-in for the host platform: OrgUnitServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Org relations. The stand-in keeps no delegation between views: an org is related to itself only. */
public class OrgUnitServiceHelper {
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return new ArrayList<>(Collections.singletonList(orgId));
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeDisabled) {
        return getAllToOrg(fromViewType, toViewType, orgId);
    }

    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType, boolean includeDisabled) {
        return new ArrayList<>(Collections.singletonList(orgId));
    }

    /** The parents of the org, up to the root. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = OrgServiceHelper.parents();
        List<Long> result = new ArrayList<>();
        for (Long id = parents.get(orgId); id != null && id != 0L && !result.contains(id); id = parents.get(id)) {
            result.add(id);
        }
        return result;
    }

    /** The org without a parent (the first one), 100000 when there are no orgs. */
    public static Long getRootOrgId() {
        for (Map.Entry<Long, Long> e : OrgServiceHelper.parents().entrySet()) {
            if (e.getValue() == null || e.getValue() == 0L) {
                return e.getKey();
            }
        }
        return 100000L;
    }
}
