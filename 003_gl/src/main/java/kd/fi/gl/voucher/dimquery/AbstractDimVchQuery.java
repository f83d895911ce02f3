/*
 * Answers a voucher query by first reducing its filters to per-dimension filters, then summarising
 * matching balance rows, then querying vouchers bounded by that summary. query maps the original
 * filters to simple filters. If any filter cannot be mapped, or the factory reports a custom
 * filter, the whole query goes to doCustomFilterQuery. Otherwise each simple filter adds an
 * optional balance-dimension filter and, where its service marks it as extra for the voucher
 * dimensions, a plain voucher filter. Subclasses supply the summary query and the final voucher
 * query, and both read their dimension lists from the shared context.
 */
package kd.fi.gl.voucher.dimquery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.vo.SimpleFilter;
import kd.fi.gl.voucher.dimquery.vdf.VDFFactory;
import kd.fi.gl.voucher.dimquery.vdf.VchDimFilterService;

/**
 * description: <br>
 * 维度组合查凭证
 *
 */
public abstract class AbstractDimVchQuery<R> {

    private final static Log LOGGER = LogFactory.getLog(AbstractDimVchQuery.class);

    private final VchDimFilterService.VDFContext context;

    public AbstractDimVchQuery(VchDimFilterService.VDFContext context) {
        this.context = context;
    }

    /**
     * The original filters are passed through to both final steps along with the split filters.
     */
    public R query(final QFilter[] oriFilters, String selectFields, String orderBy, int top) {
        // 如果过滤条件太复杂，转为较简单的过滤条件进行处理
        Optional<List<SimpleFilter>> vchFilters = map2SimplerFilters(oriFilters);

        // 是否需要以凭证维度先查，可以根据多个因素进行控制，比如查询凭证还是分录，是否有本位币金额过滤，是否有自定义项维度等
        // 复杂的过滤条件无法进行分解，所以只能组装到分录查询
        boolean existCustomFilters = !vchFilters.isPresent() || VDFFactory.existCustomFilter(vchFilters.get().toArray(new SimpleFilter[0]));
        // When mapping failed the Optional is empty, and the short-circuit here makes sure get()
        // below is only reached when it is present.
        if (existCustomFilters) {
            return doCustomFilterQuery(oriFilters, selectFields, orderBy, top);
        }

        // 分离凭证维过滤以及分录过滤条件
        List<QFilter> balDimFilters = new ArrayList<>(8);
        List<QFilter> vchExtFilters = new ArrayList<>(4);
        for (SimpleFilter vchF : vchFilters.get()) {
            VchDimFilterService vdfService = VDFFactory.getVDFService(vchF);
            // A filter may add nothing to the balance side when its service returns empty, yet it
            // can still be kept as an extra voucher filter on the next line.
            vdfService.getBalDimFilter(context, vchF).ifPresent(balDimFilters::add);
            if(vdfService.isExtFilter(getVchQueryDims())){
                // The extra filter is rebuilt from the simple filter's property, comparison and
                // value, not reused from the original QFilter.
                vchExtFilters.add(new QFilter(vchF.getProperty(), vchF.getCP(), vchF.getValue()));
            }
        }

        // The balance dimension list passed here is a fresh copy, so the subclass may change it.
        DataSet balSummaryDs = doBalDimSummaryQuery(balDimFilters, getBalQueryDims());

        return doVchQueryWithBalDimSummary(balSummaryDs, vchExtFilters, oriFilters, selectFields, orderBy, top);
    }

    /**
     * 凭证过滤条件转为较简单的过滤条件
     *
     * @param oriFilters 原始过滤条件
     * @return 若过滤条件太复杂无法转换，则返回 Optional.empty()
     */
    static Optional<List<SimpleFilter>> map2SimplerFilters(final QFilter[] oriFilters) {
        // All or nothing: the first filter with no simpler form makes the whole result empty, and
        // the partial list is dropped.
        QFilter[] vchFullFilters = VoucherQueryUtils.enhanceFilters(oriFilters, true);
        List<SimpleFilter> vchFilters = new ArrayList<>(vchFullFilters.length);
        for (QFilter vchFilter : vchFullFilters) {
            Optional<SimpleFilter> simplerFilter = SimpleFilter.tryMapToSimplerFilter(vchFilter);
            if (!simplerFilter.isPresent()) return Optional.empty();
            vchFilters.add(simplerFilter.get());
        }
        return Optional.of(vchFilters);
    }

    /**
     * 凭证维度转余额维度后查询
     * 如 <period, account, currency, orgid> 转 <currency, orgid> 进行分组排序后求出总数
     *
     * @return 已经按照排序对维度值进行分组统计求出总数了
     */
    protected abstract DataSet doBalDimSummaryQuery(List<QFilter> balDimFilters, List<String> balQueryDims);

    /**
     * 使用分组结果查凭证
     *
     * @param balDimSummary 余额组合按照排序进行的分组信息
     * @param extraFilters  额外过滤条件，用以补充非余额维度的原始过滤
     */
    protected abstract R doVchQueryWithBalDimSummary(DataSet balDimSummary, List<QFilter> extraFilters,
                                                     QFilter[] oriFilters, String selectFields, String orderBy, int top);

    /**
     * 由于某些过滤条件无法进行处理，因此需要整体往分录进行过滤查询
     */
    protected abstract R doCustomFilterQuery(QFilter[] oriFilters, String selectFields, String orderBy, int top);

    /**
     * 获得凭证维度
     */
    protected List<String> getVchQueryDims() {
        // A new list is returned on every call, so callers that add or remove entries leave the
        // context's list untouched.
        return new ArrayList<>(this.context.getVchQueryDims());
    }

    /**
     * 获得余额维度
     */
    protected List<String> getBalQueryDims() {
        return new ArrayList<>(this.context.getBalQueryDims());
    }

    public VchDimFilterService.VDFContext getContext() {
        return context;
    }

}
