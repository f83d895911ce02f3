// Stand-in for the host platform: DataSet, written from its callers.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/**
 * A set of rows read once through hasNext/next (or iterator); the operations return new DataSets over the
 * rows not yet read. Expressions are those of the select lists and filters the callers write.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    boolean isEmpty();

    /** Select items "expr [as] alias"; an item may hold several, comma-separated. */
    DataSet select(String... fields);

    DataSet select(String fields);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet addNullField(String alias);

    DataSet addNullField(String... aliases);

    DataSet addBalanceField(String expression, String alias);

    DataSet removeFields(String... fields);

    DataSet filter(String expression);

    /** Names in the expression that are not fields are taken from params. */
    DataSet filter(String expression, Map<String, Object> params);

    DataSet filter(FilterFunction function);

    /** Items "field [asc|desc]". */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    DataSet top(int n);

    DataSet copy();

    /** The number of non-null values of the field, of distinct ones when distinct is true. */
    int count(String field, boolean distinct);

    CachedDataSet cache(CacheHint hint);

    DataSet map(MapFunction function);

    DataSet distinct();

    default JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    default JoinDataSet fullJoin(DataSet right) {
        return join(right, JoinType.FULL);
    }

    /** count rows from offset start. */
    default DataSet limit(int start, int count) {
        return ArrayDataSet.of(this).limit(start, count);
    }

    /** Replaces the values of a field with those of the expression, keeping its place. */
    default DataSet updateField(String field, String expression) {
        return ArrayDataSet.of(this).updateField(field, expression);
    }

    /** Marks a type that listens to a DataSet. */
    interface Listener {
    }
}
