/*
 * Finds reciprocal current-account rows whose period falls before the end-init period of a
 * finished reciprocal initialization, and repairs them by deleting them. The row must match the
 * init state on org, book type, account table and account master id. queryCheckDataSet builds the
 * listing query from the report filter, and repairByCondition passes every id it returns to
 * repairSelected. repairSelected re-runs the same condition limited to the chosen ids. It then, in
 * a new transaction, backs up the rows, reverses write-off where needed and deletes them, logging
 * the outcome on success or failure.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 期初期间之前
 */
public class BeforeInitPeriodUnit extends AbstractDataCheckAndRepairService {


	@Override
	public String repairSelected(String checkType, List<Long> selectedIds) {
		// An empty or null selection returns a prompt message and changes nothing.
		if (CollectionUtils.isEmpty(selectedIds)) {
			return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common",
					new Object[0]);
		}
		// Builds the IN list, e.g. ids [11, 12] become "11,12".
		String idsString = StringUtils.join(selectedIds.toArray(), ",");

		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, " +
				"acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal," +
				" acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status," +
				" acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid");
		sb.append(" from t_gl_acccurrent acct");
		sb.append(" left join (select rin.forgid, rin.faccounttableid, rin.fbooktypeid, rin.faccountid, acc.fid, ");
		sb.append("rin.fendinitperiod, acc.fmasterid, rin.fisendinit from ");
		sb.append(" t_gl_reci_init_state rin join t_bd_account acc on rin.faccountid  = acc.fid)");
		// The row's account is compared with the master id of the account named in the init state,
		// not with that account's own id.
		sb.append(" recitemp on acct.forgid = recitemp.forgid "
				+ "and acct.facctableid = recitemp.faccounttableid "
				+ "and acct.fbooktypeid  = recitemp.fbooktypeid "
				+ "and acct.faccountid = recitemp.fmasterid where 1 =1 ");
		// These conditions on recitemp columns drop rows that have no matching init state, because
		// comparisons with null never hold. Rows with period id 0 are also left out.
		sb.append(" and acct.fperiodid < recitemp.fendinitperiod and  acct.fperiodid != 0"
				+ " and recitemp.fisendinit = '1' ");
		sb.append(" and acct.fid in( ");
		sb.append(idsString);
		sb.append(" )");
		DataSet dataSet = DB.queryDataSet("BeforeInitPeriodUnit_repairSelectedt", DBRoute.of("gl"), sb.toString());
		List<Long> acctIds = new ArrayList<>(8);
		List<Long> writeOffedIds = new ArrayList<>(8);

		// Any status other than "0" counts as written off and is queued for reversal.
		for (Row row : dataSet) {
			Long acctId = row.getLong("id");
			acctIds.add(acctId);
			// 是否已核销
			if (!"0".equals(row.getString("status"))) {
				// 已核销
				writeOffedIds.add(acctId);
			}
		}
		// If any chosen id is no longer returned, for example because it was deleted or no longer
		// meets the condition, nothing is changed and the user is asked to refresh.
		if (!acctIds.containsAll(selectedIds)) {
			return ResManager.loadKDString("选择数据有误，请刷新后重新选择", "ReciprocalDataCheckAndRepairPlugin_3", "fi-gl-common",
					new Object[0]);
		}

		Date now = new Date();
		String tableName = "";
		String logMessage = "";
		String status = "1";
		// Uses a transaction of its own, so the backup, reversal and delete commit or roll back
		// together, apart from the caller's work.
		try (TXHandle txHandle = TX.requiresNew()) {
			// The backup runs before any change, and write-off reversal runs before the rows are
			// deleted.
			try {
				// 备份原始数据
				tableName = ReciprocalDataRepairUtil.backAcccurrentByIds(selectedIds, now);
				// 反核销
				ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);

				// 删除往来流水
				QFilter delFilter = new QFilter("id", "in", selectedIds);
				DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] {delFilter});
			} catch (Exception e) {
				// On failure it rolls back, records the message with status "0" and rethrows so
				// the caller sees the error.
				txHandle.markRollback();
				logMessage = e.getMessage();
				status = "0";
				throw e;
			}
		} finally {
			// Logs both outcomes; tableName stays empty if the backup step itself failed.
			ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
		}

		// An empty string signals success; non-empty returns are user messages.
		return "";
	}

	@Override
	public String repairByCondition(ReportQueryParam param) {
		// Repairs every row the current filter lists. If none match, repairSelected returns its
		// selection prompt.
		DataSet dataSet = queryCheckDataSet(param);
		List<Long> acctIds = new ArrayList<>(8);

		for (Row row : dataSet) {
			acctIds.add(row.getLong("id"));
		}
		// The check type for the log is taken from the report filter.
		String checkType = (String) param.getFilter().getValue("checktype");
		return repairSelected(checkType, acctIds);
	}

	@Override
	public DataSet queryCheckDataSet(ReportQueryParam param) {
		FilterInfo filterInfo = param.getFilter();
		Long orgId = filterInfo.getLong("org");
		Long bookTypeId = filterInfo.getLong("booktype");
		Long accountTableId = filterInfo.getLong("accounttable");
		// An org alone is not enough: with org 100 and book type 0 the query is refused.
		if (orgId != null && orgId != 0) {
			if (bookTypeId == null || bookTypeId == 0) {
				throw new KDBizException(ResManager.loadKDString("请选择账簿类型",
						"ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common", new Object[0]));
			}
			if (accountTableId == null || accountTableId == 0) {
				throw new KDBizException(ResManager.loadKDString("请选择科目表",
						"ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common", new Object[0]));
			}
		}
		StringBuilder sb = new StringBuilder();

		sb.append("select ");
		sb.append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, " +
				"acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal," +
				" acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status," +
				" acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid");
		sb.append(" from t_gl_acccurrent acct");
		sb.append(" left join (select rin.forgid, rin.faccounttableid, rin.fbooktypeid, rin.faccountid, acc.fid, ");
		sb.append("rin.fendinitperiod, acc.fmasterid, rin.fisendinit from ");
		sb.append(" t_gl_reci_init_state rin join t_bd_account acc on rin.faccountid  = acc.fid)");
		sb.append(" recitemp on acct.forgid = recitemp.forgid "
				+ "and acct.facctableid = recitemp.faccounttableid "
				+ "and acct.fbooktypeid  = recitemp.fbooktypeid "
				+ "and acct.faccountid = recitemp.fmasterid where 1 =1 ");
		// With no org, rows from every org are checked.
		if (orgId != null && orgId != 0) {
			sb.append(" and acct.forgid = ").append(orgId);
			sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
			sb.append(" and acct.facctableid = ").append(accountTableId);
		}
		sb.append(" and acct.fperiodid < recitemp.fendinitperiod and  acct.fperiodid != 0"
				+ " and recitemp.fisendinit = '1' ");

		return DB.queryDataSet("BeforeInitPeriodUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString());
	}

	@Override
	public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
		// Column layout is delegated to the shared current-account column builder.
		return ReciprocalDataRepairUtil.getAccurrentColums(columns);

	}
}
