/*
 * Passes a non-empty list of parameter maps to BalanceCarriedIntoLeafHelper.update and returns its
 * result list as a JSON string. A null or empty list yields null without calling the helper.
 */
package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.fi.gl.balcal.carriedintoleaf.BalanceCarriedIntoLeafHelper;

public class BalanceCarriedIntoLeafServiceImpl implements BalanceCarriedIntoLeafService {

    @Override
    public String update(List<Map<String, Object>> params) throws Exception {
        if (params == null || params.size() == 0) return null;
        List<Map<String, Object>> result = new BalanceCarriedIntoLeafHelper().update(params);

        return JSONUtils.toString(result);
    }

}
