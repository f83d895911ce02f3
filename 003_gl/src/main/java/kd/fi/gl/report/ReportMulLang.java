/*
 * Supplies the localized total label from the fi-gl-common resources.
 */
package kd.fi.gl.report;

import kd.bos.dataentity.resource.ResManager;

public class ReportMulLang {
	public static String getHeJi() {
		return ResManager.loadKDString("合计", "ReportMulLang_0", "fi-gl-common");
	}
}
