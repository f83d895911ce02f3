// Stand-in for the host platform (its other module, fi.bd): RateServiceHelper, written from its callers.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exchange rates from the rate tables (bd_exrate_tree: exctable, orgcur to cur, excval, indirectexrate,
 * precision, effectdate, enable): the latest rate effective on the date. Rates are quoted directly unless
 * indirect conversion is switched on (system property fi.bd.rate.indirect), then indirectly.
 */
public class RateServiceHelper {
    private static final String RATE = "bd_exrate_tree";

    public static boolean isEnableIndirectRateConversion() {
        return Boolean.getBoolean("fi.bd.rate.indirect");
    }

    public static RateType getRateType(Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        return isEnableIndirectRateConversion() ? RateType.INDIRECT_RATE : RateType.DIRECT_RATE;
    }

    public static Map<Long, RateType> batchGetRateType(Set<Long> sourceCurrencyIds, long targetCurrencyId,
            Date date) {
        Map<Long, RateType> map = new HashMap<>();
        sourceCurrencyIds.forEach(id -> map.put(id, getRateType(id, targetCurrencyId, date)));
        return map;
    }

    public static ExchangeRate getDefaultOne() {
        ExchangeRate r = new ExchangeRate();
        r.setDirectRate(BigDecimal.ONE);
        r.setIndirectRate(BigDecimal.ONE);
        return r;
    }

    private static List<DynamicObject> rows(Long sourceCurrencyId, Long targetCurrencyId, Long tableId, Date date) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("exctable", "=", tableId));
        filters.add(new QFilter("cur", "=", targetCurrencyId));
        filters.add(new QFilter("enable", "=", "1"));
        if (sourceCurrencyId != null) {
            filters.add(new QFilter("orgcur", "=", sourceCurrencyId));
        }
        if (date != null) {
            filters.add(new QFilter("effectdate", "<=", date));
        }
        return QueryServiceHelper.query(RATE, "orgcur,excval,indirectexrate,precision,effectdate",
                filters.toArray(new QFilter[0]), "effectdate desc");
    }

    private static ExchangeRate toRate(DynamicObject row, Long source, Long target, Date date) {
        ExchangeRate r = new ExchangeRate();
        r.setRateType(getRateType(source, target, date));
        r.setDirectRate(row.getBigDecimal("excval"));
        r.setIndirectRate(row.getBigDecimal("indirectexrate"));
        return r;
    }

    /** The rate from source to target currency in the table on the date; 1 for the same currency; null if none. */
    public static ExchangeRate getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long tableId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return getDefaultOne();
        }
        List<DynamicObject> rows = rows(sourceCurrencyId, targetCurrencyId, tableId, date);
        return rows.isEmpty() ? null : toRate(rows.get(0), sourceCurrencyId, targetCurrencyId, date);
    }

    public static int getRatePrecision(Long sourceCurrencyId, Long targetCurrencyId, Long tableId, Date date) {
        List<DynamicObject> rows = rows(sourceCurrencyId, targetCurrencyId, tableId, date);
        return rows.isEmpty() || rows.get(0).get("precision") == null ? 6 : rows.get(0).getInt("precision");
    }

    /** The rates to the target currency by source currency (all sources in the table when the set is null), the target itself at 1. */
    public static Map<Long, ExchangeRate> batchGetExchangeRate(Set<Long> sourceCurrencyIds, Long targetCurrencyId,
            Long tableId, Date date) {
        Map<Long, ExchangeRate> map = new HashMap<>();
        for (DynamicObject row : rows(null, targetCurrencyId, tableId, date)) {
            long source = row.getLong("orgcur");
            if ((sourceCurrencyIds == null || sourceCurrencyIds.contains(source)) && !map.containsKey(source)) {
                map.put(source, toRate(row, source, targetCurrencyId, date));
            }
        }
        if (targetCurrencyId != null && (sourceCurrencyIds == null || sourceCurrencyIds.contains(targetCurrencyId)) && !map.containsKey(targetCurrencyId)) {
            ExchangeRate one = getDefaultOne(); // the target currency to itself: 1, as getExchangeRate gives
            one.setRateType(getRateType(targetCurrencyId, targetCurrencyId, date));
            map.put(targetCurrencyId, one);
        }
        return map;
    }
}
