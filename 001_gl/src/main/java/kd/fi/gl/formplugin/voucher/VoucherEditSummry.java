/*
 * Computes totals for the voucher edit page from the entry grid. When entries are paged, it also
 * reads from the database the rows not loaded into the page. getLocalDebitSum returns the grid's
 * local debit total, or zero once paging hides rows. getAccountSum groups local amounts by account
 * number and by debit or credit side, adding stored amounts for entries missing from the page.
 * Results are returned as strings keyed by account and side.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证编辑页面汇总
 *
 */
public class VoucherEditSummry {
	private final VoucherEditView voucherEditView;

	protected VoucherEditSummry(VoucherEditView voucherEditView) {
		this.voucherEditView = voucherEditView;
	}

	/**
	 * 获取"本位币借方"字段之和.
	 */
	protected BigDecimal getLocalDebitSum() {
		// When paging is on and the rows exceed one page, zero is returned instead of the grid
		// sum.
		if (this.voucherEditView.isEntryNeedPaged()) {
			int entryPageSize = this.voucherEditView.getVoucherEditModel().getEntryPageSize();// 分录页面大小
			int entryRowCount = this.voucherEditView.getVoucherEditModel().getEntryRowCount("entries");// 分录行数
			if (entryRowCount > entryPageSize) {
				return BigDecimal.ZERO;
			}
		}
		return this.voucherEditView.getVoucherEntryGrid().getSum("debitlocal");// 分录汇总
	}

	/**
	 * 获取页面的科目,借/贷和金额
	 *
	 * @return 键值对(key:accountNumberAndDC-->科目:合计借/贷标识,value:amountSum-->合计金额)
	 */
	protected Map<String, String> getAccountSum() {
		int entryRowCount = this.voucherEditView.getVoucherEditModel().getEntryRowCount("entries");
		Map<String, BigDecimal> accountNumberSumMap = new HashMap<>(entryRowCount);
		DynamicObjectCollection entryEntityCollection = this.voucherEditView.getVoucherEditModel()
				.getEntryEntity("entries");
		List<Long> entryIdList = new ArrayList<>(entryEntityCollection.size());
		// 循环获取页面的科目,借/贷和金额(已计算汇总)
		for (DynamicObject entryDynObj : entryEntityCollection) {
			// Only entries with positive ids are collected; they are excluded from the database
			// query below, so no entry is counted twice.
			long entryId = entryDynObj.getLong("id");
			if (entryId > 0) {
				entryIdList.add(entryId);
			}

			DynamicObject accountDynObj = entryDynObj.getDynamicObject("account");
			if (accountDynObj == null) {// 科目为空则不汇总
				continue;
			}
			String dc = "debit";// 借方标识
			BigDecimal value = entryDynObj.getBigDecimal("debitlocal") == null ? BigDecimal.ZERO
					: entryDynObj.getBigDecimal("debitlocal");// 本位币借方
			// The side is chosen per row. A nonzero local debit counts as debit; otherwise the
			// local credit counts, or zero when it is null. For example, a row with debit 0 and
			// credit 150 on account 1001 adds 150 to the key 1001:credit.
			if (value.signum() == 0) {// 借方为0则取贷方
				dc = "credit";// 贷方标识
				value = entryDynObj.getBigDecimal("creditlocal") == null ? BigDecimal.ZERO
						: entryDynObj.getBigDecimal("creditlocal");// 本位币贷方
			}
			String key = accountDynObj.getString("number") + ":" + dc;// 获取key
			// computeIfAbsent seeds zero and put stores the new total, since BigDecimal values are
			// immutable.
			BigDecimal mapValue = accountNumberSumMap.computeIfAbsent(key, k -> BigDecimal.ZERO);
			accountNumberSumMap.put(key, mapValue.add(value));
		}
		// 更新金额 -->未查看的分录
		if (this.voucherEditView.isEntryNeedPaged()) {// 页面分录大于分页大小
			int entryPageSize = this.voucherEditView.getVoucherEditModel().getEntryPageSize();// 分录页面大小
			if (entryRowCount > entryPageSize) {
				long id = this.voucherEditView.getValueGetter().getId();
				// Only a saved voucher whose rows exceed a page is topped up from the database;
				// otherwise only the page rows are summed.
				if (id > 0) {// 凭证分录大于分页大小,且凭证已经存在[需更新未查看的分录]
					// 排除已经查看的分录
					QFBuilder qfBuilder = new QFBuilder("id", QCP.equals, id);
					qfBuilder.add("entries.id", QCP.not_in, entryIdList);
					// 查真实凭证分录的科目、借方/贷方标识、本位币金额,并计算汇总金额
					try (DataSet voucherDataSet = QueryServiceHelper.queryDataSet(VoucherEditSummry.class.getName(),
							"gl_voucher",
							// 科目编码、借贷方向、
							"entries.account.number accountnumber,entries.entrydc dc,"
									// 本位币借方、本位币贷方
									+ "entries.debitlocal debitlocal,entries.creditlocal creditlocal",
							qfBuilder.toArray(), null)
							// 根据科目编码和借/贷方标记分组
							.groupBy(new String[] { "accountnumber", "dc" })
							// 借方金额求和
							.sum("debitlocal")
							// 贷方金额求和
							.sum("creditlocal")
							// 结束
							.finish()) {
						for (Row row : voucherDataSet) {
							String accountNumber = row.getString("accountnumber");
							String dc = row.getString("dc");
							String key;
							BigDecimal value;
							// Stored side code 1 maps to the debit key and debit amount, and any
							// other code maps to credit, so these keys match the ones built from
							// the page.
							if ("1".equals(dc)) {// 借方标识
								key = accountNumber + ":debit";
								value = row.getBigDecimal("debitlocal");
							} else {
								key = accountNumber + ":credit";
								value = row.getBigDecimal("creditlocal");
							}
							// 计算金额汇总
							BigDecimal mapValue = accountNumberSumMap.computeIfAbsent(key, k -> BigDecimal.ZERO);
							accountNumberSumMap.put(key, mapValue.add(value));
						}
					}
				}
			}
		}
		// Amounts are converted with BigDecimal.toString, which keeps the scale and may give
		// exponent form for very large or very small values.
		return accountNumberSumMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().toString()));
	}

}
