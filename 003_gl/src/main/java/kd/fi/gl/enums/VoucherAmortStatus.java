/*
 * Status codes for voucher amortization, split by the field they belong to: "billstatus" holds
 * enable and disable, and "status" holds the progress state. Because ENABLE and NOTENABLE both use
 * "1", value alone does not identify a constant.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;

public enum VoucherAmortStatus {


    // 启用
    ENABLE("1", "billstatus"),
    // 禁用
    DISABLE("0", "billstatus"),
    // 未启用
    NOTENABLE("1", "status"),
    // 进行中
    ONGOING("2", "status"),
    // 完毕
    FINISH("3", "status"),
    // 已禁用
    DISABLED("4", "status");


    private String value;
    private String field;

    VoucherAmortStatus(String value, String field) {
        this.value = value;
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    /**
     * For "1", field decides the label: "billstatus", compared case-insensitively, gives the
     * enabled text, and any other field gives the not-enabled text. Labels are loaded on each
     * call.
     */
    public String getDesc() {
        switch (value) {
            case "1":
                return "billstatus".equalsIgnoreCase(field) ? ResManager.loadKDString("启用", "VoucherAmortStatus_0", "fi-gl-common") : ResManager.loadKDString("未启用", "VoucherAmortStatus_2", "fi-gl-common");
            case "2":
                return ResManager.loadKDString("进行中", "VoucherAmortStatus_3", "fi-gl-common");
            case "3":
                return ResManager.loadKDString("完毕", "VoucherAmortStatus_4", "fi-gl-common");
            case "0":
                return ResManager.loadKDString("禁用", "VoucherAmortStatus_1", "fi-gl-common");
            case "4":
                return ResManager.loadKDString("已禁用", "VoucherAmortStatus_5", "fi-gl-common");
            default:
                return "";
        }
    }

    public String getField(){
        return field;
    }
}
