// Stand-in for the host platform: DefaultEntityOperate, written from its callers.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A form-side operation on entity data (the operation type): the ids it runs on and its hooks around the
 * server-side call. The form host sets key, entity, option, view and the ids (or, for a bill being edited,
 * its data entities), then calls invokeOperation.
 */
public class DefaultEntityOperate extends FormOperate {
    private List<Object> operateIds = new ArrayList<>();
    private DynamicObject[] dataEntities;

    public List<Object> getOperateIds() {
        return operateIds;
    }

    public void setOperateIds(List<Object> operateIds) {
        this.operateIds = operateIds;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** beforeInvokeOperation, the server-side operation over the ids, afterInvokeOperation, showSuccessMessage. */
    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        OperateOption option = getOption() == null ? OperateOption.create() : getOption();
        result = dataEntities != null
                ? OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(), dataEntities, option)
                : OperationServiceHelper.executeOperate(getOperateKey(), getEntityId(), operateIds.toArray(), option);
        afterInvokeOperation(result);
        if (result.isSuccess()) {
            showSuccessMessage();
        }
        return result;
    }

    /** False stops the operation before the server-side call. */
    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected void afterInvokeOperation(OperationResult result) {
    }

    protected void showSuccessMessage() {
    }

    /** Whether the ids are sent to the server in several batches. */
    protected boolean needSplitBatch() {
        return false;
    }
}
