/*
 * Adds the voucher-generation permission item PREM_CREATEVOUCHER to the entities
 * gl_transplprogram, gl_autotrans and gl_voucheramortacheme, each based on the existing PERM_VIEW
 * item of that same entity. The work is handed to a static three-thread pool together with a
 * request context made for pool threads. beforeExecuteSqlWithResult returns without holding the
 * future that submit returns.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;

import kd.bos.context.RequestContextCreator;
import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 会计平台新增权限对象：结转方案，自动结转，摊销方案：凭证查看 或创建凭证权限根据原权限对象处理
 */
public class GLFPPermissionUpgradeService implements IUpgradeService {

    /**
     * Passed to the permission service twice, alongside the existing entity and the new entity.
     */
    private static final String GL = "83bfebc8000017ac";
    private static final String PERM_VIEW = "47150e89000000ac"; //凭证查看、查询权限点
    private static final String PREM_CREATEVOUCHER = "/LRTO/JV2TYZ"; //凭证生单权限点
    /**
     * Static, so one pool is created when the class loads and is shared by every call.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("GLFPPermissionUpgradeService", 3);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver,
                                                    String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        try {
            //添加凭证生单权限项
            threadPool.submit(() -> {
                PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
                addPermission(permissionUpgradeService, PERM_VIEW, "gl_transplprogram", "gl_transplprogram", PREM_CREATEVOUCHER);
                addPermission(permissionUpgradeService, PERM_VIEW, "gl_autotrans","gl_autotrans", PREM_CREATEVOUCHER);
                addPermission(permissionUpgradeService, PERM_VIEW, "gl_voucheramortacheme","gl_voucheramortacheme", PREM_CREATEVOUCHER);
                return Boolean.TRUE;
            }, RequestContextCreator.createForThreadPool());
        } catch (Exception e) {
            // An exception from the submit call is caught here, and its message fills both the
            // error info and the log.
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog(e.getMessage());
        }

        return upgradeResult;
    }

    /**
     * 为单据添加权限项
     * @param existEntityTypeID 已有单据号
     * @param newEntityTypeID 新单据号
     * @param newPermItemIds 新权限号
     */
    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID, String existEntityTypeID, String newEntityTypeID, String... newPermItemIds) {
        // With no new item ids there is nothing to add, so the service is not called.
        if (newPermItemIds == null || newPermItemIds.length == 0)
            return;

        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID,
                GL, newEntityTypeID, GL,
                Arrays.asList(newPermItemIds));
    }
}
