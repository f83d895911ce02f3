package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
		EntryGridBindDataListener {

	static enum AccountPropType {
		UNCHANGE, PLTOCASH, CASHTOPL, OTHER
	};

	/**
	 * Runs only for the first changed value and only once per page, because the flag is stored
	 * before the lookup. So a summary with no matching template still suppresses later prompts.
	 */
	private void checkVchTem(ChangeData[] data, int index) {
		if (index == 0 && getPageCache().get("checkTemplate") == null) {
			String desc = (String) data[0].getNewValue();

			getPageCache().put("checkTemplate", "true");
			if (isExistTemVch(desc)) {
				getView().showConfirm(ResManager.loadKDString("检索到相同摘要的模式凭证，是否引入？", "VoucherEdit_30", "fi-gl-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("importFromTemplate"));
			}
		}
	}

	/**
	 * Presets cash flow items after a row's account changes. When the new account is cash or
	 * profit-and-loss, other rows may gain a cash/P&L pairing, so their items are preset as well.
	 * Nothing is done while the isAgainst cache entry exists.
	 */
	private void represetAccount(IDataModel m, int accountChangedRowIndex, DynamicObject account,
			AccountPropType accountPropType) {
		if (getCacheManager().get("isAgainst") != null)
			return;
		BigDecimal creditLocalAmount = (BigDecimal) m.getValue("creditlocal", accountChangedRowIndex);
		BigDecimal debitLocalAmount = (BigDecimal) m.getValue("debitlocal", accountChangedRowIndex);

		// The changed row is preset only when one side has a non-zero amount. Credit wins when
		// both are set.
		if (account != null && (creditLocalAmount.signum() != 0 || debitLocalAmount.signum() != 0)) {
			String amountField = creditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
			presetCashFlowItem(m, accountChangedRowIndex, amountField);
		}

		boolean isPlAccount = GLUtil.isPLAcct(account);
		boolean isCashAccount = GLUtil.isCashAcct(account);

		if ((isPlAccount) || (isCashAccount)) {
			String plAccountCount = (String) getCacheManager().get("plAcctCount");
			String cashAccountCount = (String) getCacheManager().get("cashAcctCount");
			// UNCHANGE keeps existing preset info. Otherwise the info is cleared when this is the
			// only cash row, or when no cash row remains and the row moved from cash to P&L or is
			// the only P&L row.
			if (accountPropType != AccountPropType.UNCHANGE) {
				if ((isCashAccount) && (cashAccountCount != null) && (cashAccountCount.equals("1"))) {
					clearPresetCashInfo();
				} else if (((cashAccountCount == null) || (cashAccountCount.equals("0")))
						&& ((accountPropType == AccountPropType.CASHTOPL) || ((accountPropType == AccountPropType.OTHER)
								&& (plAccountCount != null) && (plAccountCount.equals("1"))))) {
					clearPresetCashInfo();
				}
			}
			DynamicObjectCollection voucherEntryCollection = getModel().getEntryEntity("entries");
			for (DynamicObject voucherEntryRow : voucherEntryCollection) {
				// seq is 1-based, so the row index is seq minus 1.
				int i = voucherEntryRow.getInt("seq") - 1;
				if (i < 0)
					continue;
				DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
				if (mainCfItem != null)
					continue;
				long rowAccountId = voucherEntryRow.getLong("account.id");
				BigDecimal rowCreditLocalAmount = (BigDecimal) m.getValue("creditlocal", i);
				BigDecimal rowDebitLocalAmount = (BigDecimal) m.getValue("debitlocal", i);
				// Skips rows with no account, rows with the same account as the changed row, and
				// rows with zero amounts.
				if ((rowAccountId == 0L) || (rowAccountId == account.getLong("id")) || ((rowCreditLocalAmount.signum() == 0)
						&& (rowDebitLocalAmount.signum() == 0)))
					continue;
				// dealCashFlowPanel works on the current row, so each row is made current first.
				// The changed row is made current again below.
				getModel().setEntryCurrentRowIndex("entries", i);
				dealCashFlowPanel(i);
				String amountField = rowCreditLocalAmount.signum() != 0 ? "creditlocal" : "debitlocal";
				presetCashFlowItem(m, i, amountField);
			}

		}

		// Cleared before the row click is fired again so the changed row's panel and labels are
		// rebuilt.
		getCacheManager().removeCache("entryRowClick");

		getModel().setEntryCurrentRowIndex("entries", accountChangedRowIndex);
		entryRowClick(new RowClickEvent(getControl("entries"), accountChangedRowIndex));
	}

	/**
	 * Only applies when an adjustment is cached. Amount is credit minus debit of the current row,
	 * e.g. credit 100 and debit 0 give 100. It is forced to zero for a P&L account when the
	 * voucher has no cash row. It is written to both the row field and the panel field.
	 */
	private void changeAdjustMentAmt(IDataModel m, int index) {
		IPageCache cache = getPageCache();
		if (null != cache.get("adjustment")) {
			BigDecimal amt = ((BigDecimal) m.getValue("creditlocal")).subtract((BigDecimal) m.getValue("debitlocal"));

			String cashAcctCount = getPageCache().get("cashAcctCount");
			if (((cashAcctCount == null) || (Integer.parseInt(cashAcctCount) == 0))
					&& (GLUtil.isPLAcct((DynamicObject) m.getValue("account", index)))) {
				amt = BigDecimal.ZERO;
			}
			m.setValue("suppcfamount", amt, index);
			m.setValue("suppcfamt", amt);
		}
	}

	/**
	 * Copies the row's assist values into the main cash flow item's assist group. Only dimensions
	 * the item declares are copied, and only when the autosetcfassgrp parameter is on.
	 */
	private void autoSetAssgrp(ChangeData data, int index) {
		DynamicObject maincf;

		if (!SystemParamHelper.getBooleanParam("autosetcfassgrp", getValueGetter().getOrgId(), Boolean.TRUE))
			return;
		if (data.getNewValue() != null)
			if ((maincf = (DynamicObject) data.getNewValue()).getBoolean("isassist")) {
				DynamicObject assgrp = (DynamicObject) getModel().getValue("assgrp", index);
				if (assgrp != null) {
					Map<String, Object> newValue = new LinkedHashMap();
					String value = assgrp.getString("value");
					JSONObject valueJson = JSONObject.parseObject(value);

					DynamicObjectCollection col = maincf.getDynamicObjectCollection("assistentry");
					for (DynamicObject obj : col) {
						DynamicObject asstType = BusinessDataServiceHelper.loadSingle(obj
								.getDynamicObject("asstypeid").getLong("id"), "bd_asstacttype");

						String flexField = asstType.getString("flexfield");
						// Dimensions missing from the row's assist group are skipped.
						if (null != valueJson.get(flexField))
							if ((!asstType.getString("valuetype").equals("3")) && (obj.getBoolean("isdetail"))) {
								DynamicObject ass = asstType.getDynamicObject("valuesource");
								if (ass != null) {
									String num = ass.getString("number");
									MainEntityType mainType = EntityMetadataCache.getDataEntityType(num);
									// Organisation values are checked against the org structure
									// for the given tree type. A bos_org dimension uses its
									// orgfunc id when one is set.
									if ((num.equals("bos_org")) || (num.equals("bos_adminorg"))) {
										QFilter fid = new QFilter("org", "=",
												Long.valueOf(valueJson.get(flexField).toString()));
										QFilter fisleaf = new QFilter("isleaf", "=", "1");
										if (num.equals("bos_org")) {
											DynamicObject orgfunc = asstType.getDynamicObject("orgfunc");
											String vt = "15";
											if (orgfunc != null) {
												vt = orgfunc.getString("id");
											}
											fid = fid.and(new QFilter("view.treetype", "=", vt));
										} else {
											fid = fid.and(new QFilter("view.treetype", "=", "01"));
										}
										if (QueryServiceHelper.exists("bos_org_structure", new QFilter[] { fid, fisleaf })) {
											newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
										}
									} else if ((num.equals("bd_admindivision"))
											|| (!mainType.getFields().containsKey("parent"))
											|| (!mainType.getFields().containsKey("isleaf"))
											|| (!StringUtils.isNotEmpty(((IDataEntityProperty) mainType
													.getFields().get("isleaf")).getAlias()))) {
										// fastjson can return Integer for small ids, and the
										// assist group expects Long.
										if (valueJson.get(flexField) instanceof Integer)
											newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
										else
											newValue.put(flexField, valueJson.get(flexField));
									} else {
										QFilter fid = new QFilter("id", "=",
												Long.valueOf(valueJson.get(flexField).toString()));
										QFilter fisleaf = new QFilter("isleaf", "=", "1");
										if (QueryServiceHelper.exists(num, new QFilter[] { fid, fisleaf }))
											newValue.put(flexField,
													Long.valueOf(valueJson.get(flexField).toString()));
									}
								}
							} else {
								if (valueJson.get(flexField) instanceof Integer)
									newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
								else
									newValue.put(flexField, valueJson.get(flexField));
							}
					}
					// When no value qualified, the existing mcfassgrp is kept.
					if (!newValue.isEmpty()) {
						long assgrpId = ReciprocalUtils.rebuildAssgrpId(newValue);
						getModel().setValue("mcfassgrp", Long.valueOf(assgrpId));
						FlexEdit flexEdit = (FlexEdit) getView().getControl("mcfassgrp");
						flexEdit.setFlexModelValue(assgrpId, 0);
					}
				}
			}
	}

	/**
	 * Cash flow amount is credit minus debit. It is negated for an outflow ("o") item and negated
	 * again when localSet is on. For example, debit 200 with an outflow item gives -200, negated
	 * to 200. The current row is written through the panel field and other rows through the row
	 * field.
	 */
	private void changeMainAmt(IDataModel m, int index) {
		boolean localSet = Boolean.parseBoolean((String) getPageCache().get("localSet"));
		BigDecimal creditlocal;
		BigDecimal debitlocal;
		int dc;
		BigDecimal cfamt;
		if (null != m.getValue("maincfitem", index)) {
			DynamicObject maincf = (DynamicObject) m.getValue("maincfitem", index);
			dc = 1;
			if ("o".equals(maincf.getString("direction")))
				dc = -1;
			creditlocal = (BigDecimal) m.getValue("creditlocal", index);
			debitlocal = (BigDecimal) m.getValue("debitlocal", index);
			cfamt = creditlocal.subtract(debitlocal);
			if (dc == -1)
				cfamt = cfamt.negate();
			if (localSet)
				cfamt = cfamt.negate();
			if (index == m.getEntryCurrentRowIndex("entries"))
				m.setValue("maincfamt", cfamt);
			else
				m.setValue("maincfamount", cfamt, index);
		} else if (null != m.getValue("suppcfitem", index)) {
			creditlocal = (BigDecimal) m.getValue("creditlocal", index);
			debitlocal = (BigDecimal) m.getValue("debitlocal", index);
			BigDecimal suppamt = creditlocal.subtract(debitlocal);
			if (localSet)
				suppamt = suppamt.negate();
			if (index == m.getEntryCurrentRowIndex("entries"))
				m.setValue("suppcfamt", suppamt);
			else
				m.setValue("suppcfamount", suppamt, index);
		}
	}

	private void setVisableEB(DynamicObject acct, int row) {
		VoucherEditExpireDateHelper.handleExpireDate(row, acct, getModel(), getView());
	}

	/**
	 * On a match, the template id is left in the page cache for the later import.
	 */
	private boolean isExistTemVch(String desc) {
		if (StringUtils.isEmpty(desc)) {
			return false;
		}
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		long orgId = org.getLong("id");
		DynamicObject bookType = (DynamicObject) getModel().getValue("booktype");
		if (bookType == null) {
			return false;
		}
		long bookTypeId = bookType.getLong("id");
		QFilter fdesc = new QFilter("voucherentity.edescription", "=", desc);
		QFilter forgId = new QFilter("org", "=", Long.valueOf(orgId));
		QFilter fbookTypeId = new QFilter("bookstype", "=", Long.valueOf(bookTypeId));
		QFilter fapplytype = new QFilter("applytype", "=", "0");
		QFilter enable = new QFilter("enable", "=", Boolean.valueOf(true));

		DynamicObject template = QueryServiceHelper.queryOne("gl_templatevoucher", "id",
				new QFilter[] { forgId, fbookTypeId, fdesc, fapplytype, enable });
		if (null != template) {
			getPageCache().put("templateId", template.getString("id"));
			return true;
		}

		return false;
	}


	/**
	 * Setting cancel stops the whole delete, but the loop goes on so every selected row is still
	 * checked and reported.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		if (e.getEntryProp().getName().equals("entries")) {
			boolean localSet = Boolean.parseBoolean((String) getPageCache().get("localSet"));
			int[] index = e.getRowIndexs();
			IDataModel m = getModel();

			boolean isAllowDel = SystemParamHelper.getBooleanParam("allowdelentry",
					(Long) m.getValue("org_id"), true);
			IPageCache pageCache = getPageCache();
			String jsonIdset = pageCache.get("isReciprocal_cache");
			Set<Long> ierec = new HashSet();
			if (jsonIdset != null) {
				ierec = (Set) SerializationUtils.fromJsonString(jsonIdset, Set.class);
			}
			for (int i : index) {
				VoucherEditNoticeUtils.befroeDeleteRowValidatorByNotice(getView(), e, i, getCacheManager());

				String status = (String) getModel().getValue("billstatus");
				Object val = m.getValue("entries.id", i);
				// A row with no entry id cancels the delete.
				if (val == null) {
					e.setCancel(true);
					continue;
				}
				long entryId = ((Long) val).longValue();

				// Reconciled rows can only be deleted while the status is not "B".
				if (("B".equals(status)) && (ierec != null) && (ierec.contains(Long.valueOf(entryId)))) {
					getView().showErrorNotification(String.format(ResManager.loadKDString(
							"第%s行分录已核销，不允许删除", "VoucherEdit_36",
							"fi-gl-formplugin", new Object[0]), new Object[] { Integer.valueOf(i + 1) }));

					e.setCancel(true);
				}
				else if ((!isAllowDel) && (((Boolean) m.getValue("isdap", i)).booleanValue())) {
					getView().showErrorNotification(ResManager.loadKDString("机制凭证生成的分录行不允许删除",
							"VoucherEdit_31", "fi-gl-formplugin", new Object[0]));

					e.setCancel(true);
				}
				else {
					if (null != m.getValue("account", i)) {
						DynamicObject account = (DynamicObject) m.getValue("account", i);
						int cashCount = Integer
								.parseInt((String) getPageCache().get("cashAcctCount"));
						int plCount = Integer
								.parseInt((String) getPageCache().get("plAcctCount"));
						int nCAshNPLCount = Integer
								.parseInt((String) getPageCache().get("notCashNotPLCount"));
						// Budget-type accounts do not affect the cash/P&L counts.
						if (!AccountType.isBudgetType(account.getLong("accounttype_id")))
						{
							// Removing this row leaves no cash/profit-and-loss pairing, so the cash flow info is cleared
							if (((!localSet) && (GLUtil.isCashAcct(account)) && (cashCount == 1))
									|| ((nCAshNPLCount == 1) && (!GLUtil.isCashAcct(account))
											&& (!GLUtil.isPLAcct(account)) && ((plCount == 0) || (cashCount == 0)))
									|| ((cashCount == 1) && (GLUtil.isCashAcct(account))
											&& ((plCount == 0) || (nCAshNPLCount == 0)))
									|| ((plCount == 1) && (GLUtil.isPLAcct(account))
											&& ((cashCount == 0) || (nCAshNPLCount == 0))))
							{
								hideCashFlow(true, true, i);

								// clearAcctReferInfo works on the current row, so each row is made
								// current and the original current row is restored afterwards.
								int curIndex = m.getEntryCurrentRowIndex("entries");
								for (int j = 0; j < m.getEntryRowCount("entries"); j++) {
									if (null != m.getValue("account", j)) {
										m.setEntryCurrentRowIndex("entries", j);
										clearAcctReferInfo(m, j);
									}
								}
								m.setEntryCurrentRowIndex("entries", curIndex);
							}
						}
						ChangeData acct = new ChangeData(i, m.getDataEntity(), m.getValue("account", i), null);
						collectTotalAmt(new ChangeData[] { acct });
					}
					if ((m.getValue("account", i) != null) && ((((BigDecimal) m.getValue("creditlocal", i))
							.compareTo(BigDecimal.ZERO) != 0) || (((BigDecimal) m.getValue("debitlocal", i))
									.compareTo(BigDecimal.ZERO) != 0))) {
						// Only one side is normally non-zero, so the sum of debit and credit is
						// the amount taken off the account balance.
						String dc = ((BigDecimal) m.getValue("debitlocal", i)).compareTo(BigDecimal.ZERO) != 0 ? "debit"
								: "credit";
						subAcctBalance(m, i, dc,
								((BigDecimal) m.getValue("debitlocal", i))
										.add((BigDecimal) m.getValue("creditlocal", i)));
					}

					getAspectPluginProxy()
							.fireOnDelete(new DeleteRowEventArgs(getVoucherEditView(),
									getModel().getEntryRowEntity("entries", i), i));
				}
			}
			clearPresetCashInfo(index);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		if (e.getEntryProp().getName().equals("entries")) {
			EntryGrid eg = (EntryGrid) getControl("entries");

			// After a delete, the first selected row is re-clicked to refresh its panel. When no
			// row is selected, the balance labels are blanked.
			int[] rows = eg.getSelectRows();
			if (rows.length != 0) {
				if (getModel().getValue("account", rows[0]) != null) {
					eg.entryRowClick(rows[0]);
				}
			} else {
				setLabelText("curlab", "");
				setLabelText("curbal", "");
			}
			caclSumDebitLocalAmt();
		}
	}


	/**
	 * Fills the main and supplementary cash flow items from the preset rules. Nothing happens with
	 * localSet on, while copying a line, when neither panel is shown, or when this row, account,
	 * side and assist group were already preset.
	 */
	private void presetCashFlowItem(IDataModel m, int index, String amtfield) {
		IPageCache cache = getPageCache();
		boolean localSet = Boolean.parseBoolean((String) cache.get("localSet"));
		if ((localSet) || (!CashFlowItemHelper.permitDesignCashflow(m)))
			return;
		if (null != cache.get("copyline"))
			return;

		if ((cache.get("isShowMain") == null) && (cache.get("isShowSupp") == null)) {
			return;
		}
		DynamicObject acctObj = (DynamicObject) m.getValue("account", index);
		if (null == acctObj) {
			return;
		}
		long assgrpId = ((Long) m.getValue("assgrp_id", index)).longValue();
		if (!firstPreset(String.valueOf(index), acctObj.getLong("id"), amtfield, assgrpId)) {
			return;
		}
		DynamicObject account = (DynamicObject) m.getValue("account", index);
		if ((account == null) || (AccountType.isBudgetType(account.getLong("accounttype_id")))) {
			return;
		}
		List<PresetCashFlowItemParam> list = new ArrayList(2);
		PresetCashFlowItemParam param = new PresetCashFlowItemParam();
		param.setAcctLongnumber(account.getString("longnumber"));
		param.setAssgrp(assgrpId);
		// Direction "1" means debit and "-1" means credit. Item type "1" is requested for the main
		// item and "3" for the supplementary item.
		String dc = amtfield.equals("debitlocal") ? "1" : "-1";
		param.setDc(dc);
		param.setItemType("1");
		param.setAcctId(account.getLong("id"));
		list.add(param);
		PresetCashFlowItemParam param2 = new PresetCashFlowItemParam();
		param2.setAcctLongnumber(account.getString("longnumber"));
		param2.setAssgrp(assgrpId);
		param2.setDc(dc);
		param2.setItemType("3");
		param2.setAcctId(account.getLong("id"));
		list.add(param2);
		Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list,
				((DynamicObject) m.getValue("org")).getLong("id"), account.getLong("accounttable_id"));
		if (itemIds.size() != 0) {
			int selIndex = m.getEntryCurrentRowIndex("entries");
			Long mainItem = (Long) itemIds.get(param);
			Long supItem = (Long) itemIds.get(param2);
			if (cache.get("isShowMain") != null) {
				if ((mainItem != null) && (mainItem.longValue() != 0L)) {
					// The current row is set through the panel fields. Other rows get the item and
					// amount written directly.
					if (selIndex == index) {
						m.setValue("maincf", mainItem);
					} else {
						m.setValue("maincfitem", mainItem, index);
						DynamicObject maincf = (DynamicObject) m.getValue("maincfitem", index);
						BigDecimal cof = BigDecimal.ONE;
						if ("o".equals(maincf.getString("direction")))
							cof = cof.negate();
						// Main amount is (credit minus debit) times the direction factor. For
						// example, debit 500 with an inflow item gives -500.
						BigDecimal maincfamt = ((BigDecimal) m.getValue("creditlocal", index))
								.subtract((BigDecimal) m.getValue("debitlocal", index)).multiply(cof);
						m.setValue("maincfamount", maincfamt, index);
					}
				}
				// When the main panel is shown, a supplementary item is only preset on a row that
				// already has a main item.
				if ((m.getValue("maincf", index) != null) && (cache.get("isShowSupp") != null) && (supItem != null)
						&& (supItem.longValue() != 0L)) {
					if (selIndex == index) {
						m.setValue("suppcf", supItem);
					} else {
						m.setValue("suppcfitem", supItem, index);
						// Supplementary amount is debit minus credit, so debit 500 gives 500.
						BigDecimal suppamt = ((BigDecimal) m.getValue("debitlocal", index))
								.subtract((BigDecimal) m.getValue("creditlocal", index));
						m.setValue("suppcfamount", suppamt, index);
					}
				}
			} else if (cache.get("isShowSupp") != null) {
				if ((supItem != null) && (supItem.longValue() != 0L)) {
					if (selIndex == index) {
						m.setValue("suppcf", supItem);
					} else {
						m.setValue("suppcfitem", supItem, index);
						BigDecimal suppamt = ((BigDecimal) m.getValue("debitlocal", index))
								.subtract((BigDecimal) m.getValue("creditlocal", index));
						m.setValue("suppcfamount", suppamt, index);
					}
				}
			}
		}
		// The combination is recorded even when no item was found, so it is not looked up again.
		cachePresetInfo(String.valueOf(index), account.getLong("id"), amtfield, assgrpId);
	}
}
