// Stand-in for the host platform: FilterBuilder, written from its callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * Turns a filter condition into QFilters. Compare types are the filter grid's codes ("110" equal,
 * "111" in, "59" like) or an operator written out ("=", "&gt;=", "in", "not in", "like"...).
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType) { this(entityType, new FilterCondition()); }
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) { this.entityType = entityType; this.condition = condition == null ? new FilterCondition() : condition; }
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isPrivacy) { this(entityType, condition); }
    /**
     * These setters have empty bodies in this stub, so date and current-user conditions are never
     * resolved as the platform's builder does.
     */
    public void setTimeService(ITimeService timeService) { }
    public void setUserService(IUserService userService) { }
    /**
     * The brackets are dropped in this stub, so rows join strictly left to right, whereas the
     * platform's builder groups rows by their brackets.
     */
    public void addFilterField(String fieldName, String compareType, String leftBracket, String rightBracket, List<Object> value, String logic) {
        FilterCondition.FilterRow row = new FilterCondition.FilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setValue(value);
        if (logic != null && !logic.isEmpty()) row.setLogic(logic);
        condition.getFilterRow().add(row);
    }
    public void buildFilter() { buildFilter(false); }
    public void buildFilter(boolean ignoreEmpty) {
        qFilters.clear();
        qFilter = null;
        String logic = "0";
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (Object v : row.getValue()) values.add(v instanceof Map ? ((Map<?, ?>) v).get("value") : v);
            String cp = operator(row.getCompareType());
            QFilter f = new QFilter(row.getFieldName(), cp, cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0));
            qFilters.add(f);
            qFilter = qFilter == null ? f : "1".equals(logic) ? qFilter.or(f) : qFilter.and(f);
            logic = row.getLogic();
        }
    }
    private static String operator(String compareType) {
        if (compareType == null) return "=";
        switch (compareType) {
            case "110": return "=";
            case "111": return "in";
            case "59": return "like";
            default: return compareType.matches("[a-z =!<>]+") ? compareType : "=";
        }
    }
    public QFilter getQFilter() { return qFilter; }
    public List<QFilter> getQFilters() { return qFilters; }
    public String getFilterString() { return qFilter == null ? "" : qFilter.toString(); }
    public MainEntityType getEntityType() { return entityType; }
}
