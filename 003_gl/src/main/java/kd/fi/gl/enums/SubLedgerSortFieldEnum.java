/*
 * Lists the fields a subsidiary ledger can be sorted by, each pairing a field number such as
 * "bookdate" with a localized display name. Lookups run either way, by number or by name, and
 * return null when nothing matches. isIn and getAllSortFieldNumbers answer membership questions
 * over the five numbers.
 */
package kd.fi.gl.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

public enum SubLedgerSortFieldEnum {

    BOOKDATE("bookdate", getBookdateName()),
    BIZDATE("bizdate", getBizdateName()),
    TYPENUMBER("typenumber", getTypenumberName()),
    BILLNO("billno", getBillnoName()),
    DC("dc", getDCName());

    private String number;
    /**
     * Loaded once when the enum is initialized, so name lookups match only text in that language.
     */
    private String name;

    public static String getBookdateName() {
        return ResManager.loadKDString("记账日期", "SubLedgerSortFieldEnum_0", "fi-gl-common");
    }

    public static String getBizdateName() {
        return ResManager.loadKDString("业务日期", "SubLedgerSortFieldEnum_1", "fi-gl-common");
    }

    public static String getTypenumberName() {
        return ResManager.loadKDString("凭证类型", "SubLedgerSortFieldEnum_2", "fi-gl-common");
    }

    public static String getBillnoName() {
        return ResManager.loadKDString("凭证号", "SubLedgerSortFieldEnum_3", "fi-gl-common");
    }

    public static String getDCName() {
        return ResManager.loadKDString("科目方向", "SubLedgerSortFieldEnum_4", "fi-gl-common");
    }

    SubLedgerSortFieldEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static SubLedgerSortFieldEnum getSubLedgerSortFieldByNum(String number) {
        for (SubLedgerSortFieldEnum e : SubLedgerSortFieldEnum.values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matches the display name exactly as loaded; a name from another language or with extra
     * spaces returns null.
     */
    public static SubLedgerSortFieldEnum getSubLedgerSortFieldByName(String name) {
        for (SubLedgerSortFieldEnum e : SubLedgerSortFieldEnum.values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Gives the same answer as getSubLedgerSortFieldByNum(number) != null; null input returns
     * false.
     */
    public static boolean isIn(String number) {
        for (SubLedgerSortFieldEnum e : SubLedgerSortFieldEnum.values()) {
            if (e.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new unordered set on each call containing bookdate, bizdate, typenumber, billno and
     * dc.
     */
    public static Set<String> getAllSortFieldNumbers() {
        return Arrays.stream(SubLedgerSortFieldEnum.values()).map( x -> x.getNumber()).collect(Collectors.toSet());
    }

}
