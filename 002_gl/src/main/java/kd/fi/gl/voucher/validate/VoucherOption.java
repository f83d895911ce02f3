/*
 * Reads voucher validation switches: instance methods read them from the operation option given to
 * OptionWrapper, while the two static ones read system properties and so apply to every operation
 * alike.
 */
package kd.fi.gl.voucher.validate;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.ext.fi.util.AppHelper;
import kd.fi.gl.validate.bigdata.OptionWrapper;

public class VoucherOption extends OptionWrapper {

    public VoucherOption(OperateOption option) {
        super(option);
    }

    /**
     * 不校验借贷平衡
     */
    public boolean noVerifyBal(){
        return containsVariable("noVerifyBal");
    }

    /**
     * 忽略期间
     */
    public boolean isIgnorePeriod(){
        return containsVariable("ignorePeriod");
    }

    /**
     * 忽略主表现金流量检查
     */
    public boolean isIgnoreMainCFItemCheck(){
        // parseBoolean gives true only for the text true in any letter case, so a value such as
        // yes or 1 leaves the check on.
        return Boolean.parseBoolean(getVariableValue("ignoreMainCFItemCheck", "false"));
    }

    /**
     * 忽略提示的来源类型，逗号分隔，默认为"1"
     */
    public Set<String> ignoreNoticeSourceTypes(){
        // Splits on commas without trimming, so "1,2,1" yields {"1","2"} with the duplicate
        // collapsed, while "1, 2" keeps " 2" with its leading space.
        return Sets.newHashSet(getVariableValue("ignoreNoticeSourceTypes", "1").split(","));
    }

    /**
     * 是否开启价格校验，默认开启
     */
    public static boolean enablePriceCheck() {
        return Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.voucher.checkPrice", "true"));
    }

    /**
     * 是否开启日志校验，默认开启
     */
	public static boolean checkBalLog() {
		return Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.voucher.checklog", "true"));
	}
}
