/*
 * Lists a second set of sort fields with the same book date, business date, voucher type and
 * voucher number choices as SubLedgerSortFieldEnum, but without the direction field. Lookups by
 * number or by name return null on no match.
 */
package kd.fi.gl.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

public enum SubsiDiarySortFieldEnum {

    /**
     * The book date sorts on "datefield" here, not "bookdate", so isIn("bookdate") is false in
     * this enum but true in SubLedgerSortFieldEnum.
     */
    BOOKDATE("datefield", getBookdateName()),
    BIZDATE("bizdate", getBizdateName()),
    TYPENUMBER("typenumber", getTypenumberName()),
    BILLNO("billno", getBillnoName());


    private String number;
    private String name;

    /**
     * Reuses SubLedgerSortFieldEnum's resource keys, so both enums show the same translated
     * labels.
     */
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

    SubsiDiarySortFieldEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Searches this enum despite the shared method name: "bizdate" returns BIZDATE, while "dc"
     * returns null.
     */
    public static SubsiDiarySortFieldEnum getSubLedgerSortFieldByNum(String number) {
        for (SubsiDiarySortFieldEnum e : SubsiDiarySortFieldEnum.values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static SubsiDiarySortFieldEnum getSubLedgerSortFieldByName(String name) {
        for (SubsiDiarySortFieldEnum e : SubsiDiarySortFieldEnum.values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    public static boolean isIn(String number) {
        for (SubsiDiarySortFieldEnum e : SubsiDiarySortFieldEnum.values()) {
            if (e.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new set of the four numbers datefield, bizdate, typenumber and billno.
     */
    public static Set<String> getAllSortFieldNumbers() {
        return Arrays.stream(SubsiDiarySortFieldEnum.values()).map( x -> x.getNumber()).collect(Collectors.toSet());
    }

}
