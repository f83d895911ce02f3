// Stand-in for the host platform: BaseDataServiceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data control: with no control strategies here every organization may use all base data, so the
 * filters always hold. Exchange rates are read from the store's bd_exrate_tree rows.
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        return QFilter.of("1=1");
    }

    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }

    /** The control view of an entity: none is set up, so null (callers fall back to their default view). */
    public static DynamicObject getCtrlview(String entityName) {
        return null;
    }

    /** baseCurrencyID and exchangeRateTableID of an accounting organization: those of its book (empty without one). */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "basecurrency,exratetable", new QFilter[] {new QFilter("org", QCP.equals, orgId)});
        if (!books.isEmpty()) {
            info.put("baseCurrencyID", books.get(0).getLong("basecurrency"));
            info.put("exchangeRateTableID", books.get(0).getLong("exratetable"));
        }
        return info;
    }

    /** The rate from one currency to another in a rate table, effective on the date; 1 between equal currencies. */
    public static BigDecimal getExchangeRate(long exRateTableId, long srcCurrencyId, long tgtCurrencyId, Date date) {
        if (srcCurrencyId == tgtCurrencyId) {
            return BigDecimal.ONE;
        }
        QFilter f = new QFilter("exctable", QCP.equals, exRateTableId).and("orgcur", QCP.equals, srcCurrencyId)
            .and("cur", QCP.equals, tgtCurrencyId);
        if (date != null) {
            f.and("effectdate", QCP.less_equals, date);
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval", new QFilter[] {f}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }

    /** The base data meeting the filter (names as they are now; their history is not kept). */
    public static DynamicObjectCollection queryBaseDataByDate(String entityName, Long orgId, QFilter filter, String selectFields, Date date) {
        return QueryServiceHelper.query(entityName, selectFields, filter == null ? null : filter.toArray());
    }
}
