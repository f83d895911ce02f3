package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Edit plugin for a voucher. The cash-flow panels use page-cache counters: cashAcctCount,
 * plAcctCount and notCashNotPLCount. dealCFTotal fills them, and the panel logic treats a missing
 * counter as zero.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener {
	
	private final VoucherEditRateManager rateManager = new VoucherEditRateManager(); // 汇率管理器
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The "yes_submit" flag is put before invokeOperation, so it is already in the cache when
		// the submit operation runs again.
		if ("submit".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				getPageCache().put("yes_submit", "yes");
                getView().invokeOperation("submit");
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("提交失败！", "VoucherEdit_40", "fi-gl-formplugin", new Object[0]));
			}
		} else if ("importFromTemplate".equals(callBackId)
				&& MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			// A "templateId" entry must be cached before this confirm is shown. Long.parseLong
			// throws NumberFormatException on null or non-numeric text.
			String templateId = this.getPageCache().get("templateId");
			addTemplate(Long.parseLong(templateId));
			caclSumDebitLocalAmt();
			boolean updateEK = this.updateAccountVersion(getModel());
			// Entries are refreshed only when updateAccountVersion reports a change. The row click
			// on row 0 refreshes row-dependent panels and assumes at least one entry row exists.
			if (updateEK) {
				this.getView().updateView("entries");
				final EntryGrid eg = (EntryGrid)getControl("entries");
				entryRowClick(new RowClickEvent(eg, 0));
				eg.selectRows(0);
			}
		} else if ("changeRateByNewDate".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			rateManager.refreshRate(getVoucherEditView(), this);
		} else if ("generatebudget".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			execGenerateBudget();
		} else if ("syncFieldsByNewDate".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			VoucherEditDateChangedHelper.handleConfirmCallBack(this.getVoucherEditView(), this);
		}
	}
	

	/**
	 * An index of -1 means no current row, and every cash-flow field is hidden. Otherwise
	 * visibility depends on localSet, the account kind of the row and the cached counters.
	 */
	private void dealCashFlowPanel(int index) {
		if (index == -1) {
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			this.getView().setVisible(false, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			return;
		}
		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));
		IDataModel model = this.getModel();
		DynamicObject acct = (DynamicObject)this.getModel().getValue("account", index);
		Object sourceType = model.getValue("sourcetype");
		if (acct == null || "1".equals(sourceType)) {
			hideCashFlow(true, true, index);
		} else {
			// Budget accounts return before the final assist-group step, so mcfassgrp stays as
			// hideCashFlow left it.
			if (AccountType.isBudgetType(acct.getLong(GLField.id_("accounttype")))) {
				// 预算账户隐藏现金流量
				hideCashFlow(true, true, index);
				return;
			}
			String cashAcctCount = this.getPageCache().get("cashAcctCount");
			String nnAcctCount = this.getPageCache().get("notCashNotPLCount");
			String plAcctCount = this.getPageCache().get("plAcctCount");
			if (cashAcctCount != null && Integer.parseInt(cashAcctCount) != 0) {
				// When the voucher has cash rows, the panel is hidden on cash rows without
				// localSet. With localSet, it is hidden on rows that are neither cash nor PL.
				if (!localSet && GLUtil.isCashAcct(acct) || localSet && !GLUtil.isCashAcct(acct) && !GLUtil.isPLAcct(acct)) {
					hideCashFlow(true, true, index);
				} else {
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcfamt"});
					if (!localSet) {
						if (GLUtil.isPLAcct(acct)) {
							DynamicObject mainCF = (DynamicObject)this.getModel().getValue("maincfitem", index);
							// For a PL row, a main item marked isdealactivity leaves only the main
							// panel. Otherwise both panels show, and suppcf is enabled only once a
							// main item is chosen.
							if (mainCF != null && mainCF.getBoolean("isdealactivity")) {
								showCashFlow(true, false, index);
								hideCashFlow(false, true, index);
							} else {
								showCashFlow(true, true, index);
								this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[]{"suppcf"});
							}
						} else {
							DynamicObject mainCF = (DynamicObject)this.getModel().getValue("maincfitem", index);
							// For other rows the test is reversed: only an item not marked
							// isdealactivity leaves the main panel alone.
							if (mainCF != null && !mainCF.getBoolean("isdealactivity")) {
								showCashFlow(true, false, index);
								hideCashFlow(false, true, index);
							} else {
								showCashFlow(true, true, index);
								this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[]{"suppcf"});
							}
						}
					} else if (GLUtil.isPLAcct(acct)) {
						this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf"});
						showCashFlow(false, true, index);
						hideCashFlow(true, false, index);
					} else if ((plAcctCount == null || Integer.parseInt(plAcctCount) == 0)
							&& (nnAcctCount == null || Integer.parseInt(nnAcctCount) == 0)) {
						hideCashFlow(true, true, index);
					} else {
						DynamicObject mainCF = (DynamicObject)this.getModel().getValue("maincfitem", index);
						if (mainCF != null && !mainCF.getBoolean("isdealactivity")) {
							showCashFlow(true, false, index);
							hideCashFlow(false, true, index);
						} else {
							showCashFlow(true, true, index);
							this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[]{"suppcf"});
						}
					}
				}
			} else if (plAcctCount != null && Integer.parseInt(plAcctCount) != 0) {
				// With no cash rows but some PL rows, only the supplementary panel can appear.
				if (GLUtil.isPLAcct(acct) && !localSet || localSet
						&& (!GLUtil.isPLAcct(acct) || nnAcctCount == null || Integer.parseInt(nnAcctCount) == 0)) {
					hideCashFlow(true, true, index);
				} else {
					this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf"});
					showCashFlow(false, true, index);
					hideCashFlow(true, false, index);
				}
			} else if (this.getPageCache().get("adjustment") != null) {
				hideCashFlow(true, true, index);
				showCashFlow(false, true, index);
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf", "suppcfamt"});
			} else {
				hideCashFlow(true, true, index);
			}
		}
		
		// This runs after the branches above. Where hideCashFlow cleared "maincf", the assist
		// group is hidden as well.
		DynamicObject mainCF = (DynamicObject)model.getValue("maincf", index);
		Boolean isassist = this.checkIsassist(mainCF);
		this.getView().setVisible(isassist, new String[]{"mcfassgrp"});
	}

	private Boolean checkIsassist(DynamicObject mainCF) {
		return null != mainCF && mainCF.getBoolean("isassist");
	}

	/**
	 * "showCashFlow" is present only while showCashFlow copies row values into the panel fields.
	 */
	private boolean isIgnore() {
		return this.getPageCache().get("firstLoad") != null || this.getPageCache().get("showCashFlow") != null;
	}

	/**
	 * Without a book or cash-flow permission, all fields are hidden and neither the model nor the
	 * cache flags change. The index parameter is not used.
	 */
	private void hideCashFlow(boolean hideMain, boolean hideSupp, int index) {
		if (getModel().getValue("book") == null || !CashFlowItemHelper.permitDesignCashflow(getModel())) {
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused", "suppcf", "suppcfamt", "pltotal", "plunused"});
			return;
		}
		IDataModel model = this.getModel();
		// The resets are written in init mode, and updateView then pushes them to the client.
		// Amounts are reset to 0, not null.
		model.beginInit();
		if (hideMain) {
			this.getPageCache().remove("isShowMain");
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			model.setValue("maincf", null);
			model.setValue("mcfassgrp", null);
			model.setValue("maincfamt", Integer.valueOf(0));
		}
		if (hideSupp) {
			this.getPageCache().remove("isShowSupp");
			this.getView().setVisible(false, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			model.setValue("suppcf", null);
			model.setValue("suppcfamt", Integer.valueOf(0));
		}
		model.endInit();
		this.getView().updateView("maincf");
		this.getView().updateView("mcfassgrp");
		this.getView().updateView("maincfamt");
		this.getView().updateView("suppcf");
		this.getView().updateView("suppcfamt");
	}

	/**
	 *
	 * @param showMain 是否显示主要业务现金流量项目
	 * @param showSupp 是否显示补充资料现金流量项目
	 * @param index 当前行
	 */
	private void showCashFlow(boolean showMain, boolean showSupp, int index) {
		if (getModel().getValue("book") == null || !CashFlowItemHelper.permitDesignCashflow(getModel())) {
			this.getView().setVisible(false, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused", "suppcf", "suppcfamt", "pltotal", "plunused"});
			return;
		}
		IPageCache cache = this.getPageCache();
		// The flag marks the programmatic writes below. It is removed at the end, and the early
		// return above happens before it is put.
		cache.put("showCashFlow", "true");
		if (showMain)
			cache.put("isShowMain", "true");
		if (showSupp)
			cache.put("isShowSupp", "true");
		// 获取model对象
		IDataModel m = this.getModel();
		// 显示主要业务现金流量项目
		if (showMain) {
			this.getView().setVisible(true, new String[]{"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
			// 获取现金流量项目，设置现金流量值
			Object mainCfItem = m.getValue("maincfitem", index);
			// The main amount is editable only when the row has a main item.
			if (null == mainCfItem) {
				this.getView().setEnable(Boolean.FALSE, new String[]{"maincfamt"});
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[]{"maincfamt"});
			}

			m.beginInit();
			m.setValue("maincf", mainCfItem);
			m.setValue("mcfassgrp", m.getValue("maincfassgrp"), index);
			m.setValue("maincfamt", m.getValue("maincfamount", index));
			m.endInit();
			this.getView().updateView("maincf");
			this.getView().updateView("mcfassgrp");
			this.getView().updateView("maincfamt");
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[]{"maincfamt"});
		}

		// 显示补充资料现金流量项目
		if (showSupp) {
			// pltotal and plunused are shown, and the supplementary amount is editable, only when
			// the voucher has PL rows and no cash rows.
			boolean isOnlySupp = this.isOnlySupp();
			if (isOnlySupp) {
				this.getView().setVisible(true, new String[]{"suppcf", "suppcfamt", "pltotal", "plunused"});
			} else {
				this.getView().setVisible(true, new String[]{"suppcf", "suppcfamt"});
				this.getView().setVisible(false, new String[]{"pltotal", "plunused"});
			}
			if (isOnlySupp) {
				this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcfamt"});
			}

			// 获取现金流量项目，设置现金流量值
			m.beginInit();
			m.setValue("suppcf", m.getValue("suppcfitem", index));
			m.setValue("suppcfamt", m.getValue("suppcfamount", index));
			m.endInit();
			this.getView().updateView("suppcf");
			this.getView().updateView("suppcfamt");
		}
		cache.remove("showCashFlow");
	}

	private void saveCashFlow(String id, Object from, int index) {
		IDataModel m = this.getModel();
		m.setValue(id, from, index);
	}

	/**
	 * On a PL row the supplementary amount is debit minus credit, and newValue is ignored.
	 * Otherwise it follows the main item: an outflow ("o") of 100 gives -100. Nothing is written
	 * when there is no main item.
	 */
	private void updateSuppFromMain(BigDecimal newValue, int index) {
		IDataModel m = this.getModel();
		DynamicObject acct = (DynamicObject)m.getValue("account", index);
		if (GLUtil.isPLAcct(acct)) {
			BigDecimal amt = ((BigDecimal)m.getValue("debitlocal", index)).subtract((BigDecimal)m.getValue("creditlocal", index));
			m.setValue("suppcfamt", amt);
		} else {
			// 判断主要业务现金流量项目的方向(i-流入，o-流出）
			DynamicObject obj = (DynamicObject)m.getValue("maincf");
			if (obj != null) {
				BigDecimal amt;
				if ("o".equals(obj.getString("direction"))) {
					amt = newValue.negate();
				} else {
					amt = newValue;
				}
				m.setValue("suppcfamt", amt);
			}
		}
	}

	/**
	 * Handles a change of the main cash-flow item on row index. Clearing it also clears the
	 * supplementary item and disables it.
	 */
	private void updateMainCFRef(ChangeData[] data, int index) {
		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));
		IDataModel m = this.getModel();
		DynamicObject newV = (DynamicObject)data[0].getNewValue();
		DynamicObject oldV = (DynamicObject)data[0].getOldValue();
		if (newV == null) {
			m.setValue("maincfamt", null, index);
			showCashFlow(false, true, index);
			m.setValue("suppcf", null, index);
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf"});
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf", "maincfamt"});
			DynamicObject suppCF = (DynamicObject)m.getValue("suppcf");
			BigDecimal suppcfAmt = BigDecimal.ZERO;
			if (oldV == null) {
				// The first main item on a row gives amount = (credit - debit) x cof. For credit
				// 500 and debit 0, an inflow gives 500 and an outflow -500. localSet flips the
				// sign again.
				BigDecimal cof = BigDecimal.ONE;
				if ("o".equals(newV.getString("direction"))) {
					cof = cof.negate();
				}
				if (localSet) {
					cof = cof.negate();
				}
				BigDecimal crLoc = (BigDecimal)m.getValue("creditlocal", index);
				BigDecimal drLoc = (BigDecimal)m.getValue("debitlocal", index);
				BigDecimal maincfAmt = crLoc.subtract(drLoc).multiply(cof);
				DynamicObject acct = (DynamicObject)m.getValue("account", index);
				if (GLUtil.isPLAcct(acct)) {
					if (newV.getBoolean("isdealactivity")) {
						hideCashFlow(false, true, index);
					} else if (suppCF != null) {
						suppcfAmt = drLoc.subtract(crLoc);
					}
				} else if (!GLUtil.isCashAcct(acct) || localSet) {
					if (!newV.getBoolean("isdealactivity")) {
						hideCashFlow(false, true, index);
					} else if (suppCF != null) {
						suppcfAmt = crLoc.add(drLoc);
					}
				}
				m.setValue("maincfamt", maincfAmt);
				// A zero result leaves the current supplementary amount unchanged.
				if (suppcfAmt.signum() != 0)
					m.setValue("suppcfamt", suppcfAmt);
			} else {
				// A change of direction keeps cashunused in step with dealCFTotal, which subtracts
				// outflows. For example, switching a 100 outflow to an inflow lowers cashunused by
				// 200.
				if (!oldV.getString("direction").equals(newV.getString("direction"))) {
					BigDecimal oldMainCFAmt = (BigDecimal)m.getValue("maincfamt");
					if ("i".equals(newV.getString("direction"))) {
						oldMainCFAmt = oldMainCFAmt.negate();
					}
					BigDecimal oldUsed = (BigDecimal)m.getValue("cashunused");
					oldUsed = oldUsed.add(BigDecimal.valueOf(2L).multiply(oldMainCFAmt));
					m.setValue("cashunused", oldUsed);
					m.setValue("maincfamt", ((BigDecimal)m.getValue("maincfamt")).negate());
				}
				DynamicObject acct = (DynamicObject)m.getValue("account", index);
				if (GLUtil.isPLAcct(acct)) {
					if (newV.getBoolean("isdealactivity")) {
						m.setValue("suppcf", null, index);
						hideCashFlow(false, true, index);
					} else {
						showCashFlow(false, true, index);
					}
				} else if (!GLUtil.isCashAcct(acct) || localSet) {
					if (!newV.getBoolean("isdealactivity")) {
						m.setValue("suppcf", null, index);
						hideCashFlow(false, true, index);
					} else {
						showCashFlow(false, true, index);
					}
				}
			}
		}

		// 更新辅助核算
		Boolean isassist = this.checkIsassist(newV);
		this.getView().setVisible(isassist, new String[]{"mcfassgrp"});
		this.getModel().setValue("mcfassgrp", null);
	}

	/**
	 * True only when the voucher has PL rows and no cash rows. Missing counters count as zero.
	 */
	private boolean isOnlySupp() {
		String cashAcctCount = (String)this.getPageCache().get("cashAcctCount");
		String plAcctCount = (String)this.getPageCache().get("plAcctCount");
		return (cashAcctCount == null || Integer.parseInt(cashAcctCount) == 0)
				&& plAcctCount != null
				&& Integer.parseInt(plAcctCount) != 0;
	}

	/**
	 * Clearing the item sets the amount to 0. On a first pick, the amount comes from the main
	 * amount when a main item exists and the voucher is not only-supplementary. Otherwise it is
	 * the credit, or minus the debit when the credit is zero, and localSet flips it. For example,
	 * debit 300 and credit 0 give -300.
	 */
	private void updateSuppCFRef(ChangeData[] data, int index) {
		IDataModel m = this.getModel();

		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));

		if (data[0].getNewValue() == null) {
			m.setValue("suppcfamt", Integer.valueOf(0), index);
		} else if (data[0].getOldValue() == null) {
			if (!this.isOnlySupp() && m.getValue("maincf") != null) {
				BigDecimal resultAmt = (BigDecimal)m.getValue("maincfamt");
				updateSuppFromMain(resultAmt, index);
			} else {
				BigDecimal resultAmt = (BigDecimal)m.getValue("creditlocal", index);
				// compareTo ignores scale, so 0.00 counts as zero.
				if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
					resultAmt = ((BigDecimal)m.getValue("debitlocal", index)).negate();
				}

				if (localSet) {
					resultAmt = resultAmt.negate();
				}

				this.getModel().setValue("suppcfamt", resultAmt);
			}
		} else {
			// A later change ignores isOnlySupp and uses the main amount whenever a main item
			// exists.
			if (m.getValue("maincf") != null) {
				BigDecimal resultAmt = (BigDecimal)m.getValue("maincfamt");
				updateSuppFromMain(resultAmt, index);
			} else {
				BigDecimal resultAmt = (BigDecimal)m.getValue("creditlocal", index);
				if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
					resultAmt = ((BigDecimal)m.getValue("debitlocal", index)).negate();
				}

				if (localSet) {
					resultAmt = resultAmt.negate();
				}

				this.getModel().setValue("suppcfamt", resultAmt);
			}
		}
	}
	
	/**
	 * 现金流合计
	 */
	private void dealCFTotal() {
		boolean localSet = Boolean.parseBoolean(this.getPageCache().get("localSet"));
		String cashAcctCount = (String)this.getPageCache().get("cashAcctCount");
		if (cashAcctCount == null) {
			IDataModel m = this.getModel();
			this.getPageCache().put("cashAcctCount", "0");
			this.getPageCache().put("plAcctCount", "0");
			this.getPageCache().put("notCashNotPLCount", "0");
			BigDecimal cashtotalamt = BigDecimal.ZERO;
			BigDecimal pltotalamt = BigDecimal.ZERO;
			BigDecimal cashtotalused = BigDecimal.ZERO;
			BigDecimal pltotalused = BigDecimal.ZERO;
			DynamicObjectCollection entries = m.getEntryEntity("entries");
			int cashCount = 0;
			int plCount = 0;
			int nnCount = 0;
			Map<Long, Boolean> plAcctMap = new HashMap<>();
			for (DynamicObject entry : entries) {
				DynamicObject acct = entry.getDynamicObject("account");
				// Rows without an account still add their main amount to the used total.
				if (acct == null) {
					DynamicObject mainCF = entry.getDynamicObject("maincfitem");
					if (mainCF != null) {
						BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
						if ("o".equals(mainCF.getString("direction"))) {
							cashtotalused = cashtotalused.subtract(mainCfamt);
						} else {
							cashtotalused = cashtotalused.add(mainCfamt);
						}
					}
				} else if (!AccountType.isBudgetType(acct.getLong("accounttype_id"))) {
					if (GLUtil.isCashAcct(acct)) {
						++cashCount;
						BigDecimal drLoc = entry.getBigDecimal("debitlocal");
						BigDecimal crLoc = entry.getBigDecimal("creditlocal");
						cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
						// Without localSet, a cash row adds only to the cash total. Its own items
						// are not summed and it is not counted as PL or other.
						if (!localSet) {
							continue;
						}
					}

					DynamicObject mainCF = entry.getDynamicObject("maincfitem");
					if (mainCF != null) {
						BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
						if ("o".equals(mainCF.getString("direction"))) {
							cashtotalused = cashtotalused.subtract(mainCfamt);
						} else {
							cashtotalused = cashtotalused.add(mainCfamt);
						}
					}

					BigDecimal suppCfamt = entry.getBigDecimal("suppcfamount");
					pltotalused = pltotalused.add(suppCfamt);
					boolean isPLAcct;
					// The PL result is cached per account id, because one account can appear on
					// many rows.
					if (plAcctMap.get(acct.getLong("id")) == null) {
						isPLAcct = GLUtil.isPLAcct(acct);
						plAcctMap.put(acct.getLong("id"), isPLAcct);
					} else {
						isPLAcct = plAcctMap.get(acct.getLong("id")).booleanValue();
					}

					if (isPLAcct) {
						++plCount;
						BigDecimal drLoc = entry.getBigDecimal("debitlocal");
						BigDecimal crLoc = entry.getBigDecimal("creditlocal");
						pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
					}

					if (!GLUtil.isCashAcct(acct) && !isPLAcct) {
						++nnCount;
					}
				}
			}

			this.getPageCache().put("cashAcctCount", String.valueOf(cashCount));
			this.getPageCache().put("plAcctCount", String.valueOf(plCount));
			this.getPageCache().put("notCashNotPLCount", String.valueOf(nnCount));
			m.setValue("cashtotal", cashtotalamt);
			// Unused is total minus used. For example, cash debit 1000 and credit 200 give a total
			// of 800. An inflow of 300 and an outflow of 100 then give 200 used and 600 unused.
			m.setValue("cashunused", cashtotalamt.subtract(cashtotalused));
			m.setValue("pltotal", pltotalamt);
			m.setValue("plunused", pltotalamt.subtract(pltotalused));
			// "adjustment" is only ever put here, never removed.
			if (cashCount == 0 && plCount == 0) {
				Iterator iterator = entries.iterator();

				while (iterator.hasNext()) {
					DynamicObject entry = (DynamicObject)iterator.next();
					DynamicObject suppcf = entry.getDynamicObject("suppcfitem");
					if (suppcf != null) {
						this.getPageCache().put("adjustment", "true");
						break;
					}
				}
			}
		}

	}
}
