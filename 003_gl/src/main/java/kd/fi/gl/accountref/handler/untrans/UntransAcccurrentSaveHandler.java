/*
 * Writes the reversal for current-account records in a fixed order. First it deletes every record
 * queued in the context from T_GL_ACCCURRENT, using the inherited deleteBalData. Next it reopens
 * the old-account records by setting their uneffective date to BalanceTransferUtils.getEndDate()
 * and stamping the modify time. Last it removes reconciliation init-state rows for the mapped new
 * accounts.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.SaveAcccurrentDataHandler;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

public class UntransAcccurrentSaveHandler extends SaveAcccurrentDataHandler {
	private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";
	
	@Override
	public void handle(SingleAccountRefContext context) {
		// 1.执行旧数据删除逻辑
		this.deleteBalData(context, T_GL_ACCCURRENT);
		
		// 2.执行旧数据更新
		this.updateOldBalData(context);
		
		// 3.执行对账状态初始化删除操作
		this.deleteInitState(context);
	}
	
	private void deleteInitState(SingleAccountRefContext context) {
		AccountTableRef accountTableRef = context.getAcctTblRef();
		Set<Long> oldAccts = context.getOldAccountIds();
		// Several old accounts mapping to one new account collapse into a single id in this set.
		Set<Long> newAccts = new HashSet<>(oldAccts.size());
		for (Long oldAcct : oldAccts) {
			newAccts.add(accountTableRef.getNewAccountId(oldAcct));
		}
		
		/**
		 * 对账状态初始化标记表：gl_reci_init_state，在反结转时按新科目清空
		 */
		DeleteServiceHelper.delete("gl_reci_init_state",new QFilter[] {new QFilter("account",QCP.in,newAccts)});
	}
	
	private void updateOldBalData(SingleAccountRefContext context) {
		List<Object[]> updateParams = new ArrayList<Object[]>(1024);
		Collection<AbstractBalData> oldBalDatas = context.getOldBalDatas();
		// One timestamp is taken for the whole run, so every row updated here gets the same modify
		// time.
		Date date = TimeServiceHelper.now();
		Date endDate = BalanceTransferUtils.getEndDate();
		for (AbstractBalData oldBalData : oldBalDatas) {
			// The cast relies on the old data being AcccurrentData, which
			// UntransAcccurrentDataHandler adds.
			AcccurrentData balData = (AcccurrentData) oldBalData;
			// Array order follows the placeholders: modify time, uneffective date, then the row
			// id.
			Object[] updateParam = new Object[] { date, endDate, balData.getId() };
			updateParams.add(updateParam); 
			
			// Updates are sent in batches of 5000. For example, 12000 rows go out as two batches
			// inside the loop, and the remaining 2000 are sent after it.
			if(updateParams.size()>=5000) {
				patchExecute("UPDATE " + T_GL_ACCCURRENT + " SET FMODIFYTIME=?, FUNEFFECTIVEDATE=? WHERE FID=?", updateParams);
				updateParams.clear();
			}
		}
		// Sends the leftover batch; it is skipped when the count is an exact multiple of 5000 or
		// there were no rows.
		if (updateParams.size() > 0) {
			patchExecute("UPDATE " + T_GL_ACCCURRENT + " SET FMODIFYTIME=?, FUNEFFECTIVEDATE=? WHERE FID=?", updateParams);
		}
	}
}
