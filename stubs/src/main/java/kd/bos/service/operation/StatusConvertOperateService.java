// Stand-in for the host platform: StatusConvertOperateService, written from its callers.
package kd.bos.service.operation;

public class StatusConvertOperateService {
}
