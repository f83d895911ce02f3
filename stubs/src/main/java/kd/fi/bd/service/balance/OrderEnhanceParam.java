// Stand-in for the host platform (its other module, fi.bd): OrderEnhanceParam, written from its callers.
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

/** The voucher list's filters and order, and whether entry fields are selected. */
public class OrderEnhanceParam {
    private final QFilter[] filters;
    private final String orderBys;
    private final boolean selectEntry;

    public OrderEnhanceParam(QFilter[] filters, String orderBys, boolean selectEntry) {
        this.filters = filters;
        this.orderBys = orderBys;
        this.selectEntry = selectEntry;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public boolean isSelectEntry() {
        return selectEntry;
    }
}
