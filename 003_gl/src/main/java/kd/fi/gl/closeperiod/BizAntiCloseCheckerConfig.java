/*
 * Maps a business application number to the general-ledger checks to run when that system reverses
 * a period close. fa, ar and ap each get the single shared GlCloseStateAntiCloseChecker instance;
 * any other number gets an empty list.
 */
package kd.fi.gl.closeperiod;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务系统反结账联查总账反结账状态检查
 */
public class BizAntiCloseCheckerConfig {
	private static int CHECKERS_SIZE = 1;

	private static final String SYS_FA = "fa";
	private static final String SYS_AR = "ar";
	private static final String SYS_AP = "ap";

	private BizAntiCloseCheckerConfig() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 业务反结账配置项
	 * 
	 * @param bizAppNumber 业务系统标识
	 * @return 反结账项
	 */
	public static List<IAntiCloseChecker> getCheckers(String bizAppNumber) {
		List<IAntiCloseChecker> checkers = new ArrayList<>(CHECKERS_SIZE);

		// A null bizAppNumber makes the String switch throw NullPointerException.
		switch (bizAppNumber) {
			case SYS_FA:
			case SYS_AR:
			case SYS_AP:
				// 这边配置需要联动反结账的总账检查项
				checkers.add(GlCloseStateAntiCloseChecker.instance);
				break;
			default:
				break;
		}
		return checkers;
	}

}
