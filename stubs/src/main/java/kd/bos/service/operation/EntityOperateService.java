// Stand-in for the host platform: EntityOperateService, written from its callers.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.OperationHost;

/**
 * The server side of an operation: runs the operation plug-in pipeline over the data entities. Subclasses
 * (the operation types) change the fields, the default validators and the operation's own work.
 */
public class EntityOperateService {
    private static final Log LOG = LogFactory.getLog(EntityOperateService.class);
    private MainEntityType billEntityType;
    private String operationKey;
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private OperateOption option = OperateOption.create();
    private final List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
    private OperationResult operationResult;
    private DynamicObject[] transactionEntities = new DynamicObject[0];

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntites) {
        this.billEntityType = entityType;
        this.operationKey = operationKey;
        this.dataEntities = dataEntites;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getOpName() {
        return operationKey;
    }

    /** The entity and operation key this service runs for. */
    public kd.bos.context.OperationContext getOperationContext() {
        return new kd.bos.context.OperationContext(billEntityType == null ? null : billEntityType.getName(), operationKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addPlugIn(AbstractOperationServicePlugIn plugIn) {
        plugIns.add(plugIn);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** Loads the data entities by primary key, then runs the operation over them. */
    public OperationResult excute(Object[] ids) throws Exception {
        DynamicObject[] objs = ids == null || ids.length == 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(ids, billEntityType);
        return invokeOperation(objs);
    }

    /** Runs the pipeline over the given data entities. */
    public OperationResult invokeOperation(DynamicObject[] objs) {
        this.dataEntities = objs;
        OperationResult result = new OperationResult();
        this.operationResult = result;
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.setContext(billEntityType, operationKey, option, result);
        }
        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        PreparePropertysEventArgs pe = new PreparePropertysEventArgs(fieldKeys);
        plugIns.forEach(p -> p.onPreparePropertys(pe));
        List<AbstractValidator> validators = new ArrayList<>();
        addDefaultValidator(validators);
        AddValidatorsEventArgs ve = new AddValidatorsEventArgs(objs, validators);
        plugIns.forEach(p -> p.onAddValidators(ve));
        DynamicObject[] valid = "true".equals(option.getVariableValue("ignoreValidation", "false")) ? objs
                : validate(validators, objs, result);
        boolean ok = true;
        if (valid.length > 0) {
            BeforeOperationArgs be = new BeforeOperationArgs(operationKey, valid);
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(be));
            valid = be.getDataEntities();
        }
        transactionEntities = valid;
        if (valid.length > 0) {
            TXHandle tx = TX.required(operationKey);
            try {
                callOperationTransaction(valid);
            } catch (Exception ex) {
                tx.markRollback();
                ok = false;
                OperateErrorInfo err = new OperateErrorInfo("", ErrorLevel.Error, null);
                err.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
                result.addErrorInfo(err);
                result.setMessage(err.getMessage());
                LOG.error("operation " + operationKey + " failed", ex);
            } finally {
                tx.close();
            }
        }
        if (ok && transactionEntities.length > 0) {
            for (DynamicObject o : transactionEntities) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            AfterOperationArgs ae = new AfterOperationArgs(operationKey, transactionEntities);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(ae));
        }
        result.setSuccess(ok && valid.length == objs.length
                && result.getAllErrorInfo().stream().noneMatch(e -> e.getLevel() == ErrorLevel.Error));
        ReturnOperationArgs re = new ReturnOperationArgs(result);
        plugIns.forEach(p -> p.onReturnOperation(re));
        return result;
    }

    /** Runs the validators (by priority, then sequence) over all data entities; returns those with no error. */
    protected DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] objs,
            OperationResult result) {
        ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ext[i] = new ExtendedDataEntity(objs[i], i, 0);
        }
        List<AbstractValidator> sorted = new ArrayList<>(validators);
        sorted.sort(Comparator.comparing((AbstractValidator v) -> v.getValidatePriority().ordinal())
                .thenComparingInt(AbstractValidator::getSeq));
        ValidateContext ctx = new ValidateContext(billEntityType, operationKey);
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : sorted) {
            v.setContext(ctx, option, ext);
            v.initializeConfiguration();
            v.validate();
            result.getValidateResult().addValidateError(v.getValidateResult());
            v.getValidateResult().getAllErrorInfo().stream().filter(e -> e.getLevel() == ErrorLevel.Error)
                    .forEach(e -> failed.add(e instanceof ValidationErrorInfo
                            ? ((ValidationErrorInfo) e).getDataEntityIndex() : indexOf(objs, e.getPkValue())));
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            if (!failed.contains(i)) {
                valid.add(objs[i]);
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    private static int indexOf(DynamicObject[] objs, Object pk) {
        for (int i = 0; i < objs.length; i++) {
            if (pk != null && pk.equals(objs[i].getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    /** Begin, the operation's own work, end: inside one transaction. */
    protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
        BeginOperationTransactionArgs be = new BeginOperationTransactionArgs(operationKey, objs);
        plugIns.forEach(p -> p.beginOperationTransaction(be));
        transactionEntities = be.getDataEntities();
        executeOperate(transactionEntities);
        EndOperationTransactionArgs ee = new EndOperationTransactionArgs(operationKey, transactionEntities);
        plugIns.forEach(p -> p.endOperationTransaction(ee));
    }

    /** The operation's own work: by default what the registry says (status, save or delete). */
    protected void executeOperate(DynamicObject[] objs) {
        OperationHost.persist(billEntityType.getName(), operationKey, objs);
    }
}
