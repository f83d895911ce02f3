/*
 * Holds the per-thread state of one subledger export query: the filter, the selected org ids, the
 * enabled column managers, the worker chain and lookup caches that fill on first use. open binds a
 * new context to the calling thread, and rows and helpers reach it through getCurrent, so rows
 * must be built on the thread that opened it. The enabled column managers set the row layout and
 * the order dimensions, and the worker list sets the processing chain. Period bounds, account
 * data, org names and book start periods are loaded once and then reused, and close releases the
 * row storage that all rows share.
 */
package kd.fi.gl.report.subledger.export;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.subledger.AccountLevelTransfer;
import kd.fi.gl.report.subledger.export.cms.BaseColumnManager;
import kd.fi.gl.report.subledger.export.cms.ComAssistColumnManager;
import kd.fi.gl.report.subledger.export.cms.CusVoucherSettingColumn;
import kd.fi.gl.report.subledger.export.cms.ForeignCurrencyColumn;
import kd.fi.gl.report.subledger.export.cms.MeasureUnitColumnManager;
import kd.fi.gl.report.subledger.export.cms.OpColumnManager;
import kd.fi.gl.report.subledger.export.cms.ReportCurrencyColumn;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.report.subledger.export.worker.AbstractWorker;
import kd.fi.gl.report.subledger.export.worker.BalanceAccumulator;
import kd.fi.gl.report.subledger.export.worker.BeginBalanceWorker;
import kd.fi.gl.report.subledger.export.worker.DailySummaryWorker;
import kd.fi.gl.report.subledger.export.worker.NoZeroAmountWorker;
import kd.fi.gl.report.subledger.export.worker.NoZeroSumAmountWorker;
import kd.fi.gl.report.subledger.export.worker.PeriodSummaryWorker;
import kd.fi.gl.report.subledger.export.worker.SimpleModifyWorker;
import kd.fi.gl.report.subledger.export.worker.YearBalanceSummaryWorker;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class SubLedgerQueryContext implements AutoCloseable {

  /**
   * Binds one context to each thread; open and setCurrent fill it and reset empties it, while
   * close leaves it untouched.
   */
  private static final ThreadLocal<SubLedgerQueryContext> current = new ThreadLocal<>();

  private final FilterInfo filterInfo;
  private final QueryStateChart stateChart;

  private List<SubLedgerColumnManager> cms;

  private List<ReportFieldSettingVo> cusFieldSettingVos;

  /**
   * The first org id also picks the account book whose exchange-rate table the rate cache uses.
   */
  private final Long[] orgIDs;

  public Long[] getOrgIDs() {
    return orgIDs;
  }

  public final TimerFactory.Timer timer = TimerFactory.getTimer(this.getClass());

  private RowMeta meta = null;

  private Date startDate;
  private Date endDate;

  /**
   * Zero means the bound is not resolved yet, so getStartPeriod and getEndPeriod call
   * setQueryPeriod while it stays 0; -1 means no period matched the chosen date.
   */
  private Long startPeriod = (long) 0;
  private Long endPeriod = (long) 0;
  private Map<Long, String> orgNameCache;
  /**
   * Each lookup cache loads only the listed fields by primary key and holds at most 3 entries (20
   * for periods), evicting older ones beyond that.
   */
  private final LoadingCache<Long, DynamicObject> currencyCache =
      getDyoLoadingCache("bd_currency", "amtprecision", 3);
  private final LoadingCache<Long, DynamicObject> unitCache =
      getDyoLoadingCache(
          "bd_measureunits", "precision, precisionaccount", 3);
  private final LoadingCache<Long, DynamicObject> vchTypeCache =
      getDyoLoadingCache("gl_vouchertype", "name", 3);
  private final LoadingCache<Long, DynamicObject> periodCache =
      getDyoLoadingCache(
          "bd_period", "begindate, enddate, periodnumber", 20);

  /** <org, <accountId, Tuple<number, name, dc>>. */
  private Map<Long, Map<Long, ThreeTuple<String, String, String>>> id2NumNameDcCache;

  /** <org, <fromAccountId, toAccountMasterId>>. */
  private Table<Long, Long, Long> accountId2MidTable;

  /** <org, <fromAccountMasterId, toAccountId>>. */
  private Table<Long, Long, Long> org2Mid2LevelId;

  /**
   * Keyed by local currency id, each entry is the rate from that currency to the filter's report
   * currency, taken from the first org's book rate table on the end date of the end period; at
   * most 16 currencies are kept.
   */
  public final LoadingCache<Long, ExchangeRate> rateCache =
      CacheBuilder.newBuilder()
          .maximumSize(16)
          .build(
              CacheLoader.from(
                  key -> {
                    ExchangeRate rate;
                    Long localCurrency = (Long) key;
                    rate =
                        RateServiceHelper.getExchangeRate(
                            localCurrency,
                            getFilterInfo().getLong("currencyrpt"),
                            AccSysUtil.getBookFromAccSys(getOrgIDs()[0], getBookType())
                                .getExrateTableId(),
                            getPeriodFromCache(getEndPeriod())
                                .getDate("enddate"));
                    // When the rate service has no rate, the default rate is cached instead, so a
                    // lookup never yields null.
                    if (rate == null) {
                      rate = RateServiceHelper.getDefaultOne();
                    }
                    return rate;
                  }));

  /** key: org id. */
  private Map<Long, Long> org2InitPeriodMap;

  /**
   * A single storage serves every SubLedgerRow built under this context; rows take their value
   * arrays from it.
   */
  private final RecyclableRowStorage rowStorage = new RecyclableRowStorage();

  private SubLedgerQueryContext(FilterInfo filterInfo, Long[] orgIDs) {
    this.filterInfo = filterInfo;
    stateChart = new QueryStateChart();
    this.orgIDs = orgIDs;
  }

  /**
   * Replaces any context the thread already holds, and returns the new one.
   */
  public static SubLedgerQueryContext open(FilterInfo filter, Long[] orgIDs) {
    current.set(new SubLedgerQueryContext(filter, orgIDs));
    return current.get();
  }

  public static void reset() {
    Optional.ofNullable(current).ifPresent(current -> current.set(null));
  }

  public static SubLedgerQueryContext getCurrent() {
    SubLedgerQueryContext context = current.get();
    // The assert only runs when assertions are enabled, so in other runs this may return null if
    // no context was opened.
    assert context != null;
    return context;
  }

  public static SubLedgerQueryContext setCurrent(SubLedgerQueryContext context) {
    current.set(context);
    return getCurrent();
  }

  public RowMeta getRowMeta() {
    // The layout is built once from the enabled column managers, in getCms order, by appending
    // each manager's fields into one list.
    meta =
        Optional.ofNullable(meta)
            .orElseGet(
                () -> {
                  List<Field> fields =
                      getCms()
                          .stream()
                          // 合并所有字段
                          .map(IColumnManager::getFields)
                          .reduce(
                              new LinkedList<>(),
                              (l1, l2) -> {
                                l1.addAll(l2);
                                return l1;
                              });
                  // 额外补充行类型字段
                  fields.add(new Field("rowtype", DataType.StringType));
                  // rowtype is always the last field, after every manager field; SubLedgerRow
                  // finds it by name to set and read the row type.
                  return new RowMeta(fields.toArray(new Field[0]));
                });
    // Storage is opened on every call with batch size 1000, and each SubLedgerRow constructor
    // calls this method.
    getRowStorage().openStorage(meta, getBatchSize());
    return meta;
  }

  public List<ReportFieldSettingVo> getCusFieldSettingVos() {
    // The display field settings for gl_rpt_subledger are fetched on the first call and kept
    // afterwards.
    cusFieldSettingVos =
        Optional.ofNullable(cusFieldSettingVos)
            .orElseGet(
                () ->
                    ReportFieldSettingUtil.getDisplayFieldConfigList(
                        "gl_rpt_subledger"));
    return cusFieldSettingVos;
  }

  public FilterInfo getFilterInfo() {
    return filterInfo;
  }

  @SuppressWarnings("unchecked")
  public List<AbstractWorker<SubLedgerRow, SubLedgerRow>> getBizWorkers() {
    // The list order is the chain order, and debugworker indexes refer to it.
    List<AbstractWorker<SubLedgerRow, SubLedgerRow>> workers =
        Arrays.asList(
            new BeginBalanceWorker(),
            new PeriodSummaryWorker(),
            new OpColumnManager.OpVoucherWorker(),
            new YearBalanceSummaryWorker(),
            new DailySummaryWorker(),
            new BalanceAccumulator(),
            new NoZeroSumAmountWorker(),
            new NoZeroAmountWorker(),
            new ReportCurrencyColumn.ReportAmountWorker(),
            new SimpleModifyWorker());
    // A comma list of zero-based indexes picks and reorders workers, for example "0,3" keeps only
    // BeginBalanceWorker then YearBalanceSummaryWorker; a non-numeric or out-of-range entry
    // throws.
    String debugWorker = filterInfo.getString("debugworker");
    if (StringUtils.isNotBlank(debugWorker)) {
      workers =
          Arrays.stream(debugWorker.split(","))
                  .mapToInt(Integer::parseInt)
                  .mapToObj(workers::get)
                  .collect(Collectors.toList());
    }
    // Workers that report themselves disabled are dropped after the selection.
    return workers.stream().filter(AbstractWorker::isEnable).collect(Collectors.toList());
  }

  public List<SubLedgerColumnManager> getCms() {
    if (cms == null) {
      // Built on the first call; managers keep this order and only those whose enable accepts the
      // filter remain, which fixes the field order of the row layout.
      cms =
          Stream.of(
                  new BaseColumnManager(),
                  new ComAssistColumnManager(),
                  new OpColumnManager(),
                  new ForeignCurrencyColumn(),
                  new CusVoucherSettingColumn(),
                  new MeasureUnitColumnManager(),
                  new ReportCurrencyColumn())
              .filter(cm -> cm.enable(filterInfo))
              .collect(Collectors.toList());
    }
    return cms;
  }

  /**
   * Sets all four bounds together, either from a date range (searchtype "2") or from the chosen
   * start and end periods.
   */
  private void setQueryPeriod() {
    // Reads the filter of the thread's current context, so it must be called while this context is
    // current.
    FilterInfo filterInfo = SubLedgerQueryContext.getCurrent().getFilterInfo();
    if (filterInfo.containProp("searchtype")
        && "2".equals(filterInfo.getString("searchtype"))) {
      startDate = filterInfo.getDate("datebegin");
      // The end date is moved to the end of its day so that entries on the last day fall inside
      // the range.
      endDate = DateUtil.makeDateOnDayEnd(filterInfo.getDate("dateend"));
      // Finds the period of the given period type that contains the start date; the lowest id wins
      // when several match, while the end lookup below takes the highest id.
      List<Object> periods =
          QueryServiceHelper.queryPrimaryKeys(
              "bd_period",
              new QFilter[] {
                new QFilter("begindate", "<=", startDate),
                new QFilter("enddate", ">=", startDate),
                new QFilter("periodtype", "=", filterInfo.getLong("periodtype"))
              },
              "id asc",
              1);
      // -1 marks a date that no period covers; only a warning is logged and the query goes on.
      startPeriod = periods.size() > 0 ? (Long) periods.get(0) : -1;
      periods =
          QueryServiceHelper.queryPrimaryKeys(
              "bd_period",
              new QFilter[] {
                new QFilter("begindate", "<=", endDate),
                new QFilter("enddate", ">=", endDate),
                new QFilter("periodtype", "=", filterInfo.getLong("periodtype"))
              },
              "id desc",
              1);
      endPeriod = periods.size() > 0 ? (Long) periods.get(0) : -1;
      if (startPeriod == -1 || endPeriod == -1) {
        LogFactory.getLog(getClass()).warn("got illegal query periods with selected date.");
      }
    } else {
      // In period mode the dates come from the begin date of the start period and the end date of
      // the end period.
      startPeriod = filterInfo.getLong("startperiod");
      endPeriod = filterInfo.getLong("endperiod");
      startDate =
          getPeriodFromCache(startPeriod).getDate("begindate");
      endDate = getPeriodFromCache(endPeriod).getDate("enddate");
    }
  }

  public Date getStartDate() {
    // A null date means the bounds have not been resolved yet.
    if (startDate == null) {
      setQueryPeriod();
    }
    return startDate;
  }

  public Date getEndDate() {
    if (endDate == null) {
      setQueryPeriod();
    }
    return endDate;
  }

  public Long getStartPeriod(Long currentOrg) {
    if (startPeriod == 0) {
      setQueryPeriod();
    }
    // The start is raised to the org's book start period, for example requested 10 and book start
    // 12 gives 12; an org without a book gives 0, which leaves the start as it is.
    Long initPeriod = getInitPeriod(currentOrg);
    return startPeriod < initPeriod ? initPeriod : startPeriod;
  }

  public Long getEndPeriod() {
    if (endPeriod == 0) {
      setQueryPeriod();
    }
    return endPeriod;
  }

  public Integer getBatchSize() {
    // Passed to openStorage each time getRowMeta runs.
    return 1000;
  }

  public Long getBookType() {
    return filterInfo.getLong("booktype");
  }

  public Long getAcctTable() {
    return filterInfo.getLong("accounttable");
  }

  public ComAssistTable getComAssistTable() {
    return ComAssistTable.get(getAcctTable());
  }

  public List<String> getOrderDimensions() {
    // Each enabled manager appends its sort fields in getCms order, and period is always added
    // last as the final sort key.
    List<String> dimensions = new LinkedList<>();
    for (SubLedgerColumnManager cm : getCms()) {
      cm.addDimensionFields(dimensions);
    }
    dimensions.add("period");
    return dimensions;
  }

  public QueryStateChart getStateChart() {
    return stateChart;
  }

  @Override
  public void close() {
    // Only the row storage is released here; the thread binding stays until reset is called.
    RecyclableRowStorage rowStorage = getRowStorage();
    if (rowStorage != null) {
      rowStorage.close();
    }
  }

  /**
   * Reads display switches straight from the filter on each call, so nothing is cached here.
   */
  public class QueryStateChart {

    public boolean showQtySummary() {
      return filterInfo.getBoolean("showsumqty");
    }

    public boolean showQty() {
      // Showing the quantity summary also turns on quantity columns.
      return filterInfo.getBoolean("showqty") || showQtySummary();
    }

    public boolean queryForeignCurrency() {
      // Any currency value other than basecurrency, null included, counts as a foreign-currency
      // query.
      return !"basecurrency".equals(filterInfo.getString("currency"));
    }

    public boolean showReportCurrency() {
      return filterInfo.getBoolean("showrpt");
    }

    public boolean showOpAccount() {
      return filterInfo.getBoolean("showopaccount");
    }

    public boolean showDailySummary() {
      return filterInfo.getBoolean("showdailysum");
    }

    public boolean noZeroSumAmount() {
      return filterInfo.getBoolean("nodisplayforzeroamount");
    }

    public boolean noZeroAmount() {
      return filterInfo.getBoolean("nodisplayforzero");
    }

    public boolean showComAssistSummary() {
      return filterInfo.getBoolean("showsumcomassist");
    }
  }

  public Map<Long, String> getOrgNameCache() {
    if (orgNameCache == null) {
      orgNameCache = new HashMap<>(8);

      // One query fetches the names of all selected orgs, keyed by org id.
      QueryServiceHelper.query(
              "bos_org",
              "id, name",
              new QFilter("id", "in", orgIDs).toArray())
          .forEach(
              dyo -> {
                String s =
                    orgNameCache.put(
                        dyo.getLong("id"),
                        dyo.getString("name"));
              });
    }
    return orgNameCache;
  }

  public DynamicObject getCurrencyFromCache(Long pk) {
    // Ids of zero or below skip the cache and give null; larger ids are loaded on a miss.
    return pk <= 0 ? null : currencyCache.getUnchecked(pk);
  }

  public DynamicObject getUnitFromCache(Long pk) {
    return pk <= 0 ? null : unitCache.getUnchecked(pk);
  }

  public DynamicObject getVchTypeFromCache(Long pk) {
    return pk <= 0 ? null : vchTypeCache.getUnchecked(pk);
  }

  public DynamicObject getPeriodFromCache(Long pk) {
    return pk <= 0 ? null : periodCache.getUnchecked(pk);
  }

  public String getAccountNameFromCache(Long orgID, Long acctMasterID) {
    if (id2NumNameDcCache == null) {
      initAccountCache();
    }
    // The master id is first moved to the account on the configured level, and that account's name
    // is returned, or "" when it has none.
    Long acctIdOnLevel = getAcctIdAndMidOnLevel(orgID, acctMasterID).item1;
    return Optional.ofNullable(id2NumNameDcCache.get(orgID).get(acctIdOnLevel).item2).orElse("");
  }

  public String getAccountNumberFromCache(Long orgID, Long acctMasterID) {
    if (id2NumNameDcCache == null) {
      initAccountCache();
    }
    Long acctIdOnLevel = getAcctIdAndMidOnLevel(orgID, acctMasterID).item1;
    return Optional.ofNullable(id2NumNameDcCache.get(orgID).get(acctIdOnLevel).item1).orElse("");
  }

  public String getAccountDcFromCache(Long orgID, Long acctMasterID) {
    if (id2NumNameDcCache == null) {
      initAccountCache();
    }
    Long acctIdOnLevel = getAcctIdAndMidOnLevel(orgID, acctMasterID).item1;
    // A missing debit/credit direction falls back to "1".
    return Optional.ofNullable(id2NumNameDcCache.get(orgID).get(acctIdOnLevel).item3).orElse("1");
  }

  public Tuple<Long, Long> getAcctIdAndMidOnLevel(Long orgID, Long acctMasterID) {
    if (org2Mid2LevelId == null) {
      FilterInfo filterInfo = getFilterInfo();
      // Showing leaf accounts uses Integer.MAX_VALUE as the level, so no level cap applies;
      // otherwise the filter's account level is used.
      int level =
          filterInfo.getBoolean("showleafaccount")
              ? Integer.MAX_VALUE
              : filterInfo.getInt("accountlevel");
      // The transfer table is built once from all orgs, the account table and the end period.
      org2Mid2LevelId =
          new AccountLevelTransfer(getOrgIDs(), getAcctTable(), getEndPeriod(), level)
              .getTransferTable();
    }
    // Maps (org, master id) to the account id on the level; the master id of that account then
    // comes from the table that initAccountCache fills, so that method must have run first.
    Long id = org2Mid2LevelId.get(orgID, acctMasterID);
    return new Tuple<>(id, accountId2MidTable.get(orgID, id));
  }

  /**
   * For each org, loads the accounts of the chosen account table that are valid on the end date of
   * the end period and fall in the org's base-data range.
   */
  private void initAccountCache() {
    id2NumNameDcCache = new HashMap<>(128);
    accountId2MidTable = HashBasedTable.create();
    Arrays.stream(orgIDs)
        .forEach(
            org -> {
              Map<Long, ThreeTuple<String, String, String>> id2NumNameMap =
                  id2NumNameDcCache.computeIfAbsent(org, k -> new HashMap<>());
              // When the end period cannot be loaded, the org keeps an empty account map.
              DynamicObject periodDyo =
                  BusinessDataServiceHelper.loadSingleFromCache(
                      getEndPeriod(), "bd_period", "begindate, enddate");
              if (periodDyo == null) {
                return;
              }
              QFilter useRangeF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
              // An account is valid when its start date is on or before the period end and its end
              // date is on or after it.
              QFilter startPeriodF =
                  new QFilter("startdate", "<=", periodDyo.getDate("enddate"));
              QFilter endPeriodF = new QFilter("enddate", ">=", periodDyo.getDate("enddate"));
              QFilter acctTableF =
                  new QFilter(
                      "accounttable",
                      "=",
                      ((DynamicObject) getFilterInfo().getValue("accounttable")).getPkValue());
              // The system parameter decides which account field is shown as the name for this
              // org.
              String nameField = GLUtil.getAcctNameBySysParam(org);

              QueryServiceHelper.query(
                      getClass() + "#accountCache",
                      "bd_accountview",
                      "id, masterid, number, name, fullname, dc",
                      new QFilter[] {useRangeF, startPeriodF, endPeriodF, acctTableF},
                      null,
                      -1)
                  .forEach(
                      accountDyo -> {
                        long mid = accountDyo.getLong("masterid");
                        long id = accountDyo.getLong("id");
                        String number = accountDyo.getString("number");
                        id2NumNameMap.put(
                            id,
                            new ThreeTuple<>(
                                number, accountDyo.getString(nameField), accountDyo.getString("dc")));
                        accountId2MidTable.put(org, id, mid);
                      });
              id2NumNameDcCache.put(org, id2NumNameMap);
            });
  }

  private Long getInitPeriod(Long org) {
    if (org2InitPeriodMap == null) {
      org2InitPeriodMap = new HashMap<>();
      // Maps each org to the start period id of its book of the chosen book type.
      org2InitPeriodMap =
          AccSysUtil.getBookFromAccSys(new HashSet<>(Arrays.asList(getOrgIDs())), getBookType())
              .stream()
              .collect(Collectors.toMap(AccountBookInfo::getOrgId, AccountBookInfo::getStartPeriodId));
    }
    return org2InitPeriodMap.getOrDefault(org, (long) 0);
  }

  /**
   * Builds a bounded Guava cache that loads one entity by id with only the given fields.
   */
  private static LoadingCache<Long, DynamicObject> getDyoLoadingCache(
      String entityName, String selectFields, long maximumSize) {
    return CacheBuilder.newBuilder()
        .maximumSize(maximumSize)
        .build(getCacheLoader(entityName, selectFields));
  }

  private static CacheLoader<Long, DynamicObject> getCacheLoader(
      String entityName, String selectFields) {
    return CacheLoader.from(
        key -> BusinessDataServiceHelper.loadSingleFromCache((Long) key, entityName, selectFields));
  }

  public RecyclableRowStorage getRowStorage() {
    return rowStorage;
  }

  public Comparator<Object> getStringComparator() {
    // Nulls sort before any value and two nulls are equal; other values compare by toString
    // ignoring case, so "A" equals "a".
    return (o1, o2) -> {
      if (o1 == null) {
        return o2 != null ? -1 : 0;
      }else if (o2 == null) {
        return 1;
      } else {
        return o1.toString().compareToIgnoreCase(o2.toString());
      }
    };
  }

  /**
   * 获取业务指定值，如果未指定，则从SystemProperty中获取，如果未配置，返回def
   */
  public String getProperty(String filterKey, String def, String propertyKey) {
    String res = filterInfo.getString(filterKey);
    // A filter value wins even when it is empty; only a null filter value falls back to the system
    // property and then to def.
    return res != null ? res : System.getProperty(propertyKey, def);
  }
}
