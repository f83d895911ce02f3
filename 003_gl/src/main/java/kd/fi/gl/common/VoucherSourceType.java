/*
 * Holds the one-character source-type codes stored on a voucher and answers whether a code belongs
 * to period-end processing. fromEndingProcess checks membership in a fixed set built once at class
 * load from four of these codes.
 */
package kd.fi.gl.common;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class VoucherSourceType {
    public static final String HANDCRAFT_VALUE = "0";// 手工凭证
    public static final String PROFIT_AND_LOSS_VALUE = "1";// 损益结转
    public static final String PERIOD_END_EXCHANGERATE_ADJUSTMENT_VALUE = "2";// 期末调汇
    public static final String SCHEMA_VALUE = "3";
    public static final String MECHANISM_VALUE = "4";
    public static final String VOUCHERAMORT_VALUE = "5";// 凭证摊销
    public static final String AUTOTRANS_VALUE = "6";// 自动转账
    public static final String SCAN_VALUE = "7";// 影像识别
    public static final String FROMIMPORT = "8";// 凭证导入
    public static final String OFFSET = "9";// 对冲生成
    public static final String SYCBOOK = "a";// 账簿同步
    public static final String VOUCHER_REF = "b";// 凭证引用
    public static final String CARRY_OVER = "c"; // 结转传凭证

    private VoucherSourceType() {
        // 工具类，禁止实例化
    }

    // 期末处理生成的凭证来源类型
    private static final Set<String> endingProcessTypeSet = Arrays.stream(new String[] {PROFIT_AND_LOSS_VALUE,
            PERIOD_END_EXCHANGERATE_ADJUSTMENT_VALUE, VOUCHERAMORT_VALUE, AUTOTRANS_VALUE}).collect(Collectors.toSet());

    /**
     * Returns true only for the codes "1", "2", "5" and "6". For example, "9" (offset generated)
     * and "0" (handcraft) both give false.
     */
    public static boolean fromEndingProcess(String sourceType) {
        return endingProcessTypeSet.contains(sourceType);
    }
}
