/*
 * Lists the fields that may be auto-filled and maps each option key to the field name it fills.
 */
package kd.fi.gl.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字段自动填充
 */
public class FieldAutoFill {
    /**
     * ORG and USER are never registered in FIELD_MAPPING or getConfigFields, so getFieldMapping
     * returns null for them.
     */
    public static final String ORG = "org";// 不能填充
    public static final String USER = "user";// 制单人
    public static final String DESC = "desc";// 摘要
    public static final String ACCOUNT = "account";// 会计科目
    public static final String ASSGRP = "assgrp";// 辅助核算
    public static final String MEASURE_UNIT = "measureunit";// 计量单位
    public static final String QUANTITY = "quantity";// 数量
    public static final String PRICE = "price";// 单价
    public static final String EXPIRE_DATE = "expiredate";// 截止日期
    public static final String BUSINESS_NUM = "businessnum";// 业务编号
    public static final String CURRENCY = "currency";// 币别
    public static final String ORI_AMOUNT = "oriamount";// 原币
    public static final String LOCAL_RATE = "localrate";// 汇率
    public static final String COMASSIST1 = "comassist1";// 其他辅助核算1
    public static final String COMASSIST2 = "comassist2";// 其他辅助核算2

    /**
     * Option key to target field name; filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> FIELD_MAPPING;

    static {
        FIELD_MAPPING = new HashMap<>(16);
        // DESC is the only entry whose target differs from its key; every other entry maps a key
        // to itself.
        FIELD_MAPPING.put(DESC, "edescription");
        FIELD_MAPPING.put(ACCOUNT, "account");
        FIELD_MAPPING.put(ASSGRP, "assgrp");
        FIELD_MAPPING.put(MEASURE_UNIT, "measureunit");
        FIELD_MAPPING.put(QUANTITY, "quantity");
        FIELD_MAPPING.put(PRICE, "price");
        FIELD_MAPPING.put(EXPIRE_DATE, "expiredate");
        FIELD_MAPPING.put(BUSINESS_NUM, "businessnum");
        FIELD_MAPPING.put(CURRENCY, "currency");
        FIELD_MAPPING.put(ORI_AMOUNT, "oriamount");
        FIELD_MAPPING.put(LOCAL_RATE, "localrate");
        FIELD_MAPPING.put(COMASSIST1, "comassist1");
        FIELD_MAPPING.put(COMASSIST2, "comassist2");
    }

    /**
     * Returns a new list on each call in a fixed order of 13 keys, so callers may change it
     * without affecting later calls.
     */
    public static List<String> getConfigFields() {
        List<String> fields = new ArrayList<>();
        fields.add(DESC);
        fields.add(ACCOUNT);
        fields.add(ASSGRP);
        fields.add(MEASURE_UNIT);
        fields.add(QUANTITY);
        fields.add(PRICE);
        fields.add(EXPIRE_DATE);
        fields.add(BUSINESS_NUM);
        fields.add(CURRENCY);
        fields.add(ORI_AMOUNT);
        fields.add(LOCAL_RATE);
        fields.add(COMASSIST1);
        fields.add(COMASSIST2);
        return fields;
    }

    /**
     * Returns null for any key not mapped, including ORG, USER and unknown names.
     */
    public static String getFieldMapping(String field) {
        return FIELD_MAPPING.get(field);
    }

    /**
     * Comma-joined with no spaces, e.g. buildFields("desc", "account") gives "desc,account"; no
     * arguments gives an empty string.
     */
    public static String buildFields(String... fields) {
        return String.join(",", fields);
    }
}
