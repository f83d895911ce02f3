/*
 * Holds field keys for the assist-accounting group. Two of them are dotted paths reaching the
 * number field of a referenced object. The value "1" of the valuetype field marks basic data.
 */
package kd.fi.gl.constant;

/**
 * 辅助核算组
 */
public class Assgrp extends GLField {
    public static final String VALUE = "value";

    public static final String FILTER_CONDITION_TAG = "filtercondition_tag";

    /**
     * Dotted path to the referenced object's number, not a plain field.
     */
    public static final String VALUE_SOURCE_NUMBER = "valuesource.number";
    public static final String ASSISTANT_SOURCE_NUMBER = "assistanttype.number";

    public static final String FLEX_FIELD = "flexfield";

    /**
     * Compare its value with VALUE_TYPE_BASEDATA ("1") to detect basic data.
     */
    public static final String VALUE_TYPE = "valuetype";
    /** 基础数据 */
    public static final String VALUE_TYPE_BASEDATA = "1";

    public static final String HG_VALUE = "assvals";

    public static final String ISLEAF = "isleaf";
}
