/*
 * Serves ACCTAGE requests. It validates the JSON string, parses it into AcccurrentFloatParam, runs
 * AcccurrentFloatParseAction and serialises the returned map back to JSON.
 */
package kd.fi.gl.acccurrentfloat;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFloatParam;

public class AcccurrentFloatQueryServiceImpl implements AcccurrentFloatQueryExecutor {

    @Override
    public String getBalance(String param) {
        try {
            if (StringUtils.isEmpty(param)) {
                throw new KDBizException(ResManager.loadKDString("取数参数为空", "AcccurrentQueryServiceImpl_0", "fi-gl-mservice"));
            }
            // The string is parsed here only to check formulaName, case-insensitively, against
            // acctage; AcccurrentFloatParam parses the same string again.
            Map<String, Object> acctMap = (Map)JSONUtils.cast(param, Map.class);
            if (!("acctage".equalsIgnoreCase(acctMap.get("formulaName").toString()))) {
                throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("非ACCTAGE取数参数，传输参数为", "AcccurrentQueryServiceImpl_1", "fi-gl-mservice"), acctMap.get("formulaName").toString()));
            }
            AcccurrentFloatParam relParam = new AcccurrentFloatParam(param);
            AcccurrentFloatParseAction parseAction = new AcccurrentFloatParseAction();
            Map<String, Map<String, Object>> result = parseAction.parseParam(relParam);
            return JSONUtils.toString(result);
        } catch (IOException e) {
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

}
