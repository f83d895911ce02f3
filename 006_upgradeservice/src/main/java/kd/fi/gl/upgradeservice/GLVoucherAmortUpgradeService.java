/*
 * Migrates voucher amortization scheme status columns in the gl database inside one new
 * transaction. beforeExecuteSqlWithResult reads every scheme row except FID 0 into
 * OriginalStatusInfo holders and decides whether migration is still pending. Only then does it
 * hand the list to doUpgrade, which issues up to four UPDATE statements keyed by the collected
 * IDs. An exception rolls the transaction back and is reported as a failed UpgradeResult carrying
 * the exception message. The no-data and already-migrated cases report success with a localized
 * no-repair log.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class GLVoucherAmortUpgradeService implements IUpgradeService {

	private static final DBRoute gl = DBRoute.of("gl");
	private static final String QUERY_AMORT_SCHEME = "SELECT FID, FAMORTSTATUS, FENABLE, FBILLSTATUS FROM T_GL_VOUCHERAMORTSCHEME WHERE FID <> 0 ";
	private static final String UPDATE_AMORT_STATUS_PRE = "UPDATE T_GL_VOUCHERAMORTSCHEME SET FAMORTSTATUS=FENABLE WHERE FID in ( ";
	private static final String UPDATE_AMORT_STATUS_TAIL = " ) AND FAMORTSTATUS = '4' ";
	private static final String UPDATE_ENABLE_STATUS_PRE = "UPDATE T_GL_VOUCHERAMORTSCHEME SET FENABLE = ? WHERE FID in ( ";
	private static final String UPDATE_ENABLE_STATUS_TAIL = " )";
	private static final String UPDATE_BILL_STATUS_PRE = "UPDATE T_GL_VOUCHERAMORTSCHEME SET FBILLSTATUS = ? WHERE FID in ( ";
	private static final String UPDATE_BILL_STATUS_TAIL = " )";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();

		try (TXHandle handle = TX.requiresNew()) {
			try {
				// The callback drains and closes the result set itself, and the LinkedList keeps
				// rows in query order. Arguments follow the constructor's parameter order, so the
				// holder's amortStatus gets FENABLE, enableStatus gets FBILLSTATUS and
				// newAmortStatus gets FAMORTSTATUS.
				List<OriginalStatusInfo> originalInfoList = DB.query(gl, QUERY_AMORT_SCHEME, rs -> {
					List<OriginalStatusInfo> res = new LinkedList<>();
					try {
						while(rs.next()) {
							res.add(new OriginalStatusInfo(rs.getLong("fid"), rs.getString("fenable"), rs.getString("fbillstatus"), rs.getString("famortstatus")));
						}
					} finally {
						rs.close();
					}
					return res;
				});

				if (originalInfoList.size() <= 0) {
					// 没有需要升级的数据
					return buildNoNeedUpgradeResult(result);
				}
				
				// Migration runs only when every row still has FAMORTSTATUS '4'. A single row with
				// any other value, including null, makes the whole table count as already
				// migrated, so the step is all-or-nothing and can be rerun.
				if (!originalInfoList.stream().allMatch(data -> "4".equals(data.getNewAmortStatus()))) {
					// 数据已经升级过
					return buildNoNeedUpgradeResult(result);
				}

				doUpgrade(originalInfoList);
			} catch (Exception e) {
				result.setSuccess(false);
				String detail = Arrays.toString(e.getStackTrace());
				result.setLog("amort scheme status update faild :" + e.getMessage());
				// Marking rollback undoes every UPDATE that doUpgrade already issued, so this
				// transaction leaves no partial migration behind.
				handle.markRollback();
				return result;
			}
		}

		result.setSuccess(true);
		return result;
	}

	/**
	 * Order matters: FAMORTSTATUS is copied from FENABLE first, before FENABLE is overwritten with
	 * '1' or '0'. Example: a row with FAMORTSTATUS '4' and FBILLSTATUS 'A' ends with FAMORTSTATUS
	 * equal to its old FENABLE, FENABLE '1' and FBILLSTATUS 'C'. Rows whose FBILLSTATUS is neither
	 * 'A' nor 'D' keep their FENABLE untouched by the middle two statements.
	 */
	private void doUpgrade(List<OriginalStatusInfo> originalInfos) {
		List<Long> ids = originalInfos.stream().map(data -> data.getID()).collect(Collectors.toList());
		// The filters read getEnableStatus, which holds the FBILLSTATUS column value: 'A' rows get
		// FENABLE '1' and 'D' rows get '0'.
		List<Long> enableIDs = originalInfos.stream().filter(data -> "A".equals(data.getEnableStatus())).map(data -> data.getID()).collect(Collectors.toList());
		List<Long> disableIDs = originalInfos.stream().filter(data -> "D".equals(data.getEnableStatus())).map(data -> data.getID()).collect(Collectors.toList());

		if (ids.size() != 0) {
			// 拆分方案状态数值，映射方案是否启用的数值
			DB.update(gl, UPDATE_AMORT_STATUS_PRE + StringUtils.join(ids.toArray(), ",") + UPDATE_AMORT_STATUS_TAIL);
		}

		if (enableIDs.size() != 0) {
			// 方案状态，启用
			DB.update(gl, UPDATE_ENABLE_STATUS_PRE + StringUtils.join(enableIDs.toArray(), ",") + UPDATE_ENABLE_STATUS_TAIL, new Object[] {"1"});
		}

		if (disableIDs.size() != 0) {
			// 方案状态，停用
			DB.update(gl, UPDATE_ENABLE_STATUS_PRE + StringUtils.join(disableIDs.toArray(), ",") + UPDATE_ENABLE_STATUS_TAIL, new Object[] {"0"});
		}

		if (ids.size() != 0) {
			// 把所有单据更新为生效状态
			DB.update(gl, UPDATE_BILL_STATUS_PRE + StringUtils.join(ids.toArray(), ",") + UPDATE_BILL_STATUS_TAIL, new Object[] {"C"});
		}
	}

	/**
	 * Shared exit for both skip cases. It fills in and returns the caller's result, and no
	 * rollback is marked on this path.
	 */
	private UpgradeResult buildNoNeedUpgradeResult(UpgradeResult result) {
		result.setSuccess(true);
		result.setLog(ResManager.loadKDString("无需修复", "GLVoucherAmortUpgradeService_0", "fi-gl-upgradeservice"));
		return result;
	}

	/**
	 * Snapshot of one scheme row taken before any update, used only to pick which IDs each UPDATE
	 * targets.
	 */
	private static class OriginalStatusInfo {
		private final Long fid;
		private final String amortStatus;
		private final String newAmortStatus;
		private final String enableStatus;

		public OriginalStatusInfo(Long id, String amortStatus, String enableStatus, String newAmortStatus) {
			this.fid = id;
			this.amortStatus = amortStatus;
			this.enableStatus = enableStatus;
			this.newAmortStatus = newAmortStatus;
		}

		public String getAmortStatus() {
			return amortStatus;
		}

		public String getEnableStatus() {
			return enableStatus;
		}

		public Long getID() {
			return fid;
		}

		public String getNewAmortStatus() {
			return newAmortStatus;
		}
	}

}
