/*
 * Static helpers for the general ledger: period-id arithmetic and period lookups on bd_period,
 * account classification, organisation-hierarchy and permission queries, rendering of
 * accounting-dimension JSON as display text, voucher row locking, voucher notices and
 * currency-precision lookups. Most helpers query the platform directly and return plain values.
 * Several of them memoise results in the per-thread ThreadCache under string keys, so repeated
 * calls within one request skip the database. getOpenPeriod and removeOpenedPeriodCache must build
 * the same key string, or the cache is never cleared. The batchDealAssgrp overloads fill the
 * formId and display-property maps that the four-argument dealAssgrp then reads, so they run
 * first.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.Constant;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.notice.NoticeQueuePulisher;

/**
 * 常用方法
 */
public class GLUtil {

  /**
   * Shared logger; lockVouchers uses it for oversized batches and queryBalanceByAssist for query
   * filters and timing.
   */
  private static final Log LOG = LogFactory.getLog(GLUtil.class);

  /**
   * 最大期间值
   */
  public static final Long MAX_PERIOD = 99999999999L;

  /**
   * 期间id中期间类型部分的位权
   */
  public static final Long TYPE_PERIOD_L = 100000000L;

  /**
   * 期间id中年份部分的位权
   */
  public static final Long YEAR_PERIOD_L = 10000L;

  /**
   * Entity key of the exchange-rate table that getExchangeRateInfo queries through ORM.
   */
  public static final String entityID_exchangeRate = "bd_exrate_tree";

  /**
   * ThreadCache key under which getAcctType keeps its account-type-id to Boolean map for the
   * current thread.
   */
  private static final String ACCOUNTTYPE = "local-accttype-key";

  /**
   * ThreadCache key of the per-thread map from flexfield to loaded bd_asstacttype rows, filled
   * lazily by getAsstacttypes.
   */
  private static final String ASSGRPMAP = "assgrp-local-map";

  /**
   * 保留期间id中的期间类型部分
   * @param period 当前期间值
   * @return
   */
  public static long retainPeriodType(long period) {
    // Integer division drops the year and number digits, e.g. 1220240003 / 100000000 = 12, times
    // 100000000 gives 1200000000.
    return period / TYPE_PERIOD_L * TYPE_PERIOD_L;
  }

  /**
   * 保留期间id中的期间类型和年份部分
   * @param period
   * @return
   */
  public static long retainPeriodYear(long period) {
    // Keeps type and year and zeroes the last four digits, e.g. 1220240003 / 10000 = 122024, times
    // 10000 gives 1220240000.
    return period / YEAR_PERIOD_L * YEAR_PERIOD_L;
  }

  /**
   * 是否为0
   * @param val
   * @return
   */
  public static boolean isZero(BigDecimal val) {
    // compareTo ignores scale, so 0.00 counts as zero, which BigDecimal.equals would reject; val
    // must not be null.
    return val.compareTo(BigDecimal.ZERO) == 0;
  }

  /**
   * 判断主键值是否为空 空指0
   * @param pkVal 主键值
   * @return
   */
  public static boolean isPkValNull(Object pkVal) {
    // Blank values and anything whose string form is exactly "0" count as empty, e.g. 0L and "0"
    // are empty, while "00" is not.
    return StringUtils.isBlank(pkVal) || "0".equals(String.valueOf(pkVal));
  }

  /**
   * 判断主键值是否不为空 空指0
   * @param pkVal
   * @return
   */
  public static boolean isPkValNotNull(Object pkVal) {
    return !isPkValNull(pkVal);
  }

  /**
   * 获取最下级科目ID集合
   * @param acctIds
   * @param leafIds
   * @param isLeaf 是否仅取最下级科目
   */
  public static void getLeafIds(Set<Long> acctIds, Set<Long> leafIds, boolean isLeaf) {
    // Passes no base-data filter, so the search covers accounts of every organisation.
    getLeafIds(acctIds, leafIds, isLeaf, null);
  }

  /**
   * 获取最下级科目ID集合
   * @param acctIds
   * @param leafIds
   * @param isLeaf 是否仅取最下级科目
   * @param baseDataF 基础数据过滤条件(应用、组织)
   */
  public static void getLeafIds(Set<Long> acctIds, Set<Long> leafIds, boolean isLeaf,
      QFilter baseDataF) {
    // Finds direct children of the given accounts; the ids in acctIds are never added to leafIds
    // themselves, only their descendants.
    QFilter fparent = new QFilter("parent", "in", acctIds);
    if (baseDataF != null) {
      fparent.and(baseDataF);
    }
    DynamicObjectCollection col = QueryServiceHelper.query("bd_accountview",
        "id,parent,level,isleaf", fparent.toArray());
    HashSet<Long> unLeafAcctIds = new HashSet<>();
    if (col != null) {
      for (DynamicObject obj : col) {
        long acctId = obj.getLong("id");
        // In leaf mode only leaf children are collected, and only non-leaf children are searched
        // one level further.
        if (isLeaf) {
          if (obj.getBoolean("isleaf")) {
            leafIds.add(acctId);
          } else {
            unLeafAcctIds.add(acctId);
          }
        } else {
          // Outside leaf mode every child is collected and also searched further, so leafIds ends
          // up holding all descendants.
          leafIds.add(acctId);
          unLeafAcctIds.add(acctId);
        }
      }
    }
    // Recurses one tree level per call and stops once a level yields no account to expand. For
    // example, parent 1 with non-leaf child 2 and leaf grandchild 3 gives {3} in leaf mode and {2,
    // 3} otherwise.
    if (unLeafAcctIds.size() > 0) {
      getLeafIds(unLeafAcctIds, leafIds, isLeaf, baseDataF);
    }
  }

  /**
   * 获取周期值的年值
   * @param periodid
   * @return
   */
  public static long getYear(long periodid) {
    // Subtracts the type part, scaled to the same base, from id / 10000. For 1220240003: 122024 -
    // 120000 = 2024.
    return periodid / YEAR_PERIOD_L - (periodid / TYPE_PERIOD_L * TYPE_PERIOD_L / YEAR_PERIOD_L);
  }

  /**
   * 根据周期类型返回最大期间
   * @param periodType
   * @return
   */
  public static DynamicObject getMaxPeriodByType(long periodType) {
    // Picks the period with the largest id of the type; the caller relies on at least one such
    // period existing, since get(0) is read without a check.
    QFilter typeFilter = new QFilter("periodtype", QCP.equals, periodType);
    DynamicObjectCollection dataSet =
        QueryServiceHelper.query("GLUtil.getMaxPeriodByType", "bd_period", "id,enddate",
            new QFilter[]{typeFilter}, "id desc", 1);
    return dataSet.get(0);
  }

  /**
   * 获取业务日期所在期间
   * @param date
   * @return
   */
  public static DynamicObject getPeriodByDate(Date date, long periodType) {
    // This overload counts adjustment periods as candidates.
    return getPeriodByDate(date, periodType, Boolean.TRUE);
  }

  /**
   * 获取业务日期所在期间
   * @param date
   * @return
   */
  public static DynamicObject getPeriodByDate(Date date, long periodType, Boolean includeAdjust) {
    String selectField =
        "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
    // When several periods cover the date, the highest-id match comes first and is returned; null
    // when none cover it.
    DynamicObjectCollection period = getPeriodByDate(date, selectField, periodType, includeAdjust);
    if (!period.isEmpty()) {
      return period.get(0);
    }
    return null;
  }

  /**
   * 获取业务日期所在期间
   * @param date
   * @return
   */
  public static DynamicObjectCollection getPeriodByDate(Date date, String selectField,
      long periodType, Boolean includeAdjust) {
    // The date is normalised by DateUtil.makeDateOnDayEnd before the begin/end comparison.
    date = DateUtil.makeDateOnDayEnd(date);
    QFilter f = new QFilter("beginDate", "<=", date);
    QFilter g = new QFilter("enddate", ">=", date);
    QFilter t = new QFilter("periodtype", "=", periodType);
    // includeAdjust must be non-null because it is unboxed here. False adds isadjustperiod =
    // false, so only ordinary periods remain.
    if (!includeAdjust) {
      t = t.and(new QFilter("isadjustperiod", "=", includeAdjust));
    }
    // Ordered by id descending so callers taking the first row get the highest-id matching period.
    return QueryServiceHelper.query("bd_period", selectField, new QFilter[]{f, g, t}, "id desc");
  }

  /**
   * 获取业务日期所在期间
   * @param date
   * @return
   */
  public static DynamicObjectCollection getPeriodByDate(Date date, String selectField,
      long periodType) {
    return getPeriodByDate(date, selectField, periodType, Boolean.TRUE);
  }

  /**
   * 获取会计期间Id集合
   *
   * @param beginDate
   * @param endDate
   * @return
   */
  public static Set<Long> getPeriodIdSet(Date beginDate, Date endDate, long periodType,
      Boolean includeAdjust) {
    // Overlap test: a period qualifies if it starts on or before endDate and ends on or after
    // beginDate. A range of 15 March to 10 April therefore matches both the March and April
    // periods.
    QFilter beginDateFilter = new QFilter("begindate", "<=", endDate);
    QFilter endDateFilter = new QFilter("enddate", ">=", beginDate);
    QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
    if (!includeAdjust) {
      periodTypeFilter =
          periodTypeFilter.and(new QFilter("isadjustperiod", "=", includeAdjust));
    }
    // A top of -1 is passed so that every matching primary key is returned.
    List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period",
        new QFilter[]{beginDateFilter, endDateFilter, periodTypeFilter}, null, -1);
    // Keys are cast to Long; an empty query gives the shared immutable empty set, so callers must
    // not add to that result.
    return ids.isEmpty() ? Collections.emptySet()
        : ids.stream().map(id -> (Long) id).collect(Collectors.toCollection(HashSet::new));
  }

  /**
   * 解析日期区间获取涉及到的会计期间Id集合
   *
   * @param beginDate
   * @param endDate
   * @return
   */
  public static Set<Long> getPeriodIdSet(Date beginDate, Date endDate) {
    // Same overlap test as the four-argument overload, but with no period-type or adjust filter,
    // so periods of every type are returned.
    QFilter beginDateFilter = new QFilter("begindate", QCP.less_equals, endDate);
    QFilter endDateFilter = new QFilter("enddate", QCP.large_equals, beginDate);
    DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[]{
        beginDateFilter,
        endDateFilter});
    Set<Long> pdIdSet = new HashSet<>();
    for (DynamicObject pd : coll) {
      pdIdSet.add(pd.getLong("id"));
    }
    return pdIdSet;
  }

  /**
   * 获取某期间前面第一个期间
   * @param curPeriodId
   * @return
   */
  public static DynamicObject getPreviousPeriod(Object curPeriodId) {
    return getPreviousPeriod(curPeriodId, 1);
  }

  /**
   * 获取某期间往前第N个期间信息(不同会计年度同样的会计期间也视为相邻)
   * @param curPeriodId
   * @return
   */
  public static DynamicObject getPreviousPeriod(Object curPeriodId, int count) {
    // A null id yields null without querying.
    if (curPeriodId == null) {
      return null;
    }
    String entityName = "bd_period";
    String selector =
        "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
    DynamicObject currPeriod = BusinessDataServiceHelper
        .loadSingleFromCache(curPeriodId, entityName, "periodtype,periodyear");
    Object periodtypeid = currPeriod.get("periodtype_id");
    // Walks back by id within the same period type, so the last period of one year is adjacent to
    // the first of the next.
    QFilter filterDate = new QFilter("id", QCP.less_than, curPeriodId);
    QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
    DynamicObjectCollection coll = QueryServiceHelper
        .query(entityName, selector, new QFilter[]{filterDate, filterType}, "id desc", count);
    // Returns the count-th nearest earlier period, e.g. count 2 gives the second one back. Null
    // when fewer than count exist.
    if (coll != null && !coll.isEmpty() && coll.size() >= count) {
      return (DynamicObject) coll.get(count - 1);
    }
    return null;
  }

  /**
   * 获取某期间后面一个期间(不同会计年度同样的会计期间也视为相邻)
   * @param curPeriodId
   * @return
   */
  public static DynamicObject getNextPeriod(Object curPeriodId) {
    return getNextPeriod(curPeriodId, true);
  }

  /**
   * 获取某期间后面一个期间(不同会计年度同样的会计期间也视为相邻)
   * @param curPeriodId
   * @return
   */
  public static DynamicObject getNextPeriod(Object curPeriodId, boolean isAdjustPeriod) {
    DynamicObject nextPeriod = null;
    if (!ObjectUtils.isEmpty(curPeriodId)) {
      String entityName = "bd_period";
      String selector =
          "id,name,number,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
      try {
        DynamicObject currPeriod = BusinessDataServiceHelper
            .loadSingleFromCache(curPeriodId, entityName, "periodtype,periodyear");
        Object periodtypeid = currPeriod.get("periodtype_id");
        // Takes the smallest id above the current one within the same period type, crossing year
        // boundaries.
        QFilter filterDate = new QFilter("id", QCP.large_than, curPeriodId);
        QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
        DynamicObjectCollection coll = null;
        // When true, adjustment periods are not filtered out. When false, only periods with
        // isadjustperiod = false are eligible.
        if (isAdjustPeriod) {
          coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterDate,
              filterType}, "id", 1);
        } else {
          QFilter filterAdjustPeriod = new QFilter("isadjustperiod", QCP.equals, isAdjustPeriod);
          coll = QueryServiceHelper
              .query(entityName, selector, new QFilter[]{filterDate, filterType,
                  filterAdjustPeriod}, "id", 1);
        }
        if (coll != null && !coll.isEmpty()) {
          nextPeriod = (DynamicObject) coll.get(0);
        }
      } catch (Exception e) {
        // Any failure, such as an unknown period id, is turned into a null result.
        return null;
      }
    }
    return nextPeriod;
  }

  /**
   * 根据当前期间获取上一年的最后一个期间
   * @param curPeriodId
   * @return
   */
  public static DynamicObject getPreviousYearLastPeriod(long curPeriodId) {
    DynamicObject nextPeriod = null;
    if (!ObjectUtils.isEmpty(curPeriodId)) {
      String entityName = "bd_period";
      String selector =
          "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
      DynamicObject currPeriod = BusinessDataServiceHelper
          .loadSingleFromCache(curPeriodId, entityName, "periodtype,periodyear");
      Object periodtypeid = currPeriod.get("periodtype_id");
      // Targets the previous fiscal year of the same period type. The id-descending top-1 query
      // below picks that year's last period.
      long periodyear = currPeriod.getLong("periodyear") - 1;

      QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
      QFilter filterYear = new QFilter("periodyear", QCP.equals, periodyear);
      DynamicObjectCollection coll = null;
      coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterType, filterYear},
          "id desc", 1);
      if (coll != null && !coll.isEmpty()) {
        nextPeriod = (DynamicObject) coll.get(0);
      }
    }
    return nextPeriod;
  }

  /**
   * 根据当前期间获取上一年的第一个期间
   * @param curPeriodId
   * @return
   */
  public static DynamicObject getPreviousYearMinPeriod(long curPeriodId) {
    DynamicObject nextPeriod = null;
    if (!ObjectUtils.isEmpty(curPeriodId)) {
      String entityName = "bd_period";
      String selector =
          "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
      DynamicObject currPeriod = BusinessDataServiceHelper
          .loadSingleFromCache(curPeriodId, entityName, "periodtype,periodyear");
      Object periodtypeid = currPeriod.get("periodtype_id");
      long periodyear = currPeriod.getLong("periodyear") - 1;

      QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
      QFilter filterYear = new QFilter("periodyear", QCP.equals, periodyear);
      DynamicObjectCollection coll = null;
      // Ascending id order with top 1 returns the first period of the previous year.
      coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterType, filterYear},
          "id", 1);
      if (coll != null && !coll.isEmpty()) {
        nextPeriod = (DynamicObject) coll.get(0);
      }
    }
    return nextPeriod;
  }

  /**
   * 获取上一年的同一期间id
   * @param curPeriodId
   * @return
   */
  public static long getPreviousYearSamePeriod(long curPeriodId) {
    long samePeriod = 0;
    if (!ObjectUtils.isEmpty(curPeriodId)) {
      // Keeps the type prefix and the period number while stepping the year back by one. For
      // 1220240003: num = 3 and (122024 - 1) * 10000 + 3 = 1220230003.
      long num = curPeriodId % YEAR_PERIOD_L;
      samePeriod = (curPeriodId / YEAR_PERIOD_L - 1) * YEAR_PERIOD_L + num;

      // The computed id is only returned if such a period row exists; otherwise the result falls
      // back to 0.
      boolean exists = QueryServiceHelper.exists("bd_period", samePeriod);
      if (!exists) {
        samePeriod = 0;
      }
    }
    return samePeriod;
  }

  /**
   * 判断是否是现金类科目
   * @param acct
   * @return
   */
  public static boolean isCashAcct(DynamicObject acct) {
    // Any one of the cash, bank or cash-equivalent flags makes the account a cash account; a null
    // account is not one.
    return acct != null && (acct.getBoolean("iscash") || acct.getBoolean("isbank") || acct
        .getBoolean("iscashequivalent"));
  }

  /**
   * 判断是否是对账科目
   * @param acct
   * @return
   */
  public static boolean isAccheckAcct(DynamicObject acct) {
    // Only the accheck flag decides; a null account gives false.
    return acct != null && (acct.getBoolean("accheck"));

  }

  /**
   * 判断是否是现金类科目
   * @param row
   * @return
   */
  public static boolean isCashAcct(Row row) {
    // Row variant for voucher-entry datasets, so the row must carry the three entries.account flag
    // columns.
    return row.getBoolean("entries.account.iscash") || row
        .getBoolean("entries.account.isbank") || row
        .getBoolean("entries.account.iscashequivalent");
  }

  /**
   * 判断是不是损益类科目
   * @param acct
   * @return
   */
  public static boolean isPLAcct(DynamicObject acct) {
    if (acct == null) {
      return false;
    }
    // Accounts whose type is a budget type are excluded first. Otherwise any pltype other than "0"
    // counts as profit and loss.
    boolean isBudgetAccount = AccountType.isBudgetType(acct.getLong("accounttype_id"));
    // 预算科目不属于损益类和资产负债类
    return !isBudgetAccount && !"0".equals(acct.getString("pltype"));
  }

  /**
   * 是否为资产负债类科目 排除预算科目
   * @param acct
   * @return
   */
  public static boolean isNCashNPLAcct(DynamicObject acct) {
    if (acct == null) {
      return false;
    }
    // An account is balance-sheet type only when it is neither budget, cash nor profit and loss; a
    // null account gives false.
    boolean isBudgetAccount = AccountType.isBudgetType(acct.getLong("accounttype_id"));
    // 预算科目不属于损益类和资产负债类
    return !isBudgetAccount && !isCashAcct(acct) && !isPLAcct(acct);
  }

  /**
   * 获取科目类型
   * @return
   */
  public static Map<Long, Boolean> getAcctType() {
    // The map is built once per thread and reused by isPLAcct(long), so changes to bd_accounttype
    // made during the request are not seen.
    Map<Long, Boolean> map = (Map<Long, Boolean>) ThreadCache.get(ACCOUNTTYPE);
    if (null == map) {
      map = new HashMap<>();
      DynamicObjectCollection col =
          QueryServiceHelper.query("bd_accounttype", "id,accounttype", null);
      for (DynamicObject obj : col) {
        // Only account-type code "4" maps to true; every other type id maps to false.
        if ("4".equals(obj.getString("accounttype"))) {
          map.put(obj.getLong("id"), Boolean.TRUE);
        } else {
          map.put(obj.getLong("id"), Boolean.FALSE);
        }
      }
      ThreadCache.put(ACCOUNTTYPE, map);
    }
    return map;
  }

  /**
   * 是否是损益类科目
   * @param acctTypeId
   * @return
   */
  public static boolean isPLAcct(long acctTypeId) {
    // Id 0 short-circuits to false without touching the cache. Ids missing from the map also give
    // false.
    if (acctTypeId == 0) {
      return false;
    }
    Map<Long, Boolean> map = getAcctType();
    return (map.get(acctTypeId) == null) ? false : map.get(acctTypeId);
  }

  /**
   * 获取数据集合的列名
   * @param ds
   * @return
   */
  public static List<String> getDataSetCols(DataSet ds) {
    // Returns column names in the dataset's field order.
    RowMeta rowMeta = ds.getRowMeta();
    Field[] fields = rowMeta.getFields();
    List<String> list = new ArrayList<>(fields.length);
    for (Field field : fields) {
      list.add(field.getName());
    }
    return list;
  }

  /**
   * 获取起止期间之间的所有期间Id
   * @param begin
   * @param end
   * @return
   */
  public static List<Long> getPeriodIds(Long begin, Long end) {
    // An end of 0 yields the single-element list [0] rather than an empty list.
    if (end == 0) {
      List<Long> ids = new ArrayList<>();
      ids.add(0L);
      return ids;
    } else {
      return (List<Long>) ThreadCache
          .get(String.format("GLUtil_getPeriodIds_start:%s_end:%s", begin, end), () -> {
            List<Long> result = new ArrayList<>();
            // The period type comes from the end id's prefix, e.g. end 1220240012 gives type 12.
            // Both bounds are therefore expected to share that type.
            QFilter periodTypeF =
                new QFilter("periodtype", QCP.equals, end / TYPE_PERIOD_L);
            QFilter beginFilter = new QFilter("id", QCP.large_equals, begin);
            QFilter endFilter = new QFilter("id", QCP.less_equals, end);
            DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id",
                new QFilter[]{periodTypeF, beginFilter, endFilter}, "id");
            try (DataSet rsClose = rs) {
              for (Row r : rsClose) {
                result.add(r.getLong(0));
              }
            }
            return result;
          }, true);
    }
  }

  /**
   * 获取从起始期间开始的指定数量期间中的最大期间id
   * @param startPeriodId
   * @param count
   * @return
   */
  public static long getMaxPeriodIdByCount(long startPeriodId, int count) {
    long maxPeriodId = 0L;
    if (startPeriodId == 0) {
      return maxPeriodId;
    }
    // Period type comes from the start id's prefix, and the query takes the first count ids at or
    // after the start.
    QFilter periodTypeF =
        new QFilter("periodtype", QCP.equals, startPeriodId / TYPE_PERIOD_L);
    QFilter beginFilter = new QFilter("id", QCP.large_equals, startPeriodId);

    DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id",
        new QFilter[]{periodTypeF, beginFilter}, "id asc", count);

    try (DataSet rsClose = rs) {
      // Keeps the largest id seen. For start 1220240003 and count 3, with periods 03, 04 and 05
      // present, the result is 1220240005. If fewer exist, it is the largest found; with none, it
      // stays 0.
      for (Row r : rsClose) {
        long id = r.getLong("id");
        if (maxPeriodId < id) {
          maxPeriodId = id;
        }
      }
    }
    return maxPeriodId;
  }

  /**
   * 获取当前期间所在年份的最后一个期间
   * @param periodId
   * @param sel
   * @return
   */
  @Deprecated
  public static DataSet getCurYearMaxPeriod(long periodId, String sel) {
    // Period 0 yields null. The current period row is read first to get its type, year and number.
    if (periodId == 0) {
      return null;
    }
    String entityName = "bd_period";
    QFilter fid = new QFilter("id", QCP.equals, periodId);
    DataSet periodSet = QueryServiceHelper.queryDataSet("GLUtil.getCurYearMaxPeriod", entityName,
        "id, periodtype, periodyear, periodnumber", fid.toArray(), null);
    Iterator iterator = periodSet.iterator();
    if (iterator.hasNext()) {
      Row row = (Row) iterator.next();
      QFilter filterType = new QFilter("periodtype.id", "=", row.get("periodtype"));
      QFilter filterYear = new QFilter("periodyear", "=", row.get("periodyear"));
      // The next query finds periods of the same type and year numbered at or after the current
      // one, ordered by id descending, so the single row is the year's last period.
      QFilter filterNum = new QFilter("periodnumber", ">=", row.get("periodnumber"));
      // 返回的数据集由调用方关闭
      DataSet rs =
          QueryServiceHelper.queryDataSet("GLUtil.getCurYearMaxPeriod", entityName, sel,
              new QFilter[]{filterType, filterYear, filterNum}, "id desc", 1);
      return rs;
    }
    return null;
  }

  /**
   * 获取当前期间所在年份的最后一个期间
   * @param periodId
   */
  public static Long getCurYearMaxPeriod(long periodId) {
    // Period 0 gives 0L.
    if (periodId == 0) {
      return 0L;
    }
    QFilter fid = new QFilter("id", QCP.equals, periodId);
    // The period row must exist, since its fields are read without a null check.
    DynamicObject row = QueryServiceHelper.queryOne("bd_period",
        "id, periodtype, periodyear, periodnumber", fid.toArray());
    QFilter filterType = new QFilter("periodtype.id", QCP.equals, row.get("periodtype"));
    QFilter filterYear = new QFilter("periodyear", QCP.equals, row.get("periodyear"));
    QFilter filterNum = new QFilter("periodnumber", QCP.large_equals, row.get("periodnumber"));
    // Same rule as the deprecated variant: the highest id among same-type, same-year periods
    // numbered at or after the current one.
    return (Long) QueryServiceHelper.queryPrimaryKeys("GLUtil.getCurYearMaxPeriod", "bd_period",
        new QFilter[]{filterType, filterYear, filterNum}, "id desc", 1).get(0);
  }

  /**
   * 获取当前期间所在年份的第1个期间
   * @param curPeriodId
   * @return
   */
  public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {
    if (curPeriodId == null) {
      return null;
    }
    String entityName = "bd_period";
    MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
    // Loads the full period to read its type. A null id returns null earlier.
    Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
    QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
    QFilter filterYear = new QFilter("periodyear", QCP.equals, currPeriod.get("periodyear"));
    // Restricts to numbers up to the current one; ordering by periodnumber makes the first row the
    // year's first period, which is then fully loaded.
    QFilter filterNum = new QFilter("periodnumber", QCP.less_equals, currPeriod.get("periodnumber"));
    QFilter pfilter = filterYear.and(filterNum);
    DynamicObjectCollection cols = QueryServiceHelper
        .query(entityName, "id",
            new QFilter[]{filterType, pfilter}, "periodnumber");
    if (cols.size() > 0) {
      return BusinessDataServiceHelper
          .loadSingle(((DynamicObject) cols.get(0)).getLong("id"), type);
    }
    return null;
  }

  /**
   * 获取java对象串行化后的字符串
   * @param obj 对象
   * @return
   */
  public static String toSerializedString(Object obj) {
    // Standard Java serialization encoded as Base64, so obj and everything it references must be
    // Serializable. Any failure is rethrown as BOSException.
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(out);
      os.writeObject(obj);
      return Base64.getEncoder().encodeToString(out.toByteArray());
    } catch (Exception e) {
      throw new BOSException(e);
    }
  }

  /**
   * 通过串行化后的字符串反序列化得到对象
   * @param s
   * @return
   */
  public static Object fromSerializedString(String s) {
    try {
      // Inverse of toSerializedString; the input must be Base64 of a Java-serialized stream, and
      // decoding or class-loading errors become BOSException.
      ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
      ObjectInputStream is = new ObjectInputStream(in);
      return is.readObject();
    } catch (Exception e) {
      throw new BOSException(e);
    }
  }

  /**
   * @param billStatus  凭证状态
   * @return
   */
  public static DynamicObjectCollection getSetCoderules(String billStatus, String ordId) {
    QFilter fenable = new QFilter("enable", QCP.equals, "1");
    QFilter fbizobjectid = new QFilter("bizobjectid", QCP.equals, "gl_voucher");
    QFilter fpro = new QFilter("conditionentry.property.bizobjectid", QCP.equals, "gl_voucher");
    QFilter fpro1 = new QFilter("conditionentry.property.number", QCP.equals, "billstatus");
    QFilter[] qfilters;

    // For status "B" or "C" only enabled voucher coding rules whose condition entry is billstatus
    // equal to that status match. Any other status returns every enabled voucher rule.
    if ("B".equals(billStatus) || "C".equals(billStatus)) {
      QFilter fvalue = new QFilter("conditionentry.propertyvalue.value", QCP.equals, billStatus);
      qfilters = new QFilter[]{fenable, fbizobjectid, fpro, fpro1, fvalue};
    } else {
      qfilters = new QFilter[]{fenable, fbizobjectid};
    }
    DynamicObjectCollection col =
        QueryServiceHelper.query("bos_coderule", "id,appmode", qfilters);
    return col;
  }

  /**
   * 获取明细表数据
   * @param org 核算组织
   * @return
   */
  public static Map<String, List<Long>> getBookTypeAndAccountTable(Long org) {
    QFilter f1 = new QFilter("org", QCP.equals, org);
    // Groups account-table ids by the book type's accounttype code. Duplicates are kept, so two
    // books sharing a table list it twice.
    DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable, bookstype.accounttype type", new QFilter[]{f1});
    Map<String, List<Long>> result = new HashMap<>();
    for (DynamicObject dyn : dyns) {
      String type = dyn.getString("type");
      // The first row of a type creates its list; later rows of the same type append to it.
      if (result.get(type) == null) {
        List<Long> list = new ArrayList<>();
        list.add(dyn.getLong("accounttable"));
        result.put(type, list);
      } else {
        result.get(type).add(dyn.getLong("accounttable"));
      }
    }
    return result;
  }

  /**
   * 获取明细表数组
   * @param org
   * @return
   */
  public static List<Long> getAccounttableIdByOrg(Long org) {
    QFilter f1 = new QFilter("org", QCP.equals, org);
    DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable",
        new QFilter[]{f1});
    // One entry per account book of the org, in query order, duplicates included.
    List<Long> list = new ArrayList<>();
    for (DynamicObject dyn : dyns) {
      list.add(dyn.getLong("accounttable"));
    }
    return list;
  }

  /**
   * 获取上级核算组织配置的控制信息
   * @param orgId 核算组织
   * @param voucherTypeIds 凭证类型id集合
   * @param accountTables 明细表集合
   * @return 控制信息
   */
  public static DynamicObject getParentsControl(Long orgId, List<Long> voucherTypeIds,
      List<Long> accountTables) {
    QFilter f1 = new QFilter("org.id", QCP.equals, orgId);
    QFilter f2 = new QFilter("view.treetype", QCP.equals, "10");
    DynamicObject dyn = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[]{f1, f2});
    // Looks up the parent in tree type "10". The walk stops when no row exists or when the parent
    // is the org itself.
    if (dyn != null && dyn.getLong("parent") != orgId) {
      Long parentId = dyn.getLong("parent");
      if (parentId != null && parentId != 0) {
        DynamicObject controlInformation = getControlMsg(parentId, voucherTypeIds);
        // Returns the first ancestor control whose account table is in accountTables; otherwise
        // continues climbing from that parent.
        if (controlInformation != null && accountTables.contains(controlInformation.get("accounttable"))) {
          return controlInformation;
        } else {
          DynamicObject control = getParentsControl(parentId, voucherTypeIds, accountTables);
          return control;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * 获取上级核算组织配置的控制信息
   * @param orgId 核算组织
   * @param voucherTypeIds 凭证类型id集合
   * @param accountTableId 明细表id
   * @return 控制信息
   */
  public static DynamicObject getParentsControl(Long orgId, List<Long> voucherTypeIds,
      Long accountTableId) {
    QFilter f1 = new QFilter("org.id", QCP.equals, orgId);
    QFilter f2 = new QFilter("view.treetype", QCP.equals, "10");
    DynamicObject dyn = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[]{f1, f2});
    if (dyn != null && dyn.getLong("parent") != orgId) {
      Long parentId = dyn.getLong("parent");
      if (parentId != null && parentId != 0) {
        DynamicObject controlInformation = getControlMsg(parentId, voucherTypeIds);
        // Single-table variant: compares the control's account table with accountTableId, and
        // climbs to the next ancestor on a mismatch.
        if (controlInformation != null && accountTableId == controlInformation.getLong("accounttable")) {
          return controlInformation;
        } else {
          DynamicObject control = getParentsControl(parentId, voucherTypeIds, accountTableId);
          return control;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * 获取某核算组织下凭证类型控制的信息
   * @param orgId 核算组织
   * @param voucherTypeIds 凭证类型id集合
   * @return 控制信息
   */
  public static DynamicObject getControlMsg(Long orgId, List<Long> voucherTypeIds) {
    // Any one of the voucher types matches. queryOne yields one row, or null when the org has no
    // control row.
    QFilter typeIdFilter = new QFilter("vouchertype", QCP.in, voucherTypeIds);
    QFilter orgIdDilter = new QFilter("orgid", QCP.equals, orgId);
    DynamicObject controlInformation = QueryServiceHelper.queryOne("gl_controlinformation", "id,accounttable"
        , new QFilter[]{orgIdDilter, typeIdFilter});
    return controlInformation;
  }

  /**
   * 查询凭证类别表中母类id
   * @param typeid 子类id
   * @return
   */
  public static Long getMastIdById(Long typeid) {
    QFilter f1 = new QFilter("id", QCP.equals, typeid);
    DataSet ds = QueryServiceHelper.queryDataSet("query_gl_voucher_getMasterid",
        "gl_vouchertype", "masterid", new QFilter[]{f1}, null);
    try {
      // Only the first row is read; an unknown type id gives 0L. The dataset is closed in finally
      // on both paths.
      if (ds.hasNext()) {
        return ds.next().getLong("masterid");
      }
    } finally {
      if (ds != null) {
        ds.close();
      }
    }
    return 0L;
  }

  /**
   * 根据母类id查询凭证类别
   * @param masterId 母类id
   * @return
   */
  public static List<Long> getIdsByMasterId(Long masterId) {
    QFilter f1 = new QFilter("masterid", QCP.equals, masterId);
    List<Long> typeIds = new ArrayList<>();
    DataSet ds = QueryServiceHelper.queryDataSet("query_gl_voucher_getIds",
        "gl_vouchertype", "id", new QFilter[]{f1}, null);
    try {
      // Collects every voucher type sharing the master id, closing the dataset afterwards.
      for (Row rs : ds) {
        typeIds.add(rs.getLong("id"));
      }
    } finally {
      if (ds != null) {
        ds.close();
      }
    }
    return typeIds;
  }

  /**
   * 获取当前的现金流量项目的最大的层次级别
   * @param orgId 当前账簿核算的组织ID
   * @return 层次级别
   */
  public static int getCFItemMaxLevel(Object orgId) {

    // orgId must be a Long, as it is cast for the base-data filter. The top-1 query ordered by
    // level descending gives the deepest level.
    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", (Long) orgId);
    DynamicObjectCollection dync = QueryServiceHelper.query("gl_cashflowitem",
        "level", new QFilter[]{qFilter}, "level desc", 1);
    // Defaults to "0" so an org with no cash-flow items returns 0. The level string must parse as
    // an int.
    String level = "0";
    if (dync != null && !dync.isEmpty()) {
      level = dync.get(0).getString("level");
    }
    return Integer.parseInt(level);
  }

  /**
   * 获取源单据, 通过凭证id
   * @param voucherIds
   * @return
   */
  public static Map<Long, String> getVoucherLinkUpBills(List<Long> voucherIds) {
    // Reads the tracker rows linking each voucher to the bill it was generated from.
    QFilter voucherIdf = new QFilter("voucherid", "in", voucherIds);
    DynamicObjectCollection dyos =
            QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid",
                    new QFilter[]{voucherIdf});
    Map<Long, String> sourceInfos = new HashMap<>();
    for (DynamicObject dyo : dyos) {
      // One loadLinkUpNodes call is made per tracker row; getVoucherLinkUpBillsInFast batches
      // these by bill type instead.
      Long[] ids = new Long[]{dyo.getLong("sourcebillid")};
      List<BFRowLinkUpNode> bfRowLinkUpNodes =
              BFTrackerServiceHelper.loadLinkUpNodes(dyo.getString("billtype"), "", ids);
      // The direct source bill maps to its bill type. Every upstream bill found in the link tree
      // then maps to the entity number of its main table.
      sourceInfos.put(dyo.getLong("sourcebillid"), dyo.getString("billtype"));
      List<BFRowLinkUpNode> childNodes = getChildNodes(bfRowLinkUpNodes);
      for (BFRowLinkUpNode node : childNodes) {
        Long tableId = node.getRowId().getMainTableId();
        TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
        String sourcebillType = tableDefine.getEntityNumber();
        // A bill reached by several paths keeps whichever entity number was put last.
        sourceInfos.put(node.getRowId().getBillId(), sourcebillType);
      }
    }
    return sourceInfos;
  }

  /**
   * 获取凭证的源单据, 按单据类型分组后批量追溯
   * @param voucherIds
   * @return
   */
  public static Map<Long, String> getVoucherLinkUpBillsInFast(List<Long> voucherIds) {
    QFilter voucherIdf = new QFilter("voucherid", "in", voucherIds);
    DynamicObjectCollection dyos =
            QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid",
                    new QFilter[]{voucherIdf});

    // 按照单据类型进行分组
    Map<String, List<Long>> groupedBill = groupDirectUpStreamBill(dyos);
    // 加载上游单据
    Map<Long, String> sourceInfos = new HashMap<>();
    // One link-up load per bill type, with all its source bill ids passed together. The result map
    // is filled the same way as in getVoucherLinkUpBills.
    for (Map.Entry<String, List<Long>> entry : groupedBill.entrySet()) {
      // Direct source bills are recorded first with their grouping bill type, and upstream nodes
      // may overwrite them.
      entry.getValue().forEach(id -> sourceInfos.put(id, entry.getKey()));
      Long[] idArray = new Long[entry.getValue().size()];
      entry.getValue().toArray(idArray);
      List<BFRowLinkUpNode> bfRowLinkUpNodes =
              BFTrackerServiceHelper.loadLinkUpNodes(entry.getKey(), "", idArray);
      List<BFRowLinkUpNode> childNodes = getChildNodes(bfRowLinkUpNodes);
      for (BFRowLinkUpNode node : childNodes) {
        Long tableId = node.getRowId().getMainTableId();
        TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
        String sourcebillType = tableDefine.getEntityNumber();
        sourceInfos.put(node.getRowId().getBillId(), sourcebillType);
      }
    }
    return sourceInfos;
  }

  /**
   * 按照单据类型进行分组[直达关系]
   * @param dyos 单据
   * @return
   */
  private static Map<String, List<Long>> groupDirectUpStreamBill(
          DynamicObjectCollection dyos) {
    Map<String, List<Long>> groupedBill = new HashMap<>();
    dyos.forEach(dyo -> {
      String billType = dyo.getString("billtype");
      // getOrDefault creates a fresh list for an unseen type, and the put below stores it, so
      // later rows of that type append to it.
      List ids = groupedBill.getOrDefault(billType, new LinkedList());
      ids.add(dyo.getLong("sourcebillid"));
      groupedBill.put(billType, ids);
    });
    return groupedBill;
  }

  /**
   * Flattens the link-up tree depth-first in pre-order: each node is followed by all of its source
   * nodes, recursively.
   */
  private static List<BFRowLinkUpNode> getChildNodes(List<BFRowLinkUpNode> bfRowLinkUpNodes) {
    List<BFRowLinkUpNode> childNodes = new ArrayList<>();
    for (BFRowLinkUpNode node : bfRowLinkUpNodes) {
      // Nodes are added whether or not they have sources. The recursion descends only when the
      // source list is non-empty.
      if (node.findAllSourceNodes() == null || node.findAllSourceNodes().isEmpty()) {
        childNodes.add(node);
      } else {
        childNodes.add(node);
        childNodes.addAll(getChildNodes(node.findAllSourceNodes()));
      }
    }
    return childNodes;
  }

  /**
   * 根据科目母版查询组织下的科目
   * @param orgId  核算组织
   * @param masterid  科目母版
   * @return 科目本版
   */
  @Deprecated
  public static Long getAccIdByMasterId(long orgId, long masterid) {
    // Returns the id of the org-visible account version with that master id, or null when none
    // exists.
    QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
    DynamicObject acct = QueryServiceHelper.queryOne("bd_accountview",
            "id", new QFilter[]{acctFilter, new QFilter("masterid", QCP.equals, masterid)});
    return acct == null ? null : acct.getLong("id");
  }

  public static DynamicObject getAccIdByMasterId(long orgId, long masterid, Date endDate) {
    // Selects the account version whose validity window covers endDate, i.e. startdate <= endDate
    // <= enddate.
    QFilter fstartDate = new QFilter("startdate", QCP.less_equals, endDate);
    QFilter fendDate = new QFilter("enddate", QCP.large_equals, endDate);
    QFilter fmasterId = new QFilter("masterid", QCP.equals, masterid);
    QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
    DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
        new QFilter[] {acctFilter, fstartDate, fendDate, fmasterId});
    return acct;
  }

  public static DynamicObject[] getAccIdsByMasterIds(long orgId, Set<Long> masterIds, Date endDate) {
    QFilter fstartDate = new QFilter("startdate", QCP.less_equals, endDate);
    QFilter fendDate = new QFilter("enddate", QCP.large_equals, endDate);
    QFilter fmasterId = new QFilter("masterid", QCP.in, masterIds);
    QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
    // Batch form: one valid version per master id at endDate, loading only the id field.
    DynamicObject[] acctArray = BusinessDataServiceHelper.load("bd_accountview", "id",
        new QFilter[] {acctFilter, fstartDate, fendDate, fmasterId});
    return acctArray;
  }

  /**
   * 从动态对象集合中取得某个字段的集合
   * @param dyos 对象集合
   * @param keyfield 字段，通常需要填主键
   * @return
   */
  public static List<Object> getIdsFromDynCollection(DynamicObjectCollection dyos, String keyfield) {
    // Keeps input order, duplicates and null values.
    List<Object> r = new ArrayList<>();
    for (DynamicObject dyo: dyos) {
      r.add(dyo.get(keyfield));
    }
    return r;
  }

  /**
   * 查询科目本版
   * @param orgId  核算组织
   * @param acctTableId  科目表Id
   * @param numbers  科目number
   * @return Real accounts
   */
  public static DynamicObjectCollection getRealAccts(long orgId, long acctTableId, List<String> numbers, String selectFields) {
    // Accounts visible to the org through the base-data filter, in the given account table, whose
    // number is in numbers.
    QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
    QFilter qtable = new QFilter("accounttable", QCP.equals, acctTableId);
    QFilter qnum = new QFilter("number", QCP.in, numbers);
    QFilter[] qfilters = new QFilter[]{qtable, qids, qnum};
    DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview", selectFields, qfilters);
    return accts;
  }

  /**
   * 查询科目本版的借贷方向
   * @param orgId  核算组织
   * @param masterid  科目母版Id
   * @param defaultDC 默认借贷方向
   * @return 借贷方向
   */
  public static String queryActDCByMasterID(Long orgId,Long masterid,String defaultDC){
    // Falls back to defaultDC when no account with this org and master id exists. This uses a
    // plain org equality filter rather than the base-data visibility filter.
    String actDC = defaultDC;
    QFilter[] filters = new QFilter[2];
    filters[0] = new QFilter("org",QCP.equals,orgId);
    filters[1] = new QFilter("masterid",QCP.equals,masterid);
    DynamicObject obj = QueryServiceHelper.queryOne("bd_accountview","dc",filters);
    if( obj != null ){
      actDC = obj.getString("dc");
    }
    return actDC;
  }

  /**
   * 将异常转换成字符串
   * @param t 异常
   * @return
   */
  public static String printError(Throwable t) {
    // Null yields null. Otherwise the cause chain is written first, through recursion, then this
    // throwable's own trace.
    if (null == t) {
      return null;
    }
    StringBuilder upper = new StringBuilder();
    // Recurses into the cause, so for A caused by B caused by C the text holds C's trace, then
    // B's, then A's, separated by newlines.
    if (null != t.getCause() &&
        null != t.getCause().getStackTrace()) {
      upper
          .append(printError(t.getCause())).append("\n");
    }
    StringWriter sW = new StringWriter();
    // printStackTrace goes into an in-memory writer; the try-with-resources closes it.
    try (PrintWriter writer = new PrintWriter(sW)){
      t.printStackTrace(writer);
      writer.flush();
    } catch (Exception e) {

    }

    return upper.append(sW.toString()).toString();
  }

  /**
   * 获取核算维度的值
   * @param assgrpJson  核算维度
   * @return
   */
  public static Map<String, Long> getAssgrpValue(String assgrpJson) {
    Map<String, Long> map = new HashMap<>();
    if (assgrpJson == null) {
      return map;
    }
    // Each key of the JSON is a flexfield, and each value is the id chosen for that dimension.
    JSONObject valueJson = JSONObject.parseObject(assgrpJson);
    //反序列化得到核算维度的值
    Set<String> ks = valueJson.keySet();

    for (String k : ks) {
      QFilter q = new QFilter("flexfield", QCP.equals, k);
      Map<Object, DynamicObject> asstacttypes =
          BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
              "number,valuetype,valuesource,assistanttype", new QFilter[]{q});
      if (asstacttypes.isEmpty()) {
        continue;
      }
      // A flexfield must map to exactly one dimension type. Zero matches are skipped, and more
      // than one throws with the flexfield in the message.
      if (asstacttypes.size() > 1) {
        throw new KDBizException(
            String.format(
                ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复", "GLUtil_0", "fi-gl-common", new Object[0]), k));
      }
      DynamicObject asstacttype = asstacttypes.values().iterator().next();
      // Type "1" keys the result by the form id from valuesource, and is skipped if that is null.
      if ("1".equals(asstacttype.getString("valuetype"))) {
        String formid = asstacttype.getString("valuesource.id");
        if (formid != null) {
          map.put(formid, valueJson.getLong(k));
        }
      }
      // Type "2" keys the result by the assistanttype value. Other types add nothing to the map.
      if ("2".equals(asstacttype.getString("valuetype"))) {
        map.put(asstacttype.getString("assistanttype"), valueJson.getLong(k));
      }

    }
    return map;
  }

  /**
   * 根据masterIds 查询ids
   *
   * @param entityId
   * @param masterIds
   * @param orderBys
   * @param top
   * @return
   */
  public static List<Object> getIdsByMasterIds(String entityId, Collection<Long> masterIds,
      String orderBys, int top) {
    // Primary keys of entityId rows whose masterid is in masterIds, ordered by orderBys and capped
    // at top.
    QFilter masterIdFilter = new QFilter("masterid", "in", masterIds);
    return QueryServiceHelper
        .queryPrimaryKeys(entityId, masterIdFilter.toArray(), orderBys, top);
  }

  /**
   * 锁住给定的凭证id, 避免并发修改
   * @param vchs
   */
  public static void lockVouchers(List<Long> vchs) {
    // An empty list returns without touching the database.
    if (vchs.size() == 0) {
      return;
    }
    // Lists above 999 ids are only logged; they are still processed in batches below.
    if (vchs.size() > 999) {
      LOG.warn("A huge voucher ids would be locked: " + vchs.size());
    }
    // 每批最多999个绑定参数
    Lists.partition(vchs, 999).forEach(subVchs -> {
      // The update touches the voucher rows so the database takes row locks on them, held until
      // the surrounding transaction ends.
      StringBuilder sql = new StringBuilder("update t_gl_voucher set fmodifytime=now() where fid in ");
      List<Long> ids = new ArrayList<>(subVchs.size());
      for (int i = 0; i < subVchs.size(); ++i) {
        // Builds one placeholder per id, e.g. three ids give "(?,?,?)". 2500 ids run as three
        // statements of 999, 999 and 502 placeholders.
        sql.append(i > 0 ? "," : "(").append("?");
        ids.add(subVchs.get(i));
      }
      DB.execute(DBRoute.of("gl"), sql.append(")").toString(), ids.toArray(new Long[0]));
    });
  }
  /**
   * 获取系统变量
   * @param paramName
   * @return
   */

  public static Object getSystemParam(String paramName, Long org) {
    // Reads a general-ledger app parameter for the org, with view type "10" and 0L as the last
    // AppParam argument, through the platform parameter cache.
    String appId = AppMetadataCache.getAppInfo("gl").getId();
    AppParam param = new AppParam(appId, "10", org, 0L);
    Object showFullName = SystemParamServiceHelper.loadAppParameterFromCache(param, paramName);
    return showFullName;
  }

  /**
   * 根据系统变量设置科目的名字是否显示全名称
   * @param org 核算组织id
   * @return String 科目的名称
   */
  public static String getAcctNameBySysParam(Long org) {
    String appId = AppMetadataCache.getAppInfo("gl").getId();
    AppParam param = new AppParam(appId, "10", org, 0L);
    Object showFullName = SystemParamServiceHelper.loadAppParameterFromCache(param, "showfullname");
    // A missing parameter counts as false. The returned field name ("fullname" or "name") is meant
    // to be used as the account-name selector.
    boolean isShowFullName = showFullName == null ? false : (boolean) showFullName;
    return isShowFullName ? "fullname" : "name";
  }

  /**
   * 根据系统变量查看可编辑日记账凭证来源为业务系统是否选择
   * @param org 核算组织id
   * @return isbizvoucher 是否可编辑日记账来源为业务系统
   */
  public static boolean getEnableBizVoucherBySysParam(Long org) {
    String appId = AppMetadataCache.getAppInfo("gl").getId();
    AppParam param = new AppParam(appId, "10", org, 0L);
    Object bizvoucher = SystemParamServiceHelper.loadAppParameterFromCache(param, "isbizvoucher");
    // A missing isbizvoucher parameter counts as false.
    Boolean isbizvoucher = bizvoucher == null ? false : (boolean) bizvoucher;
    return isbizvoucher;
  }
  /**
   * 根据系统变量查看凭证业务日期参数值
   * @param orgId 核算组织id
   * @return 凭证业务日期参数值
   */
  public static Date getDateBizVoucherSystemParam(Long orgId) {
    // Returns the bizvoucherdate parameter cast to Date, or null when it is not set.
    Object bizvoucherdate = SystemParamServiceHelper.getSystemParameter(null, "83bfebc8000017ac", "10", orgId, "bizvoucherdate");
    if (null != bizvoucherdate) {
      Date bizDate = (Date) bizvoucherdate;
      return bizDate;
    }
    return null;
  }

  /**
   * 根据登陆组织查询辅助核算pk
   *
   * @param orgId
   * @return
   */
  public static List<Object> getAssistPKByOrg(Long orgId) {
    // The superior list includes orgId itself, so strategy "6" rows created by the org also
    // qualify.
    List<Long> superOrg = getAllSuperiorOrgIdsOrderByLevel(orgId);
    List<QFilter> filters = new ArrayList<>();
    // 辅助核算
    filters.add(new QFilter("flexid", QCP.equals, 2));
    // 全集团或自己组织
    QFilter allCtrl = new QFilter("ctrlstrategy", QCP.equals, "5");
    // With no superiors found, only strategy "5" rows match. Otherwise a row matches if it is
    // strategy "5" or strategy "6" created by one of the orgs in the chain.
    if (superOrg != null && !superOrg.isEmpty()) {
      // 上级组织
      QFilter orgFilter = new QFilter("createorg.id", "in", superOrg)
          .and(new QFilter("ctrlstrategy", QCP.equals, "6"));
      filters.add(allCtrl.or(orgFilter));
    } else {
      filters.add(allCtrl);
    }
    return QueryServiceHelper.queryPrimaryKeys("bd_asstacttype", filters.toArray(new QFilter[0]),
        null, -1);
  }

  /**
   * 根据登陆组织查询核算管理中的核算组ID
   */
  public static List<Object> getAssgrRelaPKByOrg(Long orgId) {
    // Same visibility rule as getAssistPKByOrg, applied to gl_assgrprelation without the flexid
    // restriction, and cached per org for the thread.
    return (List<Object>) ThreadCache.get(ThreadCacheKey.getAssgrRelaPKByOrgKey(orgId),
        () -> {
          List<Long> superOrg = getAllSuperiorOrgIdsOrderByLevel(orgId);
          List<QFilter> filters = new ArrayList<>();
          // 全集团或自己组织
          QFilter allCtrl = new QFilter("ctrlstrategy", QCP.equals, "5");
          if (superOrg != null && !superOrg.isEmpty()) {
            // 上级组织
            QFilter orgFilter = new QFilter("createorg.id", "in", superOrg)
                .and(new QFilter("ctrlstrategy", QCP.equals, "6"));
            filters.add(allCtrl.or(orgFilter));
          } else {
            filters.add(allCtrl);
          }
          return QueryServiceHelper
              .queryPrimaryKeys("gl_assgrprelation", filters.toArray(new QFilter[0]), null,
                  -1);
        });
  }

  /**
   * 获取某一组织的所有上级组织
   *
   * @param orgid
   * @return 上级组织及自身的id, 按级次排序
   */
  public static List<Long> getAllSuperiorOrgIdsOrderByLevel(long orgid) {
    // Cached per org for the thread. Org 0 returns an empty list without querying.
    return (List<Long>) ThreadCache
        .get(ThreadCacheKey.getAllSuperiorOrgIdsOrderByLevelKey(orgid), () -> {
          List<Long> ids = new ArrayList<>();
          if (orgid == 0) {
            return ids;
          }
          QFilter f2 = new QFilter("view.number", QCP.equals, "10");
          QFilter f3 = new QFilter("org", QCP.equals, orgid);
          String longNumber = "";
          try (DataSet ds = QueryServiceHelper.queryDataSet(
              PresetCashItemUtil.class.getName(), "bos_org_structure", "longnumber",
              new QFilter[]{f2, f3}, null)) {
            if (ds.hasNext()) {
              Row row = ds.next();
              longNumber = row.getString("longnumber");
            }
          }

          // A blank long number, or one starting with "!", yields an empty list.
          if (StringUtils.isBlank(longNumber) || longNumber.indexOf("!") == 0) {
            return ids;
          }
          // The long number joins org numbers from the root with "!", ending in the org's own
          // number. Dropping the last segment, "A!B!C" gives the superiors [A, B].
          String numbers[] = StringUtils.substringBeforeLast(longNumber, "!").split("!");
          QFilter numberFilter = new QFilter("org.number", QCP.in, numbers);
          try (DataSet ds = QueryServiceHelper.queryDataSet(
              PresetCashItemUtil.class.getName(), "bos_org_structure", "org",
              new QFilter[]{f2, numberFilter}, "level")) {
            // Superiors come back ordered by level in the tree.
            while (ds.hasNext()) {
              Row row = ds.next();
              ids.add(row.getLong("org"));
            }

          }
          // The org itself is appended last if absent, so a non-empty result always ends with or
          // contains orgid.
          if (!ids.contains(orgid)) {
            ids.add(orgid);
          }
          return ids;
        });
  }

  /**
   * 获取汇率
   */
  public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID,
      Long targetCurrencyID, Date day) {
    ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(
        sourceCurrencyID, targetCurrencyID, exchangeTableID, day);
    // Null when the rate service has no rate for the pair, table and date.
    return exchangeRate == null ? null : exchangeRate.getValue();
  }

  /**
   * Builds a zero-column, zero-row dataset named after the caller's class.
   */
  public static DataSet getEmptyDS(Class<?> clazz) {
    return Algo.create(clazz.getName() + "#emptyDs")
        .createDataSet(Collections.emptyIterator(), new RowMeta(new Field[0]));
  }

  /**
   * Same as above but with the caller's column layout, so the result can be combined with datasets
   * of that shape.
   */
  public static DataSet getEmptyDS(Class<?> clazz, RowMeta rowMeta) {
    return Algo.create(clazz.getName() + "#emptyDs").createDataSet(Collections.emptyIterator(), rowMeta);
  }

  /**
   * 获取汇率精度
   */
  public static int getRatePrecision(Long exchangeTableID, Long sourceCurrencyID,
      Long targetCurrencyID, Date day) {
    // Delegates to the rate service; note that the currency pair is passed before the table id.
    return RateServiceHelper.getRatePrecision(
        sourceCurrencyID, targetCurrencyID, exchangeTableID, day);
  }

  /**
   * 获取汇率相关信息
   */
  @Deprecated
  public static DynamicObject getExchangeRateInfo(Long exchangeTableID, Long sourceCurrencyID,
      Long targetCurrencyID, Date day) {
    // Reads up to three enabled rates for the table and currency pair, newest effective date
    // first, optionally only those effective on or before day.
    ORM orm = ORM.create();
    List<QFilter> filterList = new ArrayList<>();
    QFilter exchangeTableFilter = new QFilter("exctable", QCP.equals, exchangeTableID);
    filterList.add(exchangeTableFilter);
    QFilter sourceCurrencyFilter = new QFilter("orgcur", QCP.equals, sourceCurrencyID);
    filterList.add(sourceCurrencyFilter);
    QFilter targetCurrencyFilter = new QFilter("cur", QCP.equals, targetCurrencyID);
    filterList.add(targetCurrencyFilter);
    QFilter targetEnableFilter = new QFilter("enable", QCP.equals, "1");
    filterList.add(targetEnableFilter);

    if (day != null) {
      QFilter dateFilter = new QFilter("effectdate", "<=", day);
      filterList.add(dateFilter);
    }

    String selectFields = "id,excval,indirectexrate,precision,foreignexcid,effectdate";
    String orderBys = "effectdate desc";
    int top = 3;

    QFilter[] filters = new QFilter[filterList.size()];
    for (int i = 0; i < filterList.size(); i++) {
      filters[i] = filterList.get(i);
    }

    List<DynamicObject> list = orm.query(entityID_exchangeRate, selectFields, filters, orderBys, top);
    DynamicObject result = null;
    if (list != null) {
      // Zero rows give null and one row is returned directly; with more, rows sharing the newest
      // effective day are compared.
      if (list.size() == 0) {
        return result;
      } else if (list.size() == 1) {
        return list.get(0);
      } else {
        // Rows are compared by calendar day (yyyyMMdd), and scanning stops at the first row from
        // an older day.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        DynamicObject[] result1 = new DynamicObject[3];
        String dateStr = null;
        for (DynamicObject obj : list) {
          if (dateStr == null) {
            dateStr = format.format(obj.getDate("effectdate"));
            resolve(result1, obj);
          } else if (dateStr.equals(format.format(obj.getDate("effectdate")))) {
            resolve(result1, obj);
          } else {
            break;
          }
        }
        // Preference among same-day rows is slot 1 (foreignexcid "2" or empty), then slot 0 ("1"),
        // then slot 2 ("3").
        return result1[1] != null ? result1[1]
            : (result1[0] != null ? result1[0] : result1[2]);
      }
    }
    return null;
  }

  /**
   * Places a rate row into a slot by its foreignexcid. A later row with the same id replaces an
   * earlier one, and unknown ids are ignored.
   */
  private static void resolve(DynamicObject[] result, DynamicObject obj) {
    String excid = obj.getString("foreignexcid");
    if (excid.equals("1")) {
      result[0] = obj;
    } else if (excid.equals("2") || StringUtils.isEmpty(excid)) {
      result[1] = obj;
    } else if (excid.equals("3")) {
      result[2] = obj;
    }
  }

  /**
   * 返回过滤项 id 列表
   * @param view 视图
   * @param fieldName 字段名
   * @return 过滤项 id 列表, 如果未填写过滤条件返回 null
   */
  public static List<Long> getCustomFilterIds (IFormView view, String fieldName) {
    // The view must be a list view, because it is cast without a check.
    IListView listView = (IListView)view;
    ControlFilters c = listView.getControlFilters();
    if (c == null) {
      return null;
    }
    // Null is returned only when the list has no control filters; otherwise a list is returned,
    // possibly empty.
    List<Object> result = c.getFilter(fieldName);
    // 去掉空白数据
    List<Long> ids = new ArrayList<>(result.size());
    for (Object v: result) {
      // Blank entries are skipped, and every other entry must parse as a Long.
      if (!("".equals(v.toString()))) {
        ids.add(Long.valueOf(v.toString()));
      }
    }
    return ids;
  }

  /**
   * 返回过滤项 id
   *
   * @param view 视图
   * @param fieldName 字段名
   * @return 过滤项 id, 如果未填写过滤条件返回 null
   */
  public static Long getCustomFilterId (IFormView view, String fieldName) {
    // Returns the first id, or null when the filter is absent or holds only blanks.
    List<Long> list = getCustomFilterIds(view, fieldName);
    if (list != null && !list.isEmpty()) {
      return list.get(0);
    }
    return null;
  }

  /**
   * Caches bd_asstacttype lookups per flexfield for the current thread, creating the shared map on
   * first use. An empty result is cached too, so the lookup is not repeated.
   */
  private static Map<Object, DynamicObject> getAsstacttypes(String flexfield) {
    if (ThreadCache.get(ASSGRPMAP) == null) {
      QFilter q = new QFilter("flexfield", QCP.equals, flexfield);
      Map<Object, DynamicObject> asstacttypes =
              BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                      "number,valuetype,valuesource,assistanttype, disprops", new QFilter[]{q});
      Map<String, Map<Object, DynamicObject>> assMap = new HashMap<>();
      assMap.put(flexfield, asstacttypes);
      ThreadCache.put(ASSGRPMAP, assMap);
      return asstacttypes;
    } else {
      Map<String, Map<Object, DynamicObject>> assMap = (Map<String, Map<Object, DynamicObject>>) ThreadCache.get(ASSGRPMAP);
      if (assMap.containsKey(flexfield)) {
        return assMap.get(flexfield);
      } else {
        QFilter q = new QFilter("flexfield", QCP.equals, flexfield);
        Map<Object, DynamicObject> asstacttypes =
                BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                        "number,valuetype,valuesource,assistanttype, disprops", new QFilter[]{q});
        assMap.put(flexfield, asstacttypes);
        return asstacttypes;
      }
    }
  }

  /**
   * Renders a dimension JSON such as {"f1":101,"f2":"X"} as "name:value" pairs joined by splitStr,
   * loading display values one record at a time.
   */
  public static String dealAssgrp(JSONObject valueJson, String splitStr) {

    StringBuilder itemsStr = new StringBuilder();
    for (Map.Entry<String, Object> entry : valueJson.entrySet()) {
      String k = entry.getKey();
      Object v = entry.getValue();
      // Each key resolves to its dimension type through the per-thread cache.
      Map<Object, DynamicObject> asstacttypes = getAsstacttypes(k);

      if (asstacttypes.isEmpty()) {
        continue;
      }
      // A flexfield must match one type. Unmatched keys are skipped, and duplicates throw.
      if (asstacttypes.size() > 1) {
        throw new KDBizException(
                String.format(
                        ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复", "GLUtil_0", "fi-gl-common", new Object[0]), k));
      }
      // 取出核算类型定义中的核算项ID，并到核算项中取数
      DynamicObject asstacttype = asstacttypes.values().iterator().next();
      // 如果类型是基础资料，需要明确是哪个基础资料
      String assttype = asstacttype.getString("valuetype");
      String flexName = asstacttype.getString("name");
      String disprop = "";
      // disprops JSON may set disp.dispprop to choose code, name or both. Unreadable JSON is
      // ignored and leaves the default.
      if (StringUtils.isNotBlank(asstacttype.getString("disprops"))) {
        try {
          Map<String, Object> map =
                  (Map) SerializationUtils.fromJsonString(asstacttype.getString("disprops"), Map.class);
          disprop = (String) ((Map) map.get("disp")).get("dispprop");
        } catch (Exception ignore) {
        }
      }

      // Type "1" is base data. Without a source form, the raw value is shown; otherwise the record
      // is loaded by id, so v must parse as a long.
      if ("1".equals(assttype)) {
        String formid = asstacttype.getString("valuesource.id");
        if (formid == null) {
          itemsStr.append(flexName).append(":").append(v).append(splitStr);
        } else {
          // 加载表单数据
          BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formid);
          String num = entityType.getNumberProperty();
          String name = entityType.getNameProperty();
          DynamicObject valueDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(v + ""),
                  formid,
                  "id," + num + "," + name);
          appendAssgrpProp(valueDyn, flexName, itemsStr, disprop, name, num, splitStr);
        }
      }

      // Type "2" values are ids of assistant-data detail records.
      if ("2".equals(assttype)) {
        BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType("bos_assistantdata_detail");
        String num = entityType.getNumberProperty();
        String name = entityType.getNameProperty();
        DynamicObject assistantdata = BusinessDataServiceHelper.loadSingleFromCache(v, "bos_assistantdata_detail",
                "id," + num + "," + name);
        appendAssgrpProp(assistantdata, flexName, itemsStr, disprop, name, num, splitStr);
      }

      // Type "3" values are shown exactly as stored.
      if ("3".equals(assttype)) {
        itemsStr.append(flexName).append(":").append(v).append(splitStr);
      }
    }
    // Drops the trailing separator, e.g. "Dept:Sales;Proj:P01;" becomes "Dept:Sales;Proj:P01".
    // Empty input gives "".
    if (itemsStr.length() > 0) {
      itemsStr.setLength(itemsStr.length() - splitStr.length());
    }
    return itemsStr.toString();
  }

  /**
   * 根据核算项Id和其数据格式表名加载核算维度值并拼装
   * @param valueJson 核算项Id构成的 JSON 格式数据串
   * @param splitStr 分割符
   * @param formId2valueDyn 表名: 核算维度数据值
   * @param formId2nameAndNumberProp 表名: [编码属性, 名称属性]
   * @return 核算维度拼装值
   */
  public static String dealAssgrp(JSONObject valueJson, String splitStr,
      Map<String, Map<Object, DynamicObject>> formId2valueDyn,
      Map<String, String[]> formId2nameAndNumberProp) {
    // Batch variant that reads display records from maps prepared by batchDealAssgrp instead of
    // loading each one.
    StringBuilder itemsStr = new StringBuilder();
    Map<String, FlexProperty> flexPropertyMap = FlexUtils
        .batchGetFlexProperty(valueJson.keySet().toArray(new String[0]));

    for (Map.Entry<String, Object> entry : valueJson.entrySet()) {
      String k = entry.getKey();
      Object v = entry.getValue();
      // JSON parsing yields Integer for small numbers, so these are widened to Long to match the
      // Long ids used as map keys.
      if (v instanceof Integer) {
        v = Long.parseLong(v.toString());
      }
      FlexProperty flexProperty = flexPropertyMap.get(k);
      if (flexProperty != null) {
        // 如果类型是基础资料，需要明确是哪个基础资料
        String assttype = flexProperty.getValueType();
        String flexName = flexProperty.getName().getLocaleValue();
        String disprop = "";
        if (StringUtils.isNotBlank(flexProperty.getDisplayProp())) {
          try {
            Map<String, Object> map =
                (Map) SerializationUtils.fromJsonString(flexProperty.getDisplayProp(), Map.class);
            disprop = (String) ((Map) map.get("disp")).get("dispprop");
          } catch (Exception ignore) {
          }
        }

        // Type "3" shows the raw value and skips the record lookup.
        if ("3".equals(assttype)) {
          itemsStr.append(flexName).append(":").append(v).append(splitStr);
          continue;
        }

        String formId = flexProperty.getValueSource();
        // For type "2" the lookup form is the assistant-data detail form instead of the property's
        // value source.
        if ("2".equals(flexProperty.getValueType())) {
          formId = "bos_assistantdata_detail";
        }
        // A missing form or record makes appendAssgrpProp add nothing. formId2nameAndNumberProp
        // must hold an entry for every form reached here, with index 0 the number property and
        // index 1 the name property.
        Map<Object, DynamicObject> idDynMap = formId2valueDyn.getOrDefault(formId, Collections.emptyMap());
        appendAssgrpProp(idDynMap.get(v), flexName, itemsStr, disprop,
            formId2nameAndNumberProp.get(formId)[1], formId2nameAndNumberProp.get(formId)[0],
            splitStr);
      }
    }
    if (itemsStr.length() > 0) {
      itemsStr.setLength(itemsStr.length() - splitStr.length());
    }
    return itemsStr.toString();
  }

  /**
   * 根据分组好的rowkey（核算组织id）->columnkey（日期）-> value（核算项目json串集合）处理出各表单的核算项目id, 并填充缓存map
   * @param orgBookedDateAssGrpValTable 核算组织id->分录业务日期->核算项目(json串)
   * @param flexFieldFormIdMap 核算维度字段->表单标识
   * @param formIdDisplayPropMap 表单标识->[编码属性, 名称属性]
   * @param formIdValueIdsMap 核算组织id->分录业务日期->表单标识 -> [核算项目id，核算项目id...]
   */
  public static void batchDealAssgrp(Table<Long, Date,
      Set<String>> orgBookedDateAssGrpValTable,
      Map<String, String> flexFieldFormIdMap,
      Map<String, String[]> formIdDisplayPropMap,
      Table<Long, Date, Map<String, Set<Object>>> formIdValueIdsMap) {
    //key为核算组织ID
    orgBookedDateAssGrpValTable.rowKeySet()
        .stream()
        .forEach(x -> {
              //columnKey为日期，value则为核算项json串
              Map<Date, Set<String>> cachedFormIdValues = orgBookedDateAssGrpValTable.row(x);
              // For each org and date cell a fresh formId-to-ids map is built. The flexfield and
              // display-property maps are shared across all cells.
              cachedFormIdValues.entrySet()
                  .stream()
                  .forEach(entry -> {
                    //声明一个临时表单标识->[核算项目值]集合
                    Map<String, Set<Object>> formIdValueIds = new HashMap<>(64);
                    // Stores the cell's ids under the same org and date in formIdValueIdsMap.
                    batchDealAssgrp(entry.getValue(), flexFieldFormIdMap,
                        formIdDisplayPropMap, formIdValueIds);
                    formIdValueIdsMap.put(x, entry.getKey(), formIdValueIds);
                  });
            }
        );
  }

  /**
   * 批量解析flexValueJson(核算项目值json串)，各缓存map也会得到填充
   * @param flexValueJsonSet
   * @param flexFieldFormIdMap 核算维度字段(json key) --> formid
   * @param formIdDisplayPropMap formid --> [编码属性, 名称属性]
   * @param formIdValueIdsMap formid --> 核算项目id set
   */
  public static void batchDealAssgrp(Set<String> flexValueJsonSet,
      Map<String, String> flexFieldFormIdMap,
      Map<String, String[]> formIdDisplayPropMap,
      Map<String, Set<Object>> formIdValueIdsMap) {
    // Collects, per form, the set of ids that occur across all JSON strings, so each form can
    // later be loaded in one batch.
    for (String flexValueJson : flexValueJsonSet) {
      JSONObject flexValueMap = JSONObject.parseObject(flexValueJson);
      for (Map.Entry<String, Object> valueEntry : flexValueMap.entrySet()) {
        String flexField = valueEntry.getKey();
        Object value = valueEntry.getValue();
        String formId = flexFieldFormIdMap.get(flexField);
        // An unknown flexfield is resolved once and its form cached in flexFieldFormIdMap. Types
        // other than "1" and "2" are skipped, uncached, and looked up again on each occurrence.
        if (formId == null) {
          FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
          if (!"1".equals(flexProperty.getValueType()) && !"2".equals(flexProperty.getValueType())) {
            continue;
          }
          formId = flexProperty.getValueSource();
          if ("2".equals(flexProperty.getValueType())) {
            formId = "bos_assistantdata_detail";
          }
          BasedataEntityType entityType =
              (BasedataEntityType) EntityMetadataCache.getDataEntityType(formId);
          String numProp = entityType.getNumberProperty();
          String nameProp = entityType.getNameProperty();
          //本地缓存
          flexFieldFormIdMap.put(flexField, formId);
          formIdDisplayPropMap.put(formId, new String[]{numProp, nameProp});
          Set<Object> valueIdSet = formIdValueIdsMap.computeIfAbsent(formId,
              k -> new HashSet<>(1));
          valueIdSet.add(value);
        } else {
          // A cached flexfield goes straight to its form's id set; duplicates collapse in the set.
          Set<Object> valueIdSet = formIdValueIdsMap.computeIfAbsent(formId,
              k -> new HashSet<>(1));
          valueIdSet.add(value);
        }
      }
    }
  }

  /**
   * Null data adds nothing. disprop "1" shows the number, "3" shows number,name, and "2", null or
   * anything else shows the name.
   */
  private static void appendAssgrpProp(DynamicObject basedata, String flexName, StringBuilder itemStr,
                                       String disprop, String nameProp, String numberProp, String splitStr) {
    if (null == basedata) {
      return;
    }
    // Null is treated as "2"; an empty string falls to the default case, which also shows the
    // name.
    if (null == disprop) {
      disprop = "2";
    }
    switch (disprop) {
      case "1":
        // 编码
        itemStr.append(flexName).append(":").append(basedata.getString(numberProp)).append(splitStr);
        break;
      case "2":
        // 名称
        itemStr.append(flexName).append(":").append(basedata.getString(nameProp)).append(splitStr);
        break;
      case "3":
        // 编码+名称
        itemStr.append(flexName).append(":").append(basedata.getString(numberProp)).append(",")
                .append(basedata.getString(nameProp)).append(splitStr);
        break;
      default:
        itemStr.append(flexName).append(":").append(basedata.getString(nameProp)).append(splitStr);

    }
  }

  /**
   * 是否有权限,主要判断当前用户是否有组织权限 及应用
   * @param permItemId 功能点id
   * @param orgId 登录组织Id
   * @param entityNum 实体Id
   * @return true/false
   */
  public static boolean hasPermission(String permItemId, Long orgId, String entityNum) {
    // Wraps the single org in a list and applies the multi-org check.
    List<Long> orgIds =new ArrayList<>();
    orgIds.add(orgId);
    return hasPermission(permItemId,orgIds,entityNum);


  }
  /**
   * 是否有权限,主要判断当前用户是否有组织权限 及应用
   * @param permItemId 功能点id
   * @param orgIds 组织Id集合
   * @param entityNum 实体Id
   * @return true/false
   */
  public static boolean hasPermission(String permItemId, List<Long> orgIds, String entityNum) {
    // Checks the current user against the org dimension for the general-ledger app; only a result
    // of 1 counts as granted.
    String appId = AppMetadataCache.getAppInfo("gl").getId();
    int result = PermissionServiceHelper
        .checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgIds, appId, entityNum,
            permItemId);
    return  result == 1 ;
  }
 /**
  * 当前用户权限范围下可使用的核算组织
  *
  * @param entityType 业务实体
  * @return 组织id与名称的列表
  */
  public static List<List<Object>> getAllUseOrg(String entityType) {
    // 获取当前用户id
    long userId = Long.parseLong(RequestContext.get().getUserId());
    // Collects orgs where the current user holds the permission item on entityType, keeping those
    // flagged as accounting orgs and as control units in the entity's control view.
    String appid = "gl";
    // 根据权限项获取当前用户有该权限的组织信息
    HasPermOrgResult result =
        PermissionServiceHelper.getAllPermOrgs(userId, appid, entityType, "47150e89000000ac");
    List<List<Object>> viewOrgIds = new ArrayList<>();
    // No permission result means an empty list.
    if (result == null) {
      return viewOrgIds;
    }
    QFilter idsFilter = new QFilter("org", QCP.in, result.getHasPermOrgs());
    String orgFuncPro = "org.fisaccounting";
    QFilter orgFuncFilter = new QFilter(orgFuncPro, QCP.equals, "1");
    DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
    String view = null;
    // Without a configured control view, view id "16" is used.
    if (null == ctrlview) {
      view = "16";
    } else {
      view = ctrlview.getString("id");
    }
    QFilter f2 = new QFilter("view.id", QCP.equals, Long.valueOf(view));
    QFilter f3 = new QFilter("isctrlunit", QCP.equals, "1");
    QFilter[] qfilters = null;
    // Users with permission on all orgs skip the org-id filter.
    if (result.hasAllOrgPerm()) {
      qfilters = new QFilter[]{f2, f3, orgFuncFilter,};
    } else {
      qfilters = new QFilter[]{idsFilter, f2, f3, orgFuncFilter};
    }
    DataSet dt = QueryServiceHelper
        .queryDataSet("getAllUseOrg", "bos_org_structure", "org.id,org.name", qfilters, null);
    try {
      while (dt.hasNext()) {
        Row row = dt.next();
        // Each element is a two-item list: [org id as Long, org name].
        List<Object> par = new ArrayList<>(2);
        par.add(row.getLong("org.id"));
        par.add(row.getString("org.name"));
        viewOrgIds.add(par);
      }
    } finally {
      if (dt != null) {
        dt.close();
      }
    }

    return viewOrgIds;
  }

  /**
   * 取得默认的可编辑组织
   *
   * @param col
   * @return
   */
  public static String getDefaultUseOrg(List<List<Object>> col) {
    // Defaults to the first org's id. If the login org appears in the list, it is chosen instead;
    // an empty list gives null.
    String defaultUseOrg = null;
    if (!col.isEmpty()) {
      defaultUseOrg = String.valueOf(col.get(0).get(0));
    }
    long longinOrg = RequestContext.get().getOrgId();
    for (List<Object> obj : col) {
      if (longinOrg == Long.parseLong(String.valueOf(obj.get(0)))) {
        defaultUseOrg = String.valueOf(longinOrg);
      }
    }
    return defaultUseOrg;
  }

  /**
   * 获取列表过滤项中的默认组织
   * @param pageCache
   * @param entityId 业务实体标识
   * @return 组织id
   */
  public static long getFilterInitDefOrgId(IPageCache pageCache, String entityId) {
    // An explicit "orgid" in the page cache takes priority over any default.
    String orgidStr = pageCache.get("orgid");
    if (orgidStr != null) {
      return Long.parseLong(orgidStr);
    }

    long deforgId = 0;
    String deforg = pageCache.get("deforg");
    // The default org is computed once and stored as "deforg" for later calls. If none exists, 0
    // is returned and nothing is cached.
    if (deforg == null) {
      deforg = GLUtil.getDefaultUseOrg(GLUtil.getAllUseOrg(entityId));
      if (deforg != null) {
        pageCache.put("deforg", deforg);
        deforgId = Long.parseLong(deforg);
      }
    } else {
      deforgId = Long.parseLong(deforg);
    }
    return deforgId;
  }

  /**
   * 获取操作结果的错误信息
   *
   * @param result
   * @return
   */
  public static String getErrorInfoByOperationResult(OperationResult result) {
    // Returns "" for a successful result.
    StringBuilder msg = new StringBuilder();
    if (!result.isSuccess()) {
      int successCount = result.getSuccessPkIds().size();
      // A partial failure reports the success count, e.g. 3 ids succeeded gives the localized "3
      // succeeded, some failed" message; then each error or validation message follows on its own
      // line.
      if (successCount > 0) {
        msg.append(String.format(
            ResManager.loadKDString("操作成功%d条数据，部分失败", "GLUtil_2", "fi-gl-common",
                new Object[0]), successCount));
      } else {
        msg.append(
            ResManager.loadKDString("操作失败", "GLUtil_3", "fi-gl-common", new Object[0]));
      }
      List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
      for (IOperateInfo info : infos) {
        msg.append("\n");
        msg.append(info.getMessage());
      }
    }
    return msg.toString();
  }

  /**
   * 获取某一账簿被开启的期间
   * @param orgId
   * @param bookTypeId
   * @return 排序后的期间
   */
  public static List<Long> getOpenPeriod(long orgId, long bookTypeId) {
    // Cached per thread under a key that must match removeOpenedPeriodCache exactly. The
    // opened-period rows come through the platform cache, and ids are sorted ascending.
    return (List<Long>) ThreadCache
        .get(GLUtil.class.getName() + "#getOpenPeriod_" + orgId + "_" + bookTypeId, () -> {
          QFBuilder qfBuilder = new QFBuilder();
          qfBuilder.add("org", QCP.equals, orgId);
          qfBuilder.add("booktype", QCP.equals, bookTypeId);
          // 打开期间须读取缓存
          Map<Object, DynamicObject> openPeiodDynCache = BusinessDataServiceHelper
              .loadFromCache("gl_openedperiod", "period.id", qfBuilder.toArray());
          // 通过期间值从小到大排序
          return openPeiodDynCache.values().stream()
              .map(x -> x.getLong("period.id"))
              .sorted(Comparator.comparing(x -> x)).collect(Collectors.toList());
        });
  }

  /**
   * 期间被打开或关闭时, 需要清空这个账簿被打开的期间缓存
   * @param orgId
   * @param bookTypeId
   */
  public static void removeOpenedPeriodCache(long orgId, long bookTypeId) {
    // Clears the local cache entry for this book's opened periods and the per-thread list of getOpenPeriod.
    ThreadCache.remove(GLUtil.class.getName() + "#getOpenPeriod_" + orgId + "_" + bookTypeId);
    // The key is built from the same prefix, org and book. After removing both layers, the next
    // getOpenPeriod reloads from the database.
    CacheKey cacheKey =
        CacheKey.getCacheKey(CacheKeyPrefix.GL_OPENPERIOD, orgId, bookTypeId);
    LocalCacheHelper.remove(cacheKey);
  }

  /**
   * 获取初始化/全局的失效日期
   * @return
   */
  public static Date getEndDate() {
    // A new Date is returned each call, parsed at local midnight in the JVM's default time zone,
    // so callers may modify it.
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
    try {
      return dt.parse("2999-12-31");
    } catch (ParseException e) {
      throw new KDBizException(ResManager.loadKDString("日期解析异常", "GLUtil_4", "fi-gl-common", new Object[0]));
    }
  }

  /**
   * 获取初始化/全局的生效日期
   * @return
   */
  public static Date getInitBeginDate() {
    // Same parsing rules as getEndDate.
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
    try {
      return dt.parse("1900-01-01");
    } catch (ParseException e) {
      throw new KDBizException(ResManager.loadKDString("日期解析异常", "GLUtil_4", "fi-gl-common", new Object[0]));
    }
  }

  /**
   * Resolves the constant to its entity key and searches upward by that key.
   */
  public static IFormView getSpecifiedUpperFormView(IFormView curView, Constant formConstant) {
    return getSpecifiedUpperFormView(curView, formConstant.getEntityKey());
  }
  
  /**
   * 获取指定form key 的上层视图
   * @param curView
   * @param formKey
   * @return
   */
  public static IFormView getSpecifiedUpperFormView(IFormView curView, String formKey) {
    // Walks the chain of parent pages, starting with the current view, until a view with the
    // requested entity id is found.
    String curPageId = curView.getPageId();
    IFormView originalView = curView;
    while (!StringUtils.isEmpty(curPageId) && !Objects.isNull(curView)) {
      if (formKey.equals(curView.getEntityId())) {
        return curView;
      }
      curPageId =
          curView.getFormShowParameter().getParentPageId();
      // Each parent is fetched through the original view; the walk ends with null when a page id
      // is empty or no view exists for it.
      curView = originalView.getViewNoPlugin(curPageId);
    }
    return null;
  }

  /**
   * 注册F7过滤器
   * @param f7Control
   * @param customsFilters
   * @param idNeedClearOriginal
   */
  public static void registerListener(BasedataEdit f7Control, List<QFilter> customsFilters, boolean idNeedClearOriginal) {
    // The listener runs on every F7 open. It optionally clears the list's existing filters, then
    // appends the custom ones.
    f7Control.addBeforeF7SelectListener(evt -> {
      ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
      // The list of custom filters is captured by reference, so later changes to it affect
      // subsequent opens.
      List<QFilter> filters = (List)param.getListFilterParameter().getQFilters();
      if (idNeedClearOriginal) {
        filters.clear();
      }
      filters.addAll(customsFilters);
      f7Control.getFieldKey();
    });
  }

  /**
   * 单个id的转换
   * @param strID 待转换成Long的String
   * @return 转换结果
   */
  public static Long transferStr2Long(Object strID) {
    // Only String input is accepted; any other type throws IllegalStateException. The string must
    // be a valid long.
    if (strID instanceof String) {
      return Long.parseLong(strID.toString());
    } else {
      throw new IllegalStateException("error transfer at Object: " + strID.toString());
    }
  }

  /**
   * 多个id的转换
   * @param toTrans 待转换的
   * @param resCol 结果集
   */
  public static Collection<Long> groupTransferStr2Long(Iterable toTrans, Collection<Long> resCol) {
    // Both arguments must be non-null.
    Objects.requireNonNull(resCol, "illegal method invoke for toTrans param");
    Objects.requireNonNull(toTrans, "illegal method invoke for result collection param");
    // Each element's toString must parse as a long. Results are added to resCol, which is also
    // returned.
    toTrans.forEach(objID -> {
      resCol.add(Long.parseLong(objID.toString()));
    });
    return resCol;
  }

  /**
   * 核算维度组ID转化成显示字符串
   * @param assgrpid
   * @return
   */
  public static String assgrpId2String(Long assgrpid) {
    // Cached per group id for the thread. An unknown id gives "", and otherwise the stored assvals
    // JSON is rendered with ";" as separator.
    return (String) ThreadCache.get("GLUtil.assgrpId2String." + assgrpid.toString(), () -> {
      DynamicObject assgrp = QueryServiceHelper
          .queryOne("gl_assist", "assvals",
              new QFilter[]{new QFilter("id", QCP.equals, assgrpid)});
      if (assgrp == null) {
        return "";
      }
      String value = assgrp.getString("assvals");
      return dealAssgrp(JSONObject
          .parseObject(value), ";");
    });
  }

  /**
   * 按系统参数设置的时机发送或删除凭证的消息通知
   * @param vouchers 正在被考虑发消息的凭证
   * @param isForward 是否为发送消息
   */
  public static void sendOrDelNoticeByTime(DynamicObject[] vouchers, boolean isForward) {
    // An empty array returns immediately without reading parameters.
    if (vouchers.length == 0) {
      return;
    }
    // Each org's send-time parameter is read once per call and reused for its other vouchers.
    Map<Long, Character> org2time = new HashMap<>(16);
    Set<Long> voucherIdSetAfterFilter = Arrays.stream(vouchers)
        .filter(v -> {
          // 发消息时跳过来源类型为"1"的凭证
          if (isForward && "1".equals(v.getString("sourcetype"))) {
            return false;
          }
          // A posted voucher is compared as status "D" regardless of its billstatus.
          boolean isPost = v.getBoolean("ispost");
          Long orgId = v.getLong("org_id");
          Character sendTime = org2time.get(orgId);
          if (sendTime == null) {
            // Missing parameter defaults to "B". Deleting uses the previous status letter, so a
            // send time of "C" deletes at "B".
            sendTime = Optional.ofNullable(getSystemParam("timetosend", orgId))
                .orElse("B").toString().charAt(0);
            sendTime = isForward ? sendTime.charValue() : (char) (sendTime.charValue() - 1) ;
            org2time.put(orgId, sendTime);
          }
          // A voucher qualifies when its status, or "D" if posted, equals the org's trigger
          // letter. For example, with "C" a non-posted voucher in status C is sent.
          return (isPost ? "D" : v.getString("billstatus")).equals(String.valueOf(sendTime));
        })
        .map(v -> v.getLong("id"))
        .collect(Collectors.toSet());
    // Publishes one queued notice for all qualifying vouchers, sent after the transaction.
    if (!voucherIdSetAfterFilter.isEmpty()) {
      NoticeQueueParam param = new NoticeQueueParam(isForward ? "send_all" : "delete_all",
          voucherIdSetAfterFilter);
      NoticeQueuePulisher noticeQueuePulisher = new NoticeQueuePulisher();
      noticeQueuePulisher.pulishAfterTx(param);
    }
  }

  /**
   * Returns the negation of the rate type's boolean value for the currency pair on that date.
   */
  public static boolean isDirectRate(long baseCur, long targetCur, Date date) {
    RateType rateType = RateServiceHelper.getRateType(baseCur, targetCur, date);
    return !rateType.getValue();
  }

  /**
   * 获取币别金额精度
   * @param currencyId
   * @return
   */
  public static int getCurrencyScale(Long currencyId) {
    // Amount precision, cached per currency for the thread under a key tagged "amt"; the currency
    // must exist.
    return (int) ThreadCache.get(
        ThreadCacheKey.getCurrencyPrecisionKey(currencyId, "amt"),
        () -> BusinessDataServiceHelper
            .loadSingleFromCache(currencyId, "bd_currency").getInt("amtprecision")
    );
  }

  /**
   * 获取币别单价精度
   * @param currencyId
   * @return
   */
  public static int getCurrencyPriceScale(Long currencyId) {
    // Unit-price precision, cached separately under a key tagged "pri".
    return (int) ThreadCache.get(
        ThreadCacheKey.getCurrencyPrecisionKey(currencyId, "pri"),
        () -> BusinessDataServiceHelper
            .loadSingleFromCache(currencyId, "bd_currency").getInt("priceprecision")
    );
  }

  /**
   * 序列化过滤条件
   * @param filters
   * @return
   */
  public static String serializeQFilter(QFilter... filters) {
    // Null filters are dropped and the rest joined with "|".
    return Arrays.stream(filters)
        .filter(Objects::nonNull)
        .map(QFilter::toSerializedString)
        .collect(Collectors.joining("|"));
  }

  /**
   * 反序列化过滤条件
   * @param filterStr
   * @return
   */
  public static QFilter[] deserializeQFilter(String filterStr) {
    // Splits on "|", so a round trip holds only while no serialized filter contains that
    // character.
    return Arrays.stream(StringUtils.split(filterStr, "|"))
        .map(QFilter::fromSerializedString)
        .collect(Collectors.toList())
        .toArray(new QFilter[0]);
  }

  /**
   * 设置快捷键集合, setShortKey一次只能设置一个
   *
   * @param shortCuts
   */
  public static void setShortCuts(Collection<String> shortCuts, IFormView view) {
    // Wraps every shortcut as a keyDown entry inside one inner array, so all of them go to the
    // client in a single setShortCuts action.
    JSONArray arrayItem = new JSONArray();
    shortCuts.forEach(shortcut -> arrayItem.add(new JSONObject(ImmutableMap
        .of("type", "keyDown", "shortCuts", shortcut))));
    JSONArray jsonArray = new JSONArray(Collections.singletonList(arrayItem));

    ((IClientViewProxy) view.getService(IClientViewProxy.class))
        .addAction("setShortCuts", jsonArray);
  }

  /**
   * 计算HashMap.put 元素时初始化capacity
   *
   * @param n 即将put的map中entry个数
   * @return
   */
  public static int calInitialCapacity(int n) {
    // Sizes a HashMap so n entries fit under the 0.75 load factor without resizing, e.g. n = 12
    // gives 12 / 0.75 + 1 = 17.
    return (int) (n / 0.75f + 1.0f);
  }

  /**
   * 是否是最新版本的过滤项
   * @param qFilter
   * @return
   */
  public static boolean isLastVersionFilter(QFilter qFilter) {
    // True only for a filter of the form enddate = the date from getEndDate, compared with
    // Date.equals, so the value must be that exact instant.
    return qFilter.getProperty().equals("enddate")
        && qFilter.getCP().equals(QCP.equals)
        && qFilter.getValue().equals(GLUtil.getEndDate());
  }

  /**
   * 根据periodId 判断打开关闭期间
   * @param orgId  核算组织Id
   * @param bookTypeId  核算账簿Id
   * @param periodId 期间Id
   * @return true 为关闭期间, false为打开期间
   */
  public static boolean isClosePeriod(long orgId, long bookTypeId, long periodId) {
    // Starts as closed. Each of the following rules can then mark the period open.
    boolean result = true;
    List<Long> openPeriod = GLUtil.getOpenPeriod(orgId, bookTypeId);
    // A period present in the book's opened-period list is open.
    if (!CollectionUtils.isEmpty(openPeriod) && openPeriod.contains(periodId)) {
      result = false;
    }
    // With an accounting-system book, the current period is open, as is any period that begins
    // after the current period's begin date.
    AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
    if (bookDyn != null) {
      long curPeriod = bookDyn.getCurPeriodId();
      if (periodId == curPeriod) {
        result = false;
      } else {
        Date beginDate = new Date();
        Date curEnddate = new Date();
        DynamicObjectCollection periodDyn =
            QueryServiceHelper
                .query("bd_period", "id,begindate,enddate", new QFilter("id", QCP.in,
                    Arrays.asList(periodId, curPeriod)).toArray());
        for (DynamicObject dyn : periodDyn) {
          long id = dyn.getLong("id");
          if (id == periodId) {
            beginDate = dyn.getDate("begindate");
          } else if (id == curPeriod) {
            // Both periods are read in one query. Any id missing from it leaves its date at the
            // current time.
            curEnddate = dyn.getDate("begindate");
          }
        }
        // For example, with current period March and periodId April, April begins later and is
        // reported open.
        if (beginDate.after(curEnddate)) {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * 获取币别的精度
   * @param currencyDyn 币别的动态对象
   * @return 精度
   */
  public static int getCurrencyScale(DynamicObject currencyDyn) {

    // Cached per currency under the one-argument precision key, distinct from the "amt" key of the
    // Long overload.
    return (int) ThreadCache.get(ThreadCacheKey.getCurrencyPrecisionKey((Long) currencyDyn.getPkValue()), () -> {
      int scale;
      try {
        // If the object lacks amtprecision, the currency is reloaded by primary key through the
        // Long overload.
        scale = currencyDyn.getInt("amtprecision");
      } catch (Exception e) {
        // 对象中取不到精度字段时按币别id重新加载
        scale = GLUtil.getCurrencyScale((Long) currencyDyn.getPkValue());
      }
      return scale;
    });
  }

  /**
   * Returns the dynamic type behind a complex property such as an entry or reference. A non-main
   * entity type, or a non-complex property, throws KDBizException.
   */
  public static DynamicObjectType getDTByPropName(DynamicObject dynamicObject, String propName) {
    if (dynamicObject.getDataEntityType() instanceof MainEntityType) {
      MainEntityType entityType = (MainEntityType) dynamicObject.getDataEntityType();
      IDataEntityProperty property = entityType.findProperty(propName);
      if (property instanceof IComplexProperty) {
        return (DynamicObjectType) ((IComplexProperty) property).getComplexType(dynamicObject);
      } else {
        throw new KDBizException("property not instance of IComplexProperty");
      }
    } else {
      throw new KDBizException("dynamic object not instance of MainEntityType");
    }
  }

  /**
   * Builds a size-bounded Guava cache preloaded with every record matching initFilters. Misses are
   * loaded one by one through the platform cache.
   */
  public static LoadingCache<Long, DynamicObject> getDyoLoadingCache(String entityName, String selectFields,
      long maximumSize, QFilter... initFilters) {
    LoadingCache<Long, DynamicObject> cache =
        CacheBuilder.newBuilder().maximumSize(maximumSize)
            .build(getCacheLoader(entityName, selectFields));
    // Primary keys must be Long, since they are cast to become cache keys.
    Map<Long, DynamicObject> collect = BusinessDataServiceHelper
        .loadFromCache(entityName, selectFields, initFilters)
        .entrySet().stream().collect(Collectors
            .toMap((entry) -> (Long) entry.getKey(), Map.Entry::getValue));
    // Preloaded entries still count against maximumSize, so a preload larger than the bound is
    // partly evicted.
    cache.putAll(collect);
    return cache;
  }

  private static CacheLoader<Long, DynamicObject> getCacheLoader(String entityName,
      String selectFields) {
    // Each miss loads the single record with the same select fields used for the preload.
    return CacheLoader.from(pk -> {
      return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectFields);
    });
  }

  /**
   * Shared fixed set of budget account-type codes, exposed only through copies.
   */
  private static final Set<String> budgetTypes = new HashSet<>(Arrays.asList("A","B","C"));

  /**
   * 获取预算科目类型代码
   * @return
   */
  public static Set<String> getBudgetTypes() {
    // Returns a fresh copy, so callers may modify it without affecting the shared set.
    return new HashSet<>(budgetTypes);
  }

  /**
   * 快速提取
   * @param collection    待提取集合
   * @param mapper        提取器
   * @param <T>
   * @param <U>
   * @return
   */
  public static <T, U> List<T> extractToList( Collection<U> collection,
      Function<U, T> mapper) {
    // Maps each element in iteration order into a new mutable list.
    return collection.stream().map(mapper)
        .collect(Collectors.toList());
  }

  /**
   * 已审核凭证在不允许修改现金流量项目的参数下, 若所在期间未关闭则不允许修改现金流量
   *
   * @param orgId     核算组织
   * @param bookTypeId     主账簿
   * @param vchPeriodId   凭证所在期间
   * @param billStatus    单据状态
   * @return 返回true才能操作
   */
  public static boolean isCurrentVoucherAllowModifyCF(long orgId, long bookTypeId, long vchPeriodId,
      String billStatus) {
    // Only audited vouchers (status "C") are restricted; other statuses are always allowed.
    if ("C".equals(billStatus)) {
      // The parameter defaults to true, so editing is allowed unless explicitly disabled.
      boolean isAllowAuditModifyCFItem = SystemParamHelper
          .getBooleanParam("mdifyauditcfitem", orgId, true);
      // 业务日期期间开关
      if (!isAllowAuditModifyCFItem && !isClosePeriod(orgId, bookTypeId, vchPeriodId)) {
        // 不允许修改且业务日期期间是打开期间
        return false;
      }
    }
    return true;
  }

  /**
   * Maximum characters kept per filter by formatFilterAsString.
   */
  private static final int FILTER_LEN_LIMIT = 500;
  /**
   * 将Filter流全部格式化成字符串并拼接, 过长的截断
   * @param filterStream
   * @return
   */
  public static String formatFilterAsString(Stream<QFilter> filterStream) {
    // Null filters print as "null", and entries are joined with " | ".
    return org.apache.commons.lang3.StringUtils.join(filterStream.map(x -> {
      if (null == x) {
        return "null";
      }
      String fullString = x.toString();
      // Long filters are cut at 500 characters and a count of the omitted characters is appended,
      // e.g. a 620-character filter keeps 500 and reports 120 ignored.
      return fullString.length() <= FILTER_LEN_LIMIT ? fullString
          : fullString.substring(0, FILTER_LEN_LIMIT) + String
              .format("--ignore %s chars -- ", fullString.length() - FILTER_LEN_LIMIT);
    }).collect(Collectors.toList()), " | ");
  }

  /**
   * 获取过滤值的原子值集合
   * @param value
   * @return
   */
  public static List<Object> getValuesFromQFilterValue(Object value) {
    // A Collection is flattened one level into the list. Any other value, including an array or
    // null, becomes a single element.
    List<Object> res = new ArrayList<>(8);
    if (value instanceof Collection) {
      res.addAll((Collection) value);
    } else {
      res.add(value);
    }
    return res;
  }

  /**
   * 查询核算辅助余额表
   * @param ormBalanceEntity 余额表动态类
   * @param selectors 查询字段，以逗号分割，如id,startdate,enddate
   * @param filters 过滤器数组
   * @param queryOrder 排序
   * @param limit   限制结果数量
   * @param entity  操作的实体
   * @return
   */
  public static DataSet queryBalanceByAssist(MainEntityType ormBalanceEntity,
      String selectors, QFilter[] filters, String queryOrder, int limit, String entity) {
    // A null entity type fails fast with IllegalArgumentException before any query.
    Preconditions.checkArgument(ormBalanceEntity != null);
    ORM orm = ORM.create();
    orm.setDataEntityType(entity, ormBalanceEntity);
    // With debug tracing enabled, each filter is logged truncated to 1000 characters; filters must
    // then be non-null.
    if (DebugTrace.enable()) {
      LOG.info("balance_query filters :{}, order: {}, limit: {}",
          String.join(" | ", Arrays.asList(filters).stream()
              .map(x -> org.apache.commons.lang3.StringUtils.truncate(x.toString(), 1000))
              .collect(Collectors.toList())),
          queryOrder,
          limit
      );
    }
    // Times only the queryDataSet call and logs the elapsed milliseconds. The returned dataset
    // must be closed by the caller.
    long qTick = System.currentTimeMillis();
    DataSet balance = orm.queryDataSet(GLUtil.class.getName(), entity,
        selectors,
        Arrays.asList(filters).toArray(new QFilter[0]),
        queryOrder, limit);
    LOG.info("query balance table cost: {}", System.currentTimeMillis() - qTick);
    return balance;
  }
}
