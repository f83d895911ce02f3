/*
 * Validates a batch of vouchers before they are restored from the cancelled state. Before any
 * per-voucher check, checkReci scans every entry whose account has accheck set and looks up the
 * reciprocal-init record for the same org, book type and account master. It adds a message when
 * initialization has already ended, and puts the ids of accounts still pending into the thread
 * cache. Each voucher is then checked in turn: the stored record must still exist, its period must
 * not be closed, its account book must not be disabled, and validateHandle must accept its status.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证反作废校验器
 */
public class VoucherAntiCancelValidator extends AbstractValidator {

	/**
	 * Thread-cache key under which checkReci stores the list of account ids it collects.
	 */
	private static final String RECIPROTAL_INIT_STATE_EKY = "voucher-reciprotal-status-key";

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.setOperationName(ResManager.loadKDString("凭证生效", "VoucherAntiCancelValidator_0",
				"fi-gl-opplugin", new Object[0]));
	}

	// 执行
	@Override
	public void validate() {
		// Latest statuses read from the database, keyed by voucher id; a voucher marked as loaded
		// from the database but absent here was deleted after it was read.
		Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
		// Runs once for the whole batch before the per-voucher checks, so its messages and
		// thread-cache entry are produced even for vouchers that fail later checks.
		checkReci();
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			// 从数据库取到的最新值
			if (voucher.getDataEntityState().getFromDatabase() && !map.containsKey(voucher.getLong("id"))) {
				this.addErrorMessage(entity, ResManager.loadKDString("该条数据不存在，可能被删除了",
						"VoucherAntiCancelValidator_1", "fi-gl-opplugin", new Object[0]));
			} else {
				DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"),
						"gl_accountbook");
				Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
				Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
				List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
				// Period ids are compared numerically. For example, if the voucher period id is
				// below the book's current period id and GLUtil does not list it as open, the
				// voucher counts as being in a closed period.
				if ((vchPeriodId < curPeriodId) && !opPeriod.contains(vchPeriodId)) {
					this.addMessage(entity,
							ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。",
									"VoucherAntiCancelValidator_2", "fi-gl-opplugin",
									new Object[0]),
							ErrorLevel.Error);
				} else {
					String enable = book.getString("enable");
					// An enable value of "0" is the disabled-book case; any other value, including
					// null, passes.
					if ("0".equals(enable)) {
						this.addMessage(entity,
								ResManager.loadKDString("不能操作已禁用账簿的凭证。",
										"VoucherAntiCancelValidator_3", "fi-gl-opplugin",
										new Object[0]),
								ErrorLevel.Error);
					} else {
						// The database status wins; the in-memory billstatus is used only when the
						// voucher has no row in the map, such as one not yet saved.
						String status = map.get(voucher.getLong("id")) != null ? map.get(voucher.getLong("id"))
								: voucher.getString("billstatus");
						validateHandle(entity, status);
					}

				}
			}
		}
	}

	/**
	 * Protected hook for the final status rule. By default it adds an error unless the status is
	 * "D"; a subclass can override it to change what is accepted.
	 */
	protected void validateHandle(ExtendedDataEntity entity, String status) {

		if (checkStatus(status)) {
			this.addErrorMessage(entity, ResManager.loadKDString("作废凭证才允许生效。",
					"VoucherAntiCancelValidator_4", "fi-gl-opplugin", new Object[0]));
			return;
		}

	}

	/**
	 * Returns true when the status should block the operation, which is every value except "D",
	 * including null.
	 */
	private boolean checkStatus(String status) {
		if ("D".equals(status)) {// 作废
			return false;
		}

		return true;
	}

	/**
	 * Results reach the caller only as messages on the entities and the list placed in
	 * ThreadCache; nothing is returned.
	 */
	private void checkReci() {
		// 1.全部核算项科目
		List<Long> acctIds = new ArrayList<>();
		for (ExtendedDataEntity extEntity : dataEntities) {
			DynamicObject voucher = extEntity.getDataEntity();
			DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
			for (DynamicObject entry : entries) {
				DynamicObject acct = entry.getDynamicObject("account");
				if (null != acct && acct.getBoolean("accheck")) {
					// Master ids are collected because gl_reci_init_state is filtered by
					// account.masterid; repeated accounts add duplicate ids to the in filter.
					acctIds.add(acct.getLong("masterid"));
				}
			}
		}
		// 2。核算项科目初始化状态
		Map<String, DynamicObject> map = new HashMap<>();
		if (!acctIds.isEmpty()) {
			QFilter facctId = new QFilter("account.masterid", "in", acctIds);
			DynamicObjectCollection reciStates = QueryServiceHelper.query("gl_reci_init_state",
					"org,booktype,account.masterid,endinitperiod,isendinit", new QFilter[] { facctId });
			for (DynamicObject reciState : reciStates) {
				// The key joins org, book type and account master id with dashes. A later record
				// with the same key replaces an earlier one in the map.
				String key = reciState.getLong("org") + "-" + reciState.getLong("booktype") + "-"
						+ reciState.getLong("account.masterid");
				map.put(key, reciState);
			}
		}
		List<Long> acctId_no = new ArrayList<>();
		for (ExtendedDataEntity extEntity : dataEntities) {
			DynamicObject voucher = extEntity.getDataEntity();
			DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
			for (DynamicObject entry : entries) {
				DynamicObject acct = entry.getDynamicObject("account");
				if (null != acct && acct.getBoolean("accheck")) {
					// The id stored for pending accounts is the account's own id, while the map
					// lookup uses its master id.
					long acctId = acct.getLong("id");
					String key = voucher.getLong("org.id") + "-" + voucher.getLong("booktype.id") + "-"
							+ acct.getLong("masterid");
					// 3.判断核算项科目是否已初始化
					if (map.containsKey(key)) {
						DynamicObject reci = map.get(key);
						long period = voucher.getLong("period.id");
						long initPeriod = reci.getLong("endinitperiod");
						// Only vouchers dated before the init end period are examined. For
						// example, with voucher period 5 and endinitperiod 7, a true isendinit
						// adds a message; otherwise the account id is recorded as pending.
						if (period < initPeriod) {

							boolean isEndInit = reci.getBoolean("isendinit");
							if (isEndInit) {
								this.addMessage(extEntity, ResManager.loadKDString("科目已经结束往来初始化，不允许提交凭证",
										"VoucherAntiCancelValidator_5", "fi-gl-opplugin",
										new Object[0]));
							} else {
								acctId_no.add(acctId);
							}
						}
						// 4.如果未初始化，则入保存待判断一下是否已初始化
					} else {
						// An account with no init record for this org and book type is treated as
						// pending.
						acctId_no.add(acctId);
					}

				}
			}
		}
		// Stored even when empty, replacing any list already cached under this key on the current
		// thread.
		ThreadCache.put(RECIPROTAL_INIT_STATE_EKY, acctId_no);

	}

}
