// Stand-in for the host platform: EntityOperateService, written from its callers.
package kd.bos.service.operation;

public class EntityOperateService {
}
