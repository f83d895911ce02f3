/*
 * Turns an ACCTAGE reclassification request into per-formula results. parseParam logs the request,
 * then builds a BCMAcccurrentContext holding the default org, main book type, currency, fiscal
 * year and period. It converts each entry of the formula map into an AcccurrentFormula, files it
 * under its org, book type and booked date, and returns the context's compiled map. A formula that
 * fails is logged and skipped so the others still run, while a failure while building the context
 * aborts the whole call.
 */
package kd.fi.gl.acccurrent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.acccurrent.constant.AcccurrentFormula;
import kd.fi.gl.acccurrent.constant.AcccurrentParamField;
import kd.fi.gl.acccurrent.constant.BCMAcccurrentContext;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;

public class AcccurrentParseAction {

	private static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";

	private static final Log log = LogFactory.getLog(AcctBalParseAction.class);

	public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {

		try {
			printLog(reClassParam);
			BCMAcccurrentContext context = getContext(reClassParam);

			Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();

			// Each entry gets its own try, so one malformed formula is logged and dropped instead
			// of failing the batch; a non-numeric aging-day field that throws
			// NumberFormatException from AcccurrentFormula is one example.
			for (Entry<String, Object> entry : paramMap.entrySet()) {
				try {
					addFormulaToContext(entry, context);
				} catch (Exception e) {
					log.info("重分类取数公式异常信息：" + GLUtil.printError(e));
				}
			}

			return context.complie();
		} catch (Exception e) {
			log.info("重分类取数异常信息：" + GLUtil.printError(e));
			// Errors outside the loop are logged and rethrown wrapped in BOSException; examples
			// are a missing main book type or empty common parameters from getContext.
			throw new BOSException(e);
		}
	}

	private BCMAcccurrentContext getContext(ReClassParam reClassParam) {

		String defaultOrgNumber = reClassParam.getOrgNumber();

		// 主账簿类型编码
		Map<String, Long> mainBookTypeMap = getMainBookType();
		String mainBookTypeNumber = "";
		if (!mainBookTypeMap.isEmpty()) {
			// The book type query is filtered only by account type, so the same book type is
			// chosen for every org. When several rows match, the pick is whichever key the HashMap
			// iterates first.
			mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
		}
		// This check runs before the common parameters are checked, so a book type query with no
		// result reports its own error even when the common map is also empty.
		if (StringUtils.isBlank(mainBookTypeNumber)) {
			String errMsg = ResManager.loadKDString("取数参数的组织取不到主账簿类型",
					"AcccurrentParseAction_1",
					"fi-gl-mservice",
					new Object[0]);

			throw new KDBizException(errMsg);
		}

		Map<String, Object> commMap = reClassParam.getCommParamMap();
		if (commMap == null || commMap.isEmpty()) {
			String errMsg = ResManager.loadKDString("取数参数为空",
					"AcccurrentParseAction_0",
					"fi-gl-mservice",
					new Object[0]);
			throw new KDBizException(errMsg);
		}
		// The currency under key "currency" becomes the fallback currency for the context, and it
		// is null when the key is absent.
		String defaultCurNumber = (String) commMap.get("currency");

		BCMAcccurrentContext context = new BCMAcccurrentContext();
		context.setDefaultOrgNumber(defaultOrgNumber);
		context.setDefaultBookTypeNumber(mainBookTypeNumber);
		context.setDefaultCurNumber(defaultCurNumber);
		context.setDefaultFy(reClassParam.getFy());
		context.setDefaultPeriod(reClassParam.getPeriod());

		return context;
	}

	private void addFormulaToContext(Entry<String, Object> entry, BCMAcccurrentContext context) {

		@SuppressWarnings("unchecked")
		List<Object> paramFields = (List<Object>) entry.getValue();

		// A blank org or book type in a formula falls back to the request defaults stored by
		// getContext, so the context must be built before any formula is added.
		String tmpOrgNumber = (String) paramFields.get(AcccurrentParamField.IDX_ORG);
		if (StringUtils.isEmpty(tmpOrgNumber)) {
			tmpOrgNumber = context.getDefaultOrgNumber();
		}
		String tmpBookTypeNumber = (String) paramFields.get(AcccurrentParamField.IDX_BOOK_TYPE);
		if (StringUtils.isEmpty(tmpBookTypeNumber)) {
			tmpBookTypeNumber = context.getDefaultBookTypeNumber();
		}
		Date bookedDate = null;

		// A ParseException from the booked date here, or from the expire date inside the
		// AcccurrentFormula constructor, lands in the catch below. It is recorded against the
		// entry key through addErrorRst instead of being thrown.
		try {
			Object strDate = paramFields.get(AcccurrentParamField.IDX_BOOKED_DATE);
			if (!StringUtils.isBlank(strDate)) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				bookedDate = simpleDateFormat.parse((String) strDate);
			}

			AcccurrentFormula formula = new AcccurrentFormula(entry);
			context.addFormula(tmpOrgNumber, tmpBookTypeNumber, bookedDate, formula);
		} catch (ParseException e) {
			context.addErrorRst(entry.getKey(), GLUtil.printError(e));
		}
	}

	private Map<String, Long> getMainBookType() {

		Map<String, Long> numberToIdMap = new HashMap<>();

		QFilter ftype = new QFilter("accounttype", "=", "1");

		List<QFilter> filters = new ArrayList<>();
		filters.add(ftype);

		// This builds a number-to-id map of book types whose accounttype is "1"; a repeated number
		// keeps the last id read.
		DataSet bookTypeSet = ReClassUtils.queryDataSet(BD_ACCOUNTBOOKSTYPE, "id,number", filters);
		for (Row row : bookTypeSet) {
			long bookTypeId = row.getLong("id");
			String bookTypeNumber = row.getString("number");
			numberToIdMap.put(bookTypeNumber, bookTypeId);
		}

		return numberToIdMap;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void printLog(ReClassParam reClassParam) {

		logInfo(String.format("%1$s%2$s%3$s%4$s%5$s%6$s", ResManager.loadKDString("报表参数：", "AcccurrentParseAction_2", "fi-gl-mservice", new Object[0]),
				reClassParam.getAcctReClass(), ResManager.loadKDString(",组织编码：", "AcccurrentParseAction_3", "fi-gl-mservice", new Object[0]), reClassParam.getOrgNumber(),
				ResManager.loadKDString(",期间：","AcccurrentParseAction_4", "fi-gl-mservice", new Object[0]), 
				reClassParam.getPeriod()));

		Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();

		int logIndex = 1;
		int logCount = 1;
		StringBuilder logBuilder = new StringBuilder();
		// Maps with more than 1000 entries go out as one line; smaller ones are cut into numbered
		// chunks. Trace with 150 entries: logCount starts at 1, so entries 1 to 100 are appended,
		// the 101st is appended and flushes line "1：" with 101 entries, and the remaining 49 are
		// logged as "2：" after the loop.
		if(paramMap.size() >1000) {
			logInfo(paramMap.toString());
		}else {
			 for (Entry entry : paramMap.entrySet()) {
				 if(logCount>100) {
					 logBuilder.append(entry);
					 logInfo(logIndex+"："+logBuilder);
					 logBuilder = new StringBuilder();
					 logIndex++;
					 logCount=0;
				 }else {
					 logBuilder.append(entry);
					 logCount++;
				 }
			}  
			// If logIndex is still 1, no chunk was flushed, so the whole map is logged as one
			// unnumbered line.
			if(logIndex==1) {
				logInfo(logBuilder.toString());
			}else {
				logInfo(logIndex+"："+logBuilder);
			} 
		}
		
	}

	private void logInfo(String msg) {
		log.info("ACCTAGE重分类公式：" + msg);
	}
}
