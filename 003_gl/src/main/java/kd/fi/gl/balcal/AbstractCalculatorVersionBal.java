/*
 * Walks a map keyed by "org-booktype-accounttable" strings and hands each account and its id list
 * to updateBal4One, together with a handler from getTransBalHandler. Subclasses decide what
 * updating one account means and which balance transfer the handler performs.
 */
package kd.fi.gl.balcal;

import java.util.List;
import java.util.Map;

public abstract class AbstractCalculatorVersionBal {


	public void updateBal(Map<String,Map<Long, List<Long>>> acct, boolean isMasterId) {
		if(acct == null || acct.isEmpty()) {
			return;
		}
		for(Map.Entry<String, Map<Long,List<Long>>> entry: acct.entrySet()) {
			String key = entry.getKey();
			Map<Long,List<Long>> acctMap = entry.getValue();
			// Each key must hold three numeric parts joined by "-"; otherwise the parsing below
			// throws.
			String[] keys = key.split("-");
			updateBal(Long.parseLong(keys[0]), Long.parseLong(keys[1]), Long.parseLong(keys[2]), acctMap, isMasterId, getTransBalHandler());
		}
	}

	protected abstract TransBalHandler getTransBalHandler();

	private void updateBal(long orgId, long btId, long acctTableId, Map<Long,List<Long>> acctIds, boolean isMasterId,TransBalHandler handler) {

		for(Map.Entry<Long, List<Long>> entry: acctIds.entrySet()) {
			updateBal4One(orgId, btId, acctTableId, entry.getKey(), entry.getValue(), isMasterId,handler);
		}
	}

	protected abstract void updateBal4One(long orgId, long btId, long acctTableId, long acctId, List<Long> ids, boolean isMasterId,TransBalHandler handler);
}
