/*
 * Builds the settings for one exchange-adjustment scheme run and fetches the foreign-currency
 * balances it must revalue. The constructor reads the scheme record in a fixed order: voucher date
 * and period, the profit account, the chosen accounts and currencies, rate flags and the rate
 * table, the optional separate loss account, the adjust style, then the rate map and common-assist
 * filters. The order matters because later steps read fields set by earlier ones; getRateDate
 * needs periodDyn and adjustStyle before initCurrencyToRate runs. getBalance turns the account,
 * currency and assist settings into balance queries for the current period and merges their rows.
 * Loss-side getters fall back to the profit side when profit and loss are not split.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.model.schema.AdjustRateSchema;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * Every field except lossVoucherInfo is filled during construction; lossVoucherInfo is created on
 * first request, and currency2rate is a live map that callers can read.
 */
public class AdjustSchemeInfo extends AbstractFinalProcessSchemeInfo {

	private static final Log log = LogFactory.getLog(AdjustSchemeInfo.class);

	/**
	 * Used only to get the full field name of the profit and loss account direction setting.
	 */
	private final AdjustRateSchema schema = new AdjustRateSchema();

	private DynamicObject periodDyn;
	private Date bizDate;
	/**
	 * Totals for the profit side; the loss-side totals exist only when profit and loss are split.
	 */
	private DimensionSumBalacneInfo sumByCurrencyProfitBalance;
	private DimensionSumBalacneInfo sumByCurrencyLossBalance;
	private VoucherInfo lossVoucherInfo;
	private boolean isSplitProfitAndLoss;
	private boolean isSetAccount;
	private List<Long> accounts;
	private List<String> accountNumbers;
	private boolean isSetCurrency;
	private List<Long> currencys;
	private boolean isSetRate;
	private boolean isNoNegative;
	private boolean isReverse;
	/**
	 * Keyed by currency id; filled from the rate table at the rate date, then overwritten with
	 * scheme-entered rates when isSetRate is true.
	 */
	private Map<Long, ExchangeRate> currency2rate;
	private Long exrateTableId;
	private Long profitAccountId;
	private Long lossAccountId;
	private String profitAccountCurrencyType;
	private List<Long> profitAccountCurrencyIds;
	private String lossAccountCurrencyType;
	private List<Long> lossAccountCurrencyIds;
	private Long profitAssgrpId;
	private Long lossAssgrpId;
	private List<String> profitAccountFlexs;
	private List<String> lossAccountFlexs;
	//调汇方式：2-指定汇率 3-指定日期汇率
	private int adjustStyle;
	private String VOUCHERDATETYPE = "voucherdatetype";
	private String pageId;
	/**
	 * Keys are scheme field names that start with "comassist"; only fields with at least one
	 * selected id are kept, and each becomes an "in" filter on every balance query.
	 */
	private Map<String, Set<Long>> comAssistIdsMap;
	//公共辅助项维度数量
	private int comAssistCount;
	// 非末级科目编码及其末级科目编码，例：{"1002":{1002.01.01, 1002.01.02}，...}
	private Map<String, Set<String>> leafAcctNumberMap;

	public AdjustSchemeInfo(DynamicObject schemeDyn, OperateOption option) {
		super(schemeDyn, FinalProcessCommonFieldKey.ADJUST, option);
		// 获取“生成凭证日期”（bizDate in gl_voucher）
		String dateType = getDataEntity().getString(VOUCHERDATETYPE);
		String curDateType = "2";
		Date curDate = super.getCurDate();
		// 获取凭证日期所在期间
		DynamicObject curDatePeriodDyn = GLUtil.getPeriodByDate(curDate, getAccountBookInfo().getPeriodTypeId());
		// 生成凭证日期为当前日期且当前日期在当前期间内时取当前日期，否则取当前期间结束日期
		if (curDateType.equals(dateType) && Objects.equals(curDatePeriodDyn.getLong("id"), super.getCurPeriodDyn().getLong("id"))) {
			this.bizDate = curDate;
			this.periodDyn = curDatePeriodDyn;
		} else {
			this.periodDyn = super.getCurPeriodDyn();
			this.bizDate = super.getCurPeriodEndDate();
		}
		// Reached with a null period only through the else branch, where the period comes from the
		// parent class.
		if (this.periodDyn == null) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString(
							"生成凭证日期所对应的期间不存在", "AdjustSchemeInfo_0",
							"fi-gl-opplugin", new Object[0]));
		}
		sumByCurrencyProfitBalance = new DimensionSumBalacneInfo();
		this.isSplitProfitAndLoss = super.getDataEntity().getBoolean("bypl");
		String plAccNum = getDataEntity().getDynamicObject("placcountid").getString("number");
		// Looks the scheme's account up by number in this book's account table for the current
		// period; 0 means the number has no account there, so construction stops.
		long plAccIdOnPeriod = AccountUtils.getAccountOnBookAndPeriod(this.getAccountBookInfo(), getCurPeriodId(),
				plAccNum, true);
		if (plAccIdOnPeriod != 0L) {
			profitAccountId = plAccIdOnPeriod;
		} else {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString(
					"方案的汇兑损益科目不存在,可能存在个性化", "AdjustSchemeInfo_1", "fi-gl-opplugin", new Object[0]));
		}
		// The id stored on the scheme is the one kept; the lookup above only proves the account
		// exists for this period.
		profitAccountId = super.getDataEntity().getLong("placcountid_id");
		isSetAccount = "2".equals(super.getDataEntity().getString("setaccountgroup"));
		if (this.isSetAccount) {
			// accounts and accountNumbers come only from checked entries, but the leaf-number map
			// below is built from every non-leaf entry, checked or not.
			accounts = this.getAccountEntries().stream().filter(x -> x.getBoolean("loccheckbox"))
					.map(x -> x.getLong("accountid_id")).collect(Collectors.toList());
			accountNumbers = getAccountEntries().stream().filter(x -> x.getBoolean("loccheckbox"))
					.map(x -> x.getDynamicObject("accountid").getString("number")).collect(Collectors.toList());
			// 带出明细科目编码因子
			leafAcctNumberMap = getLeafAcctNumber(getAccountEntries().stream()
					.filter(x -> !x.getDynamicObject("accountid").getBoolean("isleaf"))
					.map(x -> x.getDynamicObject("accountid").getString("number")).collect(Collectors.toSet()));
			// 方案引用了上级科目，则获取该科目的所有末级科目编码
			Set<String> allLeafAcctNumSet = new HashSet<>(8);
			// Example: a checked "1002" entry that is not a leaf adds 1002.01.01 and 1002.01.02,
			// so accountNumbers holds the parent and both leaves.
			leafAcctNumberMap.values().forEach(allLeafAcctNumSet::addAll);
			accountNumbers.addAll(allLeafAcctNumSet);
		} else {
			accounts = Collections.emptyList();
			accountNumbers = Collections.emptyList();
		}
		DynamicObject org = schemeDyn.getDynamicObject("org");
		DynamicObject booksType = schemeDyn.getDynamicObject("bookstype");
		// Reads the book's base currency so it can be dropped from the chosen currencies; a
		// foreign balance in the base currency has nothing to revalue.
		DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
				new QFilter("org", "=", org.getPkValue()).and("bookstype", "=", booksType.getPkValue())
						.toArray());
		long baseCurrencyId = book.getLong("basecurrency");

		// 指定币别时，过滤掉账簿本位币
		isSetCurrency = "2".equals(super.getDataEntity().getString("setcuruencygroup"));
		if (this.isSetCurrency) {
			// Example: base currency id 1 and entries for currencies 1 and 7 give currencys = [7].
			currencys = this.getCurrencyEntries().stream()
					.filter(x -> x.getLong("loccurrency_id") != baseCurrencyId)
					.map(x -> x.getLong("loccurrency_id")).collect(Collectors.toList());
		} else {
			currencys = Collections.emptyList();
		}
		isSetRate = "2".equals(super.getDataEntity().getString("adjuststyle"));
		isNoNegative = super.getDataEntity().getBoolean("nonegative");
		isReverse = super.getDataEntity().getBoolean("bybalancereverse");
		this.exrateTableId = super.getDataEntity().getLong("exratetable_id");
		// A missing or zero rate table on the scheme falls back to the table from the parent
		// class.
		if (this.getExrateTableId() <= 0L) {
			this.exrateTableId = super.getExchangeTableId();
		}
		this.profitAssgrpId = super.getDataEntity().getLong("assgrp_id");
		parseProfitAccountInfo();
		// Without a split, lossAccountId, lossAssgrpId and the loss flex list stay unset, and
		// their getters return the profit-side values.
		if (this.isSplitProfitAndLoss()) {
			sumByCurrencyLossBalance = new DimensionSumBalacneInfo();
			this.lossAssgrpId = super.getDataEntity().getLong("lossassgrp_id");
			String lossAccNum = getDataEntity().getDynamicObject("lossaccount").getString("number");
			long lossAccId = AccountUtils.getAccountOnBookAndPeriod(this.getAccountBookInfo(), getCurPeriodId(),
					lossAccNum, true);
			if (lossAccId != 0L) {
				lossAccountId = lossAccId;
			} else {
				throw new GLException(GLErrorCode.common, ResManager.loadKDString(
						"方案的汇兑损失科目不存在,可能存在个性化", "AdjustSchemeInfo_2", "fi-gl-opplugin", new Object[0]));
			}
			parseLossAccountInfos();
		}
		// Must run before initCurrencyToRate, because getRateDate branches on adjustStyle; a
		// non-numeric value throws NumberFormatException.
		this.adjustStyle = Integer.parseInt(this.getDataEntity().getString("adjuststyle"));
		// An empty string is used when the caller passed no page id.
		this.pageId = option.containsVariable("pageId") ? option.getVariableValue("pageId") : "";
		initCurrencyToRate();
		initComAssist();
	}

	@Override
	public String getVoucherDesc() {
		return super.getDataEntity().getString("voucherdesc");
	}

	public Long getProfitAccountId() {
		return profitAccountId;
	}

	public Long getLossAccountId() {
		// Falls back to the profit account when no separate loss account was resolved, i.e. when
		// profit and loss are not split.
		if (lossAccountId != null && lossAccountId > 0L) {
			return lossAccountId;
		}
		return getProfitAccountId();
	}

	public String getAccountType(long accId) {
		// Returns the type code of the given account's account type from bd_accountview.
		DynamicObject accType = QueryServiceHelper.queryOne(
				"bd_accountview", "accounttype.accounttype",
				new QFilter("id", "=", accId).toArray());
		return accType.getString("accounttype.accounttype");
	}

	public String getPageId() {
		return pageId;
	}

	/**
	 * @return 汇兑损益科目核算币别设置
	 */
	public String getProfitAccountCurrencyType() {
		return profitAccountCurrencyType;
	}

	/**
	 * 
	 * @return 汇兑损益科目的核算币别，有值且核算币别为descurrency时有效
	 */
	public List<Long> getProfitAccountCurrencyIds() {
		return profitAccountCurrencyIds;
	}

	/**
	 * @return 汇兑损失科目核算币别设置
	 */
	public String getLossAccountCurrencyType() {
		return lossAccountCurrencyType;
	}

	/**
	 * 
	 * @return 汇兑损失科目的核算币别，有值且核算币别为descurrency时有效
	 */
	public List<Long> getLossAccountCurrencyIds() {
		return lossAccountCurrencyIds;
	}

	public DynamicObject getPeriodDyn() {
		return this.periodDyn;
	}

	@Override
	public Date getBizDate() {
		return bizDate;
	}

	/**
	 * When split, the loss voucher is a copy made once and reused, so loss entries do not go into
	 * the profit voucher; otherwise both sides share one voucher.
	 */
	public VoucherInfo getLossVoucherInfo() {
		if (isSplitProfitAndLoss()) {
			if (lossVoucherInfo == null) {
				lossVoucherInfo = super.getVoucherInfo().copy();
			}
			return lossVoucherInfo;
		}
		return super.getVoucherInfo();
	}

	public boolean isSetAccount() {
		return this.isSetAccount;
	}

	public final DynamicObjectCollection getAccountEntries() {
		return getDataEntity().getDynamicObjectCollection("accountentry");
	}

	public final DynamicObjectCollection getCurrencyEntries() {
		return getDataEntity().getDynamicObjectCollection("locentry");
	}

	public List<String> getAccountNumbers() {
		return this.accountNumbers;
	}

	public List<Long> getAccounts() {
		return this.accounts;
	}

	public List<Long> getCurrencys() {
		return this.currencys;
	}

	public boolean isSetRate() {
		return this.isSetRate;
	}

	public boolean isSetCurrency() {
		return this.isSetCurrency;
	}

	public boolean isNoNegative() {
		return this.isNoNegative;
	}

	public boolean isReverse() {
		return this.isReverse;
	}

	public Map<Long, ExchangeRate> getCurrency2rate() {
		return this.currency2rate;
	}

	public final Long getExrateTableId() {
		return this.exrateTableId;
	}

	public DimensionSumBalacneInfo getSumByCurrencyProfitBalance() {
		return sumByCurrencyProfitBalance;
	}

	public int getComAssistCount() {
		return comAssistCount;
	}

	/**
	 * @return 汇兑损益科目在凭证中的记账方向
	 */
	public RecordDirection getPLAccountRecordDirection() {
		// Converts the stored direction code of the profit and loss account into a
		// RecordDirection.
		String direction = super.getDataEntity().getString(schema.plAccountDirectionCtrl.toFullName());
		return RecordDirection.of(direction);
	}

	public DimensionSumBalacneInfo getSumByCurrencyLossBalance() {
		if (isSplitProfitAndLoss()) {
			return sumByCurrencyLossBalance;
		}
		return getSumByCurrencyProfitBalance();
	}

	public final boolean isSplitProfitAndLoss() {
		return this.isSplitProfitAndLoss;
	}

	public Long getProfitAssgrpId() {
		return this.profitAssgrpId;
	}

	public Long getLossAssgrpId() {
		if (isSplitProfitAndLoss()) {
			return this.lossAssgrpId;
		}
		return getProfitAssgrpId();
	}

	public List<String> getLossAccountFlexs() {
		if (isSplitProfitAndLoss()) {
			return lossAccountFlexs;
		}
		return getProfitAccountFlexs();
	}

	public List<String> getProfitAccountFlexs() {
		return profitAccountFlexs;
	}

	/**
	 * 
	 * @param currencyId
	 *            凭证核算币
	 * @return 汇兑损益科目所配置的核算币别是否包含当前凭证的核算币别
	 */
	public boolean existsCurrencyIdInProfitAccountCurrencyIds(Long currencyId) {
		// "allcurrency" accepts any currency, "nocurrency" accepts none, and any other setting
		// checks the list read by parseProfitAccountInfo, which is filled for "descurrency".
		if ("allcurrency".equals(getProfitAccountCurrencyType())) {
			return true;
		} else if ("nocurrency".equals(getProfitAccountCurrencyType())) {
			return false;
		} else {
			return getProfitAccountCurrencyIds().contains(currencyId);
		}
	}

	/**
	 * 
	 * @param currencyId
	 *            凭证核算币
	 * @return 汇兑损失科目所配置的核算币别是否包含当前凭证的核算币别
	 */
	public boolean existsCurrencyIdInLossAccountCurrencyIds(Long currencyId) {
		// Applies the same three-way rule to the loss account when split; otherwise the profit
		// account's rule decides.
		if (this.isSplitProfitAndLoss()) {
			if ("allcurrency".equals(getLossAccountCurrencyType())) {
				return true;
			} else if ("nocurrency".equals(getLossAccountCurrencyType())) {
				return false;
			} else {
				return getLossAccountCurrencyIds().contains(currencyId);
			}
		} else {
			return existsCurrencyIdInProfitAccountCurrencyIds(currencyId);
		}
	}

	/**
	 * Returns null when no query runs, for example when accounts are specified but the scheme has
	 * no account entries.
	 */
	public DataSet getBalance() {
		DataSet result = null;
		Set<String> setAcctNumsNotSetAsst = new HashSet<>(10);
		DynamicObjectCollection accountEntries = this.getAccountEntries();
		List<Tuple2<String, DataSet>> pk2assgrpSet = new ArrayList<>(accountEntries.size());
		// 按科目设置的情况
		if (this.isSetAccount()) {
			// 创建要查询的科目，并把按科目设置了辅助核算并且有维度过滤的科目辅助核算维度筛选放到另一个地方
			for (DynamicObject accountEntry : accountEntries) {
				String accountNumber = accountEntry.getDynamicObject("accountid").getString("number");
				// Assist accounts that have a dimension filter get their own query, inner-joined
				// to their filter rows; all other accounts share one combined query.
				if (accountEntry.getBoolean("accountid.isassist")) {
					// 获取核算维度
					DynamicObjectCollection assgrpEntries =
							accountEntry.getDynamicObjectCollection("assgrpentry");
					DataSet assgrpDataSet = this.getAssgrpDataSet(assgrpEntries);
					if (assgrpDataSet != null) {
						pk2assgrpSet.add(new Tuple2<>(accountNumber, assgrpDataSet));
					} else {
						// 辅助核算科目未设置核算维度过滤时，按非辅助核算科目查询
						setAcctNumsNotSetAsst.add(accountNumber);
					}
				} else {
					setAcctNumsNotSetAsst.add(accountNumber);
				}
			}

			// One query covers every account without an assist filter, with parent numbers
			// expanded to their leaves in buildQueryParam.
			if (setAcctNumsNotSetAsst.size() > 0) {
				if (DebugTrace.enable()) {
					log.info("AdjustSchemeInfo_getBanlance_setAcctNumsNotSetAsst:{}",
							String.join(",", setAcctNumsNotSetAsst));
				}
				QueryParam queryParam = this.buildQueryParam(setAcctNumsNotSetAsst);
				result = this.getBalanceByQueryParam(queryParam, null);
			}

			Set<String> accountNumberSingleSet = new HashSet<>(1);
			if (pk2assgrpSet.size() > 0) {
				for (Tuple2<String, DataSet> numberAssgrp : pk2assgrpSet) {
					// The one-element set is reused and cleared each pass, so each query covers
					// exactly one account and its leaves.
					accountNumberSingleSet.clear();
					accountNumberSingleSet.add(numberAssgrp.t1);
					QueryParam param = this.buildQueryParam(accountNumberSingleSet);
					DataSet balanceDs =
							this.getBalanceByQueryParam(param, numberAssgrp.t2);
					if (result == null) {
						result = balanceDs;
					} else {
						// Rows from each per-account query are appended to the running result.
						result = result.union(balanceDs);
					}
				}
			}
		} else {
			// 否则，不按科目设置所有科目
			QueryParam queryParam = this.buildQueryParam(null);
			result = this.getBalanceByQueryParam(queryParam, null);
		}
		if (result != null) {
			// Keeps only balances whose sign matches the account's normal side: debit accounts
			// ('1') with a positive local end balance and credit accounts ('-1') with a negative
			// one; a credit account with endlocal 50 is dropped.
			if (isNoNegative()) {
				result = result
						.filter("endlocal > 0 and acctdc == '1' or endlocal < 0 and acctdc == '-1'");
			}
			// 按全部字段分组，合并重复行
			return result.groupBy(result.getRowMeta().getFieldNames()).finish();
		} else {
			return result;
		}
	}

	/**
	 * Returns null when FinalProcessAssgrp.create gives no filter; otherwise a dataset whose "hg"
	 * field is the join key used in getBalanceByQueryParam.
	 */
	private DataSet getAssgrpDataSet(DynamicObjectCollection assgrpEntries) {
		FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp.create(assgrpEntries);
		return finalProcessAssgrp == null ? null : finalProcessAssgrp.getHgIdSet();
	}

	// @formatter:off
	private static final String[] SELECT_FIELDS = {
			"account.id accountid",
			"measureunit",
			"account.number acctnumber",
			"account.dc acctdc",
			"account",
			"account.isqty acctisqty",
			"endfor",
			"endlocal",
			"currency",
			"assgrp"
	};
	/**
	 * Names match SELECT_FIELDS position by position, as the aliases or plain field names the
	 * balance query returns.
	 */
	private static final String[] OUTPUT_FIELDS = {
			"accountid",
			"measureunit",
			"acctnumber",
			"acctdc",
			"account",
			"acctisqty",
			"endfor",
			"endlocal",
			"currency",
			"assgrp"
	};
	// @formatter:on

	private DataSet getBalanceByQueryParam(QueryParam queryParam, DataSet assgrpDs) {

		AccountBookInfo accountBookInfo = super.getAccountBookInfo();
		long orgId = accountBookInfo.getOrgId();
		long bookStypeId = accountBookInfo.getBookTypeId();
		long periodId = getCurPeriodId();
		// 科目表id就是以此期间取的
		long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookStypeId, periodId);

		// Only non-zero balances of leaf accounts are returned, so parent accounts never add
		// rolled-up duplicates.
		queryParam.setZeroBalNoDisplay(true);
		queryParam.setOnlyLeafAcctBal(true);
		List<QFilter> customFilters = queryParam.getCustomFilter() != null
				? queryParam.getCustomFilter()
				: new ArrayList<>(8);

		// Each common-assist field adds its own "in" filter to any filters already on the query.
		for (Map.Entry<String, Set<Long>> comAssistIdsEntry : comAssistIdsMap.entrySet()) {
			String comAssistField = comAssistIdsEntry.getKey();
			customFilters.add(new QFilter(comAssistField, "in", comAssistIdsEntry.getValue()));
		}

		StringBuilder selectFields = new StringBuilder(String.join(",", SELECT_FIELDS));
		StringBuilder outputFields = new StringBuilder(String.join(",", OUTPUT_FIELDS));
		// Common-assist fields 1 to comAssistCount are added to both lists, so select and output
		// stay aligned.
		for (int index = 0; index < comAssistCount; index++) {
			// 追加公共辅助项字段
			selectFields.append(", ").append(CommonAssistUtil.getComassistField(index + 1));
			outputFields.append(", ").append(CommonAssistUtil.getComassistField(index + 1));
		}

		queryParam.setCustomFilter(customFilters);
		if (DebugTrace.enable()) {
			log.info("getBalanceByQueryParam, \nqueryParam: {} \nassgrpDs: {}", queryParam,
					null == assgrpDs ? "null" : DataSetHelper.printDataSet(assgrpDs, 10));
		}
		// The period range runs from the current period to itself, so only that period's end
		// balances come back.
		DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selectFields.toString(),
				new Long[]{orgId}, bookStypeId, accountTableId, periodId, periodId, queryParam);
		if (DebugTrace.enable()) {
			log.info("getBalanceByQueryParam, \nbalanceDs.isEmpty: {}\nbalanceDs: {}",
					null == balanceDs ? "null" : balanceDs.copy().isEmpty(),
					DataSetHelper.printDataSet(balanceDs, 10));
		}
		// A null result is passed back so getBalance can treat this query as empty.
		if (null == balanceDs) {
			return null;
		}
		// Narrows the result to the output fields, dropping any other columns the executor
		// returned.
		balanceDs = balanceDs.select(outputFields.toString().split(","));
		if (assgrpDs != null) {
			// An inner join keeps only balance rows whose assgrp id is in the account's
			// dimension-filter set.
			balanceDs = balanceDs.join(assgrpDs, JoinType.INNER).on("assgrp", "hg")
					.select(outputFields.toString().split(",")).finish();
		}
		return balanceDs;
	}

	private QueryParam buildQueryParam(Set<String> accountNumbers) {
		QueryParam queryParam = new QueryParam();
		// The "1" flag limits every query to accounts that take part in currency adjustment.
		QFilter accountFilter = new QFilter("ischangecurrency", "=", "1");
		if (this.isSetAccount()) {
			// Expands each requested number through the leaf map; numbers absent from the map are
			// used as they are. Example: {"1002", "1122"} becomes {1002.01.01, 1002.01.02, 1122}
			// when only 1002 has leaves.
			if (accountNumbers != null && accountNumbers.size() > 0) {
				Set<String> allLeafAccountNumSet = new HashSet<>(8);
				for (String accountNum : accountNumbers) {
					allLeafAccountNumSet.addAll(
							leafAcctNumberMap.getOrDefault(accountNum, Collections.singleton(accountNum)));
				}
				accountFilter.and(new QFilter("number", "in", allLeafAccountNumSet));
			} else {
				// A null or empty set falls back to the full accountNumbers list, which already
				// holds the expanded leaves.
				accountFilter.and(new QFilter("number", "in", this.getAccountNumbers()));
			}
		} else {
			// With no accounts specified, the filter selects by account type, passing whether the
			// profit account's type is not a budget type.
			accountFilter.and(AccountUtils.getAccTypeFilter(this.getAccountTableId(),
					!AccountType.isBudGetType(getAccountType(getProfitAccountId()))));
		}
		// 加过滤条件，只查币别调整=是的数据
		QFBuilder filter = AccountUtils.getAccountFilter(this.getOrgId(),
				this.getAccountTableId(), this.getCurPeriodId(), true, accountFilter);
		// All filters from the builder are joined with "and"; an empty filter list would make
		// get() throw.
		queryParam.setAccountFilter(filter.toList().stream().reduce((x, y) -> x.and(y)).get());
		if (this.isSetCurrency()) {
			// The currency restriction is applied only when currencies are specified; otherwise
			// all currencies are queried.
			queryParam.setCurrencyIds(getCurrencys().toArray(new Long[0]));
		}
		if (DebugTrace.enable()) {
			log.info("AdjustSchemeInfo_getBanlance_buildQueryParam:{}", queryParam.toString());
		}
		return queryParam;
	}

	public Date getRateDate() {
		// Style 3 takes the rate date from the scheme's month and day choices; every other style
		// uses the voucher biz date.
		int assignedDateRateStyle = 3;
		if (assignedDateRateStyle == this.adjustStyle) {
			String curMonthTag = "1";
			String firstDayTag = "1";
			// Example: ratemonthbtngrp "1" and date "1" give the current period's begin date; any
			// other month value with date "1" gives the next period's begin date.
			boolean isCurMonth = getDataEntity().getString("ratemonthbtngrp").equals(curMonthTag);
			boolean isFirstDay = getDataEntity().getString("date").equals(firstDayTag);
			DynamicObject periodDyn = getPeriodDyn();
			Date assignedDate = null;
			String beginDate = "beginDate";
			String endDate = "endDate";
			if (isCurMonth) {
				if (isFirstDay) {
					assignedDate = (Date) periodDyn.get(beginDate);
				} else {
					assignedDate = (Date) periodDyn.get(endDate);
				}
			} else {
				// The next period is needed only when the scheme asks for next month; if it does
				// not exist, the run stops with an error.
				DynamicObject nextPeriodDyn = GLUtil.getNextPeriod(periodDyn.get("id"), false);
				if (nextPeriodDyn == null) {
					throw new GLException(GLErrorCode.common,
							ResManager.loadKDString("当前方案所指定下一期的汇率日期不存在,请修改方案后重试。",
									"AdjustSchemeInfo_3", "fi-gl-opplugin", new Object[0]));
				}
				if (isFirstDay) {
					assignedDate = (Date) nextPeriodDyn.get(beginDate);
				} else {
					assignedDate = (Date) nextPeriodDyn.get(endDate);
				}
			}
			return assignedDate;

		} else {
			return getBizDate();
		}
	}

	private void parseProfitAccountInfo() {
		// Reads the profit account from the cache. The currency id list is set only for
		// "nocurrency" (empty) and "descurrency" (the account's currency entries); the flex fields
		// are the assist items' flex field names, or empty for a non-assist account.
		DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(
				"bd_accountview", new QFilter("id", "=", getProfitAccountId()).toArray());
		profitAccountCurrencyType = accountDyn.getString("acctcurrency");
		if ("nocurrency".equals(getProfitAccountCurrencyType())) {
			profitAccountCurrencyIds = Collections.emptyList();
		} else if ("descurrency".equals(getProfitAccountCurrencyType())) {
			profitAccountCurrencyIds = accountDyn.getDynamicObjectCollection("currencyentry")
					.stream().map(x -> x.getLong("currency.id")).collect(Collectors.toList());
		}
		boolean isAssist = accountDyn.getBoolean("isassist");
		if (isAssist) {
			profitAccountFlexs = accountDyn.getDynamicObjectCollection("checkitementry").stream()
					.map(x -> x.getString("asstactitem.flexfield")).collect(Collectors.toList());
		} else {
			profitAccountFlexs = Collections.emptyList();
		}
	}

	private void parseLossAccountInfos() {
		// Mirrors parseProfitAccountInfo for the loss account and relies on lossAccountId having
		// been set just before the call.
		DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(
				"bd_accountview", new QFilter("id", "=", getLossAccountId()).toArray());
		lossAccountCurrencyType = accountDyn.getString("acctcurrency");
		if ("nocurrency".equals(getLossAccountCurrencyType())) {
			lossAccountCurrencyIds = Collections.emptyList();
		} else if ("descurrency".equals(getLossAccountCurrencyType())) {
			lossAccountCurrencyIds = accountDyn.getDynamicObjectCollection("currencyentry").stream()
					.map(x -> x.getLong("currency.id")).collect(Collectors.toList());
		}
		boolean isAssist = accountDyn.getBoolean("isassist");
		if (isAssist) {
			lossAccountFlexs = accountDyn.getDynamicObjectCollection("checkitementry").stream()
					.map(x -> x.getString("asstactitem.flexfield")).collect(Collectors.toList());
		} else {
			lossAccountFlexs = Collections.emptyList();
		}
	}

	private void initCurrencyToRate() {
		// Passing null fetches rates for all currencies against the base currency at the rate
		// date; scheme-entered rates then replace some entries.
		this.currency2rate = RateServiceHelper.batchGetExchangeRate(null, this.getBaseCurrencyId(),
				this.getExrateTableId(), this.getRateDate());
		this.getAppointExchangeRate();
	}

	/**
	 * 处理指定汇率
	 */
	private void getAppointExchangeRate() {
		// For each currency entry that has a rate, builds an ExchangeRate set as direct or
		// indirect according to the rate type between that currency and the base currency at the
		// rate date.
		if (this.isSetRate()) {
			this.getCurrencyEntries().forEach(x -> {
				long currencyId = x.getLong("loccurrency_id");
				ExchangeRate curTimeRate = this.currency2rate.get(currencyId);
				// The entered rate takes the scale of the fetched rate, or 8 when none was
				// fetched; example: fetched 7.12345678 (scale 8) and entered 7.1 store 7.10000000,
				// rounded half up.
				int scale = 8;
				if (curTimeRate != null) {
					scale = curTimeRate.getValue().scale();
				}
				BigDecimal rate = x.getBigDecimal("rate");
				if (rate != null) {
					Long baseCurrencyId = this.getBaseCurrencyId();
					Date rateDate = this.getRateDate();
					RateType rateType =
							RateServiceHelper.getRateType(currencyId, baseCurrencyId, rateDate);
					ExchangeRate exchangeRate = new ExchangeRate();
					exchangeRate.setRateType(rateType);
					switch (rateType) {
						case DIRECT_RATE:
							exchangeRate.setDirectRate(rate.setScale(scale, RoundingMode.HALF_UP));
							break;
						default:
							exchangeRate.setIndirectRate(rate.setScale(scale, RoundingMode.HALF_UP));
							break;
					}
					// Replaces any fetched rate for this currency, so the entered rate wins.
					this.currency2rate.put(currencyId, exchangeRate);
				}
			});
		}
	}

	/**
	 * 初始化公共辅助项维度
	 */
	private void initComAssist() {
		comAssistIdsMap = new HashMap<>(8);
		DynamicObject schemaDyo = this.getDataEntity();
		// Finds every scheme field whose key starts with "comassist" and reads each as a
		// collection of base-data ids.
		Set<String> comAssistKeySet = ((BillEntityType) schemaDyo.getDynamicObjectType()).getAllFields()
				.keySet().stream()
				.filter(key -> key.startsWith("comassist")).collect(Collectors.toSet());
		for (String comAssistKey : comAssistKeySet) {
			DynamicObjectCollection comAssistDycSet =
					schemaDyo.getDynamicObjectCollection(comAssistKey);
			Set<Long> comAssistIdSet = comAssistDycSet.stream()
					.map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
				comAssistIdsMap.put(comAssistKey, comAssistIdSet);
			}
		}
		// comAssistCount is the number of common assists defined for the book's account table, or
		// 0 when there is no table or it defines none; it sets how many common-assist fields the
		// balance query selects.
		ComAssistTable comAssistTable = ComAssistTable.get(this.getAccountBookInfo().getAccountTableId());
		if (comAssistTable != null && CollectionUtils.isNotEmpty(comAssistTable.getCommonAssists())) {
			this.comAssistCount = comAssistTable.getCommonAssists().size();
		} else {
			this.comAssistCount = 0;
		}
	}

	/**
	 * 获取对应科目的所有末级科目编码
	 *
	 * @param acctNumberSet 指定的科目编码集合
	 * @return <科目编码, 其末级科目编码，例：{"1002":{1002.01.01, 1002.01.02}，...}>
	 */
	private Map<String, Set<String>> getLeafAcctNumber(Set<String> acctNumberSet) {
		// 查询条件，要搜索的明细科目:启用日期<=期间结束日期<=禁用日期，且币别调整=是
		List<QFilter> customFilterList = new ArrayList<>(3);
		customFilterList.add(new QFilter("startdate", "<=", getCurPeriodEndDate()));
		customFilterList.add(new QFilter("enddate", ">=", getCurPeriodEndDate()));
		customFilterList.add(new QFilter("ischangecurrency", "=", "1"));

		// buildQueryParam reads this map with getOrDefault, so any requested number missing from
		// the returned map is queried as itself.
		return AccountUtils.getLeafAcctNumByNum(getOrgId(), getAccountTableId(), acctNumberSet, customFilterList);
	}

}
