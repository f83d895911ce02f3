// Stand-in for the host platform: ValidationErrorInfo, written from its callers.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final String ruleId;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ValidationErrorInfo(String ruleId, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.ruleId = ruleId;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    public ValidationErrorInfo(String ruleId, ExtendedDataEntity entity, String errorCode, String title, String message,
            ErrorLevel level) {
        this(ruleId, entity.getBillPkId(), entity.getDataEntityIndex(), entity.getRowIndex(), errorCode, title, message,
                level);
    }

    public String getRuleId() {
        return ruleId;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
