/*
 * Links each voucher relation type value, "1" to "5", to an entity identifier, with exact-match
 * lookups in both directions that return null when nothing matches.
 */
package kd.fi.gl.enums;

public enum VoucherRelationTypeEnum {
    /**
     * 消凭关系类型枚举
     */
    STERILISATION("1", "gl_voucher"),
    AUTO_TRANS("2", "gl_autotrans"),
    TRANS_PL_PROGRAM("3", "gl_transplprogram"),
    ADJUST_EXCHANGE("4", "gl_adjustexchangerate"),

    VOUCHER_AMORTIZATION("5", "gl_voucheramortacheme");


    private final String value;
    private final String entityId;

    VoucherRelationTypeEnum(String value, String entityId) {
        this.value = value;
        this.entityId = entityId;
    }

    public String getValue() {
        return value;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * Matches the entity identifier exactly, so "gl_autotrans" gives AUTO_TRANS, while null or an
     * unknown identifier gives null.
     */
    public static VoucherRelationTypeEnum getType(String entity) {
        for (VoucherRelationTypeEnum voucherRelationTypeEnum : VoucherRelationTypeEnum.values()) {
            if (voucherRelationTypeEnum.getEntityId().equals(entity)) {
                return voucherRelationTypeEnum;
            }
        }
        return null;
    }

    /**
     * Matches by value code, so "5" gives VOUCHER_AMORTIZATION; no match returns null.
     */
    public static VoucherRelationTypeEnum getTypeByValue(String value) {
        for (VoucherRelationTypeEnum voucherRelationTypeEnum : VoucherRelationTypeEnum.values()) {
            if (voucherRelationTypeEnum.getValue().equals(value)) {
                return voucherRelationTypeEnum;
            }
        }
        return null;
    }
}
