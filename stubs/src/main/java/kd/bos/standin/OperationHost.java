// Stand-in for the host platform: the operation registry and runner that the host's metadata would drive.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Which operation service and plug-ins belong to (entity, operation key): host metadata that is not in the
 * repo, so tests and the project fill it here.
 * <pre>
 * OperationHost.register("gl_voucher", "save", VoucherSaveOp.class, VoucherCodeRuleOp.class);
 * OperationHost.register("gl_voucher", "audit", VoucherAuditOp.class).status("billstatus", "C");
 * OperationHost.register("gl_voucher", "post").service(Post.class);
 * OperationHost.op("gl_voucher", "cancel").validators(VoucherCancelValidator.class);
 * OperationResult r = OperationServiceHelper.executeOperate("save", "gl_voucher", vouchers, OperateOption.create());
 * </pre>
 * The operation then runs: prepare properties, add validators, validate (a data entity with an error drops
 * out), before, begin, the operation's own work, end, after, return. Its own work: "save", "submit",
 * "unsubmit", "audit", "unaudit" and any operation with a registered status save the data entities into
 * the store (after setting the status), "delete" deletes them, other keys do nothing; {@link Op#persist}
 * changes that.
 */
public final class OperationHost {
    public enum Persist { SAVE, DELETE, NONE }

    /** One (entity, operation key): its service class, plug-in classes, status change and persistence. */
    public static final class Op {
        private Class<? extends EntityOperateService> service = EntityOperateService.class;
        private Class<? extends DefaultEntityOperate> formOperate;
        private final List<Class<?>> plugIns = new ArrayList<>();
        private final List<Class<? extends AbstractValidator>> validators = new ArrayList<>();
        private Persist persist;
        private String statusField;
        private Object statusValue;

        public Op service(Class<? extends EntityOperateService> service) {
            this.service = service;
            return this;
        }

        /** The form-side operation type (DefaultEntityOperate and its kin) a form runs for this key. */
        public Op formOperate(Class<? extends DefaultEntityOperate> formOperate) {
            this.formOperate = formOperate;
            return this;
        }

        public Op plugIns(Class<?>... classes) {
            plugIns.addAll(Arrays.asList(classes));
            return this;
        }

        /** Validators the metadata gives the operation: added before the plug-ins' own. */
        @SafeVarargs
        public final Op validators(Class<? extends AbstractValidator>... classes) {
            validators.addAll(Arrays.asList(classes));
            return this;
        }

        public Op persist(Persist persist) {
            this.persist = persist;
            return this;
        }

        /** The field the operation sets on each data entity that goes through, and its value. */
        public Op status(String field, Object value) {
            this.statusField = field;
            this.statusValue = value;
            return this;
        }
    }

    private static final Map<String, Op> OPS = new ConcurrentHashMap<>();

    private OperationHost() {
    }

    /** Registers (adds) plug-in classes for an operation of an entity; returns the entry for more settings. */
    public static Op register(String entity, String opKey, Class<?>... plugInClasses) {
        return op(entity, opKey).plugIns(plugInClasses);
    }

    public static Op op(String entity, String opKey) {
        return OPS.computeIfAbsent(entity + "#" + opKey, k -> new Op());
    }

    public static void clear() {
        OPS.clear();
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        return service(opKey, entity, option).invokeOperation(dataEntities);
    }

    public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
        try {
            return service(opKey, entity, option).excute(pks);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /** A new operation service for (entity, opKey), bound to the entity type and its plug-ins. */
    public static EntityOperateService service(String opKey, String entity, OperateOption option) {
        Op op = op(entity, opKey);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        try {
            EntityOperateService s = op.service.newInstance();
            s.initialize(type, opKey, new DynamicObject[0]);
            s.setOption(option == null ? OperateOption.create() : option);
            if (!op.validators.isEmpty()) {
                s.addPlugIn(new AbstractOperationServicePlugIn() {
                    @Override
                    public void onAddValidators(AddValidatorsEventArgs e) {
                        for (Class<? extends AbstractValidator> c : op.validators) {
                            try {
                                e.getValidators().add(c.newInstance());
                            } catch (InstantiationException | IllegalAccessException ex) {
                                throw new IllegalStateException(ex);
                            }
                        }
                    }
                });
            }
            for (Class<?> c : op.plugIns) {
                s.addPlugIn((AbstractOperationServicePlugIn) c.newInstance());
            }
            return s;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new form-side operation of (entity, opKey), with key and entity set (the form host adds view, option,
     * ids): the registered class, else Save for save, Submit for submit, StatusConvert for the status changes
     * (unsubmit, audit, unaudit, enable, disable), DefaultEntityOperate otherwise.
     */
    public static DefaultEntityOperate newFormOperate(String entity, String opKey) {
        Class<? extends DefaultEntityOperate> c = op(entity, opKey).formOperate;
        if (c == null) {
            c = "save".equals(opKey) ? Save.class : "submit".equals(opKey) ? Submit.class
                    : Arrays.asList("unsubmit", "audit", "unaudit", "enable", "disable").contains(opKey)
                            ? StatusConvert.class : DefaultEntityOperate.class;
        }
        try {
            DefaultEntityOperate o = c.newInstance();
            o.setOperateKey(opKey);
            o.setEntityId(entity);
            return o;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The operation's own work on the data entities that passed validation. */
    public static void persist(String entity, String opKey, DynamicObject[] objs) {
        Op op = op(entity, opKey);
        if (op.statusField != null) {
            for (DynamicObject o : objs) {
                o.set(op.statusField, op.statusValue);
            }
        }
        Persist p = op.persist != null ? op.persist
                : "delete".equals(opKey) ? Persist.DELETE
                        : op.statusField != null
                                || Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit").contains(opKey)
                                        ? Persist.SAVE : Persist.NONE;
        if (objs.length == 0 || p == Persist.NONE) {
            return;
        }
        if (p == Persist.SAVE) {
            SaveServiceHelper.save(objs);
        } else {
            Object[] pks = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
            DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "in", pks) });
        }
    }
}
