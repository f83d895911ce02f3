/*
 * Extends the period-end context with the settings of a profit-and-loss transfer scheme read from
 * its data entity. The constructor resolves the book from the "book" field, gathers the selected
 * ids of every "comassist"-prefixed multi-value field, counts the account table's common assist
 * sources and reads the balance-direction flag. getYearProfitAcct is the central lookup: on first
 * use it maps the scheme's year-profit account to its master id, finds the version valid at the
 * current period end within the org's base-data scope, caches its id and number and, for quantity
 * accounts, fills the allowed unit set. The unit, currency, transfer-account and flex-property
 * getters all call it, so yearProfitAcctNumber stays empty until one of them has run.
 */
package kd.fi.gl.finalprocessing.info;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.CommonAssistUtil;

public class TransPLProgramInfo extends FinalProcessingInfo{

	private static final long serialVersionUID = 8642280542685580517L;
	
	// 凭证分录摘要，取值于方案
	private static final String FieldKey_EDesc = "voucherdesc";
	
	/**
	 * 核算辅助项信息
	 * key 核算项目字段key
	 * value 核算项目枚举值id
	 */
	private Map<String, Set<Long>> comAssistMap = new HashMap<>();

	/**
	 * 核算辅助项数量
	 */
	private final int comAssistCount;
	
	public TransPLProgramInfo(DynamicObject dataEntity, OperateOption option) {
		super(dataEntity, "book", option);
		//处理核算辅助项数据
		List<String> comAssistFieldKeys = dataEntity.getDataEntityType().getProperties().stream()
				.filter(iDataEntityProperty -> iDataEntityProperty.getName().startsWith("comassist"))
				.map(comAssist -> comAssist.getName())
				.collect(Collectors.toList());
		// Only fields with at least one selected value get an entry, so an empty field adds no
		// filter in getComAssistFilters.
		comAssistFieldKeys.forEach(key -> {
			Set<Long> comAssistValueIdSet = dataEntity.getDynamicObjectCollection(key).stream()
				.map(value -> value.getLong("fbasedataid_id"))
				.collect(Collectors.toSet());
			if(CollectionUtils.isNotEmpty(comAssistValueIdSet)){
				comAssistMap.put(key, comAssistValueIdSet);
			}
		});
		
		// Counted from the account table's value sources, not from the scheme's fields, so it can
		// differ from comAssistMap.size().
		comAssistCount = CommonAssistUtil.getComAssistValSource(getAccountBookInfo().getAccountTableId()).size();
		
		// Field initializers, including the later "= false", run before this body, so this
		// assignment is the value that remains.
		this.transPLByBalanceDirection = dataEntity.getBoolean(TRANSPL_BALANCE_DIRECTION);
	}
	
	/**
	 * Null means not yet queried; getNotEnableAccount fills it once, even with an empty set.
	 */
	private Set<Long> notEnableAccount = null;
	
	private HashMap<Long, String> flexMap = null;

	/**
	 * A value of 0 or less means unresolved, and every dependent getter triggers getYearProfitAcct
	 * while it stays so.
	 */
	private Long yearProfitAcct = 0L;
	
	private String yearProfitAcctNumber = "";
	
	private Set<Long> currencySet = new HashSet<>();
	
	// 本年利润科目对应的计量单位ID
	private Set<Long> plUnitIdSet = new HashSet<>();

	private boolean transPLByBalanceDirection = false;
	
	/** 本币 */
	public static final String LOC = "loc";
	
	/** 组织 */
	public static final String ORG= "org";

	/**数量*/
	public static final String QTY= "qty";

	/** 是否按余额方向结转损益 */
	public static final String TRANSPL_BALANCE_DIRECTION = "istransplbybalance";

	public static final int SPILT_SIZE = 5000;

	/**
	 * Maps each transfer account id to the resolved year-profit account id.
	 */
	private HashMap<Long, Long>  hmPLAccount = new HashMap<>();

	private static final Log logger = LogFactory.getLog(TransPLProgramInfo.class);

	@Override
	public Date getBizDate() {
		// Returns the current time on every call, so a date passed to setBizDate is not seen
		// through this getter.
		return new Date();
	}

	/**
	 * 判断是按币别还是按辅助项损益结转。
	 */
	public boolean isByAsstTrans() {
		return true;
	}

	public HashMap<Long, Long> getHmPLAccount(){
		// Built from the "transacct" entries, all mapped to the same target account; duplicate ids
		// collapse, and an empty entry list leaves the map empty so it is rebuilt on each call.
		if (hmPLAccount.isEmpty()) {
			DynamicObjectCollection transPLProgramEntryCollection = getDataEntity().getDynamicObjectCollection("transacct");

			for(DynamicObject acct: transPLProgramEntryCollection){
				hmPLAccount.put(acct.getLong("fbasedataid_id"), getYearProfitAcct() );
			}
		}
		return hmPLAccount;
	}


	 public Long getAssgrpId(){
		return getDataEntity().getLong("assgrp_id");
	}
	public Long getYearProfitAcct() {

		if (yearProfitAcct <= 0) {
			// 获取本年利润科目
			long oldYearProfitAcct = getDataEntity().getDynamicObject("yearprofitacct").getLong("id");

			// First step: find the master id of the configured account so the version valid for
			// this period can be looked up.
			QFilter fid = new QFilter("id", "in", oldYearProfitAcct);
			DataSet acctMasterSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview",
					"masterid,id",  new QFilter[]{ fid }, null);
			// Stays 0 when no row matches, so the version query below finds nothing and the
			// exception is thrown.
			long masterId = 0;
			if (acctMasterSet.hasNext()) {
				Row row = acctMasterSet.next();

				masterId = row.getLong("masterid");

				acctMasterSet.close();
			}

			long orgId = getAccountBookInfo().getOrgId();
			// Limits the version lookup to accounts the book's org may use.
			QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);

			QFilter fmasterId = new QFilter("masterid", "in", masterId);
			// 取本年利润科目分配日期对应当前版本数据
			Date curPeriodEndDate = getCurPeriodEndDate();
			logger.info("curPeriodEndDate: {}", curPeriodEndDate);
			// Keeps the version with startdate < period end <= enddate; without a period end date
			// any version of the master in scope can match, and the first row returned wins.
			if (curPeriodEndDate != null) {
				fmasterId.and(new QFilter("startdate", "<", curPeriodEndDate));
				fmasterId.and(new QFilter("enddate", ">=", curPeriodEndDate));
			}

			// 数量核算维度，获取本年利润科目计量单位组
			DataSet acctSet = QueryServiceHelper.queryDataSet(getClass().getName(),
					"bd_accountview",
					"masterid,id,isqty,measureunitgroup,measureunit,number",
					new QFilter[]{ bdFilter, fmasterId }, null);

			boolean isqty = true;
			long unitGroupId = 0;
			long unitId = 0;
			if (acctSet.hasNext()) {
				Row row = acctSet.next();
				yearProfitAcct = row.getLong("id");

				yearProfitAcctNumber = row.getString("number");

				// 核算维度
				isqty = row.getBoolean("isqty");

				// 组
				unitGroupId = row.getLong("measureunitgroup");
				// 本年利润科目未限定计量单位时为0
				unitId = row.getLong("measureunit");

				acctSet.close();
			}

			// 保护码值
			if (yearProfitAcct <= 0) {
				// Raised when no version of the account is found for this org and period.
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u672c\u5e74\u5229\u6da6\u79d1\u76ee\u3002", "TransPLProgramInfo_0", "fi-gl-opplugin", new Object[0]));
			}

			logger.info("yearProfitAcct: {}", yearProfitAcct);

			// 数量核算维度
			if (isqty) {
				List<QFilter> qFilters = new ArrayList<>();

				// 当未限定本年利润科目指定计量单位时，取计量单位组单位
				if (unitGroupId != 0) {
					QFilter fgroupId = new QFilter("group", "=", unitGroupId);
					qFilters.add(fgroupId);

					// 当本年利润科目限定计量单位时，获取该计量单位
					if (unitId != 0) {
						QFilter fId = new QFilter("id", "=", unitId);
						qFilters.add(fId);
					}
				}

				DataSet unitSet = QueryServiceHelper.queryDataSet(getClass().getName(),
						"bd_measureunits", "id", qFilters.toArray(new QFilter[0]), null);

				for (Row row : unitSet) {
					plUnitIdSet.add(row.getLong("id"));
				}

				if (DebugTrace.enable()) {
					logger.info("plUnitIdSet: {}", plUnitIdSet);
				}
			}
		}

		return yearProfitAcct;
	}


	public Set<Long> getPLUnitSet(){

		// Resolving the account is what fills plUnitIdSet, so it runs first if needed.
		if (this.yearProfitAcct <= 0) {
			getYearProfitAcct();
		}
		return this.plUnitIdSet;
	}


	public boolean isContainPLUnit(long unitId) {
		if (this.yearProfitAcct <= 0) {
			getYearProfitAcct();
		}
		return plUnitIdSet.contains(unitId);
	}

	public Set<Long> getYearProfitAcctCurrencyIds() {
		// An empty set means not loaded; "descurrency" fills it from the currency entries, and
		// "allcurrency" returns null instead of a set. Any other value returns the empty set,
		// which is reloaded on the next call.
		if(currencySet != null && currencySet.isEmpty()) {
			DynamicObject yearCurrencys = BusinessDataServiceHelper.loadSingleFromCache(getYearProfitAcct(), "bd_accountview");

			String acctcurrency = yearCurrencys.getString("acctcurrency");

			if("descurrency".equals(acctcurrency)) {
				DynamicObjectCollection currencyColl = yearCurrencys.getDynamicObjectCollection("currencyentry");
				currencyColl.forEach(v -> { currencySet.add(v.getDynamicObject("currency").getLong("id"));});
			} else if("allcurrency".equals(acctcurrency)) {
				return null;
			}

			logger.info("getYearProfitAcctCurrencyIds, acctcurrency: {}, currencySet: {}", acctcurrency, currencySet);
		}
		return currencySet;
	}



	public long getVoucherTypeId() {
		return getDataEntity().getDynamicObject("vouchertypeid").getLong("id");
	}


	public String getVoucherDesc() {
		String eDesc = this.getDataEntity().getString(FieldKey_EDesc);

		// A blank scheme description falls back to a localized default text.
		return StringUtils.isNotBlank(eDesc) ? eDesc
				: ResManager.loadKDString("\u7ed3\u8f6c\u635f\u76ca", "TransPLProgramInfo_1", "fi-gl-opplugin", new Object[0]);
	}

	/**
	 * 年度利润 按原始币种 or 按基本币种
	 */
	public boolean isYearProfitByOriginal(){
		return true;
	}

	/**
	 * 是否按币别勾选
	 */
	public boolean isTransByBaseCurrency(){
		return getDataEntity().getBoolean("basetrans");
	}

	/**
	 * 是否选择按项目结转
	 */
	public boolean isByPl(){
		return getDataEntity().getBoolean("chkbypl");
	}

	/**
	 * 获取所有停用科目的id
	 */
	public Set<Long> getNotEnableAccount(){
		if(null == notEnableAccount){
			Set<Long> idSet = new HashSet<>(8);
			AccountBookInfo accountBookInfo = this.getAccountBookInfo();
			// Collects the ids of accounts in the book's org whose enable value is "0"; the result
			// is cached after the first query.
			QFilter orgqf = new QFilter("org", "=", accountBookInfo.getOrgId());
			QFilter enableqf = new QFilter("enable", "=", "0");

			try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "bd_accountview", "id", new QFilter[]{orgqf, enableqf}, null)) {
				while (dataSet.hasNext()){
					idSet.add(dataSet.next().getLong("id"));
				}
			}
			notEnableAccount = idSet;
		}
		return notEnableAccount;
	}


	/**
	 * 获取本年利润科目number
	 */
	public String getYearProfitAcctNumber(){
		// Empty until getYearProfitAcct has resolved the account.
		return this.yearProfitAcctNumber;
	}

	/**
	 * 获取是否是余额方向
	 */
	public boolean isTransPLByBalanceDirection(){
		return this.transPLByBalanceDirection;
	}

	/**
	 * 获取本年利润科目BasedataUsedFlexProperties信息 (Map<Long,String>)
	 */
	public HashMap<Long, String> getYearProfitAcctBasedataUsedFlexProperties() {
		// Computed once from the resolved year-profit account and then reused.
		if(null == flexMap){
			flexMap = getBasedataUsedFlexProperties(getYearProfitAcct());
		}
		return flexMap;
	}

	/**
	 * 获取科目的BasedataUsedFlexProperties信息 (Map<Long,String>)
	 */
	private HashMap<Long, String> getBasedataUsedFlexProperties(Long accountId) {
		HashMap<Long, String> dataMap = new HashMap<>();
		// Rejects a null or 0 id before loading the account.
		if (accountId == null || accountId == 0) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("\u5f53\u524d\u65b9\u6848\u5229\u6da6\u79d1\u76ee\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e", "TransPLProgramsGenVchOperateService_5", "fi-gl-opplugin", new Object[0]));
		}
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
		DynamicObjectCollection checkitementry = dy.getDynamicObjectCollection("checkitementry");

		for (DynamicObject dynamicObject : checkitementry) {
			// Key is the assist item id and value is its flexfield name; for a repeated item the
			// later entry overwrites the earlier one.
			dataMap.put(dynamicObject.getLong("asstactitem_id"), dynamicObject.getDynamicObject("asstactitem").getString("flexfield"));
		}
		return dataMap;
	}

	public Map<String, Set<Long>> getComAssistMap() {
		return comAssistMap;
	}

	public void setComAssistMap(Map<String, Set<Long>> comAssistMap) {
		this.comAssistMap = comAssistMap;
	}

	public List<QFilter> getComAssistFilters() {
		List<QFilter> comAssistFilters = new ArrayList<>(8);
		for(Map.Entry<String, Set<Long>> comAssistEntry : comAssistMap.entrySet()) {
			// Each non-empty entry becomes an "in" filter that uses the comassist field key as the
			// property name.
			if(CollectionUtils.isNotEmpty(comAssistEntry.getValue())) {
				comAssistFilters.add(new QFilter(comAssistEntry.getKey(), "in", comAssistEntry.getValue()));
			}
		}
		return comAssistFilters;
	}

	public int getComAssistCount() {
		return this.comAssistCount;
	}
	
	
}
