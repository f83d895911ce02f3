/*
 * Operation service whose executeOperate is empty, so this operation adds no per-entity work.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.EntityOperateService;

public class AntiClosePeriod extends EntityOperateService {
    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        // 此处无需处理
    }
}
