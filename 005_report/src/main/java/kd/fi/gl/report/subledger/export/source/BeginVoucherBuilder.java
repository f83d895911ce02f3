/*
 * Builds the opening journal-voucher rows of the export, and only when the filter's search type is
 * "2"; otherwise an empty set is returned. It reuses the inherited voucher filters but swaps their
 * period and date conditions for "start period, booked before the start date". It queries all
 * matching vouchers, sorted by the mapped order dimensions. It then writes the account level
 * number into accountnumber and tags each row with row type "1".
 */
package kd.fi.gl.report.subledger.export.source;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

/**
 * 期初日记账凭证
 */
public class BeginVoucherBuilder extends VoucherSourceBuilder {

    public BeginVoucherBuilder(Long[] orgs) {
        super(orgs);
    }

    /**
     * 构建期初日记账凭证数据
     * @return 期初日记账DataSet
     */
    @Override
    public DataSet build() {
        final FilterInfo filterInfo = context.getFilterInfo();
        // 搜索方式为 2 时才查询期初凭证
        final String searchType = filterInfo.getString("searchtype");
        if (!"2".equals(searchType)) {
            return GLUtil.getEmptyDS(this.getClass());
        }

        SubLedgerQueryContext.getCurrent().timer.time("begin voucher begin.");
        String selectField = getSelectField(SubLedgerColumnManager::getVoucherSelectors);
        // 获取排序维度并拼接成排序字符串
        String voucherOrder = getVoucherOrder(filterInfo);

        // 源凭证排序，期初日记账 需在最后根据 层级号 进行排序
        selectField += ", entries.account.masterid accountmid";

        // Any period or bookeddate conditions from the inherited filter are dropped and replaced
        // by the two added below. This keeps vouchers of the start period whose booked date falls
        // before the start date.
        final List<QFilter> filters = Arrays.stream(buildVoucherFilter(this.filterInfo, orgs))
                .filter(filter-> {
                    final String property = filter.getProperty();
                    // 排除期间和日期（若存在）的过滤条件
                    return !property.equals("period") && !property.equals("bookeddate");
                }).collect(Collectors.toList());
        // 添加开始期间过滤条件
        filters.add(new QFilter("period", "=", context.getStartPeriod(orgs[0])));
        // 添加开始日期过滤条件 bookeddate < 开始日期
        filters.add(new QFilter("bookeddate", "<", context.getStartDate()));
        // 全量查询凭证数据集
        DataSet set = VoucherQueryUtils.queryDataSet(selectField, filters.toArray(new QFilter[0]), voucherOrder, -1);

        SubLedgerQueryContext.getCurrent().timer.time("voucher done.");
        // 增加accountnumber字段，并赋值，确定不同账号层级的排序
        set = set.map(new ExportDimVchQuery.AccountNumOnLevelMapper(set.getRowMeta(), "accountmid", "entries.account.number"))
                .updateField("accountnumber", "entries.account.number");
        return set.addField("1", "rowtype");
    }

    /**
     * 获取期初日记账凭证的排序条件
     * @param filter 过滤条件
     * @return 期初日记账凭证排序条件
     */
    private String getVoucherOrder(FilterInfo filter) {
        // Each order dimension is mapped through orderFieldsMap, falling back to an "entries."
        // prefix: a key "currency" missing from the map becomes "entries.currency".
        return context.getOrderDimensions().stream()
                .map(key -> orderFieldsMap.getOrDefault(key, "entries." + key))
                .collect((Collectors.joining(", ")));
    }

}
