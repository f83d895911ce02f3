/*
 * Maps the fetch rules of a tax report to short type codes and localized names. The rules cover
 * balances, period and year amounts, actual debit and credit amounts, and prior-year comparisons.
 * getValue and getName resolve a stored code back to a constant or its label, the is…PL predicates
 * group the actual-amount rules, and the list helpers expose the codes. YEARBEGINLOCAL is stored
 * as "7X" but reports "7" through getType, so its external code coincides with PLDEBITLOCAL's.
 * Lookups by code always compare the stored value.
 */
package kd.fi.gl.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public enum TaxReportFetchrule {

    // 期初余额（本位币）
    BEGINLOCAL("1"),
    // 期末余额（本位币）
    ENDLOCAL("2"),
    // 年初余额（本位币）
    YEARBEGINLOCAL("7X"),
    // 本年初余额（本位币）
    YEARBEGINLOCALX("X"),
    // 本期借方发生额（本位币）
    DEBITLOCAL("3"),
    // 本期贷方发生额（本位币）
    CREDITLOCAL("4"),
    // 本年累计借方发生额（本位币）
    YEARDEBITLOCAL("5"),
    // 本年累计贷方发生额（本位币）
    YEARCREDITLOCAL("6"),
    // 本期实际借方发生数（本位币）
    PLDEBITLOCAL("7"),
    // 本期实际贷方发生数（本位币）
    PLCREDITLOCAL("8"),
    // 本年实际借方发生数（本位币）
    YEARPLDEBITLOCAL("9"),
    // 本年实际贷方发生数（本位币）
    YEARPLCREDITLOCAL("0"),

    // 上年同期实际借方发生数（本位币）
    LASTSAMEPERIODDEBIT("A"),
    // 上年同期实际贷方发生数（本位币）
    LASTSAMEPERIODCREDIT("B"),
    // 上年同期累计实际借方发生数（本位币）
    LASTSAMEPERIODYDEBIT("C"),
    // 上年同期累计实际贷方发生数（本位币）
    LASTSAMEPERIODYCREDIT("D"),

    // 上年实际借方发生数（本位币）
    LASTYEARDEBITLOCAL("Y"),
    // 上年实际贷方发生数（本位币）
    LASTYEARCREDITLOCAL("Z");

    /**
     * Stored code; every constant's stored value is distinct, including "7X", even though getType
     * can give two constants the same output.
     */
    private String type;


    TaxReportFetchrule(String type) {
        this.type = type;
    }

    /**
     * Example: YEARBEGINLOCAL returns "7" and PLDEBITLOCAL also returns "7", while every other
     * constant returns its stored code unchanged.
     */
    public String getType() {
        return "7X".equals(type) ? "7" : type;
    }

    /**
     * Switches on the stored code, so YEARBEGINLOCAL reaches the "7X" case and shares its label
     * with YEARBEGINLOCALX; the text is loaded on each call and so follows the current language.
     */
    public String getNameLang() {
        switch (type) {
            // 本位币
            case "1":
                return ResManager.loadKDString("期初余额", "TaxReportFetchrule_0", "fi-gl-common");
            case "2":
                return ResManager.loadKDString("期末余额", "TaxReportFetchrule_1", "fi-gl-common");
            case "X":
            case "7X":
                return ResManager.loadKDString("年初余额", "TaxReportFetchrule_2", "fi-gl-common");
            case "3":
                return ResManager.loadKDString("本期借方发生额", "TaxReportFetchrule_3", "fi-gl-common");
            case "4":
                return ResManager.loadKDString("本期贷方发生额", "TaxReportFetchrule_4", "fi-gl-common");
            case "5":
                return ResManager.loadKDString("本年累计借方发生额", "TaxReportFetchrule_5", "fi-gl-common");
            case "6":
                return ResManager.loadKDString("本年累计贷方发生额", "TaxReportFetchrule_6", "fi-gl-common");
            case "7":
                return ResManager.loadKDString("本期实际借方发生数", "TaxReportFetchrule_7", "fi-gl-common");
            case "8":
                return ResManager.loadKDString("本期实际贷方发生数", "TaxReportFetchrule_8", "fi-gl-common");
            case "9":
                return ResManager.loadKDString("本年实际借方发生数", "TaxReportFetchrule_9", "fi-gl-common");
            case "0":
                return ResManager.loadKDString("本年实际贷方发生数", "TaxReportFetchrule_10", "fi-gl-common");
            case "A":
                return ResManager.loadKDString("上年同期实际借方发生数", "TaxReportFetchrule_11", "fi-gl-common");
            case "B":
                return ResManager.loadKDString("上年同期实际贷方发生数", "TaxReportFetchrule_12", "fi-gl-common");
            case "C":
                return ResManager.loadKDString("上年同期累计实际借方发生数", "TaxReportFetchrule_13", "fi-gl-common");
            case "D":
                return ResManager.loadKDString("上年同期累计实际贷方发生数", "TaxReportFetchrule_14", "fi-gl-common");
            case "Y":
                return ResManager.loadKDString("上年实际借方发生数", "TaxReportFetchrule_15", "fi-gl-common");
            case "Z":
                return ResManager.loadKDString("上年实际贷方发生数", "TaxReportFetchrule_16", "fi-gl-common");
            default:
                return null;
        }
    }

    // 是否是本期实际发生数
    public boolean isCurPL() {
        // Checks the stored code, so YEARBEGINLOCAL ("7X") gives false here while PLDEBITLOCAL
        // ("7") gives true.
        switch (type) {
            case "7":
            case "8":
            case "9":
            case "0":
                return true;
            default:
                return false;
        }
    }


    // 是否是上年同期实际发生数
    public boolean isLastSamePeriodPL() {
        // True only for the four same-period-last-year rules, A to D.
        switch (type) {
            case "A":
            case "B":
            case "C":
            case "D":
                return true;
            default:
                return false;
        }
    }

    // 是否是上年实际发生数
    public boolean isLastYearPL() {
        switch (type) {
            case "Y":
            case "Z":
                return true;
            default:
                return false;
        }
    }

    /**
     * Compares against the stored code: "7" yields PLDEBITLOCAL, "7X" yields YEARBEGINLOCAL, and
     * null or an unknown code yields null.
     */
    public static TaxReportFetchrule getValue(String type) {
        TaxReportFetchrule[] values = TaxReportFetchrule.values();
        for (TaxReportFetchrule value : values) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns a new list ["Y", "Z"] on each call.
     */
    public static List<String> getLastYaerTypes() {
        List<String> results = new ArrayList<>();
        results.add(LASTYEARDEBITLOCAL.getType());
        results.add(LASTYEARCREDITLOCAL.getType());
        return results;
    }

    /**
     * Removes the codes in getLastYaerTypes from getAllTypes, keeping declaration order. The 18
     * codes minus "Y" and "Z" leave 16, with "7" listed twice.
     */
    public static List<String> getNotLastYaerTypes() {
        List<String> results = new ArrayList<>();
        List<String> lastYaerTypes = getLastYaerTypes();
        List<String> allTypes = getAllTypes();
        for (String t : allTypes) {
            if (!lastYaerTypes.contains(t)) {
                results.add(t);
            }
        }
        return results;
    }

    /**
     * Uses getType rather than the stored code, so the list has one entry per constant in
     * declaration order and "7" appears for both YEARBEGINLOCAL and PLDEBITLOCAL.
     */
    public static List<String> getAllTypes() {
        TaxReportFetchrule[] values = TaxReportFetchrule.values();
        List<String> results = new ArrayList<>(values.length);
        for (TaxReportFetchrule value : values) {
            results.add(value.getType());
        }
        return results;
    }

    /**
     * Returns an empty string rather than null when the code is unknown or null; getName("7X")
     * gives the year-beginning label.
     */
    public static String getName(String type) {
        TaxReportFetchrule value = getValue(type);
        return value == null? "" : value.getNameLang();
    }
}
