/*
 * Adds export and print permission items to four report entities: gl_cashflowstat,
 * gl_balancesheet, gl_taxshow and gl_showincome. Each report's existing PERM_VIEW item is the
 * basis, so the existing and new entity ids are the same. The four addPermission calls run in
 * sequence inside one Callable, submitted to a static three-thread pool with a request context
 * created for pool threads. beforeExecuteSqlWithResult returns right after submitting and keeps no
 * reference to the future.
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

/**
 * 为财务报表添加导出、打印权限项
 */
public class GLFinRptPerssionUpgradeService implements IUpgradeService {
    private static final String PERM_EXPORT = "4730fc9f000004ae"; //导出权限点
    private static final String PERM_VIEW = "47150e89000000ac"; //凭证查看、查询权限点
    /**
     * Used as the app id on both sides of every addPermItemsByExistPermItem call.
     */
    private static final String GL = "83bfebc8000017ac";
    private static final String PREM_PRINT = "4730fc9e000000ac";
    private static final String CASHFLOW = "gl_cashflowstat";//现金流量综合分析表单标识
    private static final String BALANCESHEET = "gl_balancesheet";//资产负债表单标识
    private static final String TAXSHOW = "gl_taxshow";//税负简析表单标识
    private static final String SHOWINCOME = "gl_showincome";//损益表单标识
    /**
     * Created once at class load and shared across calls.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("GLFinRptPerssionUpgradeService", 3);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver,
                                                    String iteration,
                                                    String dbKey,
                                                    String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        try {
            //添加报表导出、打印权限项
            threadPool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // One service instance serves all four calls; if one call throws, the
                    // remaining reports in this Callable are not processed.
                    PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
                    addPermission(permissionUpgradeService, PERM_VIEW, CASHFLOW, CASHFLOW, PERM_EXPORT, PREM_PRINT);
                    addPermission(permissionUpgradeService, PERM_VIEW, BALANCESHEET, BALANCESHEET, PERM_EXPORT, PREM_PRINT);
                    addPermission(permissionUpgradeService, PERM_VIEW, TAXSHOW, TAXSHOW, PERM_EXPORT, PREM_PRINT);
                    addPermission(permissionUpgradeService, PERM_VIEW, SHOWINCOME, SHOWINCOME, PERM_EXPORT, PREM_PRINT);
                    return Boolean.TRUE;
                }
            }, RequestContextCreator.createForThreadPool());
        } catch (Exception e) {
            // Catches an exception from submit; the same message goes into both error info and
            // log. setSuccess is not called anywhere in this method.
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
        // A null or empty id list returns early without calling the service.
        if (newPermItemIds == null || newPermItemIds.length == 0)
            return;

        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID,
                GL, newEntityTypeID, GL,
                Arrays.asList(newPermItemIds));
    }
}
