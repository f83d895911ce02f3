// Stand-in for the host platform: PermissionServiceHelper, written from its callers.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/** Permission checks: they allow (1 / true); no data rule narrows a query (null filter). */
public class PermissionServiceHelper {
    /**
     * Every overload here grants whatever user, org or permission item it is given, unlike the
     * host platform, which answers from the permissions granted to the user.
     */
    public static int checkPermission(long userId, String dimType, List<Long> orgIds, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static int checkPermission(long userId, long orgId, String viewType, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static boolean checkPermission(long userId, String viewType, String appId, String entityNum, String permItemId) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult();
    }

    public static QFilter getDataPermission(long userId, String appId, String entityNum) {
        return null;
    }

    public static QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        return null;
    }
}
