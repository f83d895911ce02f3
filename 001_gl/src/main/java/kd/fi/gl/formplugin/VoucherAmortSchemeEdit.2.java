package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.stream.IntStream;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.util.QFBuilder;

/**
 * Bill form plugin for voucher amortization schemes; each field change keeps amounts, periods and
 * entry rows consistent with one another.
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {
	/**
	 * While false, every property change is ignored.
	 */
	private boolean isDataChanged=true;
	private static final Log logger = LogFactory.getLog(VoucherAmortSchemeEdit.class);

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!isDataChanged) {
			return;
		}
		super.propertyChanged(e);
		IDataModel m = getModel();
		// Only the first change in the set is handled; its row index addresses the entry fields
		// below.
		ChangeData changData = e.getChangeSet()[0];
		String key = e.getProperty().getName();
		int rowIndex = changData.getRowIndex();
		String amortStyleVal =(String) getModel().getValue("amortstyle");
		boolean isCustomAmortStyle = AmortStyle.isCustome(amortStyleVal);
		switch (key) {
			case "org":
				DynamicObject newValue = (DynamicObject) changData.getNewValue();
				if (newValue != null) {
					long orgId = newValue.getLong("id");
					setDefaultValue(orgId);
				}
				break;
			// 修改待摊原币时按汇率重算本位币金额,校验不通过则回滚
			case "planamount":
				logger.info("TARGET_ORI in: ");
				BigDecimal newVal = (BigDecimal) changData.getNewValue();
				BigDecimal oldVal = (BigDecimal) changData.getOldValue();
				BigDecimal oldLocAmt = (BigDecimal) m.getValue("targetlocal", rowIndex);
				BigDecimal rate = (BigDecimal) m.getValue("rate", rowIndex);
				// Rounded half-up to the scale already held by targetlocal, e.g. 123.45 × 6.5 =
				// 802.425 becomes 802.43 at scale 2.
				BigDecimal newLocAmt = newVal.multiply(rate).setScale(oldLocAmt.scale(), RoundingMode.HALF_UP);
				// The tentative local amount is written in init mode so the validity check can
				// read it without triggering the targetlocal handler.
				m.beginInit();
				m.setValue("targetlocal", newLocAmt, rowIndex);
				m.endInit();
				if (!checkTargetAmountValidity(isCustomAmortStyle)) {
					initModelValue("targetlocal", oldLocAmt, rowIndex);
					initModelValue("planamount", oldVal, rowIndex);
					getView().showTipNotification(ResManager.loadKDString("待摊金额不能小于已摊销金额。",
							"VoucherAmortSchemeEdit_37", "fi-gl-formplugin"));
					break;
				}
				// The old value is restored silently so the evented update below sees the real old
				// value and adjusts totalamount by the true difference.
				m.beginInit();
				m.setValue("targetlocal", oldLocAmt, rowIndex);
				m.endInit();
				changeTargetLocalByTargetAmount(newVal, rowIndex);
				break;

			case "targetcurrency":
				DynamicObject newVal2 = (DynamicObject) changData.getNewValue();
				DynamicObject oldVal2 = (DynamicObject) changData.getOldValue();
				// A cleared currency is treated as id 0.
				long newId = newVal2 == null ? 0 : newVal2.getLong("id");
				long oldId = oldVal2 == null ? 0 : oldVal2.getLong("id");
				setRate(rowIndex);
				changeTargetAmountByTargetCurrency(oldId, newId, rowIndex);
				plantype(rowIndex, true);
				setCCurrency();
				updateCustomPoliciesView();
				break;
			case "destcurrency":
				changeDestAmountByCurrencyOrRaio(rowIndex);
				break;
			// 本位币金额变更时,同步更新摊销合计
			case "targetlocal":
				BigDecimal newVal3 = (BigDecimal) changData.getNewValue();
				BigDecimal oldVal3 = (BigDecimal) changData.getOldValue();
				newVal3 = newVal3 == null ? (BigDecimal.ZERO) : newVal3;
				oldVal3 = oldVal3 == null ? (BigDecimal.ZERO) : oldVal3;
				IDataModel model = getModel();
				BigDecimal total = (BigDecimal) model.getValue("totalamount");
				total = total == null ? (BigDecimal.ZERO) : total;
				// The total is adjusted by the row's delta rather than summed again, e.g. total
				// 1000 with a row going from 300 to 450 gives 1150.
				model.setValue("totalamount", newVal3.subtract(oldVal3).add(total));
				break;

			case "destratio":
				policiesRatioChange(changData, "destratio", "destaccounts");
				changeDestAmountByCurrencyOrRaio(rowIndex);
				break;
			// 摊销总金额变更时,重算每期及当期摊销金额和摊销比例
			case "totalamount":
				changePeriodAmortAmount();
				setCurAmortAmount();
				averPoliciesRatio();
				break;
			// 改变摊销期数
			case "planperiod":
				BigDecimal newVal4 = (BigDecimal) changData.getNewValue();
				if (newVal4 == null) break;
				int intValue = newVal4.intValue();
				BigDecimal intNewVal = new BigDecimal(intValue);
				// intValue truncates, so 2.7 becomes 2; setting it re-enters this case with a
				// whole number, which then recomputes the amounts.
				if (!"3".equals(amortStyleVal) && (newVal4.compareTo(intNewVal) != 0)) { // 摊销方式不为"3"时期数取整
					getModel().setValue("planperiod", intValue);
				} else {
					changePeriodAmortAmount();
					setCurAmortAmount();
				}
				if (AmortStyle.isCustome(amortStyleVal)) {
					customAmortHandle();
				}
				break;
			// 修改每期摊销金额，不能超过剩余的摊销金额
			case "periodamortamount":
				putDestTypeCash(null);
				changeDestAmountByPeriodAmount();
				IDataModel model5 = getModel();
				if ("2".equals(amortStyleVal)) {
					BigDecimal total2 = (BigDecimal) model5.getValue("totalamount");
					total2 = total2 != null ? total2 : (BigDecimal.ZERO);
					BigDecimal amortAmountVal = (BigDecimal) model5.getValue("amortamount");
					amortAmountVal = amortAmountVal != null ? amortAmountVal : (BigDecimal.ZERO);
					BigDecimal unAmortAmountVal = total2.subtract(amortAmountVal);
					BigDecimal newVal5 = (BigDecimal) changData.getNewValue();
					// A zero amount skips the check. Otherwise it may not exceed the remaining
					// amount in magnitude on the same sign: remaining 500 rejects 600, and
					// remaining -500 rejects -600.
					if (BigDecimal.ZERO.compareTo(newVal5) != 0) {
						if ((unAmortAmountVal.compareTo(BigDecimal.ZERO) > 0 && unAmortAmountVal.compareTo(newVal5)<0)
								|| (unAmortAmountVal.compareTo(BigDecimal.ZERO) < 0 && unAmortAmountVal.compareTo(newVal5)>0)) {
							getView().showTipNotification(
									ResManager.loadKDString("每期摊销金额不能超过剩余的摊销金额", "VoucherAmortSchemeEdit_2",
											"fi-gl-formplugin"), 6000);
							// Setting zero re-enters this case, where zero passes.
							model5.setValue("periodamortamount", BigDecimal.ZERO);
						}
					}

				}
				break;
			case "targetaccount":
				setRowIdByChangAccount("targetaccounts");
				DynamicObject newValue2 = (DynamicObject) changData.getNewValue();
				DynamicObject oldValue = (DynamicObject) changData.getOldValue();
				if (newValue2 == null) {
					visibleAssgrp("targetaccounts");
					break;
				}
				long acctId = newValue2.getLong("id");
				// An account already used on another row is reverted to the previous value.
				if (isContainAcct(acctId, rowIndex, "targetaccounts", "targetaccount")) {
					getModel().setValue("targetaccount", oldValue, rowIndex);
					break;
				}
				visibleAssgrp("targetaccounts");
				initCurrency(e, "targetaccounts");
				changedAcctClearAssist(rowIndex,"targetassgrp", "targetrowid");
				getModel().setValue("plantype", "0", rowIndex);
				break;
			case "destaccount":
				setRowIdByChangAccount("destaccounts");
				DynamicObject newValue3 = (DynamicObject) changData.getNewValue();
				oldValue = (DynamicObject) changData.getOldValue();
				if (newValue3 == null) {
					break;
				}
				acctId = newValue3.getLong("id");
				if (isContainAcct(acctId, rowIndex, "destaccounts", "destaccount")) {
					getModel().setValue("destaccount", oldValue, rowIndex);
					break;
				}
				visibleAssgrp("destaccounts");
				initCurrency(e, "destaccounts");
				changedAcctClearAssist(rowIndex,"destassgrp","destrowid");
				break;
			case "destamount":
				destAmountChange(changData);
				break;
			case "amortstyle":
				String newVal5 = changData.getNewValue().toString();
				String oldVal5 = changData.getOldValue().toString();
				if (AmortStyle.CUSTOME.getValue().equals(newVal5)) {
					customAmortHandle();
				} else if (AmortStyle.CUSTOME.getValue().equals(oldVal5)) {
					m.deleteEntryData("custompolicies");
				}
				String status = (String) getModel().getValue("status");
				// Leaving date style is rolled back while status equals the FIXED style value.
				if (AmortStyle.DATE.getValue().equals(oldVal5) && AmortStyle.FIXED.getValue().equals(status)) {
					rollBackValue("amortstyle", oldVal5, ResManager.loadKDString("按日期摊销，完全摊销之前不允许修改摊销方式。",
							"VoucherAmortSchemeEdit_3", "fi-gl-formplugin"));
					break;
				}
				if (AmortStyle.DATE.getValue().equals(newVal5)) {
					setDateRangeFilter(true);
					dateRangeChangeEvent(AmortStyle.DATE.getValue(), changData);
					changePeriodAmortAmount();
					setCurAmortAmount();
					break;
				}
				// 期数为小数时取整,否则重算每期摊销金额
				BigDecimal periodDecimalVal = (BigDecimal) getModel().getValue("planperiod");
				int intValue2 = periodDecimalVal.intValue();
				BigDecimal intNewVal2 = new BigDecimal(intValue2);
				// Fractional periods are truncated; setting planperiod re-enters its own case,
				// which recomputes the amounts.
				if (periodDecimalVal.compareTo(intNewVal2) == 0) {
					changePeriodAmortAmount();
					break;
				}
				getModel().setValue("planperiod", intNewVal2);
				break;

			case "startperiod":
				setDateRangeFilter(true);
				if (AmortStyle.isCustome(amortStyleVal)) {
					amendCustomAmort();
					break;
				}
				break;
			case "begindate":
				dateRangeChangeEvent("begindate", changData);
				break;
			case "enddate":
				dateRangeChangeEvent("enddate", changData);
				break;
			case "curamortamount":
				changeDestAmountByCurPeriodAmount();
				break;

			case "plantype":
				plantype(rowIndex, true);
				break;
			case "rate": // 修改汇率，触发修改本位币金额
				// 原币固定时才允许修改汇率
				if (!PlanType.FIXED.getValue().equals(m.getValue("plantype", rowIndex))) break;

				model = getModel();
				BigDecimal newRate = (BigDecimal) changData.getNewValue();
				BigDecimal oldRate = (BigDecimal) changData.getOldValue();
				oldLocAmt = (BigDecimal) model.getValue("targetlocal", rowIndex);
				// Same pattern as planamount: test the new local amount silently, restore it, then
				// set it with events so totalamount follows. No rounding is applied here.
				model.beginInit();
				BigDecimal targetAmountVal = (BigDecimal) model.getValue("planamount", rowIndex);
				model.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);
				boolean isCorrectAmt = checkTargetAmountValidity(isCustomAmortStyle);
				if (!isCorrectAmt) {
					model.setValue("rate", oldRate, rowIndex);
					model.setValue("targetlocal", oldLocAmt, rowIndex);
					model.endInit();
					getView().updateView("rate", rowIndex);
					getView().updateView("targetlocal", rowIndex);
					getView().showTipNotification(
							ResManager.loadKDString("每期摊销金额不能超过剩余的摊销金额", "VoucherAmortSchemeEdit_2",
									"fi-gl-formplugin"),6000);
					break;
				}
				model.setValue("targetlocal", oldLocAmt, rowIndex);
				model.endInit();
				model.setValue("targetlocal", targetAmountVal.multiply(newRate), rowIndex);
				break;
			case "plandirection":
				logger.info("PLAN_DIRECTION in:");
				// Directions are set without change events; the evented negation of planamount
				// below then drives the dependent amounts.
				updateWithoutPropertyChanged(() -> {
					IntStream.range(0, getModel().getEntryEntity("targetaccounts").size()).forEach(index -> {
						getModel().setValue("plandirection", changData.getNewValue(), index);
					});
				});
				IntStream.range(0, getModel().getEntryEntity("targetaccounts").size()).forEach(index -> {
					getModel().setValue("planamount",
							((BigDecimal) getModel().getValue("planamount", index)).negate(), index);
				});
				// 方向变更后重新控制汇率和待摊原币的可编辑状态
				enableTargetOriAndRate();
				getView().updateView("targetaccounts");
				getView().updateView("detailentry");
				break;
			case "destdirection":
				BigDecimal destamount = (BigDecimal) getModel()
						.getValue("destamount", rowIndex);
				BigDecimal destlocal = (BigDecimal) getModel()
						.getValue("destlocal", rowIndex);
				// Reversing direction flips the sign of this row's amounts; the other rows are
				// then given the new direction.
				destamount = destamount.multiply(new BigDecimal(-1));
				destlocal = destlocal.multiply(new BigDecimal(-1));
				getModel().setValue("destamount", destamount, rowIndex);
				getModel().setValue("destlocal", destlocal, rowIndex);
				DynamicObjectCollection destColl = getModel().getEntryEntity("destaccounts");
				for (int i = 0; i < destColl.size(); i++) {
					if (i == rowIndex) continue;
					if (!getModel().getValue("destaccounts", i).equals(changData.getNewValue())) {
						getModel().setValue("destdirection", changData.getNewValue(), i);
					}
				}
				break;
			case "destassgrp":
				// An emptied assist group removes that row's assist data.
				if(changData.getNewValue().equals("")){
					deleteAssgrp("destaccounts",new int[]{rowIndex});
				}
				break;
			case "targetassgrp":
				if(changData.getNewValue().equals("")){
					deleteAssgrp("targetaccounts",new int[]{rowIndex});
				}
				PlanType type = getPlanType(rowIndex);
				// The second argument is false only for rows whose plan type is FIXED.
				plantype(rowIndex, type != PlanType.FIXED);
				break;
		}
	}

	// 仅原币固定时允许修改汇率和待摊原币
	private void enableTargetOriAndRate() {
		// Rate and planamount are editable only on rows whose plan type is FIXED.
		for(int i = 0; i< getModel().getEntryEntity("targetaccounts").size();i++){
			PlanType value = getPlanType(i);
			boolean isEnable =false;
			switch (value) {
				case FIXED:  // 原币固定时允许修改汇率
					isEnable = true;
					break;
				default:
					break;
			}
			getView().setEnable(isEnable, i, new String[] { "rate" });
			getView().setEnable(isEnable, i,  new String[]{"planamount"});
		}
	}

	/**
	 * Amortization already done must not exceed the target total on the same sign, e.g. total 1000
	 * allows done 300 but not 1200. Custom style compares the original-currency camount of rows
	 * that have generated vouchers against the summed planamount. Other styles compare amortamount
	 * against the summed targetlocal.
	 */
	private boolean checkTargetAmountValidity(boolean isCustomStyle) {
		BigDecimal oriAmtAmortDone = BigDecimal.ZERO;
		BigDecimal localAmtAmortDone = BigDecimal.ZERO;
		BigDecimal amortInTotal = BigDecimal.ZERO;

		localAmtAmortDone = (BigDecimal) (getModel().getValue("amortamount"));
		// Find amount in origin if in "Custom" amort style
		if (isCustomStyle) {
			oriAmtAmortDone =
					getModel().getEntryEntity("custompolicies").stream().map(
									row -> "1".equals(row.getString("isgenvoucher")) ?
											row.getBigDecimal("camount") :
											BigDecimal.ZERO).reduce(BigDecimal::add)
							.orElse(BigDecimal.ZERO);
		}
		String fieldToCompare = isCustomStyle ? "planamount" : "targetlocal";

		// Sum the compared field over all target rows
		amortInTotal = (BigDecimal) getModel().getEntryEntity("targetaccounts").stream()
				.map(row -> row.getBigDecimal(fieldToCompare)).reduce(BigDecimal::add).orElse(
						BigDecimal.ZERO);

		// if either amortized amount above is zero, then it's valid
		if (oriAmtAmortDone.intValue() != 0 && localAmtAmortDone.intValue() != 0) {
			return isCustomStyle ?
					(oriAmtAmortDone.compareTo(BigDecimal.ZERO) > 0
							&& oriAmtAmortDone.compareTo(amortInTotal) <= 0) || (
							oriAmtAmortDone.compareTo(BigDecimal.ZERO) < 0
									&& oriAmtAmortDone.compareTo(amortInTotal) >= 0) :
					(localAmtAmortDone.compareTo(BigDecimal.ZERO) > 0
							&& localAmtAmortDone.compareTo(amortInTotal) <= 0) || (
							localAmtAmortDone.compareTo(BigDecimal.ZERO) < 0
									&& localAmtAmortDone.compareTo(amortInTotal) >= 0);
		}
		return true;
	}

	/**
	 * Resizes the custom policy rows to the remaining plus done periods, with each new row taking
	 * the next period id.
	 */
	private void customAmortHandle() {
		customAmortPreHandle();
		IDataModel model = getModel();
		// Fractional planperiod is truncated.
		int periodNumberOngoing = ((BigDecimal) model.getValue("planperiod")).intValue();
		int periodNumberDone = ((BigDecimal) model.getValue("amortperiod")).intValue();
		int periodNumberInTotal = periodNumberOngoing + periodNumberDone;
		int curPeriodNumber = model.getEntryRowCount("custompolicies");
		Long startperiod = (Long) model.getValue("startperiod_id");
		Long orgId = (Long) model.getValue("org_id");
		Long bookTypeId = (Long) model.getValue("accountbooks_id");
		QFBuilder qfBuilder = new QFBuilder();
		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		// Adjustment periods are excluded, and periods are taken in id order from the start
		// period, up to the total count.
		qfBuilder.add("periodtype", "=", accountBookInfo.getPeriodTypeId()).add("id", ">=", startperiod)
				.add("isadjustperiod", "=", "0");
		DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id", qfBuilder.toArray(),
				"id", periodNumberInTotal);
		// With too few periods the rows are left as they are, but the amounts zeroed by the
		// pre-handling stay zero.
		if (periodColl.size() < periodNumberInTotal) {
			getView().showTipNotification(ResManager.loadKDString("待摊期间数小于当期之后可用的期间数，请维护足够的期间。",
					"VoucherAmortSchemeEdit_38", "fi-gl-formplugin"));
			return;
		}
		model.beginInit();
		// Rows are added only when fewer rows exist than periods, e.g. 4 rows and 6 periods adds
		// rows 4 and 5.
		IntStream.range(curPeriodNumber, periodNumberInTotal).forEach(indexToInsert -> {
			model.insertEntryRow("custompolicies", indexToInsert);
			model.setValue("cperiod", ((DynamicObject) periodColl.get(indexToInsert)).getLong("id"), indexToInsert);
		});

		// This range is empty unless more rows exist than periods, e.g. 8 rows and 6 periods
		// removes rows 6 and 7.
		int[] rowIndexToRemove = IntStream.range(periodNumberInTotal, curPeriodNumber).toArray();
		model.deleteEntryRows("custompolicies", rowIndexToRemove);
		model.endInit();
		getView().updateView("custompolicies");
	}

	/**
	 * Rows whose desttype is "2" keep their amounts. Every other row is zeroed and set to type 1,
	 * and the period and current amounts are cleared.
	 */
	private void customAmortPreHandle() {
		IDataModel model = getModel();
		DynamicObjectCollection destaccounts = model.getEntryEntity("destaccounts");
		//类型不为2的分录清零金额并将类型置为1
		destaccounts.forEach((v) -> {
			if("2".equals(v.getString("desttype"))){return;}
			v.set("destamount", BigDecimal.ZERO);
			v.set("destlocal", BigDecimal.ZERO);
			v.set("desttype", 1);
		});
		getView().updateView("destaccounts");
		model.setValue("periodamortamount",BigDecimal.ZERO);
		getView().updateView("periodamortamount");
		model.setValue("curamortamount",BigDecimal.ZERO);
		getView().updateView("curamortamount");
	}
	
}
