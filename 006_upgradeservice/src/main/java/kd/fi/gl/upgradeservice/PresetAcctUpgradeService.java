/*
 * Loads every bd_accountview record whose account table uses "." as separator and rewrites the
 * long number of qualifying accounts above level 1. It then saves all changed records together
 * under one new transaction. Changes stay in memory until that save, so nothing is written if no
 * account qualifies.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预设科目：将长编码的层级分隔符由"."更新为"_"
 */
public class PresetAcctUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                     String sqlFileName) {
    	UpgradeResult result = new UpgradeResult();
    	
    	List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[] { new QFilter("accounttable.seperator", "=", ".") }, null, -1);
        List<DynamicObject> updateAccts = new ArrayList<>();
        if(!ids.isEmpty()) {
        	DynamicObject[] dyos = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        	for (DynamicObject acct : dyos) {
                String longnumber = acct.getString("longnumber");
        	    int level = acct.getInt("level");
        	    // Only accounts above level 1 whose long number has a dot and no underscore are
        	    // rewritten. The underscore check keeps an already converted number from being
        	    // processed again.
        	    if(level > 1 && longnumber.contains(".") && !longnumber.contains("_")){
        	        StringBuilder realLongnumber = new StringBuilder();
                    String[] splits = longnumber.split("\\.");
                    String curNum = "";
                    // Each segment extends the running dotted prefix, and the prefixes are joined
                    // with underscores. Example: 1001.01.02 splits into 1001, 01 and 02, giving
                    // prefixes 1001, 1001.01 and 1001.01.02, hence 1001_1001.01_1001.01.02.
                    for(int i = 0; i < splits.length; i++){
                        if(i == 0) curNum = splits[0];
                        else curNum += ("." + splits[i]);
                        if (realLongnumber.length() != 0) {
                        	realLongnumber.append("_");
                        }
                        realLongnumber.append(curNum);
                    }
                    acct.set("longnumber", realLongnumber.toString());
                    updateAccts.add(acct);
                }
            }
        }
        
        if(!updateAccts.isEmpty()) {
        	// Any Throwable from the save marks the transaction for rollback and returns success
        	// false with the error message as both error info and log.
        	try (TXHandle h = TX.requiresNew("bd_accountview")) {
	            try {
	            	SaveServiceHelper.save(updateAccts.toArray(new DynamicObject[updateAccts.size()]));
	            } catch (Throwable e2) {
	                h.markRollback();
	                result.setSuccess(false);
	                String err = e2.getMessage();
	                result.setErrorInfo(err);
	                result.setLog(err);
	                return result;
	            }
        	}
        }        	
        
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("更新科目历史数据完成", "PresetAcctUpgradeService_0", "fi-gl-upgradeservice"));
        return result;
    }
}
