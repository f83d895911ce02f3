/*
 * Builds the rows of a report on exchange-adjustment vouchers. The report filter is read into
 * fields first. Matching voucher entries are then loaded and inner-joined with their adjustment
 * log rows on voucher, account, assist group and currency. Each row gets the local amount after
 * adjustment, its gain or loss type and the difference. Rows are grouped when assist items are
 * hidden. Total gain, total loss and their net are written to the report cache under keys that
 * carry the request id.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

public class AdjustVoucherQueryRpt extends AbstractReportListDataPlugin {

	private DynamicObjectCollection accts;
	private DynamicObject org;
	private DynamicObject booktype;
	private DynamicObject startPeriod;
	private DynamicObject endPeriod;
	/**
	 * Stays 0 when org or book type is missing from the filter, and that 0 is then emitted as the
	 * base currency column.
	 */
	private long basecunrreyId = 0;
	private boolean showassist;
	private String currencyVal;
	/**
	 * Yields '-1' (gain) when a debit account's local amount rose or a credit account's fell, else
	 * '1' (loss). For example, a debit account going from 100 to 120 gives '-1', and one going
	 * from 100 to 95 gives '1'.
	 */
	private static final String adjusttypesql = "case when accountdc = '1' and afterlocal-beforelocal>0 then '-1' when accountdc = '-1' and afterlocal-beforelocal<0 then '-1' else '1' end";
	// select字段
	private static final String[] selField = { "vid", "accountid", "name", "assgrp", "endfor", "datefield",
			"vouchernumber", "forcur", "beforelocal", "adjustrate", "accounttype", "accountdc", "pltype", "feid" };

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {

		try {
			init(param);
			DataSet voucher = getAdjustVoucher(); // 满足条件的调汇凭证
			List<Long> voucherIds = new ArrayList<Long>();
			// The ids are read from a copy so that voucher is not consumed before the join below;
			// entries without a matching log row drop out of the inner join.
			for (Row row : voucher.copy()) {
				voucherIds.add(row.getLong("vid"));
			}
			DataSet adjustlog = getAdjustLog(voucherIds);

			DataSet result = voucher.join(adjustlog, JoinType.INNER).on("vid", "voucherid").on("accountid", "account")
					.on("assgrp", "assgrp").on("forcur", "currency").select(selField).finish()
					.addField("endfor*adjustrate", "afterlocal") // 取本币设置调整后的本位币
					.addField(adjusttypesql, "adjusttype") // 取调整的类型：1损失，-1收益
					.addField("afterlocal-beforelocal", "adjustamount");
			// 取调整的收益（-1，注：取abs)/损失金额\为了得到明细与合计，合计都不显示辅助项，此处需判断是否分组
			if (!showassist) {
				// Leaving assgrp out of the keys merges rows that differ only by assist group,
				// summing their amounts.
				result = result.groupBy(new String[] { "vid", "datefield", "vouchernumber", "adjustrate", "forcur",
						"accountid", "name", "adjusttype", "feid" }).sum("endfor").sum("beforelocal").sum("afterlocal")
						.sum("adjustamount").finish();
			}

			// The base currency id is added as a constant expression, the same for every row.
			result = result.addField(basecunrreyId + "", "basecurrency") // 本位币
					.addField("case when endfor==0 then 0 else beforelocal/endfor end", "beforeadjustrate");// 调整前汇率

			// The sums are taken over a copy so that the returned result can still be read.
			Iterator<Row> iterator = result.copy().iterator();
			BigDecimal totalGet = new BigDecimal(0); // 收益
			BigDecimal totalLoss = new BigDecimal(0); // 损失
			String id = RequestContext.get().getRequestId();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				String adjusttype = row.getString("adjusttype");
				if (adjusttype.equals("1")) {
					totalLoss = totalLoss.add(row.getBigDecimal("adjustamount").abs());
				}
				if (adjusttype.equals("-1")) {
					totalGet = totalGet.add(row.getBigDecimal("adjustamount").abs());
				}
			}
			// 自定义合计，合计其实是收益减损失
			BigDecimal total = totalGet.subtract(totalLoss);
			new DistributeCache(CacheModule.report)
					.put(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total_revenue", id), totalGet.toString());
			new DistributeCache(CacheModule.report)
					.put(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total_loss", id), totalLoss.toString());
			new DistributeCache(CacheModule.report)
					.put(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total", id), total.toString());

			return result;
		} catch (Exception e) {
			// Any failure in the query is rethrown as a business exception carrying GLUtil's text
			// for it.
			throw new KDBizException(GLUtil.printError(e));
		}
	}

	private void init(ReportQueryParam param) {
		FilterInfo filterInfo = param.getFilter();
		accts = filterInfo.getDynamicObjectCollection("account");
		org = filterInfo.getDynamicObject("org");
		booktype = filterInfo.getDynamicObject("booktype");
		if (org != null && booktype != null) {
			// The base currency comes from the book found for this org and book type.
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org.getLong("id"), booktype.getLong("id"));
			basecunrreyId = bookInfo.getBaseCurrencyId();
		}
		startPeriod = filterInfo.getDynamicObject("startperiod");
		endPeriod = filterInfo.getDynamicObject("endperiod");
		showassist = filterInfo.getBoolean("showassist");
		currencyVal = filterInfo.getString("currency");
	}

	/**
	 * Requires org to be set, since its primary key picks the account name field and the filter
	 * values.
	 */
	private DataSet getAdjustVoucher() {
		// 查询调汇凭证，取凭证和分录币别
		// 此报表都是取的凭证分录的外币币别
		// 因为只取调整币别汇率的分录，所以不取基础币别的币别ID
		String accountNameField = GLUtil.getAcctNameBySysParam((Long) org.getPkValue());
		// 科目、币别、汇率、凭证，查询汇兑损益信息用
		String selectedField = "id vid,billno vouchernumber,bookeddate datefield, entries.seq feid, entries.account.id accountid,"
				+ String.format("entries.account.%s name,", accountNameField)
				+ "entries.assgrp assgrp,entries.currency forcur,entries.debitori,entries.creditori,"
				+ "entries.localrate adjustrate,entries.account.pltype pltype,entries.account.dc accountdc,"
				+ "entries.account.accounttype.accounttype accounttype";
		String orderbys = ""; // 排序

		DataSet result = VoucherQueryUtils.queryDataSet(selectedField, getQFilters(), orderbys, -1);

		return result;
	}

	private QFilter[] getQFilters() {
		QFilter qorg = new QFilter("org", "=", org.getPkValue());
		QFilter qbooktype = new QFilter("booktype", "=", booktype.getPkValue());
		QFilter qperiod = new QFilter("period", ">=", startPeriod.getPkValue())
				.and(new QFilter("period", "<=", endPeriod.getPkValue()));
		// 指定业务类型为调汇
		QFilter qsourcetype = new QFilter("sourcetype", "=", "2");
		// 分录的科目启用调汇
		QFilter accountFilter = new QFilter("entries.account.ischangecurrency", "=", "1");
		// 指定查询的科目，根据masterid过滤
		if (accts != null) {
			List<Object> acctMasterIds = GLUtil.getIdsFromDynCollection(accts, "masterid");
			if (!acctMasterIds.isEmpty()) {
				accountFilter = accountFilter.and(new QFilter("entries.account.masterid", "in", acctMasterIds));
			}
		}
		// 币别：本位币与所有币别不按分录币别过滤
		if (currencyVal != null && !"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
			QFilter fcurrency = new QFilter("entries.currency", "=", Long.parseLong(currencyVal));
			accountFilter = (accountFilter == null ? fcurrency : accountFilter.and(fcurrency));
		}
		// 状态限制
		String[] fBillStatus = "B,C".split(",");
		QFilter billFilter = new QFilter("billstatus", "in", fBillStatus);

		QFilter[] filters = new QFilter[] { qorg, qbooktype, qperiod, qsourcetype, accountFilter, billFilter };
		return filters;
	}

	private DataSet getAdjustLog(List<Long> voucherIds) {
		// 查询 gl_adjustratelog表--》取调整前本位币金额。
		String selectedField = "voucherid,account,assgrp,currency,endfor,endlocal beforelocal";
		QFilter fid = new QFilter("voucherid", "in", voucherIds);
		DataSet result = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_adjustratelog", selectedField,
				new QFilter[] { fid }, null);

		return result;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Column 2 is unhidden only when showassist was set true by init; otherwise it keeps its
		// current hidden state.
		ReportColumn assrpColumn = (ReportColumn) columns.get(2);
		if (showassist) {
			assrpColumn.setHide(false);
		}
		return super.getColumns(columns);
	}

}
