/*
 * Checks that every dimension an account marks as required has a value in an initial-balance row's
 * dimension group. The group value is read as a JSON object keyed by each dimension's flex field.
 * The first empty required dimension produces a message naming it.
 */
package kd.fi.gl.validate;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 核算维度必录校验：科目核算项目中设为必录的维度须有值
 */
public class AssGrpMustInputValidator {

    /**
     * The message naming the first required dimension of the account that the reciprocal
     * initial row leaves empty; null when all are entered.
     */
    public static String validateReciprocalInit(DynamicObject reciprocalInit, DynamicObject account) {
        DynamicObject assgrp = reciprocalInit.getDynamicObject("assgrp");
        // A missing group, or a null or blank value, gives an empty map, so every required
        // dimension then counts as empty.
        String value = assgrp == null ? null : assgrp.getString("value");
        Map<String, Object> valueMap = value == null || value.trim().isEmpty() ? new JSONObject() : JSONObject.parseObject(value);
        for (DynamicObject checkItem : account.getDynamicObjectCollection("checkitementry")) {
            if (!checkItem.getBoolean("isrequire")) {
                continue;
            }
            // The key is the check item's flex field name. A key absent from the JSON is treated
            // like an empty value.
            Object flexValue = valueMap.get(checkItem.getString("asstactitem.flexfield"));
            // Null, blank and "0" all count as not entered. For example, {"f1":"0"} fails a
            // required f1.
            if (flexValue == null || flexValue.toString().trim().isEmpty() || "0".equals(flexValue.toString())) {
                return String.format(ResManager.loadKDString("核算维度“%s”为必录项", "AssGrpMustInputValidator_0", "fi-gl-opplugin"),
                        checkItem.getString("asstactitem.name"));
            }
        }
        return null;
    }
}
