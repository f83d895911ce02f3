// Stand-in for the host platform: AbstractValidator, written from its callers.
package kd.bos.entity.validate;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * A check the operation runs over its data entities before the transaction. The host fills the context,
 * option and data entities, calls initializeConfiguration and then validate; the messages land in the
 * validator's ValidateResult, and a data entity with an error-level message drops out of the operation.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateContext validateContext;
    private OperateOption option;
    private ValidateResult validateResult = new ValidateResult();
    private String operationName;
    private String entityKey;

    public abstract void validate();

    public void initializeConfiguration() {
    }

    /** Host side: binds the validator to one run of an operation. */
    public void setContext(ValidateContext context, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateResult = new ValidateResult();
        if (entityKey == null && context != null && context.getBillEntityType() != null) {
            entityKey = context.getBillEntityType().getName();
        }
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** The data entities this validator has given an error so far. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return Stream.of(dataEntities).filter(e -> validateResult.getAllErrorInfo().stream()
                .anyMatch(i -> i.getLevel() == ErrorLevel.Error && i instanceof ValidationErrorInfo
                        && ((ValidationErrorInfo) i).getDataEntityIndex() == e.getDataEntityIndex()))
                .collect(Collectors.toList());
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public String getOperateKey() {
        return validateContext == null ? null : validateContext.getOperateKey();
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public ValidatePriority getValidatePriority() {
        return ValidatePriority.Default;
    }

    public int getSeq() {
        return 0;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity, "", title, content, errorLevel));
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        addMessage(dataEntity, operationName, content, errorLevel);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        addMessage(dataEntity, content, ErrorLevel.Error);
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        addMessage(dataEntity, content, ErrorLevel.Error);
    }
}
