// Stand-in for the host platform: CodeRuleSerialNumUtil, written from its callers.
package kd.bos.coderule.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.dataentity.entity.DynamicObject;

/** The text of one code rule entry for a bill. */
public class CodeRuleSerialNumUtil {
    public static String getSystemDateEntry(CodeRuleEntryInfo entry) {
        return format(entry, new Date());
    }

    public static String getDateEntry(CodeRuleEntryInfo entry, DynamicObject bill) {
        Object v = getAttributeObject(bill, entry.getValueAtribute());
        return v instanceof Date ? format(entry, (Date) v) : "";
    }

    /** A field's value: a referenced object gives its number, a date its formatted text. */
    public static String getItemEntry(CodeRuleEntryInfo entry, DynamicObject bill) {
        Object v = getAttributeObject(bill, entry.getValueAtribute());
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("number");
        } else if (v instanceof Date) {
            return format(entry, (Date) v);
        }
        return v == null ? "" : v.toString();
    }

    public static Object getAttributeObject(DynamicObject bill, String attribute) {
        return attribute == null || bill == null ? null : bill.get(attribute);
    }

    public static String formatString(CodeRuleEntryInfo entry, String value) {
        return value == null ? "" : value;
    }

    private static String format(CodeRuleEntryInfo entry, Date d) {
        String pattern = entry.getFormat() == null || entry.getFormat().isEmpty() ? "yyyyMMdd" : entry.getFormat();
        return new SimpleDateFormat(pattern).format(d);
    }
}
