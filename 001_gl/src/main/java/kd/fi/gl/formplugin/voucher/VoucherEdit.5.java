package kd.fi.gl.formplugin.voucher;
import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener,
		ProgresssListener, EntryGridBindDataListener {

	private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

	private boolean accVerUpdateView = false;

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IPageCache cache = this.getPageCache();
		// While the page cache holds "copyline", every property change is ignored here, so values
		// copied into a row are not re-derived or cascaded.
		if (null != cache.get("copyline")) {
			return;
		}
		String key = e.getProperty().getName();
		// Changes to entrydc skip all handling below; every other handler reads only the first
		// entry of the change set.
		if (key != null && !key.equals("entrydc")) {
			ChangeData[] data = e.getChangeSet();
			this.getAspectPluginProxy().fireOnUpdate(
					new UpdateRowEventArgs(this.getVoucherEditView(), key, data[0].getRowIndex(), data[0].getOldValue(),
							data[0].getNewValue()));

			IDataModel m = this.getModel();
			if (key.equals("period")) {
				int rowCount = m.getEntryRowCount("entries");
				// Account versions are refreshed only for vouchers of at most 100 rows; larger
				// vouchers keep their accounts and accVerUpdateView stays as it was.
				if (rowCount <= 100) {
					accVerUpdateView = this.updateAccountVersion(m);
				}
				if (!CashFlowItemHelper.permitDesignCashflow(m)) {
					this.clearCashflow();
					this.hideCashFlow(true, true, 0);
				}
			}

			if (key.equals("bookeddate")) {
				Date newValue = (Date) data[0].getNewValue();
				// A cleared booked date is not allowed: the old value is written back and nothing
				// else runs for this change.
				if (newValue == null) {
					m.setValue("bookeddate", data[0].getOldValue());
					return;
				}

				// The entry rate type follows the booked date only when the business date does not
				// control the rate; the bizdate branch below covers the opposite case.
				if (!VoucherEditArgHelper.isBizDateCtrlRate(this.getModel())) {
					rateManager.updateEntryRateType(this.getVoucherEditView(), newValue);
				}
				VoucherEditDateChangedHelper.tryShowConfirm(this, e.getProperty(), this.getVoucherEditView());
				// A refresh flagged by the period change is applied here once, then the flag is
				// reset so later date edits do not repeat it.
				if (accVerUpdateView) {
					this.getView().updateView("entries");
					m.beginInit();
					m.setValue("bookeddate", newValue);
					m.endInit();
					this.getView().updateView("bookeddate");
					this.afterBatchUpdateEntryAccount();
					EntryGrid eg = (EntryGrid) getControl("entries");
					this.entryRowClick(new RowClickEvent(eg, 0));
					eg.selectRows(0);
					accVerUpdateView = false;
				}
				// Cash flow is cleared only when the local-set state flips between "true" and
				// "false"; if the cache holds neither value, nothing is cleared.
				if (CashflowLocalSetUtil.isLocalSet((Long) m.getValue("org_id"), (Date) m.getValue("bookeddate"))) {
					if ("false".equals(cache.get("localSet"))) {
						this.clearCashflow();
						cache.put("localSet", "true");
						this.dealCashFlowPanel(m.getEntryCurrentRowIndex("entries"));
					}
				} else {
					if ("true".equals(cache.get("localSet"))) {
						this.clearCashflow();
						cache.put("localSet", "false");
						this.dealCashFlowPanel(m.getEntryCurrentRowIndex("entries"));
					}
				}
			}
			/*
			 * 业务日期处理
			 */
			if (key.equals("bizdate")) {
				Object newValue = data[0].getNewValue();
				if (newValue != null && VoucherEditArgHelper.isBizDateCtrlRate(this.getModel())) {
					rateManager.updateEntryRateType(this.getVoucherEditView(), (Date) newValue);
				}
				if (newValue != null) {
					VoucherEditDateChangedHelper.tryShowConfirm(this, e.getProperty(), this.getVoucherEditView());
				}
			}

			if (key.equals("booktype")) {
				DynamicObject bookType = (DynamicObject) data[0].getNewValue();

				// The book type may not be emptied; the old value is restored and processing
				// stops.
				if (null == bookType) {
					this.getView().showTipNotification(
							ResManager.loadKDString("账簿不允许清空。", "VoucherEdit_29", "fi-gl-formplugin", new Object[0]));
					m.setValue("booktype", data[0].getOldValue());
					return;
				}
				DynamicObject org = (DynamicObject) m.getValue("org");
				QFilter[] filter = { new QFilter("bookstype", "=", Long.valueOf(bookType.getLong("id"))),
						new QFilter("org", "=", Long.valueOf(org.getLong("id"))) };
				DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", filter);
				// If no account book matches this org and book type, book keeps its value, but the
				// references and accounts are still reset.
				if (book != null) {
					m.setValue("book", Long.valueOf(book.getLong("id")));
				}

				this.setBookRef();
				initPeriodAndCurRef();
				clearAcct();
			}

			int index = data[0].getRowIndex();
			int curIndex = m.getEntryCurrentRowIndex("entries");
			// A change on row 0 or on a header field never moves the current row; a header change
			// with no current row ends here.
			if (index != -1 && index != 0 && index != curIndex) {
				curIndex = index;
				m.setEntryCurrentRowIndex("entries", index);
			}
			if (curIndex == -1) {
				return;
			}

			switch (key) {
			case "oriamount":
				this.changedLinkDeal("oriamount", data);
				break;

			case "localrate":
				this.changedLinkDeal("localrate", data);
				break;

			case "currency":
				this.rateManager.setRateType(index, this.getVoucherEditView());
				this.changedLinkDeal("currency", data);

				clearBizNumRecord(index);

				if (!this.getVoucherEditView().isAccountChanged()) {
					VoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(),
							this.getPageCache());
				}
				break;

			case "account":
				// This flag lets the currency and assgrp handlers fired by the cascade below skip
				// their own work; it is cleared again once the account handling ends.
				this.getVoucherEditView().setAccountChanged(Boolean.TRUE);
				IPageCache pc = this.getPageCache();
				String balcache = pc.get("local-bal-key");
				int rowInt = data[0].getRowIndex();
				Map<String, Object> balance;
				// Running balances are kept in the page cache as a map keyed by "account
				// number:debit|credit".
				if (null == balcache) {
					balance = new HashMap<>();
				} else {
					balance = SerializationUtils.fromJsonString(balcache, Map.class);
				}

				m.setValue("assgrp", null, rowInt);
				// The old account's balance is reduced before the row changes, and the new
				// account's balance is raised afterwards by addBalace, which also writes the map
				// back to the cache.
				subtractBalace(rowInt, balance, data);
				collectTotalAmt(e.getChangeSet());
				initCurrency(e);

				getVoucherEditView().autoSetAssistValue(rowInt);
				DynamicObject account = (DynamicObject) data[0].getNewValue();
				DynamicObject oldAccount = (DynamicObject) data[0].getOldValue();
				this.setEnableAssgrpp(account, rowInt);
				this.changedAcct(data);
				this.setMeasureunit(account, rowInt);
				this.setVisiblePQM();
				this.setVisableEB(account, rowInt);
				if (account == null) {
					this.clearPresetCashInfo(new int[] { rowInt });
				}
				this.dealCashFlowPanel(rowInt);
				this.represetAccount(m, index, account, this.isChangeType(oldAccount, account));
				this.addBalace(rowInt, balance, data);
				this.autoBalanceAfterAcctChanged(account, rowInt);
				this.getVoucherEditView().setAccountChanged(null);
				clearBizNumRecord(rowInt);

				break;

			case "creditlocal":
				this.collectTotalAmt(data, BigDecimal.valueOf(-1L));
				this.changedLinkDeal("creditlocal", data);

				BigDecimal creditlocalCRLOC = data[0].getNewValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getNewValue();

				BigDecimal creditlocalCRLOCOld = data[0].getOldValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getOldValue();

				// Cash flow items are preset only when the amount goes from zero to non-zero, so
				// editing an existing amount keeps the items already chosen.
				if (creditlocalCRLOC.signum() != 0 && creditlocalCRLOCOld.compareTo(BigDecimal.ZERO) == 0) {
					this.dealCashFlowPanel(index);
					this.presetCashFlowItem(m, index, "creditlocal");
				}

				changeMainAmt(m, index);
				changeAdjustMentAmt(m, index);
				updateAccountBalanceAfterPropeytyChange(index, "credit", data);
				break;
			case "debitlocal":
				// Debit totals are collected with sign +1, credit totals with -1.
				this.collectTotalAmt(data, BigDecimal.valueOf(1L));
				this.changedLinkDeal("debitlocal", data);

				BigDecimal debitlocalDRLOC = data[0].getNewValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getNewValue();

				BigDecimal debitlocalDRLOCOld = data[0].getOldValue() == null ? BigDecimal.ZERO
						: (BigDecimal) data[0].getOldValue();

				if (debitlocalDRLOC.signum() != 0 && debitlocalDRLOCOld.compareTo(BigDecimal.ZERO) == 0) {
					this.dealCashFlowPanel(index);
					this.presetCashFlowItem(m, index, "debitlocal");
				}

				changeMainAmt(m, index);
				changeAdjustMentAmt(m, index);
				updateAccountBalanceAfterPropeytyChange(index, "debit", data);
				// Only the debit side drives the amount-in-words total in the grid footer.
				this.caclSumDebitLocalAmt();
				break;

			case "measureunit":
				if (null == data[0].getNewValue()) {
					m.setValue("quantity", 0, index);
					m.setValue("price", 0, index);
				}
				break;

			case "mcfassgrp":
				if (this.isIgnore()) {
					return;
				}
				this.saveCashFlow("maincfassgrp", data[0].getNewValue(), curIndex);
				break;
			case "maincfamt":
				if (this.isIgnore()) {
					return;
				}
				this.saveCashFlow("maincfamount", data[0].getNewValue(), curIndex);
				if (m.getValue("suppcf") != null) {
					this.updateSuppFromMain((BigDecimal) data[0].getNewValue(), curIndex);
				}
				break;
			case "suppcfamt":
				if (this.isIgnore()) {
					return;
				}
				if (this.getPageCache().get("adjustment") == null) {
					this.saveCashFlow("suppcfamount", data[0].getNewValue(), curIndex);
				}
				break;
			case "maincf":
				if (this.isIgnore()) {
					return;
				}
				this.updateMainCFRef(data, curIndex);
				this.saveCashFlow("maincfitem", data[0].getNewValue(), curIndex);
				// 自动同步辅助项
				this.autoSetAssgrp(data[0], curIndex);
				VoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(), this.getPageCache());
				// 预置附表现金流量项目。
				DynamicObject account1 = (DynamicObject) m.getValue("account", curIndex);
				if (null != account1 && this.getModel().getValue("suppcfitem", curIndex) == null
						&& this.getModel().getValue("maincf", curIndex) != null
						&& cache.get("isShowSupp") != null) {

					BigDecimal creditLocalAmount = (BigDecimal) m.getValue("creditlocal", curIndex);

					List<PresetCashFlowItemParam> list = new ArrayList<>(1);

					PresetCashFlowItemParam param = new PresetCashFlowItemParam();
					param.setAcctLongnumber(account1.getString("longnumber"));
					param.setAssgrp((Long) m.getValue("assgrp_id", curIndex));
					// The item is looked up on the credit side when credit local is non-zero,
					// otherwise on the debit side.
					param.setDc(creditLocalAmount.signum() != 0 ? "-1" : "1");
					param.setItemType("3");
					param.setAcctId(account1.getLong("id"));
					list.add(param);
					Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list,
							((DynamicObject) m.getValue("org")).getLong("id"),
							account1.getLong("accounttable_id"));
					// When no preset item is found, suppcf is left unchanged.
					if (itemIds.size() != 0) {
						Long supItem = itemIds.get(param);
						m.setValue("suppcf", supItem);
					}

				}
				break;
			case "suppcf":
				if (this.isIgnore()) {
					return;
				}
				if (this.getPageCache().get("adjustment") == null) {
					this.updateSuppCFRef(data, curIndex);
					this.saveCashFlow("suppcfitem", data[0].getNewValue(), curIndex);
				}
				break;
			case "maincfamount":
				if (this.isIgnore()) {
					return;
				}
				this.changeCFUnused(data, "cashunused", index);
				break;
			case "suppcfamount":
				if (this.isIgnore()) {
					return;
				}
				this.changeCFUnused(data, "plunused", index);
				break;
			case "quantity":
				BigDecimal price = (BigDecimal) m.getValue("price", index);
				// If the last recorded source is 2, oriamount is not recomputed and 5 is recorded
				// instead; otherwise oriamount = quantity × price, e.g. 3 × 2.50 = 7.50. A zero or
				// empty price leaves oriamount as it is.
				int field = getChangeField(getQtyPriceKey(index));
				setChangeField(getQtyPriceKey(index), 0);
				if (field == 2) {
					setChangeField(getQtyPriceKey(index), 5);
				} else if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal quantity = (BigDecimal) m.getValue("quantity", index);
					BigDecimal oriamount = quantity.multiply(price);
					m.setValue("oriamount", oriamount, index);

				}
				break;
			case "price":
				BigDecimal quantity = (BigDecimal) m.getValue("quantity", index);

				field = getChangeField(getQtyPriceKey(index));
				setChangeField(getQtyPriceKey(index), 1);
				if (field == 2) {
					setChangeField(getQtyPriceKey(index), 5);
				} else if (quantity != null && quantity.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal oriamount = quantity.multiply((BigDecimal) m.getValue("price", index));
					m.setValue("oriamount", oriamount, index);
				}
				break;

			case "edescription":
				IDataModel model = this.getModel();
				DynamicObject entryRow = model.getEntryRowEntity("entries", index);
				DynamicObject accountVal = entryRow.getDynamicObject("account");
				if (accountVal == null) {
					// A description typed on a row without an account is not treated as a business
					// change.
					entryRow.getDataEntityState().setBizChanged(false);
				}
				// The voucher template check runs only for new vouchers.
				if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
					return;
				}
				this.checkVchTem(data, index);
				break;
			case "assgrp":
				// 核算维度未变化时不处理
				if (data[0].getOldValue() != null && data[0].getNewValue() != null) {
					long oldId = ((DynamicObject) data[0].getOldValue()).getLong("id");
					long newId = ((DynamicObject) data[0].getNewValue()).getLong("id");
					if (oldId == newId) {
						break;
					}
				}

				// 按需清除业务编号记录
				if (ReciprocalUtils.needClearBizNumRecord(data[0], m)) {
					clearBizNumRecord(data[0].getRowIndex());
				}

				if (getVoucherEditView().isAccountChanged()) {
					break;
				}
				BigDecimal creditlocalACC = (BigDecimal) m.getValue("creditlocal", index);
				BigDecimal debitlocalACC = (BigDecimal) m.getValue("debitlocal", index);
				if (m.getValue("account", index) != null
						&& (creditlocalACC.signum() != 0 || debitlocalACC.signum() != 0)) {
					long orgId = (Long) m.getValue("org_id");
					// When updatecfitem is off (default on), cash flow items already set on the
					// row are kept.
					boolean updateCfitem = SystemParamHelper.getBooleanParam("updatecfitem", orgId, true);
					if (!updateCfitem) {
						Object maincf = m.getValue("maincfitem", data[0].getRowIndex());
						Object suppcf = m.getValue("suppcfitem", data[0].getRowIndex());
						if (maincf != null || suppcf != null) {
							break;
						}
					}
					// Credit takes precedence when it is non-zero.
					String amtfield = creditlocalACC.signum() != 0 ? "creditlocal" : "debitlocal";
					this.presetCashFlowItem(m, index, amtfield);
				}
				break;
			default:
				// Dynamic fields prefixed "$$" set assgrp values by relation, but never on
				// reversal vouchers.
				if (key.startsWith("$$")) {
					if (!(Boolean) m.getValue("isreverse")) {
						VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(),
								e.getChangeSet()[0].getNewValue(), key, this.getModel());
						if (key.startsWith("$$assgrp__")) {
							VoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(),
									this.getPageCache());
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * 借方本位币改变，更新借方本位币合计的大写显示
	 */
	private void caclSumDebitLocalAmt() {
		Map<String, String> floatButtomData = new HashMap<>(16);
		String sumDebitLocalStr = "";
		BigDecimal sumDebitLocal = getVoucherEditView().getVoucherEditSummry().getLocalDebitSum();
		// Amount in words is shown only for a non-zero sum in English or Simplified Chinese with
		// CNY as local currency; in every other case the footer text is set blank.
		if (sumDebitLocal.signum() != 0) {
			DynamicObject localcur = (DynamicObject) this.getModel().getValue("localcur");
			FormatRMB formatRMB = new FormatRMB();
			Locale locale = RequestContext.getOrCreate().getLang().getLocale();
			if ((locale == Locale.ENGLISH || locale == Locale.SIMPLIFIED_CHINESE) && null != localcur
					&& localcur.getString("number").equals("CNY") && BigDecimal.ZERO.compareTo(sumDebitLocal) != 0) {
				// 英文或简体中文环境且本位币为CNY时，格式化为大写金额
				sumDebitLocalStr = formatRMB.format(locale, new Variant(sumDebitLocal), false);
			}
		}
		floatButtomData.put("edescription", sumDebitLocalStr);
		getVoucherEditView().getVoucherEntryGrid().setFloatButtomData(floatButtomData);
	}

	// 减去指定余额
	private void subAcctBalance(IDataModel m, int index, String dc, BigDecimal subamt) {
		IPageCache pc = this.getPageCache();
		String balcache = pc.get("local-bal-key");
		// With no cached balances there is nothing to subtract.
		if (StringUtils.isBlank(balcache)) {
			return;
		}
		DynamicObject acct = (DynamicObject) m.getValue("account", index);
		String accNum = acct.getString("number");
		String key = accNum + ":" + dc;
		Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(balcache, Map.class);
		// Only keys already in the map are reduced; a missing key is not created with a negative
		// amount.
		map.computeIfPresent(key, (k, v) -> {
			BigDecimal amt = new BigDecimal(v.toString());
			amt = amt.subtract(subamt);
			return amt;
		});
		pc.put("local-bal-key", SerializationUtils.toJsonString(map));
	}

	private void updateAccountBalanceAfterPropeytyChange(int index, String dc, ChangeData[] data) {
		this.updateAccountBalance(index, dc, (BigDecimal) data[0].getOldValue(), (BigDecimal) data[0].getNewValue());
	}

	private void updateAccountBalance(int index, String dc, BigDecimal oldAmount, BigDecimal newAmount) {
		switch (dc) {
		case "debit":
			this.getAccountBalanceManager().updateAccountDebitBalance(this.getVoucherEditView(), index, oldAmount,
					newAmount);
			break;
		case "credit":
			this.getAccountBalanceManager().updateAccountCreditBalance(this.getVoucherEditView(), index, oldAmount,
					newAmount);
			break;
		default:
			break;
		}
	}

	private void subtractBalace(int rowInt, Map<String, Object> map, ChangeData[] data) {
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getOldValue();
		// The side is "debit" whenever credit local is zero, so a row with both amounts zero
		// counts as debit.
		String dc = ((BigDecimal) model.getValue("creditlocal", rowInt)).compareTo(BigDecimal.ZERO) == 0
				? "debit"
				: "credit";
		if (null != accDyn) {
			String key = accDyn.getString("number") + ":" + dc;
			map.computeIfPresent(key, (k, v) -> {
				BigDecimal amt = new BigDecimal(v.toString());
				// Only one side is non-zero on a row, so subtracting both amounts removes the
				// row's amount: cached 300 with debit 100 and credit 0 gives 200.
				amt = amt.subtract((BigDecimal) model.getValue("debitlocal", rowInt))
						.subtract((BigDecimal) model.getValue("creditlocal", rowInt));
				return amt;
			});
		}
	}

	private void addBalace(int rowInt, Map<String, Object> map, ChangeData[] data) {
		IDataModel model = this.getModel();
		DynamicObject accDyn = (DynamicObject) data[0].getNewValue();
		String dc = ((BigDecimal) model.getValue("creditlocal", rowInt)).compareTo(BigDecimal.ZERO) == 0
				? "debit"
				: "credit";
		DynamicObject loccur = (DynamicObject) model.getValue("localcur");
		// The balance label is formatted with the local currency's amount precision.
		int amtprecision = loccur.getInt("amtprecision");

		this.setLabelText("ballab", "");
		this.setLabelText("endbal", "");
		if (null == accDyn) {
			this.setLabelText("curlab", "");
			this.setLabelText("curbal", "");
		} else {
			String key = accDyn.getString("number") + ":" + dc;
			BigDecimal amt = BigDecimal.ZERO;
			String tab = this.getCurTabText(dc);
			this.setLabelText("curlab", tab);
			if (map.containsKey(key)) {
				amt = new BigDecimal(map.get(key).toString());
			}
			// A key not yet in the map starts from zero, so the new balance is at least this row's
			// amount, e.g. 0 + 100 = 100.
			amt = amt.add((BigDecimal) model.getValue("debitlocal", rowInt))
					.add((BigDecimal) model.getValue("creditlocal", rowInt));
			this.setLabelText("curbal", this.getUserFormatter().formatAmount(amt, "", amtprecision));
			map.put(key, amt.toString());
		}
		IPageCache pc = this.getPageCache();
		pc.put("local-bal-key", SerializationUtils.toJsonString(map));
	}

	// 设置标签文本
	private void setLabelText(String key, String text) {
		Label label = (Label) getControl(key);
		label.setText(text);
	}

	private void setEnableAssgrpp(DynamicObject account, int rowInt) {
		// The assgrp cell stays enabled when the account is empty or has check items, and is
		// disabled otherwise.
		this.getView().setEnable(Boolean.valueOf(
				null == account ? true : !account.getDynamicObjectCollection("checkitementry").isEmpty()), rowInt,
				new String[] { "entries", "assgrp" });
	}
}
