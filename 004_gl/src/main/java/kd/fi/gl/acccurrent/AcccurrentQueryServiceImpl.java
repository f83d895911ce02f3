/*
 * Validates a JSON request string, runs the ACCTAGE parse for it and returns the results as JSON.
 * The string must be non-empty, and its formulaName must equal "acctage" ignoring case. It is then
 * handed to ReClassParam and AcccurrentParseAction, and the map they return is serialized.
 */
package kd.fi.gl.acccurrent;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acccurrent.constant.AcccurrentParamField;
import kd.fi.gl.acct.param.ReClassParam;

public class AcccurrentQueryServiceImpl implements AcccurrentQueryExecutor {

	@Override
	public String getBalance(String param) {

		try {
			if (StringUtils.isEmpty(param)) {
				String errMsg = ResManager.loadKDString("取数参数为空",
						"AcccurrentQueryServiceImpl_0",
						"fi-gl-mservice",
						new Object[0]);
				throw new KDBizException(errMsg);
			}

			// Every space in the whole string is removed, including spaces inside values, before
			// both the type check and ReClassParam read it.
			param = param.replace(" ", ""); 
			Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(param, Map.class);
			if (!AcccurrentParamField.FORMULATYPE_ACCT_AGE.equalsIgnoreCase(acctMap.get(AcccurrentParamField.FORMULANAME).toString())) {
				throw new KDBizException(String.format("%1$s%2$s",
						ResManager.loadKDString("非ACCTAGE取数参数，传输参数为",
								"AcccurrentQueryServiceImpl_1",
								"fi-gl-mservice",
								new Object[0]),
						acctMap.get(AcccurrentParamField.FORMULANAME).toString()));
			}

			ReClassParam relParam = new ReClassParam(param);
			AcccurrentParseAction parseAction = new AcccurrentParseAction();
			Map<String, Map<String, Object>> result = parseAction.parseParam(relParam);

			return JSONUtils.toString(result);
		} catch (IOException e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

}
