/*
 * Rebuilds the opening reciprocal (current-account) entries for each row being validated, using
 * the org, book type and period passed in as operation variables. For each row it first deletes
 * the existing gl_initacccurrent records that match the row's account, currency and resolved
 * assistant-group ids, then calls TransBalToReciUtil to regenerate them from balances. Any message
 * that call returns becomes the row's validation error. The assistant-group ids come from parsing
 * the row's assgrp JSON and intersecting gl_assist_bd lookups, one per dimension.
 */
package kd.fi.gl.opplugin.reci;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.TransBalToReciUtil;

/**
 * 期初余额
 *
 */
public class ReciprocalImportBalValidator extends AbstractValidator {

	@Override
	public void validate() {
		// All three option variables must be present and numeric, or parsing throws before any row
		// is processed.
		long orgId = Long.parseLong(getOption().getVariableValue("org"));
		long bookTypeId = Long.parseLong(getOption().getVariableValue("bookstype"));
		long periodId = Long.parseLong(getOption().getVariableValue("period"));

		// The book is resolved once and shared by every row, since org and book type come from the
		// operation rather than from each row.
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			StringBuilder errorMsg = importBalance(dataEntity.getDataEntity(), accountBookInfo, periodId);
			if (errorMsg.length() > 0) {
				addErrorMessage(dataEntity, errorMsg.toString());
			}
		}
	}

	private StringBuilder importBalance(DynamicObject dataEntity,
			AccountBookInfo accountBookInfo,
			long periodId) {
		DynamicObject account = (DynamicObject) dataEntity.get("account");
		// A null set means the row has no assistant group, or its id is 0. A non-null set may
		// still be empty if no dimension value was set.
		Set<Long> assIdSet = handleMainAssgrp(dataEntity);
		DynamicObject currency = (DynamicObject) dataEntity.get("currency");
		if (assIdSet != null) {
			//分批处理，防止in条件中的参数超过1000个
			int size = Math.min(assIdSet.size(), 999);
			Set<Long> assIdCache = new HashSet<>(size);
			for (Long assId : assIdSet) {
				assIdCache.add(assId);
				if (assIdCache.size() >= 999) {
					List<Object> reciprocalInit = getReciInitData(account, assIdCache, currency, accountBookInfo);
					deleteReciInit(reciprocalInit);
					assIdCache.clear();
				}
			}
			//防止最后的循环没有经过清理
			if (assIdCache.size() > 0) {
				List<Object> reciprocalInit = getReciInitData(account, assIdCache, currency, accountBookInfo);
				deleteReciInit(reciprocalInit);
				assIdCache.clear();
			}
		} else {
			// Without assistant groups there is no in-list, so the full key list is fetched at
			// once and only the deletes are chunked in groups of 999.
			List<Object> reciprocalInit = getReciInitData(account, assIdSet, currency, accountBookInfo);
			int size = Math.min(reciprocalInit.size(), 999);
			List<Object> reciprocalInitCache = new ArrayList<>(size);
			for (Object object : reciprocalInit) {
				reciprocalInitCache.add(object);
				if (reciprocalInitCache.size() >= 999) {
					deleteReciInit(reciprocalInitCache);
					reciprocalInitCache.clear();
				}
			}
			if (reciprocalInitCache.size() > 0) {
				deleteReciInit(reciprocalInitCache);
				reciprocalInitCache.clear();
			}
		}
		// A null array is passed on when the row has no currency, so the save call gets no
		// currency restriction from this row.
		Long[] currencyIds = null;
		if (currency != null) {
			currencyIds = new Long[] { currency.getLong("id") };
		}
		TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
		return transBalToReciUtil.transBalanceToReciprocalAndSave(account, assIdSet, periodId,
				currencyIds, accountBookInfo);
	}

	/**
	 * Returns the ids of the assistant groups whose flex values include every non-zero value in
	 * this row's assgrp JSON.
	 */
	private Set<Long> handleMainAssgrp(DynamicObject model) {
		DynamicObject assgrp = (DynamicObject) model.get("assgrp");
		Set<Long> assIdSet = null;
		if (assgrp != null && assgrp.getLong("id") != 0) {
			assIdSet = new HashSet<>();
			String assgrpValue = assgrp.getString("value");
			Map<String, Object> assistMap = JSON.parseObject(assgrpValue);
			try (DataSet assistDs = queryAssistSet(assistMap)) {
				if (assistDs != null) {
					for (Row row : assistDs) {
						Long assId = row.getLong("assistId");
						assIdSet.add(assId);
					}
				}
			}
		}
		return assIdSet;
	}

	/**
	 * Runs one gl_assist_bd query per dimension and inner-joins the results on assistId. The
	 * result keeps only ids present for every dimension. For example, {1,2,3} joined with {2,3,5}
	 * gives {2,3}. Returns null when every value is 0.
	 */
	private DataSet queryAssistSet(Map<String, Object> assistMap) {
		DataSet ds = null;
		// 查询辅助资料集合
		String selectFields = "hg assistId";
		for (Map.Entry<String, Object> flexfield : assistMap.entrySet()) {
			Object value = flexfield.getValue();
			Long assval = Long.valueOf(value.toString());
			if (assval == null || assval == 0) {
				continue;
			}
			QFilter filter = new QFilter("asstype", "=", flexfield.getKey())
					.and("assval", "=", assval);
			DataSet bdDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryAssistSet",
					"gl_assist_bd", selectFields, filter.toArray(), null);
			if (ds == null) {
				ds = bdDs;
			} else {
				ds = ds.join(bdDs, JoinType.INNER).on("assistId", "assistId").select(new String[] { "assistId" }).finish();
			}
		}
		return ds;
	}

	/**
	 * Returns the primary keys of existing gl_initacccurrent rows that match the filters. A null
	 * result becomes an empty list, so callers can iterate without checking.
	 */
	private List<Object> getReciInitData(DynamicObject account, Set<Long> assIdSet, DynamicObject currency, AccountBookInfo accountBookInfo) {
		List<QFilter> filter = genExistInitFilter(account, assIdSet, currency, accountBookInfo);
		List<Object> reciprocalInit = QueryServiceHelper
				.queryPrimaryKeys("gl_initacccurrent", "gl_initacccurrent", filter.toArray(new QFilter[0]), null, -1);
		reciprocalInit = reciprocalInit == null ? new ArrayList<>() : reciprocalInit;
		return reciprocalInit;
	}

	/**
	 * Matches by account master id rather than account id, so records on any version of the
	 * account are found. The assistant-group and currency conditions are added to the account
	 * filter only when those values are present.
	 */
	public List<QFilter> genExistInitFilter(DynamicObject account, Set<Long> assIdSet, DynamicObject currency,
			AccountBookInfo accountBookInfo) {
		List<QFilter> filter = new ArrayList<>();
		QFilter orgFilter = new QFilter("org", QCP.equals, accountBookInfo.getOrgId());
		QFilter bookTypeFilter = new QFilter("booktype", QCP.equals, accountBookInfo.getBookTypeId());
		QFilter acctFilter = new QFilter("account.masterid", QCP.equals, account.get("masterid"));
		if (assIdSet != null) {
			acctFilter.and(new QFilter("assgrp", QCP.in, assIdSet));
		}
		if (currency != null) {
			acctFilter.and(new QFilter("currency", QCP.equals, currency.get("id")));
		}
		filter.add(orgFilter);
		filter.add(bookTypeFilter);
		filter.add(acctFilter);
		return filter;
	}

	/**
	 * Goes through the platform delete operation rather than a direct data delete, so the
	 * operation's own handling of gl_initacccurrent applies.
	 */
	public void deleteReciInit(List<Object> reciprocalInit) {
		if (reciprocalInit == null || reciprocalInit.isEmpty()) {
			return;
		}
		OperationServiceHelper.executeOperate("delete", "gl_initacccurrent", reciprocalInit.toArray(), OperateOption.create());
	}
}
