// Stand-in for the host platform: ValidateResult, written from its callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What one validator found: its messages, by data entity. */
public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private String validatorKey;

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    /** Whether an error (not a warning) was found. */
    public boolean isSuccess() {
        return errors.stream().noneMatch(e -> e.getLevel() == ErrorLevel.Error);
    }
}
