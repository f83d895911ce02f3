// Stand-in for the host platform: OperationServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.OperationHost;

/** Runs an operation of an entity on the server side; see OperationHost for what belongs to it. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        return OperationHost.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        return OperationHost.execute(operationKey, entityNumber, pks, option);
    }
}
