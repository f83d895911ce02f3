/*
 * Formats amounts and numbers and parses dates with one user's format settings, which
 * InteServiceHelper fetches once per instance. getFromThreadCache shares one instance per thread
 * under a fixed key, so later callers in that thread use the settings of whichever user was
 * current when it was first built. formatAmount writes its precision and currency symbol into the
 * held FormatObject, and those values remain for any later call on the same instance.
 */
package kd.fi.gl.format;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.util.ContextUtil;

public class UserFormatter {

	private final FormatObject formatObject;

	public static UserFormatter getFromThreadCache() {
		// The key does not include a user id, so a user switch within the thread still returns the
		// earlier user's formatter.
		return ThreadCache.get(UserFormatter.class.getName() + "#getFromThreadCache", UserFormatter::new);
	}

	public UserFormatter() {
		this(ContextUtil.getUserId());
	}

	public UserFormatter(long userId) {
		formatObject = InteServiceHelper.getUserFormat(userId);
	}

	public String formatAmount(BigDecimal amount, String currencySign, int amtprecision) {
		// Example: amtprecision 2 with sign "$" sets at least two fraction digits, so an amount of
		// 5 is shown with two decimals in the user's currency layout.
		formatObject.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
		formatObject.getCurrencyFormat().setCurrencySymbols(currencySign);
		Format format = FormatFactory.get(FormatTypes.Currency).getFormat(formatObject);
		return format.format(amount);
	}

	/**
	 * 格式化数字
	 */
	public String formatNumber(BigDecimal number) {
		Format format = FormatFactory.get(FormatTypes.Number).getFormat(formatObject);
		return format.format(number);
	}

	/**
	 * 解析日期字符串
	 *
	 * @param source 日期字符串
	 *
	 * @return 日期
	 */
	public Date parseDate(String source) {
		Format format = FormatFactory.get(FormatTypes.Date).getFormat(formatObject);
		try {
			// Any failure, including a parsed result that is not a Date, becomes a KDBizException
			// that names the source text. The original exception is not attached.
			return (Date) format.parseObject(source);
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("日期转换异常：%s", "UserFormatter_0", "fi-gl-common"), source));
		}
	}

}
