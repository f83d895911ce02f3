// Stand-in for the host platform: FormatRMB, written from its callers.
package com.kingdee.bos.ctrl.common.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import com.kingdee.bos.ctrl.common.variant.Variant;

/** Writes an amount in capital Chinese numerals, as on a voucher's total line. */
public class FormatRMB {
    private static final String DIGITS = "\u96f6\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396";
    private static final String[] UNITS = { "", "\u62fe", "\u4f70", "\u4edf" };
    private static final String[] GROUPS = { "", "\u4e07", "\u4ebf", "\u4e07\u4ebf" };

    public String format(Locale locale, Variant value, boolean withPrefix) {
        BigDecimal amount = new BigDecimal(String.valueOf(value.getValue())).setScale(2, RoundingMode.HALF_UP);
        StringBuilder sb = new StringBuilder(amount.signum() < 0 ? "\u8d1f" : "");
        amount = amount.abs();
        long yuan = amount.longValue();
        int cents = amount.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        if (yuan > 0) sb.append(integer(yuan)).append('\u5143');
        int jiao = cents / 10, fen = cents % 10;
        if (cents == 0) return sb.append(yuan == 0 ? "\u96f6\u5143\u6574" : "\u6574").toString();
        if (jiao > 0) sb.append(DIGITS.charAt(jiao)).append('\u89d2');
        else if (yuan > 0) sb.append('\u96f6');
        if (fen > 0) sb.append(DIGITS.charAt(fen)).append('\u5206');
        return sb.toString();
    }
    private static String integer(long n) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        String s = Long.toString(n);
        for (int i = 0; i < s.length(); i++) {
            int d = s.charAt(i) - '0', pos = s.length() - 1 - i;
            if (d == 0) zero = true;
            else {
                if (zero && sb.length() > 0) sb.append('\u96f6');
                zero = false;
                sb.append(DIGITS.charAt(d)).append(UNITS[pos % 4]);
            }
            if (pos % 4 == 0 && pos > 0 && !sb.toString().endsWith(GROUPS[pos / 4]) && groupHasDigit(s, pos)) sb.append(GROUPS[pos / 4]);
        }
        return sb.toString();
    }
    private static boolean groupHasDigit(String s, int pos) {
        int end = s.length() - pos, start = Math.max(0, end - 4);
        for (int i = start; i < end; i++) if (s.charAt(i) != '0') return true;
        return false;
    }
}
