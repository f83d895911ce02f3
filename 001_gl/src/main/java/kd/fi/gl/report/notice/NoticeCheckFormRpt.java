/*
 * Backs an auxiliary check form whose query feeds two report lists, send and receive, plus a panel
 * of totals. A query is accepted only when an org and a currency are set; it is then pushed
 * synchronously into both lists. Afterwards the panel is shown, the selected totals are reset to
 * zero and the overall totals are summed from each list. Each row selection recomputes that list's
 * selected total into a model field named from the list key. Hyperlinks in either list go to the
 * helper's voucher handling, and both lists are closed on page release.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.util.GLApp;

/**
 * {@link kd.bos.report.plugin.ReportFormPlugin report} form plugin for
 * 未达账核销辅助界面
 */
public class NoticeCheckFormRpt extends AbstractReportFormPlugin implements SelectRowsEventListener {

	public NoticeCheckFormRpt() {
		super();
	}


	public void pageRelease(EventObject e) {
		// 页面释放时,关闭两个列表
		ReportList sendList = (ReportList) this.getControl(NoticeRptConstant.SEND);
		sendList.close();
		ReportList receiveList = (ReportList) this.getControl(NoticeRptConstant.RECEIVE);
		receiveList.close();
	}

	@Override
	public void initialize() {
		super.initialize();
		ReportList sendList = (ReportList) this.getControl(NoticeRptConstant.SEND);
		ReportList receiveList = (ReportList) this.getControl(NoticeRptConstant.RECEIVE);

		// Registering here makes selectRowsChange below receive selection events from both lists.
		sendList.addSelectRowsListener(this);
		receiveList.addSelectRowsListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList sendList = (ReportList) this.getControl(NoticeRptConstant.SEND);
		ReportList receiveList = (ReportList) this.getControl(NoticeRptConstant.RECEIVE);

		sendList.addHyperClickListener(evt -> {
			NoticeRptFormHelper.hyperToVoucher(sendList, evt);
		});
		receiveList.addHyperClickListener(evt -> {
			NoticeRptFormHelper.hyperToVoucher(receiveList, evt);
		});
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IDataModel model = this.getModel();
		// Org and currency are checked in this order, and the first missing one stops the query
		// with its own tip.
		if (model.getValue(NoticeRptConstant.ORG) == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "NoticeCheckFormRpt_0", GLApp.instance.formpluginModule()));
			return false;
		}
		if (model.getValue(NoticeRptConstant.CURRENCY_FIELD) == null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择币别。", "NoticeCheckFormRpt_1", GLApp.instance.formpluginModule()));
			return false;
		}

		ReportList sendList = (ReportList) this.getControl(NoticeRptConstant.SEND);
		ReportList receiveList = (ReportList) this.getControl(NoticeRptConstant.RECEIVE);
		// Each list starts with its entry state cleared and no default selected row, and loads
		// synchronously rather than in the background.
		sendList.clearEntryState();
		sendList.setDefaultSelectRow(false);
		sendList.setAsynQuery(false);
		receiveList.clearEntryState();
		receiveList.setDefaultSelectRow(false);
		receiveList.setAsynQuery(false);

		// Both lists receive the same query param, and they are submitted before super.verifyQuery
		// is consulted.
		sendList.submitTask(queryParam, null);
		receiveList.submitTask(queryParam, null);
		return super.verifyQuery(queryParam);
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		// 设置过滤、排序
		String[] fields = "amount,billno,creator,account,period,desc,voucherno,vouchertype,dc,cashflowitem,assgrp"
				.split(",");
		String[] sortFields = "bookeddate".split(",");
		// Matching is by suffix. A column ending with a filter field becomes filterable, and the
		// return skips its sort check. For example, sendamount is filterable and sendbookeddate is
		// sortable. Any column ending with desc also matches.
		allColumns.forEach(column -> {
			for (String field : fields) {
				if (column.getColumnName().endsWith(field)) {
					column.setFilter(true);
					return;
				}
			}
			for (String sortField : sortFields) {
				if (column.getColumnName().endsWith(sortField)) {
					column.setSort(true);
				}
			}
		});

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 初始化界面时隐藏汇总面板
		this.getView().setVisible(Boolean.FALSE, NoticeRptConstant.FLEXPANEL);
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		//查询时,注意显示汇总面板
		this.getView().setVisible(Boolean.TRUE, NoticeRptConstant.FLEXPANEL, NoticeRptConstant.RECEIVE,
				NoticeRptConstant.SEND);

		// 查询后,需要清空选择合计信息
		this.getModel().setValue(NoticeRptConstant.RECEIVE_TOTAL, BigDecimal.ZERO);
		this.getModel().setValue(NoticeRptConstant.SEND_TOTAL, BigDecimal.ZERO);
		// Overall totals are summed from each list's own data through getSumResult, while selected
		// totals restart at zero.
		this.getModel().setValue(NoticeRptConstant.RECEIVE_ALL_TOTAL,
				NoticeRptFormHelper.getSumResult((ReportList) this.getControl(NoticeRptConstant.RECEIVE)));
		this.getModel().setValue(NoticeRptConstant.SEND_ALL_TOTAL,
				NoticeRptFormHelper.getSumResult((ReportList) this.getControl(NoticeRptConstant.SEND)));
	}

	/**
	 * 设置选中信息
	 */
	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		SelectRowsEventListener.super.selectRowsChange(evt);
		Object source = evt.getSource();
		if (source instanceof ReportList) {
			ReportList list = (ReportList) source;
			// The total is computed from evt.getNewRows() only; the old rows are not read.
			BigDecimal total = NoticeRptFormHelper.getTotalAmount(list, evt.getNewRows());
			// The target field is the list key plus "total"; for the send list this is sendtotal,
			// the same field as SEND_TOTAL.
			this.getModel().setValue(list.getKey() + NoticeRptConstant.TOTAL, total);
		}
	}

}
