// Stand-in for the host platform: ValidateContext, written from its callers.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

/** What a validator is run for: the entity type and the operation. */
public class ValidateContext {
    private final MainEntityType billEntityType;
    private final String operateKey;

    public ValidateContext(MainEntityType billEntityType, String operateKey) {
        this.billEntityType = billEntityType;
        this.operateKey = operateKey;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
