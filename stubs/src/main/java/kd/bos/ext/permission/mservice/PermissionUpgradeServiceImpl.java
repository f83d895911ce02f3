// Stand-in for the host platform: PermissionUpgradeServiceImpl, written from its callers.
package kd.bos.ext.permission.mservice;

import java.util.List;

import kd.bos.standin.CallLog;

/** Upgrades permissions (not rebuilt: permission checks allow everything); the calls are recorded. */
public class PermissionUpgradeServiceImpl {
    /** Grants the new permission items on the new entity to whoever holds the existing item on the existing entity. */
    public void addPermItemsByExistPermItem(String existPermItemId, String existEntityTypeId, String existAppId,
            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
        CallLog.record("PermissionUpgradeServiceImpl.addPermItemsByExistPermItem", existPermItemId, existEntityTypeId,
                existAppId, newEntityTypeId, newAppId, newPermItemIds);
    }
}
