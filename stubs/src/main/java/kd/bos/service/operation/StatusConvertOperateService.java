// Stand-in for the host platform: StatusConvertOperateService, written from its callers.
package kd.bos.service.operation;

/** An operation that changes a status field (the status and persistence come from OperationHost). */
public class StatusConvertOperateService extends EntityOperateService {
}
