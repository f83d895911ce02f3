/*
 * Checks one dimension value in two ways: whether it is disabled, and whether it is a non-detail
 * (parent) value. Subclasses supply each check's id set through the two abstract methods. Each
 * check turns the value into a Long and looks for it in the set. A hit returns a localized message
 * naming the item type (account or cash flow) and the dimension. A null or empty set skips the
 * check.
 */
package kd.fi.gl.validate.flex;

import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.GLApp;

/**
 * 核算维度取值校验器模板
 *
 */
public abstract class AbstractFlexValueValidator implements IFlexValueValidator {

    @Override
    public Optional<String> validateDisable(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value, boolean isAccount) {
        Set<Long> disableDataSet = getDisableDataSet(flexValueDataGetter, flexProperty);
        if (disableDataSet == null || disableDataSet.isEmpty()) {
            return Optional.empty();
        }

        // The value's text must parse as a long; for example, Integer 1001 or "1001" both become
        // 1001L. Non-numeric text makes Long.valueOf throw NumberFormatException.
        if (disableDataSet.contains(Long.valueOf(value.toString()))) {
            return Optional.of(String.format(ResManager.loadKDString("%1$s：核算维度%2$s的值已经被禁用", "OrgFlexValueAvailableValidator_2", GLApp.instance.oppluginModule()), itemName(isAccount), flexProperty.getName()));
        }

        return Optional.empty();
    }

    @Override
    public Optional<String> validateDetail(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, Object value, boolean isAccount) {
        Set<Long> parentDataSet = getParentDataSet(flexValueDataGetter, flexProperty);
        if (parentDataSet == null || parentDataSet.isEmpty()) {
            return Optional.empty();
        }

        if (parentDataSet.contains(Long.valueOf(value.toString()))) {
            return Optional.of(String.format(ResManager.loadKDString("%1$s：核算维度%2$s的值为非明细", "OrgFlexValueAvailableValidator_2", GLApp.instance.oppluginModule()), itemName(isAccount), flexProperty.getName()));
        }

        return Optional.empty();
    }

    private String itemName(boolean isAccount) {
        // isAccount true gives the account label, and false gives the cash-flow label. The label
        // is the first argument of the error text.
        return isAccount ? ResManager.loadKDString("科目", "OrgFlexValueAvailableValidator_3", GLApp.instance.oppluginModule()) : ResManager.loadKDString("现金流量", "OrgFlexValueAvailableValidator_4", GLApp.instance.oppluginModule());
    }

    /**
     * Ids of parent values of this dimension; returning null or an empty set disables the
     * non-detail check.
     */
    public abstract Set<Long> getParentDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty);
    public abstract Set<Long> getDisableDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty);

}
