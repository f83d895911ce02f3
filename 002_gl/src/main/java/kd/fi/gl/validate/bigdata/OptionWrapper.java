/*
 * Wraps an operate option so variables can be read by name, with a default when the option or
 * variable is missing.
 */
package kd.fi.gl.validate.bigdata;

import kd.bos.dataentity.OperateOption;

/**
 * 操作选项包装：按名称读取操作变量
 */
public class OptionWrapper {

    private final OperateOption option;

    public OptionWrapper(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public boolean containsVariable(String name) {
        // A null option is treated as having no variables, not as an error.
        return option != null && option.containsVariable(name);
    }

    /**
     * The variable's value, or defValue when it is not set.
     */
    public String getVariableValue(String name, String defValue) {
        // Example: getVariableValue("x", "0") returns "0" when the option is null or has no "x".
        return containsVariable(name) ? option.getVariableValue(name) : defValue;
    }
}
