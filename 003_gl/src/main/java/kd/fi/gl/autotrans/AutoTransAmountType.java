/*
 * Enumerates the amount kinds an automatic transfer can read, each tied to a code from "0" to "9".
 * Codes 6 to 9 form the group getIsPL reports as true. getValue maps a code to its constant by a
 * linear scan over values(), and getName chains that lookup into the localized label from
 * getNameLang, returning an empty string for unknown codes.
 */
package kd.fi.gl.autotrans;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public enum AutoTransAmountType {

    //期初余额
    BEGINLOCAL("0"),

    //期末余额
    ENDLOCAL("1"),
    //本期借方发生额
    DEBITLOCAL("2"),
    //本期贷方发生额
    CREDITLOCAL("3"),
    //本年累计借方发生额
    YEARDEBITLOCAL("4"),
    //本年累计贷方发生额
    YEARCREDITLOCAL("5"),

    //本期实际借方发生数
    PLDEBITLOCAL("6"),
    //本期实际贷方发生数
    PLCREDITLOCAL("7"),
    //本年实际借方发生数
    YEARPLDEBITLOCAL("8"),
    //本年实际贷方发生数
    YEARPLCREDITLOCAL("9");

    private String type;

    AutoTransAmountType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * True only for codes "6" through "9", the four actual-amount kinds; codes "0" to "5" return
     * false.
     */
    public boolean getIsPL() {
        switch (this.type) {
            case "6":
            case "7":
            case "8":
            case "9":
                return true;
            default:
                return false;
        }
    }

    /**
     * Each label is loaded through ResManager with key AutoTransAmountType_ plus the code in the
     * fi-gl-common project, with the Chinese text as fallback; every declared code has a case, so
     * the null default is reached only if a new constant is added without a label.
     */
    public String getNameLang() {
        switch (this.type) {
            case "0":
                return ResManager.loadKDString("期初余额", "AutoTransAmountType_0", "fi-gl-common");
            case "1":
                return ResManager.loadKDString("期末余额", "AutoTransAmountType_1", "fi-gl-common");
            case "2":
                return ResManager.loadKDString("本期借方发生额", "AutoTransAmountType_2", "fi-gl-common");
            case "3":
                return ResManager.loadKDString("本期贷方发生额", "AutoTransAmountType_3", "fi-gl-common");
            case "4":
                return ResManager.loadKDString("本年累计借方发生额", "AutoTransAmountType_4", "fi-gl-common");
            case "5":
                return ResManager.loadKDString("本年累计贷方发生额", "AutoTransAmountType_5", "fi-gl-common");
            case "6":
                return ResManager.loadKDString("本期实际借方发生数", "AutoTransAmountType_6", "fi-gl-common");
            case "7":
                return ResManager.loadKDString("本期实际贷方发生数", "AutoTransAmountType_7", "fi-gl-common");
            case "8":
                return ResManager.loadKDString("本年实际借方发生数", "AutoTransAmountType_8", "fi-gl-common");
            case "9":
                return ResManager.loadKDString("本年实际贷方发生数", "AutoTransAmountType_9", "fi-gl-common");
            default:
                return null;
        }
    }

    /**
     * Matching calls item.getType().equals(type), so a null argument returns null instead of
     * throwing, as does any code not declared.
     */
    public static AutoTransAmountType getValue(String type) {
        AutoTransAmountType[] allVals = AutoTransAmountType.values();
        for (AutoTransAmountType item : allVals) {
            if (item.getType().equals(type)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns a new list of codes in declaration order, "0" through "9", sized exactly to the
     * constant count.
     */
    public static List<String> getAllTypes() {
        AutoTransAmountType[] values = AutoTransAmountType.values();
        List<String> results = new ArrayList<>(values.length);
        for (AutoTransAmountType value : values) {
            results.add(value.getType());
        }
        return results;
    }

    public static String getName(String type) {
        AutoTransAmountType value = getValue(type);
        // Example: getName("3") gives the current-period credit label, while getName("x") or
        // getName(null) gives "".
        return value == null? "" : value.getNameLang();
    }
}
