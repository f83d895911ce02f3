/*
 * Runs a dialog, opened from a voucher form, that saves that voucher as a template voucher. The
 * opener passes header values (org, book, booktype, localcur, creator, vouchertype, description)
 * as custom parameters and the entry rows as a list of maps under "voucherEntry". The dialog
 * itself holds the template number, name and group, plus a set of flag fields that decide which
 * header and entry parts are copied. Clicking btnsave builds a gl_templatevoucher in
 * createTemplateVoucher, which also copies extension fields from the parent view's model, and
 * submits it. On success the parent is notified and the dialog closes; otherwise the operation
 * result is shown.
 */
package kd.fi.gl.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.common.TemplateVoucherExtFieldMapper;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 将凭证输出为模板凭证
 */
public class OutputToTemplateVoucherPlugin extends AbstractBillPlugIn {
	
	public static final String NUMBER = "number";
	public static final String NAME = "name";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnsave");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		// All copy flags start ticked on a new dialog.
		model.setValue("vouchertype", true);
		model.setValue("description", true);
		model.setValue("attachment", true);
		model.setValue("edescription", true);
		model.setValue("account", true);
		model.setValue("assgrp", true);
		model.setValue("currency", true);
		model.setValue("e_amountfor", true);
		model.setValue("quantity", true);
		model.setValue("price", true);
		model.setValue("cashflow", true);
		this.initGroup();
		
	}
	
	/**
	 * Limits the group lookup to groups whose organization id equals the "org" custom parameter
	 * from the opener.
	 */
	private void initGroup() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> datas  =  parameter.getCustomParams();
		BasedataEdit curperiod = (BasedataEdit) this.getControl("group");
		QFilter f = new QFilter("org.id", QCP.equals, datas.get("org"));
		curperiod.setQFilter(f);
	}
	
	/**
	 * 将datas及entrys数据转为DynamicObject模式
	 * @param datas -- 表头数据
	 * @param entrys -- 分录数据
	 */
	private DynamicObject createTemplateVoucher(Map<String, Object> datas, List<Map<String, Object>> entrys) {
		// Returns null when there is no parent view or parent model, because extension fields are
		// read from the parent voucher's model.
		IDataModel model = this.getModel();
		IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }

        IDataModel voucherModel = parentView.getModel();
        if (voucherModel == null) {
            return null;
        }

		DynamicObject templatevoucher = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_templatevoucher"));
		DynamicObjectCollection templatevoucherentrys = templatevoucher.getDynamicObjectCollection("voucherentity");

		// Number and name come from this dialog; creator, org, book, book type and local currency
		// come from the opener's parameters.
		templatevoucher.set("number", model.getValue(NUMBER));
		templatevoucher.set("name", model.getValue(NAME));
		templatevoucher.set("creator",datas.get("creator"));
		templatevoucher.set("createtime", new Date());
		
		if(null != model.getValue("vouchertype")) {
			templatevoucher.set("vouchertype",datas.get("vouchertype"));
		}
		
		if(null != model.getValue("description")) {
			templatevoucher.set("description",datas.get("description"));
		}
		
		// The "org" and "localcur" parameters are converted through toString, so each must be
		// present and numeric: a missing value throws NullPointerException and a non-numeric one
		// NumberFormatException.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(datas.get("org").toString()), "bos_org");
		templatevoucher.set("org",org);
		templatevoucher.set("book",datas.get("book"));
		templatevoucher.set("bookstype",datas.get("booktype"));
		templatevoucher.set("localcur", Long.valueOf(datas.get("localcur").toString()));
		// Each template produced here is enabled and marked with the manual apply type.
		templatevoucher.set("enable", "1");
		templatevoucher.set("applytype", ApplyType.MANUAL.getType());
		Object group = model.getValue("group");
		if(group != null){
			templatevoucher.set("group", group);
		}
		
		// Extension head fields are copied by key from the parent voucher; a base-data value is
		// reduced to its primary key before it is set.
		TemplateVoucherExtFieldMapper extFieldMapper = new TemplateVoucherExtFieldMapper();
		extFieldMapper.getSameHeadFields().forEach(k->{
			Object value = voucherModel.getValue(k);
			if (value instanceof DynamicObject) {
				value = ((DynamicObject)value).getPkValue();
			}
			templatevoucher.set(k, value);
		});
		
		// One template entry per entry map, with seq counting from 1.
		for(int i = 0; i < entrys.size(); i++) {
			Map<String, Object> entry = entrys.get(i);
			DynamicObject templatevoucherentry = new DynamicObject(templatevoucherentrys.getDynamicObjectType());
			templatevoucherentry.set("seq", i + 1);
			
			// Walks the numbered common-assist fields from index 1 and stops at the first index
			// the entry type has no property for. An index is copied only when the map holds its
			// key, so if the type defines indexes 1 to 3, the loop copies at most those three and
			// breaks at index 4.
			int index=0;
			while(true) {
				index = index + 1;
				if(!templatevoucherentry.containsProperty(CommonAssistUtil.getComassistField(index))){
					break;
				}
				if(entry.containsKey(CommonAssistUtil.getComassistField(index))) {
					templatevoucherentry.set(CommonAssistUtil.getComassistField(index), entry.get(CommonAssistUtil.getComassistField(index)));
				}	
			}
			
			if(null != model.getValue("edescription")) {
				templatevoucherentry.set("edescription", entry.get("edescription"));
			}
			if(null != model.getValue("account")) {
				templatevoucherentry.set("account", entry.get("account"));
			}
			if(null != model.getValue("assgrp")) {
				templatevoucherentry.set("assgrp", entry.get("assgrp"));
			}
			templatevoucherentry.set("maincfassgrp", entry.get("maincfassgrp"));
			// A blank direction defaults to "1".
			templatevoucherentry.set("entrydc", StringUtils.isBlank(entry.get("entrydc")) ? "1" : entry.get("entrydc"));
			if(null != model.getValue("e_amountfor")) {
				templatevoucherentry.set("debitori", entry.get("debitori"));
				templatevoucherentry.set("creditori", entry.get("creditori"));
				// The entry map's "oriamount" key fills the template's "amountfor" property.
				templatevoucherentry.set("amountfor", entry.get("oriamount"));
				templatevoucherentry.set("localrate", entry.get("localrate"));
				templatevoucherentry.set("debitlocal", entry.get("debitlocal"));
				templatevoucherentry.set("creditlocal", entry.get("creditlocal"));
			}
			if(null != model.getValue("currency")) {
				templatevoucherentry.set("currency", entry.get("currency"));
			}
			if(null != model.getValue("quantity")) {
				templatevoucherentry.set("quantity", entry.get("quantity"));
			}
			if(null != model.getValue("price")) {
				templatevoucherentry.set("price", entry.get("price"));
			}
			// Measure unit, like maincfassgrp above, is copied regardless of any flag.
			templatevoucherentry.set("measureunit", entry.get("measureunit"));
			
			if(null != model.getValue("cashflow")) {
				templatevoucherentry.set("maincfitem", entry.get("maincfitem"));
				templatevoucherentry.set("maincfamount", entry.get("maincfamount"));
				templatevoucherentry.set("suppcfitem", entry.get("suppcfitem"));
				templatevoucherentry.set("suppcfamount", entry.get("suppcfamount"));
			}

			// Copies i into an effectively final variable for the lambda; parent entry row i is
			// read for each map, so the maps must be in the same order as the parent's entry rows.
			int row = i;
			extFieldMapper.getSameEntryFields().forEach(k -> {
				Object value = voucherModel.getValue(k, row);
				if (value instanceof DynamicObject) {
					value = ((DynamicObject) value).getPkValue();
				}
				templatevoucherentry.set(k, value);
			});

			templatevoucherentrys.add(templatevoucherentry);
		}

		return templatevoucher;
	}
	
	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String btnKey = btn.getKey();
		switch(btnKey) {
		case "btnsave":
			FormShowParameter parameter = this.getView().getFormShowParameter();
            // Header values and entry maps both come from the custom parameters the opener set.
            Map<String, Object> datas = parameter.getCustomParams();
            @SuppressWarnings({ "unchecked"})
    		List<Map<String, Object>> entrys = (List<Map<String, Object>>) parameter.getCustomParam("voucherEntry");
    		DynamicObject templatevoucher = createTemplateVoucher(datas, entrys);
    		// Submits the built template through the entity's "submit" operation.
    		OperationResult operationResult = invokeOperationService("gl_templatevoucher", "submit", new DynamicObject[] {templatevoucher});
    		if(operationResult.isSuccess()) {
    			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("引出为模式凭证成功。", "OutputToTemplateVoucherPlugin_0", "fi-gl-formplugin"));
    			this.getView().close();
    		}else {
    			this.getView().showOperationResult(operationResult);
    		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks up the metadata of the named operation on the entity, reads its "type" and executes
	 * that operation on the given objects with default options, returning the result unchanged.
	 */
	private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] dataEntities) {
		Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
		String type = (String) op.get("type");
		OperationResult rtn = OperationServiceHelper.executeOperate(type, entityNumber, dataEntities,
				OperateOption.create());
		return rtn;
	}
}
