/*
 * Runs one named operation in bulk on "gl_endinit" records for a set of orgs under one book type
 * and reports the outcome in a map. It splits the comma-separated org ids and queries
 * "gl_accountbook" ids matching those orgs and the book type. It then loads those ids as
 * "gl_endinit" records and executes the operation on them together. Finally it folds any
 * validation messages into the map through updateResultMap.
 */
package kd.fi.gl.cashflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description: 现金流量初始化批量操作
 */
public class CashFlowInitExecutor{
	public static final Log logger = LogFactory.getLog(CashFlowInitExecutor.class);

	/**
	 * 对组织在指定账簿类型下的初始化数据批量执行操作
	 */
	public static HashMap<String,Object> batchInit(String opKey, String orgstr, long booksTypeId) {

		HashMap<String, Object> batchInitresult = new HashMap<>(8);
		// 组织拆分
		List<Long> orgs = Arrays.stream(orgstr.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
		//默认返回结果
		updateResultMap(batchInitresult, 0, 0, "",false);
		// The default keys are written first so that every early return carries all five keys.
		// Every call passes false for "issuccess". A non-numeric or empty org segment, as in
		// "1,,2", makes parseLong throw before this point.
		batchInitresult.put("opkey", opKey);

		// 参数校验
		if (StringUtils.isBlank(opKey) || null == orgs || orgs.size() == 0) {
			// A blank opKey returns the defaults: zero counts and an empty message.
			return batchInitresult;
		}

		String sourceType ="gl_accountbook";
		// 账簿类型
		QFilter booksTypeFiter = new QFilter("bookstype", "=", booksTypeId);
		Map<Long, String> orgNameError = new HashMap<>(orgs.size());
		StringBuilder errorMsg = new StringBuilder(orgNameError.size());
		QFilter orgF = new QFilter("org", "in", orgs);
        // Only the ids are read; they become the primary keys loaded below.
        DynamicObjectCollection accountbooks = QueryServiceHelper.query(sourceType, "id", new QFilter[] { orgF ,booksTypeFiter});

		if(null == accountbooks || accountbooks.size()<=0){
			// No matching books counts every org as a success, e.g. "1,2" gives successcount 2 and
			// faultcount 0.
			updateResultMap(batchInitresult, orgs.size(), orgNameError.size(),errorMsg.toString(),false);
			return batchInitresult;
		}

		List<Long> ids = new ArrayList<Long>(accountbooks.size());
		for (DynamicObject book : accountbooks) {
			ids.add(book.getLong("id"));
		}

		// The account book ids are used directly as "gl_endinit" primary keys.
		DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("gl_endinit"));

		// 批量执行操作
		OperationResult result = OperationServiceHelper.executeOperate(opKey, "gl_endinit", datas,
				OperateOption.create());
		List<Object> successPkIds = result.getSuccessPkIds();
		//error情况 分组
		if (!result.isSuccess()) {
			ValidateResultCollection validateResult = result.getValidateResult();

			HashSet<Object> errorPkIds = validateResult.getErrorPkIds();
			List<ValidateResult> validateErrors = validateResult.getValidateErrors();

			// Every error message from every validation result is appended, each ending in a
			// newline.
			for (ValidateResult info : validateErrors) {
				List<OperateErrorInfo> allErrorInfo = info.getAllErrorInfo();
				for (OperateErrorInfo errorInfo : allErrorInfo) {
					errorMsg.append(errorInfo.getMessage());
					errorMsg.append("\n");
				}
			}
			int errorPkSize = errorPkIds.size();
			// With no detailed messages, the operation's own message is used and every loaded
			// record is added to the fault count, e.g. 2 error ids and 3 records give 5.
			if(StringUtils.isBlank(errorMsg.toString())) {
				errorMsg.append(result.getMessage());
				errorPkSize += datas.length;
			}
			// In the failure path, the success count is the number of records that succeeded, not
			// the number of orgs.
			updateResultMap(batchInitresult, successPkIds.size(), errorPkSize + orgNameError.size(), errorMsg.toString(),false);
			return batchInitresult;
		}
		// Full success reports the org count, e.g. 2 orgs with 3 books give successcount 2.
		updateResultMap(batchInitresult, orgs.size(), orgNameError.size(),errorMsg.toString(),false);
		return batchInitresult;
	}

	/**
	 * 更新结果集
	 */

	private static void updateResultMap(HashMap<String, Object> resultMap, int successCount, int errorCount,
			String errorMsg,boolean isSuccess) {
		resultMap.put("successcount", successCount);
		resultMap.put("faultcount", errorCount);
		resultMap.put("errormsg", errorMsg);
		resultMap.put("issuccess", isSuccess);
	}

}
