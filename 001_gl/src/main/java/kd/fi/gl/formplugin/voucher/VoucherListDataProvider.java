/*
 * Supplies voucher list data on top of the common-assist list provider. Before any query, count or
 * summary, the shared query builder gets two kinds of filters. The first are data-permission
 * filters for common assists, added once per builder. The second is the enhancement from
 * VoucherQueryUtils, which depends on whether any visible column is an entry field. getData also
 * rewrites the sort order, lets VoucherQueryFactory choose the query implementation from a
 * context, runs it, and extends the budget properties of the result. The chosen query is kept, so
 * getQueryResult reports on the last getData call.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.OrderEnhanceParam;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.formplugin.voucher.list.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.VoucherListSummaryHelper;
import kd.fi.gl.formplugin.voucher.list.VoucherQueryFactory;
import kd.fi.gl.util.BudgetPropExtender;

public class VoucherListDataProvider extends ComAssistListDataProvider {
    private static final Log LOG = LogFactory.getLog(VoucherListDataProvider.class);

    private final IFormView view;
    /**
     * Starts as a VoucherIdQuery so getQueryResult has an object before getData runs; getData
     * replaces it.
     */
    private IQuery iQuery = new VoucherIdQuery();

    /**
     * Builders that already carry the data-permission filters; a builder already in this set is
     * returned without adding them again.
     */
    private final Set<QueryBuilder> processedQueryBuilderSet = new HashSet<>(4);

    private static final String ENTRIES_PREFIX = "entries.";

    public VoucherListDataProvider(IFormView view) {
        super(view);
        this.view = view;
    }

    /**
     * Reads the system property fi.gl.voucher.query.isOnlyPK4SelectedAllRows, with true passed as
     * the default value.
     */
    protected boolean isOnlyPK4SelectedAllRows() {
        return Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.voucher.query.isOnlyPK4SelectedAllRows", Boolean.TRUE.toString()));
    }

    /**
     * 按辅助核算的数据权限给分录加筛选
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        QueryBuilder queryBuilder = super.getQueryBuilder();
        // The add call both tests and marks the builder, so the filters are built at most once per
        // builder; without a view nothing is added, but the builder is still marked.
        if (processedQueryBuilderSet.add(queryBuilder) && view != null) {
            //处理辅助核算
            List<Long> orgs = JSON.parseArray(view.getPageCache().get("alluseorg"), Long.class);
            if (!CollectionUtils.isEmpty(orgs)) {
                ComAssistTable.get(orgs.get(0), getBookTypeID(getEntityType().getName())).ifPresent(comAssistTable ->
                        comAssistTable.getCommonAssists().forEach(commonAssist -> {
                            // The filter list is re-read from the builder for each common assist,
                            // so filters added for earlier assists are kept. Example: with two
                            // assists that both have permitted ids, the builder ends with two
                            // extra entries.<key> in-filters; an assist with no permission ids
                            // adds none.
                            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
                            ComAssistService.getDataPermIds(commonAssist, orgs, "id").ifPresent(ids -> {
                                filters.add(new QFilter(ENTRIES_PREFIX + commonAssist.key, "in", ids));
                            });
                            queryBuilder.setFilters(filters.toArray(new QFilter[0]));
                        }));
            }
        }
        return queryBuilder;
    }

    protected boolean isRegisterProperty() {
        return true;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Order matters here: filters are enhanced first, because the order-by enhancer takes the
        // enhanced filters together with the entry-select flag.
        QueryBuilder queryBuilder = getQueryBuilder();
        LOG.info("VoucherList_isSelectedAllRows:" + queryBuilder.isSelectedAllRows());
        boolean entrySelect = existsEntrySelect(getVisibleSelectFieldList());
        enhanceFilters(queryBuilder, entrySelect);
        OrderEnhanceParam param = new OrderEnhanceParam(queryBuilder.getFilters(), queryBuilder.getOrderBys(), entrySelect);
        queryBuilder.setOrderBys(VoucherOrderbyEnhancer.enhanceOrderby(param));
        LOG.info("VoucherList_debug: isForceSQlQuery: {}, orderbys: {}", isForceSqlQuery(), queryBuilder.getOrderBys());
        // The context is built from getQueryBuilder() again; the factory combines it with the
        // force-SQL and entry-select flags to choose the query implementation.
        VoucherListContext context = new VoucherListContext(getQueryBuilder());
        context.setForceSqlQuery(isForceSqlQuery());
        context.setSelectEntry(entrySelect);


        iQuery = VoucherQueryFactory.getVoucherQuery(context);
        iQuery.setDataEntityTypes(getDataEntityTypes());
        DynamicObjectCollection result = iQuery.getData(queryBuilder);
        // Budget properties are added to the returned rows after the query, so they are applied
        // whichever implementation ran.
        new BudgetPropExtender(result, (MainEntityType) queryBuilder.getEntityType()).extend();
        LOG.info("VoucherList_query used:" + iQuery.getClass().getName());
        LOG.info("VoucherList_final query builder:" + formatQueryBuilder(queryBuilder));
        return result;
    }

    /**
     * True when any visible field is an entry field, i.e. its name begins with entries.; fields
     * with a null name are skipped.
     */
    private boolean existsEntrySelect(List<ListField> visibleSelectField) {
        return visibleSelectField.stream()
                .anyMatch(x -> x.getFieldName() != null && x.getFieldName().startsWith("entries."));
    }

    /**
     * Builds a JSON summary of the builder for logging only; any failure is logged and yields an
     * empty string, so a logging failure does not abort getData.
     */
    private String formatQueryBuilder(QueryBuilder queryBuilder) {
        try {
            Map<String, String> params = new HashMap<>(8);
            params.put("sumFields", StringUtils.join(queryBuilder.getSumFields().toArray()));
            params.put("selectFields", queryBuilder.getSelectFields());
            params.put("filters", StringUtils.join(queryBuilder.getFilters()));
            params.put("orderBys", queryBuilder.getOrderBys());
            params.put("start", String.valueOf(queryBuilder.getStart()));
            params.put("limit", String.valueOf(queryBuilder.getLimit()));

            params.put("entityType", queryBuilder.getEntityType().getName());
            params.put("pkFields", StringUtils.join(queryBuilder.getPkFields().toArray()));
            params.put("seqField", queryBuilder.getSeqField());
            params.put("mergeRow", String.valueOf(queryBuilder.isMergeRow()));
            params.put("maxReturnData", String.valueOf(queryBuilder.getMaxReturnData()));

            return SerializationUtils.toJsonString(params);
        } catch (Exception e) {
            LOG.error("failed to serialize queryBuilder:" + e.getMessage(), e);
            return "";
        }
    }

    @Override
    public QueryResult getQueryResult() {
        return iQuery.getQueryResult();
    }

    @Override
    public int getRealCount() {
        // Filters are enhanced the same way as in getData, so the count is taken over the same
        // rows the list shows.
        enhanceFilters(getQueryBuilder(), existsEntrySelect(getQueryBuilder().getVisibleSelectFieldList()));
        return super.getRealCount();
    }

    @Override
    public int getBillDataCount() {
        enhanceFilters(getQueryBuilder(), existsEntrySelect(getQueryBuilder().getVisibleSelectFieldList()));
        return super.getBillDataCount();
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        QueryBuilder queryBuilder = getQueryBuilder();
        boolean entrySelected = existsEntrySelect(queryBuilder.getVisibleSelectFieldList());
        enhanceFilters(queryBuilder, entrySelected);
        String entity = queryBuilder.getEntityType().getName();
        // The helper receives the common-assist table for the entity's org and book type, or null
        // when there is none; when it returns an empty Optional, the parent's summary is used.
        Optional<List<SummaryResult>> summaryResult = VoucherListSummaryHelper.getSummaryResult(queryBuilder, ComAssistTable.get(getOrgID(entity), getBookTypeID(entity)).orElse(null));
        return summaryResult.orElseGet(() -> super.getSummaryResults());
    }

    /**
     * Replaces the builder's filters with the enhanced array, so the change stays on the shared
     * builder for later calls.
     */
    private void enhanceFilters(QueryBuilder queryBuilder, boolean selectEntry) {
        QFilter[] filters = queryBuilder.getFilters();
        MainEntityType entityType = (MainEntityType) getEntityType();
        QFilter[] enhanceFilters = VoucherQueryUtils.enhanceFilters(filters, selectEntry, entityType);
        queryBuilder.setFilters(enhanceFilters);
    }
}
