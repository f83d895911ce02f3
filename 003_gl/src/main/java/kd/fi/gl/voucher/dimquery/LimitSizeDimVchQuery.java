/*
 * Caps a dimension-grouped voucher query at a top count and returns the vouchers with a row count.
 * The context uses organization, then optionally currency and unit, then period, for the given
 * account table. Balance summary rows are read in their sorted order and their counts are summed
 * until the total reaches top. Dimension values from rows below the limit and from the row that
 * crosses it go into separate per-dimension sets. Each set drives one capped voucher query, and
 * the two results are united. Filters that cannot be split run as one uncapped voucher query.
 */
package kd.fi.gl.voucher.dimquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.voucher.dimquery.vdf.VchDimFilterService;

public class LimitSizeDimVchQuery extends SLDimVchQuery<Tuple<DataSet, Integer>> {

    private final static Log LOGGER = LogFactory.getLog(LimitSizeDimVchQuery.class);

    public LimitSizeDimVchQuery(FilterInfo filterInfo) {
        super(getVDFContext(filterInfo));
    }


    protected static VchDimFilterService.VDFContext getVDFContext(FilterInfo filterInfo) {
        List<Prop> queryDim = new ArrayList<>(8);
        queryDim.add(VOUCHER.org);

        // Currency becomes a grouping dimension only for the "allcurrency" option and unit only
        // when quantity sums are shown. Period is always last.
        if ("allcurrency".equals(filterInfo.getString("currency"))) {
            queryDim.add(VOUCHER.currency);
        }

        if (filterInfo.getBoolean("showsumqty")) {
            queryDim.add(VOUCHER.unit);
        }

        queryDim.add(VOUCHER.period);

        List<String> dims = queryDim.stream().map(Prop::toFullName).collect(Collectors.toList());
        return VchDimFilterService.VDFContext.createByVch(filterInfo.getLong("accounttable"), dims);
    }

    @Override
    protected Tuple<DataSet, Integer> doVchQueryWithBalDimSummary(DataSet balDimCountDs, List<QFilter> extraFilters,
                                                                  QFilter[] oriFilters, String selectFields, String orderBy, int top) {
        Map<String, Set<Long>> inLimitValues = new HashMap<>();
        Map<String, Set<Long>> onLimitValues = new HashMap<>();
        List<String> balGroupAndOrderBy = getBalQueryDims();
        balGroupAndOrderBy.forEach(dimField -> {
            inLimitValues.put(dimField, new HashSet<>());
            onLimitValues.put(dimField, new HashSet<>());
        });


        // Worked example with top 10 and row counts 3, 4, 5: after two rows count is 7 and both
        // rows go to the in-limit sets. The third row makes preCount 7 and count 12, so its values
        // go to the on-limit sets. The result is then up to 7 vouchers from in-limit values plus
        // up to 3 from on-limit values.
        int count = 0;
        int preCount = 0;
        boolean collectedEnoughData = false, containOtherDim = false;
        for (Row row : balDimCountDs) {
            if (!collectedEnoughData) {
                preCount = count;
                count += row.getInteger(COUNT);
                if (count < top) {
                    for (String field : balGroupAndOrderBy) {
                        inLimitValues.get(field).add(row.getLong(field));
                    }
                    continue;
                }
                collectedEnoughData = true;
                for (String field : balGroupAndOrderBy) {
                    onLimitValues.get(field).add(row.getLong(field));
                }
                continue;
            }
            // [preCount , count) 这次多查的数据
            // [0 , preCount) 已有的数据，preCount<top<=count
            containOtherDim = balGroupAndOrderBy.stream()
                    .allMatch(dimField -> inLimitValues.get(dimField).contains(row.getLong(dimField)));
            if (containOtherDim) {// 多余的数据已经全在 [0 , preCount) 中覆盖到了。
                break;
            }
        }

        LOGGER.info(String.format("count %s, preCount %s, collectedEnoughData %s, containOtherDim %s", count, preCount, collectedEnoughData, containOtherDim));

        // This branch is taken only when the summary rows ran out before top. count is then the
        // full summed total: 0 when there were no rows, in which case the in-limit sets are empty.
        if (count < top) {
            DataSet allSize = doExtVoucherQuery(selectFields, extraFilters.toArray(new QFilter[0]), null, top, inLimitValues);
            return new Tuple<>(allSize, count);
        }

        String orderByInSql = null;
        if (containOtherDim) {
            // 此时 preCount + [preCount , count) 中数据量正好为 top
            orderByInSql = String.join(", ", getVchQueryDims());
        }
        // This query is capped at preCount, the count gathered from in-limit rows. It is ordered
        // by the voucher dimensions only when the scan stopped on a fully covered row.
        DataSet inSize = doExtVoucherQuery(selectFields, extraFilters.toArray(new QFilter[0]), orderByInSql, preCount, inLimitValues);

        // The remainder, top - preCount, comes from the crossing row's values. The two capped
        // parts together cannot exceed top, which is then reported as the count.
        DataSet leavedSize = doExtVoucherQuery(selectFields, extraFilters.toArray(new QFilter[0]), null, top - preCount, onLimitValues);
        DataSet vchDS = inSize.union(leavedSize);

        return new Tuple<>(vchDS, top);
    }


    @Override
    protected Tuple<DataSet, Integer> doCustomFilterQuery(QFilter[] oriFilters, String selectFields, String orderBy, int top) {
        // Neither top nor orderBy is applied here, and -1 is returned in place of a count.
        DataSet vchDs = VoucherQueryUtils.queryDataSet(selectFields, oriFilters, null, -1);
        return new Tuple<DataSet, Integer>(vchDs, -1);
    }
}
