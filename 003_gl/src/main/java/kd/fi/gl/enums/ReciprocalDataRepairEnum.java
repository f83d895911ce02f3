/*
 * Catalogues the reciprocal-reconciliation check-and-repair items. Each constant pairs a numeric
 * string code with a localized description and a class name, and can build its own
 * IDataCheckAndRepairService instance. Callers can resolve a constant from a stored code with
 * getDataRepairEnumByCode, then call getRepairObj to get a fresh checker. The descriptions come
 * from the static getters below. These run once while the constants are constructed, so desc keeps
 * the text of the language active when the enum was initialized. Codes rise with declaration
 * order, so values() yields the items in code order "0" through "11".
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.service.impl.AcccurrentDuplicateUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AccountErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AcctStatusErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AmountErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AssgrpErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.BeforeInitPeriodUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoAcccurrentUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoReciprocalLogUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoVchEntryCheckAndRepairUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.ReciprocalLogErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.ReciprocalLogNoAcccurrentUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.WriteOffAmountErrorUnit;

/**
 * 往来对账-预检测及检测修复功能枚举
 */
public enum ReciprocalDataRepairEnum {

    /*
     * 排序
     * -》判断 分录
     * -》窜账
     * -》维度
     * -》金额
     * -》往来核算
     */

    NOVCHENTRY("0", getNoVchEntryCheckAndRepairUnitDesc(), "NoVchEntryCheckAndRepairUnit"),
    /**
     * Codes are compared as exact strings, so "1" matches this constant but "01" matches nothing.
     */
    ACCOUNTERROR("1", getAccountErrorUnitDesc(), "AccountErrorUnit"),
    ASSGRPERROR("2", getAssgrpErrorUnitDesc(), "AssgrpErrorUnit"),
    AMOUNTERROR("3", getAmountErrorUnitDesc(), "AmountErrorUnit"),

    NOACCCURRENT("4", getNoAcccurrentUnitDesc(), "NoAcccurrentUnit"),
    BEFOREINITPERIOD("5", getBeforeInitPeriodUnitDesc(), "BeforeInitPeriodUnit"),
    ACCTSTATUSERRORUNIT("6", getAcctStatusErrorUnitDesc(), "AcctStatusErrorUnit"),

    NORECIPROCALLOGUNIT("7", getNoReciprocalLogUnitDesc(), "NoReciprocalLogUnit"),
    WRITEOFFAMOUNTERRORUNIT("8", getWriteOffAmountErrorUnitDesc(), "WriteOffAmountErrorUnit"),
    RECIPROCALLOGERRORUNIT("9", getReciprocalLogErrorUnitDesc(), "ReciprocalLogErrorUnit"),

    RECIPROCALLOGNOACCCURRENTUNIT("10", getReciprocalLogNoAcccurrentUnitDesc(), "ReciprocalLogNoAcccurrentUnit"),
    ACCCURRENTDUPLICATEUNIT("11", getAcccurrentDuplicateUnitDesc(), "AcccurrentDuplicateUnit");

    /**
     * Lookup key, distinct for every constant, so getDataRepairEnumByCode finds at most one match.
     */
    private String code;
    /**
     * Localized label fixed at enum initialization; later calls to getDesc do not reload it for a
     * different language.
     */
    private String desc;
    /**
     * Matches the simple name of the implementing class in the impl package; getRepairObj builds
     * its instance through the switch rather than from this string.
     */
    private String className;

    ReciprocalDataRepairEnum(String code, String desc, String className) {
        this.code = code;
        this.desc = desc;
        this.className = className;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument, or null when none does. A null argument also yields null, because equals is called
     * on the constant's code, never on the argument. Example: "10" returns
     * RECIPROCALLOGNOACCCURRENTUNIT.
     */
    public static ReciprocalDataRepairEnum getDataRepairEnumByCode(String code) {
        for (ReciprocalDataRepairEnum repairEnum : ReciprocalDataRepairEnum.values()) {
            if (repairEnum.getCode().equals(code)) {
                return repairEnum;
            }
        }
        return null;
    }

    /**
     * Creates a new checker on every call, so separate callers do not share one instance; each
     * current constant has its own case.
     */
    public IDataCheckAndRepairService getRepairObj() {
        IDataCheckAndRepairService r;
        switch (this) {
            case NOVCHENTRY:
                r = new NoVchEntryCheckAndRepairUnit();
                break;
            case ACCOUNTERROR:
                r = new AccountErrorUnit();
                break;
            case ASSGRPERROR:
                r = new AssgrpErrorUnit();
                break;
            case AMOUNTERROR:
                r = new AmountErrorUnit();
                break;
            case BEFOREINITPERIOD:
                r = new BeforeInitPeriodUnit();
                break;
            case NOACCCURRENT:
                r = new NoAcccurrentUnit();
                break;
            case ACCTSTATUSERRORUNIT:
                r = new AcctStatusErrorUnit();
                break;
            case NORECIPROCALLOGUNIT:
                r = new NoReciprocalLogUnit();
                break;
            case WRITEOFFAMOUNTERRORUNIT:
                r = new WriteOffAmountErrorUnit();
                break;
            case RECIPROCALLOGERRORUNIT:
                r = new ReciprocalLogErrorUnit();
                break;
            case RECIPROCALLOGNOACCCURRENTUNIT:
                r = new ReciprocalLogNoAcccurrentUnit();
                break;
            case ACCCURRENTDUPLICATEUNIT:
                r = new AcccurrentDuplicateUnit();
                break;
            // Reached only by a constant with no case above, which then gets null.
            default:
                r = null;
                break;
        }
        return r;
    }

    /**
     * Static so the constant declarations can call it while the enum is still being built; the
     * resource key suffix matches the constant's code, here "0".
     */
    public static String getNoVchEntryCheckAndRepairUnitDesc() {
        return ResManager.loadKDString("无凭证分录", "ReciprocalDataRepairEnum_0", "fi-gl-common");
    }

    public static String getAccountErrorUnitDesc() {
        return ResManager.loadKDString("科目有误", "ReciprocalDataRepairEnum_1", "fi-gl-common");
    }

    public static String getAssgrpErrorUnitDesc() {
        return ResManager.loadKDString("维度有误", "ReciprocalDataRepairEnum_2", "fi-gl-common");
    }

    public static String getAmountErrorUnitDesc() {
        return ResManager.loadKDString("金额有误", "ReciprocalDataRepairEnum_3", "fi-gl-common");
    }

    public static String getNoAcccurrentUnitDesc() {
        return ResManager.loadKDString("没有生成往来账记录", "ReciprocalDataRepairEnum_4", "fi-gl-common");
    }

    public static String getBeforeInitPeriodUnitDesc() {
        return ResManager.loadKDString("初始化期间前数据", "ReciprocalDataRepairEnum_5", "fi-gl-common");
    }

    public static String getAcctStatusErrorUnitDesc() {
        return ResManager.loadKDString("状态有误", "ReciprocalDataRepairEnum_6", "fi-gl-common");
    }

    public static String getNoReciprocalLogUnitDesc() {
        return ResManager.loadKDString("没有对应核销日志", "ReciprocalDataRepairEnum_7", "fi-gl-common");
    }

    public static String getWriteOffAmountErrorUnitDesc() {
        return ResManager.loadKDString("核销金额有误", "ReciprocalDataRepairEnum_8", "fi-gl-common");
    }

    public static String getReciprocalLogErrorUnitDesc() {
        return ResManager.loadKDString("核销日志对应往来账有误", "ReciprocalDataRepairEnum_9", "fi-gl-common");
    }

    public static String getReciprocalLogNoAcccurrentUnitDesc() {
        return ResManager.loadKDString("核销日志没有往来账记录", "ReciprocalDataRepairEnum_10", "fi-gl-common");
    }

    /**
     * The key suffix 11 matches ACCCURRENTDUPLICATEUNIT's code "11", the last in the sequence, so
     * a new item would continue with 12.
     */
    public static String getAcccurrentDuplicateUnitDesc() {
        return ResManager.loadKDString("往来账记录重复", "ReciprocalDataRepairEnum_11", "fi-gl-common");
    }
}
