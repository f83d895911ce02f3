/*
 * Chooses the IQuery implementation for a voucher list from a VoucherListContext. The first-page
 * query is given a VoucherPkQuery to fetch ids.
 */
package kd.fi.gl.formplugin.voucher.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.IQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.formplugin.voucher.VoucherFirstPageQuery;
import kd.fi.gl.formplugin.voucher.VoucherIdQuery;
import kd.fi.gl.formplugin.voucher.VoucherSqlQuery;

public class VoucherQueryFactory {

    private static final String KEY_ENABLE_FIRST_PAGE_QUERY = "fi.gl.voucher.query.firstPageQuery.enable";

    private static Log LOGGER = LogFactory.getLog(VoucherQueryFactory.class);

    public static IQuery getVoucherQuery(VoucherListContext context) {
        // The first-page query requires page start 0, header-only filters, entry selection, not
        // all rows selected, a positive limit and the property (default true). The property is
        // checked last, so it is read and logged only when all else holds.
        if (context.isFirstPage()
                && context.isOlnyHeadFilter()
                && context.isSelectEntry()
                && !context.getQueryBuilder().isSelectedAllRows()
                && context.getQueryBuilder().getLimit() > 0
                && isFirstPageQueryEnable()) {
            VoucherFirstPageQuery voucherFirstPageQuery = new VoucherFirstPageQuery();
            voucherFirstPageQuery.setPkQuery(getVoucherPkQuery(context));
            return voucherFirstPageQuery;
        } else if (context.isForceSqlQuery() || StringUtils.isEmpty(context.getQueryBuilder().getOrderBys())) {
            return new VoucherSqlQuery();
        } else {
            return new VoucherIdQuery();
        }
    }

    public static IPkQuery getVoucherPkQuery(VoucherListContext context) {
        // The context is not used; a new instance is returned on each call.
        return new VoucherPkQuery();
    }

    private static boolean isFirstPageQueryEnable() {
        boolean isFirstPageQueryEnable = Boolean.parseBoolean(
                AppHelper.getSystemProperty(KEY_ENABLE_FIRST_PAGE_QUERY, Boolean.TRUE.toString()));
        LOGGER.info("voucher_query_firstPageQuery enable:" + isFirstPageQueryEnable);
        return isFirstPageQueryEnable;
    }
}
