/*
 * Holds preset formulas for two management reports in static maps that are filled once when the
 * class loads. Each key is a total item id, and its value lists the component items as "id,sign"
 * strings, where + adds and - subtracts. Some components are themselves keys, so totals nest:
 * 100039 is 100013 plus 100030, and each of those is a sum of its own.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理会计报表预制公式
 */
public class ManageItemUtils {

    /**
     * 资产负债表
     */
    private static final Map<Long, List<String>> balanceSheetExpressionMap = new HashMap<>();

    /**
     * 利润表（收入费用）
     */
    private static final Map<Long, List<String>> incomeExpressionMap;

    static {
        // Each loop adds a contiguous range of ids, all added; 100002 through 100012 gives the 11
        // entries of 100013.
        List<String> itemExpress = new ArrayList<>(11);
        for (int i = 100002; i <= 100012; i++) {
            itemExpress.add(i + ",+");
        }
        balanceSheetExpressionMap.put(100013L, itemExpress);

        itemExpress = new ArrayList<>(15);
        for (int i = 100015; i <= 100029; i++) {
            itemExpress.add(i + ",+");
        }
        balanceSheetExpressionMap.put(100030L, itemExpress);

        itemExpress = new ArrayList<>(2);
        itemExpress.add("100013,+");
        itemExpress.add("100030,+");
        balanceSheetExpressionMap.put(100039L, itemExpress);

        itemExpress = new ArrayList<>(12);
        for (int i = 100041; i <= 100052; i++) {
            itemExpress.add(i + ",+");
        }
        balanceSheetExpressionMap.put(100053L, itemExpress);

        itemExpress = new ArrayList<>(8);
        // Two ranges with a gap: 100055 and 100056, then 100059 to 100064, so 100057 and 100058
        // are not part of 100065.
        for (int i = 100055; i <= 100056; i++) {
            itemExpress.add(i + ",+");
        }
        for (int i = 100059; i <= 100064; i++) {
            itemExpress.add(i + ",+");
        }
        balanceSheetExpressionMap.put(100065L, itemExpress);

        itemExpress = new ArrayList<>(2);
        itemExpress.add("100053,+");
        itemExpress.add("100065,+");
        balanceSheetExpressionMap.put(100066L, itemExpress);

        itemExpress = new ArrayList<>(7);
        itemExpress.add("100068,+");
        itemExpress.add("100069,+");
        itemExpress.add("100072,+");
        // The one subtracted balance-sheet item: 100077 is 100068 + 100069 + 100072 - 100073 +
        // 100074 + 100075 + 100076, with 100070 and 100071 left out.
        itemExpress.add("100073,-");
        for (int i = 100074; i <= 100076; i++) {
            itemExpress.add(i + ",+");
        }
        balanceSheetExpressionMap.put(100077L, itemExpress);

        itemExpress = new ArrayList<>(2);
        itemExpress.add("100066,+");
        itemExpress.add("100077,+");
        balanceSheetExpressionMap.put(100078L, itemExpress);

        incomeExpressionMap = new HashMap<>();
        List<String> itemExpress1;
        itemExpress1 = new ArrayList<>(12);
        // 100116 starts from 100101, subtracts 100102 to 100107, then adds 100110 to 100115;
        // 100108 and 100109 are not included.
        itemExpress1.add("100101,+");
        for (int i = 100102; i <= 100107; i++) {
            itemExpress1.add(i + ",-");
        }
        for (int i = 100110; i <= 100115; i++) {
            itemExpress1.add(i + ",+");
        }
        incomeExpressionMap.put(100116L, itemExpress1);

        itemExpress1 = new ArrayList<>(3);
        for (int i = 100116; i <= 100117; i++) {
            itemExpress1.add(i + ",+");
        }
        // 100119 is 100116 + 100117 - 100118, so it builds on the 100116 total above.
        itemExpress1.add("100118,-");
        incomeExpressionMap.put(100119L, itemExpress1);

        itemExpress1 = new ArrayList<>(2);
        itemExpress1.add("100119,+");
        itemExpress1.add("100120,-");
        incomeExpressionMap.put(100121L, itemExpress1);

        itemExpress1 = new ArrayList<>(2);
        // 100124 sums 100125 and 100128, which are themselves totals defined just below.
        itemExpress1.add("100125,+");
        itemExpress1.add("100128,+");
        incomeExpressionMap.put(100124L, itemExpress1);

        itemExpress1 = new ArrayList<>(2);
        for (int i = 100126; i <= 100127; i++) {
            itemExpress1.add(i + ",+");
        }
        incomeExpressionMap.put(100125L, itemExpress1);

        itemExpress1 = new ArrayList<>(5);
        for (int i = 100129; i <= 100133; i++) {
            itemExpress1.add(i + ",+");
        }
        incomeExpressionMap.put(100128L, itemExpress1);

        itemExpress1 = new ArrayList<>(2);
        // 100134 combines the two subtotals 100121 and 100124.
        itemExpress1.add("100121,+");
        itemExpress1.add("100124,+");
        incomeExpressionMap.put(100134L, itemExpress1);

        itemExpress1 = new ArrayList<>(2);
        itemExpress1.add("100136,+");
        itemExpress1.add("100137,+");
        incomeExpressionMap.put(100135L, itemExpress1);
    }

    /**
     * 获取预制公式
     */
    public static Map<Long, List<String>> getIncomePresetExpressions() {
        // Returns the shared map itself, not a copy, so a change made by one caller is seen by
        // every later caller.
        return incomeExpressionMap;
    }

    public static Map<Long, List<String>> getBalanceSheetPresetExpressions() {
        // Same sharing as the income map: callers get the static map instance.
        return balanceSheetExpressionMap;
    }
}
