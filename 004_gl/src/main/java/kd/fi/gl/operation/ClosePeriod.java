/*
 * Entity operation service with an empty executeOperate; running it does no work.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;

public class ClosePeriod extends EntityOperateService {

    protected void executeOperate(DynamicObject[] objs) {
    }
}
