/*
 * Period-end exchange adjustment helpers that collect adjustment currencies from account views,
 * pick the latest usable rate for each source currency from a rate table, and load adjustment,
 * book and account records by id. getAdjExchRate reads the book's current period, base currency
 * and rate table, then calls getAdjustExchange with the period end date. fetchInitData stores that
 * map under the key "adjExchRate". Data sets opened internally are closed in finally blocks, but
 * getAccountParam(String, Long) returns an open DataSet that the caller must close.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 期末调汇用到的一些工具方法
 *
 **/
public class GLAdjustExchangeRateUtil {
    /**
     * Collects the currencies of account views visible to orgId that have ischangecurrency = "1",
     * excluding currencyID. The Set removes currencies that appear on several accounts, and the
     * result is empty when no row matches.
     */
    public static Set<Long> getLocalAdjustExCurId(Long orgId, long currencyID) {
        Set<Long> result = new HashSet<>();
        String accCurSelect = "currencyentry.currency currency";
        QFilter forgid = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter fischangecurrency = new QFilter("ischangecurrency", "=", "1");
        QFilter notBasecurrency = new QFilter("currencyentry.currency", "!=", currencyID);
        QFilter[] filter = new QFilter[]{forgid, fischangecurrency, notBasecurrency};
        DataSet currDataSet = QueryServiceHelper.queryDataSet("gl.AdjustExchangeRateEdit.setCurrency", "bd_accountview", accCurSelect, filter, null);
        try {
            for (Row row : currDataSet) {
                long currencyid = row.getLong("currency");
                result.add(currencyid);
            }
        } finally {
            // Runs even if reading a row throws, so the data set is never left open.
            currDataSet.close();
        }
        return result;
    }

    /**
     * 获得本币汇率表某天的最新最佳调价汇率
     *
     * @param exRateTableId    汇率表id
     * @param targetCurrencyId 目的币别id
     * @param availTime        汇率某天生效日期
     * @return AdjExchRateLatest
     **/
    public static Map<Long, GLPeriodEnd.AdjExchRateLatest> getAdjustExchange(final long exRateTableId, final long targetCurrencyId, final Date availTime) {
        // The map is keyed by source currency id (orgcur.id). Only rows for this table and target
        // currency with foreignexcid "2" and an effective date on or before availTime are read.
        // Row order is not relied on, because isEffcetdate decides whether each row replaces the
        // current entry. Every entry has convertRatea 0 and precision 0.
        Map<Long, GLPeriodEnd.AdjExchRateLatest> result = new HashMap<>();
        QFilter ftargetcur = new QFilter("cur", "=", targetCurrencyId);
        QFilter fexchtable = new QFilter("exctable", "=", exRateTableId);
        QFilter effTime = new QFilter("effectdate", "<=", availTime);
        QFilter quoteprice = new QFilter("foreignexcid", "=", "2");
        QFilter[] filters2 = new QFilter[]{ftargetcur, fexchtable, quoteprice, effTime};
        DataSet dataSet = QueryServiceHelper.queryDataSet("gl.adjustexchangerate.exrate", "bd_exrate_tree", "exctable,orgcur.id cyid,orgcur.number cynumber, orgcur.name cyname,cur,convertmode,exctype,effectdate,excval", filters2, null);
        try {
            for (Row row : dataSet) {
                long cyID = row.getLong("cyid");
                String cyNumber = row.getString("cynumber");
                String cyName = row.getString("cyname");
                String type = row.getString("exctype");
                String cm = row.getString("convertmode");
                Date effectdate = row.getDate("effectdate");
                BigDecimal rate = row.getBigDecimal("excval");
                GLPeriodEnd.AdjExchRateLatest adjRex;
                GLPeriodEnd.AdjExchRateLatest lex = new GLPeriodEnd.AdjExchRateLatest(cyID, cyNumber, cyName, type, cm, rate, new BigDecimal(0), effectdate);
                adjRex = result.get(cyID);
                // Example for one currency with availTime Jan 31: rows effective Jan 20 and Jan 5
                // arrive in either order, and the Jan 20 row is kept.
                if (isEffcetdate(effectdate, cm, adjRex)) {
                    result.put(cyID, lex);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return result;
    }

    /**
     * Returns true when no entry exists yet, or when the stored date is earlier than the new row's
     * date. On an equal date it returns true only if the new row's convert mode is "1". For
     * example, a stored Jan 20 entry is replaced by a new Jan 20 row with mode "1" but kept
     * against a new row with mode "0".
     */
    private static boolean isEffcetdate(Date effectdate, String cm, GLPeriodEnd.AdjExchRateLatest adjRex) {
        if (null == adjRex) {
            return true;
        }
        Date date = adjRex.getEffectdate();
        if (date.before(effectdate)) {
            return true;
        }
        if (date.equals(effectdate) && cm.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * 根据id获取调汇的动态对象
     *
     * @param object 单据id
     * @return DynamicObject
     */
    public static DynamicObject getAdjustExchangeRateInfo(Object object) {
        return BusinessDataServiceHelper.loadSingle(object, "gl_adjustexchangerate");
    }

    /**
     * Returns a map with exactly one key, "adjExchRate".
     */
    public static Map<String, Map<Long, GLPeriodEnd.AdjExchRateLatest>> fetchInitData(long orgId, long bookstypeId) {
        Map<String, Map<Long, GLPeriodEnd.AdjExchRateLatest>> map = new HashMap<>();

        Map<Long, GLPeriodEnd.AdjExchRateLatest> adjExchRate = getAdjExchRate(orgId, bookstypeId);
        map.put("adjExchRate", adjExchRate);
        return map;
    }

    /**
     * 根据账簿id获取账簿的动态对象
     *
     * @param object 账簿id
     * @return DynamicObject
     */
    public static DynamicObject getBook(Object object) {
        return BusinessDataServiceHelper.loadSingle(object, "gl_accountbook");
    }

    /**
     * 获取本币对所有调整汇币别的本币汇率和本币核算汇率(只包含当前期间结束日就已经存在的汇率)
     *
     * @param orgId       核算组织id
     * @param bookstypeId 账簿类型id
     */
    public static Map<Long, GLPeriodEnd.AdjExchRateLatest> getAdjExchRate(long orgId, long bookstypeId) {
        // Passing the period end date as availTime excludes rates that take effect after the
        // current period ends.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
        long curPeriodID = book.getCurPeriodId();
        long localCurrencyID = book.getBaseCurrencyId();
        long localTableID = book.getExrateTableId();
        // Loads the period from cache, and enddate is read from it directly, so the book's current
        // period id must refer to an existing bd_period.
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodID, "bd_period");
        Date prdEnd = curPeriod.getDate("enddate");
        return getAdjustExchange(localTableID, localCurrencyID, prdEnd);
    }

    /**
     * 按科目id查询科目的指定字段
     *
     * @param fields 查询字段
     * @param object 科目id
     */
    public static DataSet getAccountParam(String fields, Long object) {
        // The caller owns the returned DataSet and must close it.
        QFilter q = new QFilter("id", "=", object);
        return QueryServiceHelper.queryDataSet("gl.adjustexchangerate.getBw", "bd_account", fields, new QFilter[]{q}, null);
    }

    /**
     * 按科目id加载科目的动态对象
     *
     * @param object 科目id
     */
    public static DynamicObject getAccountParam(Long object) {
        // Unlike the overload above, this loads from bd_accountview rather than bd_account.
        return BusinessDataServiceHelper.loadSingle(object, "bd_accountview");
    }
}
