// Stand-in for the host platform: ValidateResultCollection, written from its callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The results of all validators of one operation; only those with messages are kept. */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            validateErrors.add(result);
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** The primary keys of the data entities that have an error (warnings don't count). */
    public HashSet<Object> getErrorPkIds() {
        HashSet<Object> ids = new HashSet<>();
        for (ValidateResult r : validateErrors) {
            for (OperateErrorInfo e : r.getAllErrorInfo()) {
                if (e.getLevel() == ErrorLevel.Error) {
                    ids.add(e.getPkValue());
                }
            }
        }
        return ids;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }
}
