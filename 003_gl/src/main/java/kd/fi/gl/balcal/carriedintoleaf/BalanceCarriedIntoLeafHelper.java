/*
 * Copies the balance rows of a parent account in one org into BalData objects that carry another
 * account ID as their master account, then hands each batch to SaveBalanceHandler. update walks
 * the request maps in order: convertToBal queries gl_balance by the map's orgid and parentacctid,
 * and a non-empty result is saved and recorded as success=true. Rows that are equal on BalData's
 * dimension key are kept only once.
 */
package kd.fi.gl.balcal.carriedintoleaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceCarriedIntoLeafHelper {

	public List<Map<String, Object>> update(List<Map<String, Object>> params) {
		List<Map<String, Object>> resultList = new ArrayList<>(10);
		for (Map<String, Object> param : params) {
			List<BalData> balData = convertToBal(param);
			// An empty query result ends the whole loop: later request maps are not processed, and
			// the returned list holds results only for earlier maps.
			if (balData.size() == 0) {
				return resultList;
			}
			// A new handler is created for each request map, so no handler state carries from one
			// batch to the next.
			SaveBalanceHandler saveBalanceHandler = new SaveBalanceHandler();
			saveBalanceHandler.handle(balData);
			Map<String, Object> result = new HashMap<>(16);
			result.put("success", true);
			resultList.add(result);
		}

		return resultList;
	}

	private List<BalData> convertToBal(Map<String, Object> acct) {

		StringBuilder selectFields = new StringBuilder();
		selectFields.append("org.id");
		selectFields.append(",").append("booktype.id");
		selectFields.append(",").append("accounttable.id");
		selectFields.append(",").append("period.id");
		selectFields.append(",").append("endperiod.id");
		selectFields.append(",").append("account.id");
		selectFields.append(",").append("currency");
		selectFields.append(",").append("assgrp");
		selectFields.append(",").append("measureunit");
		selectFields.append(",").append("beginfor");
		selectFields.append(",").append("beginlocal");
		selectFields.append(",").append("beginqty");
		selectFields.append(",").append("yeardebitfor");
		selectFields.append(",").append("yeardebitlocal");
		selectFields.append(",").append("yeardebitqty");
		selectFields.append(",").append("yearcreditfor");
		selectFields.append(",").append("yearcreditlocal");
		selectFields.append(",").append("yearcreditqty");
		selectFields.append(",").append("endfor");
		selectFields.append(",").append("endlocal");
		selectFields.append(",").append("endqty");
		// The request map must supply orgid and parentacctid for the filters and acctid for the
		// master account; no check is made for missing keys.
		QFilter orgFilter = new QFilter("org.id", "=", acct.get("orgid"));
		QFilter acctFilter = new QFilter("account.id", "=", acct.get("parentacctid"));
		QFilter[] qFilters = { orgFilter, acctFilter };
		DataSet queryBalanceDataSet = QueryServiceHelper.queryDataSet("insertBalData", "gl_balance",
				selectFields.toString(), qFilters, "endperiod desc");
		List<BalData> objs = new ArrayList<>(10);
		for (Row row : queryBalanceDataSet) {
			BalData balData = new BalData();
			balData.setOrgId(row.getLong("org.id"));
			balData.setBookTypeId(row.getLong("booktype.id"));
			balData.setAcctTblId(row.getLong("accounttable.id"));
			balData.setPeriod(row.getLong("period.id"));
			balData.setEndPeriodId(row.getLong("endperiod.id"));
			// The cast requires acctid to be a Long; acctId itself is never set here, so it stays
			// null on every object and takes part in equality as null.
			balData.setAcctMasterId((Long) acct.get("acctid"));//把子科目置为父科目
			balData.setCurrency(row.getLong("currency"));
			balData.setAssgrp(row.getLong("assgrp"));
			balData.setMeasureUnitId(row.getLong("measureunit"));

			balData.setBeginFor(row.getBigDecimal("beginfor"));
			balData.setBeginLocal(row.getBigDecimal("beginlocal"));
			balData.setBeginQty(row.getBigDecimal("beginqty"));
			balData.setYearDebitFor(row.getBigDecimal("yeardebitfor"));
			balData.setYearDebitLocal(row.getBigDecimal("yeardebitlocal"));
			balData.setYearDebitQty(row.getBigDecimal("yeardebitqty"));
			balData.setYearCreditFor(row.getBigDecimal("yearcreditfor"));
			balData.setYearCreditLocal(row.getBigDecimal("yearcreditlocal"));
			balData.setYearCreditQty(row.getBigDecimal("yearcreditqty"));
			balData.setEndFor(row.getBigDecimal("endfor"));
			balData.setEndLocal(row.getBigDecimal("endlocal"));
			balData.setEndQty(row.getBigDecimal("endqty"));

			// contains relies on BalData.equals, so a row that differs from an earlier one only in
			// period or amounts is dropped. Example: two rows for the same org, account table, end
			// period, currency and assistant group with periods 3 and 4 keep only the first.
			if (!objs.contains(balData)) {
				objs.add(balData);
			}
		}
		return objs;

	}

}
