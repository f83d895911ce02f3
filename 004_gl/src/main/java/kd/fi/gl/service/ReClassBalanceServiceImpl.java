/*
 * Serves reclassification formula retrieval and formula definitions. dipatchCal routes by formula
 * name: ACCT goes to getBalance, acctage to AcccurrentQueryExecutor, any other name to
 * CashflowServiceImpl. getBalance parses the JSON parameter and hands it to AcctBalParseAction.
 * dispatchBatchCal sends ACCT and acctage to the float executors and returns an empty string for
 * other names. getFormulaDef reads two JSON resources and returns them together as one JSON
 * object.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.AcccurrentQueryExecutor;
import kd.fi.gl.acccurrentfloat.AcccurrentFloatQueryExecutor;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.acctfloat.AcctQueryExecutor;
import kd.fi.gl.exception.BOSException;

import org.apache.commons.io.IOUtils;

/**
 * 总账重分类取数及公式定义服务
 *
 */
public class ReClassBalanceServiceImpl implements ReClassBalanceService {

	/**
	 * The logger is looked up by a fixed name rather than by this class.
	 */
	private final   Log                 log = LogFactory.getLog("BCMBalanceParamParseUtils");



	@Override
	public String getBalance(String formulaName, String acctStr) {
		String resultStr = null;

		try {
			Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
			long beforeTime =System.currentTimeMillis();
			log.info("总账重分类取数开始："+beforeTime);
			log.info("总账重分类取数参数："+acctStr);

			// A blank parameter returns a localized message as the result string instead of
			// throwing, so callers get plain text where JSON is expected.
			if (StringUtils.isBlank(acctStr)) {
				return ResManager.loadKDString("取数参数为空", "ReClassBalanceServiceImpl_0", "fi-gl-mservice", new Object[0]) ;
			}
			// The JSON must carry a formulaName key; its value, not the formulaName argument,
			// decides acceptance, matched case-insensitively against ACCT.
			ReClassParam param = new ReClassParam(acctStr);
			Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(acctStr, Map.class);
			if (!"ACCT".equalsIgnoreCase(acctMap.get("formulaName").toString())) {
				return String.format(ResManager.loadKDString("非ACCT取数参数，传输参数为%s", "ReClassBalanceServiceImpl_1", "fi-gl-mservice", new Object[0]), acctMap.get("formulaName").toString());
			}

			AcctBalParseAction utils = new AcctBalParseAction();

			// The parsed result maps are serialized back to JSON as the return value.
			result = utils.parseParam(param);
			resultStr = JSONUtils.toString(result);

			long afterTime =  System.currentTimeMillis();
			log.info("总账重分类取数结果："+result.toString());
			log.info("总账重分类取数结束："+afterTime+"花费时间："+(afterTime-beforeTime));

		} catch (IOException e) {
			// IOException is rethrown wrapped in BOSException, so callers see no checked
			// exception.
			throw new BOSException(e);
		}
		return resultStr;
	}



	@Override
	public String getFormulaDef() throws ParseException, IOException {
		InputStream formula_def_list =null;
		String formula_def = "";
		InputStream formula_catalog_list =null;
		String formula_catalog = "";
		try{
			// Resources are resolved through the thread's context class loader; a missing resource
			// leaves the string empty instead of failing.
			formula_def_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/rpt_formulas_list.json");
			if(formula_def_list!=null ){
				formula_def = IOUtils.toString(formula_def_list);
			}
		}finally {
			// Each stream is closed in its own finally block, so a failure reading the first
			// resource still closes it before the exception leaves.
			if(formula_def_list!=null ){
				formula_def_list.close();
			}
		}


		try{
			formula_catalog_list = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/rpt_formulas_catalog_list.json");
			if(formula_catalog_list!=null){
				formula_catalog = IOUtils.toString(formula_catalog_list);
			}
		}finally {
			if(formula_catalog_list!=null ){
				formula_catalog_list.close();
			}
		}

		Map<String, String> configMap = new HashMap<>();
		// Both resources must be non-empty; if either is missing, an empty map is serialized and
		// neither entry is returned.
		if(StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)){
			configMap.put("formula_catalog_list",formula_catalog);
			configMap.put("formula_def_list", formula_def);
		}
		String configStr = SerializationUtils.toJsonString(configMap);

		return configStr;
	}

	/**
	 *    公式取数调度：ACCT取数公式，acctage 账龄取数公式，其他为现金流量取数公式
	 *
	 * @param formulaName
	 * @param param
	 * @return 取数结果
	 */

	@Override
	public String dipatchCal(String formulaName, String param) {
		long beforeTime =System.currentTimeMillis();
		log.info("acct dipatchCal begin time："+beforeTime);

		log.info("acct dipatchCal param："+param);
		String result = "";

		// Names are matched case-insensitively, and any name other than ACCT or acctage falls
		// through to the cash-flow path.
		if("ACCT".equalsIgnoreCase(formulaName)){
			result = this.getBalance(formulaName, param);
		} else if ("acctage".equalsIgnoreCase(formulaName)){
			result = AcccurrentQueryExecutor.getInstance().getBalance(param);
		} else{
			// A new cash-flow service is created on every call.
			CashflowServiceImpl cashflowService = new CashflowServiceImpl();
			result = cashflowService.getCashFlowAmountFromBCM(param);
		}

		long afterTime =  System.currentTimeMillis();
		// The result body is logged only under DebugTrace, while start, end and elapsed time are
		// always logged.
		if (DebugTrace.enable()) {
			log.info("acct dipatchCal result："+result);
		}
		log.info("acct dipatchCal end time："+afterTime+" cost time："+(afterTime - beforeTime));
		return result;
	}

	@Override
	public String dispatchBatchCal(String formulaName, String param) {
		long beforeTime =System.currentTimeMillis();
		log.info("acct dispatchBatchCal begin time："+beforeTime);

		log.info("acct dispatchBatchCal param："+param);
		// Unlike dipatchCal, this rejects a blank parameter up front for every formula name.
		if (StringUtils.isBlank(param)) {
			return ResManager.loadKDString("取数参数为空", "ReClassBalanceServiceImpl_0", "fi-gl-mservice", new Object[0]) ;
		}
		String result = "";
		// Names other than ACCT and acctage leave the result as an empty string.
		if("ACCT".equalsIgnoreCase(formulaName)) {
			result = AcctQueryExecutor.getInstance().getBalance(param);
		}else if("acctage".equalsIgnoreCase(formulaName)){
			result = AcccurrentFloatQueryExecutor.getInstance().getBalance(param);
		}

		long afterTime  = System.currentTimeMillis();
		if (DebugTrace.enable()) {
			log.info("acct dispatchBatchCal result："+result);
		}
		log.info("acct dispatchBatchCal end time："+afterTime+" cost time："+(afterTime - beforeTime));

		return result;
	}
}
