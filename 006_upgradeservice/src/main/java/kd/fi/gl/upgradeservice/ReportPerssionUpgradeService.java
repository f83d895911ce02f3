/*
 * Grants extra permission items on nine general ledger report entities by basing them on an
 * existing permission item, with one addPermission call per entity. The work runs on a shared
 * background pool and the method returns without waiting for it. The returned result therefore
 * only reflects whether the task could be submitted.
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

public class ReportPerssionUpgradeService implements IUpgradeService {
    
    /**
     * Identifiers passed to the permission service: PERM_VIEW is the existing item each grant is
     * based on, PERM_EXPORT is the new item, and GL is the app id used for both source and target.
     */
    private static final String PERM_EXPORT = "4730fc9f000004ae";
    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String GL = "83bfebc8000017ac";
    
    private static final String ACCOUNTBALANCE = "gl_rpt_accountbalance";
    private static final String ASSISTBALANCE = "gl_rpt_assistbalance";
    private static final String SUBLEDGER = "gl_rpt_subledger"; 
    private static final String SUBSIDIARYLEDGER = "gl_rpt_subsidiaryledger"; 
    private static final String GENERALLEDGER = "gl_rpt_generalledger";
    private static final String DAILY = "gl_rpt_daily";
    private static final String AUX_SUBLEDGER = "t_rpt_aux_subledger";
    private static final String ASSISTACTBALANCE = "gl_rpt_assistactbalance";
    private static final String ASSISTTOTAL = "gl_assisttotal";

    /**
     * Static and shared by every call, with a fixed size of three threads.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ReportPerssionUpgradeService", 3);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                     String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {
            
            // The nine calls run in order on one pool thread, and each uses the same entity as
            // source and target. The context from createForThreadPool is handed to that thread,
            // and the returned Future is not kept.
            threadPool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception
                {
                    PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
                    
                    addPermission(permissionUpgradeService, PERM_VIEW, ACCOUNTBALANCE, ACCOUNTBALANCE, PERM_EXPORT);
                    
                    addPermission(permissionUpgradeService, PERM_VIEW, ASSISTBALANCE, ASSISTBALANCE, PERM_EXPORT);
                   
                    addPermission(permissionUpgradeService, PERM_VIEW, SUBLEDGER, SUBLEDGER, PERM_EXPORT);
                        
                    addPermission(permissionUpgradeService, PERM_VIEW, SUBSIDIARYLEDGER, SUBSIDIARYLEDGER, PERM_EXPORT);
                   
                    addPermission(permissionUpgradeService, PERM_VIEW, GENERALLEDGER, GENERALLEDGER, PERM_EXPORT);

                    addPermission(permissionUpgradeService, PERM_VIEW, DAILY, DAILY, PERM_EXPORT);

                    addPermission(permissionUpgradeService, PERM_VIEW, AUX_SUBLEDGER, AUX_SUBLEDGER, PERM_EXPORT);

                    addPermission(permissionUpgradeService, PERM_VIEW, ASSISTACTBALANCE, ASSISTACTBALANCE, PERM_EXPORT);

                    addPermission(permissionUpgradeService, PERM_VIEW, ASSISTTOTAL, ASSISTTOTAL, PERM_EXPORT);
                    return Boolean.TRUE;
                }
            }, RequestContextCreator.createForThreadPool());
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Makes no service call when no new item ids are given. Otherwise it passes the existing item
     * and entity, GL for both apps, the target entity and the new ids as a list.
     */
    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID,
               String existEntityTypeID, String newEntityTypeID, String... newPermItemIds) {
        if(newPermItemIds == null || newPermItemIds.length == 0) {
            return;
        }
        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID, GL,
                    newEntityTypeID, GL, Arrays.asList(newPermItemIds));
    }
}
