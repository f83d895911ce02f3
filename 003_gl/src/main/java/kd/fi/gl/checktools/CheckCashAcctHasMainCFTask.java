/*
 * Runs two cash-flow data checks for the general ledger. The first finds vouchers that put a main
 * cash-flow item on cash accounts; the second finds duplicate preset cash-flow mappings. execute
 * joins them with &&, so checkPreset runs only when check passes. Each failure saves a result
 * under "cashacchascf" and logs the offending keys.
 */
package kd.fi.gl.checktools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.CheckCashAccHasCF;
import kd.fi.gl.util.GLUtil;

public class CheckCashAcctHasMainCFTask implements FIDataCheckTask {

	private static final Log logger = LogFactory.getLog("kd.fi.gl.checktools.CheckCashAcctHasMainCFTask");

	@Override
	public boolean execute() {
		// agilepre、pretest租户不执行该巡检任务
		if (FIDataCheckUtil.isStop()) {
			return false;
		}
		String tenantId = RequestContext.get().getTenantId();
		if (tenantId.equals("agilepre") || tenantId.equals("pretest")) {
			return true;
		}
		return check() && checkPreset();
	}

	/**
	 * 检查有现金科目的凭证是否使用了主表项目
	 * 
	 * @return true-通过检查
	 */
	private boolean check() {
		DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(null);

		List<String> errorVouchers = new ArrayList<>(16);
		for (DynamicObject book : books) {
			// Covers every period from the book's start period to its current period.
			List<Long> periods = GLUtil.getPeriodIds(book.getLong("startperiod"),
					book.getLong("curperiod"));
			// Books with no periods, or with a single zero id, are skipped.
			if (periods.size() == 0 || (periods.size() == 1 && periods.get(0) == 0)) {
				continue;
			}
			// Each book is checked for its own org only. Error strings from all books are gathered
			// before one result is saved.
			errorVouchers.addAll(CheckCashAccHasCF.checkCashAccHasCF(Collections.singletonList(book.getLong("org")),
					periods, false));
		}
		if (errorVouchers.size() > 0) {
			FIDataCheckUtil.saveResult("cashacchascf", "gl", false, ResManager
					.loadKDString("凭证有现金科目指定了主表项目。", "CheckCashAcctHasMainCFTask_0", "fi-gl-common", new Object[0]),
					"kd.fi.gl.checktools.BalanceCheckTask");
			logger.info("vouchererrinfo:{}", errorVouchers.toString());
			return false;
		}
		return true;
	}

	/**
	 * 检查存在重复的数据，不允许重复
	 * 
	 * @return true-检查通过
	 */
	private boolean checkPreset() {
		// Any combination of group, creating org and account table that is stored more than once
		// counts as a duplicate.
		String sql = "select fgroupid,fcreateorgid,faccounttableid from t_gl_presetcashflowitem group by fgroupid,fcreateorgid,faccounttableid having count(1) > 1";
		List<String> errorPreset = new ArrayList<>(8);
		try (DataSet ds = DB.queryDataSet("", DBRoute.of("fi"), sql)) {
			for (Row row : ds) {
				// Each duplicate is recorded for the log as its group, org and table ids joined by
				// underscores.
				errorPreset.add(row.getLong("fgroupid") + "_" + row.getLong("fcreateorgid") + "_"
						+ row.getLong("faccounttableid"));
			}
		}

		if (errorPreset.size() > 0) {
			FIDataCheckUtil.saveResult("cashacchascf", "gl", false, ResManager.loadKDString("存在重复的现金流量映射关系。",
					"CheckCashAcctHasMainCFTask_1", "fi-gl-common", new Object[0]),
					"kd.fi.gl.checktools.BalanceCheckTask");
			logger.info("errorpresetinfo:{}", errorPreset.toString());
			return false;
		}
		return true;
	}
}
