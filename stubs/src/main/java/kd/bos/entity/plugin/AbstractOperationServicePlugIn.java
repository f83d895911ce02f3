// Stand-in for the host platform: AbstractOperationServicePlugIn, written from its callers.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/**
 * A server-side operation plug-in. The operation service creates it, binds it with setContext and fires,
 * in order: onPreparePropertys, onAddValidators, (validators run), beforeExecuteOperationTransaction,
 * beginOperationTransaction, (the operation's own work), endOperationTransaction,
 * afterExecuteOperationTransaction, onReturnOperation.
 */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperateOption operateOption;
    private String operationKey;
    private OperationResult operationResult;

    /** Host side: binds the plug-in to one run of an operation. */
    public void setContext(MainEntityType billEntityType, String operationKey, OperateOption option,
            OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operationKey = operationKey;
        this.operateOption = option;
        this.operationResult = operationResult;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
