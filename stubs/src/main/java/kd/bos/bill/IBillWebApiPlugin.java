// Stand-in for the host platform: IBillWebApiPlugin, written from its callers.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** A bill plug-in the web API calls with a custom service request. */
public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) { return new ApiResult(); }
}
