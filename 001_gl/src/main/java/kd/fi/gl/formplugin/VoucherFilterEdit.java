/*
 * Runs a dialog where the user builds a filter on the gl_voucher entity and then hands that filter
 * back to the calling page. Before binding, the filter grid is pointed at gl_voucher and given one
 * of two field lists, chosen by the reciprocalschemefield custom parameter. After binding, a
 * condition passed in as voucherfilterjson is loaded back into the grid. While the user edits, F7
 * lookups for period, account and voucher type are narrowed using the periodtype, srcacctable and
 * org custom parameters. On confirm, the grid condition becomes a filter string, which is returned
 * to the parent together with its JSON form.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.MetaEntityUtil;

/**
 * Each method looks up its grid by the key filtergridap, so the form layout must hold a FilterGrid
 * with that key.
 */
public class VoucherFilterEdit extends AbstractFormPlugin {

	public void initialize() {
		super.initialize();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the confirm button is wired here; click handles it.
		this.addClickListeners(new String[] { "confirm"});		
		FilterGrid fg=(FilterGrid)this.getControl("filtergridap");
		// Lets beforeSelect add filters to a lookup just before the grid opens it for one of its
		// fields.
		fg.addBeforeF7SelectListener(evt->{beforeSelect(evt);});
	}
	
	/**
	 * Appends QFilters to the event's own list, so whatever is added here narrows the lookup about
	 * to be shown; fields outside the three branches pass through unchanged.
	 */
	private void beforeSelect(BeforeFilterF7SelectEvent evt) {
		List<QFilter> filters = evt.getQfilters();
		if(Voucher.join("period", "number").equals(evt.getFieldName())) {
			FormShowParameter showParam=this.getView().getFormShowParameter();
			String param=(String) (showParam.getCustomParam("periodtype"));
			// An empty or missing periodtype leaves the period lookup unfiltered; otherwise the
			// text is parsed as the period type id.
			if(StringUtils.isNotEmpty(param)) {
				Long periodTypeId=Long.valueOf(param);
				filters.add(new QFilter("periodtype.id","=",periodTypeId));
			}
		}else if(Voucher.join("account", "number").equals(evt.getFieldName())) {
			FormShowParameter showParam=this.getView().getFormShowParameter();
			Long param=Long.parseLong(showParam.getCustomParam("srcacctable")+"");
			// A value of 0 skips the account table restriction, while a non-zero id such as 123
			// adds accounttable.id = 123.
			if(param!=0){
				filters.add(new QFilter("accounttable.id","=",param));
			}
			Long orgId = Long.parseLong(showParam.getCustomParam("org") + "");
            // This org filter from bd_accountview base data is added whether or not an account
            // table was given.
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
		}else if("vouchertype.number".equals(evt.getFieldName())){
			FormShowParameter showParam=this.getView().getFormShowParameter();
			Long orgId = Long.parseLong(showParam.getCustomParam("org") + "");
            // Voucher types are narrowed the same way, using gl_vouchertype base data for the org
            // parameter.
            filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId));
		}
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The grid needs its entity and field keys before data binds, which is why this runs here
		// and not in afterBindData.
		this.initFilterGrid();
	}
	@Override
	public void afterBindData(EventObject e) {
		//回显传入的过滤条件
		FormShowParameter showParam=this.getView().getFormShowParameter();
		// This is the same JSON that click returns to the parent, so passing it back in restores
		// the user's last condition.
		String json=(String)(showParam.getCustomParam("voucherfilterjson"));
		if(StringUtils.isNotEmpty(json)) {
			FilterCondition fc= SerializationUtils.fromJsonString(json, FilterCondition.class);
			FilterGrid fg= this.getControl("filtergridap");
			fg.SetValue(fc);		
		}
	}
	
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if("confirm".equals(key)) {
			// FilterBuilder needs the gl_voucher metadata to resolve the condition's field keys
			// into a filter string.
			MainEntityType entityType=EntityMetadataCache.getDataEntityType("gl_voucher");
			FilterGrid fg=(FilterGrid)this.getControl("filtergridap");
			FilterCondition fc=fg.getFilterGridState().getFilterCondition();
			FilterBuilder filterBuilder=new FilterBuilder(entityType, fc, false);
			// buildFilter must run before getFilterString can read the result.
			filterBuilder.buildFilter(false);
			String filterStr=filterBuilder.getFilterString();
			Map<String,String> dataMap=new HashMap<>();
			//返回数据给父页面
			dataMap.put("voucherfilter", filterStr);
			// The raw condition goes back as JSON beside the built string, so the parent can
			// reopen this dialog with it through voucherfilterjson.
			dataMap.put("voucherfilterjson", SerializationUtils.toJsonString(fc));
			this.getView().returnDataToParent(dataMap);
			this.getView().close();
		}
	}
	
	private void initFilterGrid() {
		FilterGrid	filterGrid=(FilterGrid)this.getControl("filtergridap");
		filterGrid.setEntityNumber("gl_voucher");
		FormShowParameter showParam=this.getView().getFormShowParameter();
		// If the parameter is present it must be a Boolean for this cast; absent or false selects
		// the full voucher field list.
		Boolean reciprocalSchemeField = (Boolean) (showParam.getCustomParam("reciprocalschemefield"));
        if (reciprocalSchemeField != null && reciprocalSchemeField) {
        	this.setRCPVoucherFilterFields(filterGrid);
        } else {
        	this.setVoucherFilterFields(filterGrid);
        }
	}
	
	/**
	 * Builds the standard list: fixed header and entry fields, then all header and entry extension
	 * fields from MetaEntityUtil, and hands it to the grid.
	 */
	private void setVoucherFilterFields(FilterGrid filterGrid) {
		
		List<String> filterFileds=new ArrayList<>(32);
		filterFileds.add(Voucher.join("org", "number"));
		filterFileds.add("billno");
		filterFileds.add(Voucher.join("vouchertype", "number"));
		filterFileds.add(Voucher.join("period", "number"));
		filterFileds.add("bookeddate");
		filterFileds.add("ispost");
		filterFileds.add(Voucher.join("account","number"));
		filterFileds.add("edescription");
		filterFileds.add("sourcetype");
		filterFileds.add("sourcesys");
		filterFileds.add(Voucher.join("currency", "number"));
		filterFileds.add(Voucher.join("creator","number"));
		filterFileds.add(Voucher.join("auditor","number"));
		filterFileds.add(Voucher.join("cashier","number"));
		filterFileds.add(Voucher.join("poster","number"));
		filterFileds.add("debitlocal");
		filterFileds.add("creditlocal");
		filterFileds.add("description");
		filterFileds.add("sourcetype");
		filterFileds.add(Voucher.join("sourcesys", "number"));
		filterFileds.add(Voucher.join("booktype", "number"));
		// 是否审核
		filterFileds.add("ischeck");
		// 表头自定义字段
		filterFileds.addAll(MetaEntityUtil.getAllHeadExpandFields());
		// 分录自定义字段
		filterFileds.addAll(MetaEntityUtil.getAllEntryExpandFields());
		filterGrid.setFilterFieldKeys(filterFileds);
	}
	
	/**
	 * A narrower list for the reciprocal scheme case: it adds businessnum but drops org, period,
	 * account, currency, book type and all extension fields, so the period and account lookup
	 * filters in beforeSelect never apply here.
	 */
	private void setRCPVoucherFilterFields(FilterGrid filterGrid) {
		
		List<String> filterFileds=new ArrayList<>(16);
		filterFileds.add("billno");
		filterFileds.add(Voucher.join("vouchertype", "number"));
		filterFileds.add("businessnum");
		filterFileds.add("bookeddate");
		filterFileds.add("ispost");
		filterFileds.add("edescription");
		filterFileds.add(Voucher.join("creator","number"));
		filterFileds.add(Voucher.join("auditor","number"));
		filterFileds.add(Voucher.join("cashier","number"));
		filterFileds.add(Voucher.join("poster","number"));
		filterFileds.add("debitlocal");
		filterFileds.add("creditlocal");
		filterFileds.add("description");
		filterFileds.add("sourcetype");
		filterFileds.add(Voucher.join("sourcesys", "number"));
		// 是否审核
		filterFileds.add("ischeck");
		filterGrid.setFilterFieldKeys(filterFileds);
	}
}
