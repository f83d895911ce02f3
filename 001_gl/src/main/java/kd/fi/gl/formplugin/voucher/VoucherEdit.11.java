package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.operate.VoucherElecreceiptView;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
		EntryGridBindDataListener {

	private void cachePeriodId(DynamicObjectCollection curPeriod, boolean curIsAdjust, long periodIdOnEdit) {
		// Period is selectable only when there are several candidate periods and the voucher is
		// not an adjustment. The cached "ids" string records which case applied, and
		// updateCheckBars reads it back.
		boolean enable = curPeriod.size() > 1 && !curIsAdjust;
		getView().setEnable(Boolean.valueOf(enable), new String[] { "period" });
		StringBuilder sb = new StringBuilder();
		if (enable) {
			for (DynamicObject dyn : curPeriod) {
				sb.append(dyn.getString("id"));
				sb.append(",");
			}
		} else {
			sb.append(periodIdOnEdit);
		}
		getPageCache().put("ids", sb.toString());
	}

	/**
	 * 更新借贷方金额
	 *
	 * @param data     变更数据
	 * @param needSave 借方或者贷方
	 */
	private void dealEntryAmount(ChangeData[] data, String needSave, String entryDC) {
		IDataModel m = this.getModel();
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}

		int rowInt = data[0].getRowIndex();
		// The direction and a local rate of 1 are set before the amounts, so the local amount and
		// the original amount end up equal to the entered value. A null new value leaves the row
		// untouched.
		m.setValue("entrydc", entryDC, rowInt);
		m.setValue("localrate", new BigDecimal("1"), rowInt);
		m.setValue(needSave, newV, rowInt);
		m.setValue("oriamount", newV, rowInt);
	}

	/**
	 * 刷新本位币金额
	 */
	private void valEntryAmount(ChangeData[] data, String key) {
		// A cleared value (null) is ignored rather than copied into the target field.
		BigDecimal newV = (BigDecimal) data[0].getNewValue();
		if (newV == null) {
			return;
		}
		this.getModel().setValue(key, newV, data[0].getRowIndex());
	}

	private void updateCheckBars(String checkStatus, boolean audited) {
		IDataModel model = this.getModel();
		// "b" marks an unchecked voucher and "c" a checked one. Uncheck is offered only while the
		// voucher is not posted.
		boolean unCheck = "b".equals(checkStatus);
		boolean checked = "c".equals(checkStatus);
		this.getView().setVisible(!checked, new String[] { "bar_submit", "entryadd", "entrydel", "entryin", "entryup",
				"entrydown", "copyline", "fillentry" });
		this.getView().setVisible(audited, new String[] { "bar_unaudit" });
		this.getView().setVisible(!audited, new String[] { "bar_audit" });
		boolean post = getVoucherEditView().getValueGetter().isPost();
		this.getView().setVisible(checked && !post, new String[] { "bar_uncheck" });
		this.getView().setVisible(unCheck, new String[] { "bar_check" });
		// For source type "c", period, booked date and voucher type are left out of the
		// check-status toggle.
		if ("c".equals(model.getValue("sourcetype"))) {
			this.getView().setEnable(Boolean.valueOf(!checked),
					new String[] { "bizdate", "attachment", "org", "booktype", "maincf", "entries" });
		} else {
			this.getView().setEnable(Boolean.valueOf(!checked), new String[] { "period", "bizdate", "bookeddate",
					"attachment", "org", "booktype", "vouchertype", "maincf", "entries" });
		}
		// The supplementary cash flow field is editable only when the voucher is unchecked, not
		// supplementary-adjusted, and has a main cash flow item.
		this.getView().setEnable(Boolean.valueOf(!checked && !VoucherUtil.isSuppAdjusted(model)
				&& model.getValue("maincf") != null), new String[] { "suppcf" });
		// The cached row-click state is dropped before the click on the current row is replayed.
		// This way the entry-level controls are recomputed for the new check status.
		getCacheManager().removeCache("entryRowClick");
		entryRowClick(new RowClickEvent(getControl("entries"), model.getEntryCurrentRowIndex("entries")));
		String ids = getPageCache().get("ids");
		// The period field is disabled again when only one id is cached. "ids" holds either the
		// single edit period id or a list with a trailing comma, such as "11,12,", which splits to
		// 2 entries, so only the single-id case lands here. The setEnable calls above would
		// otherwise have re-enabled it.
		if (null != ids && ids.split(",").length == 1) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "period" });
		}
		this.getView().setVisible(!audited && !checked, new String[] { "bar_del" });

	}

	private void updateUserInfo(String key, boolean hide) {
		// Hiding takes effect immediately. When not hiding, a null user leaves the area's
		// visibility as it was.
		if (hide) {
			this.getView().setVisible(false, new String[] { key + "area" });
		} else {
			IDataModel model = this.getModel();
			DynamicObject user = (DynamicObject) model.getValue(key);
			if (user != null) {
				String modify = key + "name";
				String countKey = key + "count";
				String imageKey = key + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				long userId = user.getLong("id");
				int heartCount = GLFabulousOperation.getFabulousOne(userId, null, false, true);
				setDefaultHeart(user.getLong("id"), heartCount, countKey, imageKey);
				this.getView().setVisible(true, new String[] { key + "area" });
			}
		}
	}

	private void initUserInfo() {
		// 隐藏所有
		this.getView().setVisible(false, Voucher.ALL_USER.stream().map(prop -> prop + "area").toArray(String[]::new));

		// 载入用户信息
		Map<String, Long> userProp2UserId = Voucher.ALL_USER.stream()
				.filter(userProp -> this.getModel().getValue(userProp) != null)
				.collect(Collectors.toMap(userProp -> userProp,
						userProp -> this.getModel().getDataEntity().getLong(userProp + "_id")));
		Collection<Long> userIds = userProp2UserId.values();
		// Users and like counts are loaded in one batch for all ids rather than per property.
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(userIds.toArray(), "bos_user");
		// 载入点赞数
		Map<Long, Integer> fabulousCount = GLFabulousOperation.getFabulous(userIds, null, false, true);

		userProp2UserId.forEach((userProp, userId) -> {
			DynamicObject user = users.get(userId);
			if (user != null) {
				String modify = userProp + "name";
				String countKey = userProp + "count";
				String imageKey = userProp + "heart";
				String value = user.getLocaleString("name").getLocaleValue();
				Label u = this.getControl(modify);
				u.setText(value);
				// Users with no like record show 0.
				int heartCount = fabulousCount.get(userId) == null ? 0 : fabulousCount.get(userId);
				setDefaultHeart(userId, heartCount, countKey, imageKey);
				this.getView().setVisible(true, new String[] { userProp + "area" });
				this.getView().updateView(userProp + "area");
			}
		});
	}

	/**
	 * 设置点赞数及点赞图标
	 */
	private void setDefaultHeart(long id, int heartCount, String countKey, String heartKey) {
		Label count = this.getControl(countKey);
		// An id of 0 always shows a count of 0, whatever count was passed in.
		if (id != 0L) {
			count.setText(heartCount + "");
		} else {
			count.setText("0");
		}
		// The praised icon is only ever set here, never reset back.
		if (!GLFabulousOperation.isThumbUp(id, "gl_voucher")) {
			Image typeNumberImage = this.getControl(heartKey);
			typeNumberImage.setUrl("/icons/pc/state/praised.png");
		}
	}

	/**
	 * 点赞
	 */
	private void dealHeart(String key) {
		// The heart key is the user property name followed by "heart". All "heart" substrings are
		// removed to get the property.
		String userKey = key.replace("heart", "");
		DynamicObject u = (DynamicObject) this.getModel().getValue(userKey);
		if (u != null) {
			long id = u.getLong("id");
			// A like is created only when allowed. The count is then re-read rather than
			// incremented locally.
			if (GLFabulousOperation.isCanThumbUp(id, "gl_voucher")) {
				GLFabulousOperation.createFabulous(id, "gl_voucher");
				int heartCount = GLFabulousOperation.getFabulousOne(id, null, false, true);
				setDefaultHeart(id, heartCount, userKey + "count", key);
			}
		}
	}

	/**
	 * 控件点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// The heart check comes first, so any control key ending in "heart" is treated as a like
		// button.
		if (key.endsWith("heart")) {
			dealHeart(key);
			return;
		}
		if ("dealattach".equals(key)) {
			Label dattach = (Label) this.getControl("dealattach");
			String isShow = this.getPageCache().get("dealattach");
			// A cached "false" means the panel is currently shown, so this click hides it. A
			// missing value is treated like "true" and shows the panel.
			if ("false".equals(isShow)) {
				dattach.setText(
						ResManager.loadKDString("管理附件", "VoucherEdit_48", "fi-gl-formplugin", new Object[0]));
				this.getView().setVisible(false, new String[] { "attachmentpanel" });
				this.getPageCache().put("dealattach", "true");
			} else {
				dattach.setText(
						ResManager.loadKDString("隐藏附件", "VoucherEdit_49", "fi-gl-formplugin", new Object[0]));
				this.getView().setVisible(true, new String[] { "attachmentpanel" });
				this.getPageCache().put("dealattach", "false");
			}
			return;
		}
		if ("edescription".equals(key)) {
			IDataModel m = this.getModel();
			// An org must be chosen first, because the abstract list is opened with the org id.
			if (m.getValue("org") == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择核算主体", "VoucherEdit_50", "fi-gl-formplugin", new Object[0]));
				return;
			}

			FormShowParameter parameEdit = new FormShowParameter();
			parameEdit.setCustomParam("orgid", this.getModel().getValue("org_id"));
			VoucherUtil.showForm("gl_voucherabstract_list", ShowType.Modal, parameEdit,
					new CloseCallBack(this, "voucherabstract"), this.getView());
		}

		if ("businessnum".equals(key)) {
			IDataModel m = this.getModel();
			int curIndex = m.getEntryCurrentRowIndex("entries");
			DynamicObject acct = (DynamicObject) m.getValue("account", curIndex);
			if (null == acct) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
				return;
			}
			DynamicObject assgrp = (DynamicObject) m.getValue("assgrp", curIndex);
			ListShowParameter show = ShowFormHelper.createShowListForm("gl_voucher_biznumber", false, 2, true);
			show.setShowFilter(true);
			show.setShowQuickFilter(true);
			DynamicObject org = (DynamicObject) m.getValue("org");
			show.getListFilterParameter().getQFilters().add(new QFilter("org", "=", org.getLong("id")));
			DynamicObject booktype = (DynamicObject) m.getValue("booktype");
			show.getListFilterParameter().getQFilters().add(new QFilter("booktype", "=", booktype.getLong("id")));
			show.getListFilterParameter().getQFilters().add(new QFilter("account", "=", acct.getLong("masterid")));
			if (null != assgrp) {
				Map<String, Set<Object>> propValues = ReciprocalUtils.getPropValues(assgrp, acct);
				show.setCustomParam("assgrpPropValues", SerializationUtils.toJsonString(propValues));
			}
			Long entryId = (Long) m.getValue("entries.id", curIndex);
			// An id of 0 means the entry is not yet saved. In that case there is no own business
			// number record to exclude.
			if (!entryId.equals(0L)) {
				show.getListFilterParameter().getQFilters().add(new QFilter("voucherentry", "!=", entryId));
			}
			// Records with status "2" are never offered.
			show.getListFilterParameter().getQFilters().add(new QFilter("status", "!=", "2"));
			ITimeService timeService = getView().getService(ITimeService.class);
			IUserService userService = this.getView().getService(IUserService.class);
			String ruleId = ReciprocalUtils.checkSpecialPerm(true);
			// The special-permission filter is added only when a rule id is returned.
			if (StringUtils.isNotEmpty(ruleId)) {
				QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
				show.getListFilterParameter().getQFilters().add(qFilter);
			}
			show.setCloseCallBack(new CloseCallBack(this, "businessnum"));
			getView().showForm(show);
		}

		if ("curbal".equals(key)) {
			IDataModel model = this.getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			this.hyperSublidger(rowIndex);
		}

		if ("endbal".equals(key)) {

			IDataModel model = this.getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			hyperSubsidiaryledger(rowIndex);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		switch (evt.getItemKey()) {
		case "addfromtemplate":
			final ListShowParameter param = ShowFormHelper.createShowListForm("gl_templatevoucher", false, 0);
			ListFilterParameter listFilterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// Only enabled templates of the manual apply type are listed. Org and book type narrow
			// the list only when they are set on the voucher.
			qFilters.add(new QFilter("enable", "=", "1"));
			qFilters.add(new QFilter("applytype", "=", ApplyType.MANUAL.getType()));
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (null != org) {
				qFilters.add(new QFilter("group.org", "=", org.getPkValue()));
				param.setCustomParam("org", org.getPkValue().toString());
			}
			DynamicObject booktype = (DynamicObject) getModel().getValue("booktype");

			if (null != booktype) {
				qFilters.add(new QFilter("bookstype", "=", booktype.getPkValue()));
				param.setCustomParam("booktype", booktype.getPkValue().toString());
			}

			param.setCloseCallBack(new CloseCallBack(this, "addfromtemplate"));
			getView().showForm(param);
			break;
		case "outputtotemplate":
			if (getModel().getValue("book") == null) {
				getView().showTipNotification(ResManager.loadKDString("凭证不存在账簿信息，请检查组织账簿信息",
						"VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
				return;
			}
			dealOutTemp();
			break;
		case "entrydel":
			boolean isShow = false;
			DynamicObjectCollection collection = this.getModel().getEntryEntity("entries");
			for (final DynamicObject dyo : collection) {
				if (dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")) {
					isShow = true;
					break;
				}
			}
			// Quantity, price and unit columns stay visible only if some remaining row has a
			// quantity-managed account. They are always hidden for source type "2".
			if (!getModel().getValue("sourcetype").equals("2")) {
				getView().setVisible(isShow, new String[] { "measureunit", "price", "quantity" });
			} else {
				getView().setVisible((boolean) false, new String[] { "measureunit", "price", "quantity" });
			}
			break;
		case "showelecreceipt":
			new VoucherElecreceiptView(this.getView()).showElecReceipt((Long) this.getModel().getDataEntity().getPkValue());
			break;
		case "viewinvoice":
			ViewInvoiceExecutor.getINSTANCE().execute(this.getView());
			break;
		case "copyline":
			EntryGrid grid = this.getControl("entries");
			int[] rows = grid.getSelectRows();
			if (rows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
				return;
			}
			int curIndex = rows[0];
			if (curIndex >= 0) {
				// The "copyline" page-cache flag exists only while copyLine runs. It is removed
				// right after.
				this.getPageCache().put("copyline", "true");
				this.copyLine(rows, grid);
				this.getPageCache().remove("copyline");
			}
			// The debit sum is recomputed after the copy. The method already returned when no row
			// was selected.
			caclSumDebitLocalAmt();
			break;
		case "showbal":
			showBal();
			break;
		case "querysubsidiaryledger":
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entries");
			// A value of -1 means there is no current entry row, so nothing is opened.
			if (rowIndex == -1) {
				return;
			}
			this.hyperSubsidiaryledger(rowIndex);
			break;
		case "printsetting":
			VoucherUtil.showPrintSetting(this.getView());
			break;
		case "vouchersetting":
			this.showVoucherOptions();
			break;
		case "assgrpdefval":
			VoucherUtil.showAssgrpDefVal(getModel(), this.getView());
			break;
		case "clearcash":
			this.clearCashflow();
			break;
		default:
			break;
		}

	}

	/**
	 * 跳转异构系统凭证页面
	 */
	private void showIsomerismVch() {

		String url = ImrVoucherUtil.getUrl(Long.parseLong(getModel().getValue("id") + ""));

		// Without a mapped URL an error is shown and the panel is left collapsed.
		if (StringUtils.isEmpty(url)) {
			getView().showErrorNotification(
					ResManager.loadKDString("找不到对应的异构系统凭证，请维护对应的关联关系。", "VoucherEdit_73",
							"fi-gl-formplugin", new Object[0]));
			return;
		}

		// 打开异构凭证页签,页面div
		SplitContainer splitContainer = getControl("splitcontainerap1");

		// The split panel is expanded before its HTML is filled in.
		splitContainer.setCollapse("splitpanelap1", false);

		String htmlContent = "";
		// 单引号编码后再放入 src 属性，避免跳出属性值
		htmlContent = "<iframe src='" + url.replace("'", "%27") + "' ></iframe >";

		Html htmlap = getView().getControl("htmlap");

		htmlap.setConent(htmlContent);
	}

	/**
	 * 显示当前科目期末余额
	 */
	private void showBal() {
		IDataModel model = this.getModel();
		EntryGrid g = (EntryGrid) this.getControl("entries");
		int[] selrows = g.getSelectRows();
		if (selrows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "VoucherEdit_52",
					"fi-gl-formplugin", new Object[0]));
			return;
		}
		// Only the first selected row is used. Its currency and assistant group narrow the query.
		DynamicObject acct = (DynamicObject) model.getValue("account", selrows[0]);
		if (null == acct) {
			return;
		}
		BalanceQueryExecutor bq = BalanceQueryExecutor.getInstance();
		// 参数设置
		long orgId = (Long) model.getValue("org_id");
		long bookTypeId = (Long) model.getValue("booktype_id");
		long accountTableId = ((DynamicObject) model.getValue("book")).getLong("accounttable_id");
		long periodId = (Long) model.getValue("period_id");
		QueryParam param = new QueryParam();
		param.setCurrencyIds(new Long[] { (Long) model.getValue("currency_id", selrows[0]) });
		param.setOnlyLeafAcctBal(true);
		QFilter acctFilter = new QFilter("number", "=", acct.getString("number"));
		param.setAccountFilter(acctFilter);
		// 辅助组设置
		DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", selrows[0]);
		if (null != assgrp) {
			Set<Long> set = new HashSet<>();
			set.add(assgrp.getLong("id"));
			param.setAssGrpIds(set);
		}
		BigDecimal endbal = BigDecimal.ZERO;
		// The start and end period are the same, so this is the closing local balance of the
		// voucher's period only.
		try (DataSet ds = bq.getBalance("endlocal", new Long[] { orgId }, bookTypeId, accountTableId, periodId,
				periodId, param)) {
			// Only the last returned row is kept. With no rows the balance stays zero.
			for (Row r : (Iterable<Row>) ds) {
				endbal = r.getBigDecimal("endlocal");
			}
		}
		DynamicObject loccur = (DynamicObject) model.getValue("localcur");
		int amtprecision = loccur.getInt("amtprecision");
		this.setLabelText("ballab",
				ResManager.loadKDString("当前科目余额：", "VoucherEdit_53", "fi-gl-formplugin", new Object[0]));
		// For accounts whose dc is "-1" the balance is negated, so it shows in the account's own
		// direction. An endlocal of -500 is displayed as 500.
		if (acct.getString("dc").equals("-1")) {
			endbal = endbal.negate();
		}
		// The amount is formatted with the local currency's amount precision, and a tab is
		// appended.
		this.setLabelText("endbal", this.getUserFormatter().formatAmount(endbal, "", amtprecision) + "\t");

	}
}
