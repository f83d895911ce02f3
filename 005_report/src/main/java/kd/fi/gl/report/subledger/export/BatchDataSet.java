/*
 * Chains batch DataSets into one DataSet that reads them in turn, pulling each batch lazily from
 * the iterator. getNextDS applies the registered per-batch actions, which here means only the
 * added fields, to every batch it fetches, and rebuilds each batch after the first on the first
 * batch's RowMeta. getRowMeta, hasNext, next and iterator() all share one cursor over the current
 * batch. addFields must be called before getRowMeta, hasNext or next, because fetching any batch
 * sets the iterated flag, and once it is set addFields throws.
 */
package kd.fi.gl.report.subledger.export;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.AbstractRow;

/**
 * 将多个分批数据集串联为一个数据集依次迭代；加字段操作在迭代前登记，并应用到每一批数据集上。
 */
public class BatchDataSet implements DataSet {

    /**
     * Batches are pulled once and never revisited, so the data set can be read only once.
     */
    private final Iterator<DataSet> innerDsItr;
    /**
     * Null until the first batch is fetched; from then on it holds the first batch's meta,
     * including added fields, and later batches are forced onto it.
     */
    private RowMeta rowMeta;
    private DataSet current;

    /**
     * Applied in registration order to each batch as getNextDS fetches it, before the row meta is
     * reused.
     */
    private final List<Function<DataSet, DataSet>> simpleActionBeforeItr = new ArrayList<>();

    /**
     * checkArgument throws IllegalArgumentException on an empty iterator, so getRowMeta can always
     * fetch a first batch.
     */
    public BatchDataSet(Iterator<DataSet> dataSetIterator) {
        Preconditions.checkArgument(dataSetIterator.hasNext());
        this.innerDsItr = dataSetIterator;
    }

    @Override
    public RowMeta getRowMeta() {
        // The first call fetches the first batch and makes it current, so hasNext later reads from
        // it instead of skipping it; after this no field can be added.
        if (rowMeta == null) {
            current = getNextDS();
            rowMeta = current.getRowMeta();
        }

        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        // The returned iterator is only a view over this object's own cursor: rows it consumes are
        // gone from hasNext/next too.
        DataSet inner = this;
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public Row next() {
                return inner.next();
            }
        };
    }

    @Override
    public boolean hasNext() {
        if (null != current && current.hasNext()) {
            return true;
        }
        // Skips empty batches and returns false only once the source iterator is drained; e.g.
        // batches of 0, 0 and 3 rows are all fetched before the first true.
        while (hasNextDS()) {
            current = getNextDS();
            // The first fetch captures the first batch's meta; later batches come back rebuilt on
            // that meta, so the value stays the same.
            rowMeta = current.getRowMeta();
            if (current.hasNext()) {
                return true;
            }
        }
        return false;
    }

    private boolean iterated = false;

    /**
     * Output field name to expression, created by the first addFields call.
     */
    private Map<String, String> addFieldMap;

    private boolean hasNextDS() {
        return innerDsItr.hasNext();
    }

    private DataSet getNextDS() {
        iterated = true;
        DataSet next = innerDsItr.next();
        for (Function<DataSet, DataSet> action : simpleActionBeforeItr) {
            next = action.apply(next);
        }
        if (rowMeta != null) {
            // later batches are rebuilt with the row meta of the first batch
            Iterator<Row> iterator = next.iterator();
            // Values are copied by position, so each later batch needs the first batch's columns
            // in the same order; a row that is not an AbstractRow fails with ClassCastException.
            return Algo.create("SplitDataSet#getNextDS").createDataSet(new Iterator<Object[]>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Object[] next() {
                    return ((AbstractRow) iterator.next()).values();
                }
            }, rowMeta);
        }
        return next;
    }

    /**
     * Added fields reach only batches fetched after they are registered, so registering after a
     * fetch would leave earlier batches without them.
     */
    private void checkIteratedBeforeAction() {
        if (iterated) {
            throw new IllegalStateException("split data set has been iterated.");
        }
    }

    /**
     * hasNext may move on to a later batch before the row is taken; with no rows left this throws
     * IllegalStateException rather than returning null.
     */
    @Override
    public Row next() {
        if (hasNext()) {
            return current.next();
        }
        throw new IllegalStateException("no next row.");
    }


    /**
     * Closes the batch in use and every batch not yet fetched, draining the source iterator.
     */
    @Override
    public void close() {
        if (current != null) {
            current.close();
        }
        innerDsItr.forEachRemaining(DataSet::close);
    }

    /**
     * Only getRowMeta, iteration, close and addField/addFields work; every other DataSet operation
     * in this class throws UnsupportedOperationException.
     */
    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet select(String... fieldNames) {
        throw new UnsupportedOperationException();
    }

    public DataSet select(boolean ignoreNotExists, String... fieldNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet select(String expression) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet addField(String expression, String asName) {
        return addFields(new String[]{expression}, new String[]{asName});
    }

    /**
     * Only records the fields and returns this; getNextDS adds them to each batch when fetching
     * it.
     */
    @Override
    public DataSet addFields(String[] expressions, String[] asNames) {
        checkIteratedBeforeAction();
        // The action is registered once and reads the map when each batch is fetched, so fields
        // from every addFields call before iteration are included.
        if (this.addFieldMap == null) {
            addFieldMap = new HashMap<>(4);
            // The map cannot change once iteration starts, so every batch gets the same columns in
            // the same HashMap iteration order, which the positional copy in getNextDS relies on;
            // that order need not match the order of the addFields calls.
            simpleActionBeforeItr.add(ds -> {
                if (!addFieldMap.isEmpty()) {
                    int size = addFieldMap.size();
                    String[] exps = new String[size];
                    String[] fields = new String[size];
                    Iterator<Map.Entry<String, String>> exp2FieldItr = addFieldMap.entrySet().iterator();
                    // One pass over the entries keeps each expression at its field's index; e.g.
                    // {amt2 -> amt*2} gives exps[0] = amt*2 and fields[0] = amt2.
                    IntStream.range(0, size).forEach(i -> {
                        Map.Entry<String, String> field2Exp = exp2FieldItr.next();
                        exps[i] = field2Exp.getValue();
                        fields[i] = field2Exp.getKey();
                    });
                    return ds.addFields(exps, fields);
                }
                return ds;
            });
        }
        // Names and expressions pair by index, so expressions needs at least as many entries as
        // asNames.
        for (int i = 0; i < asNames.length; i++) {
            // A name already registered, whether by an earlier call or earlier in this same call,
            // throws IllegalStateException; names before it in this call stay registered.
            if (addFieldMap.containsKey(asNames[i])) {
                // add conflict
                throw new IllegalStateException(this.getClass().getSimpleName());
            }
            addFieldMap.put(asNames[i], expressions[i]); // field -> exp
        }
        return this;
    }

    public DataSet updateFields(String[] expressions, String[] asNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet addNullField(String asName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet addNullField(String... asNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet addBalanceField(String asName, final String orderFields) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet removeFields(String... fields) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet filter(String filter) {
        throw new UnsupportedOperationException();
    }

    public DataSet filter(String filter, Map<String, Object> paras) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet filter(FilterFunction function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet orderBy(String[] fields) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GroupbyDataSet groupBy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        throw new UnsupportedOperationException();
    }

    public GroupbyDataSet groupBy(String[] fields, boolean[] ignoreNull) {
        throw new UnsupportedOperationException();
    }

    public DataSet[] splitByGroup(String[] fields) {
        throw new UnsupportedOperationException();
    }

    public DataSet[] splitByFilter(String[] filters, boolean fillBy) {
        throw new UnsupportedOperationException();
    }

    public HashTable toHashTable(String field) {
        throw new UnsupportedOperationException();
    }

    public HashJoinDataSet hashJoin(HashTable hashTable, String hashField, String[] hashFields) {
        throw new UnsupportedOperationException();
    }

    public HashJoinDataSet hashJoin(HashTable hashTable, String hashField, String[] hashFields, boolean ignoreNull) {
        throw new UnsupportedOperationException();
    }


    @Override
    public JoinDataSet join(DataSet right) {
        throw new UnsupportedOperationException();
    }

    public JoinDataSet join(DataSet right, JoinHint curJoinHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType curJoinType) {
        throw new UnsupportedOperationException();
    }

    public JoinDataSet join(DataSet right, JoinType curJoinType, JoinHint curJoinHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet union(DataSet union) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet union(DataSet... unions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet top(int n) {
        throw new UnsupportedOperationException();
    }

    public DataSet range(int offset, int fetch) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet copy() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int count(String field, boolean distinct) {
        throw new UnsupportedOperationException();
    }

    public DataSet executeSql(String sql) {
        throw new UnsupportedOperationException();
    }

    public DataSet executeSql(String sql, SqlHint hint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CachedDataSet cache(CacheHint cacheHint) {
        throw new UnsupportedOperationException();
    }

    public CachedDataSet.Builder cacheBuilder(CacheHint cacheHint) {
        throw new UnsupportedOperationException();
    }


    public void print(boolean displayType) {
        throw new UnsupportedOperationException();
    }

    public void setId(String id) {
        throw new UnsupportedOperationException();
    }

    public void addListener(DataSet.Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet map(MapFunction function) {
        throw new UnsupportedOperationException();
    }

    public DataSet reduceGroup(ReduceGroupFunction function) {
        throw new UnsupportedOperationException();
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DataSet distinct() {
        throw new UnsupportedOperationException();
    }

    public DataSet topBy(int n, String[] subGroup) {
        throw new UnsupportedOperationException();
    }

}
