/*
 * Builds the reciprocal account query report from contact balance records in gl_acccurrent,
 * optionally narrowed by a user filter on gl_voucher. Each entry point first calls init to copy
 * the filter panel into instance fields, which the other private methods then read. queryRecord
 * assembles filters from org, book type, period range, currency, status, amount sign,
 * finished-initialisation accounts and assistant-group filters. checkInitFilter turns the voucher
 * filter into a filter on initial records, which carry voucherid 0. The detail rows are joined to
 * matching vouchers, sorted, and given one appended total row per currency.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IRegisterPropertyListener;
import kd.bos.entity.datamodel.events.RegisterPropertyArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 往来账户查询报表
 *
 */
public class ReciprocalAcctQueryRpt extends AbstractReportListDataPlugin{
	
	/**
	 * Voucher id and entry id; the entry id is aliased entriesid so query can join it to the
	 * record's voucherentry column.
	 */
	private static final String VCH_SELECT_FIELDS = "id,entries.id entriesid";
	/**
	 * The %s is filled in queryVoucherQing with the account name field chosen by
	 * GLUtil.getAcctNameBySysParam for the org.
	 */
	private static final String VCH_SELECT_FIELDS_QING= "id,vouchertype,billno voucherno, entries.id, entries.account vchaccount, entries.account.%s vchacctname";
	/**
	 * accountname starts as an empty string literal, and the aliases desc, accountno and
	 * currencyfield are the names every later select and groupBy relies on.
	 */
	private static final String SELECT_FIELDS = "period,bizdate,bookeddate,voucherid, voucherentry, id,description desc,account accountno,'' accountname,assgrp,currency currencyfield,expiredate,amountfor,amountbalfor,biznum, masterid,org,period.number periodnumber";
	/**
	 * Used when the account table version is off: renames id to entryid and drops masterid, so
	 * both branches of query expose the same entryid column.
	 */
	private static final String SELECT_ACCT_FIELDS = "period,bizdate,bookeddate,voucherid,voucherentry,id entryid,desc,accountno,accountname,assgrp,currencyfield,expiredate,amountfor,amountbalfor,biznum,org,periodnumber,reciprocalamount,orderfield";
	/**
	 * Same column names as SELECT_FIELDS, so initial records joined in queryInitAndVoucherRecord
	 * can be unioned with voucher records column for column.
	 */
	private static final String SELECT_INIT_FIELDS = "period,bizdate,bookeddate,voucherid, voucherentry, id, desc, accountno, accountname,assgrp, currencyfield,expiredate,amountfor,amountbalfor,biznum, masterid,org,periodnumber";
	private static final String RIGHT_JOIN_FIELDS = "id";
	/**
	 * Voucher columns kept after the Qing join; the last four feed the account name and number
	 * columns chosen at the end of queryQing.
	 */
	private static final String RIGHT_JOIN_FIELDS_QING = "id,vouchertype,voucherno, vchaccount, vchacctname";
	private static final String MASTERID = "masterid";

	/**
	 * Maps a gl_voucher filter property to the matching gl_initacccurrent field; checkInitFilter
	 * can only carry over properties listed here.
	 */
	private static final Map<String,String> INITVOUCHERFILTER = new HashMap(){
		{
			put("bizdate","bizdate");
			put("entries.edescription","description");
			put("entries.businessnum","bizbillno");
		}
	};
	
	private DynamicObjectCollection accts;
	private DynamicObject org;
	private DynamicObject booktype;
	private DynamicObject startPeriod;
	private DynamicObject endPeriod;
	private DynamicObject periodtype;
	private Long acctTable;
	private String currency;
	private boolean uncheckvoucher;
	private boolean acctvouch;
	private boolean reciprovouch;
	/**
	 * Set to a new empty list by init when there are no flex filter items; otherwise
	 * setAssitgrpFilter appends to it.
	 */
	private List<QFilter> assgrpList = new ArrayList<>();
	private static final String PERIOD		= "period";
	private static final String AMOUNTFOR = "amountfor";
	private static final String RECIPROCALAMOUNT = "reciprocalamount";
	private static final String AMOUNTBALFOR = "amountbalfor";
	private static final String CURRENCYFIELD	= "currencyfield";

	/**
	 * Clones the cached gl_acccurrent type and registers the assgrp flex properties on the clone,
	 * so an ORM can resolve the assgrp_<prop> paths used in assgrpList without changing the cached
	 * type.
	 */
	private EntityType getDataEntityType() throws CloneNotSupportedException {
		FilterField filterField = FilterField.create(EntityMetadataCache.getDataEntityType("gl_acccurrent"), "assgrp");
		FlexProp flexProp = (FlexProp)filterField.getSrcFieldProp();
		List<IRegisterPropertyListener> list = flexProp.extendFlexProperties("gl_acccurrent_flexschemefiltercolumnap",registerFlexPropertyArgs -> {});

		List<String> selectFields = new ArrayList<>(10);
		String property;
		// Only the property paths referenced by assgrpList are passed as select fields, so the
		// listeners register just those flex properties.
		for(QFilter temp:assgrpList){
			property = temp.getProperty();
			selectFields.add(property);
		}
		EntityType entityType = (EntityType) EntityMetadataCache.getDataEntityType("gl_acccurrent").clone();
		for (IRegisterPropertyListener listener : list) {
			RegisterPropertyArgs registerPropertyArgs = new RegisterPropertyArgs(entityType, selectFields, new ArrayList<>());
			listener.registerSimpleProperty(registerPropertyArgs);
			listener.registerComplexProperty(registerPropertyArgs);
		}
		return entityType;
	}


	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		init(param);
		FilterInfo filterInfo = param.getFilter();

		QFilter vchQFilter = filterInfo.getCommFilter("gl_voucher");
		// Starts with no nests; checkInitFilter adds nests only for mapped voucher properties, and
		// queryRecord uses their presence to decide whether to query initial records separately.
		QFilter initQFilter = new QFilter("id","!=",null);
		boolean queryInitRecord = true;
		if(vchQFilter != null) {
			QFilter vchQFilterCopy = vchQFilter.copy();
			// A copy is walked so the original vchQFilter stays intact for the voucher query
			// below.
			queryInitRecord = checkInitFilter(vchQFilterCopy, initQFilter, true);
		}

		DataSet record =queryRecord(org,booktype,accts,startPeriod,endPeriod,currency,uncheckvoucher,acctvouch,reciprovouch,initQFilter);
		boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(org.getLong("id"), booktype.getLong("id"));
		// In table version mode each record's entryid is replaced by the latest balance record id
		// that shares its masterid.
		if(isTableVersion){
			record = updateEntryId(record);
		}else{
			record = record.select(SELECT_ACCT_FIELDS);
		}
		// Captured before the join so the joined result keeps every record column and adds only
		// the voucher id.
		List<String> recordFields = ReportUtils.getDataSetCols(record);
		DataSet voucher = null;
		if(vchQFilter!=null){
			// A copy is passed so that collecting voucher ids leaves record available for the join
			// below.
			voucher = queryVoucher(vchQFilter,record.copy());
		}

		DataSet big;
		if(voucher!=null){
			// The left join leaves the voucher id null when no entry passes vchQFilter. Such rows
			// are dropped unless they are initial records (voucherid 0) and queryInitRecord is
			// true. Rows are sorted by currency, then orderfield (1 for details), then bizdate.
			big = record.join(voucher, JoinType.LEFT).on("voucherentry", "entriesid").select(recordFields.toArray(new String[0]), RIGHT_JOIN_FIELDS.split(",")).finish()
					.filter(queryInitRecord ? "id is not null or voucherid = 0" : "id is not null")
					.orderBy(new String[]{CURRENCYFIELD,"orderfield","bizdate"});
		}else{
			big = record.orderBy(new String[]{CURRENCYFIELD,"orderfield","bizdate"});
		}

		List<String> resultFields = GLUtil.getDataSetCols(big);
		DataSet set = big.copy();
		// One row per currency with the three amounts summed; totalDataset groups again on the
		// same key, which still leaves one row per currency.
		set = set.select(DEF_FIELDS).groupBy(new String[]{CURRENCYFIELD})
				.sum(AMOUNTBALFOR)
				.sum(AMOUNTFOR)
				.sum(RECIPROCALAMOUNT).finish();

		DataSet total = totalDataset(set);
		// Projects the total rows onto the detail column list so the union lines up; total rows
		// have orderfield 2.
		DataSet select = total.select(resultFields.toArray(new String[0]));
		big = big.union(select);
		return big.select(resultFields.toArray(new String[0]));
	}
	public DataSet queryQing(ReportQueryParam param, Object obj) throws Throwable {
		init(param);
		FilterInfo filterInfo = param.getFilter();

		QFilter vchQFilter = filterInfo.getCommFilter("gl_voucher");
		// Like query, but the voucher query always runs, and the result carries voucher type,
		// number and the voucher entry's account.
		QFilter initQFilter = new QFilter("id","in",null);
		boolean queryInitRecord = true;
		if(vchQFilter != null) {
			QFilter vchQFilterCopy = vchQFilter.copy();
			queryInitRecord = checkInitFilter(vchQFilterCopy, initQFilter, true);
		}

		DataSet record =queryRecord(org,booktype,accts,startPeriod,endPeriod,currency,uncheckvoucher,acctvouch,reciprovouch,initQFilter);
		boolean isTableVersion = BalanceTransferUtils.isAccountTableVersion(org.getLong("id"), booktype.getLong("id"));
		if(isTableVersion){
			record = updateEntryId(record);
		}else{
			record = record.select(SELECT_ACCT_FIELDS);
		}
		List<String> recordFields = ReportUtils.getDataSetCols(record);
		DataSet voucher = queryVoucherQing(vchQFilter,record.copy());
		DataSet big;
		// Joined on both voucher id and entry id, so each record picks up only its own voucher
		// entry.
		big = record.join(voucher, JoinType.LEFT).on("voucherid", "id").on("voucherentry", "entries.id").select(recordFields.toArray(new String[0]), RIGHT_JOIN_FIELDS_QING.split(",")).finish()
				.filter(queryInitRecord ? "id is not null or voucherid = 0" : "id is not null")
				.orderBy(new String[]{CURRENCYFIELD,"orderfield","bizdate"});

		List<String> resultFields = GLUtil.getDataSetCols(big);
		DataSet set = big.copy();
		set = set.select(DEF_FIELDS).groupBy(new String[]{CURRENCYFIELD})
				.sum(AMOUNTBALFOR)
				.sum(AMOUNTFOR)
				.sum(RECIPROCALAMOUNT).finish();
		DataSet total = totalDataset(set);
		DataSet select = total.select(resultFields.toArray(new String[0]));
		big = big.union(select);
		// The four account columns are replaced below by computed ones with the same names.
		resultFields.remove("vchacctname");
		resultFields.remove("accountname");
		resultFields.remove("vchaccount");
		resultFields.remove("accountno");
		// Uses the voucher entry's account name when present. Total rows have a null vchacctname,
		// so they keep their total label.
		resultFields.add("case when vchacctname is null then accountname else vchacctname end accountname");
		// Falls back to the balance record's account when the voucher account is null or 0, for
		// example on initial records with voucherid 0.
		resultFields.add("case when vchaccount is null or vchaccount == 0 then accountno else vchaccount end accountno");
		return big.select(resultFields.toArray(new String[0]));
	}

	/**
	 * Collects the distinct voucher ids of the records, including 0 for initial records, and
	 * queries only those vouchers that also pass vchQFilter.
	 */
	private DataSet queryVoucherQing(QFilter vchQFilter, DataSet recordDt){
		Set<Long> vchIds = new HashSet<>(64);


		for (Row row : recordDt.copy()) {
			vchIds.add(row.getLong("voucherid"));
		}

		List<QFilter> filterList = new ArrayList<>();
		QFilter idFilter = new QFilter("id", "in", vchIds);
		filterList.add(idFilter);
		filterList.add(vchQFilter);

		String accountNameField = GLUtil.getAcctNameBySysParam((Long) org.getPkValue());

		String selectField = String.format(VCH_SELECT_FIELDS_QING,accountNameField);

		return QueryServiceHelper.queryDataSet("gl_reciprocal_queryvoucher", "gl_voucher", selectField,
				filterList.toArray(new QFilter[0]), null);
	}
	
	/**
	 * 用最新余额记录的id替换记录的entryid
	 */
	private DataSet updateEntryId(DataSet record) {		
		DataSet latestReocrd = queryLatestRecordId(org, booktype, startPeriod, endPeriod, currency);		
		List<String> recordFields = GLUtil.getDataSetCols(record);
		recordFields.remove(MASTERID);
		recordFields.remove("id");		
		record = record.join(latestReocrd,JoinType.INNER).on(MASTERID, MASTERID).select(recordFields.toArray(new String[0]),new String[]{"id entryid"}).finish();
		return record;
	}
	
	/**
	 * Must run before any other method, since they read the fields set here instead of taking the
	 * filter again.
	 */
	private void init(ReportQueryParam param){		
		FilterInfo filterInfo = param.getFilter();
		reciprovouch = filterInfo.getBoolean("reciprovouch");//显示往来户（贷）凭证
		acctvouch = filterInfo.getBoolean("acctvouch");//显示内部户凭证
		accts = filterInfo.getDynamicObjectCollection("account");
		org = filterInfo.getDynamicObject("org");
		booktype = filterInfo.getDynamicObject("booktype");
		startPeriod = filterInfo.getDynamicObject("startperiod");
		endPeriod = filterInfo.getDynamicObject("endperiod");
		acctTable = filterInfo.getLong("accounttable");//科目表
		currency = filterInfo.getString("currency");
		List<FilterItemInfo> iteminfos = param.getFilter().getFlexFilterItems();
		uncheckvoucher = filterInfo.getBoolean("uncheckvoucher");//未审核凭证
		periodtype = filterInfo.getDynamicObject("periodtype");
		if(iteminfos.isEmpty()){
			assgrpList = new ArrayList<>(1);
		}else{
			this.setAssitgrpFilter(iteminfos);
		}

	}
	
	/**
	 * For each flex item adds a filter on assgrp_<prop>.propertyId. When values were picked, it
	 * also adds an "in" filter on the value source id; for property p with value source number
	 * src, the path is assgrp_p.src.id.
	 */
	private void setAssitgrpFilter(List<FilterItemInfo> iteminfos) {
		Set<Object> values;
		for (FilterItemInfo filterItemInfo : iteminfos) {
			// The value is taken as a Set; an empty set yields only the propertyId filter.
			values = (Set) filterItemInfo.getValue();
			String propName = filterItemInfo.getPropName();
			DynamicObject assistType = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
					new QFilter[] { new QFilter("flexfield", "=", propName) });
			QFilter filter = new QFilter(String.format("assgrp_%s.propertyId", new Object[] { propName }), "=", propName);
			assgrpList.add(filter);

			if (!values.isEmpty()) {
				QFilter filter_value = new QFilter(String.format("assgrp_%s.%s.id", new Object[] { propName,
								assistType.getDynamicObject("valuesource").getString("number") }), "in", values);
				assgrpList.add(filter_value);
			}
		}
	}
	
	/**
	 * Runs raw SQL on the given route and returns the set built by the handler.
	 */
	private Set<Object> query(DBRoute gl, String sql, ResultSetHandler<Set<Object>> fid) {		
		return (Set<Object>) DB.query(gl, sql, fid);
	}

	/**
	 * 通过组织、核算账簿、会计期间、币别查询最新余额记录的过滤条件
	 */
	private QFilter[] getLatestRecordFilters(DynamicObject org,DynamicObject booktype,DynamicObject startPeriod,DynamicObject endPeriod,String currency){
		Long orgId = org.getLong("id");
		QFilter qorg = new QFilter("org", "=", orgId);
		Long booktypeId = booktype.getLong("id");
		QFilter qbooktype = new QFilter("booktype", "=", booktypeId);
		List<Long> periodList = this.getPeriodIds(startPeriod,endPeriod);
		// Period 0 is added so initial balance records match as well as those in the chosen range.
		periodList.add(0L);
		QFilter qperiod = new QFilter(PERIOD, "in", periodList);
		QFilter qother = null;
		// "allcurrency" leaves currency unfiltered; any other value is parsed as a numeric
		// currency id, and null entries may remain in the returned array.
		if (!"allcurrency".equals(currency)){
			qother = new QFilter("currency", "=", Long.valueOf(currency));
		}

		// Keeps only rows whose uneffectivedate equals BalanceTransferUtils.getEndDate().
		QFilter acctRefFilter = new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate());
		return new QFilter[] { qorg, qbooktype, qperiod,acctRefFilter,qother};
	}

	/**
	 * Loads the bd_period rows of the current period type whose id lies between the start and end
	 * ids inclusive, and returns their ids.
	 */
	private List<Long> getPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
		List<QFilter> periodFilters = new ArrayList<>(16);
		QFilter periodTypeFilter = new QFilter("periodtype.id", "=", periodtype.getPkValue());
		QFilter periodRangeFilter = new QFilter("id", ">=", startPeriod.getPkValue()).and("id","<=", endPeriod.getPkValue());
		periodFilters.add(periodTypeFilter);
		periodFilters.add(periodRangeFilter);
		Map<Object, DynamicObject> periodDynMap = BusinessDataServiceHelper.loadFromCache("bd_period","id",periodFilters.toArray(new QFilter[0]));
		List<Long> periodList = new ArrayList<>(16);
		for (DynamicObject entry : periodDynMap.values()) {
			periodList.add(entry.getLong("id"));
		}
		return periodList;
	}

	/**
	 * Builds the balance record filters. Periods are the chosen range, plus period 0 for accounts
	 * whose initialisation ended inside that range. Only accounts with a finished-initialisation
	 * state are kept, and the currency, status, amount sign and assistant-group conditions are
	 * added.
	 */
	private List<QFilter> getRecordFilters(DynamicObject org,DynamicObject booktype,DynamicObjectCollection accts,DynamicObject startPeriod,DynamicObject endPeriod,String currency,boolean uncheckvoucher,boolean acctvouch,boolean reciprovouch) {
		QFilter qorg = new QFilter("org", "=", org.getPkValue());
		QFilter qbooktype = new QFilter("booktype", "=", booktype.getPkValue());
		QFilter qAccountTable = new QFilter("accounttable", "=", acctTable);
		List<Long> periodList = this.getPeriodIds(startPeriod,endPeriod);
		QFilter qperiod = new QFilter(PERIOD, "in", periodList);//会计期间

		Set<Long> initAcctIds = new HashSet<>();
		List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", org.getPkValue()));
        filters.add(new QFilter("booktype", "=", booktype.getPkValue()));
        // Reads gl_reci_init_state rows marked isendinit 1 for this org and book, limited to the
        // chosen accounts when some were picked.
        filters.add(new QFilter("isendinit", "=", "1"));
		if(accts != null){
			List<Object> acctIds = GLUtil.getIdsFromDynCollection(accts, "masterid");
			filters.add(new QFilter("account.masterid","in",acctIds));
		}
		long startPeriodId = Long.parseLong(String.valueOf(startPeriod.getPkValue()));
		long endPeriodId = Long.parseLong(String.valueOf(endPeriod.getPkValue()));
		Set<Long> inculdeInitAccts = new HashSet<>(32);
		DataSet initState = QueryServiceHelper.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", "gl_reci_init_state",
				"endinitperiod,account.masterid", filters.toArray(new QFilter[0]), null);

        Throwable primaryError = null;
        try {
            Iterator<Row> rowIterator = initState.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                long endInitPeriodId = row.getLong("endinitperiod");
                long acctId = row.getLong("account.masterid") ;
                // Example: start 101, end 112, endinitperiod 105 puts the account in both sets,
                // while endinitperiod 90 puts it only in initAcctIds.
                if(startPeriodId <= endInitPeriodId && endInitPeriodId <= endPeriodId ){
                    inculdeInitAccts.add(acctId);
                }
                initAcctIds.add(acctId);
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (initState != null) {
                if (primaryError != null) {
                    try {
                        initState.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    initState.close();
                }
            }

        }

        // Adds period 0 rows only for accounts whose initialisation ended inside the range, ORed
        // with the normal period list.
        if(!inculdeInitAccts.isEmpty()){
            QFilter qinit = new QFilter(PERIOD, "=", 0).and(new QFilter("account", "in", inculdeInitAccts));
            qperiod = qperiod.or(qinit);
        }
        QFilter endInitActFilter = new QFilter("account", "in", initAcctIds);
		
		QFilter qother = null;
		if (!"allcurrency".equals(currency)){
			qother = new QFilter("currency", "=", Long.valueOf(currency));
		}
		// When uncheckvoucher is set, rows with status "2" are excluded.
		if(uncheckvoucher){//未审核凭证
			if(qother == null)
			{
				qother = new QFilter("status", "!=", "2");
			}
			else
			{
				qother = qother.and(new QFilter("status", "!=", "2"));
			}
		}
		// Only acctvouch gives amountfor >= 0 and only reciprovouch gives amountfor <= 0; both or
		// neither add no sign filter.
		if(acctvouch && !reciprovouch){//显示内部户凭证amountfor>=0
			if(qother == null)
			{
				qother = new QFilter("amountfor", ">=", 0);
			}
			else
			{
				qother = qother.and(new QFilter("amountfor", ">=", 0));
			}
		}
		if(reciprovouch && !acctvouch){//显示往来户凭证amountfor<=0
			if(qother == null)
			{
				qother = new QFilter("amountfor", "<=", 0);
			}
			else
			{
				qother = qother.and(new QFilter("amountfor", "<=", 0));
			}
		}
		List<QFilter> list = new ArrayList<>(10);
		list.add(qorg);
		list.add(qbooktype);
		list.add(qperiod);
		// qother stays null when no currency, status or sign condition applied.
		list.add(qother);
		list.add(endInitActFilter);
		list.add(qAccountTable);
		for(QFilter temp:assgrpList){
			list.add(temp);
		}
		return list;
	}

	/**
	 * 往来辅助项期末余额MD所对应的最新一条余额表记录
	 */
	private DataSet queryLatestRecordId(DynamicObject org,DynamicObject booktype,DynamicObject startPeriod,DynamicObject endPeriod,String currency) {
		QFilter[] filters = this.getLatestRecordFilters(org,booktype,startPeriod,endPeriod,currency);
		return QueryServiceHelper.queryDataSet("queryLatestRecordId", "gl_acccurrent", "id, masterid", filters, null);
	}
	
	/**
	 * 往来辅助项期末余额MD
	 */
	private DataSet queryRecord(DynamicObject org, DynamicObject booktype, DynamicObjectCollection accts, DynamicObject startPeriod,
								DynamicObject endPeriod, String currency, boolean uncheckvoucher, boolean acctvouch,
								boolean reciprovouch,QFilter initQFilter) throws CloneNotSupportedException {
		List<QFilter> filters = this.getRecordFilters(org,booktype,accts,startPeriod,endPeriod,currency,uncheckvoucher,acctvouch,reciprovouch);
		DataSet dt;
		if(initQFilter.getNests(false).size()>0){
			ORM orm = ORM.create();
			if(assgrpList.size()>0){
				orm.setDataEntityType("gl_acccurrent", this.getDataEntityType());
			}
			dt = queryInitAndVoucherRecord(orm,filters,initQFilter,SELECT_FIELDS);
		}else{
			if(assgrpList.size()>0){
				ORM orm = ORM.create();
				orm.setDataEntityType("gl_acccurrent", this.getDataEntityType());
				dt = orm.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",SELECT_FIELDS,filters.toArray(new QFilter[filters.size()]),null);

			}else{
				dt = QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",SELECT_FIELDS,filters.toArray(new QFilter[filters.size()]),null);

			}
		}

		dt = dt.filter("id = masterid");//只取最新版本
		// reciprocalamount is amountfor minus amountbalfor, for example 100 and 30 give 70;
		// orderfield 1 marks detail rows.
		return dt.addField("amountfor-amountbalfor","reciprocalamount").addField("1","orderfield");
		
	}
	
	/**
	 * 凭证
	 */
	private DataSet queryVoucher(QFilter vchQFilter, DataSet recordDt) {
		Set<Long> vchIds = new HashSet<>(64);
		
		
		for (Row row : recordDt.copy()) {
			vchIds.add(row.getLong("voucherid"));
		}
		
		List<QFilter> filterList = new ArrayList<>();
		QFilter idFilter = new QFilter("id", "in", vchIds);
		filterList.add(idFilter);
		filterList.add(vchQFilter);		
		
		return QueryServiceHelper.queryDataSet("gl_reciprocal_queryvoucher", "gl_voucher", VCH_SELECT_FIELDS,
				filterList.toArray(new QFilter[0]), null);
	}
	
	
	/**
	 * Projection grouped in query; only currency and the three amounts are used by totalDataset.
	 */
	private static final String[] DEF_FIELDS = new String[]{PERIOD, "bizdate", "voucherid", "entryid","desc",  "accountno", "accountname", "assgrp", CURRENCYFIELD, "expiredate", AMOUNTFOR, AMOUNTBALFOR, "biznum",RECIPROCALAMOUNT,"orderfield","org"};
	/**
	 * Sums the three amounts per currency and fills every other column with nulls, including the
	 * Qing voucher columns, so either variant can select and union it.
	 */
	private DataSet totalDataset(DataSet dataset) {

		DataSet sum=dataset.select(new String[]{AMOUNTFOR,RECIPROCALAMOUNT,AMOUNTBALFOR,CURRENCYFIELD})
				.groupBy(new String[]{CURRENCYFIELD})
				.sum(AMOUNTFOR)
				.sum(AMOUNTBALFOR)
				.sum(RECIPROCALAMOUNT)
				.finish();
		return sum
				.addNullField(new String[]{PERIOD, "bizdate", "bookeddate", "voucherid","voucherentry", "entryid","desc",  "accountno",  "assgrp", "expiredate", "biznum","org","periodnumber"})
				.addField(String.format(ResManager.loadKDString("%1$s合计%2$s","ReciprocalAcctQueryRpt_0","fi-gl-report",new Object[0]), "'", "'"), "accountname")
				.addField("2","orderfield")
				.addNullField(new String[]{"vouchertype", "voucherno", "vchaccount", "vchacctname", "id"});
	}
	/**
	 * Unions two queries. The first returns initial records (voucherid 0) that have a
	 * gl_initacccurrent row passing initQFilter. The second returns all voucher records (voucherid
	 * > 0) under the same base filters.
	 */
	private DataSet queryInitAndVoucherRecord(ORM orm,List<QFilter> filters,QFilter initQFilter,String selectField){
		List<QFilter> filters1 = new ArrayList<>();
		filters1.addAll(filters);
		filters1.add(new QFilter("voucherid","=",0));
		DataSet dt1 = orm.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",selectField,filters1.toArray(new QFilter[filters1.size()]),null);

		if(this.accts!=null){
			List<Long> acctMasterIds = new ArrayList<>(8);
			for (DynamicObject acct : this.accts) {
				acctMasterIds.add(acct.getLong("masterid"));
			}
			// Master ids are turned into bd_accountview ids, so initQFilter can match the account
			// ids stored on initial records.
			List<Object> accountIdList = GLUtil.getIdsByMasterIds("bd_accountview", acctMasterIds, null, -1);
			if(!accountIdList.isEmpty()) {
				QFilter qother = new QFilter("account", "in", accountIdList);
				initQFilter.and(qother);
			}
		}

		initQFilter.and(new QFilter("org","=",org.getPkValue()));

		DataSet initDataSet = QueryServiceHelper.queryDataSet("gl_initacccurrent", "gl_initacccurrent",
				"reciprocalrecord",new QFilter[]{initQFilter},null);

		// The inner join keeps only initial records referenced by a gl_initacccurrent row that
		// matched the translated voucher filter.
		dt1 = dt1.join(initDataSet,JoinType.INNER).on("id", "reciprocalrecord")
				.select(SELECT_INIT_FIELDS.split(",")).finish();

		List<QFilter> filters2 = new ArrayList<>();
		filters2.addAll(filters);
		filters2.add(new QFilter("voucherid",">",0));
		DataSet dt2 = orm.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",selectField,filters2.toArray(new QFilter[filters2.size()]),null);

		DataSet dt = dt1.union(dt2);
		return dt;
	}

	/**
	 * 递归检查筛选器中的过滤字段, 将选中的过滤字段加入新建的QFilter中
	 * @param qFilter	用户筛选的过滤器
	 * @param initQFilter	新建的过滤器
	 * @param isAnd	用户筛选的过滤器中参数的过滤方式标识
	 * @return 是否查询初始化记录
	 */
	private boolean checkInitFilter(QFilter qFilter, QFilter initQFilter, boolean isAnd){
		boolean queryInitRecord = true;
		if(INITVOUCHERFILTER.containsKey(qFilter.getProperty())){
			// A bizdate compared with a String value stops the translation and excludes initial
			// records.
			if("bizdate".equals(qFilter.getProperty())){
				if(qFilter.getValue() instanceof String){
					return false;
				}
			}
			QFilter qFilter1 = new QFilter(INITVOUCHERFILTER.get(qFilter.getProperty()), qFilter.getCP(), qFilter.getValue());
			if(isAnd){
				initQFilter.and(qFilter1);
			}else{
				// An OR nest becomes an AND on an empty initQFilter, so the first carried
				// condition is never ORed onto the placeholder.
				if(initQFilter.getNests(false).size()==0){
					initQFilter.and(qFilter1);
				}else{
					initQFilter.or(qFilter1);
				}
			}
			List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
			if (!CollectionUtils.isEmpty(qFilterNests)) {
				for (QFilter.QFilterNest qFilterNest : qFilterNests) {
					boolean result = checkInitFilter(qFilterNest.getFilter(),initQFilter,qFilterNest.isAnd());
					queryInitRecord = qFilterNest.isAnd()?queryInitRecord&&result:queryInitRecord||result;
				}
			}
		}else{
			// An unmapped property makes this node false, though an OR nest below it can still
			// turn the result true.
			queryInitRecord = false;
			List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
			if (!CollectionUtils.isEmpty(qFilterNests)) {
				for (QFilter.QFilterNest qFilterNest : qFilterNests) {
					boolean result = checkInitFilter(qFilterNest.getFilter(),initQFilter,qFilterNest.isAnd());
					queryInitRecord = qFilterNest.isAnd()?queryInitRecord&&result:queryInitRecord||result;
				}
			}else{
				queryInitRecord = false;
			}
		}
		return queryInitRecord;
	}
}
