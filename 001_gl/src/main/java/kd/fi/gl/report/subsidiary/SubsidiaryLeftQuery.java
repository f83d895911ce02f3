/*
 * Builds the data set behind the left tree of the assist-dimension subledger. getAssistValues
 * collects the assist groups that appear in balances or vouchers within the filter's range.
 * matches drops groups outside the dimension filter items, and toValue turns each remaining group
 * into one column per dimension, with duplicate combinations removed. Without a tree dimension the
 * rows are appended flat. With one, appendTree loads the dimension values, adds ancestors through
 * addParents, and fills node columns through fill and level. createMulTreeValue then copies any
 * such data set into the form's treeentryentity entry.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 核算维度明细账左树：过滤条件（组织、账簿类型、期间、科目、币别、核算维度）下有余额或有凭证的核算维度取值组合，
 * 每个维度字段一列（基础资料、辅助资料为id，手工录入为文本）。
 * 指定了树形维度（paramMap 的 treename 为其维度字段）时再加树节点列 id、pid、isgroupnode、level、treename、treenumber：
 * 按分组标准（standardId）时以取值的分组为上级，否则以取值的上级（parent）为上级。
 */
public class SubsidiaryLeftQuery {
    private static final String TREE_NAME = "treename";

    public DataSet query(ReportQueryParam queryParam, Map<String, Object> paramMap) {
        FilterInfo filter = queryParam.getFilter();
        // A filter without flex items yields no dimension columns and an empty in-list.
        List<FilterItemInfo> flexItems = filter.getFlexFilterItems() == null ? new ArrayList<>() : filter.getFlexFilterItems();
        List<String> flexFields = flexItems.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        Map<String, String> valueTypes = new HashMap<>();
        // valuetype "3" marks a dimension stored as text; every other type is emitted as a long
        // id, both here in the column types and in toValue.
        QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype", new QFilter("flexfield", "in", flexFields).toArray())
                .forEach(t -> valueTypes.put(t.getString("flexfield"), t.getString("valuetype")));
        // Identical combinations are dropped, because List equality compares element by element,
        // and first-seen order is kept.
        Set<List<Object>> combos = new LinkedHashSet<>();
        for (Map<String, Object> values : getAssistValues(filter)) {
            if (matches(values, flexItems)) {
                // Column order follows flexFields, which is the order of the filter items.
                combos.add(flexFields.stream().map(f -> toValue(values.get(f), valueTypes.get(f))).collect(Collectors.toList()));
            }
        }
        // Tree columns are added only when paramMap's treename names one of the filtered dimension
        // fields; otherwise the result is flat.
        String treeField = flexFields.contains(paramMap.get(TREE_NAME)) ? (String) paramMap.get(TREE_NAME) : null;
        List<String> names = new ArrayList<>(flexFields);
        List<DataType> types = flexFields.stream().map(f -> "3".equals(valueTypes.get(f)) ? DataType.StringType : DataType.LongType)
                .collect(Collectors.toList());
        if (treeField != null) {
            // The tree columns follow the dimension columns in this order: id, pid, treename,
            // treenumber, isgroupnode, level. fill and level index rows by exactly these offsets.
            for (String name : new String[] {"id", "pid", TREE_NAME, "treenumber"}) {
                names.add(name);
                types.add(DataType.StringType);
            }
            names.add("isgroupnode");
            types.add(DataType.BooleanType);
            names.add("level");
            types.add(DataType.IntegerType);
        }
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(
                RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])));
        if (treeField == null) {
            combos.forEach(c -> builder.append(c.toArray()));
        } else {
            appendTree(builder, combos, flexFields, flexFields.indexOf(treeField), paramMap);
        }
        return builder.build();
    }

    /** 左树分录：各行按 keyMap（分录列 -> 数据列）取值，建完结束初始化并刷新 */
    public void createMulTreeValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model, Map<String, String> keyMap, IReportView view) {
        for (Row row : ds) {
            Object[] values = new Object[vs.getFields().size()];
            int i = 0;
            for (String field : vs.getFields()) {
                // The treename column is read by its own name; every other entry field is mapped
                // to its data column through keyMap.
                values[i++] = row.get(TREE_NAME.equals(field) ? TREE_NAME : keyMap.get(field));
            }
            vs.addRow(values);
        }
        // endInit and updateView run only after all rows are batch-created.
        model.batchCreateNewEntryRow("treeentryentity", vs);
        model.endInit();
        view.updateView("treeentryentity");
    }

    private void appendTree(DataSetBuilder builder, Set<List<Object>> combos, List<String> flexFields, int treeIndex, Map<String, Object> paramMap) {
        String entity = (String) paramMap.get("entityId");
        // With a standardId, a value's parent node is its group; otherwise it is its parent field.
        boolean byGroup = paramMap.get("standardId") != null;
        // Only non-zero long ids are loaded. Text dimensions and 0 (no value) find no
        // DynamicObject, so their rows get an empty pid, name and number.
        Set<Object> valueIds = combos.stream().map(c -> c.get(treeIndex)).filter(v -> v instanceof Long && (Long) v != 0L).collect(Collectors.toSet());
        // Without an entityId or any id nothing is loaded, and every combination becomes a root
        // leaf.
        Map<Object, DynamicObject> values = valueIds.isEmpty() || entity == null ? new HashMap<>()
                : BusinessDataServiceHelper.loadFromCache(valueIds.toArray(), entity);
        // Keyed by node id. addParents puts ancestors before the leaf that needs them, so parents
        // precede children in output order.
        Map<String, Object[]> nodes = new LinkedHashMap<>();
        for (List<Object> combo : combos) {
            DynamicObject value = values.get(combo.get(treeIndex));
            String pid = value == null ? "" : addParents(nodes, byGroup ? value.getDynamicObject("group") : value.getDynamicObject("parent"), flexFields.size());
            // Six extra slots hold the tree columns. combo.toArray copies the dimension values to
            // the front, and fill and level fill the rest.
            Object[] row = new Object[flexFields.size() + 6];
            combo.toArray(row);
            // A leaf id is the list's text, for example "[101, 0]". It starts with "[" and so
            // cannot equal a "g"-prefixed ancestor id.
            String id = combo.toString();
            fill(row, flexFields.size(), id, pid, value, false);
            nodes.put(id, row);
        }
        for (Object[] row : nodes.values()) {
            // Levels are computed only after every node exists, because level follows pid links
            // through the map.
            row[row.length - 1] = level(nodes, row, flexFields.size());
            builder.append(row);
        }
    }

    /** 加上级节点（一直到根）；返回直接上级的节点id */
    private String addParents(Map<String, Object[]> nodes, DynamicObject parent, int offset) {
        // A null parent ends the recursion; the node that asked becomes a root with pid "".
        if (parent == null) {
            return "";
        }
        // The "g" prefix keeps ancestor ids apart from leaf ids.
        String id = "g" + parent.getPkValue();
        // An ancestor already in the map is reused and its own ancestors are not revisited,
        // because they were added when it was first put.
        if (!nodes.containsKey(id)) {
            // Above the first step, the chain follows "parent" even in group mode, so group
            // hierarchies are walked through their own parents.
            String pid = addParents(nodes, parent.getDynamicObject("parent"), offset);
            // Ancestor rows leave the dimension columns null.
            Object[] row = new Object[offset + 6];
            fill(row, offset, id, pid, parent, true);
            nodes.put(id, row);
        }
        return id;
    }

    private static void fill(Object[] row, int offset, String id, String pid, DynamicObject node, boolean group) {
        row[offset] = id;
        row[offset + 1] = pid;
        // Slot offset+5 (level) is left for level() to fill.
        row[offset + 2] = node == null ? "" : node.getString("name");
        row[offset + 3] = node == null ? "" : node.getString("number");
        row[offset + 4] = group;
    }

    private static int level(Map<String, Object[]> nodes, Object[] row, int offset) {
        int level = 1;
        // Follows pid links until one is not in the map. A root with pid "" gets level 1, its
        // child 2 and its grandchild 3.
        for (Object[] p = nodes.get((String) row[offset + 1]); p != null; p = nodes.get((String) p[offset + 1])) {
            level++;
        }
        return level;
    }

    /** 有余额或在期间内有凭证的核算维度的取值（维度字段 -> 值） */
    private static Collection<Map<String, Object>> getAssistValues(FilterInfo filter) {
        long startPeriod = filter.getLong("startperiod");
        long endPeriod = filter.getLong("endperiod");
        Set<Long> accountIds = SubsiDiaryHelper.getAcctIDs(filter);
        // Balances are keyed by the account's masterid while voucher entries use the account id,
        // so both id sets are needed.
        Set<Long> masterIds = QueryServiceHelper.query("bd_accountview", "masterid", new QFilter("id", "in", accountIds).toArray())
                .stream().map(a -> a.getLong("masterid")).collect(Collectors.toSet());
        QFilter common = new QFilter("org", "=", filter.getLong("org")).and(new QFilter("booktype", "=", filter.getLong("booktype")));
        Set<Long> assgrpIds = new LinkedHashSet<>();
        // A balance row counts when its span overlaps the query range: it starts at or before
        // endPeriod and its endperiod is after startPeriod.
        QueryServiceHelper.query("gl_balance", "assgrp", common.copy().and(new QFilter("account", "in", masterIds))
                .and(new QFilter("period", "<=", endPeriod)).and(new QFilter("endperiod", ">", startPeriod)).toArray())
                .forEach(b -> assgrpIds.add(b.getLong("assgrp")));
        QueryServiceHelper.query("gl_voucher", "entries.assgrp assgrp", common.copy().and(new QFilter("entries.account", "in", accountIds))
                .and(new QFilter("period", ">=", startPeriod)).and(new QFilter("period", "<=", endPeriod)).toArray())
                .forEach(v -> assgrpIds.add(v.getLong("assgrp")));
        // Assist group 0 means an entry without assist dimensions, so it is dropped.
        assgrpIds.remove(0L);
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        QueryServiceHelper.query("gl_assist", "id,assvals", new QFilter("id", "in", assgrpIds).toArray()).forEach(a -> {
            String vals = a.getString("assvals");
            // assvals is JSON mapping dimension field to value. Null or empty gives an empty map,
            // so every dimension reads as null and toValue yields 0 or "".
            result.put(a.getLong("id"), vals == null || vals.isEmpty() ? new HashMap<>() : JSONObject.parseObject(vals));
        });
        return result.values();
    }

    /** 各核算维度过滤项：取值集合为空表示不限 */
    private static boolean matches(Map<String, Object> values, List<FilterItemInfo> items) {
        for (FilterItemInfo item : items) {
            Object value = values.get(item.getPropName());
            // A filter item whose value is not a collection, or is an empty one, does not
            // restrict. Otherwise values compare as text, so a Long 5 matches "5".
            if (item.getValue() instanceof Collection && !((Collection<?>) item.getValue()).isEmpty()
                    && ((Collection<?>) item.getValue()).stream().noneMatch(v -> String.valueOf(v).equals(String.valueOf(value)))) {
                return false;
            }
        }
        return true;
    }

    private static Object toValue(Object value, String valueType) {
        if ("3".equals(valueType)) {
            return value == null ? "" : value.toString();
        }
        // Null or "" becomes 0L. Any other text is parsed with Long.valueOf, which throws
        // NumberFormatException on non-numeric input.
        return value == null || value.toString().isEmpty() ? 0L : Long.valueOf(value.toString());
    }
}
