/*
 * Extends VoucherOpOption with one extra option-key constant for submitting.
 */
package kd.fi.gl.common;

public class VoucherSubmitOption extends VoucherOpOption {
    public static final String ACTION_CODE_RULE_OP = "action_code_rule_op";
}
