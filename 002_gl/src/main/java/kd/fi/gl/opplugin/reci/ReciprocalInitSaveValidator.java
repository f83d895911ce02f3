/*
 * Checks each reciprocal opening-balance row before it is saved, adding an error and skipping the
 * rest of the row's checks at the first failed rule. The rules are: the account must be a
 * reciprocal leaf account, the book must resolve, and the currency must fit the account's currency
 * mode. The account must not have ended initialization, and the business date must fall before the
 * start of the init period. The row must not already be linked to a record with status "1" or "2",
 * and the assistant group must be present and complete. Account dimension settings are loaded once
 * up front. End-init flags and periods are cached per book in maps shared across the loop. For
 * base-currency rows, a zero amount is filled from the other amount. Dimensions not enabled for
 * reciprocal checking are dropped by rebuilding assgrp.
 */
package kd.fi.gl.opplugin.reci;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.validate.AssGrpMustInputValidator;

/**
 * 往来初始化数据保存校验
 *
 */
public class ReciprocalInitSaveValidator extends AbstractValidator {
	@Override
	public void validate() {

		AccountBookInfo bookInfo = null;
		Long lastOrgId = null;
		Long lastBookTypeId = null;
		Map<Long, Set<Long>> acctIdsByBook = new HashMap<>();
		Map<String, Long> periodByAccount = new HashMap<>();
		Map<Long, DynamicObject> periodMap = new HashMap<>();
		// Collects account ids for one batch load, so the dimension settings used near the end of
		// the loop need no query per row.
		Set<Long> acccountIds = new HashSet<>(dataEntities.length);

		Arrays.stream(dataEntities).forEach(entry -> {
			DynamicObject reciprocalInitObj = entry.getDataEntity();
			DynamicObject acct = reciprocalInitObj.getDynamicObject("account");
			if (acct != null) {
				acccountIds.add(acct.getLong("id"));
			}
		});
		QFilter idFilter = new QFilter("id", QCP.in, acccountIds);
		//一次性加载所有科目属性
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview",
				"checkitementry.asstactitem,checkitementry.isrequire,checkitementry.enaccheck", idFilter.toArray());
		Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(acccountIds.size());
		Arrays.stream(accounts).forEach(acct -> {
			DynamicObject previous = accountIdDynMap.put(acct.getLong("id"), acct);
		});

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject reciprocalInit = dataEntity.getDataEntity();
			DynamicObject account = reciprocalInit.getDynamicObject("account");
			if (account == null) {
				continue;
			}
			boolean isAccheck = account.getBoolean("accheck");
			if (!isAccheck) {
				addErrorMessage(dataEntity, ResManager.loadKDString("非往来科目不可新增往来初始化数据",
						"ReciprocalInitSaveValidator_0", "fi-gl-opplugin"));
				continue;
			}

			boolean isLeaf = account.getBoolean("isleaf");
			if (!isLeaf) {
				addErrorMessage(dataEntity, ResManager.loadKDString("非明细科目不可新增往来初始化数据",
						"ReciprocalInitSaveValidator_1", "fi-gl-opplugin"));
				continue;
			}

			// 组织，账簿
			Long orgId = reciprocalInit.getLong(GLField.id_("org"));
			Long bookTypeId = reciprocalInit.getLong(GLField.id_("booktype"));

			// The book is reloaded only when org or book type differs from the previous row, so
			// rows grouped by book share one lookup.
			if (!orgId.equals(lastOrgId) || !bookTypeId.equals(lastBookTypeId)) {
				lastOrgId = orgId;
				lastBookTypeId = bookTypeId;
				bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			}

			if (bookInfo == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("无法获得对应账簿", "ReciprocalInitSaveValidator_2",
						"fi-gl-opplugin"));
				continue;
			}

			// 币别检查
			String acctCurrency = account.getString("acctcurrency");
			DynamicObject currency = reciprocalInit.getDynamicObject("currency");
			if (currency == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("无法获得对应币别",
						"ReciprocalInitSaveValidator_3", "fi-gl-opplugin"));
				continue;
			}
			Long currencyId = reciprocalInit.getLong(GLField.id_("currency"));
			List<Long> desCurrencyList = new ArrayList<>();
			// "descurrency" allows only the account's listed currencies, and "nocurrency" allows
			// only the book's base currency. Any other mode accepts every currency.
			switch (acctCurrency) {
				case "descurrency":
					DynamicObjectCollection coll = account.getDynamicObjectCollection("currencyentry");
					for (DynamicObject dyn : coll) {
						Long acctCur = dyn.getLong("currency_id");
						desCurrencyList.add(acctCur);
					}
					if (!desCurrencyList.contains(currencyId)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("该科目只能核算其指定币别",
								"ReciprocalInitSaveValidator_4", "fi-gl-opplugin"));
						continue;
					}
					break;
				case "nocurrency":
					if (bookInfo.getBaseCurrencyId() != currencyId.longValue()) {
						addErrorMessage(dataEntity, ResManager.loadKDString("该科目只能核算本位币",
								"ReciprocalInitSaveValidator_5", "fi-gl-opplugin"));
						continue;
					}
					break;
				default:
					break;
			}
			Set<Long> hadEndInitAcctIdSet = null;
			DynamicObject period = null;
			Long bookId = bookInfo.getId();
			Long curPeriodId = bookInfo.getCurPeriodId();
			// End-init data is queried once per book id. periodByAccount and periodMap accumulate
			// across books, keyed as "bookId_acctId" and by period id.
			if (acctIdsByBook.containsKey(bookId)) {
				hadEndInitAcctIdSet = acctIdsByBook.get(bookId);
			} else {
				hadEndInitAcctIdSet = new HashSet<>();
				// A row's accounttable id of 0 falls back to the book's account table.
				Long accountTableId = reciprocalInit.getLong(GLField.id_("accounttable")) == 0 ? bookInfo.getAccountTableId()
						: reciprocalInit.getLong(GLField.id_("accounttable"));
				try (DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(), bookInfo.getBookTypeId(), accountTableId)) {
					if (ds != null) {
						for (Row row : ds) {
							Long acctId = row.getLong("id");
							Boolean isendinit = row.getBoolean("isendinit");
							if (isendinit != null && isendinit) {
								hadEndInitAcctIdSet.add(acctId);
							}
							Long endInitPeriodId = row.getLong("endinitperiod");
							// An account with no end-init period uses the book's current period as
							// its initialization period.
							endInitPeriodId = endInitPeriodId == null ? curPeriodId : endInitPeriodId;
							if (endInitPeriodId != null) {
								String key = bookId + "_" + acctId;
								periodByAccount.put(key, endInitPeriodId);
							}
						}
					}
				}
				//查询对应期间
				QFilter qf = new QFilter("id", QCP.in, periodByAccount.values());
				DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id,begindate", qf.toArray());
				for (DynamicObject periodDobj : periodColl) {
					periodMap.put(periodDobj.getLong("id"), periodDobj);
				}
				acctIdsByBook.put(bookId, hadEndInitAcctIdSet);
			}

			if (hadEndInitAcctIdSet.contains(account.get("id"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("该科目已结束初始化，不可新增往来初始化数据",
						"ReciprocalInitSaveValidator_6", "fi-gl-opplugin"));
				continue;
			}
			String key = bookId + "_" + account.get("id");
			period = periodMap.get(periodByAccount.get(key));

			Date startDate = period.getDate("begindate");
			Date bizDate = reciprocalInit.getDate("bizdate");
			// 业务日期校验：业务日期不得晚于初始化期间的第一天
			if (bizDate != null) {
				// The check uses !after, so a business date equal to the period's first day is
				// also rejected. Only dates strictly earlier pass.
				if (startDate != null && !startDate.after(bizDate)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("业务日期不得晚于初始化期间的第一天",
							"ReciprocalInitSaveValidator_7", "fi-gl-opplugin"));
					continue;
				}

				// 到期日
				Date deadLineDate = reciprocalInit.getDate("deadlinedate");
				// Only a due date earlier than the business date fails. An equal date is accepted.
				if (deadLineDate != null && deadLineDate.before(bizDate)) {// 到期日相对于业务日期
					addErrorMessage(dataEntity, ResManager.loadKDString("到期日需要大于等于业务日期",
							"ReciprocalInitSaveValidator_8", "fi-gl-opplugin"));
					continue;
				}
			}
			if (bookInfo.getBaseCurrencyId() == currencyId.longValue()) {

				// 如果币别是本位币，那么原币金额和本位币金额需要一致
				BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
				BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");

				amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
				amountLocal = amountLocal == null ? BigDecimal.ZERO : amountLocal;

				// A zero amount is filled from the other side, for example amountfor 0 and
				// amountlocal 500 both become 500. This error does not skip the row, so the later
				// checks still run.
				if (amountFor.signum() == 0) {
					reciprocalInit.set("amountfor", amountLocal);
				} else if (amountLocal.signum() == 0) {
					reciprocalInit.set("amountlocal", amountFor);
				} else if (amountFor.compareTo(amountLocal) != 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("该币别与账簿本位币一致，原币金额和本位币金额必须相等",
							"ReciprocalInitSaveValidator_9", "fi-gl-opplugin"));
				}
			}
			DynamicObject record = reciprocalInit.getDynamicObject("reciprocalrecord");
			if (record != null) {
				String status = record.getString("status");
				if ("1".equals(status) || "2".equals(status)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("已生成往来账记录并已发生核销，不可修改",
							"ReciprocalInitSaveValidator_10", "fi-gl-opplugin"));
					continue;
				}
			}
			// 核算维度校验
			DynamicObject assgrp = reciprocalInit.getDynamicObject("assgrp");
			if (assgrp == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请填写“核算维度”",
						"ReciprocalInitSaveValidator_11", "fi-gl-opplugin"));
				continue;
			}
			// Replaces the row's account with the batch-loaded copy, because the checkitementry
			// fields used below were loaded only on that copy.
			account = accountIdDynMap.get(account.getLong("id"));
			String validateMsg = AssGrpMustInputValidator.validateReciprocalInit(reciprocalInit, account);
			if (validateMsg != null) {
				addErrorMessage(dataEntity, validateMsg);
				continue;
			}
			//往来核算勾选掉的维度，删除对应值
			String value = assgrp.getString("value");
			Map<String, Object> valueMap = JSONObject.parseObject(value);
			DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
			boolean markAccheck = false;
			// Every dimension with enaccheck off is removed from the value map. Removing even one
			// forces the assistant group id to be rebuilt from what remains.
			for (DynamicObject assistRow : assistEntry) {
				Boolean enaccheck = assistRow.getBoolean("enaccheck");
				String flexField = assistRow.getString("asstactitem.flexfield");
				if (!enaccheck) {
					valueMap.remove(flexField);
					markAccheck = true;
				}
			}
			if (markAccheck) {
				Long assgrpId = ReciprocalUtils.rebuildAssgrpId(valueMap);
				if (assgrpId == null || assgrpId == 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("请填写“往来核算维度”",
							"ReciprocalInitSaveValidator_12", "fi-gl-opplugin"));
				} else {
					// The reference is cleared before the id is set, so the new assgrp id takes
					// effect rather than the previous object.
					reciprocalInit.set("assgrp", null);
					reciprocalInit.set(GLField.id_("assgrp"), assgrpId);
				}
			}

		}
	}
}
