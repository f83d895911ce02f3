package kd.fi.gl.util;

import kd.bos.dataentity.utils.StringUtils;

public class TipsUtils {
	/**
	 * 安全的附加语句<p/> 若oriTip为空或已经附加了对应附加内容, 则返回原内容. 否则, 在原内容后直接附加.
	 * 
	 * @param oriTip 待附加内容的原字符串
	 * @param suffix 待附加的字符串
	 * @return 经过安全附加后的字符串
	 */
	public static String safeSuffix(String oriTip, String suffix) {

		// Repeated calls add the suffix only once. A null suffix throws here unless oriTip is
		// blank.
		if (StringUtils.isBlank(oriTip) || oriTip.endsWith(suffix))
			return oriTip;

		return oriTip + suffix;
	}
}
