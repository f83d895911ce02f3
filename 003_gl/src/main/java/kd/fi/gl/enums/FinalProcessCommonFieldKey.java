/*
 * Maps each period-end process entity to the names of its book type and voucher type fields, which
 * differ from entity to entity, so shared code can read them by entity name. Both lookups compare
 * the exact entity name against each constant in declaration order.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 后台任务类型处理公共字段
 */
public enum FinalProcessCommonFieldKey {
    /**
     * 自动结转
     */
    AUTOTRANS("gl_autotrans", "bookstype", "vouchertypeid"),

    /**
     * 期末结转
     */
    TRANSPL("gl_transplprogram", "book", "vouchertypeid"),

    /**
     * 凭证摊销
     */
    VOUCHERAMORT("gl_voucheramortacheme", "accountbooks", "vouchertype"),

    /**
     * 期末调汇
     */
    ADJUST("gl_adjustexchangerate", "bookstype", "vouchertypeid");

    private String entityName;

    private String booksTypeFieldKey;

    /**
     * VOUCHERAMORT uses vouchertype here; the other constants use vouchertypeid.
     */
    private String voucherTypeFieldKey;

    FinalProcessCommonFieldKey(String entityName, String booksTypeFieldKey, String voucherTypeFieldKey) {
        this.entityName = entityName;
        this.booksTypeFieldKey = booksTypeFieldKey;
        this.voucherTypeFieldKey = voucherTypeFieldKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getBooksTypeFieldKey() {
        return booksTypeFieldKey;
    }

    public String getVoucherTypeFieldKey() {
        return voucherTypeFieldKey;
    }


    /**
     * Returns null for a blank name or one not listed, such as gl_unknown, so callers must check
     * before use.
     */
    public static FinalProcessCommonFieldKey getValueByEntityName(String entityName){
        if (StringUtils.isNotBlank(entityName)){
            for (FinalProcessCommonFieldKey value : values()) {
                if (entityName.equals(value.getEntityName())){
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getValueByEntityName but returns only the book type field, for example book for
     * gl_transplprogram.
     */
    public static String getBooksTypeFieldKeyByEntityName(String entityName){
        if (StringUtils.isNotBlank(entityName)){
            for (FinalProcessCommonFieldKey value : values()) {
                if (entityName.equals(value.getEntityName())){
                    return value.getBooksTypeFieldKey();
                }
            }
        }
        return null;
    }
}
