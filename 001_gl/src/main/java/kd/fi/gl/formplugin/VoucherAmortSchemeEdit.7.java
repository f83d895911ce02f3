package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

	private BigDecimal oneHundred = new BigDecimal(100);

	private void setDestAmount() {
		IDataModel model = getModel();
		BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
		DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
		for (DynamicObject dyn : coll) {
			BigDecimal ratio = (BigDecimal) dyn.get("destratio");
			BigDecimal destAmountVal = dyn.getBigDecimal("destamount");
			// A row that already holds a nonzero amount keeps it; only empty or zero rows are
			// filled from the ratio.
			if (destAmountVal != null && destAmountVal.compareTo(BigDecimal.ZERO) != 0) {
				continue;
			}
			// destratio is a percentage, so 1200 × 25 / 100 gives 300. Division by 100 always
			// terminates, so the unscaled divide cannot throw. periodamortamount and every ratio
			// must be non-null here.
			dyn.set("destamount", periodAmount.multiply(ratio).divide(oneHundred));
		}
		getView().updateView("destaccounts");// 刷新转入科目分录
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (callBackId.equalsIgnoreCase("save")) {
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				// The answer is cached before the save is re-invoked, so it is already present
				// when that save runs.
				this.getPageCache().put("save", "yes");
				this.getView().invokeOperation("save");
			} else {
				this.getPageCache().put("save", "no");
			}
		}
	}

	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);

		IDataModel model = getModel();
		// A copied bill restarts at status 1 with nothing amortized.
		model.setValue("status", "1");
		model.setValue("amortamount", BigDecimal.ZERO);

		// 清除复制时自带的凭证选单
		model.getEntryEntity("policies").clear();

		afterCopyEntryData("targetaccounts", "targetrowid", "targetassgrp");
		afterCopyEntryData("destaccounts", "destrowid", "destassgrp");

		visibleAssgrp("targetaccounts");
		visibleAssgrp("destaccounts");

		// 累加剩余摊销期间
		model.setValue("planperiod", ((BigDecimal) model.getValue("planperiod")).add((BigDecimal) model.getValue("amortperiod")));
		model.setValue("amortperiod", BigDecimal.ZERO);

		// Throws NullPointerException when getBookByOrg returns null.
		long curPeriodId = (Objects.requireNonNull(getBookByOrg())).getCurPeriodId();
		long startPeriodId = ((Long) model.getValue("startperiod_id")).longValue();
		// The start period only moves forward, to the current period. A custom schedule is amended
		// only in that case. The period amount is recomputed either way.
		if (curPeriodId > startPeriodId) {
			model.setValue("startperiod", Long.valueOf(curPeriodId));
			if (AmortStyle.isCustome((String) model.getValue("amortstyle"))) {
				amendCustomAmort();
			}
		}
		changePeriodAmortAmount();
		setCCurrency();
	}

	private void afterCopyEntryData(String entryKey, String rowIdKey, String assgrpKey) {
		Map<String, String> rowIdMap = new HashMap<>(8);
		IDataModel model = getModel();
		Long orgId = (Long) model.getValue("org_id");
		IPageCache cache = getPageCache();
		int targetCount = model.getEntryRowCount(entryKey);
		for (int i = 0; i < targetCount; i++) {
			String oldRowId = model.getValue(rowIdKey, i).toString();
			// Each copied row gets a fresh random row id, so the copy never shares assistant-group
			// records with the source bill.
			String newRowId = genRowId();
			rowIdMap.put(oldRowId, newRowId);
			// The source row's assistant group is copied under the new id and cached as JSON keyed
			// by that id. Rows without one still get a new id.
			DynamicObject newAssgrpDyn = FPFormUtil.copyFinalProcessAssgrpDyn(oldRowId, orgId, newRowId, orgId);
			if (newAssgrpDyn != null) {
				cache.put(newRowId, FPFormUtil.toDynamicObjectJson(newAssgrpDyn));
				model.setValue(assgrpKey, FPFormUtil.getDesc(newAssgrpDyn.getDynamicObjectCollection("entryentity")), i);
			}
			model.setValue(rowIdKey, newRowId, i);
		}
		// Runs after the loop because rowIdMap must hold every old-to-new pair first. Detail rows
		// whose id is not in the map keep their old value.
		model.getEntryEntity("detailentry").forEach(detailRow -> {
			String originRowId = detailRow.getString("detailrowid");
			detailRow.set("detailrowid", (String) rowIdMap.getOrDefault(originRowId, originRowId));
		});
	}

	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		EntryProp entry = e.getEntryProp();
		int[] rowIndexs = e.getRowIndexs();
		if ("policies".equals(entry.toString()) || "targetaccounts".equals(entry.toString())) {
			if ("policies".equals(entry.toString())) {
				IDataModel model = getModel();
				int count = model.getEntryRowCount("policies");
				for (int index : rowIndexs) {
					// An index at or past the row count cancels the whole delete, and one tip is
					// shown per such index.
					if (count <= index) {
						e.setCancel(true);
						getView()
								.showTipNotification(ResManager.loadKDString("请选择删除行", "VoucherAmortSchemeEdit_32", "fi-gl-formplugin", new Object[0]));
					}

				}

			}

			if ("targetaccounts".equals(entry.toString())) {
				IDataModel model = getModel();
				BigDecimal total = (BigDecimal) model.getValue("totalamount");
				// Deleted rows' targetlocal values come off the total. Total 1000 with rows of 300
				// and 200 deleted leaves 500. Null amounts are skipped.
				for (int index : rowIndexs) {
					BigDecimal amount = (BigDecimal) model.getValue("targetlocal", index);
					if (amount != null) {
						total = total.subtract(amount);
					}
				}
				model.setValue("totalamount", total);
			}
			deleteAssgrp(entry.toString(), rowIndexs);
			Arrays.stream(rowIndexs).forEach(this::removeDetailEntry);
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = getModel();
		model.setValue("amortabstract", ResManager.loadKDString("凭证摊销", "VoucherAmortSchemeEdit_33", "fi-gl-formplugin", new Object[0]));
		model.setValue("status", "1");
		setPeriodFilter();
		DynamicObject creator = (DynamicObject) getModel().getValue("creator");
		if (creator != null) {
			Long creatorId = Long.valueOf(creator.getLong("id"));
			Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(creatorId);
			model.setValue("dptnames", dpt.get("dpt"));
		}

		setOrgFilter();
		long orgId = ((Long) model.getValue("org_id")).longValue();
		setDefaultValue(orgId);

		List<Long> orgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
		// With no permitted organization the form is disabled and the method returns early. The
		// org check and column visibility are then skipped.
		if (orgIds == null || orgIds.size() == 0) {
			IFormView view = getView();
			view.showTipNotification(ResManager.loadKDString("没有有权限的核算组织", "VoucherAmortSchemeEdit_34", "fi-gl-formplugin", new Object[0]));
			view.setEnable(Boolean.valueOf(false), new String[] { "titlepanelflex", "contentpanelflex" });
			return;
		}
		// A default organization outside the permitted list is cleared.
		if (!orgIds.contains(Long.valueOf(orgId))) {
			model.setValue("org", null);
		}

		visibleAssgrp("targetaccounts");
		visibleAssgrp("destaccounts");
	}

	public void afterLoadData(EventObject e) {
		IDataModel model = getModel();
		IFormView view = getView();
		// The organization cannot be changed once the bill is loaded.
		view.setEnable(Boolean.valueOf(false), new String[] { "org" });

		DynamicObjectCollection targetColl = getModel().getEntryEntity("targetaccounts");
		for (DynamicObject row : targetColl) {
			String rowId = row.getString("targetrowid");
			// One query per row. A row with no stored group shows an empty description.
			DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long) getModel().getValue("org_id"));
			if (assgrpDyn == null) {
				row.set("targetassgrp", "");
			} else {
				String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
				row.set("targetassgrp", desc);
			}
		}
		DynamicObjectCollection destColl = getModel().getEntryEntity("destaccounts");
		for (DynamicObject row : destColl) {
			String rowId = row.getString("destrowid");
			DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long) getModel().getValue("org_id"));
			if (assgrpDyn == null) {
				row.set("destassgrp", "");
			} else {
				String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"));
				row.set("destassgrp", desc);
			}
		}
		String status = (String) model.getValue("status");
		if ("2".equals(status)) {
			int targetCount = model.getEntryRowCount("targetaccounts");
			// peek runs for every row because forEach consumes the whole stream. Every account is
			// locked, and planamount is locked only on rows whose plan type is not FIXED.
			IntStream.range(0, targetCount).peek(i -> view.setEnable(Boolean.FALSE, i, new String[] { "targetaccount" }))
					.filter(i -> !model.getValue("plantype", i).equals(PlanType.FIXED.getValue()))
					.forEach(i -> view.setEnable(Boolean.FALSE, i, new String[] { "planamount" }));

			DynamicObjectCollection collection = model.getEntryEntity("policies");
			int index = 0;
			// index tracks the row position, since the for-each loop gives none.
			for (DynamicObject dyn : collection) {
				if (dyn.getBoolean("isvouchered")) {
					view.setEnable(Boolean.valueOf(false), index, new String[] { "policies" });
				}
				index++;
			}
		}

		averPoliciesRatio();
		setCCurrency();

		// For date-based amortization, status 2 leaves only the end date editable, and status 3
		// locks both dates.
		if (AmortStyle.DATE.getValue().equals(model.getValue("amortstyle"))) {
			if ("2".equals(status)) {
				view.setEnable(Boolean.valueOf(false), new String[] { "begindate" });
				view.setEnable(Boolean.valueOf(true), new String[] { "enddate" });
			} else if ("3".equals(status)) {
				view.setEnable(Boolean.valueOf(false), new String[] { "begindate" });
				view.setEnable(Boolean.valueOf(false), new String[] { "enddate" });
			}
		}
	}

	private void setPeriodFilter() {
		BasedataEdit periodEdit = (BasedataEdit) getControl("period");
		periodEdit.addBeforeF7SelectListener(e -> {
			IDataModel model = getModel();
			long orgId = ((Long) model.getValue("org_id")).longValue();
			long bookTypeId = ((Long) model.getValue("accountbooks_id")).longValue();
			// A zero org or book adds the filter id = 0, which leaves the period list empty.
			if (orgId == 0L || bookTypeId == 0L) {
				getView().showTipNotification(ResManager.loadKDString("账簿不能为空", "VoucherAmortSchemeEdit_35", "fi-gl-formplugin", new Object[0]));
				((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "=", Integer.valueOf(0)));
			} else {
				AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				long curPeriodId = bookDyn.getCurPeriodId();
				long periodType = bookDyn.getPeriodTypeId();
				List<QFilter> list = new ArrayList<QFilter>();
				// Only periods with an id at or above the book's current period and of the book's
				// period type are offered.
				QFilter curfilter = new QFilter("id", ">=", Long.valueOf(curPeriodId));
				QFilter typefilter = new QFilter("periodtype", "=", Long.valueOf(periodType));
				list.add(curfilter);
				list.add(typefilter);
				((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(list);
			}
		});
	}

	private void setOrgFilter() {
		BasedataEdit orgBd = (BasedataEdit) getControl("org");
		if (orgBd != null) {
			List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_voucheramortacheme", false, PermissonType.VIEW);
			QFilter orgf = new QFilter("id", "in", orgList);
			orgBd.setQFilter(orgf);
			long orgId = ((Long) getModel().getValue("org_id")).longValue();
			// An empty list leaves the org untouched. Otherwise an org outside the list is
			// replaced by the first permitted one.
			if (!orgList.isEmpty() && !orgList.contains(
					Long.valueOf(orgId))) {
				getModel().setValue("org", orgList.get(0));
			}
		}
	}

	private String genRowId() {
		return UUID.randomUUID().toString();
	}

	public void showAssgrpValue(int index, String rowKey) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("gl_finalprocess_assgrp");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		IDataModel model = getModel();
		long orgId = ((Long) model.getValue("org_id")).longValue();
		// The row id is both the page cache key and the close-callback action id, so the dialog
		// result can be tied back to its row.
		String accountRowId = (String) model.getValue(rowKey, index);
		String type = "targetaccounts";
		String accountKey = "targetaccount";
		if ("destrowid".equals(rowKey)) {
			type = "destaccounts";
			accountKey = "destaccount";
		}
		long bookstypeId = ((Long) model.getValue("accountbooks_id")).longValue();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("index", index + "");
		map.put("orgId", Long.valueOf(orgId));
		map.put("bookstypeId", Long.valueOf(bookstypeId));
		map.put("accountId", model.getValue(accountKey + "_id") + "");
		map.put("accountRowId", accountRowId);
		// Null when no assistant group has been cached for this row.
		String strObj = getPageCache().get(accountRowId);
		map.put("value", strObj);
		parameter.setCustomParams(map);
		parameter.setCloseCallBack(new CloseCallBack(this, accountRowId));
		getView().showForm(parameter);
	}

	private void visibleAssgrp(String entry) {
		IDataModel model = getModel();
		String assgrpKey = "";
		String accountKey = "";
		if ("targetaccounts".equals(entry)) {
			assgrpKey = "targetassgrp";
			accountKey = "targetaccount";
		} else if ("destaccounts".equals(entry)) {
			assgrpKey = "destassgrp";
			accountKey = "destaccount";
		}
		IFormView view = getView();
		DynamicObjectCollection coll = model.getEntryEntity(entry);
		boolean flag = false;
		// The column is shown if any row's account is an assistant account. An empty entry hides
		// it.
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			DynamicObject accountDyn = row.getDynamicObject(accountKey);
			if (accountDyn != null && accountDyn.getBoolean("isassist")) {
				flag = true;
			}
		}
		view.setVisible(Boolean.valueOf(flag), new String[] { assgrpKey });
	}

	private void deleteAssgrp(String entry, int[] index) {
		String rowIdKey = "";
		if ("targetaccounts".equals(entry)) {
			rowIdKey = "targetrowid";
		} else if ("destaccounts".equals(entry)) {
			rowIdKey = "destrowid";
		}
		IDataModel model = getModel();
		long orgId = ((Long) model.getValue("org_id")).longValue();
		List<String> rowIdlist = new ArrayList<>();
		for (int i : index) {
			// Blank row ids are skipped. Cached group JSON is dropped for each remaining id.
			String rowIdVal = (String) model.getValue(rowIdKey, i);
			if (!StringUtils.isBlank(rowIdVal)) {
				getPageCache().remove(rowIdVal);
				rowIdlist.add(rowIdVal);
			}
		}
		Object pkId = model.getDataEntity().getPkValue();
		// Stored records are deleted only when the bill has a primary key, and only within the
		// bill's organization.
		if (pkId != null) {
			QFilter fassgrpRow = new QFilter("assgrprow", "in", rowIdlist);
			QFilter forg = new QFilter("org", "=", Long.valueOf(orgId));
			DeleteServiceHelper.delete("gl_finalprocess_assgrp", new QFilter[] { forg, fassgrpRow });
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs op) {
		super.afterDoOperation(op);
		String operateKey = op.getOperateKey();
		// After a successful generate or delete, the bill is reloaded by its key so the form shows
		// the stored state.
		if ("glcreatevoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			updateModel();
			FPFormUtil.queryVcouherAfterDoGenVchOp(getView(), op);
		}

		else if ("deletevoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			updateModel();
		}

		else if ("queryvoucher".equalsIgnoreCase(operateKey) && op.getOperationResult().isSuccess()) {
			FPFormUtil.queryVcouher(getView());
		}
		// Runs after every operation, whether it succeeded or not.
		customeIsGenVoucher();
	}

	private void updateModel() {
		IBillView view = (IBillView) getView();
		view.load(getModel().getDataEntity().getPkValue());
	}

	private DynamicObject newExpDyn(DynamicObject oldAssgrpDyn) {
		// The new object keeps the source's org and assgrprow. Each entry row copies the field,
		// the ids of its multi-basedata values and txtval.
		DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject("gl_finalprocess_assgrp");
		newExpDyn.set("org", Long.valueOf(oldAssgrpDyn.getLong("org_id")));
		newExpDyn.set("assgrprow", oldAssgrpDyn.getString("assgrprow"));
		DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection("entryentity");

		DynamicObjectCollection coll = oldAssgrpDyn.getDynamicObjectCollection("entryentity");
		// Ensures the new entry starts empty before rows are appended.
		newColl.clear();
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject) coll.get(i);
			DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
			newRow.set("fieldname", row.get("fieldname_id"));

			DynamicObjectCollection mulBaseColl = row.getDynamicObjectCollection("value");
			DynamicObjectCollection newMulBaseColl = newRow.getDynamicObjectCollection("value");
			for (DynamicObject mulRow : mulBaseColl) {
				long id = mulRow.getLong("fbasedataid_id");

				DynamicObject mulBaseRow = new DynamicObject(mulBaseColl.getDynamicObjectType());
				mulBaseRow.set("fbasedataid_id", Long.valueOf(id));
				newMulBaseColl.add(mulBaseRow);
			}
			newRow.set("value", newMulBaseColl);

			newRow.set("txtval", row.get("txtval"));

			newColl.add(newRow);
		}

		return newExpDyn;
	}

	private void putDestTypeCash(String value) {
		getPageCache().put("destTypeCash", value);
	}

	private String getDestTypeCash() {
		return getPageCache().get("destTypeCash");
	}

	private void setCCurrency() {
		// The calculation currency follows the first target-account row.
		getModel().setValue("ccurrency", getModel().getValue("targetcurrency", 0));
	}

	private void updateCustomPoliciesView() {
		for (int i = 0; i < getModel().getEntryEntity("custompolicies").size(); i++) {
			// Clears camount on every custom row before the entry is redrawn.
			getModel().setValue("camount", null, i);
		}
		getView().updateView("custompolicies");
	}

	public String ratioNoEqualHundred() {
		return ResManager.loadKDString("转入科目比例和不能超过100%", "VoucherAmortSchemeEdit_36", "fi-gl-formplugin",
				new Object[0]);
	}
}
