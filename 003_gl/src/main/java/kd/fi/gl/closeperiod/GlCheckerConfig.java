/*
 * Supplies the general-ledger period-close checks. getCheckers builds a fresh list of all twelve
 * checker plugins in a fixed order, and getChecker creates one new checker for a check number. The
 * numbers accepted by getChecker differ from the class names, and an unknown number returns null,
 * so callers must handle that result.
 */
package kd.fi.gl.closeperiod;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.fi.gl.closeperiod.plugin.AcInitializeStatusChecker;
import kd.fi.gl.closeperiod.plugin.AcNoticeCheckStatusCloseChecker;
import kd.fi.gl.closeperiod.plugin.AccountTableExistsChecker;
import kd.fi.gl.closeperiod.plugin.BizSystemCloseChecker;
import kd.fi.gl.closeperiod.plugin.CfNoticeCheckStatusCloseChecker;
import kd.fi.gl.closeperiod.plugin.InitializeCashFlowCloseChecker;
import kd.fi.gl.closeperiod.plugin.InitializeStatusChecker;
import kd.fi.gl.closeperiod.plugin.PLAccountBalanceChecker;
import kd.fi.gl.closeperiod.plugin.StartPeriodExistsChecker;
import kd.fi.gl.closeperiod.plugin.VoucherAmortStatusChecker;
import kd.fi.gl.closeperiod.plugin.VoucherConsistentChecker;
import kd.fi.gl.closeperiod.plugin.VoucherPostChecker;

public class GlCheckerConfig {
	/**
	 * The initial capacity matches the twelve checkers added in getCheckers.
	 */
	private static int CHECKERS_SIZE = 12;

	private GlCheckerConfig() {
		throw new IllegalStateException("Utility class");
	}

	public static List<IClosePeriodCheckPlugin> getCheckers() {
		// Every call creates new checker instances, so each returned list has its own objects.
		List<IClosePeriodCheckPlugin> checkers = new ArrayList<>(CHECKERS_SIZE);
		checkers.add(new VoucherAmortStatusChecker());
		checkers.add(new PLAccountBalanceChecker());
		checkers.add(new BizSystemCloseChecker());
		checkers.add(new AcNoticeCheckStatusCloseChecker());
		checkers.add(new CfNoticeCheckStatusCloseChecker());
		checkers.add(new InitializeCashFlowCloseChecker());
		checkers.add(new InitializeStatusChecker());
		checkers.add(new VoucherPostChecker());
		checkers.add(new StartPeriodExistsChecker());
		checkers.add(new AccountTableExistsChecker());
		checkers.add(new VoucherConsistentChecker());
		checkers.add(new AcInitializeStatusChecker());
		return checkers;
	}

	public static IClosePeriodCheckPlugin getChecker(String number) {
		// Each case returns a new instance of a class also listed in getCheckers. A null number
		// makes the switch throw NullPointerException.
		switch (number) {
			case "VoucherAmortStatusCheck":
				return new VoucherAmortStatusChecker();
			case "PLAccountBalanceCheck":
				return new PLAccountBalanceChecker();
			case "BizSystemCloseCheck":
				return new BizSystemCloseChecker();
			case "AcNoticeStatusCheck":
				return new AcNoticeCheckStatusCloseChecker();
			case "CfNoticeStatusCheck":
				return new CfNoticeCheckStatusCloseChecker();
			case "CashFlowInitCheck":
				return new InitializeCashFlowCloseChecker();
			case "InitializeStatusCheck":
				return new InitializeStatusChecker();
			case "VoucherPostCheck":
				return new VoucherPostChecker();
			case "StartPeriodExistsCheck":
				return new StartPeriodExistsChecker();
			case "AccountTableExistsCheck":
				return new AccountTableExistsChecker();
			case "VoucherConsistentCheck":
				return new VoucherConsistentChecker();
			case "AcInitializeStatusCheck":
				return new AcInitializeStatusChecker();
			default:
				break;
		}
		// null means no case matched. For example, "VoucherAmortStatusChecker" fails because the
		// case is "VoucherAmortStatusCheck".
		return null;
	}


}
