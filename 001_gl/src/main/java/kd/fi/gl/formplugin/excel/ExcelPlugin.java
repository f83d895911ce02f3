/*
 * Exposes the dispatcher as a web API call and wraps whatever the dispatched method returns into
 * an ApiResponseModel inside an ApiResult.
 */
package kd.fi.gl.formplugin.excel;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;

public class ExcelPlugin extends AbstractBillWebApiPlugin {
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        ApiResponseModel response = new ApiResponseModel();
        Object backData;
        try {
            backData = ExcelDispatcher.getInstance().invoke(params);
        } catch (Exception e) {
            response.setSuccess(false);
            backData = "errorMessage:" + rootCauseMessage(e);
        }
        response.setBackData(backData);
        result.setData(response);
        return result;
    }

    /**
     * Follows getCause until it is null or points back to the same throwable, then returns that
     * throwable's toString, which gives its class name and message.
     */
    private static String rootCauseMessage(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.toString();
    }
}
