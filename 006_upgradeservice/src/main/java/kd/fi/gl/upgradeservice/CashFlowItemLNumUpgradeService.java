/*
 * Rebuilds each cash flow item's long number as its parent's long number, then "@", then its own
 * number. All items are loaded in ascending level order, so a parent is seen, and already fixed,
 * before its children. Items at level 1, items without a parent, and items whose parent was not
 * loaded earlier keep their value. Every loaded item is then saved in one call, whether it changed
 * or not.
 */
package kd.fi.gl.upgradeservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

//修复现金流量项目长编码：按上级长编码拼接本级编码
public class CashFlowItemLNumUpgradeService implements IUpgradeService{

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		fixLongNumber("gl_cashflowitem");
		result.setSuccess(true);
		result.setLog("update success");
		return result;
	}
	
	private void fixLongNumber(String entityId) {
		DynamicObject[] accts = BusinessDataServiceHelper.load(entityId
				, "id,number,longnumber,level,parent.id", null, "level asc");
				
		Map<Long,DynamicObject> acctsMap = new HashMap<>(accts.length);
		
		for (DynamicObject acct : accts) {
			long id = acct.getLong("id");
			acctsMap.put(id, acct);
			// The level value is turned into a string and parsed, so a value that is not numeric
			// throws NumberFormatException and aborts the upgrade.
			int level = Integer.parseInt(String.valueOf(acct.get("level")));
			if(level==1) {
				continue;
			}
			
			String number = acct.getString("number");
			String longnumber = acct.getString("longnumber");
			long parentId = acct.getLong("parent.id");
			if(parentId==0L) {
				continue;
			}

			// The map holds only items already visited. Thanks to the level ordering, a child's
			// parent is found once it has been stored.
			DynamicObject parent = acctsMap.get(parentId);
			if(parent==null) {
				continue;
			}
			
			String plongnumber = parent.getString("longnumber");
			// For example, a parent with long number 1001 and a child numbered 01 gives 1001@01.
			if( !longnumber.equals(plongnumber+"@"+number) ) {
				acct.set("longnumber", plongnumber+"@"+number);
			}
		}
		
		SaveServiceHelper.save(accts);
	}

}
