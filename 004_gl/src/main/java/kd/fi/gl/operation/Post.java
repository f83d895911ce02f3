/*
 * A status-conversion operation whose four overrides each only call the superclass method with the
 * same arguments, so it behaves as StatusConvertOperateService does.
 */
package kd.fi.gl.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.service.operation.StatusConvertOperateService;

public class Post extends StatusConvertOperateService {

    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntites) {
        super.initialize(entityType, operationKey, dataEntites);
    }

    /**
     * Exceptions from the inherited transaction call pass through to the caller unchanged.
     */
    @Override
    protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
        super.callOperationTransaction(objs);
    }

    @Override
    protected void executeOperate(DynamicObject[] objs) {
        super.executeOperate(objs);
    }

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
    }
}
