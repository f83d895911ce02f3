/*
 * Builds, for each organization, a table that maps an account master ID to the ID of the account
 * it rolls up to at a chosen level, so report rows can be summed at that level. The constructor
 * queries the accounts of one account table that are valid on the period's end date, sorted by
 * level. Accounts at or above the level map to their own ID. Deeper accounts map to the ID of the
 * account whose number matches their long-number segment at that level. transfer reads the table
 * and gives back the input ID when no entry exists.
 */
package kd.fi.gl.report.subledger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>
 * 呈现报表时, 根据设置的科目级次, 将选择的科目汇总上去
 * </p>
 */
public class AccountLevelTransfer {

	private static final Log LOG = LogFactory.getLog(AccountLevelTransfer.class);

	/**
	 * 每一行的科目映射到当前科目级数下的映射表,
	 * <p>
	 * 第一键: 组织
	 * </p>
	 * <p>
	 * 第二键: 需要被映射的映射ID
	 * </p>
	 * <p>
	 * Value: 归属级数的映射ID
	 * </p>
	 */
	private final Table<Long, Long, Long> org2Mid2LevelId = HashBasedTable.create();

	/**
	 * Loads the period once for its end date, then fills the table per organization; the extra
	 * filters in extF narrow each organization's account range.
	 */
	public AccountLevelTransfer(Long[] orgIDs, Long acctTableID, Long workPeriodID, int level, QFilter... extF) {
		LOG.info("work on level " + level);
		DynamicObject periodDyo = BusinessDataServiceHelper.loadSingleFromCache(workPeriodID, "bd_period",
				"begindate,enddate");
		Arrays.stream(orgIDs).forEach(orgID -> {
			QFilter rangeF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgID);
			for (QFilter filter : extF) {
				rangeF.and(filter);
			}
			Map<String, Long> number2ID = new HashMap<>();
			// The "level asc" order matters: every account at or above the level is put in
			// number2ID before any deeper account looks up its ancestor there.
			QueryServiceHelper.queryDataSet("AccountLevelTransfer#getAcct", "bd_accountview",
					"id, masterid, longnumber, number, level",
					new QFilter[] {
							rangeF,
							new QFilter("accounttable", "=", acctTableID),
							new QFilter("startdate", "<=", periodDyo.getDate("enddate")),
							new QFilter("enddate", ">=", periodDyo.getDate("enddate"))
					}, "level asc", -1).forEach(row -> {
						String num = row.getString("number");
						Long mid = row.getLong("masterid");
						Long id = row.getLong("id");
						Integer currentLevel = row.getInteger("level");
						// An account at or above the target level keeps its own ID, and its number
						// is recorded for the deeper accounts that follow.
						if (currentLevel <= level) {// 当前科目拍平到当前级次
							number2ID.put(num, id);
							org2Mid2LevelId.put(orgID, mid, id);
						} else {
							// Picks the segment at the target level; for level 2, the long number
							// "1001_01_03" splits into ["1001","01","03"] and gives "01".
							String numOnLevel = row.getString("longnumber").split("_")[level - 1];
							if (number2ID.containsKey(numOnLevel)) {
								id = number2ID.get(numOnLevel);
							} else {
								// When no ancestor number was recorded, id still holds the
								// account's own ID, so it maps to itself.
								LOG.warn(String.format("wrong with org %s num %s id %s", orgID, num, id));
							}
							org2Mid2LevelId.put(orgID, mid, id);
						}
					});
		});
	}

	/**
	 * Returns the input mid unchanged for an unknown organization or account, so rows outside the
	 * table keep their own account.
	 */
	public Long transfer(Long org, Long mid) {
		Long midOnLevel = org2Mid2LevelId.get(org, mid);
		return midOnLevel == null ? mid : midOnLevel;
	}

	/**
	 * Hands out the internal table itself, so a caller's edits change what transfer returns.
	 */
	public Table<Long, Long, Long> getTransferTable() {
		return org2Mid2LevelId;
	}

}
