/*
 * Adds a control information button to the voucher type list and keeps the chosen org id in the
 * page cache. The org id is cached from the first common filter's default value when the filter
 * container starts, and again from the Value entry whenever search is clicked. The button is
 * enabled only while exactly one distinct row is selected. Clicking it checks the user's
 * permission, then opens the gl_controlinformation form in one of three ways: on the org's own
 * record, as a new form prefilled from a parent org's record, or as an empty form. Before
 * operations run, assign needs a selection and deletesingle passes the cached createOrg value on
 * as an operation variable.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证字列表
 */
public class VoucherTypeList extends AbstractListPlugin {
	private static final String DEFORG = "deforg";
	private static final String CONTROLINFORMATION = "controlinformation";
	private static final String GL_CONTROLINFORMATION = "gl_controlinformation";
	@Override
	public void initialize() {
		super.initialize();
		// Ordering by number is set in initialize, so the list loads in number order.
		BillList list = this.getControl("billlistap");
		list.setOrderBy("number");
		this.addItemClickListeners("controlinformation");
		// With no selection yet, this starts the control information button disabled.
		setControlInfView();
		
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		// Both checks are needed before get(0): the first common filter column must exist and must
		// carry a default value; otherwise the cache is left as it was.
		if(!e.getFilterContainerInitEvent().getCommonFilterColumns().isEmpty() && !((FilterColumn)e.getFilterContainerInitEvent().getCommonFilterColumns().get(0)).getDefaultValues().isEmpty()) {			
			// The cast assumes the default value is held as a String.
			String orgId = (String) ((FilterColumn)e.getFilterContainerInitEvent().getCommonFilterColumns().get(0)).getDefaultValues().get(0);
			//缓存默认带出的组织
			this.getPageCache().put("orgid", orgId);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("assign".equals(operate.getOperateKey())) {
			List<Object> listPK = this.getSelectedRow();
			if (listPK.isEmpty()) {
				this.getView().showErrorNotification(ResManager.loadKDString("请在表格中选择一行后,进行操作!", "VoucherTypeList_0", "fi-gl-formplugin", new Object[0])); // 请选择一行数据
				return;
			}
		}else if("deletesingle".equals(operate.getOperateKey())) {
			// 单笔删除时传入创建组织
			String useOrgID = this.getPageCache().get("createOrg");
			// Hands the page cache's createOrg value to the delete operation under the same
			// variable name.
			operate.getOption().setVariableValue("createOrg", useOrgID);
		}
	}
	
	/**
	 * Collects the selected rows' primary keys in selection order and skips repeats; for example,
	 * keys 5, 5, 7 give [5, 7], and no selection gives an empty list.
	 */
	private List<Object> getSelectedRow(){
		BillList list = this.getControl("billlistap");
		ListSelectedRowCollection cols = list.getSelectedRows();
		List<Object> colList = new ArrayList<>();
		int size = cols.size();
		for(int i=0;i<size;i++) {
			Object pkValue = cols.get(i).getPrimaryKeyValue();
			if(!colList.contains(pkValue)) {
				colList.add(pkValue);
			}
		}
		return colList;
	}
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Object>> currentCommonFilters = args.getSearchClickEvent().getCurrentCommonFilter();
		if (currentCommonFilters != null && !currentCommonFilters.isEmpty()) {
			// Takes the first value under the Value key as the org id, replacing the value cached
			// during filter init.
			String orgId =  String.valueOf(currentCommonFilters.get("Value").get(0));
			//取面板组织,存入缓存
			this.getPageCache().put("orgid", orgId);
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		boolean ifParentControl = false;
		if (key.equals(CONTROLINFORMATION)) {
			List<Object> rowValues = getSelectedRow();
			if (rowValues.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要查看控制信息的数据。", "VoucherTypeList_3", "fi-gl-formplugin", new Object[0]));
				return;
			} 
			// Only the first distinct selected key is used, and the cast requires it to be a Long.
			long voucherTypeId = (long) rowValues.get(0);
			// The page cache holding the cached orgid is passed in to resolve the org.
			long orgId = GLUtil.getFilterInitDefOrgId(this.getPageCache(), "gl_vouchertype");
			Long  userId = Long.parseLong(RequestContext.get().getUserId());
			int checkPermission = PermissionServiceHelper.checkPermission(userId,orgId, "gl", GL_CONTROLINFORMATION, "47150e89000000ac");
			// A result of 0 means no permission, and the exception stops the click before any form
			// opens.
			if(0 == checkPermission) {
				throw new KDBizException(ResManager.loadKDString("无“控制信息”的“查询”权限，请联系管理员。", "VoucherTypeList_2", "fi-gl-formplugin", new Object[0]));
			}
			BillShowParameter formshowParameter = new BillShowParameter();
			// Maps the id to its master id and then to every id under that master; the control
			// information lookups search on that list.
			Long voucherTypeMasterId = GLUtil.getMastIdById(voucherTypeId);
			List<Long> voucherTypeIds = GLUtil.getIdsByMasterId(voucherTypeMasterId);
			DynamicObject controlInformation = GLUtil.getControlMsg(orgId, voucherTypeIds);
			// When the org has no record of its own, it looks for a parent org's record using the
			// account table id from getAccounttableIdByOrg, and finding one sets ifParentControl.
			if (controlInformation == null) {
				controlInformation = GLUtil.getParentsControl(orgId, voucherTypeIds,GLUtil.getAccounttableIdByOrg(orgId)); 
				if(controlInformation != null) {
					ifParentControl = true;
				}
			}
			
			QFilter id = new QFilter("id", "=", voucherTypeId);
			// Fetches only number and name, which both branches put in the caption.
			DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name,number", new QFilter[] {id});
			
			// The org's own record opens as a bill by its pk; a parent record, or no record at
			// all, instead opens a new form fed by custom parameters.
			if(controlInformation != null && !ifParentControl) {
				Object pkid = controlInformation.get("id");
				formshowParameter.setFormId(GL_CONTROLINFORMATION);
				formshowParameter.setPkId(pkid);
				formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formshowParameter.setCaption(String.format(ResManager.loadKDString("控制信息 — %1$s %2$s", "VoucherTypeList_1", "fi-gl-formplugin", new Object[0]),vouchertype.get("number"),vouchertype.getString("name")));
				formshowParameter.setCloseCallBack( new CloseCallBack(this, CONTROLINFORMATION));
				this.getView().showForm(formshowParameter);				
			}else {
				// The org is read again from the page cache, the same way as orgId above.
				long orgid = GLUtil.getFilterInitDefOrgId(this.getPageCache(), "gl_vouchertype");
				FormShowParameter param = new FormShowParameter();
				if(ifParentControl) {
					// The parent record is loaded in full so that its account entry collections
					// can be read.
					DynamicObject parentCon = BusinessDataServiceHelper.loadSingle(Long.valueOf(controlInformation.getLong("id")),
							EntityMetadataCache.getDataEntityType(GL_CONTROLINFORMATION));
					param.setCustomParam("vouchertype", voucherTypeId);
					param.setCustomParam("orgid", orgid);
					param.setCustomParam("accounttable", parentCon.get("accounttable.id"));
					// Each parent account list goes through useAccountFilte, so only accounts this
					// org can use are passed on, as this org's own ids.
					param.setCustomParam("debitmustrecord", useAccountFilte(parentCon.getDynamicObjectCollection("debitmustrecord"),orgId));
					param.setCustomParam("creditmustrecord", useAccountFilte(parentCon.getDynamicObjectCollection("creditmustrecord"),orgId));
					param.setCustomParam("debitnotrecord", useAccountFilte(parentCon.getDynamicObjectCollection("debitnotrecord"),orgId));
					param.setCustomParam("creditnotrecord", useAccountFilte(parentCon.getDynamicObjectCollection("creditnotrecord"),orgId));
					param.setCustomParam("debitorcreditmustrecord", useAccountFilte(parentCon.getDynamicObjectCollection("debitorcreditmustrecord"),orgId));
					param.setCustomParam("debitandcreditnotrecord", useAccountFilte(parentCon.getDynamicObjectCollection("debitandcreditnotrecord"),orgId));
				}else {
					param.setCustomParam("vouchertype", voucherTypeId);
					param.setCustomParam("orgid", orgid);
					// With no record anywhere, every account list starts empty and no accounttable
					// is passed.
					param.setCustomParam("debitmustrecord", new Object[] {});
					param.setCustomParam("creditmustrecord", new Object[] {});
					param.setCustomParam("debitnotrecord", new Object[] {});
					param.setCustomParam("creditnotrecord",  new Object[] {});
					param.setCustomParam("debitorcreditmustrecord",  new Object[] {});
					param.setCustomParam("debitandcreditnotrecord",  new Object[] {});
					
				}
				param.setCaption(String.format(ResManager.loadKDString("控制信息 — %1$s %2$s", "VoucherTypeList_1", "fi-gl-formplugin", new Object[0]),
						vouchertype.get("number"), vouchertype.getString("name")));
				this.showForm(GL_CONTROLINFORMATION, ShowType.Modal, param, new CloseCallBack(this,CONTROLINFORMATION));
			}
		}
		
	}
	
	/**
	 * Queries bd_accountview under the org's base data filter, keys the rows by masterid, and
	 * then, in input order, keeps the id matching each input row's masterid. Example: input
	 * masterids 10 and 20 with org rows (masterid 10, id 101) and (masterid 30, id 301) give
	 * [101]. Null or empty input, or no usable accounts, gives an empty list.
	 */
	private List<Long> useAccountFilte(DynamicObjectCollection accounts,Long orgId) {
		if(accounts == null || accounts.size() == 0) return new ArrayList<>();
		QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		DynamicObjectCollection useAccounts = QueryServiceHelper.query("bd_accountview", "id,masterid", new QFilter[] {acctFilter});
		if(useAccounts.isEmpty()) return new ArrayList<>();
		List<Long> finalAcctIds= new ArrayList<>();
		Map<Long,Long> accts = new HashMap<>();
		for(DynamicObject account : useAccounts) {
			// If two usable accounts share a masterid, the later row's id wins.
			accts.put(account.getLong("masterid"), account.getLong("id"));
		}
		for(DynamicObject dyn : accounts) {
			// The property at index 1 is read by position and must be a DynamicObject that carries
			// masterid.
			long id =((DynamicObject)(dyn.get(1))).getLong("masterid");
			if(accts.containsKey(id)) {
				finalAcctIds.add(accts.get(id));
			}
		}
		return finalAcctIds;
		}
	
	/**
	 * Fills in form id, show type and close callback on the given parameter and then shows it; the
	 * caller sets the custom parameters first.
	 */
	private void showForm(String formKey, ShowType t, FormShowParameter param, CloseCallBack back) {
		param.setFormId(formKey);
		param.getOpenStyle().setShowType(t);
		param.setCloseCallBack(back);
		this.getView().showForm(param);

	}
	
	/**
	 * Each row click re-checks the button state, since the selection may have changed.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		setControlInfView();
	}
	
	public void setControlInfView() {
		List<Object> rowValues = getSelectedRow();
		// One distinct selected key enables the button; zero or several disable it.
		this.getView().setEnable(rowValues.size() == 1, CONTROLINFORMATION);
		
	}
}
