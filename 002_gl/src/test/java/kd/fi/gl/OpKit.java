package kd.fi.gl;

import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;

/** Test kit for 002_gl: a clean stand-in, stored objects, operation runs and their messages. */
public final class OpKit {
    private OpKit() {
    }

    public static void reset() {
        DataStore.reset();
        ThreadCache.clear();
        OperationHost.clear();
    }

    /** A new object of the entity with the given field/value pairs, saved into the store. */
    public static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    public static OperationResult run(String op, String entity, DynamicObject... objs) {
        return OperationHost.execute(op, entity, objs, OperateOption.create());
    }

    public static OperationResult run(String op, String entity, OperateOption option, DynamicObject... objs) {
        return OperationHost.execute(op, entity, objs, option);
    }

    /** All error and validation messages of the result, one a line. */
    public static String msgs(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public static DynamicObject stored(String entity, DynamicObject o) {
        return DataStore.get(entity, o.getPkValue());
    }
}
