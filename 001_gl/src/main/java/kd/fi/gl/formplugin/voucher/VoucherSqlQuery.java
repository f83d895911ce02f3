/*
 * Loads one page of voucher list rows and fills the result collection. getData merges the
 * requested select fields with the field names used in the sort and runs the query on each sharded
 * gl_voucher table through FIXDBShardingHelper, using the builder's filters. It then turns the
 * rows into a collection with the inherited getRowsResult, getDynamicCollection and
 * setQueryResult. When the sort uses entry fields and the call is not a list export, those fields
 * are dropped from the database sort and the whole sort is applied again to the returned DataSet.
 * SqlRunner is a separate Runnable that counts the matching rows and caches its state and the
 * count.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.fi.gl.formplugin.voucher.list.RowsResult;

public class VoucherSqlQuery extends VoucherIdQuery {
    private final static int DEFAULT_DATA_COUNT = 100_000;
    private final static String COMMA = ",";
    private final static String ENTRY_PREF="entries.";

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
    	// Sort fields are added so that each one is also selected. The set drops repeats, but it
    	// does not keep the order in which the fields were requested.
    	Set<String> selectFieldSet = new HashSet<>(16);
    	String[] fields = queryBuilder.getSelectFields().split(COMMA);
    	for(String field : fields){
    		selectFieldSet.add(field);
    	}
		
    	String orderByStr = queryBuilder.getOrderBys();
		if (StringUtils.isNotBlank(orderByStr)) {
			String[] tempStrs = orderByStr.trim().split(COMMA);
			for (String temp : tempStrs) {
				// Only the field name before the first space is kept, lowercased, so "BillNo desc"
				// adds "billno".
				selectFieldSet.add(temp.trim().split(" ")[0].toLowerCase());
			}
		}
		
	    StringBuilder selectFields = new StringBuilder();
		for(String field: selectFieldSet){
			selectFields.append(field).append(COMMA);
		}
		
        ORM orm = ORM.create();

        orm.setDataEntityType(queryBuilder.getEntityName(),queryBuilder.getEntityType());
		//是否为排序
		String order = queryBuilder.getOrderBys();
		// The list export task keeps entry fields in the database sort; only other callers take
		// the in-memory re-sort path.
		boolean isExportList = OperationContext.get() != null && "kd.bos.mvc.export.ExportListTask".equals(OperationContext.get().getFormName());
		boolean existEntryOrder = existEntryOrder(order) && !isExportList;
		if(existEntryOrder) {
			// For example, "entries.seq asc,billno desc" becomes "billno desc" for the database
			// query.
			order = removeEntryOrder(queryBuilder.getOrderBys());
		}

		// Copied into an effectively final local so the lambda below can read it.
		final String orderString = order;
       	DataSet dsResult=(DataSet)FIXDBShardingHelper.doSharingTableOperation("gl_voucher"
				,	new QFilterBuilder(queryBuilder.getFilters())
				, (ctx,hints)-> {
					    DataSet dataSetBuf;
			            // This path is not given the merged field list or the trimmed sort string;
			            // it takes the builder's own select fields.
			            if (queryBuilder.getEntityType() instanceof QueryEntityType) {
			                QueryEntityType qet = (QueryEntityType) queryBuilder.getEntityType();
			                dataSetBuf = qet.getQueryDataSet(queryBuilder, queryBuilder.getSelectFields(), true);
			            } else {
			                dataSetBuf = orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFields.substring(0, selectFields.length() - 1), queryBuilder.getFilters(), orderString, queryBuilder.getStart(), queryBuilder.getLimit(), WithEntityEntryDistinctable.get());
						if (existEntryOrder && StringUtils.isNotBlank(queryBuilder.getOrderBys())) {
							// Applies the full original sort, entry fields included, in memory.
							// This only orders the rows within the page already cut by start and
							// limit.
							dataSetBuf = dataSetBuf.orderBy(queryBuilder.getOrderBys().split(COMMA));
						}
			            }
						return dataSetBuf;
					}
		       ) ;
    	RowsResult rowsResult = getRowsResult(dsResult, queryBuilder);
        List<Row> dsLs = rowsResult.getDealRows();

		DynamicObjectCollection collection = getDynamicCollection(dsLs,null, dsResult.getRowMeta(),queryBuilder);
   
        // The fixed 100,000 constant is passed here instead of a counted total.
        setQueryResult(collection, DEFAULT_DATA_COUNT, 0, queryBuilder, rowsResult.getSummaryResults());
 
        return collection;
    }
    /**
     * 排序里是否存在分录数据
     */
    private boolean existEntryOrder(String order) {
		// Each comma-separated piece is checked as it stands, without trimming, for the "entries."
		// prefix.
		String[] orderFields = order.split(",");
		for(String orderField :orderFields) {
			if(orderField.startsWith(ENTRY_PREF)) {
				return true;
			}
		}
		return false;
	}

    /**
     * 把排序里面的分录数据去除
     */
	private String removeEntryOrder(String order) {
    	String[] orderFields = order.split(",");
    	StringBuilder newOrder = new StringBuilder();
    	for(String orderField : orderFields) {
    		if(!orderField.startsWith(ENTRY_PREF)) {
    			if(newOrder.length()>0){
					newOrder.append(",");
				}
    			newOrder.append(orderField);
			}
		}
    	return newOrder.toString();
	}

	/**
	 * Counts the rows that match the builder's filters and records the state and the count in
	 * cacheMap, under keys prefixed by preFixStr.
	 */
	class SqlRunner implements Runnable{
        String cacheKey;
        Map<String,String> cacheMap = new HashMap<>(16);
        String preFixStr;
        QueryBuilder qb;
        RequestContext rc;
        public SqlRunner(String cacheKey,String preFixStr,QueryBuilder qb, RequestContext rc){
            this.preFixStr = preFixStr;
            this.cacheKey = cacheKey;
            this.qb = qb;
            this.rc=rc;
        }

        @Override
        public void run( ) {
        	// Installs a copy of the caller's request context on the running thread before any ORM
        	// call.
        	RequestContext.copyAndSet(this.rc);
            cacheMap.put(preFixStr +"BILLLIST_cacheState","run");
            ORM orm = ORM.create();
            orm.setDataEntityType(qb.getEntityName(),qb.getEntityType());


            StringBuilder selectFileds=new StringBuilder();

            for (ListField field : this.qb.getPkFields()) {
                    selectFileds.append(field.getFieldName()).append(COMMA);
            }

            int  billDataCount = orm.count(this.getClass().toString(),
                    qb.getEntityName(),selectFileds.substring(0,selectFileds.length()-1),
                    qb.getFilters());

            cacheMap.put(preFixStr +"BILLLIST_billDataCount",Integer.toString(billDataCount));
            cacheMap.put(preFixStr +"BILLLIST_cacheState","end");
            // The map is cached only once, after the count finishes, so the "run" state written
            // above is already replaced by "end" by then.
            ics.cacheData(cacheKey,cacheMap);
        }
	}
}
