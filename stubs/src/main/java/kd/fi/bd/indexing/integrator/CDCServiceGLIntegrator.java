// Stand-in for the host platform (its other module, fi.bd): CDCServiceGLIntegrator, written from its callers.
package kd.fi.bd.indexing.integrator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.CallLog;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;

/** Change capture of vouchers for the search index: not rebuilt, the calls are recorded. */
public class CDCServiceGLIntegrator {
    private static final CDCServiceGLIntegrator INSTANCE = new CDCServiceGLIntegrator();

    public static CDCServiceGLIntegrator getInstance() {
        return INSTANCE;
    }

    public void registerCDCChangedRecord(CDCRecOperationTypeEnum type, DynamicObject[] objs) {
        CallLog.record("CDCServiceGLIntegrator.registerCDCChangedRecord", type, pks(objs));
    }

    public void raiseCDCEvent(CDCRecOperationTypeEnum type, DynamicObject[] objs) {
        CallLog.record("CDCServiceGLIntegrator.raiseCDCEvent", type, pks(objs));
    }

    private static Object[] pks(DynamicObject[] objs) {
        return Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
    }
}
