/*
 * Reads filter state from list-page filter controls. getCustomFilterId restores the filter
 * container's values from the page cache and returns the value given for one custom filter field
 * as a Long. The account-book methods take the first value of the "org.name" control filters, find
 * the organization, load its account book, and turn that book's account table into a QFilter.
 * parseCompareTypeToQCP translates the controls' compare-type codes into QFilter operators for
 * both queries.
 */
package kd.fi.gl.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ControlFilterUtil {
    /**
     * Compare-type codes translated by parseCompareTypeToQCP; any code not listed here gives an
     * empty operator.
     */
    private static final String K_LIKE = "59";
    private static final String K_EQUALS = "110";
    private static final String K_IN = "111";

    /**
     * Page-cache key under which the filter container keeps its serialized filter values.
     */
    private static final String PC_FILTERVALUES = "filtercontainerap_cachedFilterValues";

    public static FilterContainerFilterValues getFilterValue(FilterContainer filterContainer) {
        IPageCache pageCache = (IPageCache) filterContainer.getView().getService(IPageCache.class);
        String filterValueStr = pageCache.get(PC_FILTERVALUES);
        // Null when the container has not cached any values yet; getCustomFilterId passes this
        // null on.
        if (filterValueStr == null) {
            return null;
        } else {
            return FilterContainerFilterValues.deSerialize(filterValueStr);
        }
    }

    public static Long getCustomFilterId(String fieldName, FilterContainer filterContainer) {
        Long result = null;
        FilterContainerFilterValues filterValues = getFilterValue(filterContainer);

        if (filterValues == null) {
            return result;
        } else {
            FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();
            // Only the "customfilter" group of other filter values is searched; the comparison
            // ignores case.
            if (otherFilterValues != null && otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")) {
                List<Map<String, List<Object>>> filterValuesList = otherFilterValues.createFilterValuesList();
                // The loop goes on after a match, so if several entries name the field, the last
                // non-empty value wins. A blank value returns null at once.
                for (Map<String, List<Object>> map : filterValuesList) {
                    List<Object> name = map.get("FieldName");
                    if (name.get(0).equals(fieldName)) {
                        List<Object> values = map.get("Value");
                        if (!values.isEmpty()) {
                            String value = (String) values.get(0);
                            if (StringUtils.isBlank(value)) {
                                return null;
                            }
                            // Long.valueOf throws NumberFormatException if the value is not
                            // numeric text.
                            result = Long.valueOf(value);
                        }
                    }
                }
            }

        }

        return result;
    }

    public static QFilter getAccountFilterByOrgAndBookType(ControlFilters cfs) {
        DynamicObject acctbook = getAcctBookByOrgAndBookType(cfs);
        // Null when no account book was found, so callers must be ready to add no filter.
        if (null != acctbook) {
            QFilter faccttable = new QFilter("accounttable", "=", acctbook.getLong("accounttable_id"));
            return faccttable;
        }
        return null;
    }

    public static DynamicObject getAcctBookByOrgAndBookType(ControlFilters cfs) {

        Map<String, ControlFilter> map = cfs.getFilters();
        ControlFilter orgCf = map.get("org.name");
        ControlFilter bookTpyeCf = map.get("org.name");
        // Both control filters must be present, otherwise null is returned.
        if (orgCf != null && bookTpyeCf != null) {
            List<Object> orgVals = orgCf.getValue();
            List<Object> bkVals = bookTpyeCf.getValue();

            // Only the first value of each control filter is used. An unknown compare type gives
            // an empty operator string.
            QFilter qorg = new QFilter("name", parseCompareTypeToQCP(orgCf.getCompareType()), orgVals.get(0));

            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{qorg});

            QFilter bf = new QFilter("booktype.name", parseCompareTypeToQCP(bookTpyeCf.getCompareType()), bkVals.get(0));

            // An organization name that matches nothing gives null.
            if (null != org) {
                QFilter orgId = new QFilter("org", "=", org.getLong("id"));
                DynamicObject acctbook = BusinessDataServiceHelper.loadSingle("gl_accountbook", "accounttable,startperiod", new QFilter[]{bf, orgId});
                return acctbook;
            }
        } else {
            return null;
        }
        return null;
    }

    private static String parseCompareTypeToQCP(String compareType) {
        String filterFormula = "";
        switch (compareType) {
            case K_LIKE:
                filterFormula = "like";
                break;
            case K_EQUALS:
                filterFormula = "=";
                break;
            case K_IN:
                filterFormula = "in";
                break;
            // Codes not listed fall through and leave the empty string.
            default:
        }

        return filterFormula;
    }

}
