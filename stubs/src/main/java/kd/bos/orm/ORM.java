// Stand-in for the host platform: ORM, written from its callers.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Query;

/** Queries over the in-memory store, as QueryServiceHelper does; a type set for an entity adds the references it declares. */
public class ORM {
    private final java.util.Map<String, IDataEntityType> types = new java.util.HashMap<>();
    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entityName, IDataEntityType type) {
        types.put(entityName, type);
    }

    private Query run(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        IDataEntityType type = types.get(entityName);
        return type == null ? Query.run(entityName, selectFields, filters, orderBys, top) : Query.run(entityName, type, selectFields, filters, orderBys, top);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }

    /**
     * The ids come from the in-memory store's counter, unlike the platform, which takes them from
     * its id generator.
     */
    public long[] genLongIds(String entityName, int count) {
        long[] r = new long[count];
        for (int i = 0; i < count; i++) {
            r[i] = DataStore.newId();
        }
        return r;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return run(entityName, selectFields, filters, orderBys, top).toCollection();
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection r = query(entityName, selectFields, filters, null, 1);
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * The algoKey is not used by any of these queries, unlike the platform, where it names the
     * DataSet the query builds.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return run(entityName, selectFields, filters, orderBys, top).toDataSet();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
            Distinctable distinctable) {
        Query q = run(entityName, selectFields, filters, orderBys, top);
        return (distinctable != null && distinctable.isDistinct() ? q.distinct() : q).toDataSet();
    }

    /** A page of the rows: from row start (0 based), at most limit rows. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start,
            int limit) {
        return run(entityName, selectFields, filters, orderBys, -1).page(start, limit).toDataSet();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start,
            int limit, Distinctable distinctable) {
        Query q = run(entityName, selectFields, filters, orderBys, -1);
        return (distinctable != null && distinctable.isDistinct() ? q.distinct() : q).page(start, limit).toDataSet();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.objects(entityName, filters, null, -1).size();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return run(entityName, selectFields, filters, null, -1).distinct().rows.size();
    }

    /** Sums of "sum(field) alias" items over the matching rows, one value per item. */
    public Object[] aggregate(String routeKey, String entityName, String[] sums, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String s : sums) {
            String f = s.trim();
            fields.add(f.substring(f.indexOf('(') + 1, f.indexOf(')')).trim());
        }
        Query q = run(entityName, String.join(",", fields), filters, null, -1);
        Object[] r = new Object[sums.length];
        for (int i = 0; i < r.length; i++) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object[] row : q.rows) {
                sum = row[i] == null ? sum : sum.add(new BigDecimal(row[i].toString()));
            }
            r[i] = sum;
        }
        return r;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return Query.fromDataSet(dataSet).toCollection();
    }
}
