/*
 * Picks the date a voucher's expiry is counted from. Each option pairs its stored value with the
 * voucher property it reads and a function that gets the start date from a voucher object.
 * fromValue maps a stored value to an option, and callers then apply getDateParser to the voucher.
 */
package kd.fi.gl.enums.voucher;

import java.util.Date;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.DateUtil;

/**
 * 凭证过期日期选项
 */
public enum VoucherExpireDateOption {
    /** 从过账日期推算*/
    FROM_BOOKEDDATE("0", "bookeddate",
            voucherDyn -> voucherDyn.getDate("bookeddate")),

    /** 从业务日期推算*/
    FROM_BIZDATE("1", "bizdate",
            voucherDyn -> voucherDyn.getDate("bizdate")),

    /** 从当前的系统日期推算*/
    FROM_SYSDATE("2", null,
            voucherDyn -> DateUtil.makeDateOnDayStrart(new Date())),
    ;

    private final String value;
    private final String srcProperty;
    /**
     * Takes the voucher object and returns the start date; for the first two options this is the
     * date stored under srcProperty.
     */
    private final Function<DynamicObject, Date> dateParser;

    VoucherExpireDateOption(String value, String srcProperty, Function<DynamicObject, Date> dateParser) {
        this.value = value;
        this.srcProperty = srcProperty;
        this.dateParser = dateParser;
    }

    /**
     * 根据原始值（字符串）返回枚举
     *
     * @param value 原始值
     * @return 枚举
     */
    public static VoucherExpireDateOption fromValue(String value) {
        // Unknown or null values match no option and fall through to the default below.
        for (VoucherExpireDateOption voucherExpireDateOption : VoucherExpireDateOption.values()) {
            if (voucherExpireDateOption.value.equals(value)) {
                return voucherExpireDateOption;
            }
        }
        // 默认返回从过账日期推算
        return FROM_BOOKEDDATE;
    }

    public String getValue() {
        return value;
    }

    public Function<DynamicObject, Date> getDateParser() {
        return dateParser;
    }

    /**
     * Null for FROM_SYSDATE, so callers must not assume a property name exists.
     */
    public String getSrcProperty() {
        return srcProperty;
    }
}
