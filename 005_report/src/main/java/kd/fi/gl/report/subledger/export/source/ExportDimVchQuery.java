/*
 * Voucher-side query for the subledger export, built on SLDimVchQuery. getVDFContext picks the
 * query dimensions: org, account master id, currency and unit when requested, and period. When the
 * base class supplies a dimension-count summary, reOrderAndGrpByAccountNum groups it by level
 * number and the other keys and totals the counts. Below a configurable threshold, one voucher
 * query is run and sorted in memory. Otherwise a BatchDataSet runs one voucher query per group as
 * it is iterated. Every path adds the account level number through AccountNumOnLevelMapper.
 */
package kd.fi.gl.report.subledger.export.source;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.subledger.export.BatchDataSet;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.voucher.dimquery.SLDimVchQuery;
import kd.fi.gl.voucher.dimquery.vdf.VchDimFilterService;

public class ExportDimVchQuery extends SLDimVchQuery<DataSet> {

    /**
     * Name of the level-number column added to the summary data set; it becomes one of the
     * grouping keys.
     */
    private static final String accountNumFK = "accountLevelNum";

    /**
     * Name under which voucher rows get the level-number column. doNoBatchQuery leaves this order
     * key without the "_o" alias.
     */
    private static final String ACCOUNT_NUM_FK = "entries.account.number";

    public ExportDimVchQuery(FilterInfo filterInfo) {
        super(getVDFContext(filterInfo));
    }

    /**
     * 获取直接从凭证表查询用的上下文
     * @param filterInfo 过滤条件
     * @return VDF查询上下文
     */
    protected static VchDimFilterService.VDFContext getVDFContext(FilterInfo filterInfo) {
        final List<Prop> queryDim = new ArrayList<>(8);
        // Dimension order is org, account master id, currency (all-currency mode only), unit (when
        // showsumqty is set), then period.
        queryDim.add(VOUCHER.org);

        // 科目主数据ID
        queryDim.add(VOUCHER.account.toInnerProp(ACCOUNT.masterID));

        // 币别
        if ("allcurrency".equals(filterInfo.getString("currency"))) {
            queryDim.add(VOUCHER.currency);
        }

        // 计量单位
        if (filterInfo.getBoolean("showsumqty")) {
            queryDim.add(VOUCHER.unit);
        }

        // 期间
        queryDim.add(VOUCHER.period);

        final List<String> dims = queryDim.stream()
                .map(Prop::toFullName)
                .collect(Collectors.toList());
        return VchDimFilterService.VDFContext.createByVch(filterInfo.getLong("accounttable"), dims);
    }

    @Override
    protected DataSet doVchQueryWithBalDimSummary(DataSet balDimCountDs, List<QFilter> vchExtFilters, QFilter[] oriFilters, String selectFields, String allOrderBy, int top) {
        // item2 is the summed count column over the whole summary.
        final Tuple<DataSet, Integer> tuple = reOrderAndGrpByAccountNum(balDimCountDs);
        final Integer totalCount = tuple.item2;
        // The threshold comes from a property with default 100000. With that default, a total of
        // 99999 takes the single-query path, and 100000 or more takes the batched path.
        if (totalCount < Integer.parseInt(SubLedgerQueryContext.getCurrent().getProperty("bq_threshhold",
                "100000", "kd.fi.gl.report.subleger.exportAll.batchquery.threshhold"))) {
            return doNoBatchQuery(oriFilters, selectFields, allOrderBy);
        }

        // 排序时，期间之前的字段已在balDimCountDs 排好序，其它无序，需要调整
        List<String> orderBy = Arrays.stream(allOrderBy.split(","))
                .map(String::trim).collect(Collectors.toList());
        // Only keys after period are left for each batch, because the grouped summary already
        // fixes the earlier ones. For "a, b, period, c", detailOrderBy is "c"; if period is
        // absent, indexOf gives -1 and the full list is kept.
        int periodAt = orderBy.indexOf("period");
        String detailOrderBy = String.join(",", orderBy.subList(periodAt + 1, orderBy.size()));

        // Each summary row is one batch; next() turns it into a dimension-to-values map and runs
        // one voucher query.
        final Iterator<Row> grpBalItr = tuple.item1.iterator();
        return new BatchDataSet(new Iterator<DataSet>() {
            @Override
            public boolean hasNext() {
                return grpBalItr.hasNext();
            }

            @Override
            public DataSet next() {
                Row dimCountRow = grpBalItr.next();
                Map<String, Set<Long>> singleDim2Values = new HashMap<>();
                getBalQueryDims().forEach(key -> {
                    Set<Long> values = new HashSet<>();
                    Object value = dimCountRow.get(key);
                    // A Long is a single value. Anything else is read as a JSON array of ids, as
                    // reduce writes into the account column.
                    if (value instanceof Long) {
                        values.add((Long) value);
                    } else {
                        JSONArray.parseArray(value.toString()).forEach(acctMid -> values.add(Long.parseLong(acctMid.toString())));
                    }
                    singleDim2Values.put(key, values);
                });
                // Each batch is sorted only by the detail keys, since the batches themselves
                // already come in grouped order.
                DataSet vchDs = doExtVoucherQuery(selectFields + ", entries.account.masterid accountmid",
                        vchExtFilters.toArray(new QFilter[0]), detailOrderBy, -1, singleDim2Values);
                vchDs = vchDs.map(new AccountNumOnLevelMapper(vchDs.getRowMeta(), "accountmid", ACCOUNT_NUM_FK))
                        .updateField("accountnumber", ACCOUNT_NUM_FK);
                return vchDs;
            }
        });
    }

    /**
     * 按照科目辅助核算对余额维度汇总后的数据集按照（期间排序之前）的字段重排，并增加科目层级号字段，
     * 按照科目层级号、账簿排序范围的字段分组，并统计出总的记录数
     * @param balDimCountDs 余额维度汇总数据集
     * @return 分组后的数据集及总记录数
     */
    private Tuple<DataSet, Integer> reOrderAndGrpByAccountNum(DataSet balDimCountDs) {
        // An empty summary is returned with a total of 0, so with a positive threshold the caller
        // takes the single-query path.
        if (!balDimCountDs.hasNext()) {
            return new Tuple<>(balDimCountDs, 0);
        }

        // 根据accountmasterid 赋上 不同的账号层级号
        final DataSet accountNumMapDs = balDimCountDs
                .map(new AccountNumOnLevelMapper(balDimCountDs.getRowMeta(), "account", accountNumFK));

        // 除去count、account字段外其它字段分组
        final String[] grpKeys = Arrays.stream(accountNumMapDs.getRowMeta().getFields())
                .map(Field::getName)
                .filter(key -> !key.equalsIgnoreCase("count") && !key.equalsIgnoreCase("account"))
                .toArray(String[]::new);
        // The total is computed on a copy because accountNumMapDs is grouped again below.
        int allTotalCount = accountNumMapDs.copy().groupBy()
                .sum("count")
                .finish().next().getInteger("count");

        // 按照分组字段合并科目主数据ID并汇总记录数，最后按分组字段排序
        DataSet result = accountNumMapDs.groupBy(grpKeys)
                .reduceGroup(new ReduceGroupFunction() {
                    final RowMeta sourceRowMeta = accountNumMapDs.getRowMeta();
                    final int accountMidIndex = sourceRowMeta.getFieldIndex("account");
                    final int countIndex = sourceRowMeta.getFieldIndex("count");

                    @Override
                    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
                        // Each group collapses into its first row, with account replaced by a JSON
                        // array of all master ids and count replaced by the summed count. Example:
                        // accounts 11 and 12 with counts 3 and 4 give account "[11,12]" and count
                        // 7.
                        if (iterator.hasNext()) {
                            JSONArray mIds = new JSONArray();
                            int totalCount = 0;
                            Object[] resultRow = null;
                            while (iterator.hasNext()) {
                                Object[] sourceRow = ((AbstractRow) iterator.next()).values();
                                if (resultRow == null) {
                                    resultRow = Arrays.copyOf(sourceRow, sourceRow.length);
                                }
                                // 收集所有的account的master id
                                mIds.add(sourceRow[accountMidIndex]);
                                // 统计汇总count
                                totalCount += ((BigDecimal) sourceRow[countIndex]).intValue();
                            }
                            if (resultRow != null) {
                                resultRow[accountMidIndex] = mIds.toJSONString();
                                resultRow[countIndex] = totalCount;
                            }
                            return Collections.singletonList(resultRow).iterator();
                        }
                        return null;
                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        // The account field is retyped to string because it now holds JSON text.
                        return new RowMeta(Arrays.stream(sourceRowMeta.getFields()).map(field -> {
                            if (field.getName().equalsIgnoreCase("account")) {
                                return new Field("account", DataType.StringType);
                            } else {
                                return field;
                            }
                        }).toArray(Field[]::new));
                    }
                }).orderBy(grpKeys);
        return new Tuple<>(result, allTotalCount);
    }

    @Override
    protected DataSet doCustomFilterQuery(QFilter[] oriFilters, String selectFields, String orderBy, int top) {
        // Custom-filter queries always take the single-query path, whatever their size.
        return doNoBatchQuery(oriFilters, selectFields, orderBy);
    }

    private DataSet doNoBatchQuery(QFilter[] oriFilters, String oriSelectFields, String orderBy) {
        Set<String> selectFields = new HashSet<>(Arrays.asList(oriSelectFields.split(",")));
        // 所有排序维度，都要增加一个排序字段，保证排序
        String[] newOrderBy = Arrays.stream(orderBy.split(","))
                .map(String::trim)
                .peek(key -> {
                    if (!ACCOUNT_NUM_FK.equals(key)) {
                        String[] split = key.split(" ");
                        if (split.length > 0) {
                            String propKey = split[0];
                            selectFields.add(propKey + " " + getOrderMask(propKey));
                        }
                    }
                })
                .map(item -> {
                    if (ACCOUNT_NUM_FK.equals(item)) {
                        return item;
                    }
                    String[] split = item.split(" ");
                    if (split.length == 1) {
                        return getOrderMask(split[0]);
                    } else {
                        return getOrderMask(split[0]) + " " +split[1];
                    }
                }).toArray(String[]::new);
        selectFields.add("entries.account.masterid accountmid");

        // The query passes no order and a top of -1. Sorting happens afterwards, once the mapper
        // has added the level-number column the order keys may refer to.
        DataSet vchDs = VoucherQueryUtils.queryDataSet(String.join(",", selectFields), oriFilters, null,-1);
        return vchDs.map(new AccountNumOnLevelMapper(vchDs.getRowMeta(), "accountmid", ACCOUNT_NUM_FK))
                .updateField("accountnumber", ACCOUNT_NUM_FK)
                .orderBy(newOrderBy);
    }

    private String getOrderMask(String oriOrderKey) {
        return oriOrderKey + "_o";
    }


    /**
     * 该 Function 用来根据 accountMidFK 从缓存获取对应的科目层级号，
     * 并作为新字段 accountNumFK 插入到 accountMidFK 字段之后。
     */
    static class AccountNumOnLevelMapper extends MapFunction {
        final RowMeta oldRowMeta;
        final RowMeta newRowMeta;
        final SubLedgerQueryContext context;

        final int accountNumIndex;
        final int accountMidIndex;
        final int orgIdIndex;
        final Comparator<Object> acctNumComparator;

        AccountNumOnLevelMapper(RowMeta oldRowMeta, String accountMidFK,
                                String accountNumFK) {
            this.context = SubLedgerQueryContext.getCurrent();
            this.oldRowMeta = oldRowMeta;

            Field[] oriFields = oldRowMeta.getFields();
            Field[] newFields = new Field[oriFields.length + 1];

            // Example: old fields [org, accountmid, amount] with the mid at 1 become [org,
            // accountmid, level number, amount].
            int midIndex = oldRowMeta.getFieldIndex(accountMidFK);
            for (int i = 0; i < oriFields.length; i++) {
                if (i < midIndex) {
                    newFields[i] = oriFields[i];
                } else if (i == midIndex) {
                    newFields[i] = oriFields[i];
                    newFields[i + 1] = new Field(accountNumFK, DataType.StringType);
                } else {
                    newFields[i + 1] = oriFields[i];
                }
            }

            this.newRowMeta = new RowMeta(newFields);
            // accountNumIndex refers to the new layout (mid index + 1). accountMidIndex and
            // orgIdIndex refer to the input row's layout.
            this.accountNumIndex = newRowMeta.getFieldIndex(accountNumFK);
            this.accountMidIndex = oldRowMeta.getFieldIndex(accountMidFK);
            this.orgIdIndex = oldRowMeta.getFieldIndex("org");

            // One comparator is fetched per mapper and shared by every wrapper it creates.
            this.acctNumComparator = context.getStringComparator();
        }

        @Override
        public Object[] map(Row row) {
            Object[] values = ((AbstractRow) row).values();
            Object[] result = new Object[values.length + 1];
            // Values before the new column keep their position, and those after it move one place
            // right.
            for (int i = 0; i < result.length; i++) {
                if (i < accountNumIndex) {
                    result[i] = values[i];
                } else if (i == accountNumIndex) {
                    // The level number is looked up per row from the context cache by org id and
                    // master id. A null result is wrapped as "".
                    String levelNum = context.getAccountNumberFromCache(
                            row.getLong(orgIdIndex),
                            row.getLong(accountMidIndex));
                    result[i] = new BaseBuilder.CustomCompareString(Optional.ofNullable(levelNum).orElse(""), acctNumComparator);
                } else {
                    result[i] = values[i-1];
                }
            }
            return result;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return this.newRowMeta;
        }
    }


}
