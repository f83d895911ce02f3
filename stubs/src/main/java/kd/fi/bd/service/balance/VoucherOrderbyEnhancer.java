// Stand-in for the host platform (its other module, fi.bd): VoucherOrderbyEnhancer, written from its callers.
package kd.fi.bd.service.balance;

/** Makes a voucher list order total: the id is added as the last key when it is missing. */
public class VoucherOrderbyEnhancer {
    public static String enhanceOrderby(OrderEnhanceParam param) {
        String order = param.getOrderBys() == null ? "" : param.getOrderBys().trim();
        if (order.matches("(?i)(.*,\\s*)?id(\\s+(asc|desc))?(\\s*,.*)?")) {
            return order;
        }
        return order.isEmpty() ? "id" : order + ",id";
    }
}
