/*
 * Wraps a list QueryBuilder with two switches, both true by default. From the builder it derives
 * the facts VoucherQueryFactory uses to pick a query: whether this is the first page, and whether
 * all filters stay on voucher header fields.
 */
package kd.fi.gl.formplugin.voucher.list;

import java.util.Arrays;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class VoucherListContext implements IListContext {
    private final QueryBuilder queryBuilder;
    private boolean forceSqlQuery = true;
    private boolean selectEntry = true;

    public VoucherListContext(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return this.queryBuilder;
    }

    public boolean isForceSqlQuery() {
        return this.forceSqlQuery;
    }

    public void setForceSqlQuery(boolean forceSqlQuery) {
        this.forceSqlQuery = forceSqlQuery;
    }

    public boolean isSelectEntry() {
        return this.selectEntry;
    }

    public void setSelectEntry(boolean selectEntry) {
        this.selectEntry = selectEntry;
    }

    public boolean isFirstPage() {
        return getQueryBuilder().getStart() == 0;
    }

    /**
     * True only when no top-level filter, and no nest returned by getNests(true), is an entry
     * filter. An empty filter array therefore yields true.
     */
    public boolean isOlnyHeadFilter() {
        return Arrays.stream(getQueryBuilder().getFilters())
            .noneMatch(x -> isEntriesFilter(x) || x.getNests(true)
                .stream()
                .anyMatch(y -> isEntriesFilter(y.getFilter())));
    }

    /**
     * A filter counts as an entry filter when its property starts with "entries.", or when the
     * property is the literal "1" and the value's text contains "entries.".
     */
    private boolean isEntriesFilter(QFilter filter) {
        return filter != null && (filter.getProperty()
            .startsWith("entries.") || "1".equals(filter.getProperty()) && filter.getValue() != null && filter.getValue()
            .toString()
            .contains("entries."));
    }
}
