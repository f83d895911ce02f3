/*
 * Resolves the dimension columns of one imported row into flex field values. The constructor reads
 * a "flextype" entry to decide whether the other keys are dimension numbers or GL names, and
 * indexes every known flex property by that key. It then sorts each entry either into
 * flexFieldValueMap, keyed by the property's flex field, or into notFoundFlexKeys. Both results
 * are built once in the constructor and only read afterwards.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.FlexUtils;

/**
 * @desc: 获取凭证导入核算维度信息
 */
public class VoucherImportAssgrp {

    /**
     * key：核算维度
     * value：核算维度对应的基础资料值
     */
    private final Map<String, Object> flexFieldValueMap;

    /**
     * 没有对应核算维度值的key
     */
    private final List<String> notFoundFlexKeys;

    protected VoucherImportAssgrp(Map<String, Object> sourceMap) {
        // true 根据编号初始化核算维度值
        // false 根据name初始化核算维度值
        boolean isNumber = "number".equalsIgnoreCase((String) sourceMap.get("flextype"));
        notFoundFlexKeys = new ArrayList<>(sourceMap.size());
        if (!sourceMap.isEmpty()) {
            flexFieldValueMap = new HashMap<>(sourceMap.size());
            List<FlexProperty> allFlexType = FlexUtils.getAllFlexType();
            Map<String, FlexProperty> flexPropertyMap;
            // When two properties share a number or name, the merge function keeps the later one.
            // Properties without that key are filtered out before collecting, because the map
            // cannot hold a null key here.
            if (isNumber) {
                // key : 核算维度编号
                flexPropertyMap = allFlexType.stream().filter(x -> Objects.nonNull(x.getNumber()))
                        .collect(Collectors.toMap(FlexProperty::getNumber, x-> x, (o,n) -> n));
            }else {
                // key : 核算维度名称
                flexPropertyMap = allFlexType.stream().filter(x -> Objects.nonNull(x.getGLName()))
                        .collect(Collectors.toMap(FlexProperty::getGLName, x-> x, (o,n) -> n));
            }
            for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
                // 排除核算维度类型
                if ("flextype".equals(entry.getKey())) {
                    continue;
                }
                // Example: with flextype "number" and entries "F01"→v1 and "X9"→v2, where only F01
                // is a known number, v1 is stored under that property's flex field and "X9" lands
                // in notFoundFlexKeys. Values are kept as given and are not resolved to base data.
                FlexProperty flexProperty = flexPropertyMap.get(entry.getKey());
                if (!flexPropertyMap.containsKey(entry.getKey())) {
                    notFoundFlexKeys.add(entry.getKey());
                    continue;
                }
                flexFieldValueMap.put(flexProperty.getFlexField(), entry.getValue());
            }
        }else {
            // An empty source gives an immutable empty map, while a source holding only flextype
            // gives an empty HashMap. notFoundFlexKeys is a new list in both cases.
            flexFieldValueMap = Collections.emptyMap();
        }
    }

    protected Map<String, Object> getFlexFieldValueMap() {
        return flexFieldValueMap;
    }

    protected List<String> getNotFoundFlexKeys() {
        return notFoundFlexKeys;
    }
}
