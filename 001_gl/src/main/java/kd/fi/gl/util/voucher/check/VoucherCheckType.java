/*
 * Maps each numeric code stored in the voucherchecktype field to a localized name and a factory
 * for its data check task. The executor parses those codes with of and runs createTask for each
 * one.
 */
package kd.fi.gl.util.voucher.check;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.fi.gl.checktools.CheckCashAcctHasMainCFTask;
import kd.fi.gl.checktools.CheckVchCashFlowAssistTask;
import kd.fi.gl.checktools.CheckVoucherCountTask;
import kd.fi.gl.checktools.VoucherEntryCheckConsistentTask;
import kd.fi.gl.checktools.VoucherEntryNoHeadCheckTask;

/**
 * 凭证检查类型：每种类型对应一个凭证数据检查任务
 */
public enum VoucherCheckType {
    ENTRY_ORG_PERIOD(1, "凭证分录组织、期间检查", "VoucherCheckType_0", VoucherEntryCheckConsistentTask::new),
    ENTRY_NO_HEAD(2, "凭证分录无凭证头检查", "VoucherCheckType_1", VoucherEntryNoHeadCheckTask::new),
    VOUCHER_COUNT(3, "凭证数量检查", "VoucherCheckType_2", CheckVoucherCountTask::new),
    CASHFLOW_ASSIST(4, "凭证现金流量辅助项检查", "VoucherCheckType_3", CheckVchCashFlowAssistTask::new),
    CASH_ACCT_MAIN_CF(5, "现金类科目主表项目检查", "VoucherCheckType_4", CheckCashAcctHasMainCFTask::new);

    private final int value;
    private final String description;
    private final String resId;
    /**
     * A constructor reference, so each get call builds a new task.
     */
    private final Supplier<FIDataCheckTask> task;

    VoucherCheckType(int value, String description, String resId, Supplier<FIDataCheckTask> task) {
        this.value = value;
        this.description = description;
        this.resId = resId;
        this.task = task;
    }

    public int getValue() {
        return value;
    }

    /**
     * Loads the localized text, using the Chinese description as the default.
     */
    public String getDescription() {
        return ResManager.loadKDString(description, resId, "fi-gl-formplugin");
    }

    /**
     * Returns a new task instance on every call. No task is shared between runs.
     */
    public FIDataCheckTask createTask() {
        return task.get();
    }

    /**
     * Matches the decimal text of the code exactly. For example, "3" gives VOUCHER_COUNT, while "
     * 3" and "03" give null, as does any unknown code.
     */
    public static VoucherCheckType of(String value) {
        for (VoucherCheckType type : values()) {
            if (String.valueOf(type.value).equals(value)) {
                return type;
            }
        }
        return null;
    }
}
