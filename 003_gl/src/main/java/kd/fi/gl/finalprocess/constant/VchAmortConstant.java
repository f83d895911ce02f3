/*
 * Names the gl_voucheramortacheme form's style field and its entries: the amortization record
 * entry, whose name depends on the style, and the targetaccounts and destaccounts entries with
 * their account columns.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;

public class VchAmortConstant extends EndingProcessConstant {

    public static final String ENTITY = "gl_voucheramortacheme";
    public static final PropertyKey Key_Amort_Style = new PropertyKey("amortstyle");
    public static final PropertyKey Entity_Amort_Style = new PropertyKey("amortstyle");
    public static final String Entry_Amort_Record_On_Period = "policies";
    public static final String Entry_Key_AmortRecord_Period = "period";
    public static final String Entry_Amort_Record_On_Date = "custompolicies";

    public static final String Entry_AmortFrom = "targetaccounts";
    public static final String Entry_AmortTo = "destaccounts";
    public static final String Entry_Key_AmortFrom = "targetaccount";
    public static final String Entry_Key_AmortTo = "destaccount";

    public static String getKeyAmortRecord(VchAmortScheme scheme) {
        // A scheme whose style is amortOnPeriodInCst ("4") keeps its records in custompolicies;
        // every other style, amortOnDate and none included, uses policies.
        return scheme.getAmortStyle() == AmortStyle.amortOnPeriodInCst ? Entry_Amort_Record_On_Date : Entry_Amort_Record_On_Period;
    }
    @Override
    public Set<String> getAccountEntryKeySet() {
        // Returns a new empty set on each call, so this class reports no entry keys.
        return new HashSet<>();
    }

    @Override
    public String getAccountColumnKey(String entryKey) {
        // entryKey must be non-null, because a String switch on null throws NullPointerException;
        // keys other than the two account entries give null.
        switch (entryKey) {
            case Entry_AmortFrom:
                return Entry_Key_AmortFrom;
            case Entry_AmortTo:
                return Entry_Key_AmortTo;
            default:
                return null;
        }
    }

    @Override
    public String getEntityKey() {
        return ENTITY;
    }
}
