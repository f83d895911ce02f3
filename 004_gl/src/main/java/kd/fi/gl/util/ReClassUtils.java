/*
 * Looks up ids by code for a given entity through QueryServiceHelper. numbersToIds and queryNumber
 * build code-to-id maps. numbersToMasterids reads the entity's own number property and returns
 * master ids when hasMasteridProp finds a usable masterid. Every query runs through queryDataSet.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReClassUtils {
    // 批量查询数量
    public static final int BATCH_COUNT = 1000;

    /**
     * 根据编码查询ID
     */
    public static Map<String, Long> numbersToIds(String entityName, Set<String> numbers, List<QFilter> filters){
        List<QFilter> qFilters = new ArrayList<>();
        // The copy leaves the caller's list unchanged, because queryNumber appends to whatever
        // list it receives.
        if(filters != null && !filters.isEmpty()){
            qFilters.addAll(filters);
        }
        Map<String, Long> numberToIdMap = new HashMap<>();
        // 小于1000时，直接查询
        if(numbers.size() < BATCH_COUNT){
            queryNumber(entityName, numbers, qFilters, numberToIdMap);
        } else {
            Set<String> batchNumbers = new HashSet<>(1028);
            for(String number : numbers){
                batchNumbers.add(number);
                if(batchNumbers.size() >= BATCH_COUNT){
                    queryNumber(entityName, numbers, qFilters, numberToIdMap);
                    batchNumbers.clear();
                }
            }
            if(!batchNumbers.isEmpty()){
                queryNumber(entityName, numbers, qFilters, numberToIdMap);
            }
        }
        return numberToIdMap;
    }

    public static void queryNumber(String entityName, Set<String> numbers, List<QFilter> filters, Map<String, Long> numberToIdMap) {
        // A null or empty set adds no code filter, so the query returns every row that matches the
        // other filters.
        if (numbers != null && numbers.size() > 0) {
            QFilter filter = new QFilter("number", "in", numbers);
            // The filter is appended to the list passed in, and that list still holds it after the
            // call.
            filters.add(filter);
        }
        DataSet querySet = queryDataSet(entityName,  "number, id", filters);
        for (Row row : querySet) {
            // A code that appears on several rows maps to the id of the last row read.
            numberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
    }

    public static Map<String, Long> numbersToMasterids(String entityName, Set<String> numbers, List<QFilter> filters){
        List<QFilter> qFilters = new ArrayList<>();
        if(filters != null && !filters.isEmpty()){
            qFilters.addAll(filters);
        }
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainEntityType instanceof BasedataEntityType) {
            // For basedata entities, the entity's declared number property is used both in the
            // filter and in the selected fields.
            number = ((BasedataEntityType) mainEntityType).getNumberProperty();
        }
        Map<String, Long> numberToIdMap = new HashMap<>();
        if (numbers != null && numbers.size() > 0) {
            QFilter filter = new QFilter(number, "in", numbers);
            qFilters.add(filter);
        }
        String idField = "id";
        // Master ids replace ids only when the entity has a masterid property that has a column
        // alias.
        if(hasMasteridProp(entityName)){
            idField = "masterid";
        }
        DataSet querySet = queryDataSet(entityName,  number + "," + idField, qFilters);
        for (Row row : querySet) {
            numberToIdMap.put(row.getString(number), row.getLong(idField));
        }
        return numberToIdMap;
    }

    public static boolean hasMasteridProp(String entityId){
        // This entity id counts as having a master id without any metadata check.
        if("bos_assistantdata_detail".equals(entityId)){
            return true;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicProperty masterid = type.getProperty("masterid");
        return Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias());
    }

    public static   DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
        // No order-by is given, so the database decides the row order.
        DataSet dataSet = QueryServiceHelper.queryDataSet("ReClassUtils.queryDataSet", entityName, selFields, filters.toArray(new QFilter[]{}), null);
        return dataSet;
    }
}
