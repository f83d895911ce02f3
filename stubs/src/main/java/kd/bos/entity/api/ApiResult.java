// Stand-in for the host platform: ApiResult, written from its callers.
package kd.bos.entity.api;

public class ApiResult {
}
