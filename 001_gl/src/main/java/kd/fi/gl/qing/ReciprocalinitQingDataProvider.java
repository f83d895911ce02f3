/*
 * Serves report metadata and rows for a page from the columns and filters that
 * ReciprocalQingControlPlugin stored in the distributed cache. getMeta must run first for a page:
 * besides returning the columns, it queries "gl_initacccurrent" with the stored filters, caches
 * the result set and saves its cache id in the "fa" app cache under a key ending in the page id.
 * getData then reads that id and pages through the cached rows. Without that id the result has
 * field indexes but no rows.
 */
package kd.fi.gl.qing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class ReciprocalinitQingDataProvider implements IQingDataProvider {
    private static final DistributeCache cache = new DistributeCache(CacheModule.init);
    private static final String CACHE_ID = "ReciprocalinitQingDataProvider_cacheID";


    @Override
    public QingMeta getMeta(String pageId) {
        List<Field> columns =  (List<Field>) SerializationUtils.deSerializeFromBase64(cache.get("columnData"));
        cacheData(pageId);
        return getQingMetaFromListColumn(columns);
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        List<Field> columns = (List<Field>) SerializationUtils.deSerializeFromBase64(cache.get("columnData"));
        return setQingDataFromListColumn(columns, startRow, limit, pageId);
    }


    private QingMeta getQingMetaFromListColumn(List<Field> columns) {
        QingMeta qingMeta = new QingMeta();
        if (!CollectionUtils.isEmpty(columns)) {
            for (Field column : columns) {
                qingMeta.addColumn(column);
            }
        }
        return qingMeta;
    }


    private QingData setQingDataFromListColumn(List<Field> columns, int startRow, int limit, String pageId) {
        QingData qingData = new QingData();
        IAppCache appCache = AppCache.get("fa");
        String cacheId = (String) SerializationUtils.deSerializeFromBase64((String)appCache.get(CACHE_ID + pageId, String.class));
        List<Object[]> rows = new ArrayList<>();
        Map<String, Integer> qingDataIndexMap = buildFieldMap(columns);
        qingData.setDataindex(qingDataIndexMap);
        qingData.setRows(rows);
        if(!StringUtils.isEmpty(cacheId)){
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            int rowCount = cacheDataSet.getRowCount();
            // startRow counts from 1, so row startRow-1 is the first read. With 50 cached rows,
            // startRow 51 returns no rows, while startRow 1 with limit 100 returns all 50.
            if(startRow - 1 >= rowCount){
                return qingData;
            }
            List<Row> list = cacheDataSet.getList(startRow - 1, limit);
            Object[] rowData;
            for (Row row : list) {
                rowData = new Object[columns.size()];
                // Each value is fetched by field key and placed in the slot given by its column
                // index; a column whose key repeats an earlier one keeps a null slot.
                for (Map.Entry<String, Integer> field : qingDataIndexMap.entrySet()) {
                    rowData[field.getValue()] = row.get(field.getKey());
                }
                rows.add(rowData);
            }
        }
        return qingData;
    }

    private void cacheData(String pageId) {
        List<QFilter> filters = (List<QFilter>)SerializationUtils.deSerializeFromBase64(cache.get("filterParams"));
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initacccurrent", "", filters.toArray(new QFilter[0]), null);
        CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        IAppCache appCache = AppCache.get("fa");
        appCache.put(CACHE_ID + pageId, SerializationUtils.serializeToBase64(cacheId));
    }


    /**
     * Maps each column key to its position, in column order; putIfAbsent keeps the first position
     * for a repeated key.
     */
    private Map<String, Integer> buildFieldMap(List<Field> columns) {
        Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(16);
        for (int i = 0; i < columns.size(); i++) {
            qingDataIndexMap.putIfAbsent(columns.get(i).getKey(), i);
        }
        return qingDataIndexMap;
    }
}
