/*
 * List plugin that installs a provider adding a voucher-number column, refreshes the list after
 * every operation, and opens a voucher when that column is clicked. A click finds the row's
 * account book and its current period, gathers the vouchers linked to the row, and opens the
 * newest one in that period. Lookup lists skip the click handling.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.formplugin.comassist.ComAssistFinalProcessListPlugin;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherUtil;

/**
 * 列表显示当期凭证号并支持联查凭证的插件
 */
public class ListSetVoucherNumber extends ComAssistFinalProcessListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

		super.beforeCreateListDataProvider(args);
		// Installed after super runs, so this provider, bound to the list's form id, takes the
		// place of any provider set earlier.
		args.setListDataProvider(new ListVoucherNumber(
				((BillList) args.getSource()).getBillFormId(),
				getView()));
	}
	
	/**
	 * 操作完成后刷新列表
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		IListView view = (IListView) this.getView();
		view.refresh();
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		IFormView view = this.getView(); 
		ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
		boolean isLookUp = listShowParameter.isLookUp();
		if (!isLookUp) {
			HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
			BillList billList = (BillList) getControl("BillListAp");
			// The book-type field key depends on the list's entity, so org and book type are
			// loaded through an entity-specific field list.
			String booksName = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(billList.getBillFormId());
			if ("vouchernumber".equals(hyperClick.getFieldName())) {
				// Cancelling suppresses the default hyperlink handling; clicks on every other
				// column are left untouched.
				args.setCancel(Boolean.TRUE);

				Object fid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
				// 获取单据的组织和账簿类型
				DynamicObject data = BusinessDataServiceHelper.loadSingle(billList.getBillFormId(), "org," + booksName, new QFilter[] {new QFilter("id", "=", fid)});
				if (data != null) {
					// The account book matching the row's org and book type supplies the current
					// period used to pick the voucher.
					DynamicObject accountbook = BusinessDataServiceHelper.loadSingle("gl_accountbook",
							"curperiod.id",
							new QFilter[] { new QFilter("org", QCP.equals, data.get("org.id")),
									new QFilter("bookstype", QCP.equals, data.get(booksName + ".id")) });
					QFBuilder qfBuilder = new QFBuilder();
					qfBuilder.add("srcentity", QCP.equals, fid);
					try (DataSet voucherRelationDataSet = QueryServiceHelper.queryDataSet(
							this.getClass().getName(), "gl_voucherrelation", "targentity", qfBuilder.toArray(),
							null)) {
						List<Long> voucherIdList = new ArrayList<>(10);
						for (Row row : voucherRelationDataSet) {
							voucherIdList.add(row.getLong("targentity"));
						}
						// The builder is reused: clearing drops the srcentity filter before the
						// voucher filters are added.
						qfBuilder.clear();
						qfBuilder.add("id", QCP.in, voucherIdList);
						qfBuilder.add("period", QCP.equals, accountbook.getLong("curperiod.id"));
						// Sorted by id descending with a limit of one, so if several linked
						// vouchers fall in the current period, the one with the largest id opens;
						// with none, nothing happens.
						List<Object> voucherPkValueList = VoucherQueryUtils.queryPrimaryKeys(qfBuilder.toArray(),
								"id desc", 1);
						if (!voucherPkValueList.isEmpty()) {
							VoucherUtil.hyperVoucher(data.getLong("org.id"),
									(Long) voucherPkValueList.get(0), view);
						}
					}
				}

			}
		}
	}
}
