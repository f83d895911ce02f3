/*
 * List data provider that adds a vouchernumber string column to each page of rows. Each row gets
 * the number of the voucher its source bill produced in its account book's current period. getData
 * collects the page's primary keys and calls getVouncherNumber, which runs four steps in order. It
 * loads the bills' org and book type, the matching account books' current periods, the
 * bill-to-voucher links from gl_voucherrelation, and then the voucher numbers.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.QFBuilder;

class ListVoucherNumber extends ComAssistListDataProvider {

	private static final String VOUCHERNUM = "vouchernumber";

	private String formId;
	
	public ListVoucherNumber(String formId, IFormView view) {
		super(view);
		this.formId = formId;
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = super.getData(start, limit);
		// The property is added to the collection's type before any row is filled, so every row
		// can hold the extra column.
		rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUCHERNUM, String.class, ""));
		List<Long> ids = new ArrayList<>();
		
		for (DynamicObject row : rows) {
			ids.add((Long) row.getPkValue());
		}
		Map<String, String> idAndVouncherNumber = getVouncherNumber(ids);
		// A null or empty map leaves the default empty string in every row; otherwise a row with
		// no match receives null from the lookup.
		if (idAndVouncherNumber != null && idAndVouncherNumber.size() > 0) {
			for (DynamicObject row : rows) {
				row.set(VOUCHERNUM, idAndVouncherNumber.get(row.getPkValue().toString()));
			}
		}
		return rows;
	}
	
	public String getFormId() {
		return formId;
	}

	private Map<String, String> getVouncherNumber(List<Long> sourceBillIdList) {
		// An empty page yields null, and so do bills that can no longer be loaded; getData treats
		// both as having no numbers.
		if (CollectionUtils.isEmpty(sourceBillIdList)) {
			return null;
		}

		String bookTypeField = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(getFormId());
		DynamicObject[] sourceBillDynObjs = BusinessDataServiceHelper.load(getFormId(),
				"org," + bookTypeField,
				new QFilter[] { new QFilter("id", QCP.in, sourceBillIdList) });
		if (sourceBillDynObjs.length == 0) {
			return null;
		}

		List<Long> orgIDs = Arrays.stream(sourceBillDynObjs)
				.map(schemeDyo -> schemeDyo.getLong("org.id"))
				.collect(Collectors.toList());
		List<Long> bookTypeIDs = Arrays.stream(sourceBillDynObjs)
				.map(schemeDyo -> schemeDyo.getLong(bookTypeField + ".id"))
				.collect(Collectors.toList());
		// Account books are fetched in one batch keyed by org and book type; the set of their
		// current periods narrows the later voucher query.
		Map<AccountBookHelper.Key, DynamicObject> curPeriodRepo = AccountBookHelper.get().queryAcctBooks(orgIDs, bookTypeIDs,
				"curperiod");
		Set<Long> curPeriodIdList = curPeriodRepo.values().stream().map(x -> x.getLong("curperiod"))
				.collect(Collectors.toSet());

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("srcentity", QCP.in, sourceBillIdList);

		// 源单ID为键，会计期间为子键，凭证ID为值
		Map<Long, Map<Long, Long>> srcId2Period2VchId = new HashMap<>(sourceBillIdList.size());
		try (DataSet relationDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_voucherrelation", String.join(",", "targentity", "srcentity", "period"),
				qfBuilder.toArray(), "id")) {
			for (Row row : relationDataSet) {
				Long srcBillId = row.getLong("srcentity");
				// If a bill has several links in the same period, later rows in relation-id order
				// overwrite earlier ones, so the highest relation id wins.
				srcId2Period2VchId.putIfAbsent(srcBillId, new HashMap<>(16));
				srcId2Period2VchId.get(srcBillId).put(row.getLong("period"), row.getLong("targentity"));
			}
		}

		Collection<Long> voucherIdCollection = srcId2Period2VchId.values().stream()
				.flatMap(x -> x.values().stream()).collect(Collectors.toList());
		// 凭证ID和会计期间为键，凭证编号为值
		Map<String, String> voucherIdPeriodVoucherNoMap = new HashMap<>(voucherIdCollection.size());

		qfBuilder.clear();
		qfBuilder.add("id", QCP.in, voucherIdCollection);
		// This filter admits any book's current period; the exact period for each bill is matched
		// again below through the composite key.
		qfBuilder.add("period", QCP.in, curPeriodIdList);
		try (DataSet voucherDataSet = VoucherQueryUtils.queryDataSet(
				String.join(",", "id", "period", "billno"),
				qfBuilder.toArray(), null, -1)) {
			for (Row row : voucherDataSet) {
				Long voucherId = row.getLong("id");
				Long periodId = row.getLong("period");
				String voucherNo = row.getString("billno");
				// Keys join voucher id and period, e.g. voucher 501 in period 9 gives "501_9". A
				// bill therefore matches only when the voucher lies in its own book's current
				// period.
				String key = voucherId + "_" + periodId;
				voucherIdPeriodVoucherNoMap.put(key, voucherNo);
			}
		}

		// 源单ID为键，凭证编号为值
		Map<String, String> sourceBillIdVoucherNoMap = new HashMap<>(sourceBillDynObjs.length);

		for (DynamicObject sourceBillDynObj : sourceBillDynObjs) {
			long sourceBillId = sourceBillDynObj.getLong("id");	
			Long orgID = sourceBillDynObj.getLong("org.id");
			Long bookTypeID = sourceBillDynObj.getLong(bookTypeField + ".id");
			DynamicObject acctBookDyn = curPeriodRepo.get(new AccountBookHelper.Key(orgID, bookTypeID));
			// A bill with no account book uses period 0, which finds no link. The key then becomes
			// "null_0" and no number is stored.
			long curPeriodId = acctBookDyn == null ? 0L : acctBookDyn.getLong("curperiod");
			Long voucherId = srcId2Period2VchId.getOrDefault(sourceBillId, Collections.emptyMap()).get(curPeriodId);
			String key = voucherId + "_" + curPeriodId;
			String voucherNo = voucherIdPeriodVoucherNoMap.get(key);
			if (StringUtils.isNotBlank(voucherNo)) {
				sourceBillIdVoucherNoMap.put(String.valueOf(sourceBillId), voucherNo);
			}
		}
		return sourceBillIdVoucherNoMap;
	}
	
}
