/*
 * Static helper that turns a strict yyyy-MM-dd string into a Date and raises KDBizException with a
 * localised message for any other shape.
 */
package kd.fi.gl.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DateFormatter {

	private DateFormatter() {
		// not support
	}
	
	/**
	 * 日期按照年月日转换
	 * @param dateSource 日期源字符串
	 * @return 目标日期
	 */
	public static Date yearMonthDayParse(String dateSource) {
		// The regex runs first because SimpleDateFormat alone accepts one-digit months or days and
		// ignores trailing text. Only exactly four, two and two digits pass. A null source throws
		// NullPointerException from the matcher.
		String yearMonthDayRegex = "^\\d{4}-\\d{2}-\\d{2}$";
		Pattern pattern = Pattern.compile(yearMonthDayRegex);
		Matcher matcher = pattern.matcher(dateSource);
		if (matcher.matches()) {
			// The format is lenient by default, so a matching string with month 13 rolls into the
			// next year instead of failing.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				return simpleDateFormat.parse(dateSource);
			} catch (ParseException e) {
				// A ParseException here gets the same message as a shape mismatch.
				throw new KDBizException(e.getCause(), new ErrorCode("", String.format(ResManager.loadKDString("日期格式错误：%1$s，正确日期格式为yyyy-MM-dd", "DateFormatter_0", "fi-gl-common"), dateSource)));
			}
		}
		String msg = String.format(ResManager.loadKDString("日期格式错误：%1$s，正确日期格式为yyyy-MM-dd", "DateFormatter_0", "fi-gl-common"), dateSource);
		throw new KDBizException(new ErrorCode("", msg));
	}
}
