/*
 * Static lookup tables that turn a fetch-type code into balance column names and into a small
 * arithmetic formula over those columns, plus a method that evaluates such a formula against one
 * data row. FETCHJTYPE_FIELD and FETCHJTYPE_FOR_FIELD give the columns for each code on the local
 * and original-currency side. The lists group codes into categories for membership checks.
 * FETCHJTYPE_INDEX encodes formulas as positions into BALANCE_INDEX. Outside code reads everything
 * through the getters, which return unmodifiable views, and can pass a formula array from
 * getFetchTypeIndex to rowCountByFetchType to get an amount.
 */
package kd.fi.gl.acct.param;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * Only static members exist here; the static initializers below fill the tables once, in textual
 * order, when the class loads.
 */
public class BCMBalanceIndexParam {
    // 取数类型对应的余额字段
    private static final Map<String, List<String>> FETCHJTYPE_FIELD = new HashMap<String, List<String>>();

    static {
        // Codes without a prefix map to local-currency amount columns; for example, JF reads
        // debitlocal and JL reads yeardebitlocal.
        FETCHJTYPE_FIELD.put("C", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("Y", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("JF", Collections.singletonList("debitlocal"));
        FETCHJTYPE_FIELD.put("DF", Collections.singletonList("creditlocal"));
        FETCHJTYPE_FIELD.put("JL", Collections.singletonList("yeardebitlocal"));
        FETCHJTYPE_FIELD.put("DL", Collections.singletonList("yearcreditlocal"));
        // Q codes select quantity columns instead of amount columns.
        FETCHJTYPE_FIELD.put("QC", Collections.singletonList("beginqty"));
        FETCHJTYPE_FIELD.put("QY", Collections.singletonList("endqty"));
        FETCHJTYPE_FIELD.put("QJF", Collections.singletonList("debitqty"));
        FETCHJTYPE_FIELD.put("QDF", Collections.singletonList("creditqty"));
        FETCHJTYPE_FIELD.put("QJL", Collections.singletonList("yeardebitqty"));
        FETCHJTYPE_FIELD.put("QDL", Collections.singletonList("yearcreditqty"));
        // CY and its JFCY and DFCY variants list three columns because their value combines the
        // end balance with both yearly totals, as the matching formulas in FETCHJTYPE_INDEX show.
        FETCHJTYPE_FIELD.put("CY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("JFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("DFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("JC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("DC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("JY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("DY", Collections.singletonList("endlocal"));
        // FS and SY list both period debit and credit; FETCHJTYPE_INDEX combines them as debit
        // minus credit.
        FETCHJTYPE_FIELD.put("FS", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FIELD.put("SY", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FIELD.put("LJ", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("SL", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
        // L-prefixed codes repeat the unprefixed codes with the same columns, so LJF resolves
        // exactly as JF does in this table.
        FETCHJTYPE_FIELD.put("LC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("LY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("LJF", Collections.singletonList("debitlocal"));
        FETCHJTYPE_FIELD.put("LDF", Collections.singletonList("creditlocal"));
        FETCHJTYPE_FIELD.put("LJL", Collections.singletonList("yeardebitlocal"));
        FETCHJTYPE_FIELD.put("LDL", Collections.singletonList("yearcreditlocal"));
        FETCHJTYPE_FIELD.put("LQC", Collections.singletonList("beginqty"));
        FETCHJTYPE_FIELD.put("LQY", Collections.singletonList("endqty"));
        FETCHJTYPE_FIELD.put("LQJF", Collections.singletonList("debitqty"));
        FETCHJTYPE_FIELD.put("LQDF", Collections.singletonList("creditqty"));
        FETCHJTYPE_FIELD.put("LQJL", Collections.singletonList("yeardebitqty"));
        FETCHJTYPE_FIELD.put("LQDL", Collections.singletonList("yearcreditqty"));
        FETCHJTYPE_FIELD.put("LCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("LJFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("LDFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("LJC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("LDC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FIELD.put("LJY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("LDY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FIELD.put("LFS", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FIELD.put("LSY", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FIELD.put("LLJ", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FIELD.put("LSL", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
    }

    // 取数类型对应的原币余额字段
    private static final Map<String, List<String>> FETCHJTYPE_FOR_FIELD = new HashMap<String, List<String>>();

    static {
        // Holds the same codes as FETCHJTYPE_FIELD, but unprefixed amount codes point to the
        // original-currency columns; for example, Y reads endfor here instead of endlocal.
        FETCHJTYPE_FOR_FIELD.put("C", Collections.singletonList("beginfor"));
        FETCHJTYPE_FOR_FIELD.put("Y", Collections.singletonList("endfor"));
        FETCHJTYPE_FOR_FIELD.put("JF", Collections.singletonList("debitfor"));
        FETCHJTYPE_FOR_FIELD.put("DF", Collections.singletonList("creditfor"));
        FETCHJTYPE_FOR_FIELD.put("JL", Collections.singletonList("yeardebitfor"));
        FETCHJTYPE_FOR_FIELD.put("DL", Collections.singletonList("yearcreditfor"));
        // Quantity columns have no currency split, so the Q codes are identical in both tables.
        FETCHJTYPE_FOR_FIELD.put("QC", Collections.singletonList("beginqty"));
        FETCHJTYPE_FOR_FIELD.put("QY", Collections.singletonList("endqty"));
        FETCHJTYPE_FOR_FIELD.put("QJF", Collections.singletonList("debitqty"));
        FETCHJTYPE_FOR_FIELD.put("QDF", Collections.singletonList("creditqty"));
        FETCHJTYPE_FOR_FIELD.put("QJL", Collections.singletonList("yeardebitqty"));
        FETCHJTYPE_FOR_FIELD.put("QDL", Collections.singletonList("yearcreditqty"));
        FETCHJTYPE_FOR_FIELD.put("CY", Arrays.asList("endfor", "yeardebitfor", "yearcreditfor"));
        FETCHJTYPE_FOR_FIELD.put("JFCY", Arrays.asList("endfor", "yeardebitfor", "yearcreditfor"));
        FETCHJTYPE_FOR_FIELD.put("DFCY", Arrays.asList("endfor", "yeardebitfor", "yearcreditfor"));
        FETCHJTYPE_FOR_FIELD.put("JC", Collections.singletonList("beginfor"));
        FETCHJTYPE_FOR_FIELD.put("DC", Collections.singletonList("beginfor"));
        FETCHJTYPE_FOR_FIELD.put("JY", Collections.singletonList("endfor"));
        FETCHJTYPE_FOR_FIELD.put("DY", Collections.singletonList("endfor"));
        FETCHJTYPE_FOR_FIELD.put("FS", Arrays.asList("debitfor", "creditfor"));
        FETCHJTYPE_FOR_FIELD.put("SY", Arrays.asList("debitfor", "creditfor"));
        FETCHJTYPE_FOR_FIELD.put("LJ", Arrays.asList("yeardebitfor", "yearcreditfor"));
        FETCHJTYPE_FOR_FIELD.put("SL", Arrays.asList("yeardebitfor", "yearcreditfor"));
        // L-prefixed codes here still point to local columns, so for these codes both tables
        // return equal lists.
        FETCHJTYPE_FOR_FIELD.put("LC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FOR_FIELD.put("LY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FOR_FIELD.put("LJF", Collections.singletonList("debitlocal"));
        FETCHJTYPE_FOR_FIELD.put("LDF", Collections.singletonList("creditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LJL", Collections.singletonList("yeardebitlocal"));
        FETCHJTYPE_FOR_FIELD.put("LDL", Collections.singletonList("yearcreditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LQC", Collections.singletonList("beginqty"));
        FETCHJTYPE_FOR_FIELD.put("LQY", Collections.singletonList("endqty"));
        FETCHJTYPE_FOR_FIELD.put("LQJF", Collections.singletonList("debitqty"));
        FETCHJTYPE_FOR_FIELD.put("LQDF", Collections.singletonList("creditqty"));
        FETCHJTYPE_FOR_FIELD.put("LQJL", Collections.singletonList("yeardebitqty"));
        FETCHJTYPE_FOR_FIELD.put("LQDL", Collections.singletonList("yearcreditqty"));
        FETCHJTYPE_FOR_FIELD.put("LCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LJFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LDFCY", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LJC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FOR_FIELD.put("LDC", Collections.singletonList("beginlocal"));
        FETCHJTYPE_FOR_FIELD.put("LJY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FOR_FIELD.put("LDY", Collections.singletonList("endlocal"));
        FETCHJTYPE_FOR_FIELD.put("LFS", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LSY", Arrays.asList("debitlocal", "creditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LLJ", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
        FETCHJTYPE_FOR_FIELD.put("LSL", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
    }

    /**
     * An anonymous ArrayList subclass filled by an instance initializer; it declares a
     * serialVersionUID because ArrayList is serializable. It holds the JFCY/DFCY, JC/DC and JY/DY
     * codes and their L-prefixed forms.
     */
    private static final List<String> FETCHTYPE_RECLASS = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("JFCY");
            add("DFCY");
            add("JC");
            add("DC");
            add("JY");
            add("DY");
            add("LJFCY");
            add("LDFCY");
            add("LJC");
            add("LDC");
            add("LJY");
            add("LDY");
        }
    };

    /**
     * Every code here is also in FETCHTYPE_RECLASS: it is the half of that list starting with D,
     * with and without the L prefix.
     */
    private static final List<String> FETCHJTYPE_D = new ArrayList<String>() {
        private static final long serialVersionUID = 2L;

        {
            add("DFCY");
            add("DC");
            add("DY");
            add("LDFCY");
            add("LDC");
            add("LDY");
        }
    };

    /**
     * Holds the SY and SL codes with their L forms; SY shares its columns and formula with FS, and
     * SL shares its columns and formula with LJ.
     */
    private static final List<String> SUBPLFETCHTYPE = new ArrayList<String>() {
        private static final long serialVersionUID = 3L;

        {
            add("SY");
            add("SL");
            add("LSY");
            add("LSL");
        }
    };

    /**
     * Holds the begin, end, CY, quantity begin/end, FS, LJ, SY and SL codes, each with its
     * L-prefixed form; single-side codes such as JF, JC or DY are not in it.
     */
    private static final List<String> FETCHTYPE_Y = new ArrayList<String>() {
        private static final long serialVersionUID = 4L;

        {
            add("C");
            add("LC");
            add("Y");
            add("LY");
            add("CY");
            add("LCY");
            add("QC");
            add("QY");
            add("LQC");
            add("LQY");
            add("FS");
            add("LFS");
            add("LJ");
            add("LLJ");
            add("SY");
            add("SL");
            add("LSY");
            add("LSL");
        }
    };

    // 余额字段名, 下标供 FETCHJTYPE_INDEX 引用
    private static final String[] BALANCE_INDEX = {"account", "currency", "hg", "beginfor", "beginlocal", "beginqty", "endfor",
            "endlocal", "endqty", "yeardebitfor", "yeardebitlocal", "yeardebitqty", "yearcreditfor", "yearcreditlocal",
            "yearcreditqty", "debitfor", "debitlocal", "debitqty", "creditfor", "creditlocal", "creditqty"};

    // 取数类型对应的计算式: 首个元素为字段下标, 其后依次为运算符("+"/"-")与字段下标
    private static final Map<String, Object[]> FETCHJTYPE_INDEX = new HashMap<String, Object[]>();

    static {
        // Keys without a suffix read original-currency columns and the _L suffix selects local
        // ones: C gives index 3 (beginfor) and C_L gives index 4 (beginlocal). Positions 0 to 2
        // (account, currency, hg) never appear as operands.
        FETCHJTYPE_INDEX.put("C", new Object[]{3});
        FETCHJTYPE_INDEX.put("C_L", new Object[]{4});
        FETCHJTYPE_INDEX.put("Y", new Object[]{6});
        FETCHJTYPE_INDEX.put("Y_L", new Object[]{7});
        FETCHJTYPE_INDEX.put("JF", new Object[]{15});
        FETCHJTYPE_INDEX.put("JF_L", new Object[]{16});
        FETCHJTYPE_INDEX.put("DF", new Object[]{18});
        FETCHJTYPE_INDEX.put("DF_L", new Object[]{19});
        FETCHJTYPE_INDEX.put("JL", new Object[]{9});
        FETCHJTYPE_INDEX.put("JL_L", new Object[]{10});
        FETCHJTYPE_INDEX.put("DL", new Object[]{12});
        FETCHJTYPE_INDEX.put("DL_L", new Object[]{13});
        FETCHJTYPE_INDEX.put("QC", new Object[]{5});
        // Quantity has a single column, so each _L key repeats the same index as its unsuffixed
        // key.
        FETCHJTYPE_INDEX.put("QC_L", new Object[]{5});
        FETCHJTYPE_INDEX.put("QY", new Object[]{8});
        FETCHJTYPE_INDEX.put("QY_L", new Object[]{8});
        FETCHJTYPE_INDEX.put("QJF", new Object[]{17});
        FETCHJTYPE_INDEX.put("QJF_L", new Object[]{17});
        FETCHJTYPE_INDEX.put("QDF", new Object[]{20});
        FETCHJTYPE_INDEX.put("QDF_L", new Object[]{20});
        FETCHJTYPE_INDEX.put("QJL", new Object[]{11});
        FETCHJTYPE_INDEX.put("QJL_L", new Object[]{11});
        FETCHJTYPE_INDEX.put("QDL", new Object[]{14});
        FETCHJTYPE_INDEX.put("QDL_L", new Object[]{14});
        // CY evaluates end minus yearly debit plus yearly credit; JFCY and DFCY share that
        // formula.
        FETCHJTYPE_INDEX.put("CY", new Object[]{6, "-", 9, "+", 12});
        FETCHJTYPE_INDEX.put("CY_L", new Object[]{7, "-", 10, "+", 13});
        FETCHJTYPE_INDEX.put("JFCY", new Object[]{6, "-", 9, "+", 12});
        FETCHJTYPE_INDEX.put("JFCY_L", new Object[]{7, "-", 10, "+", 13});
        FETCHJTYPE_INDEX.put("DFCY", new Object[]{6, "-", 9, "+", 12});
        FETCHJTYPE_INDEX.put("DFCY_L", new Object[]{7, "-", 10, "+", 13});
        FETCHJTYPE_INDEX.put("JC", new Object[]{3});
        FETCHJTYPE_INDEX.put("JC_L", new Object[]{4});
        FETCHJTYPE_INDEX.put("DC", new Object[]{3});
        FETCHJTYPE_INDEX.put("DC_L", new Object[]{4});
        FETCHJTYPE_INDEX.put("JY", new Object[]{6});
        FETCHJTYPE_INDEX.put("JY_L", new Object[]{7});
        FETCHJTYPE_INDEX.put("DY", new Object[]{6});
        FETCHJTYPE_INDEX.put("DY_L", new Object[]{7});
        // FS and SY are period debit minus period credit; for example, FS_L with debitlocal 80 and
        // creditlocal 30 gives 50.
        FETCHJTYPE_INDEX.put("FS", new Object[]{15, "-", 18});
        FETCHJTYPE_INDEX.put("FS_L", new Object[]{16, "-", 19});
        FETCHJTYPE_INDEX.put("SY", new Object[]{15, "-", 18});
        FETCHJTYPE_INDEX.put("SY_L", new Object[]{16, "-", 19});
        // LJ and SL are yearly debit minus yearly credit, using indexes 9 and 12, or 10 and 13 on
        // the local side.
        FETCHJTYPE_INDEX.put("LJ", new Object[]{9, "-", 12});
        FETCHJTYPE_INDEX.put("LJ_L", new Object[]{10, "-", 13});
        FETCHJTYPE_INDEX.put("SL", new Object[]{9, "-", 12});
        FETCHJTYPE_INDEX.put("SL_L", new Object[]{10, "-", 13});
    }

    /**
     * Read-only view over the live table; put or remove on it throws
     * UnsupportedOperationException.
     */
    public static Map<String, List<String>> getFetchTypeField() {
        return Collections.unmodifiableMap(FETCHJTYPE_FIELD);
    }

    public static Map<String, List<String>> getFetchTypeForField() {
        return Collections.unmodifiableMap(FETCHJTYPE_FOR_FIELD);
    }

    /**
     * The list getters return read-only views; add or remove on them throws
     * UnsupportedOperationException.
     */
    public static List<String> getFetchTypeReclass() {
        return Collections.unmodifiableList(FETCHTYPE_RECLASS);
    }

    public static List<String> getFetchTypeD() {
        return Collections.unmodifiableList(FETCHJTYPE_D);
    }

    public static List<String> getSubPlFetchType() {
        return Collections.unmodifiableList(SUBPLFETCHTYPE);
    }

    public static List<String> getFetchType_y() {
        return Collections.unmodifiableList(FETCHTYPE_Y);
    }


    /**
     * Wraps the array in a fixed-size list and then a read-only view, so position i matches the
     * indexes used in FETCHJTYPE_INDEX.
     */
    public static List<String> getBalanceIndex() {
        return Collections.unmodifiableList(Arrays.asList(BALANCE_INDEX));
    }

    /**
     * The map is read-only, but each Object[] formula is the shared array, so writing into one
     * changes it for every later evaluation.
     */
    public static Map<String, Object[]> getFetchTypeIndex() {
        return Collections.unmodifiableMap(FETCHJTYPE_INDEX);
    }

    // 按计算式对行中的余额字段求值, 空值按 0 处理
    public static BigDecimal rowCountByFetchType(Row row, Object[] fieldIndex) {
        // Position 0 must be an Integer index into BALANCE_INDEX. The entries after it alternate
        // operator and index, so the array needs odd length; otherwise reading i + 1 after the
        // last operator throws ArrayIndexOutOfBoundsException.
        int index0 = (Integer) fieldIndex[0];

        BigDecimal obj = row.getBigDecimal(BALANCE_INDEX[index0]);
        // A null column starts the sum at zero instead of failing on the first add.
        BigDecimal result = null != obj ? obj : new BigDecimal("0");
        for (int i = 1; i < fieldIndex.length; i++) {
            // Odd positions hold the operator and the next position holds its index, so even
            // positions are skipped as already used. Trace for CY_L {7, -, 10, +, 13} with
            // endlocal 500, yeardebitlocal 300 and yearcreditlocal 100: start at 500, i=1
            // subtracts 300 giving 200, i=3 adds 100 giving 300.
            if ((i % 2) == 1) {
                String flag = (String) fieldIndex[i];
                int index = (Integer) fieldIndex[i + 1];
                BigDecimal value = row.getBigDecimal(BALANCE_INDEX[index]);
                if (null == value) {
                    value = BigDecimal.ZERO;
                }
                // An operator other than + or - leaves the running result unchanged.
                if ("+".equals(flag)) {
                    result = result.add(value);
                } else if ("-".equals(flag)) {
                    result = result.subtract(value);
                }
            }
        }
        // Because BigDecimal add and subtract keep the larger scale, the result carries the
        // largest scale among the columns read.
        return result;
    }
}
