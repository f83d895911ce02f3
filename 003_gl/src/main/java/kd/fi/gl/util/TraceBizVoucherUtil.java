/*
 * Opens the business vouchers linked to a set of general ledger vouchers. It first collects the
 * ai_bizvoucher ids whose glvoucherid is in the given set. No id shows a tip. One id opens that
 * bill in a new main tab, after a check against a date system parameter for its org and a
 * permission check that picks edit or view mode. Two or more ids open a list limited to those ids.
 * Each query's DataSet is closed in a finally block.
 */
package kd.fi.gl.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 凭证联查业务凭证工具
 *
 */
public class TraceBizVoucherUtil {

	private static final String AI_BIZVOUCHER = "ai_bizvoucher";
	

	public static void showBizVoucherPage(IFormView view,Set<Long> glVoucherIds){
		// A null set throws here before any tip is shown.
		if(glVoucherIds.size() == 0){
	    	view.showTipNotification(ResManager.loadKDString("请选择需要联查的数据。",
					"TraceBizVoucherUtil_1",
					"fi-gl-common",
	    			new Object[0]));
			return;
		}
		Set<Long> bizVoucherIds = getBizVoucherIds(glVoucherIds);
		if(bizVoucherIds == null || bizVoucherIds.size() == 0){
	    	view.showTipNotification(ResManager.loadKDString("凭证没有关联的事件。",
	    			"TraceBizVoucherUtil_2",
					"fi-gl-common",
	    			new Object[0]));
	    	return;
		}
		// The single match takes the bill path; any larger count takes the list path below.
		if(bizVoucherIds.size() == 1) {
			long bizVoucherId = bizVoucherIds.iterator().next();
			
			//联查单据bill
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(bizVoucherId);
			showParameter.setFormId(AI_BIZVOUCHER);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			//权限
			long orgId = 0;
			Date date = null;
			// The filter is on the primary key, so at most one row is expected. If no row comes
			// back, orgId stays 0 and date stays null, and the date check below is skipped.
			DataSet ds = QueryServiceHelper.queryDataSet(TraceBizVoucherUtil.class.getName() + ".showBizVoucherPage","ai_bizvoucher", "org,createtime", new QFilter[]{new QFilter("id","=", bizVoucherId)}, null);
			try {
				for (Row row : ds) {
					orgId = row.getLong("org");
					date = row.getDate("createtime");
				}
			}finally {
				if(ds != null) {
					ds.close();
				}
			}
			//如果是此事件之前的数据，超过了事件生成的日期，提示
			if(null != date){
				Date bizDate = GLUtil.getDateBizVoucherSystemParam(orgId);
				// A voucher created before the date read for its org, or an org with no such date,
				// is reported as having no linked event and is not opened.
				if(null == bizDate || date.before(bizDate)){
					view.showTipNotification(ResManager.loadKDString("凭证没有关联的事件,请重新生成。", "TraceBizVoucherUtil_3",
							"fi-gl-common", new Object[0]));
					return;
				}
			}
			long userId = Long.parseLong(RequestContext.get().getUserId());
			// This permission check uses fixed ids for the org dimension and gl_voucher. A result
			// of 1 opens the bill in edit mode; any other result opens it read-only.
			int i = PermissionServiceHelper.checkPermission(
					userId,
					"DIM_ORG",
					orgId,
					"83bfebc8000017ac",
					"gl_voucher",
					"4715a0df000000ac");
			if(i == 1){
				showParameter.setStatus(OperationStatus.EDIT);
			}else{
				showParameter.setStatus(OperationStatus.VIEW);
			}
			showParameter.setHasRight(true);
			view.showForm(showParameter);
		}else {
			//联查列表list
			ListShowParameter showParameter = new ListShowParameter();
			
			showParameter.setBillFormId(AI_BIZVOUCHER);
	
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 设置不显示过滤面板
			showParameter.setShowFilter(false);
			// 设置不显示快速过滤面板 true显示 false不显示
			showParameter.setShowQuickFilter(false);
		
			// Each id is added as a link query key, so the list shows only these business
			// vouchers.
			for (Long pkid : bizVoucherIds) {
				showParameter.addLinkQueryPkId(pkid);
			}
			
			// The org and booktype custom parameters are passed as empty strings.
			showParameter.getCustomParams().put("org", "");
			showParameter.getCustomParams().put("booktype", "");
			
			view.showForm(showParameter);
			
		}
		
	}
	
	/**
	 * Returns every ai_bizvoucher id whose glvoucherid is in the given set. The result is never
	 * null, and it is empty when nothing matches. The capacity of 100 only sizes the set at the
	 * start and does not limit how many ids it takes.
	 */
	private static Set<Long> getBizVoucherIds(Set<Long> glVoucherIds) {
		Set<Long> bizVoucherIds = new HashSet<Long>(100);
		DataSet ds = QueryServiceHelper.queryDataSet(TraceBizVoucherUtil.class.getName() + ".getBizVoucherIds",AI_BIZVOUCHER,
				"id", new QFilter[]{new QFilter("glvoucherid", "in", glVoucherIds)}, null);
		try {
			for (Row row : ds) {
				bizVoucherIds.add(row.getLong("id"));
			}
		}finally {
			if(ds != null) {
				ds.close();
			}
		}
		return bizVoucherIds;
	}
}
