/*
 * Shared checks used when general ledger data is imported or validated. The currency checks give
 * an Optional message, which is empty when the currency is allowed. The org check throws
 * KDBizException on failure and otherwise returns the id. The base data helpers turn given ids
 * into the ids the org may use, by master id. The account check collects one message per problem
 * and never throws for a missing account.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BDUtil;

/**
 * 共用检查、校验工具类
 * 
 *
 */
public class ValidateUtils {

	/**
	 * The logger is used only to record the NullPointerException caught in validateAcctAvailable.
	 */
	private static Log logger = LogFactory.getLog(ValidateUtils.class);

	/**
	 * Reads the book's base currency from the cached gl_accountbook for the org and book type,
	 * then passes it on as locCurrency to the three-argument check.
	 */
	public static Optional<String> checkLegalCurrency(DynamicObject account, Long tarCurrency, Long orgId, Long bookTypeId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("org.id", "=", orgId);
		qfBuilder.add("bookstype.id", "=", bookTypeId);
		Long locCurrency = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "basecurrency.id", qfBuilder.toArray())
				.getLong("basecurrency.id");
		return checkLegalCurrency(account, locCurrency, tarCurrency);
	}

	/**
	 * 检查科目币别核算是否合法
	 * 
	 * @param account 科目dy
	 * @param locCurrency 本位币id
	 * @param tarCurrency 目标币别id
	 * @return 出错信息
	 */
	public static Optional<String> checkLegalCurrency(DynamicObject account, Long locCurrency, Long tarCurrency) {
		//币别不存在时直接返回提示
		if (!QueryServiceHelper.exists("bd_currency", tarCurrency)) {
			return Optional.of(ResManager.loadKDString("找不到对应的币别", "ValidateUtils_0", "fi-gl-opplugin", new Object[0]));
		}
		// The target must exist even when it equals the base currency. Once it does, the base
		// currency is always allowed, whatever currency setting the account has.
		if (locCurrency.equals(tarCurrency)) {
			return Optional.empty();
		} else {
			// Only "nocurrency" and "descurrency" can give an error here. Any other value lets
			// every existing currency pass.
			String CurrencyCheckType = account.getString("acctcurrency");
			if ("nocurrency".equals(CurrencyCheckType)) {
				return Optional.of(String.format(ResManager.loadKDString("科目%s未指定币别核算，请使用本位币", "ValidateUtils_1", "fi-gl-opplugin", new Object[0]),
						account.getString("number")));
			} else if ("descurrency".equals(CurrencyCheckType)) {
				DynamicObjectCollection currencies = account.getDynamicObjectCollection("currencyentry");
				// contains compares Long values with equals, so boxed ids from different objects
				// still match.
				List<Long> currencyIds = currencies.stream().map(c -> c.getLong("currency.id")).collect(Collectors.toList());
				if (!currencyIds.contains(tarCurrency)) {
					return Optional.of(String.format(
							ResManager.loadKDString("科目%s的核算币别不含所填币别，请更换币别", "ValidateUtils_2", "fi-gl-opplugin", new Object[0]), 
							account.getString("number")));
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * 检查核算组织是否存在且合法
	 * 
	 * @param orgNumber 核算组织编码
	 * @return 核算组织id
	 */
	public static Long checkLegalOrg(String orgNumber) {
		// Looks the org up by number, then checks that it is a business unit. The two failures
		// throw exceptions with different messages.
		DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org","id", new QFilter("number","=",orgNumber).toArray());
        if(null == orgObj){
            throw new KDBizException(String.format(
            		ResManager.loadKDString("编码为：%s的核算组织不存在",
							"ValidateUtils_3",
							"fi-gl-opplugin", new Object[0]), orgNumber));
        }
		long orgId = orgObj.getLong("id");
		if(!BDUtil.isBizUnit(orgId)){
            throw new KDBizException(String.format(
					ResManager.loadKDString("编码为：%s的核算组织非实体组织或未关联账簿",
							"ValidateUtils_4",
							"fi-gl-opplugin", new Object[0]), orgNumber));
        }
		return orgId;
	}

	/**
	 * 获取基础资料
	 * 
	 * @param entity 实体Id
	 * @param orgId 组织Id
	 * @param pks pkids
	 * @return 基础资料Id
	 */
	public static List<Long> getSelfBaseDatas(String entity, Long orgId, Long... pks) {
		// Runs in two queries. The first maps the given pks to their master ids. The second
		// returns the ids that share those master ids and pass the org's base data filter. So the
		// result can hold ids other than the input. For example, pk 5 with master id 3 can return
		// id 7 if id 7 is the record with master id 3 that the org may use.
		DynamicObjectCollection dyns = QueryServiceHelper.query(entity, "masterid", new QFilter("id", "in", pks).toArray());
		List<Long> masterIds = dyns.stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());
		QFilter masterIdFilter = new QFilter("masterid", "in", masterIds);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
		DynamicObjectCollection selfBaseDatas = QueryServiceHelper.query(entity, "id", new QFilter[] { baseDataFilter, masterIdFilter });
		return selfBaseDatas.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
	}
	
	/**
	 * 检查组织是否有权使用该基础资料
	 * 
	 * @param entity 实体Id
	 * @param orgId 组织Id
	 * @param pk pkid
	 * @return 是否可用
	 */
	public static boolean checkPermissionForBasedata(String entity, Long orgId, Long pk) {
		// A pk counts as usable when at least one record with its master id passes the org's
		// filter.
		return !getSelfBaseDatas(entity, orgId, pk).isEmpty();
	}

	/**
	 * 验证科目的有效性是否正常
	 *
	 * @param input 科目及其提示名称
	 * @return 返回错误信息
	 */
	public static List<String> validateAcctAvailable(Stream<Tuple<DynamicObject, String>> input) {
		List<String> result = new ArrayList<>(8);

        // forEach consumes the stream, so the same stream cannot be passed in twice.
        input.forEach(acctTuple -> {
        	try {
				DynamicObject acct = acctTuple.item1;
				// An enable value of "0" counts as disabled; every other value passes.
				if ("0".equals(acct.getString("enable"))) {
					result.add(String.format(ResManager.loadKDString("%s已被禁用。",
							"AdjustExchangeRateViewGenVchValidator_7",
							"fi-gl-opplugin", new Object[0]), acctTuple.item2));
				}

				//校验核算维度是否已被禁用
				DynamicObjectCollection assistItemEntry = acct.getDynamicObjectCollection("checkitementry");
				// Each disabled dimension adds its own message, so an account with two disabled
				// dimensions gets two messages.
				for (DynamicObject assistItemRow : assistItemEntry) {
					long itemId = assistItemRow.getDynamicObject("asstactitem").getLong("id");
					DynamicObject assistDyn = BusinessDataServiceHelper.loadSingleFromCache(itemId, "bd_asstacttype", "enable");
					String itemEnable = assistDyn.getString("enable");
					if ("0".equals(itemEnable)) {
						result.add(String.format(
								ResManager.loadKDString("%s含有被禁用的核算维度。",
										"AdjustExchangeRateViewGenVchValidator_3",
										"fi-gl-opplugin", new Object[0]), acctTuple.item2));
					}
				}
			} catch (NullPointerException e) {
        		logger.error(e);
				result.add(String.format(ResManager.loadKDString("%s已被删除。",
						"AdjustExchangeRateViewGenVchValidator_8",
						"fi-gl-opplugin", new Object[0]), acctTuple.item2));
			}

        });

        return result;
    }
}
