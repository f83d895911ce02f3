/*
 * Drives the aging detail report form. At registration it attaches a hyperlink listener that opens
 * the voucher of the clicked row. Before each query it copies the aging range and an optional
 * organization from the form's custom parameters into the filter. It also writes a readable
 * summary of the entry-grid selections into "assgrptxt". It validates dates and account before
 * deferring to the parent checks. The organization hooks are redirected to the multi-select "orgs"
 * field.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.VoucherUtil;

/**
 * 账龄详情报表
 */
public class ReciprocalAgingDetailRpt extends GLRptTemplatePlugin {

	/**
	 * Serves as both the custom parameter name and the filter item name.
	 */
	private static final String AGINGDETAILORG = "agingdetailorg";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		ReportList list = (ReportList) this.getControl("reportlistap");
		// The row index is read from the model at click time. A voucherid that is blank or "0"
		// means the row has no voucher, so the click does nothing.
		list.addHyperClickListener(event -> {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
			DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
			String voucherId = rowData.getString("voucherid");
			if (StringUtils.isNotBlank(voucherId) && !voucherId.equals("0")) {
				viewVoucher(voucherId);
			}
		});
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);

		IDataModel model = this.getModel();
		// 账龄区间
		Object agingRangeMap = this.getView().getFormShowParameter().getCustomParam("agingrange");
		// agingdetailorg is added only when the parameter exists, but agingrange is added even
		// when it is null.
		Object agingDetailOrg = this.getView().getFormShowParameter().getCustomParam(AGINGDETAILORG);
		if(null != agingDetailOrg) {
			queryParam.getFilter().addFilterItem(AGINGDETAILORG,agingDetailOrg);
		}
		queryParam.getFilter().addFilterItem("agingrange", agingRangeMap);
		// Each row that has a fieldname yields "type:name1,name2", and the rows are joined with
		// ";". For example, two rows give "T1:A,B;T2:X". Rows without a fieldname are skipped.
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		List<String> assgrpNameList = new ArrayList<>();
		for (DynamicObject row : entryentity) {
			DynamicObject fieldname = row.getDynamicObject("fieldname");
			if (fieldname == null) {
				continue;
			}
			// The value source number names the entity queried below to turn selected ids into
			// names.
			String valueSource = fieldname.getString("valuesource.number");
			DynamicObjectCollection valNameColl = row.getDynamicObjectCollection("value");
			// A set is used, so repeated selections of the same id are looked up once.
			Set<Long> valIdSet = new HashSet<>();
			List<String> nameList = new ArrayList<>();
			for (DynamicObject val : valNameColl) {
				Long id = val.getLong("fbasedataid_id");
				valIdSet.add(id);
			}
			QFilter idFilter = new QFilter("id", "in", valIdSet);
			DynamicObjectCollection doc = QueryServiceHelper.query(valueSource, "name", idFilter.toArray());
			for (DynamicObject val : doc) {
				nameList.add(val.getString("name"));
			}
			String typeName = fieldname.getString("name");
			// A null type name becomes empty, so that segment reads ":names".
			typeName = typeName == null ? "" : typeName;
			String valName = String.join(",", nameList);
			String name = typeName + ":" + valName;
			assgrpNameList.add(name);
		}
		String assgrpName = String.join(";", assgrpNameList);
		model.setValue("assgrptxt", assgrpName);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();

		if (filterInfo.getDate("bookeddate") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入记账日期", "ReciprocalAgingDetailRpt_0", "fi-gl-formplugin"));
			return false;
		}

		if (filterInfo.getDate("expiredate") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入截止日期", "ReciprocalAgingDetailRpt_1", "fi-gl-formplugin"));
			return false;
		}

		// Only a null collection is rejected here, so an empty one passes this check.
		if (filterInfo.getDynamicObjectCollection("account") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入科目", "ReciprocalAgingDetailRpt_2", "fi-gl-formplugin"));
			return false;
		}

		// After the local date and account checks, the parent's checks still run.
		return super.verifyQuery(queryParam);
	}

	/**
	 * 获得组织编辑控件
	 *
	 * @return 组织编辑控件
	 */
	@Override
	protected BasedataEdit getOrgEdit() {
		return this.getControl("orgs");
	}

	/**
	 * 获得组织控件值
	 *
	 * @return 组织控件值
	 */
	@Override
	protected List<Long> getOrgValue() {
		DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
		// Each multi-select row contributes its fbasedataid_id, so an empty field yields an empty
		// list.
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	/**
	 * 设置默认组织
	 *
	 * @param orgId 默认组织id
	 */
	@Override
	protected void setDefaultOrg(Long orgId) {
		// Both null and 0 clear the field. Any other id becomes a one-element selection.
		if (orgId == null || orgId == 0L) {
			this.getModel().setValue("orgs", (Object) null);
		} else {
			this.getModel().setValue("orgs", new Long[] {orgId});
		}
	}

	/**
	 * 获得过滤条件中的组织
	 *
	 * @param filterInfo 过滤条件
	 * @return 过滤条件中的组织
	 */
	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		// A missing "orgs" filter item or a null value yields an empty list. Otherwise each
		// selected object contributes its "id".
		List<Long> result = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
		if (itemInfo != null) {
			List<DynamicObject> value = (List) itemInfo.getValue();
			if (value != null) {
				for (DynamicObject dyn : value) {
					result.add(dyn.getLong("id"));
				}
			}
		}
		return result;
	}

	/**
	 * 查看凭证
	 */
	public void viewVoucher(String id) {

		// The organization is taken from the single "org" field, not from the multi-select "orgs".
		long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");

		// Long.parseLong receives the id already screened by the listener for blank and "0".
		VoucherUtil.hyperVoucher(orgId, Long.parseLong(id), this.getView());
	}
}
