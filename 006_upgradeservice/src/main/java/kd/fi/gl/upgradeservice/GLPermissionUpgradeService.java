/*
 * Grants extra permission items to five general-ledger entities, each based on that entity's
 * existing PERM_VIEW item. gl_cashflowitem and gl_presetcashflowitem get import and export,
 * gl_voucher gets enable and disable, gl_adjustexchangerate gets copy, and gl_rpt_subledger gets
 * export and print. All five calls run in order inside one Callable submitted with a pool-thread
 * request context. The pool here is local: a new three-thread pool is built on each call and
 * closed in the finally block once submit returns.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContextCreator;
import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class GLPermissionUpgradeService implements IUpgradeService {
    private static final String PREM_COPY = "4730fc9f000020ae"; // 复制权限点
    private static final String GL = "83bfebc8000017ac";
    private static final String PERM_VIEW = "47150e89000000ac"; //凭证查看、查询权限点
    private static final String PERM_IMPORT = "4730fc9f000003ae"; //导入权限点
    private static final String PERM_EXPORT = "4730fc9f000004ae"; //导出权限点
    private static final String PREM_DISABLE = "4730fc9f000027ae"; // 禁用
    private static final String PREM_ENABLE = "/KT6ZLHIL0Y8"; //启用
    private static final String PREM_PRINT = "4730fc9e000000ac"; // 打印

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        ThreadPool threadPool = ThreadPools.newFixedThreadPool("GLPermissionUpgradeService", 3);
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            // The future returned by submit is discarded.
            threadPool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    //添加现金流量项目导入导出权限
                    PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
                    addPermission(permissionUpgradeService, PERM_VIEW, "gl_cashflowitem", "gl_cashflowitem", PERM_IMPORT, PERM_EXPORT);
                    addPermission(permissionUpgradeService, PERM_VIEW, "gl_presetcashflowitem", "gl_presetcashflowitem", PERM_IMPORT, PERM_EXPORT);
                    addPermission(permissionUpgradeService, PERM_VIEW, "gl_voucher", "gl_voucher", PREM_ENABLE, PREM_DISABLE);
                    // A single varargs item is enough; the guard in addPermission only stops null
                    // or empty lists.
                    addPermission(permissionUpgradeService, PERM_VIEW, "gl_adjustexchangerate", "gl_adjustexchangerate", PREM_COPY);
                    addPermission(permissionUpgradeService, PERM_VIEW, "gl_rpt_subledger", "gl_rpt_subledger", PERM_EXPORT, PREM_PRINT);
                    return Boolean.TRUE;
                }
            }, RequestContextCreator.createForThreadPool());
        } catch (Exception e) {
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog(e.getMessage());
        } finally {
            // Runs on both the success path and the exception path.
            threadPool.close();
        }
        return upgradeResult;

    }

    /**
     * A null or empty list of item ids returns early. Otherwise GL is passed as the app id next to
     * both the existing and the new entity.
     */
    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID, String existEntityTypeID, String newEntityTypeID, String... newPermItemIds) {
        if (newPermItemIds == null || newPermItemIds.length == 0) {
            return;
        }
        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID, GL, newEntityTypeID, GL, Arrays.asList(newPermItemIds));
    }
}
