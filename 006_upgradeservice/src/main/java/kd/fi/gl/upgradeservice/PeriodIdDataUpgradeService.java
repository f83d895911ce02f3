/*
 * Moves period ids to a longer form. It picks bd_period rows whose id has exactly seven more
 * digits than their period type id. It then rewrites every column in other tables that references
 * those ids, and finally rewrites the period rows themselves. References are found per id through
 * BaseDataRefrenceHelper and grouped into a table-to-columns map and a table-to-entity map. Each
 * table column is updated in batches of up to 2000 primary keys, each batch under its own
 * TX.requiresNew handle, before the two period tables are touched.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.bd.util.DebugTrace;

public class PeriodIdDataUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(PeriodIdDataUpgradeService.class);

	private static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
		return DB.queryDataSet(algoKey, dbRoute, sql);
	}

    /**
     * Returns success with a no-data log when nothing qualifies. On the first failing statement it
     * returns at once with success false, the error message and the table name.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
    	UpgradeResult result  = new UpgradeResult();
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodtype", null);
        Set<Object> ids = new HashSet<>();
        //查询id位数比期间类型id多7位的期间
        for(DynamicObject period : periods) {
        	long id = period.getLong("id");
        	long periodtypeId = period.getLong("periodtype"); 
        	// Example: a period type id 12 (2 digits) and a period id 123456789 (9 digits) match,
        	// since 9 == 2 + 7. Ids of 8 or 10 digits are skipped.
        	if(String.valueOf(id).length() == String.valueOf(periodtypeId).length() + 7) {
        		ids.add(id);
        	}
        }
        
        if(ids.isEmpty()) {
        	result.setSuccess(true);
        	result.setLog(ResManager.loadKDString("没有需要升级的期间数据", "PeriodIdDataUpgradeService_0", "fi-gl-upgradeservice"));
        	return result;
        }
        
        //查询引用期间的表及字段
        List<BaseDataRefenceKey> reflist =  new ArrayList<>();
        for(Object id : ids) {
	        List<BaseDataRefenceKey> ref = BaseDataRefrenceHelper.getAllRefs("bd_period",id);
	        if(!ref.isEmpty()) {
	        	reflist.addAll(ref);
	        }
        }

        Map<String, Set<String> > tableFieldMap = new HashMap<>(reflist.size());
        Map<String, String> tableKeyMap = new HashMap<>(reflist.size());
        // Columns of one table accumulate in a set. tableKeyMap keeps the entity key of the last
        // reference seen for a table, and that entity supplies the DB route and primary key for
        // every column of the table.
        for(BaseDataRefenceKey refencekey : reflist) {
            String reftable = refencekey.getRefTable();
            String refCol = refencekey.getRefCol();
            String refEntityKey = refencekey.getRefEntityKey();
            Set<String> set = tableFieldMap.get(reftable);
            if(set == null) {
            	set = new HashSet<>();
            }
            set.add(refCol);
            tableFieldMap.put(reftable, set);
            tableKeyMap.put(reftable, refEntityKey);
        }
        
        if (DebugTrace.enable()) {
            LOGGER.info(ResManager.loadKDString("引用单据有：", "PeriodIdDataUpgradeService_1", "fi-gl-upgradeservice") + tableKeyMap);
        }      
        
        //更新引用表
        for(Map.Entry<String, String> entry : tableKeyMap.entrySet()) {       	
            String entityKey = entry.getValue();
            MainEntityType dt = MetadataServiceHelper.getDataEntityType(entry.getValue());
            String DBRoutekty = dt.getDBRouteKey();
            String pkfield = dt.getPrimaryKey().getAlias();
            Set<String> fields = tableFieldMap.get(entry.getKey());
            for(String field : fields) {
                // Reads the primary keys of rows whose column holds any qualifying period id,
                // using the quoted list from getSqlBySet.
                String selectsql = "select " + pkfield + " from " + entry.getKey() + " where " + field + " in ("
                        + getSqlBySet(ids) + ")";
                Set<Object> needUpdateIds = new HashSet<>();
                try (DataSet dataset = queryDataSet("fi.gl.updateperiod", DBRoute.of(DBRoutekty), selectsql)) {
                	while(dataset.hasNext()) {
                		Row row = dataset.next();
                		Object pkId = row.get(pkfield);
                		needUpdateIds.add(pkId);
                		// Flushes when 2000 keys are gathered or the last row has been read, so a
                		// final partial batch is written too. For example, 4500 matching rows give
                		// batches of 2000, 2000 and 500, and the set is cleared after each flush.
                		if(needUpdateIds.size() == 2000 || !dataset.hasNext()) {
            	        	try (TXHandle h = TX.requiresNew(entityKey)) {
                                try {
                    		        // Inserts the character 0 before the last three characters.
                    		        // For 123456789, LEN is 9, so SUBSTRING(1,6) gives 123456,
                    		        // then 0, then SUBSTRING(7,9) gives 789, yielding 1234560789.
                    		        // Rows must match both the period id list and the current key
                    		        // batch.
                    		        String sql = "update " + entry.getKey() + " set " + field + " = CONCAT(CONCAT(SUBSTRING("
                    		        		+ field + ",1,LEN("+ field + ")-3),"+0+"),SUBSTRING("+ field + ",LEN("+ field + ")-2,LEN("+ field + "))) where " + field
                    		        		+ " in (" + getSqlBySet(ids) + ") and "+pkfield+" in ("+getSqlBySet(needUpdateIds)+")";
                    		        execute(DBRoute.of(DBRoutekty), sql);
                    		    } catch (Throwable e2) {
                                    h.markRollback();
                                    result.setSuccess(false);
                                    String err = e2.getMessage();
                                    result.setErrorInfo(err);
                                    result.setLog(err + "---" + entry.getKey());
                                    LOGGER.info(ResManager.loadKDString("更新期间id异常:", "PeriodIdDataUpgradeService_2", "fi-gl-upgradeservice") + entry.getKey() + "---" + field);
                                    return result;
                    		    }
            	        	}
                    		needUpdateIds.clear();
                		}
                	}   	
                }
                DataEntityCacheManager cache = new DataEntityCacheManager(dt);
                cache.removeByDt();
            }
        }
        
        //最后更新期间表
        try (TXHandle h = TX.requiresNew("bd_period")) {
            try {
                String sql = "update t_bd_period_l set fid= CONCAT(CONCAT(SUBSTRING(fid,1,LEN(fid)-3),"+0+"),SUBSTRING(fid,LEN(fid)-2,LEN(fid))) where fid in (" + getSqlBySet(ids) + ")";
                DB.execute(DBRoute.of("fi"), sql);
                sql = "update t_bd_period set fid= CONCAT(CONCAT(SUBSTRING(fid,1,LEN(fid)-3),"+0+"),SUBSTRING(fid,LEN(fid)-2,LEN(fid))) where fid in (" + getSqlBySet(ids) + ")";
                DB.execute(DBRoute.of("fi"), sql);
                DataEntityCacheManager cache = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("bd_period"));
                cache.removeByDt();
            } catch (Throwable e2) {
                h.markRollback();
                result.setSuccess(false);
                String err = e2.getMessage();
                result.setErrorInfo(err);
                result.setLog(err);
                LOGGER.info(ResManager.loadKDString("更新期间id异常:t_bd_period---fid", "PeriodIdDataUpgradeService_3", "fi-gl-upgradeservice"));
                return result;
            }
        }
        LOGGER.info(ResManager.loadKDString("升级期间id完成", "PeriodIdDataUpgradeService_4", "fi-gl-upgradeservice"));
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("升级期间id完成", "PeriodIdDataUpgradeService_4", "fi-gl-upgradeservice"));
        return result;
    }

    private static void execute(DBRoute of, String sql) {
        DB.execute(of, sql);
	}

	/**
	 * Builds a comma-separated list of quoted values in set iteration order, so {1, 2} becomes
	 * '1','2'. Callers here only pass non-empty sets: ids is checked above, and a batch is flushed
	 * only right after an add.
	 */
	private String getSqlBySet(Set<Object> set) {
		StringBuilder s = new StringBuilder();
    	for(Object id: set) {
    		if(s.length() != 0) {
    			s.append(",");
    		}
    		s.append("'");
    		s.append(id);
    		s.append("'");
    	}
    	return s.toString();
	}
}
