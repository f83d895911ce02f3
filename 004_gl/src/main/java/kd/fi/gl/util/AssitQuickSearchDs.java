/*
 * Keeps the rows of assist-item datasets in memory so that later filters by hg id or by assist
 * value need no new query. initInvolve must run first for a flex field. It copies each row, groups
 * the copies by "hg" in ds and by a flex-value key in flexValueRowMap, and closes the dataset.
 * rebuildDatasetByFilter and rebuildDatasetByFlex pick rows from these maps and build a new
 * DataSet with hg and flex columns, or return empty when the flex was never loaded or nothing
 * matches.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.util.CollectionUtils;

/**
 * 提高查询效率，根据辅助项查值时，将筛选后的结果缓存在内存中，后续直接查缓存
 */
public class AssitQuickSearchDs {

    private static final String ASSISTTXT = "gl_assist_txt";

    // key=辅助项 value = <hgId, 该hgId对应的行>
    private Map<String, Map<Long, List<Row>>> ds;

    /**
     * Shared by all flex fields, with keys prefixed by the flex name. A repeated initInvolve for
     * the same flex appends to these lists while its ds entry is replaced.
     */
    private Map<String, List<Row>> flexValueRowMap = new HashMap<>(1000);

    public AssitQuickSearchDs() {
        this.ds = new HashMap<>(16);
    }

    public void initInvolve(String flex, DataSet assistDs) {
        try {
            Map<Long, List<Row>> assistMap = new HashMap<>(16);
            int cols;
            RowMeta dsRowMeta = assistDs.getRowMeta();
            cols = dsRowMeta.getFieldCount();
            while (assistDs.hasNext()) {
                Row row = assistDs.next();
                Long hgId = row.getLong("hg");
                // Rows without an hg value are left out of both maps.
                if (Objects.isNull(hgId)) {
                    continue;
                }
                if (!assistMap.containsKey(hgId)) {
                    assistMap.put(hgId, new ArrayList<>(16));
                }
                Object[] values = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    values[i] = row.get(i);
                }
                // Values are copied into a detached row so they stay readable after the dataset is
                // closed in finally, and the same row object goes into both maps.
                PersistedArrayRow lightRow = new PersistedArrayRow(dsRowMeta, values, false);
                assistMap.get(hgId)
                        .add(lightRow);

                Object flexValue = row.get(flex);
                String flexValueKey = buildFlexFilterKey(flex, flexValue);
                if (!flexValueRowMap.containsKey(flexValueKey)) {
                    flexValueRowMap.put(flexValueKey, new ArrayList<>(8));
                }
                flexValueRowMap.get(flexValueKey)
                        .add(lightRow);
            }
            ds.put(flex, assistMap);
        } finally {
            if (Objects.nonNull(assistDs)) {
                assistDs.close();
            }
        }
    }

    /**
     * 用于重新构造数据集
     *
     * @param entityId
     * @param flex
     * @param hgIds
     * @return
     */
    public Optional<DataSet> rebuildDatasetByFilter(String entityId, String flex, Collection<Long> hgIds) {
        if (!ds.containsKey(flex)) {
            return Optional.empty();
        }
        Map<Long, List<Row>> assistRowsMap = ds.get(flex);
        List<Row> rebuildDsRows = new ArrayList<>(100);
        if (CollectionUtils.isEmpty(hgIds)) {
            return Optional.empty();
        }
        // Duplicate hg ids are collapsed first so each hg's rows are added once; ids with no rows
        // are skipped.
        new HashSet<>(hgIds).stream()
                .forEach(hgId -> {
                    if (Objects.nonNull(assistRowsMap.get(hgId))) {
                        rebuildDsRows.addAll(assistRowsMap.get(hgId));
                    }
                });
        if (CollectionUtils.isEmpty(rebuildDsRows)) {
            return Optional.empty();
        }
        Algo algo = Algo.create(AssitQuickSearchDs.class.getName() + ".rebuild");
        // The flex column is a string only for the gl_assist_txt entity and a long otherwise.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"hg", flex},
                new DataType[]{DataType.LongType, ASSISTTXT.equals(entityId) ? DataType.StringType : DataType.LongType});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        rebuildDsRows.stream()
                .forEach(row -> builder.append(row));
        return Optional.of(builder.build());
    }

    private String buildFlexFilterKey(String flex, Object flexValue) {
        // String.valueOf turns null into "null", and Long 5 and String "5" give the same key, e.g.
        // flex f1 gives "f1_5".
        return String.format("%s_%s", flex, String.valueOf(flexValue));
    }

    /**
     * flexValues为空时，使用rebuildDatasetByFilter
     *
     * @param entityId
     * @param flex
     * @param flexValues
     * @param availableHgIds
     * @return
     */
    public Optional<DataSet> rebuildDatasetByFlex(String entityId, String flex, Collection<Object> flexValues,
            Set<Long> availableHgIds) {
        if (!ds.containsKey(flex)) {
            return Optional.empty();
        }
        if (CollectionUtils.isEmpty(flexValues)) {
            // With no value filter, rows are chosen only by the available hg ids.
            return rebuildDatasetByFilter(entityId, flex, availableHgIds);
        }
        Set<String> flexFilterKeys = flexValues.stream()
                .map(x -> buildFlexFilterKey(flex, x))
                .collect(Collectors.toSet());

        List<Row> rebuildDsRows = new ArrayList<>(100);
        flexValueRowMap.entrySet()
                .stream()
                .filter(x -> flexFilterKeys.contains(x.getKey()))
                .forEach(entry -> {
                    // Within each matching key, only rows whose hg is in availableHgIds are kept.
                    rebuildDsRows.addAll(entry.getValue()
                            .stream()
                            .filter(y -> availableHgIds.contains(y.getLong("hg")))
                            .collect(Collectors.toList()));
                });
        if (CollectionUtils.isEmpty(rebuildDsRows)) {
            return Optional.empty();
        }
        Algo algo = Algo.create(AssitQuickSearchDs.class.getName() + ".rebuild");
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"hg", flex},
                new DataType[]{DataType.LongType, ASSISTTXT.equals(entityId) ? DataType.StringType : DataType.LongType});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        rebuildDsRows.stream()
                .forEach(row -> builder.append(row));
        return Optional.of(builder.build());
    }
}
