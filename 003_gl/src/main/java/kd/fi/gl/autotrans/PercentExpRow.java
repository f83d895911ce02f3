package kd.fi.gl.autotrans;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * One row of a percent expression (entry of gl_autotrans_percent): brackets, an account balance of an
 * amount type (optionally for one currency and assist values), a fixed value, and the operator to the
 * next row.
 */
public class PercentExpRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftBracket;
    private String rightBracket;
    private String sign;
    private long account;
    private String accountDesc;
    private long currency;
    private String currencyDesc;
    /** assist values as JSON: flex field -> value */
    private String assgrpVal;
    private AutoTransAmountType amounttype;
    private BigDecimal defVal;

    public static PercentExpRow create(DynamicObject entry) {
        PercentExpRow row = new PercentExpRow();
        row.leftBracket = trim(entry.getString(AutoTransPercentConstant.Key_LBkt));
        row.rightBracket = trim(entry.getString(AutoTransPercentConstant.Key_RBkt));
        row.sign = trim(entry.getString(AutoTransPercentConstant.Key_Sign));
        DynamicObject account = entry.getDynamicObject(AutoTransPercentConstant.Key_Account);
        if (account != null) {
            row.account = account.getLong("id");
            row.accountDesc = account.getString("number") + " " + account.getString("name");
        }
        DynamicObject currency = entry.getDynamicObject(AutoTransPercentConstant.Key_Cur);
        if (currency != null) {
            row.currency = currency.getLong("id");
            row.currencyDesc = currency.getString("name");
        }
        Object assgrp = entry.get(AutoTransPercentConstant.Key_Assgrp);
        row.assgrpVal = assgrp instanceof DynamicObject ? ((DynamicObject) assgrp).getString("value")
                : assgrp == null ? null : assgrp.toString();
        row.amounttype = AutoTransAmountType.getValue(entry.getString(AutoTransPercentConstant.Key_Amount));
        row.defVal = entry.getBigDecimal(AutoTransPercentConstant.Key_Defval);
        // a fixed value is taken only on a row without an account balance, or when it is not zero
        if (row.defVal != null && row.defVal.signum() == 0 && row.amounttype != null && row.account > 0L) {
            row.defVal = null;
        }
        return row;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private boolean hasBalance() {
        return amounttype != null && account > 0L;
    }

    /** The row as a format piece: each value (balance, fixed value) is a %s placeholder. */
    public String getFormulaFormat() {
        StringBuilder sb = new StringBuilder(leftBracket);
        if (hasBalance()) {
            sb.append("%s");
        }
        if (defVal != null) {
            sb.append("%s");
        }
        return sb.append(rightBracket).append(sign).toString();
    }

    /** The row as the user reads it, e.g. "(1001 Cash[CNY].期末余额+". */
    public String getDescRow() {
        StringBuilder sb = new StringBuilder(leftBracket);
        if (hasBalance()) {
            sb.append(accountDesc);
            if (StringUtils.isNotBlank(currencyDesc)) {
                sb.append('[').append(currencyDesc).append(']');
            }
            if (StringUtils.isNotBlank(assgrpVal)) {
                sb.append(assgrpVal);
            }
            sb.append('.').append(amounttype.getNameLang());
        }
        if (defVal != null) {
            sb.append(defVal.stripTrailingZeros().toPlainString());
        }
        return sb.append(rightBracket).append(sign).toString();
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public String getSign() {
        return sign;
    }

    public long getAccount() {
        return account;
    }

    public long getCurrency() {
        return currency;
    }

    public String getAssgrpVal() {
        return assgrpVal;
    }

    public AutoTransAmountType getAmounttype() {
        return amounttype;
    }

    public BigDecimal getDefVal() {
        return defVal;
    }
}
