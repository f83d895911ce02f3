/*
 * Builds the reciprocal write-off log report by joining write-off log rows to the reciprocal
 * records on both the buyer side and the write-off side, and it can also narrow the rows by
 * voucher conditions. query calls init first, which turns the report filter into QFilter fields
 * that the later query methods and getColumns read. The log rows are enriched twice from the same
 * record set, once through buyerentryid and once through writeoffentry. When a voucher filter is
 * present, a row is kept if either of its two vouchers matches. The result is then sorted.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

public class ReciprocalLogQueryRpt extends AbstractReportListDataPlugin {

	private long org;
	private long booktype;
	private List<Object> accountIdList;
	private  String currency = "";
	private Long startPeriod;
	private Long endPeriod;
	/**
	 * These filters are rebuilt on every init call and shared by the log, record and voucher
	 * queries, so any change here affects all three datasets.
	 */
	private QFilter orgFilter;
	private QFilter bookTypeFilter;
	private QFilter periodFilter;
	private QFilter currencyQfilter;
	private QFilter accountQFilter;
	private QFilter qassgrpQfilter;
	/**
	 * Holds the common filter that the report passes under the key "acccurrent", or null if it has
	 * none; it applies to the log query only.
	 */
	private QFilter qprocalIdQfilter ;
	/**
	 * Holds the common filter list that the report passes under "gl_voucher"; it stays null when
	 * no voucher condition is given, and then the voucher join step is skipped.
	 */
	private List<QFilter> vchQFilter;
	private static final String PERIOD = "period";
	private static final String VCH_SELECT_FIELDS = "id vchid, entries.id";
	/**
	 * The IN list is deliberately left open; getSql adds one extra placeholder for each further
	 * account and then the closing parenthesis.
	 */
	private static final String SQL_INITSTAE = "select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = ? and fbooktypeid = ? and faccountid in (?";

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		// init has to run first because every query below reads the filter fields it sets.
		init(param);
		DataSet dataSet = getReciprocalLogData(obj);
		return dataSet;
	}
	private DataSet getReciprocalLogData(Object obj) {
		DataSet logDataSet = queryReciprocalLog();
		DataSet reciprocalRecord = queryReciprocalRecord();
		// This inner join drops any log row whose buyer entry has no record under the org, book
		// type and assgrp filters, and it exposes that record's voucher and voucher entry as the
		// buyer-side ids.
		DataSet dataSet = logDataSet.join(reciprocalRecord, JoinType.INNER).on("buyerentryid", "id")
		.select(new String[] { "writeoffdate", "accountid", "accountnumber", "accountname", "writeofffor",
					"writeofflocal", "writeoffentry", "writeofftype", "writername", "writerid",
					"reciprocalfor", "reciprocallocal", "ballocal", "balfor", "entryid", "assgrp",
					"voucherid buyervoucherid", "currencyfield", "localcurrency","orderfiled", "bizdate","businessnum","edescription","id",
					"voucherentry buyervoucherentryid"})
		.finish();
		// The second inner join reuses the same record set keyed by the write-off entry, so a log
		// row survives only if both of its entries resolve; the matched record supplies the
		// write-off voucher ids.
		dataSet = dataSet.join(reciprocalRecord, JoinType.INNER).on("writeoffentry", "id")
		.select(new String[] { "currencyfield", "reciprocalfor", "reciprocallocal", "writeofffor", 
					"writeofflocal", "ballocal", "balfor", "writeoffdate", "accountid", "accountnumber", "accountname",
					"writeoffentry", "writeofftype", "writername", "writerid",  "entryid", "assgrp", "buyervoucherid",
					"voucherid writeoffvoucherid","localcurrency","orderfiled", "bizdate","businessnum","edescription","id","buyervoucherentryid","voucherentry writeoffvoucherentryid"})
		.finish();
		// Only the first list element is checked, so a non-null list whose first element is null
		// skips voucher filtering entirely.
		if(vchQFilter != null && vchQFilter.get(0) != null){
			QFilter[] voucherFilters = getVoucherFilters();
			DataSet voucherDt = QueryServiceHelper.queryDataSet("gl_reciprocal_queryvoucher", "gl_voucher", 
			VCH_SELECT_FIELDS, voucherFilters, null);
			// Left join plus "vchid is not null" keeps just the rows whose buyer voucher entry
			// passes the voucher filters; the write-off branch below does the same for the
			// write-off voucher.
			DataSet buyerDataSet = dataSet.join(voucherDt, JoinType.LEFT).on("buyervoucherid", "vchid")
			.on("buyervoucherentryid", "entries.id")
			.select(new String[] { "currencyfield","reciprocalfor", "reciprocallocal", "writeofffor", "writeofflocal", "ballocal",
						"balfor", "writeoffdate", "accountid",
						"accountnumber", "accountname", "writeoffentry", "writeofftype", "writername", "writerid",
						"entryid", "assgrp", "buyervoucherid", "writeoffvoucherid","localcurrency",
						"orderfiled", "bizdate","businessnum","edescription","id","buyervoucherentryid","writeoffvoucherentryid","vchid"})
			.finish().filter("vchid is not null");
			DataSet writeoffDataSet = dataSet.join(voucherDt, JoinType.LEFT).on("writeoffvoucherid", "vchid")
			.on("writeoffvoucherentryid", "entries.id")
			.select(new String[] { "currencyfield","reciprocalfor", "reciprocallocal", "writeofffor", "writeofflocal", "ballocal",
						"balfor", "writeoffdate", "accountid",
						"accountnumber", "accountname", "writeoffentry", "writeofftype", "writername", "writerid",
						"entryid", "assgrp", "buyervoucherid", "writeoffvoucherid","localcurrency",
						"orderfiled", "bizdate","businessnum","edescription","id","buyervoucherentryid","writeoffvoucherentryid","vchid"})
			.finish().filter("vchid is not null");
			// A row that matches on both sides shows up in both branches. Grouping on every column
			// with no aggregate collapses such pairs into one row, so the result is the union of
			// the matches and has no duplicates.
			dataSet = buyerDataSet.union(writeoffDataSet).groupBy(new String[] { "currencyfield","reciprocalfor", "reciprocallocal","writeofffor", "writeofflocal", "ballocal",
						"balfor", "writeoffdate", "accountid",
						"accountnumber", "accountname", "writeoffentry", "writeofftype", "writername",
						"writerid", "entryid", "assgrp", "buyervoucherid", "writeoffvoucherid","localcurrency",
						"orderfiled", "bizdate","businessnum","edescription","id","buyervoucherentryid","writeoffvoucherentryid"})
			.finish();
		}
		// Rows are sorted by currency, then account number, then assist group, then record id.
		dataSet = dataSet.orderBy(new String[] { 
				"currencyfield","accountnumber", "assgrp", "id", "orderfiled", "bizdate"
			});
		return dataSet;
	}

	private DataSet queryReciprocalLog(){
		// Which account name property is read depends on a system parameter of the selected org.
		String accountNameField = GLUtil.getAcctNameBySysParam(org);
		String logSelectFields = String.format(
				"id entryid,writeoffdate,account.id accountid, account.number accountnumber,account.%s accountname,assgrp.id assgrp,currency,amountfor writeofffor,amount writeofflocal,buyerentry buyerentryid,writeoffentry writeoffentry,writeofftype,writer.name writername,writer.id writerid,currency currencyfield,localcurrency",
				accountNameField);
		// currencyQfilter is null when all currencies are chosen, and qassgrpQfilter and
		// qprocalIdQfilter may be null too, so this array can hold null entries.
		QFilter[] logFilters = new QFilter[] { orgFilter, bookTypeFilter, periodFilter, currencyQfilter, accountQFilter,
				qassgrpQfilter,qprocalIdQfilter };
		DataSet logDataSet = QueryServiceHelper.queryDataSet("ReciprocalLogQueryRpt", "gl_reciprocal_log",
				logSelectFields, logFilters, null);
		return logDataSet;
	}

	private QFilter[] getVoucherFilters() {
		List<QFilter> filterList=new ArrayList<>();
		filterList.add(orgFilter);
		filterList.add(bookTypeFilter);
		// This range is rebuilt here on purpose, so it does not pick up the "period = 0"
		// alternative that init may add to periodFilter.
		QFilter qperiod = new QFilter(PERIOD, ">=", startPeriod).and(new QFilter(PERIOD, "<=", endPeriod));
		filterList.add(qperiod);
		filterList.addAll(vchQFilter);
		return filterList.toArray(new QFilter[0]);
	}

	private DataSet queryReciprocalRecord(){
		// This query has no period filter, so the joins can reach records from any period.
		String selectFields = "id,voucherentry,voucherid,amountfor reciprocalfor,amount reciprocallocal,amountbal ballocal,amountbalfor balfor,bizdate,biznum businessnum,description edescription";
		QFilter[] filters = new QFilter[] { orgFilter, bookTypeFilter, qassgrpQfilter };
		DataSet dataSet = QueryServiceHelper.queryDataSet("ReciprocalLogQueryRpt", "gl_acccurrent", selectFields,
				filters, null);
		// Adds the constant 1 as orderfiled, which the later selects carry and the final sort uses
		// as a key.
		return dataSet.addField("1", "orderfiled");
	}

	private void init(ReportQueryParam param){
		FilterInfo filter = param.getFilter();// 查询过滤条件
		// Reset on every call so that an acccurrent filter from an earlier query does not carry
		// over.
		qprocalIdQfilter = null;
		QFilter qf = filter.getCommFilter().get("acccurrent");
		if(qf != null){
			qprocalIdQfilter = qf;
		}
		org = filter.getLong("org");
		booktype = filter.getLong("booktype");
		// Both period pickers must hold a value, and their primary keys must be Long; otherwise
		// this throws.
		startPeriod = (Long) filter.getDynamicObject("startperiod").getPkValue();
		endPeriod = (Long) filter.getDynamicObject("endperiod").getPkValue();
		currency = filter.getString("currency");
		DynamicObjectCollection dyns = filter.getDynamicObjectCollection("account");
		// Stores the accounts' master ids. The account filter below matches on these, while the
		// init-state SQL uses the view ids that are resolved from them.
		accountIdList = GLUtil.getIdsFromDynCollection(dyns, "masterid");
		List<FilterItemInfo> iteminfos = param.getFilter().getFlexFilterItems();
		Set<Object> itemIds = new HashSet<>();
		// Each flex filter item value is cast to a Set and merged, so values repeated across items
		// count only once.
		for (FilterItemInfo filterItemInfo :iteminfos) {
			@SuppressWarnings("unchecked")
			Set<Object> values = (Set<Object>) filterItemInfo.getValue();
			for (Object value : values) {
				itemIds.add(value);
			}
		}
		if(!itemIds.isEmpty()){
			// Maps the selected assist values to assist-group ids, because log and record rows
			// store a group id in assgrp.
			qassgrpQfilter = new QFilter("assgrp","in",getAssistIds(itemIds));
		}
		orgFilter= new QFilter("org", "=", org);
		bookTypeFilter= new QFilter("booktype", "=", booktype);
		periodFilter = new QFilter(PERIOD, ">=", startPeriod).and(new QFilter(PERIOD, "<=", endPeriod));
		// The cast fails if a master id is not a Long.
		List<Long> acctIds = accountIdList.stream().mapToLong( x -> (Long)x ).boxed().collect(Collectors.toList());
		List<Object> acctIdsByMasterIds = GLUtil.getIdsByMasterIds("bd_accountview", acctIds, null, 
				-1);//视图id列表
		// Parameter order must follow the placeholders: org, book type, then one entry for each
		// account view id.
		List<Object> paramList = new ArrayList<>(8);
		paramList.add(org);
		paramList.add(booktype);
		paramList.addAll(acctIdsByMasterIds);
		try (DataSet  initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate",
				DBRoute.of("gl"), getSql(SQL_INITSTAE, acctIdsByMasterIds.size()), paramList.toArray())) {
			while (initState.hasNext()) {
				Row row = initState.next();
				long mpid = row.getLong("mpid");
				long spid = Long.parseLong(String.valueOf(startPeriod));
				// For example, if the minimum end-init period is 202 and the start period is 200,
				// then 200 <= 202, so rows stored under period 0 are also included. A minimum of 0
				// never triggers this, and the loop stops at the first qualifying row.
				if (mpid != 0 && spid <= mpid) {
					periodFilter = periodFilter.or(new QFilter("period", "=", 0));
					break;
				}
			}
		}

		// Any value other than "allcurrency" must parse as a long currency id.
		if(!"allcurrency".equals(currency)){
			currencyQfilter = new QFilter("currency", "=", Long.parseLong(currency));
		}else{
			currencyQfilter = null;
		}
		accountQFilter = new QFilter("account", "in", accountIdList);
		FilterInfo filterInfo = param.getFilter(); 
		Map<String, List<QFilter>> deFilterMap = filterInfo.getCommFilters();
		vchQFilter = deFilterMap.get("gl_voucher");
	}
	/**
	 * Reads the hg value of every gl_assist_bd row whose assval is in the given set. Several
	 * values that belong to one group give that group only once.
	 */
	private static Set<Object> getAssistIds(Set<Object> set){
		Set<Object> idSet = new HashSet<>();
		DynamicObjectCollection dyns = QueryServiceHelper.query("gl_assist_bd", "hg", new QFilter[]{new QFilter("assval","in",set)});
		for(DynamicObject dyn:dyns){
			idSet.add(dyn.getLong("hg"));
		}
		return idSet;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

		// currency is set in init, so before any query it is still the initial empty string. Any
		// value except "allcurrency" hides the currency column, because every row then shares one
		// currency.
		if (!"allcurrency".equals(currency)) {
			Iterator<AbstractReportColumn> it = columns.iterator();
			while (it.hasNext()) {
				Object column = it.next();
				if (column instanceof ReportColumn) {
					ReportColumn col = (ReportColumn) column;
					if (col.getFieldKey().equals("currencyfield")) {
						col.setHide(true);
					}
				}
			}
		} 
		return super.getColumns(columns);
	}
	/**
	 * The base SQL already holds one "?", so size 3 gives "in (?,?,?)". Size 0 or 1 both leave a
	 * single placeholder.
	 */
	private String getSql(String sql, int size) {
        StringBuilder sb = new StringBuilder(sql);
        for (int i = 1; i < size; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }
}
