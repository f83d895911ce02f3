/*
 * Adds attachment upload, download and delete permission items, all based on the voucher entity's
 * existing PERM_VIEW item. They go first to gl_voucher itself and then to the attachment manager
 * entity. The two calls run in a Callable passed to GLThreadService.submitAndGetResult under the
 * name GLVchPerssionUpgradeService. An exception thrown out of that call is caught, and its
 * message is stored as both error info and log.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;
import java.util.concurrent.Callable;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.service.GLThreadService;

/**
 * 为凭证及附件管理器添加附件上传、下载、删除权限项
 */
public class GLVchPerssionUpgradeService implements IUpgradeService {
    /**
     * These three ids are always passed together, in the same order, to both addPermission calls.
     */
    private static final String PERM_UPLOAD = "2NJ5SR4NUEJ=";// 添加附件
    private static final String PERM_DOWNLOAD = "2NJ5XVVCMBCL";// 附件下载
    private static final String PERM_DELTE = "2NJ5YJOIS+MJ";// 删除附件
    private static final String GL = "83bfebc8000017ac";
    private static final String PERM_VIEW = "47150e89000000ac"; //凭证查看、查询权限点
    private static final String MANAMENT="gl_manageattach";//附件管理器标识

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver,
                                                    String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        // setSuccess is not called anywhere in this method; on error only the message fields are
        // filled.
        UpgradeResult upgradeResult = new UpgradeResult();

        try {
            //追加凭证权限项添加附件，附件下载和删除权限
            GLThreadService.submitAndGetResult("GLVchPerssionUpgradeService", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
                addPermission(permissionUpgradeService, PERM_VIEW, "gl_voucher", "gl_voucher", PERM_UPLOAD, PERM_DOWNLOAD, PERM_DELTE);
                // Here the existing and new entities differ: the basis is gl_voucher's view item,
                // while the target entity is MANAMENT.
                addPermission(permissionUpgradeService, PERM_VIEW, "gl_voucher", MANAMENT, PERM_UPLOAD, PERM_DOWNLOAD, PERM_DELTE);
                return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog(e.getMessage());
        }

        return upgradeResult;
    }

    /**
     * 为单据添加权限项
     *
     * @param existEntityTypeID 已有单据号
     * @param newEntityTypeID   新单据号
     * @param newPermItemIds    新权限号
     */
    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID, String existEntityTypeID, String newEntityTypeID, String... newPermItemIds) {
        // Returns without calling the service when no item ids are given.
        if (newPermItemIds == null || newPermItemIds.length == 0)
            return;

        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID,
                GL, newEntityTypeID, GL,
                Arrays.asList(newPermItemIds));
    }
}
