// Stand-in for the host platform: PermissionService, written from its callers.
package kd.bos.permission.api;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/** The permission service (see ServiceFactory for the implementation handed out). */
public interface PermissionService {
    Set<String> getRolesByUser(Long userId);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);
}
