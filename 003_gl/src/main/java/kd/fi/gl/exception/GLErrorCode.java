/*
 * Holds the general-ledger error codes as static constants, each pairing a code string with a
 * message loaded from the fi-gl-common resource bundle once, when the class initializes. Codes
 * built by create get an "fi.gl." prefix, while the first four constants and buildParamErrCode use
 * fixed GLErrorCode_ numbers. Several messages carry %s placeholders, to be filled from the
 * arguments given when the error is raised.
 */
package kd.fi.gl.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 错误码
 *
 */
public class GLErrorCode {
	/**
	 * Throwing here stops the class being instantiated even through reflection, leaving only its
	 * static members in use.
	 */
	private GLErrorCode() {
		throw new IllegalStateException("error code class");
	}
	public static final ErrorCode BIZ_ERR = new ErrorCode("GLErrorCode_99",
			ResManager.loadKDString("通用业务异常", "GLErrorCode_99", "fi-gl-common"));
	public static final ErrorCode SYS_ERR = new ErrorCode("GLErrorCode_100",
			ResManager.loadKDString("系统异常", "GLErrorCode_100", "fi-gl-common"));
	public static final ErrorCode NOT_IMPLEMENT = new ErrorCode("GLErrorCode_102",
			ResManager.loadKDString("尚未实现或暂不支持", "GLErrorCode_102", "fi-gl-common"));
	public static final ErrorCode DATA_ERR = new ErrorCode("GLErrorCode_103",
			ResManager.loadKDString("数据问题，请联系开发检查数据。", "GLErrorCode_99", "fi-gl-common"));

	/**
	 * Prefixes the code, so create("hasNoPostVoucher", msg) yields the code
	 * "fi.gl.hasNoPostVoucher".
	 */
	private static ErrorCode create(String code, String message){
		return new ErrorCode("fi.gl."+code,message);
	}

	/**
	 * The message is only "%s", so the whole text comes from the single argument supplied when it
	 * is used.
	 */
	public static final ErrorCode common = create("common","%s");

	/**
	 * Formats the message at once rather than leaving placeholders, so paramName "period" and msg
	 * "is null" give the text 参数错误 period: is null; every call builds a new ErrorCode with the
	 * same code GLErrorCode_101.
	 */
	public static ErrorCode buildParamErrCode(String paramName, String msg){
		return new ErrorCode("GLErrorCode_101",
				String.format(ResManager.loadKDString("参数错误 %1$s: %2$s", "GLErrorCode_99", "fi-gl-common"), paramName, msg));
	}

	/**
	 * Each message getter runs once, while the constant declared right after it is initialized, so
	 * that constant keeps the text loaded at that moment.
	 */
	private static String getCanNotGetRptRateMsg(){
		return ResManager.loadKDString("无法获取折算报告币汇率，%s未维护对应汇率值，请先行维护","GLErrorCode_0","fi-gl-common");
	}
	public static final ErrorCode canNotGetRptRate = create("canNotGetLocalRate", getCanNotGetRptRateMsg());

	private static String getCanNotGetLocalRateMsg(){
		return ResManager.loadKDString("无法获取折算本位币汇率，%s未维护对应汇率值，请先行维护","GLErrorCode_1","fi-gl-common");
	}
	public static final ErrorCode canNotGetLocalRate = create("canNotGetLocalRate", getCanNotGetLocalRateMsg());

	private static String getNotCurToRptRateMsg(){
		return ResManager.loadKDString("币别没有设置对报告币的汇率关系:%s","GLErrorCode_2","fi-gl-common");
	}
	public static final ErrorCode notCurToRptRate = create("notCurToRptRate", getNotCurToRptRateMsg());

	private static String getNotCurToLocRateMsg(){
		return ResManager.loadKDString("币别没有设置对本位币的汇率关系:%s","GLErrorCode_3","fi-gl-common");
	}
	public static final ErrorCode notCurToLocRate = create("notCurToRptRate", getNotCurToLocRateMsg());

	private static String getNoLocalExtableMsg(){
		return ResManager.loadKDString("账簿没有基本核算汇率表","GLErrorCode_4","fi-gl-common");
	}
	public static final ErrorCode NOLOCALEXTABLE = create("NOLOCALEXTABLE", getNoLocalExtableMsg());

	private static String getNoAdjExtableMsg(){
		return ResManager.loadKDString("账簿%s没有设置期末调汇汇率表","GLErrorCode_5","fi-gl-common");
	}
	public static final ErrorCode NOADJEXTABLE = create("NOADJEXTABLE", getNoAdjExtableMsg());

	private static String getHasNoPostVoucherMsg(){
		return ResManager.loadKDString("本期还有未过账凭证","GLErrorCode_6","fi-gl-common");
	}
	public static final ErrorCode hasNoPostVoucher = create("hasNoPostVoucher", getHasNoPostVoucherMsg());

	private static String getBeginPeriodCantMoreThanEndPeriodMsg(){
		return ResManager.loadKDString("开始期间不能大于结束期间","GLErrorCode_7","fi-gl-common");
	}
	public static final ErrorCode beginPeriodCantMoreThanEndPeriod = create("beginPeriodCantMoreThanEndPeriod",getBeginPeriodCantMoreThanEndPeriodMsg());
}
