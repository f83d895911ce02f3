package kd.fi.gl.validate.flex;

import java.util.Optional;

import kd.bos.entity.flex.FlexProperty;

/**
 * 维度值校验器接口
 */
public interface IFlexValueValidator {

    /**
     * 被禁用校验
     * @param flexValueDataGetter 核算维度值数据取得器
     * @param flexProperty 核算维度属性
     * @param value 核算维度值
     * @param isAccount true:科目，false:现金流
     * @return 错误消息
     */
    Optional<String> validateDisable(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value, boolean isAccount);

    /**
     * 非明细校验
     * @param flexValueDataGetter 核算维度值数据取得器
     * @param flexProperty 核算维度属性
     * @param value 核算维度值
     * @param isAccount true:科目，false:现金流
     * @return 错误消息
     */
    Optional<String> validateDetail(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value, boolean isAccount);
}
