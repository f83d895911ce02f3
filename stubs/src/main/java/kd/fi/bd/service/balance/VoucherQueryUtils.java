// Stand-in for the host platform (its other module, fi.bd): VoucherQueryUtils, written from its callers.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Queries over vouchers (gl_voucher); the stand-in keeps no redundant entry fields, so filters stay as given. */
public class VoucherQueryUtils {
    private static final String VOUCHER = "gl_voucher";

    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(), VOUCHER, selectFields, filters,
                orderBys, top);
    }

    public static DataSet ormQueryDataSet(MainEntityType type, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(), type.getName(), selectFields,
                filters, orderBys, top);
    }

    public static boolean exists(QFilter[] filters) {
        return QueryServiceHelper.exists(VOUCHER, filters);
    }

    public static List<Object> queryPrimaryKeys(QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryPrimaryKeys(VOUCHER, filters, orderBys, top);
    }

    /** Whether voucher entries carry header fields for filtering (the fi.gl.voucher.entryredundant setting). */
    public static boolean isEntryRedundantFilterEnable() {
        return Boolean.getBoolean("fi.gl.voucher.entryredundant");
    }

    public static QFilter[] enhanceFilters(QFilter[] filters, boolean selectEntry) {
        return filters == null ? new QFilter[0] : filters.clone();
    }

    public static QFilter[] enhanceFilters(QFilter[] filters, boolean selectEntry, MainEntityType entityType) {
        return enhanceFilters(filters, selectEntry);
    }

    /** The order-by split into its header part (item1) and its entry part (item2, the entries.* keys). */
    public static Tuple<String, String> splitHeadAndEntryOrder(String orderBys) {
        List<String> head = new ArrayList<>();
        List<String> entry = new ArrayList<>();
        if (orderBys != null) {
            for (String part : orderBys.split(",")) {
                if (!part.trim().isEmpty()) {
                    (part.trim().startsWith("entries.") ? entry : head).add(part.trim());
                }
            }
        }
        return new Tuple<>(String.join(",", head), String.join(",", entry));
    }

    /** The filters and all their nested filters, each once. */
    public static List<QFilter> distinctToFilterList(QFilter[] filters) {
        Set<String> seen = new LinkedHashSet<>();
        List<QFilter> list = new ArrayList<>();
        for (QFilter f : filters) {
            List<QFilter> all = new ArrayList<>();
            all.add(f);
            f.getNests(true).forEach(n -> all.add(n.getFilter()));
            for (QFilter one : all) {
                if (seen.add(one.getProperty() + " " + one.getCP() + " " + one.getValue())) {
                    list.add(one);
                }
            }
        }
        return list;
    }

    /** The filters that match, with the nested filters of each that match too. */
    public static List<QFilter> getFilterMatchAndNestsAllMatchFilterList(List<QFilter> filters,
            Predicate<QFilter> match) {
        List<QFilter> list = new ArrayList<>();
        for (QFilter f : filters) {
            if (match.test(f)) {
                list.add(f);
            }
            f.getNests(true).stream().map(n -> n.getFilter()).filter(match).forEach(list::add);
        }
        return list;
    }

    public static List<QFilter> transFilterList(List<QFilter> filters, Function<QFilter, QFilter> f) {
        return filters.stream().map(f).collect(Collectors.toList());
    }
}
