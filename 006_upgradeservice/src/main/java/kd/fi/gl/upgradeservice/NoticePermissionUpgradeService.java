/*
 * Adds two permission items to the query permission of the gl_acnotice and gl_cfnotice entity
 * types, using an existing permission item as the template through
 * PermissionUpgradeServiceImpl.addPermItemsByExistPermItem. Both calls run in order inside one
 * task submitted to a three-thread pool, with a request context created for thread-pool use. The
 * pool is closed in finally whichever way the method exits.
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
 * 新增升级包--内部往来
 * 给“内部往来查询权限”、“集团内部往来查询权限”新增权限项时
 */
public class NoticePermissionUpgradeService implements IUpgradeService {
	/**
	 * Passed as both the existing and the new application id in addPermission.
	 */
	private static final String GL = "83bfebc8000017ac";
	private static final String PERM_VIEW = "47150e89000000ac";
	private static final String PREM_CO = "1M6O2Z4ZZFL7";
	private static final String PREM_CCO = "1M6O5VUKVGNK";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		ThreadPool threadPool = ThreadPools.newFixedThreadPool("NoticePermissionUpgradeService", 3);
		try {
			threadPool.submit(() -> {
				PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
				// 内部往来(gl_acnotice)查询权限、 集团内部往来(gl_cfnotice)查询权限 增加 集团内部往来单据进入财务共享平台、集团内部往来单据进入智能财务互联新增权限
				addPermission(permissionUpgradeService,PERM_VIEW, "gl_acnotice","gl_acnotice",PREM_CO,PREM_CCO);
				addPermission(permissionUpgradeService,PERM_VIEW, "gl_cfnotice","gl_cfnotice",PREM_CO,PREM_CCO);
				return Boolean.TRUE;
			}, RequestContextCreator.createForThreadPool());
		} catch (Exception e) {
			// Only exceptions raised while submitting the task reach this handler.
			result.setErrorInfo(e.getMessage());
			result.setLog(e.getMessage());
			return result;
		} finally {
			threadPool.close();
		}
		return result;
	}

	/**
	 * A null or empty list of new items means no call is made; here the existing and new entity
	 * types are always the same.
	 */
	private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID, String existEntityTypeID, String newEntityTypeID, String ... newPermItemIds) {
		if (null == newPermItemIds || newPermItemIds.length == 0) {
			return;
		}
		permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID, GL, newEntityTypeID, GL, Arrays.asList(newPermItemIds));
	}

}
