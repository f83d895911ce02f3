/*
 * Holds the filter settings of a general-ledger report, read once from a FilterInfo by the
 * constructor into fields that report code then reads through getters and setters. The constructor
 * works in a fixed order. It reads orgs, periods, the account table and the parent org, then
 * resolves the picked accounts through a bd_accountview query, then the currency mode and display
 * flags. After that, initBookRef fills the base currency and per-org maps, and setComassist builds
 * the common-assist lists. The report-currency helpers combine orgCurMap with rateMap to attach
 * exchange rates per org. The static splitQFilter breaks one IN filter into batches.
 */
package kd.fi.gl.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表过滤条件参数
 *
 */
public class QueryParamRpt implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * 账簿实体
	 */
	protected String entityId;


	/**
	 * 核算单位(公司)
	 */
	private List<Long> orgs;
	/**
	 * 核算单位组织(主要处理多集团)
	 */
	private long porg;

	/**
	 * 账簿对应的核算组织
	 */
	protected Set<Long> childOrg;

	/**
	 * 账簿对应的基准币、启用期间
	 */
	protected Map<Long, Long> orgCurMap;
	/**
	 * Keyed by org id; initBookRef fills it with the first matching book's start period id.
	 */
	protected Map<Long, Long> orgStartPeriodMap;
	/**
	 * Org column that addCurRptField joins on: the data set passed in must carry a column with
	 * this name, and getOrgCurRateDS writes org ids under it.
	 */
	protected static String orgGrpField = "orgid";

	/**
	 *账簿类型：标准/管理/...
	 */
	private long bookType;

	/***
	 * 会计期间类型：月/年/...
	 */
	private long periodType;
	/***
	 * 开始期间
	 */
	private long startPeriod;
	/***
	 * 结束期间
	 */
	private long endPeriod;
	/**
	 * 1按期间，2按日期
	 */
	private int searchType=1;
	/**
	 * 开始日期
	 */
	private Date startDate;
	/**
	 * 结束日期
	 */
	private Date endDate;
	/***
	 * 科目表Id
	 */
	private long accountTable;
	
	/**
	 * Ids of bd_accountview rows whose numbers match the accounts picked in the filter; stays null
	 * when the filter has no "account" item or that item has no value.
	 */
	private List<Long> accountList;
	/**
	 * 科目： masterid
	 */
	private Set<Long> masterIdSet;

	/**
	 * Has no initial value and stays null until setFilterAccIds is called.
	 */
	Set<Long> filterAccIds;
	/**
	 * 科目是否包含科目组，默认不包含 （Map的key是masterid）
	 */
	private Map<Long, Boolean> acctContainsgrpMap = new HashMap<>(8);
	
	/***
	 * 科目级别
	 */
	private int accountLevel;
	/***
	 * 报表币别
	 */
	private long currency;

		/**
		 * One entry per "comassistN" key present in the filter, pairing that key with the picked
		 * ids, or an empty set when nothing was picked; unlike the two lists below, it is kept
		 * even when "showcomassist" is off.
		 */
		private  List<Tuple2<String, Set<Long>>> comAssistValsList = new ArrayList<>(16);

		/**
		 * Pairs each "comassistNid" field key with the number of the entity its values come from,
		 * which may be null; cleared when "showcomassist" is off.
		 */
		private  List<Tuple2<String,String>> comAssistEntityList = new ArrayList<>(16);

		private List<String> comAssistList = new ArrayList<>(8);
	/**
	 * 本币
	 */
	protected long curLocal;
	/**
	 * 报告币
	 */
	private long curRpt;
	/**
	 * 汇率map,(币别id-汇率对象)
	 */
	private Map<Long, RateBean> rateMap;

	/**
	 * 币别类型
	 */
		protected CurType curType;
	/**
	 * Only when true does the constructor also read curRpt and rateMap, so the report-currency
	 * helpers depend on this flag.
	 */
	private boolean showRpt;

	/**
	 * 是否同币别 ：基准币 
	 */
	private boolean isSynCurrency;
	/**
	 * 是否多币别 ： 全部币别	
	 */
	private boolean isAllCurrency;
	/***
	 * 是否显示数量金额
	 */
	private boolean showQty;
	/***
	 * 是否显示汇总数量金额
	 */
	private boolean showSumQty;
	/***
	 * 是否显示末级科目
	 */
	private boolean showLeafAccount;

	/***
	 * 是否显示辅助核算
	 */
	private boolean showAssist;

	/***
	 * 是否显示余额为零
	 */
	private boolean noZeroAmount;

	/***
	 * 是否显示期余额为零
	 */
	private boolean noZeroBalance;
	/***
	 * 是否显示年余额为零
	 */
	private boolean noZeroYearBal;
	/***
	 * 金额合计为零时不显示
	 */
	private boolean noZeroSumAmount;
	/**
	 * 是否显示核算单位
	 */
	protected boolean showOrg;

	/** 树形核算单位
	 *
	 */
	private String showTreeOrg;
    /**
     * Set to 10 by the FilterInfo constructor unless an "orgview" object is chosen, in which case
     * that object's id is used.
     */
    private Long orgViewId;
	/**
	 * 是否抵消损益，为true时损益类科目期末余额为0
	 */
	private boolean isSubstractPL;

	/**是否根据账户方向展示借贷**/
	private boolean isShowDataByDC;
	/**是否展示无余额科目**/
	private boolean isShowAllAccount = true;
	/**
	 * 单体报表还是合并报表
	 */
	protected OrgType orgType;

	private boolean isShowDailySum;

	private boolean isShowOpAccount;

	/**
	 * 是否导出多表格
	 */
	private boolean isExportAll;
	/**
	 *  数量单价是否显示单价
	 */
	private  boolean isShowPrice;
	/**
	 * 是否显示科目全称
	 */
	private boolean isShowAccountFullName;
	/**
	 * 是否只显示明细数据
	 */
	private boolean onlyShowDetailData;

	private boolean hideUnused;

	/**
	 * isHyperClick compares against "HyperClick", so this default and any other value read as
	 * false.
	 */
	private String openType = "Default";

    private boolean isAllEmptyAssgrp;

	private LinkedList<Set<Object>> filterAssistValList;

	private boolean isShowPeriod;

	private boolean isShowComassist;

	/**
	 * setComassist stores the JSON form of the common-assist entity list here under
	 * "ComAssistEntityListStr", or null when "showcomassist" is off.
	 */
	private Map<String,Object> customParam = new HashMap<>();
	
	/**
	 * Kept for methods that read the filter live, such as isShowComAssistSum and the common-assist
	 * filter builders; it is null after the no-argument constructor.
	 */
	private FilterInfo filterInfo;
	

	/**
	 * Leaves every field at its default, filterInfo and the org maps included, so values must be
	 * filled through setters before the other methods can use them.
	 */
	public QueryParamRpt() {

	}

	public QueryParamRpt(FilterInfo filterInfo, String entityId) {
		this.entityId = entityId;
		this.filterInfo = filterInfo;

		// A multi-org filter supplies "orgs"; otherwise the single "org" value becomes a
		// one-element list.
		if (filterInfo.containProp("orgs")) {
			DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("orgs");
			orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
		} else {
			orgs = new ArrayList<Long>();
			orgs.add(filterInfo.getLong("org"));
		}

		this.bookType = filterInfo.getLong("booktype");
		this.periodType = filterInfo.getLong("periodtype");

		// Only a "searchtype" of "2" switches to date search; any other or missing value keeps
		// searchType 1 and leaves both dates null. Start and end periods are read in either case.
		if (filterInfo.containProp("searchtype") && "2".equals(filterInfo.getString("searchtype"))) {
			this.searchType = 2;
			this.startDate = filterInfo.getDate("datebegin");
			this.endDate = filterInfo.getDate("dateend");
		}

		this.startPeriod = filterInfo.getLong("startperiod");
		this.endPeriod = filterInfo.getLong("endperiod");

		this.accountTable = filterInfo.getLong("accounttable");

		// The parent org arrives as a common filter whose value is parsed to a long. It must be
		// read before the account query and the system parameters below, because both are scoped
		// to it.
		QFilter pOrgF = (QFilter) filterInfo.getCommFilter().get("parentOrg");
		if (pOrgF != null) {
			String s = pOrgF.getValue().toString();
			this.porg = Long.parseLong(s);
		}
		// accountList

		FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
		// Picked accounts are matched back to bd_accountview by number, within the current account
		// table and the parent org's base-data range. accountList receives each matching row's id
		// and masterIdSet its master id. For example, two picked numbers that each match one row
		// give two ids and up to two master ids.
		if (itemInfo != null) {
			@SuppressWarnings("unchecked")
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {

				this.accountList = new ArrayList<>(value.size());
				this.masterIdSet = new HashSet<>(value.size());
				Set<String> numberSet = new HashSet<>(value.size());
				for (DynamicObject dyn : value) {
					numberSet.add(dyn.getString("number"));
				}
				QFilter numberFilter = new QFilter("number", QCP.in, numberSet);
				QFilter atFilter = new QFilter("accounttable", QCP.equals, this.accountTable);
				QFilter accountOrgRangeFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", this.porg);
				DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview", "id,masterid",
						new QFilter[] { accountOrgRangeFilter, atFilter, numberFilter });
				for (DynamicObject dyn : coll) {
					this.accountList.add(dyn.getLong("id"));
					this.masterIdSet.add(dyn.getLong("masterid"));
				}
			}
		}

		this.accountLevel = filterInfo.getInt("accountlevel");

		// "basecurrency" and "allcurrency" set curType at once. Any other value must parse as a
		// currency id; curType then stays null here so that initBookRef can choose NATIVE or
		// FOREIGN by comparing it with the book's base currency.
		String curStr = filterInfo.getString("currency");
		if ("basecurrency".equals(curStr)) {
			this.isSynCurrency = true;
			this.curType = CurType.BASE;

		} else if ("allcurrency".equals(curStr)) {
			this.isAllCurrency = true;
			this.curType = CurType.ALL;
		} else {
			this.currency = Long.parseLong(curStr);
		}

		this.showRpt = filterInfo.getBoolean("showrpt");
		if (this.showRpt) {
			this.curRpt = filterInfo.getLong("currencyrpt");

			// The rate map, keyed by currency id, comes from a common filter named "rateMap". It
			// is read only when showRpt is true, so getRateMap returns null otherwise.
			QFilter rateMapFilter = (QFilter) filterInfo.getCommFilter().get("rateMap");
			this.rateMap = (Map<Long, RateBean>) rateMapFilter.getValue();

		}

		this.showSumQty = filterInfo.getBoolean("showsumqty");
		// Showing summed quantities forces showQty on, whatever "showqty" holds.
		this.showQty = showSumQty ? true : filterInfo.getBoolean("showqty");

		this.showLeafAccount = filterInfo.getBoolean("showleafaccount");

		this.showAssist = filterInfo.getBoolean("showassist");

		this.noZeroAmount = filterInfo.getBoolean("nodisplayforzero");

		this.noZeroBalance = filterInfo.getBoolean("balancezero");

		this.noZeroYearBal = filterInfo.getBoolean("yearbalzero");

		this.noZeroSumAmount = filterInfo.getBoolean("nodisplayforzeroamount");

		this.showOrg = filterInfo.getBoolean("showorg");

		this.isSubstractPL = filterInfo.getBoolean("issubstractpl");

		this.isShowDailySum = filterInfo.getBoolean("showdailysum");
		this.isShowOpAccount = filterInfo.getBoolean("showopaccount");
		this.hideUnused = filterInfo.getBoolean("hideunused");

		// These three flags come from GL system parameters for the parent org, and a missing
		// parameter counts as false.
		Boolean showDc = (Boolean) GLUtil.getSystemParam("showbyaccountdc", porg);
		this.isShowDataByDC = showDc == null ? false : showDc;

		Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", porg);
		this.isShowPrice = showPrice == null ? false : showPrice;

		Boolean showAccountFullName = (Boolean) GLUtil.getSystemParam("showfullname", porg);
		this.isShowAccountFullName = showAccountFullName == null ? false : showAccountFullName;
		this.orgType = OrgType.ENTITY;

		this.showTreeOrg = filterInfo.getString("showtreeorg");
		// For the account balance report an empty "showtreeorg" becomes "0", which isShowOrgTree
		// reads as false.
		if (StringUtils.isEmpty(showTreeOrg) && Objects.equals(entityId, "gl_rpt_accountbalance")) {
			this.showTreeOrg = "0";
		}

		this.orgViewId = 10L;
		if (Objects.nonNull(filterInfo.getDynamicObject("orgview"))) {
			this.orgViewId = ((DynamicObject) filterInfo.getDynamicObject("orgview")).getLong("id");
		}
		this.isShowPeriod = filterInfo.getBoolean("showperiod");
		this.isShowComassist = filterInfo.getBoolean("showcomassist");
		// initBook must run after the currency branch above, since it reads currency and curType;
		// setComassist runs last and reads the account table object from the filter.
		initBook(filterInfo);
		setComassist(filterInfo);

	}

	/**
	 * Walks the comassistentry rows of the chosen account table object and records, for each
	 * common-assist key the filter carries, its picked ids and its source entity. Returns without
	 * change when the filter has no account table object.
	 */
	private void setComassist(FilterInfo filterInfo){
		DynamicObject acctTableDyn = filterInfo.getDynamicObject("accounttable");
		if(acctTableDyn == null) return;
		DynamicObjectCollection accTableColl = acctTableDyn.getDynamicObjectCollection("comassistentry");

		List<Object[]> entityList = new ArrayList<>(8);
		// index advances only for rows that have a value source type, because the null branch
		// below skips the increment. Rows typed, untyped, typed therefore map to comassist1, a
		// null placeholder, comassist2.
		int index = 1;
		for(DynamicObject row : accTableColl){
			String valType = row.getString("valuesourcetype");
			if(valType == null){
				entityList.add(null);
				continue;
			}
			String entityId = null;
			ILocaleString locaName = row.getLocaleString("comassistname");
			// Assistant-data values all come from bos_assistantdata_detail; other types take the
			// number of the row's value source, and entityId stays null when none is set.
			if(AssistValueType.isAssistData(valType)){
				entityId = "bos_assistantdata_detail";
			}else{
				if(row.getDynamicObject("valuesource") != null) {
					DynamicObject valTypeObj = row.getDynamicObject("valuesource");
					entityId = valTypeObj.getString("number");
				}
			}
			String fieldKey = "comassist"+index;
			// Only keys the filter actually carries are recorded, so these lists can be shorter
			// than the entry rows, while entityList keeps one slot per row.
			if(filterInfo.containProp(fieldKey)) {
				DynamicObjectCollection coll = (DynamicObjectCollection) filterInfo.getDynamicObjectCollection(fieldKey);
				String fieldKeyId = comAssist_Suffix(fieldKey);
				if (coll != null) {
					Set<Long> ids = coll.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
					this.comAssistValsList.add(new Tuple2(fieldKey, ids));
				} else{
					this.comAssistValsList.add(new Tuple2(fieldKey, new HashSet<>(8)));
				}
				this.comAssistEntityList.add(new Tuple2(fieldKeyId, entityId));
				this.comAssistList.add(fieldKeyId);
				entityList.add(new Object[]{fieldKeyId, entityId, locaName});
			}
			index++;
		}
		// Turning "showcomassist" off clears the entity and field lists and stores null, but
		// comAssistValsList keeps its entries, so getCommonAssistKeys still returns them.
		if(!filterInfo.getBoolean("showcomassist")){
			customParam.put("ComAssistEntityListStr",null);
			this.comAssistEntityList.clear();
			this.comAssistList.clear();
		} else {
			String entityStr = SerializationUtils.toJsonString(entityList);
			customParam.put("ComAssistEntityListStr",entityStr);
		}
	}

	/**
	 * Appends "id", so "comassist1" becomes "comassist1id".
	 */
	private String comAssist_Suffix(String comAssist){
		return comAssist+"id";
	}

	private void initBook(FilterInfo filterInfo) {			
		initBookRef(filterInfo);

	}

	public int getSearchType() {
		return searchType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public QueryParamRpt(FilterInfo filterInfo) {
		this(filterInfo,"");
	}

	/**
	 * Looks up account books for the selected orgs and book type and uses only the first. When
	 * none is found it returns early, leaving curLocal at 0, childOrg, orgCurMap and
	 * orgStartPeriodMap null, and, for a single-currency filter, curType null.
	 */
	protected void initBookRef(FilterInfo filterInfo) {
		Set<Long> orgSet = new HashSet<Long>(this.orgs);
		List<AccountBookInfo> books = AccSysUtil.getBookFromAccSys(orgSet, this.bookType);
		if (books.size() == 0) {
			return;
		}
		AccountBookInfo dyn = books.get(0);
		this.curLocal = dyn.getBaseCurrencyId();
		
		// After the constructor's currency branch, a null curType means a specific currency id was
		// chosen: an id equal to the book's base currency gives NATIVE, and any other id gives
		// FOREIGN.
		if(this.curType == null){
			if(this.curLocal == this.currency){
				this.curType = CurType.NATIVE;
			}else{
				this.curType = CurType.FOREIGN;
			}
		}

		// Only the first book's org enters childOrg and the two maps, so each holds exactly one
		// entry here.
		long orgId = dyn.getOrgId();
		this.childOrg = new HashSet<Long>();
		this.childOrg.add(orgId);
		this.orgCurMap = new HashMap<>();
		this.orgCurMap.put(orgId, this.curLocal);
		this.orgStartPeriodMap = new HashMap<>();
		this.orgStartPeriodMap.put(orgId, dyn.getStartPeriodId());
	}
	

	/**
	 * Adds report-currency twins of the local-amount columns of ds by joining it with the per-org
	 * rate rows. It throws BOSException when showRpt is off, and ds must carry the orgid column.
	 */
	public DataSet addCurRptField(DataSet ds) {
		if (!isShowRpt()) {
			throw new BOSException(new Exception(ResManager.loadKDString("不显示报告币时不能获取报告币字段", "QueryParamRpt_0", "fi-gl-common", new Object[]{})));
		}
		DataSet orgCurRateSet = getOrgCurRateDS();
		List<String> cols = GLUtil.getDataSetCols(ds);
		// The left join keeps rows whose org has no rate row; their exrate and ratetype are null.
		DataSet finish = ds.join(orgCurRateSet, JoinType.LEFT).on(orgGrpField, orgGrpField)
				.select(cols.toArray(new String[] {}), new String[] { "exrate", "ratetype" }).finish();
		for(String col:cols) {
			// Each column ending in "local", checked case-insensitively, gets a twin named with
			// "local" replaced by "rpt". A direct rate multiplies and an indirect one divides:
			// amountlocal 100 at rate 7 gives amountrpt 700 when direct and about 14.29 when
			// indirect.
			if(col.toLowerCase(Locale.ENGLISH).endsWith("local")) {
				String exp = "case when ratetype then "+col+"*exrate else "+col+"/exrate end";
				finish = finish.addField(exp, col.replace("local", "rpt"));
				continue;
			}
		}
		return finish;
	}
	/**
	 * Builds an in-memory data set with one row per orgCurMap entry, holding org id, base
	 * currency, rate value and direction. It needs orgCurMap to be set and rateMap to hold a
	 * RateBean for every base currency in it, because each rate is dereferenced without a check.
	 */
	public DataSet getOrgCurRateDS() {
		String[] fieldNames = new String[] { orgGrpField, "currencylocalid", "exrate", "ratetype" };
		DataType[] dataTypes = new DataType[] { DataType.LongType, DataType.LongType, DataType.BigDecimalType,
				DateType.BooleanType };
		RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);

		DataSetBuilder builder = Algo.create(this.getClass().getName() + "addCurRptField").createDataSetBuilder(rowMeta);
		for (Map.Entry<Long, Long> entry : getOrgCurMap().entrySet()) {
			RateBean rate = getRateMap().get(entry.getValue());
			builder.append(new Object[] { entry.getKey(), entry.getValue(), rate.getRateVal(), rate.isDirect() });
		}
		return builder.build();
	}

	/**
	 * Maps each org to a RateVO of its base currency, direction and rate value. Returns the
	 * immutable empty map when rateMap is null; otherwise it expects a rate for every base
	 * currency in orgCurMap.
	 */
	public Map<Long,RateVO> getOrgCurRateMap() {
		if(null == getRateMap()) {
			return Collections.EMPTY_MAP;
		}

			return getOrgCurMap().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> {
				long currencyId = e.getValue();
				RateBean rate = getRateMap().get(currencyId);
				return new RateVO(currencyId,rate.isDirect(),rate.getRateVal());
			}));

	}

	/**
	 * Returns a new map from org id to the RateBean of that org's base currency, or an empty map
	 * when showRpt is off. An org whose currency has no rate maps to null.
	 */
	public Map<Long,RateBean> getOrgRateMap() {
		Map<Long,RateBean> orgRateMap = new HashMap<>();
		if(this.isShowRpt()){
			Map<Long, RateBean> rateMap = this.getRateMap();
			Map<Long, Long> orgCurMap = getOrgCurMap();
			for(Map.Entry<Long, Long> entry : orgCurMap.entrySet()){
				orgRateMap.put(entry.getKey(),rateMap.get(entry.getValue()));
			}
		}
		return orgRateMap;
	}

	public boolean isShowAllAccount() {
		return isShowAllAccount;
	}

	public void setShowAllAccount(boolean showAllAccount) {
		isShowAllAccount = showAllAccount;
	}

	public boolean isShowDataByDC() {
		return isShowDataByDC;
	}

	public boolean isShowAccountFullName() {
		return isShowAccountFullName;
	}

	public long getPorg() {
		return porg;
	}

	public List<Long> getOrgs() {
		return orgs;
	}

	/**
	 * Returns the same list instance as getOrgs.
	 */
	public List<Long> getAllEntityOrgs(){
		return this.orgs;
	}

	public OrgType getOrgType() {
		return orgType;
	}

	public void setOrgType(OrgType orgType) {
		this.orgType = orgType;
	}

	public long getBookType() {
		return bookType;
	}

	public long getPeriodType() {
		return periodType;
	}

	public long getStartPeriod() {
		return startPeriod;
	}

	public long getEndPeriod() {
		return endPeriod;
	}

	public long getAccountTable() {
		return accountTable;
	}

	public List<Long> getAccountList() {
		return accountList;
	}

	public Set<Long> getMasterIdSet() {
		return masterIdSet;
	}

	public int getAccountLevel() {
		return accountLevel;
	}

	public long getCurrency() {
		return currency;
	}

	public long getCurLocal() {
		return curLocal;
	}

	public long getCurRpt() {
		return curRpt;
	}

	public Map<Long, RateBean> getRateMap() {
		return rateMap;
	}

	public boolean isSynCurrency() {
		return isSynCurrency;
	}

	public boolean isAllCurrency() {
		return isAllCurrency;
	}

	public boolean isShowRpt() {
		return showRpt;
	}

	public boolean isShowQty() {
		return showQty;
	}

	public boolean isShowSumQty() {
		return showSumQty;
	}

	public boolean isShowLeafAccount() {
		return showLeafAccount;
	}

	public boolean isNoZeroAmount() {
		return noZeroAmount;
	}
	public boolean isNoZeroSumAmount() {
		return noZeroSumAmount;
	}
	public boolean isShowAssist() {
		return showAssist;
	}

	public boolean isNoZeroBalance() {
		return noZeroBalance;
	}

	public boolean isNoZeroYearBal() {
		return noZeroYearBal;
	}

	public boolean isShowOrg() {
		return showOrg;
	}


	public CurType getCurType() {
		return curType;
	}

	public void setStartPeriod(long startPeriod) {
		this.startPeriod = startPeriod;
	}

	public void setEndPeriod(long endPeriod) {
		this.endPeriod = endPeriod;
	}

	public boolean isSubstractPL() {
		return isSubstractPL;
	}

	public void setSubstractPL(boolean substractPL) {
		isSubstractPL = substractPL;
	}

	public void setNoZeroAmount(boolean noZeroAmount){
		this.noZeroAmount=noZeroAmount;
	}

	public void setNoZeroBalance(boolean noZeroBalance){
		this.noZeroBalance=noZeroBalance;
	}

	public Object getCustomParam(String key) {
		return this.customParam.get(key);
	}

	public void setCustomParam(String key,Object value) {
		this.customParam.put(key,value);
	}



	/**
	 * 按照字段propertyName，将查询条件filters分割成splitSize份
	 *
	 */
	public static List<QFilter[]> splitQFilter(QFilter[] filters, String propertyName, int splitSize) {
		List<QFilter[]> result = new ArrayList<>();
		Object[] values = null;
		// Only the first filter on propertyName supplies the values, and its value must be a Set.
		// When no filter matches, the original array is returned as the only batch.
		for (QFilter qf : filters) {
			if (qf.getProperty().equals(propertyName)) {
				@SuppressWarnings("unchecked")
				Set<Object> rs = (Set<Object>) qf.getValue() ;
				values = rs.toArray();
				break;
			}
		}
		if (values == null) {
			result.add(filters);
			return result;
		}
		int len = filters.length;
		int valueLen = values.length;
		// With at least splitSize values there are splitSize batches of qfSize values each, and
		// the last batch takes the remainder: 10 values with splitSize 3 give batches of 3, 3 and
		// 4. Every filter on propertyName is replaced by the batch's IN filter, while the other
		// filters are shared by reference across batches.
		if(splitSize >= 0 && valueLen >= splitSize){
			int qfSize = valueLen / splitSize;
			for(int i = 0; i < splitSize; i++){
				QFilter[] qfs = new QFilter[len];
				for (int j = 0; j < len; j++) {
					QFilter qf = filters[j];
					if (qf.getProperty().equals(propertyName)) {
						if(i < splitSize - 1){
							Object[]  qfv = new  Object[qfSize];
							for(int s = 0; s < qfSize;s++) {
								qfv[s] = values[i*qfSize + s];
							}
							qfs[j] = new QFilter(propertyName, QCP.in, qfv);
						}else {
							int lastSize = valueLen - (splitSize - 1) * qfSize;
							Object[]  qfv = new  Object[lastSize];
							for(int s = 0; s < lastSize;s++) {
								qfv[s] = values[i*qfSize + s];
							}
							qfs[j] = new QFilter(propertyName, QCP.in, qfv);
						}
					} else {
						qfs[j] = qf;
					}
				}
				result.add(qfs);
			}
		}else if (valueLen > 0) {
			for(int i = 0; i < valueLen; i++){
				QFilter[] qfs = new QFilter[len];
				for (int j = 0; j < len; j++) {
					QFilter qf = filters[j];
					if (qf.getProperty().equals(propertyName)) {
							qfs[j] = new QFilter(propertyName, QCP.in, new Object[]{values[i]});
					} else {
						qfs[j] = qf;
					}
				}
				result.add(qfs);
			}
		}
		return result;
	}



	public void setOrgs(List<Long> orgs) {
		this.orgs = orgs;
	}

	public void setPorg(long porg) {
		this.porg = porg;
	}

	public void setBookType(long bookType) {
		this.bookType = bookType;
	}

	public void setPeriodType(long periodType) {
		this.periodType = periodType;
	}

	public void setAccountTable(long accountTable) {
		this.accountTable = accountTable;
	}


	public void setAccountList(List<Long> accountList) {
		this.accountList = accountList;
	}

	public void setAccountLevel(int accountLevel) {
		this.accountLevel = accountLevel;
	}

	public void setCurrency(long currency) {
		this.currency = currency;
	}


	/**
	 * Reads the stored filter on every call, so it needs an instance built from a FilterInfo.
	 */
	public Boolean isShowComAssistSum(){
		return filterInfo.getBoolean("showsumcomassist");
	}
	 
	/**
	 * Turns the account table's groupable common assists into their keys, passing whether summing
	 * of common assists is on.
	 */
	public List<String> getCommonAssistsForGroup() {
		return ComAssistTable.get(getAccountTable()).getComAssistForGroup(isShowComAssistSum())
				.stream().map(commonAssist->commonAssist.key).collect(Collectors.toList());
	}

	public List<CommonAssist> getCommonAssists() {
		return ComAssistTable.get(getAccountTable()).getCommonAssists();
	}


	/**
	 * Balance filters use the common-assist keys unchanged and match on "masterid"; the bill
	 * variant below lets the caller map each key to its own property and matches on "id".
	 */
	public List<QFilter> getComAssistFiltersForBal() {
		return ComAssistTableService.getComAssistFilters(ComAssistTable.get(getAccountTable()), getOrgs(), filterInfo,key->key,"masterid");
	}

	public List<QFilter> getComAssistFiltersForBill(Function<String,String> propGetter) {
		return ComAssistTableService.getComAssistFilters(ComAssistTable.get(getAccountTable()), getOrgs(), filterInfo,propGetter,"id");
	}

	/**
	 * Returns the "comassistN" keys, without the "id" suffix, in entry order.
	 */
	public List<String> getCommonAssistKeys(){
		return comAssistValsList.stream().map(comassit->comassit.t1).collect(Collectors.toList());
	}

	public  List<Tuple2<String, Set<Long>>> getComAssistValsList() {
		return comAssistValsList;
	}

	public void setComAssistValsList(List<Tuple2<String, Set<Long>>> comAssistValsList) {
		this.comAssistValsList = comAssistValsList;
	}

	public List<Tuple2<String,String>> getComAssistEntityList() {
		return comAssistEntityList;
	}

	public void setComAssistEntityList(List<Tuple2<String,String>> comAssistFieldList) {
		this.comAssistEntityList = comAssistFieldList;
	}

	public List<String> getComAssistList() {
		return comAssistList;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setShowAssist(boolean showAssist) {
		this.showAssist = showAssist;
	}

	public void setShowOrg(boolean showOrg) {
		this.showOrg = showOrg;
	}

	/**
	 * True for all-currency and foreign-currency modes; false for BASE, NATIVE and a null curType
	 * left when initBookRef finds no book.
	 */
	public boolean isQueryCurrency(){
		return this.curType == CurType.ALL || this.curType == CurType.FOREIGN;
	}

	public boolean isShowCurrency(){
		return this.curType == CurType.ALL;
	}

	/**
	 * Adds curLocal as a constant column named "currencylocalid" on every row; the value is 0 when
	 * no book was found.
	 */
	public DataSet addCurLocal(String orgField, DataSet ds) {
		return ds.addField(curLocal + "", "currencylocalid");
	}

	public DataSet addCurOri(DataSet ds) {
		return ds.addField(currency + "", "currency");
	}

	/**
	 * Read-only view of childOrg, or an empty set when initBookRef found no book.
	 */
	public Set<Long> getChildOrg(){
		return Collections.unmodifiableSet(childOrg == null? new HashSet<>() : childOrg);
	}

	public Map<Long, Long> getOrgCurMap(){
		return orgCurMap;
	}

	public boolean isShowDailySum() {
		return isShowDailySum;
	}

	public boolean isShowOpAccount() {
		return isShowOpAccount;
	}

	public void setMasterIdSet(Set<Long> masterIdSet) {
		this.masterIdSet = masterIdSet;
	}

	public boolean isExportAll() {
		return isExportAll;
	}


	public void setExportAll(boolean exportAll) {
		isExportAll = exportAll;
	}

	public boolean isShowPrice() {
		return isShowPrice;
	}

	public void setShowPrice(boolean showPrice) {
		isShowPrice = showPrice;
	}

	public boolean isOnlyShowDetailData(){
		return onlyShowDetailData;
	}

	public void setOnlyShowDetailData(boolean onlyShowDetailData){
		this.onlyShowDetailData = onlyShowDetailData;
	}

	public boolean isHideUnused() {
		return hideUnused;
	}

	/**
	 * Only the exact string "1" counts as true; null and "0" both give false.
	 */
	public boolean isShowOrgTree() {
		return this.showTreeOrg == null ? false : Objects.equals(this.showTreeOrg, "1");
	}

    public String getShowOrgTree() {
        return showTreeOrg;
    }

    public Long getOrgViewId() { return orgViewId; }

    public void setOrgViewId(Long orgViewId) { this.orgViewId = orgViewId; }

    public boolean isHyperClick() {
		return Objects.equals(openType, "HyperClick");
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public void setAllEmptyAssgrp(boolean allEmptyAssgrp) {
		isAllEmptyAssgrp = allEmptyAssgrp;
	}

	public boolean isAllEmptyAssgrp() {
		return isAllEmptyAssgrp;
	}

	public LinkedList<Set<Object>> getFilterAssistValList() {
		return filterAssistValList;
	}

	public void setFilterAssistValList(LinkedList<Set<Object>> filterAssistValList) {
		this.filterAssistValList = filterAssistValList;
	}

	public String getEntityId() {
		return entityId;
	}

	public Map<Long,Boolean> getAcctContainsgrpMap() {
		return acctContainsgrpMap;
	}

	public void setAcctContainsgrpMap(Map<Long,Boolean> acctContainsgrpMap) {
		this.acctContainsgrpMap = acctContainsgrpMap;
	}

	public Set<Long> getFilterAccIds() {
		return filterAccIds;
	}

	public void setFilterAccIds(Set<Long> filterAccIds) {
		this.filterAccIds = filterAccIds;
	}

	public boolean isShowPeriod() {
		return isShowPeriod;
	}

	public FilterInfo getFilterInfo() {
		return filterInfo;
	}

	public boolean isShowComassist() {
		return isShowComassist;
	}

	public void setShowComassist(boolean showComassist) {
		isShowComassist = showComassist;
	}
}
