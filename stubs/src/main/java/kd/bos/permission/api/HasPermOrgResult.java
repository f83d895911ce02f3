// Stand-in for the host platform: HasPermOrgResult, written from its callers.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The orgs a user holds a permission in; the stand-in's permission checks allow, so: every org (bos_org). */
public class HasPermOrgResult {
    public boolean hasAllOrgPerm() {
        return true;
    }

    public List<Long> getHasPermOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
